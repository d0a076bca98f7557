/*
 * Holds one profile service response and turns it into XML. A caller builds a response through the
 * public constructor and setters, or through parseXML, which hands the text to
 * ProfileResponseParser. That parser fills the fields through the setters and adds entries
 * straight to the public attribs, privs and data vectors. toXMLString then reads the same fields
 * and vectors and picks the body by methodID, so the method ID must be set before serializing.
 * setException also splits the raw exception text into a key and a string, which the getters
 * expose.
 */
package com.meltatra.portalserver.profile.share;

import com.meltatra.portalserver.parser.CreateXmlTree;
import com.meltatra.portalserver.profile.ProfileUtils;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProfileResponse
{
    /**
     * Written as the vers attribute of the ProfileService envelope; it stays "1.0" unless
     * setResponseVersion or the parser changes it.
     */
    private String           responseVersion = "1.0";
    private String           requestID       = null;
    private String           message         = null;
    private String           profileName     = null;
    /**
     * type, time and sessionID are written only by the method ID 12 branch of toXMLString, as the
     * notiType, notiTime and sessionID attributes of the Notification element.
     */
    private int              type;
    private long             time;
    private String           sessionID       = null;
    private int              methodID;
    /**
     * Raw exception text as given to setException. When non-null it replaces the normal body in
     * every case of toXMLString, though method ID 12 still opens its Notification element first.
     */
    private String           exception       = null;
    /**
     * exceptionString and exceptionKey are derived from exception by setException and have no
     * setters of their own.
     */
    private String           exceptionString = null;
    private String           exceptionKey    = null;
    /**
     * Set by the parser when it meets a NOTIFICATION element. In toXMLString it adds profileName
     * to the Profile element and decides whether the Notification element is closed.
     */
    private boolean          notification    = false;
    /**
     * index and enumeration are instance fields used as loop cursors by toXMLString, so after a
     * call they hold whatever the last loop left in them.
     */
    private int              index;
    private Enumeration      enumeration;

    /**
     * toXMLString casts attribs entries to ProfileAttribute, privs entries to ProfilePrivilege and
     * data entries to String, so any other element type throws ClassCastException there.
     */
    public Vector            attribs;
    public Vector            privs;
    public Vector            data;

    static final String QUOTE = "\"";
    static final String NL = "\n";

    /**
     * Used by ProfileResponseParser. All three vectors start empty rather than null, so the parser
     * can add to them directly. Because attribs is non-null, a parsed response takes the Profile
     * branch of toXMLString for method IDs 0 and 12, unless a vector is later set to null.
     */
    ProfileResponse()
    {
        attribs = new Vector();
        privs = new Vector();
        data = new Vector();

    }

    /**
     * Keeps the caller's vectors by reference, without copying. Any of them may be null, and which
     * ones are null decides what toXMLString writes.
     */
    public ProfileResponse(String requestID, int methodID, Vector attribs,
            Vector privs, Vector data)
    {
        this.methodID = methodID;
        this.requestID = requestID;
        this.attribs = attribs;
        this.privs = privs;
        this.data = data;
    }

    public String getException()
    {
        return exception;
    }

    public String getExceptionKey()
    {
        return exceptionKey;
    }

    public String getExceptionString()
    {
        return exceptionString;
    }

    public String getMessage()
    {
        return message;
    }

    public int getMethodID()
    {
        return methodID;
    }

    public boolean getNotificationFlag()
    {
        return notification;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public String getRequestID()
    {
        return requestID;
    }

    public String getResponseVersion()
    {
        return responseVersion;
    }

    public String getSessionID()
    {
        return sessionID;
    }

    public long getTime()
    {
        return time;
    }

    public int getType()
    {
        return type;
    }

    /**
     * The DTD argument given to the parser is null. The result is whatever
     * ProfileResponseParser.parseXML returns, which is null when no PROFILESERVICE element was
     * met.
     */
    public static ProfileResponse parseXML(String inputString)
    {
        // parse xml string to construct a ProfileResponse object
        return (new ProfileResponseParser(inputString, null)).parseXML();
    }

    public void setException(String exception)
    {
        // exception format: errKey^errString
        this.exception = exception;
        // Both parts are reset to "" first, so text without tokens, such as "" or "^^", leaves
        // them empty instead of keeping an earlier split.
        exceptionKey = "";
        exceptionString = "";
        // StringTokenizer skips empty tokens. "E12^Name taken" gives key "E12" and string "Name
        // taken". "^Name taken" gives key "Name taken" and an empty string. In "a^b^c" the "c" is
        // ignored.
        StringTokenizer st = new StringTokenizer(this.exception, "^");
        if (st.hasMoreTokens())
        {
            exceptionKey = (String) st.nextElement();
            if (st.hasMoreTokens())
            {
                exceptionString = (String) st.nextElement();
            }
        }

        // Debug output only; the split result does not depend on it.
        if (ProfileUtils.pDebug.debugEnabled())
        {
            ProfileUtils.pDebug
                    .message(new StringBuffer().append(
                            "ProfileResponse: exception key:").append(
                            exceptionKey).toString());
            ProfileUtils.pDebug
                    .message(new StringBuffer().append(
                            "ProfileResponse: exception string:").append(
                            exceptionString).toString());
        }
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setMethodID(int methodID)
    {
        this.methodID = methodID;
    }

    public void setNotificationFlag(boolean notification)
    {
        this.notification = notification;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public void setResponseVersion(String responseVersion)
    {
        this.responseVersion = responseVersion;
    }

    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Builds the reply as one ProfileService element whose body depends on methodID; a method ID
     * with no case returns null. Values are appended with StringBuffer.append; only profileName
     * goes through CreateXmlTree.parseAttValue.
     */
    public String toXMLString()
    {        
        if (ProfileUtils.pDebug.debugEnabled()) {
            ProfileUtils.pDebug.message("ProfileResponse.toXMLString:method id"
                        + " is " + methodID);
        }
        // 400 is only the initial capacity; the buffer grows as needed.
        StringBuffer xmlBuff = new StringBuffer(400);
        // Opens the envelope. A null requestID is appended as the text "null" by
        // StringBuffer.append.
        xmlBuff.append("<ProfileService vers=").append(QUOTE).append(
                responseVersion).append(QUOTE).append(" reqid=").append(QUOTE)
                .append(requestID).append(QUOTE).append(">");

        switch (methodID)
        {
            // Method ID 2 writes the exception if one is set, else the message field, which is
            // written as "null" when unset.
            case 2:
                if (exception != null)
                {
                    xmlBuff.append("<Exception>").append(exception).append(
                            "</Exception>");
                }
                else
                {
                    xmlBuff.append("<Message>").append(message).append(
                            "</Message>");
                }
                break;
            // Method IDs 4, 5 and 9 share one body: each String in data becomes a Data element, an
            // empty data vector gives an empty body, and a null one gives a Not Found message.
            case 4:
                if (exception != null)
                {
                    xmlBuff.append("<Exception>").append(exception).append(
                            "</Exception>");
                }
                else
                {
                    if (data != null)
                    {

                        int size = data.size();
                        for (index = 0; index < size; index++)
                        {
                            xmlBuff.append("<Data>").append(
                                    (String) data.elementAt(index)).append(
                                    "</Data>");
                        }
                    }
                    else
                    {
                        xmlBuff.append("<Message>Not Found</Message>");
                    }
                }
                break;
            // Same body as method ID 4.
            case 5:
                if (exception != null)
                {
                    xmlBuff.append("<Exception>").append(exception).append(
                            "</Exception>");
                }
                else
                {

                    if (data != null)
                    {
                        int size = data.size();
                        for (index = 0; index < size; index++)
                        {
                            xmlBuff.append("<Data>").append(
                                    (String) data.elementAt(index)).append(
                                    "</Data>");
                        }
                    }
                    else
                    {
                        xmlBuff.append("<Message>Not Found</Message>");
                    }
                }
                break;
            // Method ID 12 opens a Notification element and then runs the method ID 0 body. The
            // closing tag is written further down only when notification is true.
            case 12:
                xmlBuff.append("<Notification ").append(" notiType=").append(
                        QUOTE).append(type).append(QUOTE).append(" notiTime=")
                        .append(QUOTE).append(time).append(QUOTE).append(
                                " sessionID=").append(QUOTE).append(sessionID)
                        .append(QUOTE).append(">");
                // falls through: the profile is written inside the notification
            case 0:

                if (exception != null)
                {
                    xmlBuff.append("<Exception>").append(exception).append(
                            "</Exception>");
                }
                else
                {
                    // Only a null vector counts as absent here; an empty but non-null attribs or
                    // privs still leads to the Profile branch. With both null, data lines come
                    // first, then an empty Profile that still carries the name for notifications,
                    // and otherwise a plain message.
                    if (attribs == null && privs == null)
                    {
                        if (data != null)
                        {
                            int size = data.size();
                            for (index = 0; index < size; index++)
                            {
                                xmlBuff.append("<Data>").append(
                                        (String) data.elementAt(index))
                                        .append("</Data>");
                            }
                        }
                        else if (notification)
                        {
                            xmlBuff.append("<Profile profileName=").append(
                                    QUOTE).append(
                                    CreateXmlTree.parseAttValue(profileName))
                                    .append(QUOTE).append("></Profile>");
                        }
                        else
                        {
                            xmlBuff.append("<Message>Profile is empty</Message>");
                        }
                    }
                    else
                    {
                        // At least one of attribs and privs is non-null here, so a Profile element
                        // is written, possibly with no children.
                        xmlBuff.append("<Profile");
                        if (notification)
                        {
                            xmlBuff.append(" profileName=").append(QUOTE)
                                    .append(
                                            CreateXmlTree
                                                    .parseAttValue(profileName))
                                    .append(QUOTE);
                        }
                        xmlBuff.append(">");
                        if (attribs != null)
                        {
                            // Each entry is written as one Att element. A null name, type, catalog
                            // ID or description is left out, while the inherit, override and
                            // remote flags are always written as "true" or "false".
                            int size = attribs.size();
                            for (index = 0; index < size; index++)
                            {
                                ProfileAttribute attrib = (ProfileAttribute) attribs
                                        .elementAt(index);
                                if (ProfileUtils.pDebug.debugEnabled()) {
                                    ProfileUtils.pDebug.message("ProfileResonse:"
                                    + " in attributes");
                                }
                                xmlBuff.append("<Att ");
                                if (attrib.getName() != null)
                                {
                                    xmlBuff.append(" attName=").append(QUOTE)
                                            .append(attrib.getName()).append(
                                                    QUOTE);
                                }
                                if (attrib.getType() != null)
                                {
                                    xmlBuff.append(" attType=").append(QUOTE)
                                            .append(attrib.getType()).append(
                                                    QUOTE);
                                }
                                if (attrib.getCatalogID() != null)
                                {
                                    xmlBuff.append(" attId=").append(QUOTE)
                                            .append(attrib.getCatalogID())
                                            .append(QUOTE);
                                }
                                if (attrib.getDescription() != null)
                                {
                                    xmlBuff.append(" attDes=").append(QUOTE)
                                            .append(attrib.getDescription())
                                            .append(QUOTE);
                                }
                                if (attrib.getInheritFlag())
                                {
                                    xmlBuff.append(" inheritFlag=").append(
                                            QUOTE).append("true").append(QUOTE);
                                }
                                else
                                {
                                    xmlBuff.append(" inheritFlag=").append(
                                            QUOTE).append("false").append(QUOTE);
                                }
                                if (attrib.getOverrideFlag())
                                {
                                    xmlBuff.append(" overrideFlag=").append(
                                            QUOTE).append("true").append(QUOTE);
                                }
                                else
                                {
                                    xmlBuff.append(" overrideFlag=").append(
                                            QUOTE).append("false").append(QUOTE);
                                }
                                if (attrib.getRemoteFlag())
                                {
                                    xmlBuff
                                            .append(" remoteFlag=").append(
                                                    QUOTE).append("true")
                                            .append(QUOTE);
                                }
                                else
                                {
                                    xmlBuff.append(" remoteFlag=").append(
                                            QUOTE).append("false").append(QUOTE);
                                }
                                // emptyFlag is written only when the attribute has a value
                                // enumeration: "true" when it holds no elements, "false"
                                // otherwise. Without a value enumeration the Att element has no
                                // emptyFlag at all. hasMoreElements consumes no element.
                                enumeration = attrib.getValue();
                                if (enumeration != null)
                                {
                                    if (enumeration.hasMoreElements())
                                    {
                                        xmlBuff
                                                .append(" emptyFlag=").append(
                                                        QUOTE).append("false")
                                                .append(QUOTE);
                                    }
                                    else
                                    {
                                        xmlBuff
                                                .append(" emptyFlag=").append(
                                                        QUOTE).append("true")
                                                .append(QUOTE);
                                    }
                                }
                                // Closes the Att start tag; Choice, Value and permission children
                                // follow in that order.
                                xmlBuff.append(">");
                                // Choice and Value children come from
                                // CreateXmlTree.createMultiNodes, which is called again as long as
                                // the enumeration still has elements.
                                enumeration = attrib.getChoices();
                                if (enumeration != null)
                                {
                                    while (enumeration.hasMoreElements())
                                    {
                                        CreateXmlTree.createMultiNodes("Choice",
                                                enumeration, xmlBuff);
                                    }
                                }
                                // The value enumeration is fetched again from the attribute
                                // instead of reusing the one tested for emptyFlag.
                                enumeration = attrib.getValue();
                                if (enumeration != null)
                                {
                                    while (enumeration.hasMoreElements())
                                    {
                                        CreateXmlTree.createMultiNodes("Value",
                                                enumeration, xmlBuff);
                                    }
                                }
                                // Each permission entry is appended through
                                // StringBuffer.append(Object), so its toString text becomes the
                                // content of one element.
                                enumeration = attrib.getReadPermission();
                                if (enumeration != null)
                                {
                                    while (enumeration.hasMoreElements())
                                    {
                                        xmlBuff.append(
                                                "<ReadPermission>").append(
                                                enumeration.nextElement())
                                                .append("</ReadPermission>");
                                    }
                                }
                                enumeration = attrib.getWritePermission();
                                if (enumeration != null)
                                {
                                    while (enumeration.hasMoreElements())
                                    {
                                        xmlBuff.append(
                                                "<WritePermission>").append(
                                                enumeration.nextElement())
                                                .append("</WritePermission>");
                                    }
                                }
                                xmlBuff.append("</Att>");
                            }
                        }
                        // Privileges follow all attributes inside the same Profile element. Null
                        // name, catalog ID and description are left out, and inheritFlag is always
                        // written.
                        if (privs != null)
                        {
                            ProfilePrivilege p_priv;
                            int size = privs.size();
                            for (index = 0; index < size; index++)
                            {
                                p_priv = (ProfilePrivilege) privs
                                        .elementAt(index);
                                if (ProfileUtils.pDebug.debugEnabled()) {
                                    ProfileUtils.pDebug.message("ProfileResonse:" 
                                        + " in privs");
                                }
                                xmlBuff.append("<Priv ");
                                if (p_priv.getName() != null)
                                {
                                    xmlBuff.append(" privName=").append(QUOTE)
                                            .append(p_priv.getName()).append(
                                                    QUOTE);
                                }
                                if (p_priv.getCatalogID() != null)
                                {
                                    xmlBuff.append(" privId=").append(QUOTE)
                                            .append(p_priv.getCatalogID())
                                            .append(QUOTE);
                                }
                                if (p_priv.getDescription() != null)
                                {
                                    xmlBuff.append(" privDes=").append(QUOTE)
                                            .append(p_priv.getDescription())
                                            .append(QUOTE);
                                }
                                if (p_priv.getInheritFlag())
                                {
                                    xmlBuff.append(" inheritFlag=").append(
                                            QUOTE).append("true").append(QUOTE);
                                }
                                else
                                {
                                    xmlBuff.append(" inheritFlag=").append(
                                            QUOTE).append("false").append(QUOTE);
                                }

                                // Privilege type 0 carries a single access right, written as an
                                // empty Allow or Deny element. Any other type writes its allow and
                                // deny lists as child nodes instead, and its access right is not
                                // written.
                                if (p_priv.getType() == 0)
                                {
                                    xmlBuff.append(" privType=").append(QUOTE)
                                            .append(p_priv.getType()).append(
                                                    QUOTE).append(">");
                                    if (p_priv.getAccessRight())
                                    {
                                        xmlBuff.append("<Allow/>");
                                    }
                                    else
                                    {
                                        xmlBuff.append("<Deny/>");

                                    }
                                }
                                else
                                {
                                    xmlBuff.append(" privType=").append(QUOTE)
                                            .append(p_priv.getType()).append(
                                                    QUOTE).append(">");
                                    enumeration = p_priv.getAllowList();
                                    if (enumeration != null)
                                    {
                                        while (enumeration.hasMoreElements())
                                        {
                                            CreateXmlTree.createMultiNodes(
                                                    "Allow", enumeration,
                                                    xmlBuff);
                                        }
                                    }
                                    enumeration = p_priv.getDenyList();
                                    if (enumeration != null)
                                    {
                                        while (enumeration.hasMoreElements())
                                        {
                                            CreateXmlTree.createMultiNodes(
                                                    "Deny", enumeration, xmlBuff);
                                        }
                                    }
                                }
                                // Permissions are written for every privilege type, after the
                                // allow and deny part.
                                enumeration = p_priv.getReadPermission();
                                if (enumeration != null)
                                {
                                    while (enumeration.hasMoreElements())
                                    {
                                        xmlBuff.append(
                                                "<ReadPermission>").append(
                                                enumeration.nextElement())
                                                .append("</ReadPermission>");
                                    }
                                }
                                enumeration = p_priv.getWritePermission();
                                if (enumeration != null)
                                {
                                    while (enumeration.hasMoreElements())
                                    {
                                        xmlBuff.append(
                                                "<WritePermission>").append(
                                                enumeration.nextElement())
                                                .append("</WritePermission>");
                                    }
                                }
                                xmlBuff.append("</Priv>");
                            }
                        }
                        xmlBuff.append("</Profile>");
                    }
                }
                // Closes the Notification opened for method ID 12. The test uses the notification
                // flag, not methodID.
                if (notification)
                {
                    xmlBuff.append("</Notification>");
                }

                break;
            // Same body as method IDs 4 and 5.
            case 9:

                if (exception != null)
                {
                    xmlBuff.append("<Exception>").append(exception).append(
                            "</Exception>");
                }
                else
                {
                    if (data != null)
                    {
                        int size = data.size();
                        for (index = 0; index < size; index++)
                        {
                            xmlBuff.append("<Data>").append(
                                    (String) data.elementAt(index)).append(
                                    "</Data>");
                        }
                    }
                    else
                    {
                        xmlBuff.append("<Message>Not Found</Message>");
                    }
                }

                break;
            // These four method IDs share the body of method ID 2.
            case 1:
            case 10:
            case 11:
            case 13:
                if (exception != null)
                {
                    xmlBuff.append("<Exception>").append(exception).append(
                            "</Exception>");
                }
                else
                {
                    xmlBuff.append("<Message>").append(message).append(
                            "</Message>");
                }
                break;
            default:
                // Returns null for an unsupported method ID and discards the envelope already
                // started in the buffer.
                return null;
        }
        // Every case that breaks out of the switch reaches this line, so a non-null result always
        // has its closing envelope tag.
        xmlBuff.append("</ProfileService>");
        return xmlBuff.toString();
    }
}
