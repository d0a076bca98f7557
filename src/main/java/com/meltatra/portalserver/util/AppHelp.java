package com.meltatra.portalserver.util;

/**
 * Help links. Kind 2 opens the help in a window of its own.
 */
public class AppHelp {

    private String locale;

    public AppHelp(String locale) {
        this.locale = locale;
    }

    public String getHTMLHelpLink(String url, String text) {
        return getHTMLHelpLink(url, 1, text);
    }

    public String getHTMLHelpLink(String url, int kind, String text) {
        StringBuffer buf = new StringBuffer("<a href=\"").append(url).append("\"");
        if (kind == 2) {
            buf.append(" target=\"iwtHelp\"");
        }
        return buf.append(">").append(text).append("</a>").toString();
    }
}
