package com.meltatra.portalserver.netmail.protocol;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.StringTokenizer;

/** A set of user preferences.
*/
public class Preferences implements Cloneable, Serializable {

    /** Default constructor.  Create and initialize Preferences object.
    */
    public Preferences() {
	IMAPServerName = "";
	SMTPServerName = "";
	rootFolder = "Mail";
	sentMessagesFolder = "Mail/Sent";
	replyWithAuthor = false;
	replyWithDate = false;
	replyToAddress = "";
	fromAddress = "";
	indentPrefix = ">";
	addSignature = false;
	signature = "";
	initialHeaders = 10;
	inactivityInterval = 5;
	autosave = true;
	autopurge = false;
	autoFolderLoad = false;
	defaultDomain = "";
	multipleReadWindows = false;
	noPrefsList = "";
	readWinBounds = new java.awt.Rectangle();
	composeWinBounds = new java.awt.Rectangle();
	folderWinBounds = new java.awt.Rectangle();
	gridColWidths = "";
	textColor = String.valueOf( Color.black.getRGB() );
	backgroundColor = String.valueOf( Color.white.getRGB() );
	IMAPUserName = "";
	IMAPPassword = "";    
	charset = "";
	HTMLcharset = "iso-8859-1";
	// UI rewrite preferences
	areTransientsSet = true;
	logMessages = false;
        LDAPServerNames = new String[0];
	favoriteFolders = new String[0];
	headersPerPage = 10;
	newestFirst = true;
	replyWithBody = true;
    }
 
    public boolean autopurge;

    /** Check for user preference not to load.
    @returns true if the user does not want to load this preference
    @param name The name of the preference as it appears in the U/I.
    */
    public boolean isDisabled( String name ) {
	if ( noPrefsList == null ) {
	    return false;
	}
	StringTokenizer st = new StringTokenizer( noPrefsList, ", " );
	while( st.hasMoreTokens() ) {
	    String next = st.nextToken();
	    if ( name.equals( next ) ) {
		return true;
	    }
	}
	return false;
    }
    
    public boolean addSignature;
    public boolean replyWithBody;
    public String backgroundColor;
    public boolean replyWithAuthor;
    public int maxAttachLen;
    public String signature;
    public String fromAddress;
    public String indentPrefix;
    public int initialHeaders;
    public boolean autosave;

    /**  Timeout at which to assume equilibrium has been reached
    in the post-connection resynchronization process.
    */
    public int inactivityInterval;
    
    public boolean replyWithDate;

    public String replyToAddress;

    public String sentMessagesFolder;
    public String SMTPServerName;
    public int textSize;
    public String rootFolder;

    public boolean autoFolderLoad; //set this to true or false
    
    public String IMAPServerName = "";

    public String defaultDomain;

    // UI Rewrite preferences    
    /** 
    Indicates whether or not to open a separate window for each folder 
    read session.
    */
    public boolean multipleReadWindows; //set this to true or false

    /** 
	Comma-delimited list of preferences which are not to be loaded by the
	client application controller.
    */
    public String noPrefsList;

    

    public int textStyle;
    public String textColor;

    /**  The bounds of the read folder window, or {0,0,0,0} if it has
	yet to be opened.
    **/
    public Rectangle readWinBounds;

    /**  
	The bounds of the folder window, or {0,0,0,0} if it has
	yet to be opened.
    **/
    public Rectangle folderWinBounds;

    /**  The bounds of the compose message window, or {0,0,0,0} if it has
	yet to be opened.
    **/

    public Rectangle composeWinBounds;

    public int autoload;
    
    /** Column widths of the folder window grid.
    **/
    public String gridColWidths;
    public String IMAPUserName;
    public String IMAPPassword;
    public String charset;

    /** Character set used for HTML rendering.
    */
    public String HTMLcharset;

    // UI rewrite options
    /** The set to which you want the controller to sort your headers by
     */
    public int sortKey;

    public int viewKey;
    
    public transient boolean areTransientsSet;
    
    /**Set containing names of the LDAP servers*/
   
    public transient String[] LDAPServerNames;

    /** Typically name of base for LDAP.    ex: ou=people, o=foo.com
    */
    public transient String[] LDAPSearchBases;

    /** Names of the Entries to return. Example 'cn' 'userPassword' 'uid' 
    */
    public transient String[] LDAPResultAttributes;

    public transient String[] LDAPSearchAttributes;

    /**Generic search filter for LDAP. 
    */
    public transient String[] LDAPExtraSearchFilters;

    /** LDAP referals status */
    public transient String[] LDAPReferrals ;

    /** LDAP Directorys to be searched
    */
    public transient String[] LDAPDirectoryNames ;

    /** List of favorite folders */
    public transient String[] favoriteFolders;
    
    /** Number of rows of headers displayed per page */
    public transient int headersPerPage;

    public transient boolean newestFirst;
    public transient int gridHeight;

    public boolean logMessages;
}
