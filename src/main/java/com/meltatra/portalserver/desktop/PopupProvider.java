/*
 * Renders a single provider inside a popup window. It reuses the user's per-provider content cache
 * when the provider's refresh interval has not yet elapsed, fetches fresh content otherwise, and
 * falls back to a red error message. The content is then wrapped with the provider's frame, popup
 * menubar and parent-opening script, all loaded as templates for the user's type and locale.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.tag.TemplateElement;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderException;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class PopupProvider extends DesktopProvider {

    private static final String BORDER_SIZE = "2";

    public PopupProvider() {
    }

    /**
     * The provider is named by the targetprovider request parameter, not by this provider's own
     * name.
     */
    public StringBuffer getContent(HttpServletRequest req, 
                                   HttpServletResponse res) 
        throws ProviderException {

        StringBuffer content = new StringBuffer();

        // Get the provider
        String pName = req.getParameter("targetprovider");
        Provider provider = user.getProviderManager().getProvider(pName);
        
	    StringBuffer cont = null;
	    
	    try {
            // Got to load the provider information
            long refresh = provider.getRefreshTime();
            // -1 means nothing is cached for this provider; otherwise this holds the cache time in
            // seconds.
            long seconds = user.getCachedTime(provider.getName());
            long now = System.currentTimeMillis()/1000;

            // determine whether we need to get fresh content
            if ( (seconds == -1) || (now >= (seconds + refresh)) ) {
                // Fresh content is cached only when non-null. For example, with content cached at
                // 1000 and a refresh time of 60, a request at 1059 reuses it and one at 1060
                // fetches again.
                cont = provider.getContent(req,res);
                if (cont != null) {
                    user.putCachedProvider(provider.getName(),cont);
                }
            } else {
                cont = user.getCachedContent(provider.getName());
            }
	    } catch (ProviderException pe) {
            // Display default error if there is a problem
            String noContentMessage = bundle.getString("PopupBuilder-noContent");
            // A provider failure becomes a visible message in the popup instead of an error page.
            cont = 
                new StringBuffer().append("<font size=\"-1\" color=\"red\">\n")
                    .append(noContentMessage).append("\n")
                        .append("</font>\n");
	    }
	    // display error if there is something wrong
	    if (cont == null) {
            // Covers a null result from either the provider or the cache, using the same message
            // as the exception path.
            String noContentMessage = bundle.getString("PopupBuilder-noContent");
            cont =
                new StringBuffer().append("<font size=\"-1\" color=\"red\">\n")
                    .append(noContentMessage).append("\n")
                        .append("</font>\n");
        }

        // Get values from provider
        String ptitle = provider.getTitle();
        String pname = provider.getName();
        String bgc = provider.getBackgroundColor();
        int width = provider.getWidth();
        String title = provider.getTitle();
        boolean borders = provider.hasBorder();
        boolean help = provider.hasHelp();
        boolean edit = provider.isEditable();

        String locale = user.getLocale();

        // The cast requires the request to be a DesktopRequest, which supplies the parameter map.
        Hashtable h = getStandardTags(((DesktopRequest)req).getParameterMap());
        h.put("help_link", getHelpLink(provider));
        ProviderCommands commands =
            new ProviderCommands(provider, user, locale);
        h.put("provider_cmds", commands.get().toString());
        h.put("providerTitle", ptitle);
        h.put("providerName", pname);
        h.put("content",cont.toString());
        h.put("bgColor", bgc);
        h.put("size", "100%");
        h.put("title", title);
        h.put("borderSize", (borders ? 
                                user.getProviderBorderSize() :  "0"));

        String type = user.getType();
        String pkg = "iwtDesktop";
        String file = null;

        // Provider content
        file = "providerWrapper.html";
        // The frame, menubar and script each come from the iwtDesktop package for this user's
        // client type and locale.
        TemplateElement providerElement = 
            new TemplateElement(getSession(), type, locale, pkg, file);
        h.put("providerContent", providerElement);

        // Popup Menubar
        file = "popupMenubar.html";
        providerElement = 
            new TemplateElement(getSession(), type, locale, pkg, file);
        h.put("popupMenubar", providerElement);

        // OpenURLInParent.js
        file = "openURLInParent.js";
        TemplateElement loadingElement = 
            new TemplateElement(getSession(), type, locale, pkg, file);
        h.put("openURLInParent", loadingElement);

        // All the tags collected above are merged into the popup page template.
        content = getTemplate("popupTemplate.html", h);


        return content;
    }

}
