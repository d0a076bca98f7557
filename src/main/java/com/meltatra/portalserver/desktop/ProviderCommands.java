/*
 * Builds the HTML fragment of icon links for one provider's title bar: minimize or maximize, help,
 * edit, detach or attach, and remove. Each link is chosen by the provider's flags and labelled
 * from the "iwtDesktop" resource bundle. The constructor does all the work, storing the provider,
 * user and bundle, then appending each generator's output in a fixed order into one buffer that
 * get() returns. A generator returns an empty string when its command does not apply. For a
 * detached provider, most links call openUrlInParent in JavaScript instead of linking to the
 * servlet directly.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.providers.DesktopURL;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.util.AppHelp;
import com.meltatra.portalserver.util.Locale;

import java.net.URL;
import java.util.ResourceBundle;

/**
 * Generate Provider specific commands for the current user
 */
class ProviderCommands {

    private static final String sccsID = "@(#)ProviderCommands.java"  +
        "\t1.15 00/11/29 Example Vendor";

    /**
     * Filled once in the constructor and never rebuilt; get() hands out this same buffer.
     */
    private StringBuffer commands = null;
    private DesktopUser user = null;
    private Provider provider = null;
    private ResourceBundle bundle= null;

    /**
     * Create the ProviderCommands object
     * @param provider to create the commands for
     * @param user to create the commands for
     * @param locale to localize the commands for
     */
    public ProviderCommands(Provider provider, DesktopUser user,
	    String locale) {
	this.user = user;
	this.provider = provider;
	// bundle belongs to this instance; it must be set before the gen
	// methods below read it.
	this.bundle = Locale.getResourceBundle("iwtDesktop", locale); 

	// The append order fixes the order of the icons in the output: minimize, help, edit, detach,
	// remove.
	commands = new StringBuffer(1024);
        commands.append(genMinimize());
	commands.append(genHelp());
	commands.append(genEdit());
	commands.append(genDetach());
	commands.append(genRemove());

	// Any generator may return an empty string, so the buffer can be empty, for example for a
	// detached provider that has no help and is neither editable, detachable nor removable;
	// "&nbsp;" keeps the fragment from being blank.
	if (commands.length() == 0) {
	    commands.append("&nbsp;");
	}
    }

    /**
     * Generate the detach (or attach) command
     * @return commands
     */
    private String genDetach() {
	StringBuffer command = new StringBuffer(128);

	// A provider that is not detachable gets no link, and the result is the empty string.
	if (provider.isDetachable()) {
	    String icon = null;
	    String altText = null;
	   
	    // Inside the desktop, detach is a plain servlet link. From the detached window, the attach
	    // request is sent to the parent window through openUrlInParent, and this window then
	    // closes itself.
	    if (!provider.isDetached()) {
		icon = bundle.getString("ProviderCommands-detachIcon");
		altText = bundle.getString("ProviderCommands-detach");

		command.append("<A HREF=\"").
		append("/DesktopServlet").
		append("?").
		append("action=detach").
		append("&").
		append("provider=").
		append(provider.getName()).
		append("\">");
		
	    } else {
		icon = bundle.getString("ProviderCommands-attachIcon");
		altText = bundle.getString("ProviderCommands-attach");

		command.append("<A HREF=\"javascript:void(0)\" ").
                		   append("onClick=\"").
				   append("openUrlInParent('/DesktopServlet").
				   append("?").
				   append("action=attach").
				   append("&").
				   append("provider=").
				   append(provider.getName()).
				   append("'); window.close()").
                		   append("\">");
	    }

	    // Shared tail for both branches: the image and the closing tag complete the anchor opened
	    // above, so the anchor must be appended first.
	    command.append("<IMG SRC=\"").append(icon).append("\" ").
		append("ALT=\"").append(altText).append("\" ").
		append("BORDER=0>").
		append("</A>");
	}
  
	return command.toString();
    }

    /**
     * Generate the edit command
     * @return commands
     */
    private String genEdit() {
        StringBuffer command = new StringBuffer(128);

        // The bundle keys are read only when the provider is editable; otherwise the result is the
        // empty string.
        if (provider.isEditable()) {
	    
	    String altTxt = bundle.getString("ProviderCommands-edit");
	    String icon = bundle.getString("ProviderCommands-editIcon");

	    if (!provider.isDetached()) {
		command.append("<A HREF=\"").
		    append("/DesktopServlet").
		    append("?").
		    append("action=edit").
		    append("&").
		    append("provider=").
		    append(provider.getName()).
		    append("\">");
	    } else {
		// From a detached window, edit is routed through the iwtEditProvider provider, with the
		// real provider passed as targetprovider. Unlike attach and remove, this branch does not
		// close the window.
		command.append("<A HREF=\"javascript:void(0);\" ").
		    append("onclick=\"openUrlInParent('").
		    append("/DesktopServlet").
		    append("?").
		    append("action=edit").
		    append("&").
		    append("provider=iwtEditProvider").
		    append("&").
		    append("targetprovider=").
		    append(provider.getName()).
		    append("')\">");

	    }

	    command.append("<IMG SRC=\"").append(icon).append("\" ").
		append("ALT=\"").append(altTxt).append("\" ").
		append("BORDER=0>").
		append("</A>");
        }
        return command.toString();
    }

    /**
     * Generate the help command
     * @return commands
     */
    private String genHelp() {
	String link = "";
        // When the provider has no help, the empty link is returned as is.
        if (provider.hasHelp()) {
    
            String altTxt = bundle.getString("ProviderCommands-help");
	    String icon = bundle.getString("ProviderCommands-helpIcon");
	    URL helpUrl = provider.getHelp();
	    
	    // The help link uses the user's own locale, not the locale passed to the constructor. The
	    // icon markup is passed in as the link's visible content.
	    link = (new AppHelp(user.getLocale())).getHTMLHelpLink(
		(new DesktopURL(helpUrl)).toString(), 
		2,
                new StringBuffer()
		.append("<img src=\"").append(icon).append("\" ")
                .append("alt=\"").append(altTxt).append("\" ")
                .append("border=0>").toString());
        }
        return link;
    }

    /**
     * Generate the minimize command
     * @return commands
     */
    private String genMinimize() {
        StringBuffer command = new StringBuffer(128);
        String icon = null;
        String altTxt = null;
        String func = null;

	boolean isMin = provider.isMinimized();
	boolean isMinable = provider.isMinimizable();
	String name = provider.getName();

	// A provider that is detached or not minimizable yields the empty string.
	if (isMinable && !provider.isDetached()) {
	    // A minimized provider is offered maximize, otherwise minimize; the branches differ only
	    // in the bundle keys and the action value. For example, a minimized provider named "news"
	    // gives action=maximize&provider=news.
	    if (isMin) {
		altTxt = bundle.getString("ProviderCommands-maximize");
		icon = bundle.getString("ProviderCommands-maximizeIcon");
		func = "maximize";

		command.append("<A HREF=\"").
		    append("/DesktopServlet").
		    append("?").
		    append("action=").
		    append(func).
		    append("&").
		    append("provider=").
		    append(name).
		    append("\">").
		    append("<IMG SRC=\"").append(icon).append("\" ").
		    append("ALT=\"").append(altTxt).append("\" ").
		    append("BORDER=0>").
		    append("</A>");

	    } else {
		altTxt = bundle.getString("ProviderCommands-minimize");
		icon = bundle.getString("ProviderCommands-minimizeIcon");
		func = "minimize";

		command.append("<A HREF=\"").
		    append("/DesktopServlet").
		    append("?").
		    append("action=").
		    append(func).
		    append("&").
		    append("provider=").
		    append(name).
		    append("\">").
		    append("<IMG SRC=\"").append(icon).append("\" ").
		    append("ALT=\"").append(altTxt).append("\" ").
		    append("BORDER=0>").
		    append("</A>");
	    }
	}

        return command.toString();
    }

    /**
     * Generate the remove command
     * @return commands
     */
    private String genRemove() {
	StringBuffer command = new StringBuffer(128);
	String icon = null;
	String altTxt = null;

	// These lookups run even when the provider is not removable, so a missing key throws
	// MissingResourceException here in either case.
	altTxt = bundle.getString("ProviderCommands-remove");
	icon = bundle.getString("ProviderCommands-removeIcon");
	
	if (provider.isRemovable()) {
	    // Same split as detach: a direct link inside the desktop, or openUrlInParent followed by
	    // closing the detached window.
	    if (!provider.isDetached()) {
		command.append("<A HREF=\"").
		    append("/DesktopServlet").
		    append("?").
		    append("action=remove").
		    append("&").
		    append("provider=").
		    append(provider.getName()).
		    append("\">");
	    } else {
		command.append("<A HREF=\"javascript:void(0)\" ").
		    append("onClick=\"").
		    append("openUrlInParent('/DesktopServlet").
		    append("?").
		    append("action=remove").
		    append("&").
		    append("provider=").
		    append(provider.getName()).
		    append("'); window.close()").
		    append("\">");
	    }

	    command.append("<IMG SRC=\"").append(icon).append("\" ").
		append("ALT=\"").append(altTxt).append("\" ").
		append("BORDER=0>").
		append("</A>");
	}
	    
	return command.toString();
    }

    /**
     * Return the provider specific commands
     * @return the command buffer
     */
    public StringBuffer get() {
	// Returns the buffer built in the constructor, not a copy, so appending to it changes what
	// later calls return.
	return commands;
    }
}
