/*
 * Builds an error page for the session's client. Product name, desktop type, locale and font face
 * are read from the user's profile, with a fixed default for each when the profile or the
 * attribute can't be read. The file identifier and file path are taken from the client data. These
 * values, plus template elements for the page parts, are swapped into the client's errorTemplate
 * through TemplateCache and TagSwapper.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.client.Client;
import com.meltatra.portalserver.client.ClientException;
import com.meltatra.portalserver.desktop.util.TagSwapper;
import com.meltatra.portalserver.desktop.util.TemplateCache;
import com.meltatra.portalserver.desktop.util.TemplateException;
import com.meltatra.portalserver.desktop.util.tag.TemplateElement;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.providers.ProviderAdapter;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
   *
   * This class provides implements a ProviderAdapter method 
   * getContent() which returns a StringBuffer containing the
   * error page built from the errorTemplate of the user's client.
   * <P>
   *
   */

class ErrorProvider extends ProviderAdapter {
    /**
     * Reassigned on every getContent() call, and always loaded for en_US whatever the user's
     * locale.
     */
    protected ResourceBundle bundle = null;
	protected static Debug debug = Debug.getInstance("iwtDesktop");

    /**
    * This method returns a StringBuffer containing the error page,
    * built from the user's profile values with defaults where they
    * are missing, or null if the error template can't be retrieved.
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @return StringBuffer
    */
    public StringBuffer getContent(HttpServletRequest request,
                    HttpServletResponse response) {

	  Profile prof 	= null;
	   try{
		prof 	= super.getSession().getUserProfile();
	  }catch(ProfileException e){
	      	if(debug.warningEnabled()){
			debug.warning("ErrorProvider.getContent()", e);
		}
	  }
		

        // tags to be swapped into the error template
        Hashtable ht = new Hashtable();

	String productName = null;
	String type = null;
	String locale = null;
	String group = "iwtDesktop";
	String fontFave1 = null;
	// With no profile all four values take their defaults; otherwise each attribute falls back on
	// its own, so a missing iwtDesktop-type alone gives "default" while the rest still come from
	// the profile.
	if (prof == null) {
		productName = "iPlanet PortalServer 3.0";
		type = "default";
		locale = "en_US";
		fontFave1 = "Sans-serif";
	} else {
		try{
			productName = prof.getAttributeString("iwtPlatform-productName");
		}catch(ProfileException e){
			productName = "iPlanet PortalServer 3.0";
		}
		try{
			type = prof.getAttributeString("iwtDesktop-type");
		}catch(ProfileException e){
			type = "default";
		}
		try{
			locale = prof.getAttributeString("iwtUser-locale");
		}catch(ProfileException e){
			locale = "en_US";
		}
		try{
			fontFave1 = prof.getAttributeString("iwtDesktop-fontFace1");
		}catch(ProfileException e){
			fontFave1 = "Sans-serif";
		}
	}
	ht.put("productName", productName);
	ht.put("iwtDesktop-fontFace1", fontFave1);


	String clientType = null;
	// Stays "html" if the client type is null or the client lookup fails before fileIdentifier is
	// read; clientFilePath then stays null.
	String fileId = "html";
	String clientFilePath = null;
	try {
		clientType = super.getSession().getClientType();
	} catch (SessionException e) {
		debug.warning("ErrorProvider.getContent():" +
			"unable to get clientType from session", e);
	}
	if (clientType != null) {
		try {
			fileId = Client.getInstance(clientType).
			  getProperty("fileIdentifier");
			clientFilePath =
			  Client.getInstance(clientType).getProperty("filePath");
		} catch (ClientException ce) {
			debug.warning("ErrorProvider.getContent():" +
			  "unable to get fileIdentifier or clientPath from Client data", ce);
		}
	}
	// For example, locale en_US and fileId html give
	// "/docs/en_US/online_help/user_help/desktop/desktopTOC.html".
	String helpFile = "/docs/" + locale + "/online_help/user_help/desktop/desktopTOC." + fileId;

	bundle = com.meltatra.portalserver.util.Locale.getResourceBundle("iwtDesktop",
		"en_US");
	ht.put("helpTag", bundle.getString("DesktopProvider-helpTag") );
	ht.put("helpFile",  helpFile );
	// Each element shares the page's type, locale, group and path and differs only in file name,
	// e.g. "menubar.html" for fileId html.
	ht.put("menubar", new TemplateElement(super.getSession(), type, locale, group, clientFilePath, "menubar." + fileId));
        ht.put("noCache", new TemplateElement(super.getSession(), type, locale, group, clientFilePath, "noCache." + fileId));
	ht.put("style", new TemplateElement(super.getSession(), type, locale, group, clientFilePath, "style." + fileId));
        ht.put("banner", new TemplateElement(super.getSession(), type, locale, group, clientFilePath, "banner." + fileId));
	StringBuffer sb = null;
	// Both the template lookup and the swap throw TemplateException, so a failure in either yields
	// null instead of a page.
	try {
	   	sb = TemplateCache.getInstance(super.getSession()).get(type, locale, group, clientFilePath, "errorTemplate." + fileId);
	        return TagSwapper.doSwap(super.getSession(), sb, ht);
	} catch (TemplateException te) {
		debug.error("ErrorProvider.getContent()", te);
		return null;
	}
    }
}
