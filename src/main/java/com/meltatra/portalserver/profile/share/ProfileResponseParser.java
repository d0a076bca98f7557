/*
 * Rebuilds a ProfileResponse from profile service XML. parseXML walks the whole parsed tree once
 * and creates the response at the PROFILESERVICE element. It then dispatches each element whose
 * name ProfileDTDToken.findToken knows. parseXMLElements copies the XML attributes of the
 * envelope-like elements onto the response. parseXMLAttribute and parseXMLPrivilege each read one
 * Att or Priv element in full and append the result to the response's attribs or privs. All
 * helpers write into the shared profileResponse field, so they only work during a parseXML call,
 * after that element has been met.
 */
package com.meltatra.portalserver.profile.share;

import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.util.XMLParser;
import com.sun.xml.tree.TreeWalker;
import com.sun.xml.tree.XmlDocument;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * root, which parseXML walks, is not declared here and so comes from XMLParser; both constructors
 * leave the parsing of the input to that superclass.
 */
class ProfileResponseParser extends XMLParser
{
    /**
     * Created at each PROFILESERVICE element and returned by parseXML. Every helper writes into
     * it, so it must be set before any of them runs.
     */
    private ProfileResponse  profileResponse  = null;
    /**
     * The attribute being built by the current parseXMLAttribute call; each call replaces it with
     * a new object.
     */
    private ProfileAttribute profileAttribute = null;

    public ProfileResponseParser(XmlDocument xml, String dtd)
    {
        //created from xml dom
        super(xml, dtd);
    }

    /**
     * The DTD string goes to XMLParser unchanged; ProfileResponse.parseXML passes null.
     */
    public ProfileResponseParser(String xmlString, String dtd)
    {
        //created from xml string
        super(xmlString, dtd);
    }

    /**
     * Walks the whole document in order. Element tokens set a flag naming where the next text
     * belongs. The first non-null text node then fills that slot and clears the flag, so further
     * text under the same element is ignored. If more than one flag is pending, data wins over
     * exception, and exception wins over message. Every case below assumes the PROFILESERVICE
     * element came first, since that is where profileResponse is created.
     */
    public ProfileResponse parseXML()
    {
        // The walk starts at root itself, so a PROFILESERVICE root element is the first node
        // handled.
        TreeWalker tw = new TreeWalker(root);
        boolean gotData = false;
        boolean gotException = false;
        boolean gotMessage = false;

        Node node = tw.getCurrent();
        while (node != null)
        {

            int type = -1;

            // Names without a token are skipped. Recognised names inside Att and Priv, such as
            // those for Value or Allow, are visited again by this walk after the helper has read
            // them, and they fall to the default case.
            if ((type = ProfileDTDToken.findToken(node.getNodeName())) != -1)
            {
                switch (type)
                {
                    case ProfileDTDToken.PROFILESERVICE:
                    {
                        // A second PROFILESERVICE element replaces the response, dropping
                        // everything read before it.
                        profileResponse = new ProfileResponse();
                        parseXMLElements((Element) node);
                        break;
                    }
                    // Needs profileResponse to exist already. When the response is serialized
                    // again, the flag adds profileName to the Profile element and closes the
                    // Notification element.
                    case ProfileDTDToken.NOTIFICATION:
                    {
                        profileResponse.setNotificationFlag(true);
                        parseXMLElements((Element) node);
                        break;
                    }
                    // Only the Profile element's own XML attributes, such as the profile name, are
                    // read here; its Att and Priv children are handled when the walk reaches them.
                    case ProfileDTDToken.PROFILE:
                    {
                        parseXMLElements((Element) node);
                        break;
                    }
                    case ProfileDTDToken.MESSAGE:
                    {
                        gotMessage = true;
                        parseXMLElements((Element) node);
                        break;
                    }
                    case ProfileDTDToken.EXCEPTION:
                    {
                        gotException = true;
                        parseXMLElements((Element) node);
                        break;
                    }
                    case ProfileDTDToken.DATA:
                    {
                        gotData = true;
                        parseXMLElements((Element) node);
                        break;
                    }
                    // The helper walks the Att subtree on its own, and this walk still descends
                    // into the same children afterwards.
                    case ProfileDTDToken.ATT:
                    {
                        parseXMLAttribute(node);
                        break;
                    }
                    case ProfileDTDToken.PRIV:
                    {
                        parseXMLPrivilege(node);
                        break;
                    }
                    // Text inside Att and Priv children also passes through here. It is stored
                    // only if a data, exception or message flag is still pending.
                    case ProfileDTDToken.TEXT:
                    {
                        String value = null;
                        if ((value = node.getNodeValue()) != null)
                        {
                            if (gotData)
                            {
                                profileResponse.data.add(value);
                                gotData = false;
                            }
                            else if (gotException)
                            {
                                profileResponse.setException(value);
                                gotException = false;
                            }
                            else if (gotMessage)
                            {
                                profileResponse.setMessage(value);
                                gotMessage = false;
                            }
                        }

                        break;
                    }
                    default:
                        break;
                }
            }
            node = tw.getNext();
        }
        return profileResponse;
    }

    /**
     * Reads one Att element in two passes: first its XML attributes, then its subtree for value,
     * choice and permission text. The result is appended to profileResponse.attribs.
     */
    public void parseXMLAttribute(Node node)
    {
        Node subNode;
        int type = -1;
        int len;
        NamedNodeMap nodeMap;
        String tempValue = null;
        // emptyFlag is not stored on the attribute. It only decides below whether an empty Value
        // element means no value or one empty value.
        boolean emptyFlag = false;

        profileAttribute = new ProfileAttribute();
        nodeMap = node.getAttributes();

        len = nodeMap.getLength();

        for (int i = 0; i < len; i++)
        {
            tempValue = null;
            subNode = nodeMap.item(i);

            if ((type = ProfileDTDToken.findToken(subNode.getNodeName())) != -1
                    && (tempValue = subNode.getNodeValue()) != null)
            {

                switch (type)
                {
                    case ProfileDTDToken.ATTNAME:
                    {
                        profileAttribute.setName(tempValue);
                        break;
                    }
                    case ProfileDTDToken.ATTTYPE:
                    {
                        profileAttribute.setType(tempValue);
                        break;
                    }
                    case ProfileDTDToken.ATTID:
                    {
                        profileAttribute.setCatalogID(tempValue);
                        break;
                    }
                    case ProfileDTDToken.ATTDES:
                    {
                        profileAttribute.setDescription(tempValue);
                        break;
                    }
                    case ProfileDTDToken.INHERITFLAG:
                    {
                        // Only the exact text "true" sets a flag; "TRUE", "yes" or any other text
                        // sets it false. The same rule holds for the override, remote and empty
                        // flags.
                        if (tempValue.equals("true"))
                        {
                            profileAttribute.setInheritFlag(true);
                        }
                        else
                        {
                            profileAttribute.setInheritFlag(false);
                        }
                        break;
                    }
                    case ProfileDTDToken.OVERRIDEFLAG:
                    {
                        if (tempValue.equals("true"))
                        {
                            profileAttribute.setOverrideFlag(true);
                        }
                        else
                        {
                            profileAttribute.setOverrideFlag(false);
                        }
                        break;
                    }
                    case ProfileDTDToken.REMOTEFLAG:
                    {
                        if (tempValue.equals("true"))
                        {
                            profileAttribute.setRemoteFlag(true);
                        }
                        else
                        {
                            profileAttribute.setRemoteFlag(false);
                        }
                        break;
                    }
                    case ProfileDTDToken.EMPTYFLAG:
                    { // emptyFlag
                        if (tempValue.equals("true"))
                        {
                            emptyFlag = true;
                        }
                        else
                        {
                            emptyFlag = false;
                        }
                        break;
                    }
                }
            }
        }

        // Reading starts with getNext, so the Att element itself is skipped and only its
        // descendants are read.
        TreeWalker tw = new TreeWalker(node);
        subNode = tw.getNext();

        boolean gotChoice = false;
        boolean gotRead = false;
        boolean gotWrite = false;
        boolean gotAtt = false;
        String profileValue = null;
        type = -1;
        Vector allValues = new Vector();
        Vector readValues = new Vector();
        Vector writeValues = new Vector();
        Vector vlist = new Vector();
        // Each element start sets only its own flag and clears the others, so a text node goes to
        // the nearest preceding Value, Choice or permission element. A flag is cleared once its
        // text is taken, so later text under the same element is dropped.
        while (subNode != null)
        {

            if ((type = ProfileDTDToken.findToken(subNode.getNodeName())) != -1)
            {

                switch (type)
                {

                    case ProfileDTDToken.VALUE:
                    {
                        // profileValue only records that a Value element appeared; no text is ever
                        // stored in it.
                        profileValue = "";
                        gotAtt = true;
                        gotChoice = false;
                        gotRead = false;
                        gotWrite = false;
                        break;
                    }
                    case ProfileDTDToken.CHOICE:
                    {
                        gotChoice = true;
                        gotAtt = false;
                        gotRead = false;
                        gotWrite = false;
                        break;
                    }
                    case ProfileDTDToken.READPERMISSION:
                    {
                        gotRead = true;
                        gotAtt = false;
                        gotChoice = false;
                        gotWrite = false;
                        break;
                    }
                    case ProfileDTDToken.WRITEPERMISSION:
                    {
                        gotWrite = true;
                        gotAtt = false;
                        gotRead = false;
                        gotChoice = false;
                        break;
                    }
                    case ProfileDTDToken.TEXT:
                    {
                        String value = null;
                        if ((value = subNode.getNodeValue()) != null)
                        {

                            if (gotAtt)
                            {
                                allValues.add(value);
                                gotAtt = false;
                            }
                            else if (gotRead)
                            {
                                readValues.add(value);
                                gotRead = false;
                            }
                            else if (gotWrite)
                            {
                                writeValues.add(value);
                                gotWrite = false;
                            }
                            else if (gotChoice)
                            {
                                vlist.add(value);
                                gotChoice = false;
                            }
                        }
                        break;
                    }
                }
            }
            subNode = tw.getNext();
        }

        // Value elements with text give those texts in order. Value elements without text give an
        // empty enumeration when emptyFlag is "true", else a single "" value. With no Value
        // element the attribute's value is left unset.
        if (!allValues.isEmpty())
        {
            profileAttribute.setValue(allValues.elements());
        }
        else
        {
            if (profileValue != null)
            {
                if (emptyFlag)
                {
                    profileAttribute.setValue(allValues.elements());
                }
                else
                {
                    allValues.add("");
                    profileAttribute.setValue(allValues.elements());
                }
            }
        }

        // Empty lists leave permissions and choices unset rather than set to empty enumerations.
        if (!readValues.isEmpty())
        {
            profileAttribute.setReadPermission(readValues.elements());
        }
        if (!writeValues.isEmpty())
        {
            profileAttribute.setWritePermission(writeValues.elements());
        }
        if (!vlist.isEmpty())
        {
            profileAttribute.setChoices(vlist.elements());
        }

        // Relies on profileResponse having been created by an earlier PROFILESERVICE element.
        profileResponse.attribs.add(profileAttribute);
    }

    /**
     * Copies the known XML attributes of the current element onto profileResponse; unknown names
     * and null values are skipped. The values for NOTITYPE and NOTITIME are parsed as int and
     * long. Non-numeric text throws NumberFormatException, which reaches the caller of parseXML.
     */
    public void parseXMLElements(Element element)
    {
        String sname = null;
        String svalue = null;
        int type = -1;
        int len;
        NamedNodeMap nodeMap;
        nodeMap = element.getAttributes();

        len = nodeMap.getLength();
        for (int i = 0; i < len; i++)
        {
            sname = null;
            svalue = null;
            Node subNode = nodeMap.item(i);
            sname = subNode.getNodeName();
            // Known tokens that the switch does not list, such as those of Att attributes, are
            // ignored here as well.
            if ((type = ProfileDTDToken.findToken(sname)) != -1
                    && (svalue = subNode.getNodeValue()) != null)
            {

                switch (type)
                {
                    // These elements all share one response, so when the same attribute appears on
                    // several of them, the last one read overwrites the field.
                    case ProfileDTDToken.PROFILENAME:
                    {
                        profileResponse.setProfileName(svalue);
                        break;
                    }
                    case ProfileDTDToken.REQID:
                    {
                        profileResponse.setRequestID(svalue);
                        break;
                    }
                    case ProfileDTDToken.NOTITYPE:
                    {
                        profileResponse.setType(Integer.parseInt(svalue));
                        break;
                    }
                    case ProfileDTDToken.NOTITIME:
                    {
                        profileResponse.setTime(Long.parseLong(svalue));
                        break;
                    }
                    case ProfileDTDToken.SESSIONID:
                    {
                        profileResponse.setSessionID(svalue);
                        break;
                    }
                    case ProfileDTDToken.VER:
                    {
                        profileResponse.setResponseVersion(svalue);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads one privilege element and appends it to profileResponse.privs. The value for PRIVTYPE
     * goes through Integer.parseInt, so non-numeric text throws NumberFormatException.
     */
    public void parseXMLPrivilege(Node node)
    {
        Node subNode;
        int type = -1;
        int len;
        NamedNodeMap nodeMap;
        String tempValue = null;

        ProfilePrivilege profilePrivilege = new ProfilePrivilege();
        nodeMap = node.getAttributes();

        len = nodeMap.getLength();

        // As in parseXMLAttribute, an XML attribute with an unknown name or a null value is
        // skipped, and only the exact text "true" sets inheritFlag.
        for (int i = 0; i < len; i++)
        {
            subNode = nodeMap.item(i);

            if ((type = ProfileDTDToken.findToken(subNode.getNodeName())) != -1
                    && (tempValue = subNode.getNodeValue()) != null)
            {
                switch (type)
                {
                    case ProfileDTDToken.PRIVNAME:
                    {
                        profilePrivilege.setName(tempValue);
                        break;
                    }
                    case ProfileDTDToken.PRIVID:
                    {
                        profilePrivilege.setCatalogID(tempValue);
                        break;
                    }
                    case ProfileDTDToken.PRIVDES:
                    {
                        profilePrivilege.setDescription(tempValue);
                        break;
                    }
                    case ProfileDTDToken.PRIVTYPE:
                    {
                        profilePrivilege.setType(Integer.parseInt(tempValue));
                        break;
                    }
                    case ProfileDTDToken.INHERITFLAG:
                    {
                        if (tempValue.equals("true"))
                        {
                            profilePrivilege.setInheritFlag(true);
                        }
                        else
                        {
                            profilePrivilege.setInheritFlag(false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        type = -1;

        // Same flag scheme as parseXMLAttribute: reading starts below the Priv element, each
        // element start clears the other flags, and a flag is cleared once its text is taken.
        TreeWalker tw = new TreeWalker(node);
        boolean gotAlist = false;
        boolean gotDlist = false;
        boolean gotRead = false;
        boolean gotWrite = false;

        Vector alist = new Vector();
        Vector dlist = new Vector();
        Vector rlist = new Vector();
        Vector wlist = new Vector();

        subNode = tw.getNext();
        while (subNode != null)
        {

            if ((type = ProfileDTDToken.findToken(subNode.getNodeName())) != -1)
            {

                switch (type)
                {

                    // Allow and Deny elements also set the access right, so for a type 0 privilege
                    // written as an empty Allow or Deny element the last one met decides it. The
                    // allow and deny lists grow only when such an element has text.
                    case ProfileDTDToken.ALLOW:
                    {
                        gotAlist = true;
                        profilePrivilege.setAccessRight(true);
                        gotDlist = false;
                        gotRead = false;
                        gotWrite = false;
                        break;
                    }
                    case ProfileDTDToken.DENY:
                    {
                        gotDlist = true;
                        profilePrivilege.setAccessRight(false);
                        gotAlist = false;
                        gotRead = false;
                        gotWrite = false;
                        break;
                    }
                    case ProfileDTDToken.READPERMISSION:
                    {
                        gotRead = true;
                        gotAlist = false;
                        gotDlist = false;
                        gotWrite = false;
                        break;
                    }
                    case ProfileDTDToken.WRITEPERMISSION:
                    {
                        gotWrite = true;
                        gotAlist = false;
                        gotRead = false;
                        gotDlist = false;
                        break;
                    }
                    case ProfileDTDToken.TEXT:
                    {
                        String value = null;
                        if ((value = subNode.getNodeValue()) != null)
                        {

                            if (gotAlist)
                            {
                                alist.add(value);
                                gotAlist = false;
                            }
                            else if (gotDlist)
                            {
                                dlist.add(value);
                                gotDlist = false;
                            }
                            else if (gotRead)
                            {
                                rlist.add(value);
                                gotRead = false;
                            }
                            else if (gotWrite)
                            {
                                wlist.add(value);
                                gotWrite = false;
                            }
                        }
                        break;
                    }
                }
            }
            subNode = tw.getNext();
        }
        // Lists stay unset when empty, so an empty Allow or Deny element changes only the access
        // right.
        if (!alist.isEmpty())
        {
            profilePrivilege.setAllowList(alist.elements());
        }
        if (!dlist.isEmpty())
        {
            profilePrivilege.setDenyList(dlist.elements());
        }
        if (!rlist.isEmpty())
        {
            profilePrivilege.setReadPermission(rlist.elements());
        }
        if (!wlist.isEmpty())
        {
            profilePrivilege.setWritePermission(wlist.elements());
        }

        // Privileges are appended in the order their Priv elements appear in the document.
        profileResponse.privs.add(profilePrivilege);
    }
}
