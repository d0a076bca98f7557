package com.meltatra.portalserver.netfile;

/**
 * Help links of the NetFile pages: the user help of the user's locale, below
 * /docs/<locale>/online_help/user_help/.
 */
public class NetFileHelp {

    private String locale;

    public NetFileHelp(String locale) {
        this.locale = locale;
    }

    /**
     * Returns the rest of an open "<a href=" tag: the page, its target window
     * and the label.
     */
    public String getHelpLink(String url, String label) {
        return "'/docs/" + locale + "/online_help/user_help/" + url + "' target='iwtHelp'>"
               + label;
    }
}
