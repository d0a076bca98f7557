package com.meltatra.portalserver.gateway.connectionhandler;

/**
 * Class used to send a statistics report as a response.
 */
public class StatisticsResponse extends HeaderResponse {
  private static final String STATUS_CODE = "200";

  private static final String STATUS_TEXT = "OK";

  /**
   * Creates the response given the content of the statistics report to be sent.
   * @param statsRpt Content of the statistics report to be sent as the 
   * response.
   */
  public StatisticsResponse(String statsRpt) {
    super(statsRpt, STATUS_CODE, STATUS_TEXT);
  }  
}
