package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.util.Locale;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The Gateway locale object knows about the platform locale, 
 * and the user locale.  It is used to get user or platform locale strings.
 */

public class GWLocale {

    /**
     * Name of the resource file for Locale
     */
    public static final String RESOURCENAME = "iwtGateway";
    
    /**
     * platformRB is the resource bundle for the platform locale.
     */
    private static ResourceBundle platformRB;
    
    /**
     * userRB is the resource bundle for the user locale.
     */
    private static ResourceBundle userRB;
    
    /**
     * Static Hashtable for resource bundles
     */
    private static Hashtable rbHash = new Hashtable();
    
    /**
     * Utility Object to be shared for getting resource bundles
     */
    private static Locale localeUtil = new Locale();
    
    /**
     * platform properties locale
     */
    private static java.util.Locale platformLocale;
    
    /**
     * user properties locale
     */
    private static java.util.Locale userLocale;
  
    /**
     * Initializes the GWLocale object
     * using the platform locale OR
     * using the default locale (en_US)
     */
    public static void createDefault() {
        
        try {
            
            // initialize platform locale
            String platformLocaleString = PropertiesProfile.getPFString("locale", "en_US");
            platformRB = localeUtil.getResourceBundle(RESOURCENAME, platformLocaleString);
            platformLocale = localeUtil.getLocale(platformLocaleString);
            
            // put resource bundle in static Hash for later use
            rbHash.put(platformLocaleString, platformRB);
            
            // initialize user locale
            String userLocaleString = PropertiesProfile.getUserString("locale", "en_US");
            if (userLocaleString.equals(platformLocaleString)) {
                userRB = platformRB;
                userLocale = platformLocale;
            } else {
                userRB = localeUtil.getResourceBundle(RESOURCENAME,  userLocaleString);
                
                // put resource bundle in static Hash for later use
                rbHash.put(userLocaleString, userRB);
                userLocale = localeUtil.getLocale(userLocaleString);
            }            
        } catch (MissingResourceException e) {
            System.out.println(getPFString("ResourceFileNotFound"));
            System.exit(1);
        }
    }
    
    /**
     * Given a key, it returns the corresponding platform locale string. 
     * @param key key returned by lookup.
     * @return the platform locale string.
     */
    public static String getPFString(String key)
    {
        String returnVal;
        try {
            returnVal = platformRB.getString(key);
        } catch (Exception e) {
            returnVal = key;
        }
        return returnVal;
    }

    /**
     * Given a key and a set of arguments, returns the
     * platform locale message.
     * This method replaces each argument in the message with arguments[i].
     *
     * @param key key used for message lookup.
     * @param arguments array of objects.
     * @return the platform locale message.
     */
    public static String getPFString(String key, Object[] arguments)
    {
        String returnVal;
        try {
             MessageFormat msg = new MessageFormat("");
             msg.setLocale(platformLocale);
             msg.applyPattern(getPFString(key));
             StringBuffer outBuf = new StringBuffer("");
         	returnVal = msg.format(arguments,outBuf,null).toString();
        } catch (Exception e) {
            returnVal = key;
        }
        return returnVal;
    }
    
    /**
     * Given a locale String and key, returns
     * the locale message.
     * If no locale is supplied use default locale (en_US).
     *
     * @param key key returned by lookup.
     * @param localeString locale to get string
     * @return the platform/locale message.
     */
    public static String getString(String key, String localeString) {
        
        String returnVal;
        ResourceBundle rb = null;
        
        if (localeString == null) {
            localeString = "en_US";
        }
        
        // see if RB is in hash
        if (rbHash.containsKey(localeString)) {
            rb = (ResourceBundle)rbHash.get(localeString);
        } else {
            try {
                // this is first time we use this locale String
                rb = localeUtil.getResourceBundle(RESOURCENAME,  localeString);
            } catch (Exception e) {
                // cannot get resource bundle return key
                returnVal = key;
                return returnVal;
            }
            // put resource bundle in static Hash for later use
            rbHash.put(localeString, rb);
        }
        
        // found/constructed resource bundle
        returnVal = rb.getString(key);
        return returnVal;
    }

    /**
     * Given a key, it returns the corresponding user locale string. 
     * @param key key returned by lookup.
     * @return the user locale string.
     */
    public static String getUserString(String key)
    {
        String returnVal;
        try {
            returnVal = userRB.getString(key);
        } catch (Exception e) {
            returnVal = key;
        }
        return returnVal;
    }

    /**
     * Given a key and a list of arguments, returns the
     * user locale message.
     * This method replaces each argument in the message with arguments[i].
     *
     * @param key key used for message lookup.
     * @param arguments array of objects.
     * @return the user locale message.
     */
    public static String getUserString(String key, Object[] arguments)
    {
        String returnVal;
        try {
             MessageFormat msg = new MessageFormat("");
             msg.setLocale(userLocale);
             msg.applyPattern(getUserString(key));
             StringBuffer outBuf = new StringBuffer("");
         	returnVal = msg.format(arguments,outBuf,null).toString();
        } catch (Exception e) {
            returnVal = key;
        }
        return returnVal;
    }
}
