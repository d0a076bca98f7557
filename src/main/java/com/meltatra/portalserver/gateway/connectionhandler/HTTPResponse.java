/*
 * Holds one HTTP response header as it is read line by line, then lets callers query, replace and
 * re-serialize it. addHeaderLine parses the status line and collects the raw header lines,
 * terminators included, until a blank line marks the header complete. Lookups scan those lines by
 * case-insensitive prefix and memoize hits in a map, so each setter that replaces a header drops
 * its map entry, removes the old line and appends a new CRLF-terminated one. getHeaderBytes and
 * toString rebuild the wire form from the status fields and the current line list.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HTTPResponse implements Response {
    private static final String _crlf = new String( new byte[]{(byte)'\r', (byte)'\n'} );
    private static final String _lf = new String( new byte[] {(byte)'\n'});
    /**
     * Raw header lines in arrival order, each still carrying its CR LF or LF terminator; setters
     * append replacements at the end.
     */
    private List _headerLines = new ArrayList();
    private boolean _firstLine = true;
    private String _httpVersion = null;
    private boolean _headerComplete = false;
    private String _statusCode = null;
    private String _statusText = null;
    private String _contentType = null;
    private String _contentEncoding = null;
    private BufferedInputStream _contentStream = null;
    /**
     * Maps the exact name passed to getResponseHeader to the first matching line, so keys are
     * case-sensitive even though matching is not.
     */
    private Map _headerCache = new HashMap();

    private static String unencodedURLCharset =
        PropertiesProfile.getAppString("UnencodedURLCharset", "ISO-8859-1");
    private CachedSocket sock = null;

    public void addHeaderLine( String s ) {
        // Blank CRLF lines before the status line are skipped; the first other line is parsed as
        // the status line, e.g. "HTTP/1.1 404 Not Found\r\n" gives version "HTTP/1.1", code "404"
        // and text "Not Found".
        if( _firstLine ){
            if( !s.equals( _crlf ) ) {
                _firstLine = false;
                StringTokenizer st = new StringTokenizer( s );
                _httpVersion = st.nextToken();
                _statusCode = st.nextToken();

                if( st.hasMoreTokens() ){
                    // Takes the rest of the line after the code; trim then drops the space after
                    // the code and the line terminator, whether CRLF or LF.
                    _statusText = s.substring( s.indexOf( _statusCode ) + _statusCode.length() );
                    _statusText = _statusText.trim();
                }else{
                    _statusText = "";
                }
            }
        } else {
            // Either a bare CRLF or a bare LF ends the header; every other line is stored
            // unparsed.
            if( s.equals( _crlf ) || s.equals( _lf ) ) {
                _headerComplete = true;
            } else {
                _headerLines.add( s );
            }
        }
    }
    /**
     * Closes the cached socket, if one has been set.
     */
    public void closeSocket() {
        if ( sock != null ) {
            try {
                sock.close();
            } catch (Exception e) {
            } finally {
                sock = null;
            }
        }
    }

    public String getContentEncoding() {
        try {
            // Computed once and reused; when no Content-Encoding line exists the lookup returns
            // null, the NullPointerException is swallowed, and null is returned.
            if( _contentEncoding == null ){
                String s = getResponseHeader( "Content-Encoding" );

                int n = s.indexOf( ':' );
                if( n == -1 ){
                    _contentEncoding = "";
                }else{
                    // Trimming the value also drops the trailing CRLF or LF.
                    _contentEncoding = s.substring( n+1 ).trim();
                }
            }
        } catch(NullPointerException e) {
        }

        return _contentEncoding;
    }

    public BufferedInputStream getContentStream() {
        return _contentStream;
    }
    public String getContentType(){
        try {
            if( _contentType == null ) {
                String s = getResponseHeader( "Content-Type" );
                // Same lazy pattern as getContentEncoding, so a missing Content-Type header also
                // yields null.
                int n = s.indexOf( ':' );
                if( n == -1 ){
                    _contentType = "";
                }else{
                    // Cuts the terminator before trimming: one character for an LF-only line, two
                    // for CRLF, e.g. "Content-Type: text/html\r\n" gives "text/html".
                    if( !s.endsWith( _crlf ) ){
                        _contentType = s.substring( n + 1, s.length() - 1 ).trim();
                    }else{
                        _contentType = s.substring( n+1, s.length()-2 ).trim();
                    }
                }
            }
        } catch(NullPointerException e) {
        }
        return _contentType;
    }
    public String getHTTPVersion(){
        return _httpVersion;
    }
    public byte[] getHeaderBytes(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            DataOutputStream dos = new DataOutputStream( baos );
            StringBuffer statusLine = new StringBuffer();
            // The status line is rebuilt from the parsed fields, so a changed status text via
            // setStatusText appears in the output.
            statusLine.append( getHTTPVersion() ).append( " " ).append( getStatusCode() )
                .append( " " ).append( getStatusText() ).append( "\r\n" );
            dos.write(statusLine.toString().getBytes());
            int n = _headerLines.size();

            for( int i=0;i<n;i++ ){
                String s = (String)_headerLines.get( i );
                // Lines ending in a bare LF are rewritten to end in CRLF, so every emitted header
                // line uses CRLF.
                if( !s.endsWith( _crlf ) ){
                    s = s.substring( 0, s.indexOf( "\n" ) ) + _crlf;
                }
                // Content-Disposition lines are encoded with the configured UnencodedURLCharset
                // (ISO-8859-1 by default); all other lines use the platform default charset.
                if (s.toLowerCase().indexOf("content-disposition") != -1) {
                    dos.write(s.getBytes(unencodedURLCharset));
                } else {
                    dos.write(s.getBytes());
                }
            }
            // The final CRLF emits the empty line that terminates the header block.
            dos.write("\r\n".getBytes());
            dos.flush();
        } catch (IOException ioe) {}
        return baos.toByteArray();
    }
    /** Looks for a particular header by comparing against
     * the beginning of each of the headers. If it finds a header line that
     * matches, that header line is returned to the user.
     */
    public String getResponseHeader( String name ) {
        String s = (String)(_headerCache.get(name));
        if( s == null ) {
            int n = _headerLines.size();
            for( int i=0; i<n && s == null; i++ ) {
                String headerLine = (String)_headerLines.get( i );
                // Prefix comparison, so a name also matches any header whose name merely starts
                // with it; the returned line includes the header name and terminator.
                if( headerLine.regionMatches( true, 0, name, 0, name.length() ) ) {
                    s = headerLine;
                    _headerCache.put(name, headerLine);
                }
            }
        }
        return s;
    }
    public String getStatusCode() {
        return _statusCode;
    }
    public String getStatusText(){
        return _statusText;
    }
    public boolean isHeaderComplete(){
        return _headerComplete;
    }
    /**
      This method is used to enable or disable the client side caching
      depending on the allow.client.caching system property
      */
    public void setClientCaching(){
        String temp = getResponseHeader("Pragma");
        int n = _headerLines.size();
        if(temp != null)
        {
            for( int i=0;i<n;i++ ){
                String s = (String)_headerLines.get( i );
                if(temp.equals(s))
                {
                    _headerLines.remove(i);
                    break;
                }
            }
        }
        String s = SystemProperties.get("allow.client.caching");
        if(s == null)
            s = "true";
        if( s.toLowerCase().equals("false")){
            _headerLines.add("Pragma: no-cache" + "\r\n");
            // The cached value matches the line that was added to the list.
            _headerCache.put("Pragma","Pragma: no-cache" + "\r\n");
        }
    }

    public void setConnectionClose() {
        // Removing the cache entry makes the next lookup rescan the list and find the appended
        // "Connection: close" line.
        String temp = getResponseHeader("Connection");
        _headerCache.remove("Connection");
        int n = _headerLines.size();
        if(temp != null)
        {
            for( int i=0;i<n;i++ ){
                String s = (String)_headerLines.get( i );
                if(temp.equals(s))
                {
                    _headerLines.remove(i);
                    break;
                }
            }
        }
        _headerLines.add("Connection: close" + "\r\n");
    }
    public void setContentLength( int length ){
        // The old Content-Length line is replaced by one at the end, e.g. length 512 appends
        // "Content-Length: 512\r\n".
        String temp = getResponseHeader( "Content-Length" );
        _headerCache.remove( "Content-Length" );
        int n = _headerLines.size();
        if(temp != null)
        {
            for( int i=0;i<n;i++ ){
                String s = (String)_headerLines.get( i );
                if(temp.equals(s))
                {
                    _headerLines.remove(i);
                    break;
                }
            }
        }
        _headerLines.add( new StringBuffer().append( "Content-Length: " )
                                            .append( length )
                                            .append( "\r\n" )
                                            .toString());
    }
	/**
   		This method will set the content-location header in the reponse header.
	*/
	public void setContentLocation( String header ){

		String temp = getResponseHeader("Content-Location");
		_headerCache.remove("Content-Location");
		int n = _headerLines.size();
		if(temp != null)
		{
			for( int i=0;i<n;i++ ){
				String s = (String)_headerLines.get( i );
				if(temp.equals(s))
				{
					_headerLines.remove(i);
					break;
				}
			}
		}
		// A value already starting with "Content-Location:" (exact case) is added as given,
		// without adding a terminator; otherwise the name and CRLF are wrapped around it.
		if( header.startsWith( "Content-Location:" ) ){
			_headerLines.add( header );
		} else {
			_headerLines.add( new StringBuffer().append( "Content-Location: " )
										.append( header )
										.append( "\r\n" )
										.toString());
		}
	}

    public void setContentStream( BufferedInputStream stream ){
        _contentStream = stream;
    }
    public void setLocation( String header ){
        String temp = getResponseHeader( "Location" );
        _headerCache.remove( "Location" );
        int n = _headerLines.size();
        if(temp != null)
        {
            for( int i=0;i<n;i++ ){
                String s = (String)_headerLines.get( i );
                if(temp.equals(s))
                {
                    _headerLines.remove(i);
                    break;
                }
            }
        }

        // Unlike setContentLocation, the prefix check here ignores case, so "LOCATION: /x\r\n" is
        // added unchanged.
        if( header.toLowerCase().startsWith( "location:" ) ){
            _headerLines.add( header );
        }else{
            _headerLines.add( new StringBuffer().append( "Location: " )
                                                .append( header )
                                                .append( "\r\n" )
                                                .toString());
        }
    }
    /**
     * This method is used to set the socket
     * @param sock socket to close later.
     */
    public void setSocket(CachedSocket sock) {
        this.sock = sock;
    }
    public void setStatusText( String statusText ) {
        _statusText = statusText;
    }

    public String toString(){
        // Decodes the rebuilt header bytes with the platform default charset, so
        // Content-Disposition text encoded with another charset may read differently.
        return new String( getHeaderBytes() );
    }
}
