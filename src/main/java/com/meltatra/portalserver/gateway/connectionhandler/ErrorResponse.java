package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.session.Session;

/**
 * Error response class. If an error occurs while processing the client request the 
 * <code>ErrorResponse</code> has a body that describes the reason for the error.
 */
public class ErrorResponse extends HeaderResponse {

    /**
     * Error message string.
     */
    public static final String ERRORMESSAGE = "ErrorMessage";
    
    /**
     * Used whenever the caller gives no status code.
     */
    private static final String STATUS_CODE = "502";
    private static final String STATUS_TEXT = "Bad Gateway";

    /**
     * Creates an <code>ErrorResponse</code> with status 502 Bad Gateway.
     * 
     * @param header the HTTP header.
     */
    public ErrorResponse(String header, Session session) {
        // Every constructor passes ERRORMESSAGE as the first argument to HeaderResponse.
        super(ERRORMESSAGE, header, STATUS_CODE, STATUS_TEXT, session);
    }

  /**
   * Creates an <code>ErrorResponse</code> with status 502 and the
   * specified status text.
   *
   * @param statusText message text.
   * @param header the HTTP header.
   */
  public ErrorResponse(String header, String statusText, Session session) {
        // A custom text is still paired with code 502.
        super(ERRORMESSAGE, header, STATUS_CODE, statusText, session);
    }

    /**
     *
     * @param statusText message text.
     * @param statusCode HTTP status code.
     * @param header the HTTP header.
     */
    public ErrorResponse(String header, 
                         String statusText, 
                         String statusCode, 
                         Session session) {
        // This constructor takes text before code, but super takes code before text.
        super(ERRORMESSAGE, header, statusCode, statusText, session);
    }
}
