/*
 * Checked error that FileLookup throws for missing arguments or no matching file.
 */
package com.meltatra.portalserver.util;

public class FileLookupException extends Exception {

    public FileLookupException(String msg) {
        super(msg);
    }
}
