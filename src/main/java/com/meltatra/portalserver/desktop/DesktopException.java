package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;
import com.meltatra.portalserver.util.UnicodeInputStreamReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * handleException only acts on the three session exception subclasses. Any other DesktopException
 * is left to the caller.
 */
public class DesktopException extends Exception {

   private final String COMMON_TEMPLATE_DIR = "/etc/opt/SUNWips/auth/default/";

   private static Debug debug = Debug.getInstance("iwtDesktop");

   // URL to forward to when the session is absent, invalid or timed out
   private static final String redirectURL = SystemProperties.get("ips.nosession.url");
   public DesktopException() {
      super();
   }

   public DesktopException(String message) {
      super(message);
   }

   /**
    * Do the handling for exceptions and return whether or not it was an
    * exception I could handle.
    */
   public boolean handleException(PrintWriter pw, HttpServletResponse resp, HttpServletRequest req)
                        throws IOException {
      boolean handled = true;
      String fileName = null;

      // An absent session and an invalid one show the same page.
      if (this instanceof SessionAbsentException) {
         fileName = "session_invalid.html";
      } else if (this instanceof SessionInvalidException) {
         fileName = "session_invalid.html";
      } else if (this instanceof SessionTimeoutException) {
         fileName = "session_timeout.html";
      } else {
         handled = false; // i.e. not one of our known exceptions
      }

      // For unknown exceptions nothing is written to the response.
      if (!handled) {
         return(handled);
      }

      // If the property is unset or empty, the static page is printed instead of forwarding.
      if (redirectURL == null || redirectURL.equals("")) {
         // Just print these to the browser
         printFile(pw, COMMON_TEMPLATE_DIR + fileName);
         return(handled);
      } else {
         /*
          * Redirect URL was set in the configuration file and was not
          * empty. So we get a request dispatcher object and forward the
          * request to the URL we got from the configuration file.
          */
         String URL = redirectURL;
         String deployURI = null;

         /*
          * Append the session domain, if any, to the redirect URL.
          */
         try {
        	 // A failure to read the session domain is logged and ignored. The forward then goes
        	 // to the plain URL.
        	 deployURI = (new SessionID (req)).getSessionDomain();
         } catch (Exception e) {
            debug.error(" DesktopException.handleException():", e);
         }
         if ((deployURI != null) && (!deployURI.equals(""))) {
           // For example, "/login" with domain "d1" becomes "/login/d1".
           URL = URL + "/" + deployURI;
         }

         RequestDispatcher rd = req.getRequestDispatcher(URL);
         if (rd != null ) {
           /*
            * If forwarding fails, display the static file instead
            * (as we do when no redirect URL is set).
            */
           try {
             // If the forward fails for any reason, the static page is printed to the same writer.
             rd.forward(req, resp);
           } catch (ServletException se) {
             printFile(pw, COMMON_TEMPLATE_DIR + fileName);
             debug.message("DesktopException:handleException = ServletException after dispatcher.forward: " + se);
           } catch (IOException ie) {
             printFile(pw, COMMON_TEMPLATE_DIR + fileName);
             debug.message("DesktopException:handleException = IOException after dispatcher.forward: " + ie);
           } catch (IllegalStateException ise) {
             printFile(pw, COMMON_TEMPLATE_DIR + fileName);
             debug.message("DesktopException:handleException = IllegalStateException after dispatcher.forward: " + ise);
           }
         } else {
           printFile(pw, COMMON_TEMPLATE_DIR + fileName);
         }
       }
       return(handled);
   }


   /**
    * Print a file to the given PrintWriter.
    */
   private void printFile(PrintWriter out, String fname) throws IOException {

      BufferedReader in = null;
      String line = null;

      // Each line is rewritten with the writer's own line separator. An IOException, including a
      // missing file, propagates out of handleException. The reader is closed in every case.
      try {
          in  = new BufferedReader(new UnicodeInputStreamReader(new FileInputStream(fname)));
          while ((line = in.readLine()) != null) {
             out.println(line);
          }
      } catch (IOException e) {
         throw(e);
      } finally {
         if (in != null) {
            in.close();
         }
      }

   }

}
