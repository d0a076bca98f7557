/*
 * Base class for desktop page providers. init must run first: it fetches the session's DesktopUser
 * from DesktopUserCache, loads the iwtDesktop resource bundle for the user's locale and builds the
 * help label, and the user field it sets is what the other methods read. Subclasses take the
 * shared tag table from getStandardTags and render pages through getTemplate, which turns template
 * failures into ProviderWrapperException. They finish edits with processEdit, which stores the
 * user profile.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.ParameterMap;
import com.meltatra.portalserver.desktop.util.TemplateException;
import com.meltatra.portalserver.desktop.util.tag.TemplateElement;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.providers.DesktopURL;
import com.meltatra.portalserver.providers.ProfileProviderException;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderAdapter;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.providers.ProviderWrapperException;
import com.meltatra.portalserver.providers.UnknownEditTypeException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.AppHelp;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

class DesktopProvider
   extends ProviderAdapter {

    private static Debug debug =
        Debug.getInstance("iwtDesktop");

   /**
    * Both fields are null until init sets them, so any method that reads them fails with
    * NullPointerException before init.
    */
   protected ResourceBundle bundle = null;
   protected DesktopUser user  = null;
   /**
    * Label passed to AppHelp with each help link: the localized help text wrapped in a white FONT
    * tag with class nonuw.
    */
   private String helpTag = null;

   public DesktopProvider() {
   }

   /**
    * desktop pages use edit type 4
    */
   public int getEditType() throws UnknownEditTypeException {
      // Returns 4 unconditionally and never throws UnknownEditTypeException.
      return 4;
   }

   protected String getHelpLink() {
      // Uses this provider's own name as the help key.
      return getHelpLink(getName());
   }

   protected String getHelpLink(Provider provider) {
      String helpLink = null;
      // A provider without help falls back to the iwtFrontProvider key; otherwise its help URL is
      // wrapped in DesktopURL and handed to AppHelp along with 2 and the help label.
      if (! provider.hasHelp() ) {
         helpLink = getHelpLink("iwtFrontProvider");
      } else {
        AppHelp help = new AppHelp(user.getLocale());
        DesktopURL url = new DesktopURL(provider.getHelp());
        helpLink = help.getHTMLHelpLink(url.toString(), 2, helpTag);
      }

      return helpLink;
   }

   /**
    * Get a help link for the given page key.
    */
   protected String getHelpLink(String origURL) {
      // The key is turned into a help path by the user object, and the link is built in the user's
      // locale.
      String helpURL = user.getHelpPath(origURL);
      String helpLocale = user.getLocale();
      AppHelp help = new AppHelp(helpLocale);
      return help.getHTMLHelpLink(helpURL, helpTag);
   }

   public Hashtable getStandardTags(Map parameters) {
      Hashtable tags = new Hashtable();

      // fontFace1
      tags.put("iwtDesktop-fontFace1", user.getFontFace1());

      // product name
      tags.put("productName", user.getProductName());

      // menubar
      String productType = user.getType();
      String localeStr = user.getLocale();
      String moduleName = "iwtDesktop";
      // Each page fragment is a TemplateElement built from the session, product type, locale, the
      // iwtDesktop module and a file name.
      tags.put("menubar", new TemplateElement(getSession(),
         productType, localeStr, moduleName, "menubar.html"));

      // noCache
      tags.put("noCache", new TemplateElement(getSession(),
         productType, localeStr, moduleName, "noCache.html"));

      // style
      tags.put("style", new TemplateElement(getSession(), 
         productType, localeStr, moduleName, "style.html"));

      // javascript for opening the front page
      tags.put("openFrontPage", new TemplateElement(getSession(),
         productType, localeStr, moduleName, "openFrontPage.js"));

      // do banner
      tags.put("banner", new TemplateElement(getSession(),
         productType, localeStr, moduleName, "banner.html"));

      // error display
      String error = ((ParameterMap) parameters).getString("error");
      // The parameters must be a ParameterMap. An error message is HTML-escaped before it enters
      // the page; with no error both tags are set to empty strings, so pages that reference them
      // still get values.
      if(error != null) { // error
         tags.put("errMessage", escapeHTML(error));
         tags.put("inlineError", new TemplateElement(getSession(),
            productType, localeStr, moduleName, "inlineError.html"));
      } else {
         tags.put("errMessage", "");
         tags.put("inlineError", "");
      }

      return tags;
   } // getStandardTags()

   /**
    * encode text for display inside an HTML page
    */
   private static String escapeHTML(String text) {
      // Replaces the five HTML-special characters with entities and copies all others, so a<b &
      // 'c' becomes a&lt;b &amp; &#39;c&#39;. The buffer starts at the input length and grows as
      // entities are added. A null text throws NullPointerException, which is why the caller
      // checks for null first.
      StringBuffer buf = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            case '"': buf.append("&quot;"); break;
            case '\'': buf.append("&#39;"); break;
            default: buf.append(c);
         }
      }
      return buf.toString();
   }

   /**
    * get template from user object's keys
    */
   protected StringBuffer getTemplate(String key) throws ProviderException {
      StringBuffer str = null;
      try {
         // Template errors are logged and rethrown wrapped, with the provider name and key in the
         // message.
         str = user.getTemplate(key);
      } catch(TemplateException e) {
         debug.error("DesktopProvider.getTemplate()", e);
         throw new ProviderWrapperException("error getting template for name=" + getName()
             + " " + ", key=" + key, e);
      }
      return str;
   }

   /**
    * get substituted template from user
    */
   protected StringBuffer getTemplate(String key, Hashtable tags)
      throws ProviderException {
      StringBuffer str = null;
      try {
         // Same as the one-argument form, but the user object also substitutes the given tags into
         // the template.
         str = user.getTemplate(key, tags);
      } catch(TemplateException e) {
         debug.error("DesktoProvider.getTemplate()", e);
         throw new ProviderWrapperException("error getting template for name=" + getName()
            + " " + ", key=" + key, e);
      }
      return str;
   }

   /**
    * initialize this component
    */
   public void init(String name, Session session) throws ProviderException {
      // super.init runs first because the next line finds the user through getSession().
      super.init(name, session);

      user = DesktopUserCache.getInstance().get(getSession());

      // The bundle follows the user's locale, so the help label and any text subclasses read from
      // it are localized.
      bundle = Locale.getResourceBundle(
			"iwtDesktop", user.getLocale());
      String strHELP = bundle.getString("DesktopProvider-helpTag");
      helpTag = "<FONT COLOR=\"#FFFFFF\" CLASS=\"nonuw\">" + strHELP +
                "</FONT>";
   } // init()

   /**
    * default, store the user profile
    */
   public URL processEdit(Map parameters) throws ProviderException {
      // update user and persist
      try {
         // Saves the whole user profile, including any changes a subclass made before calling
         // this; a store failure becomes ProfileProviderException.
         user.store();
      } catch(ProfileException e) {
         debug.error("DesktopProvider.store()", e);
         throw new ProfileProviderException("error storing user profile", e);
      }
      return null;
   } // processEdit()

} // DesktopProvider
