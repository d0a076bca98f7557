/*
 * Builds and processes the desktop's content-selection page. getEdit lists each removable provider
 * as an HTML checkbox and sorts it into a thin, wide or full-width group by width. A checkbox is
 * marked when the provider is already in the user's selection, and the three groups fill
 * contentTemplate.html together with the standard tags from DesktopProvider. processEdit reads the
 * submitted checkboxes back, edits a copy of the user's selection and saves it with
 * setUserProviders, then calls the superclass to store the profile. Both methods rely on the user
 * and bundle fields that DesktopProvider.init sets.
 */
package com.meltatra.portalserver.desktop;

import com.meltatra.portalserver.desktop.util.ParameterMap;
import com.meltatra.portalserver.desktop.util.UnknownLayoutException;
import com.meltatra.portalserver.desktop.util.channellist.ChannelListException;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.providers.ProviderException;
import com.meltatra.portalserver.providers.ProviderWrapperException;
import com.meltatra.portalserver.util.Debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class ContentProvider extends DesktopProvider {

   private static Debug debug = Debug.getInstance("iwtDesktop");


   public ContentProvider() {
   }

   /**
    * returns an edit fragment that can be embbeded in the preferences page
    */
   public StringBuffer getEdit(Map parameters) throws ProviderException {
      // Each buffer collects the markup for one width group; a buffer still empty after the loop
      // gets the bundle's none-available text instead.
      StringBuffer thinBuffer = new StringBuffer();
      StringBuffer wideBuffer = new StringBuffer();
      StringBuffer fullBuffer = new StringBuffer();

      // ask the user for a list of all providers that can be added/removed by users
      List names = null;
      List userNames = null;
      try {
         // Both lists hold provider names: every provider offered to users, and the user's current
         // selection, which decides below whether a checkbox is CHECKED.
         names = super.user.getAllProviders();
         userNames = super.user.getUserProviders();
      } catch(ChannelListException e) {
         throw new ProviderWrapperException("couldn't read channel lists", e);
      }

      int size = names.size();
      for(int i = 0; i < size; i++) {
         String name = (String) names.get(i);
         // A name with no provider in the manager is logged and skipped, so it appears in no
         // group.
         Provider provider = super.user.getProviderManager().getProvider(name);
         if(provider == null) {
            debug.error("ContentBuilder::getEdit(): was null provider=" + name);
            continue;
         }
         int providerWidth = provider.getWidth();
         String title = provider.getTitle();
         String description = provider.getDescription();
         boolean removable = provider.isRemovable();

         // width 1 providers are not offered in layout 4
         int layout = -1;
         try {
             // The layout is read again for each provider; it stays -1 if the call fails.
             layout = super.user.getLayout();
         } catch (UnknownLayoutException ex) {
             throw new ProviderWrapperException("unknown layout=" + layout, ex);
         }
         String checked = "";
         if(userNames.contains(name)) { // has user selected the provider?
            checked = "CHECKED";
         }
            // Only removable providers are listed. Width 2 goes to the thin group, width 1 to the
            // wide group unless the layout is 4, and widths 3 and 4 to the full group; any other
            // width is dropped. For example, a removable width-2 provider named news that the user
            // has selected yields a checked checkbox named news with value 1, then the bold title,
            // a line break, the description and a paragraph tag.
            if (removable) {
                if (providerWidth == 2) {
                    thinBuffer.append("<INPUT TYPE=CHECKBOX NAME=\"")
                            .append(name).append("\" VALUE=1 ")
                            .append(checked).append("><B>").append(title)
                            .append("</B><BR>\n").append(description)
                            .append("<P>");
                } else if (providerWidth == 1) {
                    if (layout != 4) {
                        wideBuffer.append("<INPUT TYPE=CHECKBOX NAME=\"")
                                .append(name).append("\" VALUE=1 ")
                                .append(checked).append("><B>").append(title)
                                .append("</B><BR>\n").append(description)
                                .append("<P>");
                    }

                } else {
                    if (providerWidth == 3 || providerWidth == 4) {
                        fullBuffer.append("<INPUT TYPE=CHECKBOX NAME=\"")
                                .append(name).append("\" VALUE=1 ")
                                .append(checked).append("><B>").append(title)
                                .append("</B><BR>\n").append(description)
                                .append("<P>");
                    }
                }
            }
      }

      // The font wrapper is inserted after the fallback text is added, so the fallback is wrapped
      // too; its tag name matches the iwtDesktop-fontFace1 key that getStandardTags puts in the
      // tag table.
      if(thinBuffer.length() == 0) { // no thin providers available
         thinBuffer.append(super.bundle.getString("ContentBuilder-noneAvailable"));
      }
      thinBuffer.insert(0, "<FONT SIZE=\"+0\" FACE=\"[tag:" +
                        "iwtDesktop-fontFace1" + "]\">");

      if(wideBuffer.length() == 0) { // no wide providers available
            wideBuffer.append(super.bundle.getString("ContentBuilder-noneAvailable"));
      }    
      wideBuffer.insert(0, "<FONT SIZE=\"+0\" FACE=\"[tag:" +
                        "iwtDesktop-fontFace1" + "]\">");

      if(fullBuffer.length() == 0) { // no full-width providers available
            fullBuffer.append(super.bundle.getString("ContentBuilder-noneAvailable"));
      }
      fullBuffer.insert(0, "<FONT SIZE=\"+0\" FACE=\"[tag:" +
                        "iwtDesktop-fontFace1" + "]\">");

      thinBuffer.append("</FONT>");
      wideBuffer.append("</FONT>");
      fullBuffer.append("</FONT>");

      // Standard tags come first, then the page's own: help_link uses the contentPage key and each
      // group goes in under its own tag name.
      Hashtable tags = getStandardTags(parameters);
      tags.put("help_link", getHelpLink("contentPage"));
      tags.put("thinProviders", thinBuffer.toString());
      tags.put("wideProviders", wideBuffer.toString());
      tags.put("fullProviders", fullBuffer.toString());
      return getTemplate("contentTemplate.html", tags);
   } // getEdit()

    /**
     * A provider is editable
     *
     * @return	boolean	true
     * 
     * @see #getEdit
     **/
    public boolean isEditable() {
        // Returns true unconditionally.
        return (true);
    }
   /**
    * update the users content selection
    */
   public URL processEdit(Map parameters) throws ProviderException {
      // The cast requires a ParameterMap; any other Map type throws ClassCastException here.
      ParameterMap map = (ParameterMap) parameters;

      // ask the user for a list of all providers that can be added/removed by users
      List names = null;
      List userNames = null;
      try {
         names = super.user.getAllProviders();
         // The selection is copied into a new ArrayList, and the copy is what gets edited and
         // passed to setUserProviders.
         userNames = new ArrayList(super.user.getUserProviders());
      } catch(ChannelListException e) {
         throw new ProviderWrapperException("couldn't read channel lists", e);
      }

      int size = names.size();
      for(int i = 0; i < size; i++) {
         String name = (String) names.get(i);
         Provider provider = super.user.getProviderManager().getProvider(name);
         if(provider == null) {
            debug.error("ContentProvider.processEdit(): was null, providerName=" +
               name);
            continue;
         }
         // Non-removable providers are skipped, so this page can never add or remove them.
         if(provider.isRemovable() == false) {
            continue;
         }
         // A browser does not submit an unchecked checkbox, so a null value removes the name. The
         // value 1 adds it once, with no duplicates. Any other value leaves the selection as it
         // was.
         String value = map.getString(name);
         if(value == null) { // not checked
            userNames.remove(name);
         } else if(value.equals("1")) {
            if(userNames.contains(name) == false) {
               userNames.add(name); // insert into user's selection
            }
         }
      }
      // update user profile with the new list
      try {
         // The new list is set before super.processEdit stores the user profile, so the stored
         // profile includes the change.
         super.user.setUserProviders(userNames);
      } catch(ChannelListException e) {
         throw new ProviderWrapperException("couldn't set selected channels", e);
      }

      // let superclass store the user profile
      super.processEdit(map);

      // Always returns null, as the superclass version does.
      return null;
   } // processEdit()

} // ContentProvider
