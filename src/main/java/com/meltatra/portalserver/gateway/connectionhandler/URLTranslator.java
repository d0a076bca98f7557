package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;

/**
 * This class translates a single url by handing it to the
 * translater registered for text/html.
 */

public class URLTranslator implements Translater {
    URLTranslator() {
    }

    public BufferedInputStream translate(Response response
                                         , Request request) {
        // we do nothing here, only single urls are translated
        return null;
    }

    /**
     * Translates the url with the HTML translater.
     * @param url the url to be translated
     * @param request the original request string sent by user agent
     * @param removeScheme Should the scheme be removed from the url before the 
     *                     translation is performed.
    */

    String translateURL(String url, Response response,
                              Request request, boolean removeScheme,
                              boolean escape) {
      
    HTMLTranslator trans =
                 (HTMLTranslator)TranslationFactory.getTranslater("text/html");
    String stripped_url = url;
    if (removeScheme) {
        int index = stripped_url.indexOf(':');
        if (index != -1 && index < stripped_url.length()) {
            stripped_url = stripped_url.substring(index +1).trim();
        }
    }
    return  trans.translateURL(stripped_url, request, false, escape);
    }
}
