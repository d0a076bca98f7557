/*
 * Renders one named provider so it fills the whole desktop page. getContent reads the target name
 * from the request and asks the user's provider manager for it. It wraps the provider's content in
 * one of three frame templates, then makes that result the only, full-width center column of the
 * user page template. init must run before getContent, because init sets the shared debug logger
 * that getContent and getProvider both use.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.tag.TemplateElement;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the <code>MaximizeProvider</code> class which
 * wraps another provider.
 */
public class MaximizeProvider extends DesktopProvider {

    /**
     * Static and shared by every instance, created once by the first init call under that
     * instance's name.
     */
    private static Debug debug = null;

    /**
     * Fills the tags the frame templates need from the provider's own settings, plus a command bar
     * built for the user's locale.
     */
    private void addProviderTags(Hashtable h, Provider provider,
                                 StringBuffer p_c) {        
        h.put("content", p_c);
        h.put("size", "100%");
        h.put("title", provider.getTitle());
        h.put("bgColor", provider.getBackgroundColor());
        // A provider without a border gets size "0"; otherwise the user's configured border size
        // is used.
        h.put("borderSize", (provider.hasBorder() ? 
                                user.getProviderBorderSize() :  "0"));
        ProviderCommands commands = new ProviderCommands(provider, user, 
                                                         user.getLocale());
        h.put("provider_cmds", commands.get().toString());

    }


    /**
     * Any failure, including a missing targetprovider, is logged and caught at the end, so the
     * caller receives an empty buffer instead of an exception.
     */
    public StringBuffer getContent(HttpServletRequest req,
                                   HttpServletResponse res) 
        throws ProviderException {

        StringBuffer content = new StringBuffer();

        try {

            Map parameters = ((DesktopRequest)req).getParameterMap();
            Hashtable h = getStandardTags(parameters);
            
            String[] targetProviders = 
                (String[]) parameters.get("targetprovider");
            if ((targetProviders == null) || (targetProviders.length == 0)) {
                debug.error("getContent(): targetProvider not specified"
                            + " in the URL");
                throw new ProviderException("targetProvider not specified"
                                            + " in " + parameters.toString());
            }
            // Only the first value is used when the parameter is repeated.
            String p_name = (String) targetProviders[0];

            
            // If no provider is found, this empty buffer is what ends up in the center column.
            StringBuffer p_content = new StringBuffer();
            Provider provider = getProvider(p_name);
            if (provider != null) {
                p_content = provider.getContent(req, res);
                
                addProviderTags(h, provider, p_content);

                String t_name = null;
                // For example, a framed provider that returns no text gets minimized.html, and an
                // unframed one always gets bareProviderWrapper.html whatever its length.
                if (provider.hasFrame()) {
                    if (p_content.length() > 0) {
                        t_name = "providerWrapper.html";
                    } else {
                        t_name = "minimized.html";
                    }
                } else {
                    t_name = "bareProviderWrapper.html";
                }
                
                // The framed result replaces the raw provider content, so the later tags carry the
                // wrapped markup.
                p_content = getTemplate(t_name, h);

            }
            
            h.put("content", p_content.toString());

            // Hack in the layout tags
            h.put("fullTopContent", "");
            // Left and right columns are set to zero width and center to 100, so the single
            // provider takes the full page width.
            h.put("leftWidth", Integer.toString(0));
            h.put("leftContent", "");
            h.put("centerWidth", Integer.toString(100));
            h.put("centerContent", p_content);
            h.put("rightWidth",  Integer.toString(0));
            h.put("rightContent","");
            h.put("fullBottomContent", "");
            h.put("detachedContent", "");
            h.put("help_link", getHelpLink("frontPage"));
            h.put("help_link", getHelpLink("frontPage"));

            TemplateElement launchPopup = 
                new TemplateElement(getSession(), user.getType(),
                                    user.getLocale(), "iwtDesktop", 
                                    "launchPopup.js");
            h.put("launchPopup", launchPopup);
            content = getTemplate("userTemplate.html", h);
        } catch (Throwable t) {
            debug.error("getContent(): ", t);
        }
     
        return content;
    }


    /**
     * Retrieves the provider to wrap.
     *
     * @return the provider, or null if it cannot be found.
     * @param name the name of the provider to wrap.
     */
    private Provider getProvider(String name) 
        throws ProviderException {
        // Returns null rather than throwing when the name is unknown, and only logs the miss.
        Provider p = user.getProviderManager().getProvider(name);
        if (p == null) {
            debug.error(getName() + ".getProvider(\"" + name + "\"): " +
                        "provider not found.");
        }
        return p;
    }

    /**
     * Initializes the provider.
     *
     * @param name the name of the provider
     * @param session the session associated with this provider
     */
    public void init(String name, Session session) 
        throws ProviderException {
        super.init(name, session);
        // The logger is created only by the first instance to initialize, so it is named after
        // that provider.
        if (debug == null) {
            debug = Debug.getInstance(getName());
        }

    }
    
}
