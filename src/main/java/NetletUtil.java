/*
 * Holds one static resource bundle loaded from the server, plus a locale built from its lang,
 * country and variant keys. Constructing NetletUtil fills both, so it must happen before getString
 * or format return real text. Until then, or after a failed load, getString returns an empty
 * string for every key. A key missing from a loaded bundle throws MissingResourceException with
 * the key appended. rfc1522 returns ASCII text unchanged and wraps other text as =?UTF-8?B?...?=
 * around the Base64 of its bytes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * Localized resource strings and message formatting for Netlet.
 */
public class NetletUtil {
    private static PropertyResourceBundle resources = null;
    private static Locale locale;

    public NetletUtil(SServer sserver) {
        InputStream in = null;
        try {
	    in = sserver.netletConfig("loadResources", true);
	    resources = new PropertyResourceBundle(in);
            // A missing lang, country or variant key throws, and the catch then discards the whole
            // bundle.
            locale = new Locale(getString("lang"), getString("country"),
               getString("variant"));
        } catch (Exception e) {
            resources = null;
            System.out.println("Netlet cannot read resources URL: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static String format(String key, Object arg) {
	return format(key, new Object[] { arg });
    }

    public static String format(String key, Object[] args) {
	MessageFormat	fmt = new MessageFormat(getString(key), locale);
	fmt.setLocale(locale);
	return fmt.format(args, new StringBuffer(), null).toString();
    }

    public static String getString(String key) {
	try {
	    return resources == null ? "" : resources.getString(key);
	} catch(MissingResourceException me) {
	    throw new MissingResourceException(me.getMessage() + ": " + key,
		"Netlet", key);
	}
    }

    public static String rfc1522(String str)
    {
	boolean iso_8859_1 = true;
	// Example: "café" has é above 0x7F, so it gets wrapped; "cafe" is returned as is.
	for(int i = 0; i < str.length(); i++)
	    if(str.charAt(i) > 0x7F) {
		iso_8859_1 = false;
		break;
	    }
	if(iso_8859_1)
	    return str;
	else
	    return "=?UTF-8?B?" + Base64.encode(str) + "?=";
    }
}
