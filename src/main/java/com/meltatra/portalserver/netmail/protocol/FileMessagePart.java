/*
 * Represents an attachment whose bytes are read from a file when the object is built and then kept
 * in memory. Since the data is already local, isCached reports true and load does nothing and
 * returns 0. getMIMEType works the type out lazily from the file name: first the platform
 * file-name map, then a small suffix table.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * MessagePart subclass that represents a file on disk.
 */
public class FileMessagePart extends MessagePart implements Serializable {
    /**
     * Holds the whole file, or an empty array if reading failed.
     */
    public byte[] content;
    public String filename;
    public String absPath;

    public boolean isCached() 
    { 
	return true; 
    }

    public int load(Controller client_, boolean download_) {
	return 0;
    }

    private String MIMEType;

    /**
     * Consulted in order, only when the platform map gives nothing; the first matching suffix
     * wins, and the lower-case comparison maps "PHOTO.JPG" to image/jpeg.
     */
    static String[][] typeTable = {
	{ ".html", "text/html"},
	{ ".htm", "text/html"},
	{ ".gif", "image/gif"},
	{ ".txt", "text/plain"},
	{ ".jpg", "image/jpeg"},
    };

    /** Return the MIME type based on the file type. */
    public String getMIMEType() {
	// A found type is cached in MIMEType; an unknown type stays null, so the lookup repeats on
	// each call.
	if (MIMEType == null && filename != null) {
	    try {
		FileNameMap map =
		    URLConnection.getFileNameMap();
		if (map.getContentTypeFor(filename) != null) {
		    MIMEType = map.getContentTypeFor(filename);
		}
	    } catch (NoSuchMethodError e) {
		// unavailable, so fall through
	    } catch (NullPointerException e) {
		// type unknown, fall through
	    }

	    if (MIMEType == null) {
		String lcase_ = filename.toLowerCase();
		int i = 0;
		while (i < typeTable.length && MIMEType == null) {
		    if (lcase_.endsWith(typeTable[i][0])) {
			MIMEType = typeTable[i][1];
		    }
		    i++;
		}
	    }
	}
	return MIMEType;
    }

    public FileMessagePart(File file_) {
	filename = file_.getName();
	absPath = file_.getAbsolutePath();
	try {
	    // The buffer is sized from File.length cast to int and filled by a read call.
	    content = new byte[(int)file_.length()];
	    try (BufferedInputStream in_ = new BufferedInputStream(new FileInputStream(file_))) {
		in_.read(content);
	    }
	} catch (IOException e) {
	    // An IOException leaves an empty part instead of propagating out of the constructor.
	    content = new byte[0];
	}
    }
}
