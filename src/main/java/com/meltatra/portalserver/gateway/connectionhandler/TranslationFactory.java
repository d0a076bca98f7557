package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Class used as a built-in facility for registering
 * translators to Gateway.
 */
public class TranslationFactory {
    private static HashMap _translaters = new HashMap();

    /**
     * Registers the configured translaters by mime type.
     */
    static {
        int eqndx, size;
        String translaterClass;
        // each entry is <translater class>=<mime type> [<mime type> ...]

        List translations = PropertiesProfile.getAppList("MimeTypeTranslatorClass");
        size = translations.size();
        for (int i = 0; i < size; i++) {
            String temp = (String) translations.get(i);
            eqndx = temp.indexOf('=');
            if (eqndx <=0 || eqndx == temp.length() -1) continue;
            translaterClass = temp.substring(0, eqndx).trim();
            if (translaterClass.length() <= 0) continue;
            temp = temp.substring(eqndx + 1);
            temp = temp.toLowerCase();
            temp = temp.trim();
            if (temp.length() <= 0) continue;
            Translater translater = null;
            try {
                translater = (Translater) Class.forName(translaterClass).newInstance();
            } catch (Exception ex) {
                GWDebug.debug.message("TranslationFactory: can't load class "+translaterClass);
                continue;
            }

            StringTokenizer st = new StringTokenizer(temp);
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                _translaters.put(temp, translater);
            }
        }
    }

/**
 * This method gets the translater based on the accept string in the request
 * @param mimeType The mimetype of the target url from the original request
 *                 for which a translater is being searched for. 
 */

 public static Translater getTranslater(String mimeType) {
     if(mimeType == null) return null;
     String mtype = mimeType.toLowerCase();
     int i = mtype.indexOf(";");
     if(i != -1){ // strip all the extra stuff in the mimetype
         mtype = mtype.substring(0,i).trim();
     } else {
           mtype = mtype.trim();
      }
      return (Translater)_translaters.get(mtype);
  }

 }
