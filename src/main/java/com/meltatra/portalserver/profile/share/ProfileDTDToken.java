/*
 * Translates element and attribute names of profile XML into int constants, so that code can
 * switch on an int instead of comparing strings. The constants form a request range from 0 to 62
 * and a response range from 80 to 83. When the class is initialized, a static initializer fills
 * one shared map from lower-case names to boxed constants, and findToken only reads that map
 * afterwards. Because both ranges share the map, a name resolves to the same constant whether it
 * appears in a request or in a response. The class is package-private, so only code in this
 * package can use it.
 */
package com.meltatra.portalserver.profile.share;

import java.util.HashMap;

/**
 * DTD tokens for profile xml
 */
class ProfileDTDToken {
    
    // Tokens for Request 
    public static final int PROFILESERVICE  = 0;
    /**
     * Each value here is what findToken returns for the lower-case key given to it in the static
     * block, e.g. "delprofile" gives 3.
     */
    public static final int GETPROFILE      = 1;
    public static final int SETPROFILE      = 2;
    public static final int DELPROFILE      = 3;
    /**
     * Values 4 to 6 and 36 are not assigned. Every token must keep a distinct value, because
     * callers receive only the int from findToken.
     */
    public static final int ISPROFILEEXISTS = 7;
    public static final int GETCHILDROLES   = 8;    
    public static final int SETPARENT       = 9;
    public static final int GETPARENT       = 10;
    public static final int GETUSERS        = 11;
    public static final int PROFILE         = 12;
    public static final int PRIV            = 13;
    public static final int ATT             = 14;
    public static final int EXCEPTION       = 15;
    public static final int PROFILENAME     = 16;
    public static final int REQ             = 17;
    public static final int VER             = 18;
    public static final int NAME            = 19;
    public static final int TYPE            = 20;
    /**
     * The flags from 21 to 23 are keyed by their full lower-case names, so "inheritflag" gives 23,
     * unlike CREATE, SEARCH, FORCE and USERCOUNT, whose keys add a suffix.
     */
    public static final int REMOTEFLAG      = 21; 
    public static final int OVERRIDEFLAG    = 22;
    public static final int INHERITFLAG     = 23;
    public static final int VALUE           = 24;
    public static final int READPERMISSION  = 25;
    public static final int WRITEPERMISSION = 26;
    public static final int ALLOW           = 27;
    public static final int DENY            = 28;
    public static final int CLASS           = 29;
    public static final int MESSAGE         = 30;
    public static final int TRACE           = 31;
    public static final int DOMAIN          = 32;
    public static final int PARENT          = 33;
    public static final int CHILD           = 34;
    public static final int WILDCHAR        = 35;
    public static final int PRIVNAME        = 37;
    public static final int PRIVTYPE        = 38;
    public static final int ATTNAME         = 39;
    public static final int ATTTYPE         = 40;
    public static final int EXCEPTIONNAME   = 41;
    public static final int ADMIN           = 42;
    public static final int DATA            = 43;
    public static final int CREATE          = 44;
    public static final int OP              = 45;
    public static final int PROFILETYPE     = 46;
    public static final int ATTDES          = 47;
    public static final int ATTID           = 48;
    public static final int CHOICE          = 49;
    public static final int PRIVID          = 50;
    public static final int PRIVDES         = 51;
    public static final int LISTENERURL     = 52;
    public static final int NOTITYPE        = 53;
    public static final int NOTITIME        = 54;
    public static final int NOTIFICATION    = 55;
    public static final int ADDPROFILELISTENER  = 56;
    public static final int REMOVEPROFILELISTENER = 57;
    public static final int SESSIONID       = 58;
    /**
     * FORCE, SEARCH and USERCOUNT are reachable only through "forceflag", "searchflag" and
     * "usercountflag", so findToken("force") returns -1, not 59.
     */
    public static final int FORCE           = 59;
    public static final int SEARCH          = 60;
    public static final int USERCOUNT       = 61;
    /**
     * EMPTYFLAG (62) is the highest request value, which leaves 63 to 79 free below the response
     * range.
     */
    public static final int EMPTYFLAG       = 62;
    
    // Tokens for Response
    public static final int GETSERVICEURL   = 80;
    /**
     * Response tokens start at 80, apart from the request range.
     */
    public static final int VERS            = 81;
    public static final int REQID           = 82;
    public static final int TEXT            = 83;

    /**
     * Keys are lower-case names. findToken lowercases its argument, so lookups ignore case. The
     * map is filled only in the static block below and is only read afterwards.
     */
    private static HashMap tokenMap = new HashMap();

    static {
        // This block runs once, at class initialization, so the map is complete before any
        // findToken call. Each constant is boxed because the raw HashMap holds only objects.
        tokenMap.put ("profileservice", new Integer (PROFILESERVICE));
        tokenMap.put ("getprofile", new Integer (GETPROFILE));
        tokenMap.put ("setprofile", new Integer (SETPROFILE));
        tokenMap.put ("delprofile", new Integer (DELPROFILE));
        tokenMap.put ("isprofileexists", new Integer (ISPROFILEEXISTS));
        tokenMap.put ("getchildroles", new Integer (GETCHILDROLES));
        tokenMap.put ("setparent", new Integer (SETPARENT));
        tokenMap.put ("getparent", new Integer (GETPARENT));
        tokenMap.put ("getusers", new Integer (GETUSERS));
        // Lookup is an exact key match, not a prefix match: "profile" gives 12, while
        // "profilename" gives 16.
        tokenMap.put ("profile", new Integer (PROFILE));
        tokenMap.put ("priv", new Integer (PRIV));
        tokenMap.put ("att", new Integer (ATT));
        tokenMap.put ("exception", new Integer (EXCEPTION));
        tokenMap.put ("profilename", new Integer (PROFILENAME));
        // "req" is the request element and maps to REQ; "reqid" is put once below.
        tokenMap.put ("req", new Integer (REQ));
        tokenMap.put ("ver", new Integer (VER));
        tokenMap.put ("name", new Integer (NAME));
        tokenMap.put ("type", new Integer (TYPE));
        tokenMap.put ("remoteflag", new Integer (REMOTEFLAG)); 
        tokenMap.put ("overrideflag", new Integer (OVERRIDEFLAG));
        tokenMap.put ("inheritflag", new Integer (INHERITFLAG));
        // Keyed by its own lower-case name, "emptyflag", like the flags just above, even though
        // its value, 62, is far from theirs.
        tokenMap.put ("emptyflag", new Integer (EMPTYFLAG));        
        tokenMap.put ("value", new Integer (VALUE));
        tokenMap.put ("readpermission", new Integer (READPERMISSION));
        tokenMap.put ("writepermission", new Integer (WRITEPERMISSION));
        tokenMap.put ("allow", new Integer (ALLOW));
        tokenMap.put ("deny", new Integer (DENY));
        tokenMap.put ("class", new Integer (CLASS));
        tokenMap.put ("message", new Integer (MESSAGE));
        tokenMap.put ("trace", new Integer (TRACE));
        tokenMap.put ("domain", new Integer (DOMAIN));
        tokenMap.put ("parent", new Integer (PARENT));
        tokenMap.put ("child", new Integer (CHILD));
        tokenMap.put ("wildchar", new Integer (WILDCHAR));
        tokenMap.put ("attname", new Integer (ATTNAME));
        tokenMap.put ("atttype", new Integer (ATTTYPE));
        tokenMap.put ("attdes", new Integer (ATTDES)); 
        tokenMap.put ("attid", new Integer (ATTID));
        tokenMap.put ("choice", new Integer (CHOICE));
        tokenMap.put ("privname", new Integer (PRIVNAME));
        tokenMap.put ("privtype", new Integer (PRIVTYPE));

        // The order of puts has no effect on lookups, since only each key-to-value pair matters;
        // "privid" gives 50 even though it is put after "privdes".
        tokenMap.put ("privdes", new Integer (PRIVDES));
        tokenMap.put ("privid", new Integer (PRIVID));
        tokenMap.put ("admin", new Integer (ADMIN));
        tokenMap.put ("data", new Integer (DATA));
        // These flag tokens are keyed with a "flag" suffix that their constant names lack. For
        // example, "createflag" maps to CREATE (44).
        tokenMap.put ("createflag", new Integer (CREATE));
        tokenMap.put ("searchflag", new Integer (SEARCH));
        tokenMap.put ("forceflag", new Integer (FORCE));
        tokenMap.put ("usercountflag", new Integer (USERCOUNT));

        tokenMap.put ("op", new Integer (OP));
        tokenMap.put ("profiletype", new Integer (PROFILETYPE));
        tokenMap.put ("listenerurl", new Integer (LISTENERURL));
        tokenMap.put ("notitype", new Integer (NOTITYPE));
        tokenMap.put ("notitime", new Integer (NOTITIME));
	tokenMap.put ("notification", new Integer (NOTIFICATION));
        tokenMap.put ("sessionid", new Integer (SESSIONID));
        tokenMap.put ("addprofilelistener", new Integer (ADDPROFILELISTENER));
        tokenMap.put ("removeprofilelistener", new Integer (REMOVEPROFILELISTENER));

        // Response names go into the same map, and distinct keys keep them apart from request
        // names: "ver" gives 18, but "vers" gives 81.
        tokenMap.put ("getserviceurl", new Integer (GETSERVICEURL));
        tokenMap.put ("vers", new Integer (VERS));
        tokenMap.put ("reqid", new Integer (REQID));
        // "#text" is the name DOM reports for text nodes, so character content maps to TEXT.
        tokenMap.put ("#text", new Integer (TEXT));
    }

    /**
     * Returns -1 for a name that has no entry; no constant uses -1. For example,
     * findToken("GetProfile") returns 1. A null name throws NullPointerException.
     */
    public static int findToken(String name) {
        // Only the argument is lowercased and keys are matched verbatim, so a key added with
        // capital letters could never be found. The cast holds because the static block puts only
        // Integer values.
        Integer retval = (Integer) tokenMap.get(name.toLowerCase());
        // A null from get means the name has no key, since no stored value is null.
        if (retval == null) {
            return -1;
        }
        // Unboxes the stored Integer to its plain constant, e.g. 81 for "VERS".
        return retval.intValue();
    }
}
