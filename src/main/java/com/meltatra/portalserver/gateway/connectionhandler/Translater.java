package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;

/**
 * Defines the contract that translaters in the Gateway have to abide by.
 */
public interface Translater {

  /**
   * Translates the body of the response. Returns a properly initialized
   * BufferedInputStream with the translation of the original response set to
   * ready to be used.
   */
  public BufferedInputStream translate(Response response, Request request);
}
