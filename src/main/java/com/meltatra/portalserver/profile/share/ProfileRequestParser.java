/*
 * Turns a profile-service XML request, already parsed into a DOM, into a ProfileRequest object.
 * parseXML walks the root and all its descendants in document order, maps each element name to a
 * token with ProfileDTDToken.findToken, and dispatches on that token. Operation elements set the
 * request's method ID, and request-level XML attributes are copied by parseXMLElements. ATT and
 * PRIV elements go to parseXMLAttribute and parseXMLPrivilege, which read the element's own XML
 * attributes first and then its child elements and text, and append one ProfileAttribute or
 * ProfilePrivilege to the request. All three helpers write into the shared profileRequest field,
 * so they rely on parseXML having created it first.
 */
package com.meltatra.portalserver.profile.share;

import com.meltatra.portalserver.profile.ProfileUtils;
import com.meltatra.portalserver.profile.impl.ProfileAttribute;
import com.meltatra.portalserver.profile.impl.ProfilePrivilege;
import com.meltatra.portalserver.util.XMLParser;
import com.sun.xml.tree.TreeWalker;
import com.sun.xml.tree.XmlDocument;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Holds the request being built in a field rather than a local, so the helper methods can reach
 * it; a later call to parseXML keeps that request until a new PROFILESERVICE element replaces it.
 */
class ProfileRequestParser extends XMLParser {

    // Profile Request built from the parsed XML data
    private ProfileRequest profileRequest = null;

    private ProfileAttribute profileAttribute = null;

    /**
     * Wraps an already parsed document; rootE names the root element and is passed unchanged to
     * the XMLParser base, as is doc.
     */
    public ProfileRequestParser(XmlDocument doc, String rootE) {
        super(doc, rootE);
    }

    /**
     * Same as the document constructor, but passes a location string to the XMLParser base to load
     * from.
     */
    public ProfileRequestParser(String url, String rootE) {
        super(url, rootE);
    }

    /**
     * Parses the XML and construct ProfileRequest Object.
     *
     * @return ProfileRequest Object
     */
    public ProfileRequest parseXML() {
        // getCurrent yields the root itself before getNext moves on through its descendants, so
        // the root element is dispatched like any other node.
        TreeWalker walker = new TreeWalker(root);
        int node_type = -1;
        boolean valFlag = false;
        boolean nameFlag = false;

        for (Node thisNode = walker.getCurrent();
                thisNode != null; thisNode = walker.getNext()) {

            String nodeName = thisNode.getNodeName();

            // Names that findToken does not know return -1 and are skipped, so unrecognised
            // elements and other nodes fall through without effect.
            if ((node_type =
                ProfileDTDToken.findToken(nodeName)) != -1) {
                switch (node_type) {

                    // The request exists only once this element has been seen. The PROFILE,
                    // PRIV, ATT, EXCEPTION and DATA cases reach code that writes profileRequest
                    // without a null check, so this element must come first in document order. A
                    // second one replaces the request built so far.
                    case ProfileDTDToken.PROFILESERVICE:
                        profileRequest = new ProfileRequest();
                        parseXMLElements((Element)thisNode);
                        break;

                    // The method ID is set only once a request exists; the element's attributes
                    // are then copied onto the request by parseXMLElements.
                    case ProfileDTDToken.GETPROFILE:
                        if (profileRequest != null)
                            profileRequest.setMethodID(ProfileRequest.GetProfile);
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.SETPROFILE:
                        if (profileRequest != null)
                            profileRequest.setMethodID(ProfileRequest.SetProfile);
                        parseXMLElements((Element)thisNode);
                        break;

                    // Unlike the other operations, this element's own attributes are not copied,
                    // so a delete request takes its profile name and flags from the attributes of
                    // other elements, such as the root or a PROFILE child.
                    case ProfileDTDToken.DELPROFILE:
                        if (profileRequest != null)
                            profileRequest.setMethodID(ProfileRequest.DelProfile);
                        break;

                    case ProfileDTDToken.ISPROFILEEXISTS:
                        if (profileRequest != null) {
                            profileRequest.setMethodID(ProfileRequest.IsProfileExists);
                        }
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.GETCHILDROLES:
                        if (profileRequest != null) {
                            profileRequest.setMethodID(ProfileRequest.GetChildRoles);
                            parseXMLElements((Element)thisNode);
                        }
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.SETPARENT:
                        if (profileRequest != null) {
                            profileRequest.setMethodID(ProfileRequest.SetParent);
                            profileRequest.setProfileName(thisNode.getNodeValue());
                        }
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.GETPARENT:
                        if (profileRequest != null) {
                            profileRequest.setMethodID(ProfileRequest.GetParent);
                        }
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.GETUSERS:
                        if (profileRequest != null) {
                            profileRequest.setMethodID(ProfileRequest.GetUsers);
                            parseXMLElements((Element)thisNode);
                        }
                        parseXMLElements((Element)thisNode);
                        break;

                    // Only the PROFILE element's attributes are read here; its ATT and PRIV
                    // children are reached later by this same walk, because the walker also
                    // descends into them.
                    case ProfileDTDToken.PROFILE:
                        parseXMLElements((Element)thisNode);
                        break;

                    // The outer walk still goes on into this element's children afterwards, but
                    // ALLOW, DENY, READPERMISSION and WRITEPERMISSION fall to the default case, so
                    // the children are consumed only by the helper.
                    case ProfileDTDToken.PRIV:
                        parseXMLPrivilege(thisNode);
                        break;

                    // As with PRIV, VALUE and the permission children reach the default case when
                    // the outer walk visits them, so only parseXMLAttribute reads their content.
                    case ProfileDTDToken.ATT:
                        parseXMLAttribute(thisNode);
                        break;

                    // EXCEPTION and DATA carry request-level attributes such as the request ID or
                    // version, and are copied the same way as the operation elements.
                    case ProfileDTDToken.EXCEPTION:
                    case ProfileDTDToken.DATA:
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.ADDPROFILELISTENER:
                        if (profileRequest != null)
                            profileRequest.setMethodID(ProfileRequest.AddProfileListener);
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.REMOVEPROFILELISTENER:
                        if (profileRequest != null)
                            profileRequest.setMethodID(ProfileRequest.RemoveProfileListener);
                        parseXMLElements((Element)thisNode);
                        break;

                    case ProfileDTDToken.TEXT: {
                            String nodeValue = thisNode.getNodeValue();
                            if (nodeValue != null) {
                                if (valFlag) {
                                    valFlag = false;
                                } else if (nameFlag) {
                                    nameFlag = false;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        // Returns null when the document holds no PROFILESERVICE element, since the field is never
        // assigned.
        return profileRequest;
    }

    /**
     * Builds one ProfileAttribute in two passes: first the ATT element's XML attributes (name,
     * flags, delete ops), then its VALUE, READPERMISSION and WRITEPERMISSION children with their
     * text. The result is appended to profileRequest.attribs, so a request must already exist.
     */
    public void parseXMLAttribute(Node attribNode) {
        ProfileAttribute attributeObj = new ProfileAttribute();
        boolean staticAttr = false;

        NamedNodeMap map = attribNode.getAttributes();

        int attribLen = map.getLength();

        for (int j = 0; j < attribLen; j++) {
            Node attribValNode = map.item(j);

            String attribName = attribValNode.getNodeName();

            int tempToken = ProfileDTDToken.findToken(attribName);

            if (tempToken != -1) {
                String attribVal = attribValNode.getNodeValue();

                if (attribVal != null) {
                    switch (tempToken) {
                        case ProfileDTDToken.ATTNAME:
                            attributeObj.setName(attribVal);
                            break;

                        // Any non-null value sets the flag, even "false". The text is not
                        // examined. The same holds for OVERRIDEFLAG and INHERITFLAG.
                        case ProfileDTDToken.REMOTEFLAG:
                            attributeObj.setRemoteFlag(true);
                            break;

                        case ProfileDTDToken.OVERRIDEFLAG:
                            attributeObj.setOverrideFlag(true);
                            break;

                        // If an element carries both OVERRIDEFLAG and INHERITFLAG, the result
                        // depends on the order the NamedNodeMap returns them, which DOM does not
                        // fix.
                        case ProfileDTDToken.INHERITFLAG: {
                                attributeObj.setOverrideFlag(false);
                                break;
                            }

                        // Only the exact, case-sensitive text "true" sets staticAttr. The flag is
                        // used after the child walk to decide whether an empty VALUE element
                        // yields no values or a single empty string.
                        case ProfileDTDToken.EMPTYFLAG:
                            staticAttr = attribVal.equals("true");
                            break;

                        case ProfileDTDToken.OP: {
                                if (ProfileUtils.pDebug.debugEnabled()) {
                                    ProfileUtils.pDebug.message(
                                        "ProfileRequestParser:the op is" +
                                        attribVal);
                                }
                                // The op value is a comma-separated list, e.g. "delrp,delval"
                                // clears the read permission and then the value; unknown entries
                                // are ignored. These clears run before the child walk, so a VALUE
                                // or permission child later in the element sets the field again.
                                StringTokenizer st = new StringTokenizer(attribVal, ",");
                                while (st.hasMoreElements()) {
                                    String opString = (String)st.nextElement();
                                    if (opString.equals("delrp")) {
                                        attributeObj.setReadPermission(null);
                                    } else if (opString.equals("delwp")) {
                                        attributeObj.setWritePermission(null);
                                    } else if (opString.equals("delval")) {
                                        if (ProfileUtils.pDebug.debugEnabled()) {
                                            ProfileUtils.pDebug.message(
                                                "the op is" + attribVal);
                                        }
                                        attributeObj.setValue(null);
                                    }
                                    if (ProfileUtils.pDebug.debugEnabled()) {
                                        ProfileUtils.pDebug.message(
                                            "ProfileRequestParser:the opString is" +
                                            opString);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } // End of for loop

        {
            // The loop starts with getNext, so the ATT element itself is not dispatched again;
            // only the nodes after it are examined.
            TreeWalker walker1 = new TreeWalker(attribNode);

            Node tempNode = null;
            boolean valFlag = false;
            boolean rpFlag = false;
            boolean wpFlag = false;
            // Each default stays null until its element is seen and is then set to "", so null
            // means the element was absent and "" means it was present, perhaps empty.
            String valDefault = null;
            String rpDefault = null;
            String wpDefault = null;
            Vector vec = new Vector();
            Vector rpVec = new Vector();
            Vector wpVec = new Vector();

            for (tempNode = walker1.getNext(); tempNode != null;
                    tempNode = walker1.getNext()) {

                String nodeName = tempNode.getNodeName();
                int tempToken = ProfileDTDToken.findToken(nodeName);

                if (tempToken != -1) {
                    switch (tempToken) {
                        // Seeing VALUE arms capture of the next text node and disarms the
                        // permission captures. If the VALUE has no text, the flag stays set and
                        // the next text node reached is taken instead, unless a permission element
                        // resets it first.
                        case ProfileDTDToken.VALUE: {
                                valDefault = "";
                                valFlag = true;
                                rpFlag = wpFlag = false;
                                break;
                            }

                        case ProfileDTDToken.TEXT: {
                                String contentStr = tempNode.getNodeValue();
                                if (ProfileUtils.pDebug.debugEnabled()) {
                                    ProfileUtils.pDebug.message(
                                        "ProfileRequestParser:content is" +
                                        contentStr);
                                }

                                // Only the first text node after each opening element is kept,
                                // because the matching flag is cleared as soon as one is stored;
                                // at most one of the three flags is set at a time.
                                if (contentStr != null) {
                                    if (valFlag) {
                                        vec.add(contentStr);
                                        valFlag = false;
                                    } else if (rpFlag) {
                                        rpVec.add(contentStr);
                                        rpFlag = false;
                                    } else if (wpFlag) {
                                        wpVec.add(contentStr);
                                        wpFlag = false;
                                    }
                                }
                                break;
                            }

                        case ProfileDTDToken.READPERMISSION: {
                                rpDefault = "";
                                rpFlag = true;
                                wpFlag = valFlag = false;
                                break;
                            }

                        case ProfileDTDToken.WRITEPERMISSION: {
                                wpDefault = "";
                                wpFlag = true;
                                rpFlag = valFlag = false;
                                break;
                            }
                        default:
                            break;
                    }
                }
            }

            // Worked cases: two VALUE elements holding "a" and "b" give the enumeration a, b. One
            // empty VALUE with EMPTYFLAG "true" gives an empty enumeration, and without it gives a
            // single "". With no VALUE element at all, setValue is not called here, so a delval
            // op's null stands.
            if (!vec.isEmpty()) {
                attributeObj.setValue(vec.elements());
            } else if (valDefault != null) {
                if (staticAttr) {
                    attributeObj.setValue(vec.elements());
                } else {
                    vec.add("");
                    attributeObj.setValue(vec.elements());
                }
            }

            // An empty READPERMISSION element yields a one-entry list holding "", while an absent
            // one leaves the read permission as the op pass left it.
            if (!rpVec.isEmpty()) {
                attributeObj.setReadPermission(rpVec.elements());
            } else if (rpDefault != null) {
                rpVec.add(rpDefault);
                attributeObj.setReadPermission(rpVec.elements());
            }

            // Write permissions follow the same rules as read permissions: collected text if any,
            // otherwise a single "" when the element was present.
            if (!wpVec.isEmpty()) {
                attributeObj.setWritePermission(wpVec.elements());
            } else if (wpDefault != null) {
                wpVec.add(wpDefault);
                attributeObj.setWritePermission(wpVec.elements());
            }
        }

        // Appends rather than replaces, so each ATT element in the request adds one entry, and
        // duplicates by name are kept as separate entries.
        profileRequest.attribs.add(attributeObj);
    }


    /**
     * Build local data structures from XML node elements,
     * related to an XML Element.
     */

    public void parseXMLElements(Element elem) {
        // Copies request-level XML attributes onto profileRequest, skipping unknown names and null
        // values. PROFILENAME, PARENT and CHILD all set the profile name, and DOM does not fix
        // attribute order, so which one wins is not defined.
        String validString = null;

        Node validNode = null;

        NamedNodeMap nMap = elem.getAttributes();

        int tokenID = -1;

        String nodeName = null;

        int attribLen = nMap.getLength();

        // Iterates the XML attributes of this one element only; nested elements are handled when
        // the outer walk reaches them.
        for (int i = 0; i < attribLen; i++) {
            validNode = nMap.item(i);

            nodeName = validNode.getNodeName();

            tokenID = ProfileDTDToken.findToken(nodeName);

            if (tokenID != -1) {
                validString = validNode.getNodeValue();
                if (validString != null) {
                    switch (tokenID) {

                        case ProfileDTDToken.LISTENERURL: {
                                profileRequest.setListenerURL(validString);
                                break;
                            }

                        case ProfileDTDToken.REQID: {
                                profileRequest.setRequestID(validString);
                                break;
                            }

                        case ProfileDTDToken.VER: {
                                profileRequest.setRequestVersion(validString);
                                break;
                            }

                        case ProfileDTDToken.PROFILENAME: {
                                profileRequest.setProfileName(validString);
                                break;
                            }

                        case ProfileDTDToken.PROFILETYPE: {
                                // A value that is not a decimal integer makes parseInt throw
                                // NumberFormatException. It is not caught here, so it leaves
                                // parseXML; "2" gives type 2.
                                int type = Integer.parseInt(validString);
                                profileRequest.setProfileType(type);
                                break;
                            }

                        case ProfileDTDToken.PARENT: {
                                profileRequest.setProfileName(validString);
                                break;
                            }

                        case ProfileDTDToken.CHILD: {
                                profileRequest.setProfileName(validString);
                                break;
                            }

                        case ProfileDTDToken.WILDCHAR: {
                                profileRequest.setWildchar(validString);
                                break;
                            }

                        // Only the exact text "true" sets the flag; "TRUE", "yes" or "1" all give
                        // false. SEARCH, USERCOUNT and FORCE follow the same rule.
                        case ProfileDTDToken.CREATE: {
                                profileRequest.setCreateFlag(
                                    validString.equals("true"));
                                break;
                            }

                        // Same comparison as CREATE written as an if/else; any value other than
                        // "true" sets the admin flag to false rather than leaving it unchanged.
                        case ProfileDTDToken.ADMIN: {
                                if (validString.equals("true")) {
                                    profileRequest.setAdminFlag(true);
                                } else {
                                    profileRequest.setAdminFlag(false);
                                }
                                break;
                            }

                        case ProfileDTDToken.DOMAIN: {
                                profileRequest.setDomainName(validString);
                                break;
                            }
                        case ProfileDTDToken.SEARCH: {
                                profileRequest.setSearchFlag(
                                    validString.equals("true"));
                                break;
                            }
                        case ProfileDTDToken.USERCOUNT: {
                                profileRequest.setUserCountFlag(
                                    validString.equals("true"));
                                break;
                            }
                        case ProfileDTDToken.FORCE: {
                                profileRequest.setForceFlag(
                                    validString.equals("true"));
                                break;
                            }
                        default:
                            break;
                    } // End of Switch
                }
            }
        } // End of for Loop
    }

    /**
     * Builds one ProfilePrivilege from a PRIV element, with the same two passes as
     * parseXMLAttribute: the element's own attributes first, then its ALLOW, DENY, READPERMISSION
     * and WRITEPERMISSION children. The result is appended to profileRequest.privs.
     */
    public void parseXMLPrivilege(Node privNode) {
        boolean allowFlag = false;
        boolean denyFlag = false;
        boolean rpFlag = false;
        boolean wpFlag = false;

        ProfilePrivilege priv = new ProfilePrivilege();
        String allowDefault = null;
        String denyDefault = null;
        String rpDefault = null;
        String wpDefault = null;

        Vector allowVec = new Vector();
        Vector denyVec = new Vector();
        Vector rpVec = new Vector();
        Vector wpVec = new Vector();

        NamedNodeMap nMap = privNode.getAttributes();

        int tokenID = -1;

        String nodeName = null;

        Node privvalueNode = null;

        int attribLen = nMap.getLength();

        for (int i = 0; i < attribLen; i++) {
            privvalueNode = nMap.item(i);

            nodeName = privvalueNode.getNodeName();

            tokenID = ProfileDTDToken.findToken(nodeName);
            if (tokenID != -1) {
                String privvalueString = privvalueNode.getNodeValue();
                
                if (privvalueString != null) {
                    switch (tokenID) {

                        case ProfileDTDToken.PRIVNAME:

                            priv.setName(privvalueString);
                            break;

                        case ProfileDTDToken.PRIVTYPE:

                            // 0 marks a boolean privilege, 1 any other type
                            if (privvalueString.equals("boolean")) {
                                priv.setType(0);
                            } else {
                                priv.setType(1);
                            }
                            break;

                        // Comma-separated delete ops, e.g. "delal,delar" clears the allow list,
                        // marks the access right for deletion and sets it to false. Unknown
                        // entries are ignored, and later child elements may set the cleared lists
                        // again.
                        case ProfileDTDToken.OP: {

                                StringTokenizer st = new StringTokenizer(privvalueString, ",");
                                while (st.hasMoreElements()) {
                                    String opString = (String)st.nextElement();

                                    if (opString.equals("delrp")) {
                                        priv.setReadPermission(null);
                                    } else if (opString.equals("delwp")) {
                                        priv.setWritePermission(null);
                                    } else if (opString.equals("delal")) {
                                        priv.setAllowList(null);
                                    } else if (opString.equals("deldl")) {
                                        priv.setDenyList(null);
                                    } else if (opString.equals("delar")) {
                                        priv.setDelAccessRight();
                                        priv.setAccessRight(false);
                                    }
                                }
                                if (ProfileUtils.pDebug.debugEnabled()) {
                                    ProfileUtils.pDebug.message(
                                        "ProfileRequestParser:the op is" +
                                        privvalueString);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }

        {
            // The attribute loop has finished before this walk starts, so PRIVTYPE is already
            // applied when ALLOW and DENY check getType, whatever order the XML attributes appear
            // in.
            TreeWalker walker1 = new TreeWalker(privNode);

            Node tempNode = null;

            for (tempNode = walker1.getNext(); tempNode != null;
                    tempNode = walker1.getNext()) {

                String nodeName1 = tempNode.getNodeName();

                int tempToken = ProfileDTDToken.findToken(nodeName1);

                if (tempToken != -1) {
                    switch (tempToken) {

                        // For a boolean privilege (type 0) the element itself sets the access
                        // right, and allowDefault stays null, so an empty ALLOW adds no list.
                        // allowFlag is still raised, so any text inside still lands in the allow
                        // list. With both ALLOW and DENY, the last in document order decides the
                        // access right.
                        case ProfileDTDToken.ALLOW: {
                                allowFlag = true;
                                denyFlag = rpFlag = wpFlag = false;
                                if (priv.getType() == 0) {
                                    priv.setAccessRight(true);
                                } else {
                                    allowDefault = "";
                                }
                                break;
                            }

                        // Mirrors ALLOW: a boolean privilege gets its access right set to false,
                        // while any other type records that a deny list element was present.
                        case ProfileDTDToken.DENY: {
                                denyFlag = true;
                                rpFlag = wpFlag = allowFlag = false;
                                if (priv.getType() == 0) {
                                    priv.setAccessRight(false);
                                } else {
                                    denyDefault = "";
                                }
                                break;
                            }

                        case ProfileDTDToken.READPERMISSION: {
                                rpDefault = "";
                                rpFlag = true;
                                allowFlag = denyFlag = wpFlag = false;
                                break;
                            }

                        case ProfileDTDToken.WRITEPERMISSION: {
                                wpDefault = "";
                                wpFlag = true;
                                allowFlag = denyFlag = rpFlag = false;
                                break;
                            }

                        // Each element clears the other three flags, so at most one is set and the
                        // order of the checks below does not change which list receives the text.
                        case ProfileDTDToken.TEXT: {
                                String contentStrCDATA =
                                    tempNode.getNodeValue();

                                if (ProfileUtils.pDebug.debugEnabled()) {
                                    ProfileUtils.pDebug.message(
                                        "ProfileRequestParser:content is" +
                                        contentStrCDATA);
                                }

                                if (contentStrCDATA != null) {
                                    if (allowFlag) {
                                        allowVec.add(contentStrCDATA);
                                        allowFlag = false;
                                    }
                                    else if (denyFlag) {
                                        denyVec.add(contentStrCDATA);
                                        denyFlag = false;
                                    }
                                    else if (wpFlag) {
                                        wpVec.add(contentStrCDATA);
                                        wpFlag = false;
                                    }
                                    else if (rpFlag) {
                                        rpVec.add(contentStrCDATA);
                                        rpFlag = false;
                                    }
                                }
                                break;
                            }

                        default:
                            break;
                    }
                }
            } // End of For Loop
        }

        // The same fallback as for attributes: collected text if any, otherwise a single "" when
        // the element appeared. A missing element leaves the list as the op pass left it.
        if (!allowVec.isEmpty()) {
            priv.setAllowList(allowVec.elements());
        } else if (allowDefault != null) {
            allowVec.add(allowDefault);
            priv.setAllowList(allowVec.elements());
        }

        if (!denyVec.isEmpty()) {
            priv.setDenyList(denyVec.elements());
        } else if (denyDefault != null) {
            denyVec.add(denyDefault);
            priv.setDenyList(denyVec.elements());
        }

        if (!rpVec.isEmpty()) {
            priv.setReadPermission(rpVec.elements());
        } else if (rpDefault != null) {
            rpVec.add(rpDefault);
            priv.setReadPermission(rpVec.elements());
        }

        if (!wpVec.isEmpty()) {
            priv.setWritePermission(wpVec.elements());
        } else if (wpDefault != null) {
            wpVec.add(wpDefault);
            priv.setWritePermission(wpVec.elements());
        }
        // Appends to the request's privilege list, which fails if no PROFILESERVICE element
        // created the request earlier in the walk.
        profileRequest.privs.add(priv);
    }
}
