/*
 * Receives multipart file-upload requests, from both GET and POST, and stores the file part,
 * possibly sent as a series of packets, in a temporary file under a configured root directory. On
 * the last packet it passes that file to FileOption.uploadFile and then deletes it. doGetPost
 * reads the whole body into one byte array and finds each form field by plain text search for its
 * name marker. It then writes the file bytes, checks the portal session, and answers either as
 * plain text or as an HTML page filled from localized resource strings. init must run first so
 * rootPath is set, and the lazily created static debug logger is shared by every request.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.parser.CreateXmlTree;
import com.meltatra.portalserver.util.Debug;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetFileUploadServlet extends HttpServlet {
    /**
     * Created on the first request in doGetPost and then reused by every instance of this servlet.
     */
    private static Debug debug = null;

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes; a request whose declared content length is larger is
     * drained and rejected rather than loaded into memory.
     */
    static final int MAX_SIZE = 500 * 1024 * 1024;

    /**
     * Set by init from the RootPath init parameter, "/" by default; every temporary and target
     * path is rootPath, then the Directory field, then a name, joined with no separator added
     * between them.
     */
    String rootPath;
    /**
     * Set by init from the SuccessMessage init parameter, with a fixed English default.
     */
    String successMessage;
    /**
     * Rebuilt from the request's locale field on each request, before the HTML reply uses it to
     * build the help link.
     */
    NetFileHelp nfh;

    /**
     * Starts empty and is replaced only when a request carries a helpurl field; it is echoed into
     * the help link and a hidden form field of the HTML reply.
     */
    String helpurlName = "";

    /**
     * GET requests take the same path as POST.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
	doGetPost(req, res);
    }

    /**
     * Reads the body, extracts fields, writes the file bytes to a temporary file and replies;
     * every early return still passes through the finally block that closes the file, input and
     * output streams.
     */
    public void doGetPost(HttpServletRequest req, HttpServletResponse res) {
	ServletOutputStream out = null;
	DataInputStream in = null;
	FileOutputStream fo = null;
	String locale = null; 

	// Lazy creation of the shared logger, with debug output switched on.
	if (debug == null) {
	    debug = new Debug("iwtNetFile");
	    debug.setDebug();
	}

        // The content type is set before the output stream is fetched; if no stream can be had
        // nothing can be reported to the client, so the method only logs and returns.
        try {
	    res.setContentType("text/plain");
	    out = res.getOutputStream();
	} catch (IOException ioe) {
	    debug.message("Error getting output stream.");
	    debug.message("Error description: " + ioe);
	    return;
        }

	try {  
	    String contentType = req.getContentType();
	    // Accepts a multipart type, or the literal value "CONTENT-TYPE", for which the boundary is
	    // later taken from the query string instead.
	    if ((contentType != null) && 
		((contentType.indexOf("multipart/form-data") != -1) ||
		 (contentType.equals("CONTENT-TYPE")))) {
		in = new DataInputStream(req.getInputStream());
		// getContentLength gives -1 when the length is unknown; the array allocation below then
		// throws and the outer catch logs it.
		int iLen = req.getContentLength();
		
		// too large to load into memory: drain the request
		// and report an error
		if (iLen > MAX_SIZE) {
		    // Drains byte by byte, stopping when read returns -1 or a zero byte, or, checked only
		    // at each 1000th byte, once the count passes the declared length.
		    int r = 0;
		    int q = 0;
		    while ((r = in.read()) > 0) {
			q++;
			if (((q % 1000) == 0) && (q > iLen)) {
			    break;
			}
		    }
		    in.close();
		    out.println("ERROR:Sorry, file is too large to upload.\nUse browsers BACK button to continue");
		    out.flush();
		    return;
		}

		// Fills rawData in chunks of at most 1300 bytes, shrinking the last chunk to what remains;
		// for iLen 3000 the reads ask for 1300, 1300 and 400 bytes. Once i equals iLen the chunk
		// becomes 0, the next read returns 0 and the loop ends; an early -1 leaves the tail of
		// rawData as zeros.
		byte rawData[] = new byte[iLen];
		int i = 0;
		int chunkSize = 1300;
		boolean flag = true;
		if (chunkSize > iLen){
		    chunkSize = iLen;
		}
		while (flag) {
		    int iRead = in.read(rawData,i,chunkSize);
		    if ((iRead < 0) || (i == iLen)) {
			break;
		    } else {
			i+=iRead;
		    }
		    if (((iLen -i) < chunkSize)) {
			chunkSize = (iLen - i);
		    }
		}

                // ISO-8859-1 maps every byte to exactly one char, so each index found in sRawData
                // is also the byte offset in rawData; every field below relies on this to cut its
                // value from the raw bytes.
                String sRawData = new String(rawData, "ISO-8859-1");
		
		// The boundary is everything after the last '=' in the content type, e.g.
		// "multipart/form-data; boundary=XYZ" gives "XYZ".
		String sBoundary = contentType.
		    substring(contentType.lastIndexOf("=") + 1,
			      contentType.length());
		// A non-empty query string overrides the boundary taken from the content type.
		if (contentType.equals("CONTENT-TYPE")) {
		    String pname = req.getQueryString();
		    if ((pname != null) && (!pname.equals(""))){
			sBoundary = pname;
		    }
		    debug.message("resetting boundary Mac MSIE: "+sBoundary);
		}


		// The charset used to decode every later field; the marker is followed by the rest of its
		// header line and a blank line, so two lines are skipped and the value runs up to the next
		// "\n", less one char for the "\r".
		String sHTMLcharsetname = "ISO-8859-1";
		if (sRawData.indexOf("name=\"HTMLcharsetname\"") > 0) {
		    String temp = sRawData.substring
			(sRawData.indexOf("name=\"HTMLcharsetname\""));
		    temp = temp.substring(temp.indexOf("\n")+1);
		    temp = temp.substring(temp.indexOf("\n")+1);
		    temp = temp.substring(0, temp.indexOf("\n") - 1);
		    sHTMLcharsetname = temp;
		}

		// Each field uses this pattern: in sTmp the first "\n" ends the header line, the second
		// ends the blank line and the third ends the value line. For
		// 'name="Directory"\r\n\r\nfoo\r\n' the newlines are at 17, 19 and 24, so the value starts
		// at offset 20 and has length 24 - 19 - 2 = 3, "foo", with the "\r" dropped. A check of ">
		// 0" treats a marker at index 0 as absent, which cannot happen because the body opens with
		// a boundary.
		String sDirectory = "";
		int iDirParm = sRawData.indexOf("name=\"Directory\"");
		if (iDirParm > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iDirParm);
		    int istrt = sTmp.indexOf("\n");
		    iEndParm =sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iEndParm + 1);
		    sDirectory = new String
			(rawData,(iDirParm + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		    // Any ".." in the directory stops the request before any file is touched.
		    if (sDirectory.indexOf("..") >= 0) {
			out.println("Security Error: You can't upload to a directory higher in the directory tree.");
			return;
		    }
		}
		// Same field pattern; the user name also becomes the chown owner and the default temporary
		// file name.
		String sUserName="";
		int isUser = sRawData.indexOf("name=\"username\"");
		if (isUser > 0) {
		    int iUser = 0;
		    String sTmp = sRawData.substring(isUser);
		    int istrt = sTmp.indexOf("\n");
		    iUser = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iUser + 1);
		    sUserName = new String
			(rawData,(isUser + iUser + 1),
			 (iEnd - iUser - 2),sHTMLcharsetname);
		}
		
		// Same field pattern; for the html GUI this value may be replaced by one from the session
		// below.
		String sPass = "";
		int isPass = sRawData.indexOf("name=\"pass\"");
		if (isPass > 0) {
		    int iPass = 0;
		    String sTmp = sRawData.substring(isPass);
		    int istrt = sTmp.indexOf("\n");
		    iPass = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iPass + 1);
		    sPass = new String
			(rawData,(isPass + iPass + 1),
			 (iEnd - iPass - 2),sHTMLcharsetname);
		}

		String sAllowChGUID = "";
		int isAllowChGUID = sRawData.indexOf("name=\"allowchguid\"");
		if (isAllowChGUID > 0) {
		    int iAllowChguid = 0;
		    String sTmp = sRawData.substring(isAllowChGUID);
		    int istrt = sTmp.indexOf("\n");
		    iAllowChguid = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iAllowChguid + 1);
		    sAllowChGUID = new String
			(rawData,(isAllowChGUID + iAllowChguid + 1),
			 (iEnd - iAllowChguid - 2),sHTMLcharsetname);
		}

		String sAllowDel = "";
		int isAllowDel = sRawData.indexOf("name=\"allowdel\"");
		if (isAllowDel > 0) {
		    int iAllowDel = 0;
		    String sTmp = sRawData.substring(isAllowDel);
		    int istrt = sTmp.indexOf("\n");
		    iAllowDel = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iAllowDel + 1);
		    sAllowDel = new String
			(rawData,(isAllowDel + iAllowDel + 1),
			 (iEnd - iAllowDel - 2),sHTMLcharsetname);
		}

		// Same field pattern; "html" selects the HTML reply and the profile charset lookup, any
		// other value selects the plain text reply.
		String sGUI = "";
		int isGUI = sRawData.indexOf("name=\"gui\"");
		if (isGUI > 0) {
		    int iGUI = 0;
		    String sTmp = sRawData.substring(isGUI);
		    int istrt = sTmp.indexOf("\n");
		    iGUI = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iGUI + 1);
		    sGUI = new String
			(rawData,(isGUI + iGUI + 1),
			 (iEnd - iGUI - 2),sHTMLcharsetname);
		}
		

		String sMachineName = "";
		int isMachine = sRawData.indexOf("name=\"machine\"");
		if (isMachine > 0) {
		    int iMachine = 0;
		    String sTmp = sRawData.substring(isMachine);
		    int istrt = sTmp.indexOf("\n");
		    iMachine = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iMachine + 1);
		    sMachineName = new String
			(rawData,(isMachine + iMachine + 1),
			 (iEnd - iMachine - 2),sHTMLcharsetname);
		}

		String sDomain = "";
		int isDomain = sRawData.indexOf("name=\"domain\"");
		if (isDomain > 0) {
		    int iDomain = 0;
		    String sTmp = sRawData.substring(isDomain);
		    int istrt = sTmp.indexOf("\n");
		    iDomain = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iDomain + 1);
		    sDomain = new String
			(rawData,(isDomain + iDomain + 1),
			 (iEnd - iDomain - 2),sHTMLcharsetname);
		}

		String sType = "";
		int isType = sRawData.indexOf("name=\"type\"");
		if (isType > 0) {
		    int iType = 0;
		    String sTmp = sRawData.substring(isType);
		    int istrt = sTmp.indexOf("\n");
		    iType = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iType + 1);
		    sType = new String
			(rawData,(isType + iType + 1),
			 (iEnd - iType - 2),sHTMLcharsetname);
		}
		
		// Same field pattern; an empty value or the text "null" becomes ISO-8859-1 before the
		// upload call.
		String sMCharset = "";
		int isMCharset = sRawData.indexOf("name=\"machineencoding\"");
		if (isMCharset > 0) {
		    int iMCharset = 0;
		    String sTmp = sRawData.substring(isMCharset);
		    int istrt = sTmp.indexOf("\n");
		    iMCharset = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iMCharset + 1);
		    sMCharset = new String
			(rawData,(isMCharset + iMCharset + 1),
			 (iEnd - iMCharset - 2),sHTMLcharsetname);
		}
		
		String sDir = "";
		int isDir = sRawData.indexOf("name=\"dir\"");
		if (isDir > 0) {
		    int iDir = 0;
		    String sTmp = sRawData.substring(isDir);
		    int istrt = sTmp.indexOf("\n");
		    iDir = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iDir + 1);
		    sDir = new String
			(rawData,(isDir + iDir + 1),
			 (iEnd - iDir - 2),sHTMLcharsetname);
		}

		String sTmpDir = "";
		int isTmpDir = sRawData.indexOf("name=\"tmpdir\"");
		if (isTmpDir > 0) {
		    int iTmpDir = 0;
		    String sTmp = sRawData.substring(isTmpDir);
		    int istrt = sTmp.indexOf("\n");
		    iTmpDir = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iTmpDir + 1);
		    sTmpDir = new String
			(rawData,(isTmpDir + iTmpDir + 1),
			 (iEnd - iTmpDir - 2),sHTMLcharsetname);
		}

		String sExit_hostlist = "";
		int isExit_hostlist = sRawData.indexOf("name=\"exithost_list\"");
		if (isExit_hostlist > 0) {
		    int iExit_hostlist = 0;
		    String sTmp = sRawData.substring(isExit_hostlist);
		    int istrt = sTmp.indexOf("\n");
		    iExit_hostlist = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iExit_hostlist + 1);
		    sExit_hostlist = new String
			(rawData,(isExit_hostlist + iExit_hostlist + 1),
			 (iEnd - iExit_hostlist - 2),sHTMLcharsetname);
		}
		
		String sExit_hostdata = "";
		int isExit_hostdata = sRawData.indexOf("name=\"exithost_data\"");
		if (isExit_hostdata > 0) {
		    int iExit_hostdata = 0;
		    String sTmp = sRawData.substring(isExit_hostdata );
		    int istrt = sTmp.indexOf("\n");
		    iExit_hostdata = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iExit_hostdata + 1);
		    sExit_hostdata = new String
			(rawData,(isExit_hostdata + iExit_hostdata + 1),
			 (iEnd - iExit_hostdata - 2),sHTMLcharsetname);
		}

		String sVMS = "";
		int isVMS = sRawData.indexOf("name=\"VMS\"");
		if (isVMS > 0) {
		    int iVMS = 0;
		    String sTmp = sRawData.substring(isVMS);
		    int istrt = sTmp.indexOf("\n");
		    iVMS = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iVMS + 1);
		    sVMS = new String
			(rawData,(isVMS + iVMS + 1),
			 (iEnd - iVMS - 2),sHTMLcharsetname);
		}
		
		// The locale starts empty rather than null, so NetFileHelp always receives a string.
		locale = "";
		int isLocale = sRawData.indexOf("name=\"locale\"");
		if (isLocale > 0) {
		    int lClient = 0;
		    String sTmp = sRawData.substring(isLocale);
		    int ilstrt = sTmp.indexOf("\n");
		    lClient = sTmp.indexOf("\n", ilstrt + 1);
		    int iEnd = sTmp.indexOf("\n",lClient + 1);
		    locale = new String
			(rawData,(isLocale + lClient + 1),
			 (iEnd - lClient - 2),sHTMLcharsetname);
		}
		// Built here because the help link in the HTML reply depends on the request's locale.
		nfh = new NetFileHelp(locale);
		
		String sBundle = "";
		int isBundle = sRawData.indexOf("name=\"bundle\"");
		if (isBundle > 0) {
		    int iBundle = 0;
		    String sTmp = sRawData.substring(isBundle);
		    int istrt = sTmp.indexOf("\n");
		    iBundle = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iBundle + 1);
		    sBundle = new String
			(rawData,(isBundle + iBundle + 1),
			 (iEnd - iBundle - 2),sHTMLcharsetname);
		}
		
		int isHelpurlName = sRawData.indexOf("name=\"helpurl\"");
		if (isHelpurlName > 0) {
		    int iHelpurlName = 0;
		    // Unlike the other fields, the field's own variable holds the tail of the body while
		    // the offsets are found, and is then replaced by the decoded value.
		    helpurlName = sRawData.substring(isHelpurlName);
		    int istrt = helpurlName.indexOf("\n");
		    iHelpurlName = helpurlName.indexOf("\n", istrt + 1);
		    int iEnd = helpurlName.indexOf("\n",iHelpurlName + 1);
		    helpurlName = new String
			(rawData,(isHelpurlName + iHelpurlName + 1),
			 (iEnd - iHelpurlName - 2),sHTMLcharsetname);
		}
		
		String sUserSession = "";
		int isUserSession = sRawData.indexOf("name=\"usersession\"");
		if (isUserSession > 0) {
		    int iUserSession = 0;
		    String sTmp = sRawData.substring(isUserSession);
		    int istrt = sTmp.indexOf("\n");
		    iUserSession = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iUserSession + 1);
		    sUserSession = new String
			(rawData,(isUserSession + iUserSession + 1),
			 (iEnd - iUserSession - 2),sHTMLcharsetname);
		}

		// for the html ui the password comes from the session fragment
		if ((sGUI.equalsIgnoreCase("html"))) {
		    // Looks up the stored entry for this session and machine; an empty entry keeps the
		    // pass field from the form.
		    NetFileUserInfo nfe =  new NetFileUserInfo(sUserSession);
		    String u = nfe.get(sUserSession).getInfo(sMachineName);
		    if (!u.equals("")) {
			// Keeps everything after "|PASS" plus one more char, since "|PASS" is five chars and
			// the offset is six.
			u = u.substring(u.indexOf("|PASS")+6);
			sPass = u;
		    }
		}
		
		String sMaxSearchDir = "";
		int isMaxSearchDir = sRawData.indexOf("name=\"maxsearchdir\"");
		if (isMaxSearchDir > 0) {
		    int iMaxSearchDir = 0;
		    String sTmp = sRawData.substring(isMaxSearchDir);
		    int istrt = sTmp.indexOf("\n");
		    iMaxSearchDir = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iMaxSearchDir + 1);
		    sMaxSearchDir = new String
			(rawData,(isMaxSearchDir + iMaxSearchDir + 1),
			 (iEnd - iMaxSearchDir - 2),sHTMLcharsetname);
		}

		String sDestFile = "";
		int iDestFilename = sRawData.indexOf("name=\"DestFilename\"");
		if (iDestFilename > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iDestFilename);
		    int istrt = sTmp.indexOf("\n");

		    iEndParm = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iEndParm + 1);

		    sDestFile = new String
			(rawData,(iDestFilename + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		}

		String sSuccessPage = "";
		int iSuccessPage = sRawData.indexOf("name=\"SuccessPage\"");
		if (iSuccessPage > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iSuccessPage);
		    int istrt = sTmp.indexOf("\n");

		    iEndParm = sTmp.indexOf("\n", istrt+1);
		    int iEnd = sTmp.indexOf("\n",iEndParm+1);

		    sSuccessPage = new String
			(rawData,(iSuccessPage + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		}

		// Default "false": an existing temporary file is then not to be overwritten when an
		// OverWritePage is given.
		String sOverWrite = "false";
		int iOverWrite = sRawData.indexOf("name=\"OverWrite\"");
		if (iOverWrite > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iOverWrite);
		    int istrt = sTmp.indexOf("\n");

		    iEndParm = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iEndParm + 1);
		    sOverWrite = new String
			(rawData,(iOverWrite + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		}

		String sOverWritePage = "";
		int iOverWritePage = sRawData.indexOf("name=\"OverWritePage\"");
		if (iOverWritePage > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iOverWritePage);
		    int istrt = sTmp.indexOf("\n");

		    iEndParm = sTmp.indexOf("\n", istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iEndParm + 1);
		    sOverWritePage = new String
			(rawData,(iOverWritePage + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		}
		
		// Default "true", so a request without packet fields is handled as a single, final packet.
		String sIsLastPacket = "true";
		int iIsLastPacket = sRawData.indexOf("name=\"isLastPacket\"");
		if (iIsLastPacket > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iIsLastPacket);
		    int istrt = sTmp.indexOf("\n");
		    iEndParm = sTmp.indexOf("\n",istrt+1);
		    int iEnd = sTmp.indexOf("\n",iEndParm+1);
		    sIsLastPacket = new String
			(rawData,(iIsLastPacket + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		}

		// Defaults to the user name, so uploads without a tmpfilename field share one temporary
		// file per user.
		String sTmpFilename = sUserName;
		int iTmpFilename = sRawData.indexOf("name=\"tmpfilename\"");
		if (iTmpFilename > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iTmpFilename);
		    int istrt = sTmp.indexOf("\n");
		    iEndParm = sTmp.indexOf("\n",istrt+ 1);
		    int iEnd = sTmp.indexOf("\n",iEndParm+1);
		    sTmpFilename = new String
			(rawData,(iTmpFilename + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		}

		// Default "0": the first packet, which truncates the temporary file and runs the overwrite
		// check.
		String sPacketNumber = "0";
		int iPacketNumber = sRawData.indexOf("name=\"packetNumber\"");
		if (iPacketNumber > 0) {
		    int iEndParm = 0;
		    String sTmp = sRawData.substring(iPacketNumber);
		    int istrt = sTmp.indexOf("\n");
		    iEndParm = sTmp.indexOf("\n",istrt + 1);
		    int iEnd = sTmp.indexOf("\n",iEndParm + 1);
		    sPacketNumber = new String
			(rawData,(iPacketNumber + iEndParm+1),
			 (iEnd - iEndParm - 2),sHTMLcharsetname);
		}
		
		// source file name, without any Windows path
		int FileFrom = sRawData.indexOf("filename=\"")+10;
		// FileFrom is the index just after 'filename="'; the name runs to the next quote.
		int FileEnd = sRawData.indexOf("\"",FileFrom);
		String LongName = sRawData.substring(FileFrom,FileEnd);
		// For "C:\docs\a.txt" the last backslash is at 7, so fN is "a.txt"; with no backslash
		// start is -1 and fN is the whole name.
		int start = LongName.lastIndexOf("\\");
                String fN =  new String
		    (rawData,FileFrom+start+1,(FileEnd-FileFrom-start-1),
		     sHTMLcharsetname);
		int ifName = sRawData.indexOf("filename=\"");
		// The first "\r\n\r\n" after the filename header ends the file part's headers.
		int ifNameEnd = sRawData.indexOf("\r\n\r\n",ifName);

		// the file data starts after the blank line that ends
		// the part headers
		if (ifNameEnd >= 0)
			ifName = ifNameEnd + 4;

		// The file data ends 4 chars before the next boundary, dropping the "\r\n--" that precedes
		// a boundary line.
		int ifEnd = sRawData.indexOf(sBoundary, ifName) - 4;

		String fName = "";
		int count = 0;

		// a source filename with a leading "/" keeps only
		// its last path component
		if (fN.startsWith("/")) {
		    // Always at least 0 here, because fN starts with "/".
		    count = fN.lastIndexOf("/");
			if (count >= 0)
		        fName = new String(rootPath + sDirectory +
					   fN.substring(count+1, fN.length()));
		    

		} else {
		    // Other names are appended as given, under the root and directory.
		    fName = new String(rootPath+sDirectory+fN);
		}
		// With no DestFilename field, the target name is the last "/" component of the built
		// source path.
		if (sDestFile.length() == 0) {
		    // get the file name form the full-pathname
		    sDestFile = fName.substring(fName.lastIndexOf("/")+1);
		}

		// Packets are gathered in this file in the upload directory, named by tmpfilename or the
		// user name.
		String tempFileName = new String
		    (rootPath+sDirectory+sTmpFilename);
		// Both the temporary path and the built source path must resolve inside rootPath +
		// sDirectory, or the request stops before anything is written.
		if (!isWithin(rootPath + sDirectory, tempFileName) ||
		    !isWithin(rootPath + sDirectory, fName)) {
		    out.println("Security Error: You can't upload to a directory higher in the directory tree.");
		    return;
		}
		// Only the first packet checks for an existing temporary file; later packets always
		// append.
		if (sPacketNumber.equals("0")) {
		    File tmpFile = new File(tempFileName);
		    if (tmpFile.exists()) { 
			//OverWrite set to false and OverWritePage exist 
			if (!sOverWrite.toLowerCase().equals("true") &&
			    !sOverWritePage.equals(""))  {
			    // Redirects to the client-given page when the file exists, OverWrite is not "true"
			    // in any letter case and OverWritePage is non-empty.
			    res.sendRedirect(sOverWritePage);
			    return;
			} 
		    }
		}

		// The result of mkdirs is not checked; if the directory cannot be made, opening the output
		// stream fails and the outer catch logs it.
		File dir = new File(rootPath + sDirectory);
		// if temp space does not exist then try creating it
		if (!dir.exists()) dir.mkdirs();
		
		// Packet 0 truncates and later packets append, so packets must arrive in order with packet
		// 0 first; a repeated packet number appends its bytes again.
		if (sPacketNumber.equals("0")) {
		    fo = new FileOutputStream(tempFileName);
		} else {
		    fo = new FileOutputStream(tempFileName,true);
		}
		
		// Writes only the file bytes between the end of the part headers and the closing boundary.
		fo.write(rawData, ifName , ifEnd - ifName );

		// With no SuccessPage the request is fully processed and answered here; otherwise the
		// client is only redirected, and the temporary file is left for later packets.
		if (sSuccessPage.equals("")) {

		    String sSession = sUserSession;
		    // The session comes from the usersession form field and drives the profile lookups and
		    // the log manager.
		    com.meltatra.portalserver.session.SessionID sid = new com.meltatra.portalserver.session.SessionID(sSession);

		    com.meltatra.portalserver.profile.Profile profile = null;
		    com.meltatra.portalserver.session.Session s = null;
		    
		    Hashtable local_hashtable = new Hashtable();
		    String sHTMLcharset = ""; 

		    // For the html GUI the last value of any profile attribute whose name contains
		    // "iwtUser-HTMLcharset" becomes the reply charset; profile or session exceptions are
		    // ignored and leave it "".
		    if (sGUI.equals("html")) {
			try 
			    {
				String k;
				s = com.meltatra.portalserver.session.Session.getSession(sid);
				profile = s.getUserProfile();
				Enumeration e = profile.getAttributes("iwtUser-*").keys();
				while (e.hasMoreElements()) {
				    k = (String)e.nextElement();
				    if (k.indexOf("iwtUser-HTMLcharset")>=0) {
					Enumeration att = profile.getAttribute(k);
					while (att.hasMoreElements()) {
					    sHTMLcharset = (String)att.nextElement();
					}
				    }
				}
			    }
			catch (com.meltatra.portalserver.profile.ProfileException pe){}
			catch (com.meltatra.portalserver.session.SessionException pe){}
			catch (Exception exep){
			    debug.error("NetFileUploadServlet Profile exception for html part",exep);
			}

		    } else {
			// For other GUIs the bundle is forced to this name and the locale is replaced by the
			// last value of any "iwtUser-locale" attribute.
			sBundle = "iwtNetFileServlet";
			try 
			    {
				String k;
				s = com.meltatra.portalserver.session.Session.getSession(sid);
				profile = s.getUserProfile();
				Enumeration e = profile.getAttributes("iwtUser-*").keys();
				while (e.hasMoreElements()) {
				    k = (String)e.nextElement();
				    if (k.indexOf("iwtUser-locale",0)>=0) {
					Enumeration att = profile.getAttribute(k);
					while (att.hasMoreElements()) {
					    locale = (String)att.nextElement();
					}
				    }
				}
			    }
			catch (com.meltatra.portalserver.profile.ProfileException pe){}
			catch (com.meltatra.portalserver.session.SessionException pe){}
			catch (Exception exep){
			    System.out.println("exception in upload:"+exep);
			    debug.error("NetFileUploadServlet Profile exception for java part",exep);
			}
		    }

		    //Use log capability
		    com.meltatra.portalserver.logging.LogManager lm =
			new com.meltatra.portalserver.logging.LogManager(sid);

		    // Resource text is split into lines and each line at its first '=' into key and value.
		    // Each such line resets "error" to "ERROR:" and "info6" to "OK", so those two defaults
		    // hold unless the last line with '=' itself sets one of those keys; with no '=' line,
		    // neither key exists.
		    NetFileResource resObj= new NetFileResource();
		    String resourceStr = resObj.getAppletResources(sBundle,locale);
		    String key = "";
		    String value = "";
		    StringTokenizer st = new
			StringTokenizer(resourceStr,"\n");
		    int intt = st.countTokens();
		    for (int l = 0; l < intt;l++ ) {
			String tempStr = st.nextToken();
			int kIndex = tempStr.indexOf("=");
			if (kIndex >= 0){
			    key = tempStr.substring(0,kIndex);
			    value = tempStr.substring(kIndex+1,tempStr.length());
			    local_hashtable.put("error","ERROR:");
			    local_hashtable.put(key,value);
			    local_hashtable.put("info6","OK");
			    local_hashtable.put(key,value);
			}
		    }

		    String sessionstate = "";
		    // Any state but "VALID" ends the request with an error page or the state text; the
		    // bytes already written to the temporary file stay there.
		    sessionstate = FileOption.checkSessionState(req);
		    if (!sessionstate.equals("VALID")) {
			if (sGUI.equals("html")) {

			    res.setContentType("text/html; charset=" + sHTMLcharset);
			    PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(),sHTMLcharset)));
			    NetFileLiteUIHeader nh = new NetFileLiteUIHeader();
			    nh.doHeader(local_hashtable,pw);
			    pw.print("<body text='");
			    pw.print((String)(local_hashtable.get("bodytext")));
			    pw.print("<font size=+3>");
			    pw.print((String)(local_hashtable.get("error11")));
			    pw.print("</font>");		
			    pw.print("</BODY></HTML>");
			    pw.close();	
			} else {
			    res.setContentType("text/html");
			    out.println(sessionstate);
			    out.close();
			}
			return;			 
		    }
		    String u = "";
		    // Run the unix command	    
		    try {
			// Runs chown with the user name and temporary path as separate arguments, with no
			// shell involved; stdout and then stderr are read to the end so the process cannot
			// block on a full pipe, and only IOException is caught.
			Runtime r = Runtime.getRuntime();
			StringBuffer buffer = new StringBuffer(80);
			Process p;
			InputStream iin;
			InputStream ieee;
			String command[] = new String[3];
			command[0] = "/usr/bin/chown";
			command[1] = sUserName;
			command[2] =  tempFileName;
			p = r.exec(command);
			iin = p.getInputStream();
			ieee = p.getErrorStream();
			int c;
			while ((c = iin.read()) > -1) {
			    buffer.append((char)c);
			}
			while ((c = ieee.read()) > -1) {
			    buffer.append((char)c);
			}
			iin.close();
			u = buffer.toString();
		    }
		    catch (IOException ie){
			debug.error("NetFileUploadServlet chown exception ",ie);
		    }

		    // q stays "Failed" only until one of the branches below replaces it.
		    String q = "Failed";
		    // On the last packet the temporary file goes to uploadFile and is then deleted
		    // whatever the result; earlier packets report info6 so the client sees success and
		    // sends the next packet.
		    if (sIsLastPacket.equals("true")){
			FileOption fou = new FileOption(lm);
			if ((sMCharset == null) || (sMCharset.equals("")) ||
			    (sMCharset.equals("null"))) {
			    sMCharset = "ISO-8859-1";
			}
			q = fou.uploadFile(sUserName, sPass, sMachineName, 
					   sDomain, sType, sDir, sVMS,
					   tempFileName ,sDestFile, sTmpDir,local_hashtable,sMCharset);

			
			File tmpFile = new File(tempFileName);
			if (tmpFile.exists()) { 
			    tmpFile.delete();
			}
		    } else {
			q = (String)local_hashtable.get("info6");
		    }

		    // The HTML reply uses the charset read from the profile, which may be empty; form
		    // values written into links and attributes pass through CreateXmlTree.parseAttValue.
		    if (sGUI.equals("html")) {

			res.setContentType("text/html; charset=" + sHTMLcharset);
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(),sHTMLcharset)));
			NetFileLiteUIHeader nh = new NetFileLiteUIHeader();
			nh.doHeader(local_hashtable,pw);
			pw.print("<body text='");
			pw.print((String)(local_hashtable.get("bodytext")));
			pw.print("' bgcolor='");
			pw.print((String)(local_hashtable.get("bodybackground")));
			pw.print("' link='");
			pw.print((String)(local_hashtable.get("leftbodylink")));
			pw.print("' vlink='");
			pw.print((String)(local_hashtable.get("leftbodyvisitedlink")));
			pw.print("' alink='");
			pw.print((String)(local_hashtable.get("leftbodyactivatedlink")));
			pw.print("' topmargin='0' leftmargin='0'>");
			pw.println("<table BORDER=0 CELLSPACING=0 CELLPADDING=4 HEIGHT=100% WIDTH=100%>"); 
			pw.println("<tr VALIGN=TOP>");
			pw.print("<td ALIGN=LEFT VALIGN=TOP NOWRAP BGCOLOR='");
			pw.print((String)(local_hashtable.get("lefttablebackground")));
			pw.print("'>");
			pw.print("<br><br><br><b><font color='");
			pw.print((String)(local_hashtable.get("leftdisabledlinkfont")));
			pw.print("'><font size=+2>");
			pw.println((String)(local_hashtable.get("leftPanel1")));
			pw.println("</font></font></b>");
			pw.print("<br><br>&nbsp;&nbsp;&nbsp; <b><font size=+1><font color='");
			pw.print((String)(local_hashtable.get("leftdisabledlinkfont")));
			pw.print("'>");
			pw.println((String)(local_hashtable.get("leftPanel2")));
			pw.println("</font></font></b>");
			pw.print("<br><br>&nbsp;&nbsp;&nbsp; <b><font size=+1><font color = '");
			pw.print((String)(local_hashtable.get("leftdisabledlinkfont")));
			pw.print("'>");
			pw.println((String)(local_hashtable.get("leftPanel3")));
			pw.println("</font></font></b>");
			pw.print("<br><br>&nbsp;&nbsp;&nbsp; <b><font size=+1><font color = '");
			pw.print((String)(local_hashtable.get("leftdisabledlinkfont")));
			pw.print("'>");
			pw.println((String)(local_hashtable.get("leftPanel4")));
			pw.println("</font></font></b>");
			pw.print("<p><b><font color='");
			pw.print((String)(local_hashtable.get("leftenabledlinkfont")));
			pw.print("'><font size=+1>"
				 +"<a href=\"/NetFileLiteUIServlet?func=systemview&gui=html&usersession=");
			pw.print(CreateXmlTree.parseAttValue(sUserSession));
			pw.print( "&locale=");
			pw.print(CreateXmlTree.parseAttValue(locale));
			pw.print("&HTMLcharsetname=");
			pw.print(sHTMLcharset);
			pw.print("&bundle=");
			pw.print(CreateXmlTree.parseAttValue(sBundle));
			pw.print("&username=");
			pw.print(CreateXmlTree.parseAttValue(sUserName));
			pw.print("&machine=");
			pw.print(CreateXmlTree.parseAttValue(sMachineName));
			pw.print("&domain=");
			pw.print("&type=");
			pw.print(CreateXmlTree.parseAttValue(sType));
			pw.print("&dir=");
			pw.print(CreateXmlTree.parseAttValue(sDir));
			pw.print("&VMS=");
			pw.print(CreateXmlTree.parseAttValue(sVMS));
			pw.print("&exithost_list=");
			pw.print(CreateXmlTree.parseAttValue(sExit_hostlist));
			pw.print("&exithost_data=");
			pw.print(CreateXmlTree.parseAttValue(sExit_hostdata));
			pw.println("\" target=_top>");
			pw.println((String)(local_hashtable.get("leftPanel5")));
			pw.println("</a></font></font></b>");
			pw.print("<br><br><b><font size=+1><font color = '");
			pw.print((String)(local_hashtable.get("leftdisabledlinkfont")));
			pw.print("'>");
			pw.println((String)(local_hashtable.get("leftPanel6")));
			pw.println("</font></font></b>");
			pw.print("<br><br><b><font size=+1><font color = '");
			pw.print((String)(local_hashtable.get("leftdisabledlinkfont")));
			pw.print("'>");
			pw.println((String)(local_hashtable.get("leftPanel11")));
			pw.println("</font></font></b>");
			pw.print("<p><b><font color='");
			pw.print((String)(local_hashtable.get("leftenabledlinkfont")));
			pw.print("'><font size=+1><a href=");
			pw.println(nfh.getHelpLink(helpurlName,
						   (String)(local_hashtable.get("leftPanel8"))));
			pw.println("</a></font></font></b>");
			pw.print("<p><b><font color='");
			pw.print((String)(local_hashtable.get("leftenabledlinkfont")));
			pw.print("'><font size=+1>"
				 +"<a href=\"/NetFileServlet?func=Exit&gui=html&usersession=");
			pw.print(CreateXmlTree.parseAttValue(sUserSession));
			pw.print( "&locale=");
			pw.print(CreateXmlTree.parseAttValue(locale));
			pw.print("&HTMLcharsetname=");
			pw.print(sHTMLcharset);
			pw.print("&bundle=");
			pw.print(CreateXmlTree.parseAttValue(sBundle));
			pw.print("&username=");
			pw.print(CreateXmlTree.parseAttValue(sUserName));
			pw.print("&machine=");
			pw.print(CreateXmlTree.parseAttValue(sMachineName));
			pw.print("&domain=");
			pw.print("&type=");
			pw.print(CreateXmlTree.parseAttValue(sType));
			pw.print("&dir=");
			pw.print(CreateXmlTree.parseAttValue(sDir));
			pw.print("&VMS=");
			pw.print(CreateXmlTree.parseAttValue(sVMS));
			pw.print("&exithost_list=");
			pw.print(CreateXmlTree.parseAttValue(sExit_hostlist));
			pw.print("&exithost_data=");
			pw.print(CreateXmlTree.parseAttValue(sExit_hostdata));
			pw.println("\" target=_top>");
			pw.println((String)(local_hashtable.get("leftPanel9")));
			pw.println("</a></font></font></b>");
			pw.println("</font>");
			pw.println("</td>");
			pw.println("<td>");
			pw.print("<table BORDER=0 BGCOLOR = '");
			pw.print((String)(local_hashtable.get("lefttablebackground")));
			pw.print("' CELLSPACING=0 CELLPADDING=0 WIDTH='100%' >"); 
			pw.println("<tr>");
			pw.println("<td ALIGN=RIGHT VALIGN=TOP WIDTH='75%'>");
			pw.println("</td>");
			pw.println("</table>");
			pw.println("<form name='cont' method='post' action='/NetFileServlet' target=_top>");
			pw.println("<table BORDER=0 CELLPADDING=0 width=100% >");
			pw.print("<tr BGCOLOR='");
			pw.print((String)(local_hashtable.get("righttablebackground")));
			pw.print("'>");
			pw.println("<td><nobr>&nbsp;</nobr></td>");
			// Success means the upload result equals info6 ignoring case; that logs and shows
			// info4, otherwise error23 is logged and shown after the "error" prefix.
			if (q.equalsIgnoreCase((String)local_hashtable.get("info6"))) {
			    com.meltatra.portalserver.netfile.FileOption lg = new com.meltatra.portalserver.netfile.FileOption(lm);
			    lg.doLog((String)(local_hashtable.get("info4")));
			    pw.print("\t");
			    pw.println((String)(local_hashtable.get("info4")));
			} else {
			    com.meltatra.portalserver.netfile.FileOption lg = new com.meltatra.portalserver.netfile.FileOption(lm);
			    lg.doError((String)(local_hashtable.get("error23")));
			    pw.println((String)(local_hashtable.get("error")) + (String)(local_hashtable.get("error23")));
			}
			pw.println("</table>");
			pw.println("<p>"); 
			pw.println("<table>"); 
			pw.println("<tr>");
			pw.println("<td>");
			pw.println("<input type=submit value=");
			pw.println((String)(local_hashtable.get("continue")));
			pw.println(" name='Continue' border=0>");
			pw.println("<input type=hidden value='html' name='gui'>");
			pw.print("<input type=hidden name='username' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sUserName));
			pw.println("\">");
			pw.print("<input type=hidden name='usersession' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sUserSession));
			pw.println("\">");
			pw.print("<input type=hidden name='allowchguid' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sAllowChGUID));
			pw.println("\">");
			pw.print("<input type=hidden name='allowdel' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sAllowDel));
			pw.println("\">");
			pw.print("<input type=hidden name='machine' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sMachineName));
			pw.println("\">");
			pw.print("<input type=hidden name='domain' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sDomain));
			pw.println("\">");
			pw.print("<input type=hidden name='type' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sType));
			pw.println("\">");
			pw.print("<input type=hidden name='HTMLcharsetname' value="); 
			pw.print(sHTMLcharset);
			pw.println(">");
			pw.print("<input type=hidden name='j_encoding' value="); 
			pw.print(sHTMLcharset);
			pw.println(">");
			pw.print("<input type=hidden name='machineencoding' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sMCharset));
			pw.println("\">");
			pw.print("<input type=hidden name='locale' value=\"");
			pw.print(CreateXmlTree.parseAttValue(locale));
			pw.println("\">");
			pw.print("<input type=hidden name='bundle' value=\""); 
			pw.print(CreateXmlTree.parseAttValue(sBundle));
			pw.println("\">");
			pw.print("<input type=hidden name=exithost_list value=\"");
			pw.print(CreateXmlTree.parseAttValue(sExit_hostlist));
			pw.println("\">");
			pw.print("<input type=hidden name=exithost_data value=\"");
			pw.print(CreateXmlTree.parseAttValue(sExit_hostdata));
			pw.println("\">");
			pw.print("<input type=hidden name='tmpdir' value=\"");
			pw.print(CreateXmlTree.parseAttValue(sTmpDir));
			pw.println("\">");
			pw.print("<input type=hidden name='origdirname' value=\"");
			pw.print(CreateXmlTree.parseAttValue(sDir));
			pw.println("\">");
			pw.print("<input type=hidden name='helpurl' value=\"");
			pw.print(CreateXmlTree.parseAttValue(helpurlName));
			pw.println("\">");
			pw.print("<input type=hidden name='maxsearchdir' value=\"");
			pw.print(CreateXmlTree.parseAttValue(sMaxSearchDir));
			pw.println("\">");
			// A single-space dir is sent back as empty.
			if ((sDir == null) || (sDir.equals(" ")))
			    sDir="";
			pw.print("<input type=hidden name='dir' value=\"");
			pw.print(CreateXmlTree.parseAttValue(sDir));
			pw.println("\">");
			pw.print("<input type=hidden name='VMS' value=\"");
			pw.print(CreateXmlTree.parseAttValue(sVMS));
			pw.println("\">");
			pw.println("</td>");
			pw.println("</tr>");
			pw.println("</table>");
			pw.println("</form>");
			pw.println("</td>");
			pw.println("</tr>");
			pw.println("</table>");
			pw.println("</BODY></HTML>");
			pw.close();	
		    } else {
			// The plain text reply is the info6 text on success, or the "error" prefix plus
			// error23.
			res.setContentType("text/plain");
			if (q.equalsIgnoreCase((String)local_hashtable.get("info6"))) {
			    com.meltatra.portalserver.netfile.FileOption lg = new com.meltatra.portalserver.netfile.FileOption(lm);
			    lg.doLog((String)(local_hashtable.get("info6")));
			    out.println((String)(local_hashtable.get("info6")));
			} else {
			    com.meltatra.portalserver.netfile.FileOption lg = new com.meltatra.portalserver.netfile.FileOption(lm);

			    lg.doError((String)(local_hashtable.get("error23")));
			    out.println((String)(local_hashtable.get("error")) 
					+ (String)(local_hashtable.get("error23")));
			    out.close();
			}

		    }
		} else {
		    // The client supplies this URL; nothing is reported here for this packet beyond the
		    // redirect.
		    res.sendRedirect(sSuccessPage);
		}
	    } else {
		// Non-multipart requests get a plain text notice and nothing is written.
		out.println("Request not multipart/form-data.");
	    }
	} catch(Exception exep){
	    debug.message("An unexpected error has occurred.");
	    debug.message("Error description: "+ exep);
	} finally {
	    // fo and in stay null on early exits, so these closes may throw NullPointerException,
	    // which is caught and logged like any other close failure.
	    try { fo.close(); } catch (Exception immedState) { debug.error("NetFileUploadServlet File OutputStream exception ",immedState); }
	    try { in.close(); } catch (Exception immedState) { debug.error("NetFileUploadServlet Data inputStream exception ",immedState); }
	    try { out.close(); } catch (Exception immedState) { debug.error("NetFileUploadServlet Servlet OutputStream exception ",immedState); }
	}
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
	doGetPost(req, res);
    }

    /**
     * Both paths are made canonical, resolving ".." and symbolic links, and the base gets a
     * trailing separator. For base "/a/b", "/a/b/x" is within, while "/a/bc" and "/a/b" itself are
     * not; getCanonicalPath may throw IOException, which propagates to the caller.
     */
    static boolean isWithin(String baseDir, String path)
	throws IOException {
	String base = new File(baseDir).getCanonicalPath();
	String target = new File(path).getCanonicalPath();
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	return target.startsWith(base);
    }

    /**
     * Runs before any request; a missing RootPath falls back to "/", so uploads then go under the
     * filesystem root plus the Directory field.
     */
    public void init( ServletConfig config ) 
	throws ServletException {
	super.init( config );
	
	// Read servlet specific initialization parameters
	rootPath = config.getInitParameter( "RootPath" ); 
	if( rootPath == null ) {
	    rootPath = "/"; 
	}
	
	successMessage = config.getInitParameter( "SuccessMessage" );
	if( successMessage == null ) {
	    successMessage = "File upload complete!"; 
	}
	
    }

}
