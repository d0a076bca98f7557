package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLogManager;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * HTTPSession This class is a subclass of Session for HTTP.
 */

public class HTTPSession extends Session {
    // read limit of the mark set before reading the request header
    private static final int MAXREQHEADSIZE = 2048;
    // longest header line read without its CRLF before the session ends
    private static final int MAXREQLINESIZE = 65536;

    /**
     * Constructor.
     */
    public HTTPSession(Socket socket, Integer logId) {
        super(socket, logId);
    }

    /**
     * Constructor.
     */
    public HTTPSession(Socket socket, Integer logId, String theIP) {
        super(socket, logId, theIP);
    }

    /**
     * Get a standard request, but leave the input stream on the socket
     * available for resubmitting an authenticated request.
     * 
     * @pre the socket input stream is positioned at the beginning of the next
     *      request
     */
    public Request getRequest() {
        InputStream inStream = null;
        HTTPRequest request = null;
        BufferedInputStream inBuf = null;

        try {
            inStream = new BufferedInputStream(_theSocket.getInputStream());
            inBuf = (BufferedInputStream) inStream;
            // reset() in the IOException handler can only rewind if no more than MAXREQHEADSIZE
            // bytes have been read since this mark.
            inBuf.mark(MAXREQHEADSIZE);
            // request header is a BufferedInputStream
            boolean stillReadingHeader = true;
            StringBuffer headerLine = new StringBuffer();
            request = new HTTPRequest();
            int bytesRead = 0;
            while (stillReadingHeader) {
                int nextChar = inStream.read();
                if (nextChar != -1) {
                    bytesRead++;
                    headerLine.append((char) nextChar);

                    // check if the string ends with "\r\n"
                    String crlf = "\r\n";
                    // A line ends only at CR followed by LF; a lone LF is kept as part of the
                    // line.
                    if ((headerLine.length() > 1)
                            && (headerLine.charAt(headerLine.length() - 2) == crlf
                                    .charAt(0))
                            && (headerLine.charAt(headerLine.length() - 1) == crlf
                                    .charAt(1))) {
                        request.addHeaderLine(headerLine.toString());
                        // The request object decides when the header ends; reading stops at that
                        // point.
                        stillReadingHeader = !request.isHeaderComplete();
                        headerLine.setLength(0);
                    } else if (headerLine.length() > MAXREQLINESIZE) {
                        // A line that grows past the limit without its end ends the session.
                        throw new EOFException();
                    }
                } else {
                    // The stream ending before the header is complete is treated as end of the
                    // session.
                    throw new EOFException();
                }
            }

            // Fetch the logId registered for the client's port
            if (GWLogManager.loggingEnabled) {
                // The entry is removed, so each client port's logId is used only once.
                Object logId = GWLogManager.logIdMap.remove(new Integer(
                        _theSocket.getPort()));
                if (logId != null)
                    _logId = (Integer) logId;
            }

            // This is a static counter, so it sums bytes over all sessions.
            Session._numBytesRead += bytesRead;
            request.addSize(bytesRead);

            // Bytes that were buffered past the header stay in inBuf, so the body must be read
            // from it and not from the raw socket stream.
            request.setContentStream(inBuf);

            // Check for the keep alive
            if ((request.getHTTPVersion().compareTo("HTTP/1.1") < 0)
                    && (request.getRequestHeader("Connection: Keep-Alive") == null)) {
                // client strictly does not support keep-alive.
                _moreElements = false;
            }

        } catch (EOFException e) { // end of transmission
            _moreElements = false;
            if (GWDebug.debug.warningEnabled()) {
                GWDebug.debug.warning("HTTPSession[" + _theSocket + "]: "
                        + "EOF when reading request");
            }
            request = null;
        } catch (InterruptedIOException intr) { // end of transmission
            _moreElements = false;
            if (GWDebug.debug.warningEnabled()) {
                GWDebug.debug.warning("HTTPSession[" + _theSocket + "]: "
                        + "Interrupted when reading request");
            }
            request = null;
        } catch (IOException ioe) { // IO Exception
            request = null;
            try {
                // This rewinds to the mark so the header bytes can be read again from the same
                // stream.
                inBuf.reset();
                if (GWDebug.debug.warningEnabled()) {
                    GWDebug.debug.warning("HTTPSession[" + _theSocket + "]: "
                            + "IOException when reading request");
                }
                request = null;
            } catch (Exception ew) {
            }
        } catch (Throwable e) {
            e.printStackTrace();
            GWDebug.debug.error("Error in HTTPSession::getRequest()" + ": "
                    + e.getMessage());
        }
        return request;
    }

}
