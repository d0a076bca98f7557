/*
 * Stand-in for the old JDK's sun.net.ftp.FtpLoginException (JDK 17 can't hold that name): the FTP
 * server refused the login.
 */
package stubs.sun.net.ftp;

import java.io.IOException;

public class FtpLoginException extends IOException {

    public FtpLoginException(String message) {
        super(message);
    }
}
