/*
 * Holds the fields of one profile-service request and turns them into an XML string, or builds a
 * request from XML through ProfileRequestParser. A caller fills the object through the constructor
 * and setters, picks the operation with one of the integer method codes, then calls toXMLString.
 * That method wraps markup specific to the operation in a ProfileService element that carries the
 * version and the request ID. Attribute and privilege data come from the public Vectors attribs
 * and privs, whose elements are cast to ProfileAttribute and ProfilePrivilege. The only state
 * shared between instances is the static counter that numbers requests built by the five-argument
 * constructor.
 */
package com.meltatra.portalserver.profile.share;

import com.meltatra.portalserver.parser.CreateXmlTree;
import com.meltatra.portalserver.profile.ProfileUtils;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;

import java.util.Enumeration;
import java.util.Vector;

public class ProfileRequest {
        
    /**
     * Operation codes held in methodID; toXMLString switches on these values to choose which child
     * element of ProfileService it writes.
     */
    public final static int GetProfile = 0;
    public final static int SetProfile = 1;
    public final static int DelProfile = 2;
    public final static int SetParent = 3;
    public final static int GetParent = 4;
    public final static int GetUsers = 5;
    public final static int GetChildRoles = 9;
    public final static int AddProfileListener = 10;
    public final static int RemoveProfileListener = 11;
    public final static int Notification = 12;
    public final static int IsProfileExists = 13;
    
    /**
     * Every attribute value in the generated XML is wrapped in this double quote character.
     */
    final static String QUOTE = "\"";
    final static String NL = "\n";
    
    /**
     * Written as the ver attribute of the ProfileService element; it stays at this default unless
     * setRequestVersion replaces it.
     */
    private String requestVersion = "1.0";
    private String requestID = null;
    private int methodID;
    private String domainName = null;
    private String profileName = null;
    /**
     * Written as a plain number in the profileType attribute, which only the GetProfile,
     * SetProfile and DelProfile elements carry.
     */
    private int profileType;
    private String listenerURL = null;
    private String sessionID = null;

    /**
     * Each flag is written as the text true or false, and only for the operation that reads it:
     * searchFlag and adminFlag for GetProfile, forceFlag and createFlag for SetProfile,
     * userCountFlag for GetUsers.
     */
    private boolean adminFlag = false;
    private boolean createFlag = false;
    private boolean searchFlag = false;
    private boolean forceFlag = false;
    private boolean userCountFlag = false;
    /**
     * Sent as the wildchar attribute of a GetUsers request, after passing through
     * CreateXmlTree.parseAttValue.
     */
    private String wildchar = "*";

    /**
     * toXMLString casts each element of attribs to ProfileAttribute and each element of privs to
     * ProfilePrivilege, so other element types fail with ClassCastException. A null Vector is
     * skipped rather than dereferenced.
     */
    public Vector attribs;
    public Vector privs;
    public Vector data;

    /**
     * Source of the request IDs that the five-argument constructor assigns; every read and
     * increment happens under the class lock.
     */
    private static int requestCount = 0;
    
    /**
     * Starts with three empty Vectors and a null requestID, and methodID keeps the int default 0,
     * which equals GetProfile.
     */
    public ProfileRequest() {
    	attribs = new Vector();
    	privs = new Vector();
    	data = new Vector();
    }
    
    /**
     * The given Vectors are stored as references, so later changes the caller makes to them show
     * up in the XML. Any of them may be null.
     */
    public ProfileRequest(int methodID, String profileName, Vector att, Vector priv, Vector data) {
        this.methodID = methodID;
        this.attribs = att;
        this.privs = priv;
        this.profileName = profileName;
        this.data = data;
        // The lock is on the class because the counter is static; without it, two threads could
        // read the same value and produce duplicate IDs. The first request built gets "0", the
        // next "1", and so on, wrapping to negative numbers after Integer.MAX_VALUE.
        synchronized (ProfileRequest.class) {
            this.requestID = Integer.toString(requestCount++);
        }
    }
    
    public boolean getAdminFlag() {
        return this.adminFlag;
    }

    public boolean getCreateFlag() {
        return this.createFlag;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public boolean getForceFlag() {
        return this.forceFlag;
    }

    public String getListenerURL() {
        return this.listenerURL;
    }

    public int getMethodID() {
        return methodID;
    }

    public String getProfileName() {
        return profileName;
    }

    public int getProfileType() {
        return profileType;
    }

    public String getRequestID() {
        return this.requestID;
    }

    public String getRequestVersion() {
        return this.requestVersion;
    }
    
    public boolean getSearchFlag() {
        return this.searchFlag;
    }

    public String getSessionID() {
        return this.sessionID;
    }
    
    public boolean getUserCountFlag() {
        return this.userCountFlag;
    }

    public String getWildchar() {
        return this.wildchar;
    }
    
    /**
     * Method that parses the request XML into a new request object.
     *
     * @param XML The profile XML document
     * @return An object representation of the XML document
     */
    public static ProfileRequest parseXML(String XML) {
        // All the parsing is left to ProfileRequestParser, with null passed as its second
        // argument; whatever object its parseXML returns is returned unchanged.
        ProfileRequestParser ppd = new ProfileRequestParser(XML,null);
        return (ppd.parseXML());
    }

    public void setAdminFlag(boolean adminFlag) {
        this.adminFlag = adminFlag;
    }
    
    public void setCreateFlag(boolean createFlag) {
        this.createFlag = createFlag;
    }
    
    public void setDomainName(String domain) {
        this.domainName = domain;
    }
    
    public void setForceFlag(boolean forceFlag) {
        this.forceFlag = forceFlag;
    }
    
    public void setListenerURL(String url) {
        this.listenerURL = url;
    }

    public void setMethodID(int methodID) {
        this.methodID = methodID;
    }
    
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    
    public void setProfileType(int type) {
        this.profileType = type;
    }

    /**
     * Replaces the ID from the counter, for example with the reqid read back from a parsed
     * document.
     */
    public void setRequestID(String ID) {
        this.requestID = ID;
    }
    
    public void setRequestVersion(String version) {
        this.requestVersion = version;
    }

    public void setSearchFlag(boolean searchFlag) {
        this.searchFlag = searchFlag;
    }
    
    public void setSessionID(String token) {
        this.sessionID = token;
    }
    
    public void setUserCountFlag (boolean usercount) {
        this.userCountFlag = usercount;
    }
    
    public void setWildchar(String wild) {
        this.wildchar = wild;
    }

    /**
     * Method that generates an XML document for this object which 
     * represents a Profile request.
     * @return a xml document java String object
     */
    public String toXMLString() {
        // The 400 is only an initial capacity; the buffer grows as large profiles are appended.
        StringBuffer sb = new StringBuffer(400);
        // Every request is wrapped in this envelope, whatever the method code; the closing tag is
        // appended after the switch.
        sb.append("<ProfileService ver=").append(QUOTE).append(requestVersion).append(QUOTE).
	append( " reqid=").append(QUOTE).append(requestID).append(QUOTE).append(">");
        // A methodID with no case here leaves only the envelope, for example <ProfileService
        // ver="1.0" reqid="0"></ProfileService>.
        switch (methodID) {
            case GetProfile:
                sb.append("<GetProfile ");
                if ( searchFlag ) 
                    sb.append(" searchFlag=").append(QUOTE).append("true").append(QUOTE);
                else
                    sb.append(" searchFlag=").append(QUOTE).append("false").append(QUOTE);
                if ( adminFlag ) 
                    sb.append(" admin=").append(QUOTE).append("true").append(QUOTE).append(">");
                else
                    sb.append(" admin=").append(QUOTE).append("false").append(QUOTE).append(">");
                // The Profile element stays open so that the Att and Priv children are nested
                // inside it until </Profile> is appended.
                sb.append("<Profile profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append(" profileType=").append(QUOTE).append(profileType).append(QUOTE).append(">");
                if (attribs != null) {
                    for (int i = 0; i < attribs.size(); i++)
                    {
                        ProfileAttribute att = (ProfileAttribute)attribs.elementAt(i);
                        sb.append("<Att ");
                        if (att.getName() != null)
                            sb.append("attName=").append(QUOTE).append(CreateXmlTree.parseAttValue(att.getName())).append(QUOTE).append(">");
                        // The loop stops only when the enumeration has no more elements, so it
                        // depends on createMultiNodes taking elements from it; a null enumeration
                        // writes no Value nodes.
                        Enumeration val = att.getValue();
                        while (val != null && val.hasMoreElements())
                            CreateXmlTree.createMultiNodes("Value", val, sb);
                        sb.append("</Att>");
                    }
                }
                if (privs != null) {
                    int size = privs.size();
                    for (int i = 0; i < size; i++)
                    {
                        // A GetProfile request sends only privilege names, each as a self-closed
                        // Priv element, with no rights or permissions.
                        ProfilePrivilege priv = (ProfilePrivilege)privs.elementAt(i);
                        sb.append("<Priv ");
                        if (priv.getName() != null)
                            sb.append("privName=").append(QUOTE).append(CreateXmlTree.parseAttValue(priv.getName())).append(QUOTE).append("/>");
                    }
                }
                sb.append("</Profile>");
                sb.append("</GetProfile>");
                break;
                
            case SetProfile:
                sb.append("<SetProfile>");
                sb.append("<Profile profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append(" profileType=").append(QUOTE).append(profileType).append(QUOTE);
                if ( forceFlag ) 
                    sb.append(" forceFlag=").append(QUOTE).append("true").append(QUOTE);
                else
                    sb.append(" forceFlag=").append(QUOTE).append("false").append(QUOTE);
                if ( createFlag ) 
                    sb.append(" createFlag=").append(QUOTE).append("true").append(QUOTE).append(">");
                else
                    sb.append(" createFlag=").append(QUOTE).append("false").append(QUOTE).append(">");
                
                if (attribs != null) {
                    int size = attribs.size();
                    // The debug check comes first so that the message string is built only when
                    // debugging is on.
                    if (ProfileUtils.pDebug.debugEnabled())
                        ProfileUtils.pDebug.message("ProfileRequest.GetProfile:In atts " + size);
                    for (int i = 0; i < size; i++)
                    {
                        ProfileAttribute att = (ProfileAttribute)attribs.elementAt(i);
                        sb.append("<Att ");
                        if (att.getName() != null)
                            sb.append("attName=").append(QUOTE).append(CreateXmlTree.parseAttValue(att.getName())).append(QUOTE);
                        // getOp must return a non-null Vector, because size() is called on it
                        // without a check. Each recognised code is written with a comma before it,
                        // so ops [1, 3] give op=",delval,delwp".
                        Vector ops = att.getOp();
                        int size2 = ops.size();
                        if (size2 > 0) {
                            sb.append(" op=").append(QUOTE);
                            for (int k = 0; k < size2; k++) {
                                // Each op element must be an Integer; codes other than 1, 2 and 3
                                // add nothing to the attribute.
                                switch (((Integer)ops.elementAt(k)).intValue()) {
                                    case 1:  sb.append(",").append("delval");
                                            break;
                                    case 2:  sb.append(",").append("delrp");
                                            break;
                                    case 3:  sb.append(",").append("delwp");
                                            break;
                                }
                            }
                            sb.append(QUOTE);
                        }
                        // There are three cases. A null enumeration writes neither emptyFlag nor
                        // Value. An enumeration with no elements writes emptyFlag="true" and a
                        // single <Value/>. A non-empty enumeration writes emptyFlag="false" and
                        // its values.
                        Enumeration val = att.getValue();
                        boolean empty = false;
                        if (val != null) {
                            if (val.hasMoreElements()) {
                                sb.append(" emptyFlag=").append(QUOTE).append("false").append(QUOTE);
                                empty = false;
                            } else {
                                sb.append(" emptyFlag=").append(QUOTE).append("true").append(QUOTE);
                                empty = true;
                            }
                        }
                        // The Att start tag is closed only after the optional op and emptyFlag
                        // attributes have been appended to it.
                        sb.append(">");
                        if (val != null) { 
                            if (empty == false)
                                while (val.hasMoreElements())
                                    CreateXmlTree.createMultiNodes("Value", val, sb);
                            else
                                sb.append("<Value/>");
                        }
                        // Each permission element is cast to String and passed through
                        // parseAttValue; the read permissions are written first, then the write
                        // permissions.
                        val = att.getReadPermission();
                        while (val != null && val.hasMoreElements())
                            sb.append("<ReadPermission>").append(CreateXmlTree.parseAttValue((String)val.nextElement())).append("</ReadPermission>");
                        val = att.getWritePermission();
                        while (val != null && val.hasMoreElements())
                            sb.append("<WritePermission>").append(CreateXmlTree.parseAttValue((String)val.nextElement())).append("</WritePermission>");
                        sb.append("</Att>");
                    }
                }
                if (privs != null) {
                    int size = privs.size();
                    if (ProfileUtils.pDebug.debugEnabled())
                        ProfileUtils.pDebug.message("ProfileRequest.GetProfile:In privs " + size);
                    for (int i = 0; i < size; i++)
                    {
                        ProfilePrivilege priv = (ProfilePrivilege)privs.elementAt(i);
                        sb.append("<Priv ");
                        if (priv.getName() != null)
                            sb.append("privName=").append(QUOTE).append(CreateXmlTree.parseAttValue(priv.getName())).append(QUOTE);
                        Vector ops = priv.getOp();
                        int size2 = ops.size();
                        if (size2 > 0) {
                            sb.append(" op=").append(QUOTE);
                            for (int k = 0; k < size2; k++) {
                                // Privilege ops accept codes 2 to 6; code 1 (delval) applies only
                                // to attributes and is ignored here.
                                switch (((Integer)ops.elementAt(k)).intValue()) {
                                    case 2:  sb.append(",").append("delrp");
                                            break;
                                    case 3:  sb.append(",").append("delwp");
                                            break;
                                    case 4:  sb.append(",").append("delal");
                                            break;
                                    case 5:  sb.append(",").append("deldl");
                                            break;
                                    case 6:  sb.append(",").append("delar");
                                            break;
                                }
                            }
                            sb.append(QUOTE);
                        }
                        // type 0 is a boolean privilege, anything else a list
                        if (priv.getType() == 0) {
                            sb.append(" privType=").append(QUOTE).append("boolean").append(QUOTE).append(">");
                            // A boolean privilege carries exactly one child, <Allow /> when
                            // getAccessRight is true and <Deny /> otherwise.
                            if (priv.getAccessRight() == true)
                                sb.append("<Allow />");
                            else
                                sb.append("<Deny />");
                        } else {
                            sb.append(" privType=").append(QUOTE).append("list").append(QUOTE).append(">");
                            // A list privilege writes all its Allow nodes before all its Deny
                            // nodes; a null list adds none of that kind.
                            Enumeration val = priv.getAllowList();
                            while (val != null && val.hasMoreElements())
                                CreateXmlTree.createMultiNodes("Allow", val, sb);
                            val = priv.getDenyList();
                            while (val != null && val.hasMoreElements())
                                CreateXmlTree.createMultiNodes("Deny", val, sb);
                        }
                        // After the Allow and Deny nodes, privileges get the same ReadPermission
                        // and WritePermission children that attributes get.
                        Enumeration val = priv.getReadPermission();
                        while (val != null && val.hasMoreElements())
                            sb.append("<ReadPermission>").append(CreateXmlTree.parseAttValue((String)val.nextElement())).append("</ReadPermission>");
                        val = priv.getWritePermission();
                        while (val != null && val.hasMoreElements())
                            sb.append("<WritePermission>").append(CreateXmlTree.parseAttValue((String)val.nextElement())).append("</WritePermission>");
                        sb.append("</Priv>");
                    }
                }
                sb.append("</Profile>");
                sb.append("</SetProfile>");
                break;
                
            case DelProfile:
                sb.append("<DelProfile>");
                // A delete request identifies the profile only by name and type, so its Profile
                // element is self-closed and has no children.
                sb.append("<Profile profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append(" profileType=").append(QUOTE).append(profileType).append(QUOTE).append("/>");
                sb.append("</DelProfile>");
                break;
                
            case SetParent:
                sb.append("<SetParent ");
                
                break;
                
            case GetParent:
                sb.append("<GetParent>");
                sb.append("<Profile profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append("/>");
                sb.append("</GetParent>");
                break;
                
            case GetUsers:
                sb.append("<GetUsers>");
                // The user listing request sends the profile name and the wildcard, plus
                // userCountFlag in the same Profile element.
                sb.append("<Profile profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append(" wildchar=").append(QUOTE).append(CreateXmlTree.parseAttValue(wildchar)).append(QUOTE);
                if (userCountFlag) 
                    sb.append(" userCountFlag=").append(QUOTE).append("true").append(QUOTE).append(">");
                else
                    sb.append(" userCountFlag=").append(QUOTE).append("false").append(QUOTE).append(">");
                sb.append("</Profile>");
                sb.append("</GetUsers>");
                break;
                
            case GetChildRoles:
                sb.append("<GetChildRoles>");
                sb.append("<Profile profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append("/>");
                sb.append("</GetChildRoles>");
                break;
                
            case AddProfileListener:
                sb.append("<AddProfileListener ");
                // Both the profile name and the listener URL go through parseAttValue; a null
                // listenerURL is passed to it as it is.
                sb.append(" profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append(" listenerURL=").append(QUOTE).append(CreateXmlTree.parseAttValue(listenerURL)).append(QUOTE).append(">");
                sb.append("</AddProfileListener>");
                break;
                
            case RemoveProfileListener:
                sb.append("<RemoveProfileListener ");
                sb.append(" profileName=").append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).append(QUOTE).append(" listenerURL=").append(QUOTE).append(CreateXmlTree.parseAttValue(listenerURL)).append(QUOTE).append(">");
                sb.append("</RemoveProfileListener>");
                break;
                
            case IsProfileExists: 
                sb.append("<IsProfileExists>"); 
                sb.append("<Profile profileName="). 
                append(QUOTE).append(CreateXmlTree.parseAttValue(profileName)).  
                append(QUOTE).append("/>");                
                sb.append("</IsProfileExists>");
                break;
        }
        // Appended for every methodID, including codes with no case in the switch.
        sb.append("</ProfileService>");
        return sb.toString();
    }
}
