/*
 * Rewrites HTML, JavaScript, CSS and XML response bodies so that the URLs inside them are resolved
 * and, when the request has a gateway host, prefixed with a gateway address built from the
 * EProxyProtocol and EProxyPort settings. The Response variant of translateSB reads the body,
 * finds a charset and dispatches on Content-Type to parseJS, parseCSS, parseXML or
 * MytranslateHTML. The HTML path splits the page into text and tag segments, hands attribute lists
 * to parseTag and buffered script, style and xml blocks to the other parsers, while URL rewriting
 * itself is done by translateURL. All configuration lives in static fields filled once by the
 * static initializer; per-page state such as the current form, applet and select names travels in
 * local buffers. When the output calls the injected helper functions, their script is inserted
 * after the head or html start tag.
 */
package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gateway.javascript.JavaScriptException;
import com.meltatra.portalserver.gateway.javascript.Parser;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.parser.GenericNode;
import com.meltatra.portalserver.parser.WebtopParser;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds no instance fields: the rule lists, tag sets and gateway settings are static and set once
 * by the static initializer, and each translation keeps its per-page state in local buffers passed
 * between methods.
 */
public class HTMLTranslator                                                     
implements Translater
{

    /**
     * Package-private, so instances are created only from within this package.
     */
    HTMLTranslator() {
    }

    /**
     * Translates a whole HTML page in one pass. The loop alternates between a text segment up to
     * the next '<' and a tag segment up to the next '>', emitting each delimiter on the following
     * iteration. Text inside script, xml and style blocks is collected in its own buffer and
     * handed to parseJS, parseXML or parseCSS when the matching closing tag appears; tags with
     * attributes go to parseTag. After the loop, leftover buffers are appended and, when helper
     * calls occur, the helper script is inserted.
     */
    private StringBuffer MytranslateHTML(String strHTML, Request request)
    {
        int iHTMLLength = strHTML.length();
        int iCurrentPos = 0;
        int iCurrentEndPos = 0;
        // getContentString chooses which delimiter the next segment ends at; breakL and breakR
        // make the next iteration emit that '<' or '>' and step past it. For "ab<p>c" the segments
        // are "ab", '<', "p", '>', "c".
        boolean getContentString = true;
        boolean breakL = false;
        boolean breakR = false;
        StringBuffer sb = new StringBuffer();
        boolean getTagName = false;
        // scriptbf, cssbf and xmlbf hold the raw text of an open block, delimiters included. The
        // '<' and '>' emitted by breakL and breakR go to the first active buffer in the order
        // script, xml, style, and otherwise to the output.
        StringBuffer scriptbf = new StringBuffer();
        StringBuffer cssbf = new StringBuffer();
        StringBuffer footerbf = new StringBuffer();
        StringBuffer xmlbf = new StringBuffer();
        // appletbf, formbf and selectbf carry the applet code or object classid, the current form
        // name and the current select name across parseTag calls, so the value attribute of a
        // later param, input or option tag can be matched against the configured rules.
        StringBuffer appletbf = new StringBuffer();
        StringBuffer formbf = new StringBuffer();
        StringBuffer selectbf = new StringBuffer();
        boolean getScript = false;
        boolean getCSS = false;
        // hasSPAN is set by a span start tag outside an xml block and sends only the next text
        // segment through parseSPAN.
        boolean hasSPAN = false;
        boolean getXML = false;
        // neediplanet records a script tag whose text contains "src" in any case; it forces the
        // helper script to be inserted even when no helper call appears in the output.
        boolean neediplanet = false;
        while(iCurrentPos < iHTMLLength) {
            // iCurrentPos sits on the '<' that ended the last text segment; stepping past it and
            // setting getTagName makes the next segment a tag body.
            if(breakL) {
                breakL = false;
                iCurrentPos++;
                getTagName = true;
                if(getScript)
                    scriptbf.append("<");
                else
                if(getXML)
                    xmlbf.append("<");
                else
                if(getCSS)
                    cssbf.append("<");
                else
                    sb.append("<");
                continue;
            }
            if(breakR) {
                breakR = false;
                iCurrentPos++;
                getTagName = false;
                if(getScript)
                    scriptbf.append(">");
                else
                if(getXML)
                    xmlbf.append(">");
                else
                if(getCSS)
                    cssbf.append(">");
                else
                    sb.append(">");
                continue;
            }
            String str;
            if(getContentString) {
                iCurrentEndPos = strHTML.indexOf('<', iCurrentPos);
                // Without a further '<' the rest of the input is the last segment; iCurrentPos
                // reaches the end, so the loop exits before breakL could emit a '<' that is not
                // there.
                if(iCurrentEndPos == -1) {
                    iCurrentEndPos = iHTMLLength;
                    str = strHTML.substring(iCurrentPos);
                    iCurrentPos = iCurrentEndPos;
                } else {
                    str = strHTML.substring(iCurrentPos, iCurrentEndPos);
                    iCurrentPos = iCurrentEndPos;
                }
                breakL = true;
                getContentString = false;
            } else {
                iCurrentEndPos = strHTML.indexOf('>', iCurrentPos);
                // A tag left open at the end of input becomes the final segment, and no '>' is
                // added after it.
                if(iCurrentEndPos == -1) {
                    iCurrentEndPos = iHTMLLength;
                    str = strHTML.substring(iCurrentPos);
                    iCurrentPos = iCurrentEndPos;
                } else {
                    str = strHTML.substring(iCurrentPos, iCurrentEndPos);
                    iCurrentPos = iCurrentEndPos;
                }
                breakR = true;
                getContentString = true;
            }
            if(str == null)
                continue;
            // Whitespace-only segments are passed to the active buffer and skip the tag checks
            // below, so they never open or close a block.
            if(str.trim().length() == 0) {
                if(getScript)
                    scriptbf.append(str);
                else
                if(getXML)
                    xmlbf.append(str);
                else
                if(getCSS)
                    cssbf.append(str);
                else
                    sb.append(str);
                continue;
            }
            if(getTagName) {
                if(getXML) {
                    // As in the script branch below, the part of the segment up to its last '<' is
                    // block text and only the rest is checked for the closing "/xml".
                    int i_endslash = str.lastIndexOf('<');
                    String strRealEndSlash = "";
                    if(i_endslash != -1) {
                        strRealEndSlash = str.substring(i_endslash + 1);
                        xmlbf.append(str.substring(0, i_endslash + 1));
                    } else {
                        strRealEndSlash = str;
                    }
                    if(strRealEndSlash.trim().equalsIgnoreCase("/xml")) {
                        getXML = false;
                        // The buffer starts with the '>' of the opening tag and ends with the '<'
                        // of the closing one, because breakR and breakL wrote them while the mode
                        // was on; cutting the first and last character leaves the body. For
                        // "<xml>a</xml>" the buffer is ">a<" and the body "a".
                        String rawcode = xmlbf.toString().trim();
                        String newrawcode = rawcode.substring(1, rawcode.length() - 1);
                        // The '>' of the opening tag is written here, since breakR sent it into
                        // the block buffer.
                        sb.append(">");
                        if(newrawcode.trim().startsWith("<!--")) {
                            int endcommenetindex = newrawcode.lastIndexOf("//");
                            if(endcommenetindex != -1)
                                sb.append((new StringBuffer(String.valueOf(parseXML(newrawcode.substring(0, endcommenetindex), request)))).append(newrawcode.substring(endcommenetindex)).toString());
                            else
                                sb.append(parseXML(newrawcode, request));
                        } else {
                            sb.append(parseXML(newrawcode, request));
                        }
                        // Only "<" and the closing tag name are written; the closing '>' follows
                        // on the next iteration through breakR, which now finds the mode off.
                        sb.append("<").append(strRealEndSlash);
                        xmlbf.setLength(0);
                    } else {
                        // Not the closing tag: the whole tag text joins the block, after the '<'
                        // that breakL already added.
                        xmlbf.append(strRealEndSlash);
                    }
                } else
                if(getScript) {
                    // A tag segment can hold a '<' from the block's own text. For
                    // "if(a<b){}</script>" the text segment is "if(a", then the tag segment
                    // "b){}</script"; its part "b){}<" joins the buffer and only "/script" is
                    // tested as the closing tag.
                    int i_endslash = str.lastIndexOf('<');
                    String strRealEndSlash = "";
                    if(i_endslash != -1) {
                        strRealEndSlash = str.substring(i_endslash + 1);
                        scriptbf.append(str.substring(0, i_endslash + 1));
                    } else {
                        strRealEndSlash = str;
                    }
                    if(strRealEndSlash.trim().equalsIgnoreCase("/script")) {
                        getScript = false;
                        String rawcode = scriptbf.toString().trim();
                        String newrawcode = rawcode.substring(1, rawcode.length() - 1);
                        sb.append(">");
                        // A body wrapped in an HTML comment is split at the last "//-->", else
                        // "-->", else "//". Only the part before the split is translated; the
                        // marker and what follows are copied verbatim. XML bodies look only for
                        // "//", and style bodies only for "-->".
                        if(newrawcode.trim().startsWith("<!--")) {
                            int endcommenetindex = newrawcode.lastIndexOf("//-->");
                            if(endcommenetindex < 0)
                                endcommenetindex = newrawcode.lastIndexOf("-->");
                            if(endcommenetindex < 0)
                                endcommenetindex = newrawcode.lastIndexOf("//");
                            if(endcommenetindex != -1)
                                sb.append((new StringBuffer(String.valueOf(parseJS(newrawcode.substring(0, endcommenetindex), request)))).append(newrawcode.substring(endcommenetindex)).toString());
                            else
                                sb.append(parseJS(newrawcode, request));
                        } else {
                            sb.append(parseJS(newrawcode, request));
                        }
                        sb.append("<").append(strRealEndSlash);
                        scriptbf.setLength(0);
                    } else {
                        scriptbf.append(strRealEndSlash);
                    }
                } else
                if(getCSS) {
                    int i_endslash = str.lastIndexOf('<');
                    String strRealEndSlash = "";
                    if(i_endslash != -1) {
                        strRealEndSlash = str.substring(i_endslash + 1);
                        cssbf.append(str.substring(0, i_endslash + 1));
                    } else {
                        strRealEndSlash = str;
                    }
                    if(strRealEndSlash.trim().equalsIgnoreCase("/style")) {
                        getCSS = false;
                        String rawcode = cssbf.toString().trim();
                        String newrawcode = rawcode.substring(1, rawcode.length() - 1);
                        sb.append(">");
                        if(newrawcode.trim().startsWith("<!--")) {
                            int endcommenetindex = newrawcode.lastIndexOf("-->");
                            if(endcommenetindex != -1)
                                sb.append((new StringBuffer(String.valueOf(parseCSS(newrawcode.substring(0, endcommenetindex), request)))).append(newrawcode.substring(endcommenetindex)).toString());
                            else
                                sb.append(parseCSS(newrawcode, request));
                        } else {
                            sb.append(parseCSS(newrawcode, request));
                        }
                        sb.append("<").append(strRealEndSlash);
                        cssbf.setLength(0);
                    } else {
                        cssbf.append(strRealEndSlash);
                    }
                } else
                if(str.indexOf("=") == -1)
                    sb.append(str);
                else
                if(str.startsWith("!--") && str.endsWith("--"))
                    sb.append(str);
                else {
                    // Tags without '=', such as "br" or "/a", and comment text ending in "--" were
                    // copied as they are above; only tags with attribute values reach parseTag.
                    // Archive translation is turned back on after each tag, since parseTag
                    // switches it off at a codebase attribute that needs conversion, and while it
                    // is off translateURL leaves plain relative URLs unchanged.
                    sb.append(parseTag(str.trim(), request, formbf, appletbf, selectbf));
                    request.setArchiveTranslate(true);
                }
                // Block modes are switched after the tag has been written, so the opening tag's
                // own attributes are rewritten normally and only what follows is buffered.
                // Matching is a case-insensitive prefix test on the trimmed tag text.
                if(str.trim().regionMatches(true, 0, "script", 0, "script".length())) {
                    getScript = true;
                    if(str.toLowerCase().indexOf("src") != -1) {
                        GWDebug.debug.message("page contains imported javascript");
                        neediplanet = true;
                    }
                } else
                if(str.trim().regionMatches(true, 0, "xml", 0, "xml".length())) {
                    // An "XML:namespace" declaration starts with "xml" but does not open a block.
                    if(!str.trim().regionMatches(true, 0, "XML:namespace", 0, "XML:namespace".length()))
                        getXML = true;
                } else
                if(str.trim().regionMatches(true, 0, "span", 0, "span".length())) {
                    // The guards keep a span tag met inside an xml block, and a style tag inside
                    // an xml or script block, from switching modes.
                    if(!getXML)
                        hasSPAN = true;
                } else
                if(str.trim().regionMatches(true, 0, "style", 0, "style".length()))
                {
                    if(!getXML && !getScript)
                        getCSS = true;
                }
                continue;
            }
            // Text segments inside an open block are buffered untouched until the block closes.
            if(getScript) {
                scriptbf.append(str);
                continue;
            }
            if(getXML) {
                xmlbf.append(str);
                continue;
            }
            if(getCSS) {
                cssbf.append(str);
                continue;
            }
            // Only the first text segment after a span start tag is checked; if the span's text
            // contains another tag, the part after that tag is copied unchanged.
            if(hasSPAN) {
                hasSPAN = false;
                sb.append(parseSPAN(str, request));
            } else {
                sb.append(str);
            }
        }

        // A script, XML or style block still open at the end of input is appended untranslated.
        if(scriptbf.length() > 0)
            sb.append(scriptbf.toString());
        if(xmlbf.length() > 0)
            sb.append(xmlbf.toString());
        if(footerbf.length() > 0)
            sb.append(footerbf.toString());
        if(cssbf.length() > 0)
            sb.append(cssbf.toString());
        if(GWDebug.debug.debugEnabled()) {
            GWDebug.debug.message((new StringBuffer("HTMLTranslator: Begin: ")).append(request.getURL()).toString());
            GWDebug.debug.message(sb.toString());
            GWDebug.debug.message((new StringBuffer("HTMLTranslator: End: ")).append(request.getURL()).toString());
        }
        GWDebug.debug.message((new StringBuffer("length ")).append(sb.toString().length()).toString());
        // The output is searched for the names parseJS writes (GATEWAY_CONVERT_FUNCTION,
        // CONVERT_FUNCTION, CONVERT_WINDOW_PATH); the index is only logged, what matters is
        // whether any of them occurs.
        int iplanetindex = sb.toString().indexOf("iplanetGateway(");
        if(iplanetindex == -1)
            iplanetindex = sb.toString().indexOf("iplanet(");
        if(iplanetindex == -1)
            iplanetindex = sb.toString().indexOf("iplanet_pathname");
        GWDebug.debug.message((new StringBuffer("iplanetindex:")).append(iplanetindex).toString());
        GWDebug.debug.message((new StringBuffer("neediplanet:")).append(neediplanet).toString());
        if(neediplanet || iplanetindex != -1) {
            // getHeadTagEndIndex gives the position just after the '>' of the first head start tag
            // outside comments and quotes, or -1, in which case the script goes after the html
            // start tag instead.
            int index = getHeadTagEndIndex(sb);
            if(index == -1)
                sb = appendIplanetFunction(sb, index, request, false);
            else
                sb = appendIplanetFunction(sb, index, request, true);
        }
        return sb;
    }

    /**
     * Inserts the helper script from generateIplanetFunction, with both parts enabled, at index
     * when a head tag was found, else just after the html start tag with a leading newline.
     * Without either tag the page is returned unchanged apart from a debug message.
     */
    private StringBuffer appendIplanetFunction(StringBuffer buffer, int index, Request req, boolean isHeadTagFound)
    {
        if(isHeadTagFound) {
            buffer.insert(index, generateIplanetFunction(true, true, req));
        } else {
            String iplanetfunc = (new StringBuffer("\n")).append(generateIplanetFunction(true, true, req)).toString();
            int htmlTagEndIndex = getHtmlTagEndIndex(buffer);
            if(htmlTagEndIndex == -1)
                GWDebug.debug.message("HTMLTranslator:appendIplanetFunction(): <HTML> tag missing");
            else
                buffer.insert(htmlTagEndIndex, iplanetfunc);
        }
        return buffer;
    }

    /**
     * Scans appletParamValuesList for the first rule whose first three whitespace-separated tokens
     * match, by stringMatch, the request object without its query, the second argument and the
     * third argument. parseTag passes the current applet code or classid and the param's name.
     * Further tokens of the matching rule add entries to rewriterules; a rule with only three
     * tokens matches with an empty list, so the caller rewrites the whole value.
     */
    private boolean applet_param_match(String reqobject, String param, String value, List rewriterules)
    {
        int i = reqobject.indexOf("?");
        if(i != -1)
            reqobject = reqobject.substring(0, i);
        int rulesize = appletParamValuesList.size();
        for(i = 0; i < rulesize; i++) {
            StringTokenizer rulestok = new StringTokenizer((String)appletParamValuesList.get(i));
            if(rulestok.countTokens() >= 3 && stringMatch(reqobject, rulestok.nextToken()) && stringMatch(param, rulestok.nextToken()) && stringMatch(value, rulestok.nextToken())) {
                // Each "**" in a rewrite token first adds the text before it, then is collapsed to
                // "*" and the search repeats; the collapsed token is added last. "a**b**c" adds
                // "a", then "a*b", then "a*b*c".
                for(; rulestok.hasMoreTokens(); rewriterules.add(value))
                    for(value = rulestok.nextToken(); (i = value.indexOf("**")) != -1;) {
                        String tmpstr = value.substring(0, i);
                        rewriterules.add(tmpstr);
                        value = (new StringBuffer(String.valueOf(tmpstr))).append("*").append(value.substring(i + 2)).toString();
                    }

                return true;
            }
        }

        return false;
    }

    /**
     * Rewrites, in text outside tags that translateHTML got from parseJS, every occurrence of each
     * fragment listed in jsfracturedhtmlList by passing exactly that fragment to translateURL.
     * posHash maps the start of each replaced span to its end, so a later fragment found inside an
     * already rewritten span is skipped. On any exception the input is returned unchanged.
     */
    private String applyFracturedRules(String str, Request req)
    {
        Hashtable posHash = new Hashtable();
        String content = str;
        int size = jsfracturedhtmlList.size();
        try {
            for(int j = 0; j < size; j++) {
                String rule = (String)jsfracturedhtmlList.get(j);
                int startpos = 0;
                int tmppos;
                while((tmppos = content.indexOf(rule, startpos)) != -1) {
                    boolean inrange = false;
                    for(Enumeration en = posHash.keys(); en.hasMoreElements();) {
                        Integer begin = (Integer)en.nextElement();
                        int beginpos = begin.intValue();
                        int endpos = ((Integer)posHash.get(begin)).intValue();
                        // Bounds are inclusive; on a hit the search resumes one character further,
                        // so each position inside a rewritten span is tested once.
                        if(tmppos >= beginpos && tmppos <= endpos) {
                            inrange = true;
                            startpos = tmppos + 1;
                            break;
                        }
                    }

                    if(inrange)
                        continue;
                    String newstr = translateURL(content.substring(tmppos, tmppos + rule.length()), req, false, false);
                    content = (new StringBuffer(String.valueOf(content.substring(0, tmppos)))).append(newstr).append(content.substring(tmppos + rule.length())).toString();
                    // The search continues after the inserted text, so the same fragment is not
                    // found again inside its own replacement.
                    startpos = tmppos + newstr.length();
                    posHash.put(new Integer(tmppos), new Integer(startpos));
                    // Spans starting after the splice point move by the change in length; the span
                    // just recorded keeps its place. If a 4-character fragment becomes 30
                    // characters, a span recorded at 50 to 60 moves to 76 to 86.
                    Vector posv = new Vector();
                    for(Enumeration en = posHash.keys(); en.hasMoreElements();) {
                        Integer startPos = (Integer)en.nextElement();
                        if(startPos.intValue() > tmppos)
                            posv.add(startPos);
                    }

                    for(Enumeration en = posv.elements(); en.hasMoreElements();) {
                        Integer startPos = (Integer)en.nextElement();
                        int endpos = ((Integer)posHash.get(startPos)).intValue();
                        posHash.remove(startPos);
                        int difference = newstr.length() - rule.length();
                        posHash.put(new Integer(startPos.intValue() + difference), new Integer(endpos + difference));
                    }

                }
            }

        }
        catch(Exception ex1) {
            return str;
        }
        return content;
    }

    /**
     * Same rule format and "**" expansion as applet_param_match, over formInputValuesList.
     * parseTag passes the form name with an input's name, or the form name with the select name
     * for an option.
     */
    private boolean form_input_match(String reqobject, String form, String input, List rewriterules)
    {
        int i = reqobject.indexOf("?");
        if(i != -1)
            reqobject = reqobject.substring(0, i);
        int rulesize = formInputValuesList.size();
        for(i = 0; i < rulesize; i++) {
            StringTokenizer rulestok = new StringTokenizer((String)formInputValuesList.get(i));
            if(rulestok.countTokens() >= 3 && stringMatch(reqobject, rulestok.nextToken()) && stringMatch(form, rulestok.nextToken()) && stringMatch(input, rulestok.nextToken())) {
                for(; rulestok.hasMoreTokens(); rewriterules.add(input))
                    for(input = rulestok.nextToken(); (i = input.indexOf("**")) != -1;) {
                        String tmpstr = input.substring(0, i);
                        rewriterules.add(tmpstr);
                        input = (new StringBuffer(String.valueOf(tmpstr))).append("*").append(input.substring(i + 2)).toString();
                    }

                return true;
            }
        }

        return false;
    }

    /**
     * Builds a script element holding the helper functions. With an empty gateway host it contains
     * convert_function4; otherwise convert_function1, the gateway host, convert_function2, the
     * request origin and convert_function3 are joined, so the host and origin end up inside string
     * literals of the generated code. convertWindowPath adds convert_function7.
     */
    private String generateIplanetFunction(boolean convertFunction, boolean convertWindowPath, Request request)
    {
        StringBuffer temp = new StringBuffer();
        temp.append("\n<SCRIPT>");
        if(convertFunction) {
            temp.append("\n");
            if(request.getGatewayHost().length() == 0) {
                temp.append(convert_function4);
            } else {
                temp.append(convert_function1);
                temp.append(request.getGatewayHost());
                temp.append(convert_function2);
                temp.append(request.getProtocol()).append("://").append(request.getHost());
                if(!request.getPort().equals("80"))
                    temp.append(":").append(request.getPort());
                temp.append(convert_function3);
            }
        }
        if(convertWindowPath)
            temp.append((new StringBuffer("\n\n\n")).append(convert_function7).toString());
        temp.append("</SCRIPT>\n");
        return temp.toString();
    }

    /**
     * Takes the charset from the Content-Type header when it names one, lowercased, with "utf8"
     * turned into "UTF-8": "text/html; charset=ISO-8859-1" yields "iso-8859-1". An empty name
     * there returns null without looking at the content. Otherwise the content's meta tags are
     * searched, and null means no charset was found.
     */
    private String getCharacterEncoding(Response res, String content)
    {
        String charset = null;
        String str = res.getContentType();
        if(str != null) {
            str = str.toLowerCase();
            int index = str.indexOf("charset=");
            if(index != -1) {
                charset = str.substring(index + "charset=".length(), str.length()).trim();
                if(charset.equals(""))
                    charset = null;
                else
                if(charset.equals("utf8"))
                    charset = "UTF-8";
                return charset;
            }
        }
        str = content.toLowerCase();
        int ndxMetaTag = 0;
        // For each "<meta", the next "charset=" is used only if it comes before that meta's '>';
        // otherwise the search moves on past the '>'. The name is the run of letters, digits, '-'
        // and '_', so it stops at a quote or at the '>' at the latest: '<meta content="text/html;
        // charset=utf-8">' gives "utf-8".
        do {
            if((ndxMetaTag = str.indexOf("<meta", ndxMetaTag)) == -1)
                break;
            int ndxNameTag = str.indexOf("charset=", ndxMetaTag);
            if(ndxNameTag == -1)
                break;
            int ndxMetaEnd = str.indexOf(">", ndxMetaTag);
            if(ndxMetaEnd == -1)
                break;
            if(ndxMetaEnd < ndxNameTag) {
                ndxMetaTag = ndxMetaEnd;
                continue;
            }
            int bdrCharsetName = ndxNameTag + "charset=".length();
            int pnt;
            for(pnt = bdrCharsetName; Character.isLetterOrDigit(str.charAt(pnt)) || str.charAt(pnt) == '-' || str.charAt(pnt) == '_'; pnt++);
            if(pnt > bdrCharsetName)
                charset = str.substring(bdrCharsetName, pnt);
            break;
        } while(true);
        if("utf8".equals(charset))
            charset = "UTF-8";
        return charset;
    }

    private int getHeadTagEndIndex(StringBuffer sb)
    {
        int index = getTagIndex(sb, "<head");
        if(index == -1)
            return index;
        int tagEndIndex = sb.toString().indexOf('>', index);
        return tagEndIndex + 1;
    }

    private int getHtmlTagEndIndex(StringBuffer sb)
    {
        int index = getTagIndex(sb, "<html");
        if(index == -1)
            return index;
        int tagEndIndex = sb.toString().indexOf('>', index);
        return tagEndIndex + 1;
    }

    /**
     * Finds the first occurrence of tagName in the lowercased buffer that lies outside HTML
     * comments, passes matchTagEnd and is not inside quotes. Comments are tracked one "<!--"/"-->"
     * pair at a time: a hit inside the pair is skipped, a hit past it advances the pair and is
     * tested again. In "<!-- <head> --><head>" the hit at 5 lies in the comment and 15 is
     * returned.
     */
    private int getTagIndex(StringBuffer sb, String tagName)
    {
        String buffer = sb.toString().toLowerCase();
        int index = buffer.indexOf(tagName);
        int commentStart = buffer.indexOf("<!--");
        int commentEnd = buffer.indexOf("-->");
        do {
            if(index <= 0)
                break;
            if(index > commentStart && index < commentEnd) {
                index = buffer.indexOf(tagName, index + tagName.length());
                continue;
            }
            if(commentStart >= 0 && commentEnd >= 0 && index >= commentStart) {
                commentStart = buffer.indexOf("<!--", commentStart + 4);
                commentEnd = buffer.indexOf("-->", commentEnd + 3);
                continue;
            }
            if(matchTagEnd(buffer, tagName, index) && !tagInQuotes(buffer, index, '\'') && !tagInQuotes(buffer, index, '"'))
                break;
            index = buffer.indexOf(tagName, index + tagName.length());
        } while(true);
        if(index < 0)
            GWDebug.debug.message((new StringBuffer("HTMLTranslator:getTagIndex(): <")).append(tagName).append("> tag missing").toString());
        return index;
    }

    /**
     * Returns true when tagStr holds an even number of double quotes; key - (key / 2) * 2 is key
     * modulo 2, so three quotes give 3 - 2 = 1 and false.
     */
    private boolean isComment(String tagStr)
    {
        int key;
        int count = key = 0;
        for(int i = 0; i < tagStr.length(); i++)
            if(tagStr.charAt(i) == '"')
                key++;

        count = key - (key / 2) * 2;
        if(count == 0)
            return true;
        else
            return false;
    }

    /**
     * True for exactly four dot-separated tokens that each parse as an int; StringTokenizer drops
     * empty tokens, so "1..2.3" has three tokens and is rejected.
     */
    private boolean isIPAddress(String host) {
        if (host == null) {
            return false;
        }

        StringTokenizer hostST = new StringTokenizer(host, ".");
        if(hostST.countTokens() != 4)
            return false;
        String ipstr1 = hostST.nextToken();
        String ipstr2 = hostST.nextToken();
        String ipstr3 = hostST.nextToken();
        String ipstr4 = hostST.nextToken();
        try {
            Integer.parseInt(ipstr1);
            Integer.parseInt(ipstr2);
            Integer.parseInt(ipstr3);
            Integer.parseInt(ipstr4);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }
    /**
     * Accepts only ASCII letters, '.', '+' and '-'; a digit or any other character fails. In
     * "mailto:x" the part "mailto" passes, so translateURL leaves that link alone. An empty string
     * passes, but translateURL calls this only with at least one character.
     */
    private boolean isValidURLScheme(String scheme)
    {
        if(scheme == null)
            return false;
        int schemelen = scheme.length();
        for(int i = 0; i < schemelen; i++) {
            char ch = scheme.charAt(i);
            if((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != '.' && ch != '+' && ch != '-')
                return false;
        }

        return true;
    }

    /**
     * Checks the character after tagName so that "<head" does not match "<header": '>' is
     * accepted, a space only when the next '>' comes before the next '<', anything else fails.
     */
    private boolean matchTagEnd(String buffer, String tagName, int index)
    {
        int i = index + tagName.length();
        char ch = buffer.charAt(i);
        if(ch != '>') {
            if(ch == ' ') {
                int spaceBeginTagIndex = buffer.indexOf('<', i);
                int spaceGreaterThanIndex = buffer.indexOf('>', i);
                if(spaceBeginTagIndex <= spaceGreaterThanIndex)
                    return false;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites each url(...) in a style sheet or style attribute. "url(" is found
     * case-insensitively in a lowercased copy while text is copied from the original; the argument
     * up to the next ')' goes to translateURL as it is, quotes included. For
     * "a{background:url(img/x.png)}" only "img/x.png" is rewritten. A "url(" without ')' logs an
     * error and returns the whole input untranslated.
     */
    private String parseCSS(String str, Request req)
    {
        if(GWDebug.debug.debugEnabled()) {
            GWDebug.debug.message("HTMLTranslator: Begin parseCSS : ");
            GWDebug.debug.message(str);
            GWDebug.debug.message("HTMLTranslator: End parseCSS");
        }
        int currentPos = 0;
        StringBuffer buffer = new StringBuffer();
        String strLower = str.toLowerCase();
        do {
            int index = strLower.indexOf("url(", currentPos);
            if(index != -1) {
                buffer.append(str.substring(currentPos, index + "url(".length()));
                currentPos = index + "url(".length();
                int end_index = str.indexOf(")", currentPos);
                if(end_index == -1) {
                    GWDebug.debug.error("Style Sheet Syntax Error!");
                    return str;
                }
                buffer.append(translateURL(str.substring(currentPos, end_index), req, false, false));
                buffer.append(")");
                currentPos = end_index + 1;
            } else {
                buffer.append(str.substring(currentPos));
                break;
            }
            if(index == -1)
                break;
        } while(true);
        return buffer.toString();
    }

    boolean parseHost(String host)
    {

        if (host == null) {
            return (false);
        }
        if (host.regionMatches(true, 0, "localhost", 0, "localhost".length()))
        {
            return (false);
        }
        if (host.regionMatches(true, 0, "127.0.0.1", 0, "localhost".length()))
        {
            return (false);
        }

        if( host.startsWith(".") ) {
            return false;
        }

        StringTokenizer hostST = new StringTokenizer(host, ".");
        int numtokens = hostST.countTokens();
        if (numtokens == 1)
            return (true);
        if( numtokens == 2 ) {
            String realm = hostST.nextToken();
            realm = hostST.nextToken();
            if( DomainWebProxyConfig.hasSubdomainInDefaultDomain(realm) ) {
                return true;
            }

            return  DomainWebProxyConfig.containHost(host);
        }

        if( numtokens > 2 ) {
            return   DomainWebProxyConfig.containHost(host);
        }

        return false;
    }

    /**
     * Rewrites JavaScript source. The Parser fills jsl with entries marking spots to change; the
     * code is then read back line by line and each entry either replaces a span (opcodes 1, 2, 3
     * and 8) or inserts text at an offset (4 to 7). The DUMMY_FUNCTION marker is appended before
     * parsing and cut off afterwards; if it cannot be found in the result, the untranslated input
     * is returned. Parse failures are only logged, and whatever entries jsl holds are still
     * applied.
     */
    private String parseJS(String str, Request request)
    {
        if(GWDebug.debug.debugEnabled()) {
            GWDebug.debug.message("HTMLTranslator: Begin parseJS : ");
            GWDebug.debug.message(str);
            GWDebug.debug.message("HTMLTranslator: End parseJS");
        }
        StringBuffer strbuf = new StringBuffer();
        int pos = 0;
        do {
            // Each '\r' directly before '\n' is dropped, so the code handed to the parser and the
            // code read back below use bare '\n' line ends: "a\r\nb" becomes "a\nb".
            int index = str.indexOf("\r\n", pos);
            if(index == -1) {
                strbuf.append(str.substring(pos));
                break;
            }
            if(index == 0)
                pos = index + 1;
            else
            if(str.charAt(index - 1) == '\\') {
                strbuf.append(str.substring(pos, index - 1));
                strbuf.append("\\");
                pos = index + 1;
            } else {
                strbuf.append(str.substring(pos, index));
                pos = index + 1;
            }
        } while(true);
        String code = (new StringBuffer(String.valueOf(strbuf.toString()))).append("\nfunction dummy(){}").toString();
        List jsl = new ArrayList();
        try {
            Parser parser = new Parser(jsl);
            if(!parser.parse(code, "Test"))
                GWDebug.debug.message("HTMLTranslator failed to parse JavaScript");
        }
        catch(JavaScriptException ex) {
            GWDebug.debug.message("HTMLTranslator cannot parse JavaScript", ex);
        }
        BufferedReader reader = new BufferedReader(new StringReader(code));
        String line = null;
        String onelinestr = null;
        // linecount counts lines read so far from 0. delta turns the parser's offsets, which refer
        // to the whole line, into offsets within line after earlier spans on it were cut away; it
        // resets when a new line is read.
        int linecount = -1;
        int delta = 0;
        StringBuffer sb = new StringBuffer();
        boolean firstLine = true;
        boolean needIplanet = false;
        boolean needIplanetpath = false;
        // noGatewayHost picks "iplanet(" over
        // "iplanetGateway(", the same empty-host test generateIplanetFunction uses to choose which
        // function it injects.
        boolean noGatewayHost = request.getGatewayHost().length() == 0 ? true : false;
        try {
            // the parser reports (line, offset, opcode[, length]) entries for every spot to rewrite
            for(Iterator it = jsl.iterator(); it.hasNext();) {
                Object linenumbi = it.next();
                int linenumber = ((Integer)linenumbi).intValue();
                int offset = ((Integer)it.next()).intValue();
                // Opcodes 1, 2, 3 and 8 read a fourth value, the span length; the others read
                // three, and the iterator relies on this to stay in step with the entries.
                int opcode = ((Integer)it.next()).intValue();
                // Advances to the entry's line: lines before it are copied whole with '\n' between
                // lines, and the target line is held in line without being written. Entries on the
                // same line skip this loop and keep delta.
                while(linecount < linenumber)  {
                    if(onelinestr != null) {
                        sb.append(onelinestr);
                        onelinestr = null;
                    }
                    line = reader.readLine();
                    if(firstLine)
                        firstLine = false;
                    else
                        sb.append("\n");
                    linecount++;
                    delta = 0;
                    if(linecount < linenumber)
                        sb.append(line);
                }
                if(GWDebug.debug.debugEnabled())
                    GWDebug.debug.message((new StringBuffer("HTMLTranslator: lineno ")).append(linenumber).append(", offset ").append(offset).append(", ").append("opCode ").append(opcode).toString());
                // On "x = a + b;" with span entries at offsets 4 and 8, length 1, the first writes
                // "x = " and the rewrite of "a", leaving line " + b;" and delta -5; the second
                // offset becomes 3, writing " + " and the rewrite of "b".
                offset += delta;
                if(line != null) {
                    sb.append(line.substring(0, offset));
                    switch(opcode) {
                    // The span is rewritten as JavaScript in its own right through translateJS,
                    // which calls parseJS again.
                    case 3: {
                        int codeSize = ((Integer)it.next()).intValue();
                        String str2 = line.substring(offset, offset + codeSize);
                        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(str2));
                        sb.append(translateJS(tokenizer, request).toString());
                        delta = delta - offset - codeSize;
                        line = line.substring(offset + codeSize);
                        break;
                    }

                    // The span is treated as one URL.
                    case 1: {
                        int codeSize = ((Integer)it.next()).intValue();
                        sb.append(translateURL(line.substring(offset, offset + codeSize), request, false, false));
                        delta = delta - offset - codeSize;
                        line = line.substring(offset + codeSize);
                        break;
                    }

                    // The span is treated as HTML; the true flag makes translateHTML also apply
                    // the fractured-HTML rules to its text.
                    case 2: {
                        int codeSize = ((Integer)it.next()).intValue();
                        String str2 = line.substring(offset, offset + codeSize);
                        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(str2));
                        sb.append(translateHTML(tokenizer, request, true).toString());
                        delta = delta - offset - codeSize;
                        line = line.substring(offset + codeSize);
                        break;
                    }

                    // Inserts the helper call name at offset without consuming anything; the text
                    // from offset on stays in line.
                    case 4:
                        delta -= offset;
                        needIplanet = true;
                        sb.append(noGatewayHost ? "iplanet(" : "iplanetGateway(");
                        line = line.substring(offset);
                        break;

                    case 5:
                        if(request.getGatewayHost().length() == 0) {
                            sb.append(", \"").append(request.getProtocol()).append("://").append(request.getHost());
                            if(!request.getPort().equals("80"))
                                sb.append(":").append(request.getPort());
                            String reqobject = request.getObject();
                            if(reqobject != null && reqobject.length() != 0)
                                sb.append("\", \"").append(reqobject).append("\")");
                            else
                                sb.append("\", \"").append("/").append("\")");
                        } else {
                            sb.append(")");
                        }
                        delta -= offset;
                        line = line.substring(offset);
                        break;

                    // Inserts the CONVERT_WINDOW_PATH name and '(' at offset, consuming nothing.
                    case 6:
                        delta -= offset;
                        line = line.substring(offset);
                        needIplanetpath = true;
                        sb.append("iplanet_pathname").append("(");
                        break;

                    case 7:
                        // Inserts ')' at offset, consuming nothing.
                        sb.append(")");
                        delta -= offset;
                        line = line.substring(offset);
                        break;

                    // A span that starts like a URL ("http" in any case, "../", "./" or "/") goes
                    // to translateURL; anything else is rewritten as JavaScript.
                    case 8: {
                        int codeSize = ((Integer)it.next()).intValue();
                        String str2 = line.substring(offset, offset + codeSize);
                        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(str2));
                        if(str2.toLowerCase().startsWith("http") || str2.toLowerCase().startsWith("https") || str2.startsWith("../") || str2.startsWith("./") || str2.startsWith("/"))
                        {
                            sb.append(translateURL(str2, request, false, false));
                        } else {
                            sb.append(translateJS(tokenizer, request).toString());
                        }
                        delta = delta - offset - codeSize;
                        line = line.substring(offset + codeSize);
                        break;
                    }
                    }
                    // Whatever remains of the line after the last span is written when the next
                    // line is reached or after the last entry.
                    onelinestr = line;
                }
            }

            if(onelinestr != null)
                sb.append(onelinestr);
            // Lines after the last entry, including the marker line, are copied whole.
            while((line = reader.readLine()) != null)  {
                if(firstLine)
                    firstLine = false;
                else
                    sb.append("\n");
                sb.append(line);
            }
            String result = sb.toString();
            // The marker is cut off here; if earlier rewriting removed it, the original str is
            // returned instead.
            int pos1 = result.indexOf("\nfunction dummy(){}");
            if(pos1 == -1)
                return str;
            sb.setLength(0);
            sb.append(result.substring(0, pos1));
        }
        catch(IOException ex2) {
            GWDebug.debug.message("HTMLTranslator cannot parse JavaScript", ex2);
        }
        return sb.toString();
    }

    private String parseSPAN(String str, Request request)
    {
        if(str.trim().toLowerCase().startsWith("http://") || str.trim().startsWith("https://"))
            return translateURL(str, request, false, false);
        else
            return str;
    }

    /**
     * Rewrites the attribute values of one tag body, given without '<' and '>' and trimmed. It
     * scans a lowercased copy character by character, tracking quotes, and at each '=' decides
     * from the tag and attribute names whether the value is a URL, script or style. At each
     * attribute boundary it copies the text since copyPos from the original-case tagStr and
     * replaces only the value span from attrValueStart to attrValueEnd. The last attribute is
     * finished after the loop, and a base tag is turned into comment text.
     */
    private String parseTag(String tagStr, Request request, StringBuffer formbf, StringBuffer appletbf, StringBuffer selectbf) {
        StringBuffer ret = new StringBuffer();
        String lowerTagStr = tagStr.toLowerCase();
        List rewriterules = new ArrayList();
        String attrName = " ";
        String tagName = " ";
        StringTokenizer st = new StringTokenizer(lowerTagStr);
        if(st.hasMoreTokens()) {
            tagName = st.nextToken();
            if(request.getBaseHref() != null && tagName.equals("applet") && searchAndReplace(lowerTagStr, " ", "").indexOf("codebase=") == -1) {
                StringBuffer tmpStr = new StringBuffer(tagStr);
                int index = lowerTagStr.indexOf("applet");
                if(index == -1)
                    GWDebug.debug.message("HTMLTranslator:parseTag() - <applet> tag missing");
                String tmpStr1 = (new StringBuffer(" codebase=\"")).append(request.getBaseHref()).append("\"").toString();
                GWDebug.debug.message((new StringBuffer("req.getBaseHref(): ")).append(request.getBaseHref().toString()).toString());
                tmpStr.insert(index + "applet".length(), tmpStr1);
                return parseTag(tmpStr.toString(), request, formbf, appletbf, selectbf);
            }
            // Start and end tags of form, applet, object and select clear their name buffer, so
            // only a name seen inside the current element is used and tags after its end see no
            // name.
            if(tagName.equals("form") || tagName.equals("/form"))
                formbf.setLength(0);
            if(tagName.equals("applet") || tagName.equals("/applet") || tagName.equals("object") || tagName.equals("/object"))
                appletbf.setLength(0);
            if(tagName.equals("select") || tagName.equals("/select"))
                selectbf.setLength(0);
        }
        // secondName receives the name attribute of other tags. Since the value attribute is
        // checked when its '=' is reached, only a name written before value affects the input and
        // param rules.
        String secondName = "";
        int len = lowerTagStr.length();
        int nextAttrName = 0;
        int copyPos = 0;
        int attrValueStart = 0;
        int attrValueEnd = 0;
        // equalpos marks where a value may start: a quote opens a value only right after '=' or
        // after the whitespace skipped behind it. valueClosed is set by the closing quote and
        // makes the next character end the attribute.
        int equalpos = -1;
        boolean singleQuote = false;
        boolean doubleQuote = false;
        boolean escSingleQuote = false;
        boolean escDoubleQuote = false;
        boolean needconvert = false;
        boolean scriptAttr = false;
        boolean specialAttr = false;
        boolean valueClosed = false;
        boolean afterEqual = false;
        StringBuffer sb = new StringBuffer();
        String flagAttrName = "";
        int i;
        for(i = 0; i < len; i++) {
            char ch = lowerTagStr.charAt(i);
            // sb collects the lowercased text of the current attribute, so a boundary can tell
            // "name=value" from a bare flag attribute.
            sb.append(lowerTagStr.charAt(i));
            if(!Character.isWhitespace(ch) && !valueClosed) {
                // A backslash followed by a quote right after '=' delimits a value, as in
                // href=\"x\"; the value starts after both characters, the matching pair ends it,
                // and i++ steps over the quote.
                if(ch == '\\') {
                    if(i + 1 < len) {
                        char nextChar = lowerTagStr.charAt(i + 1);
                        if(nextChar == '\'') {
                            if(i == equalpos + 1 || escSingleQuote) {
                                escSingleQuote = !escSingleQuote;
                                if(escSingleQuote)
                                    attrValueStart = i + 2;
                                else {
                                    attrValueEnd = i;
                                    valueClosed = true;
                                }
                                i++;
                            }
                        } else
                        if(nextChar == '"' && (i == equalpos + 1 || escDoubleQuote)) {
                            escDoubleQuote = !escDoubleQuote;
                            if(escDoubleQuote)
                                attrValueStart = i + 2;
                            else {
                                attrValueEnd = i;
                                valueClosed = true;
                            }
                            i++;
                        }
                    }
                } else
                if(ch == '\'') {
                    // A single quote opens a value only right after '=' and outside a
                    // double-quoted value, and closes an open single-quoted value; quotes
                    // elsewhere are plain characters. Double quotes below follow the same rule.
                    if((i == equalpos + 1 || singleQuote) && !doubleQuote) {
                        singleQuote = !singleQuote;
                        if(singleQuote)
                            attrValueStart = i + 1;
                        else {
                            attrValueEnd = i;
                            valueClosed = true;
                        }
                    }
                } else
                if(ch == '"') {
                    if((i == equalpos + 1 || doubleQuote) && !singleQuote) {
                        doubleQuote = !doubleQuote;
                        if(doubleQuote)
                            attrValueStart = i + 1;
                        else {
                            attrValueEnd = i;
                            valueClosed = true;
                        }
                    }
                } else
                if(ch == '=' && !afterEqual && !doubleQuote && !singleQuote) {
                    // Only the first '=' of an attribute outside quotes starts a value; afterEqual
                    // blocks further ones until the next boundary, so "href=a=b" keeps "a=b" as
                    // the value.
                    equalpos = i;
                    afterEqual = true;
                    attrValueStart = i + 1;
                    // A tag ending in '=' has no value; the rest is copied unchanged after the
                    // attributes rewritten so far.
                    if(attrValueStart >= len) {
                        ret.append(tagStr.substring(copyPos));
                        return ret.toString();
                    }
                    // Whitespace after '=' is skipped by moving attrValueStart and equalpos, so in
                    // 'href= "x"' the quote at 6 still counts as right after '='. i is set to
                    // valuePos below so the loop's next step lands on the value.
                    int valuePos = i;
                    for(; attrValueStart < len && Character.isWhitespace(lowerTagStr.charAt(attrValueStart)); attrValueStart++) {
                        equalpos++;
                        valuePos++;
                    }
                    attrName = lowerTagStr.substring(nextAttrName, i).trim();
                    rewriterules.clear();
                    // Which rewrite applies: meta content is a URL candidate; a value attribute is
                    // one only when the param, input or option rules match; any other attribute
                    // when its name is in the configured Tags set.
                    if(tagName.equals("meta") && attrName.equals("content")) {
                        needconvert = true;
                    } else
                    if(attrName.equals("value")) {
                        if(tagName.equals("param"))
                            needconvert = applet_param_match(request.getObject(), appletbf.toString(), secondName, rewriterules);
                        else
                        if(tagName.equals("input"))
                            needconvert = form_input_match(request.getObject(), formbf.toString(), secondName, rewriterules);
                        else
                        if(tagName.equals("option"))
                            needconvert = form_input_match(request.getObject(), formbf.toString(), selectbf.toString(), rewriterules);
                        else
                            needconvert = false;
                    } else {
                        needconvert = tagHash.contains(attrName);
                    }
                    // If the value is not a URL, the JavaScriptTags set decides whether it is
                    // script. A codebase that needs conversion turns archive translation off, so
                    // the codebase value and later plain relative values in this tag (not starting
                    // with '/' or "../") are left relative by translateURL.
                    if(!needconvert)
                        scriptAttr = jstagHash.contains(attrName);
                    else
                    if(attrName.equals("codebase"))
                        request.setArchiveTranslate(false);
                    // Under an https gateway an empty double-quoted href is not rewritten: when
                    // the text after the first '"' following '=' starts with another '"', as in
                    // href="", or is empty, needconvert is cleared.
                    if(attrName.equals("href") && _gwProtocol.equals("https")) {
                        String href_attr = lowerTagStr.substring(i);
                        String href_attr_value = href_attr.substring(href_attr.indexOf("\"") + 1).trim();
                        if(GWDebug.debug.debugEnabled())
                            GWDebug.debug.message((new StringBuffer("HREF_attr_value:")).append(href_attr_value).toString());
                        if(href_attr_value.startsWith("\"")) {
                            if(GWDebug.debug.debugEnabled())
                                GWDebug.debug.message("Empty URL...will not rewrite it");
                            needconvert = false;
                            specialAttr = false;
                        } else
                        if(href_attr_value.equals("")) {
                            needconvert = false;
                            specialAttr = false;
                        }
                    }
                    // Same check for src, applied only when the first character after '=' and any
                    // spaces is a double quote.
                    if(attrName.equals("src") && _gwProtocol.toLowerCase().equals("https")) {
                        String src_attr = lowerTagStr.substring(i);
                        if(src_attr.substring(1).trim().startsWith("\"")) {
                            String src_attr_value = src_attr.substring(src_attr.indexOf("\"") + 1).trim();
                            if(GWDebug.debug.debugEnabled())
                                GWDebug.debug.message((new StringBuffer("SRC_attr_value:")).append(src_attr_value).toString());
                            if(src_attr_value.startsWith("\"")) {
                                if(GWDebug.debug.debugEnabled())
                                    GWDebug.debug.message("Empty URL...will not rewrite it");
                                needconvert = false;
                                specialAttr = false;
                            } else
                            if(src_attr_value.equals("")) {
                                needconvert = false;
                                specialAttr = false;
                            }
                        }
                    }
                    i = valuePos;
                }
            } else
            if(!singleQuote && !doubleQuote) {
                // Reached at whitespace, or at the character after a closing quote, outside any
                // open quote: the current attribute ends here.
                afterEqual = false;
                valueClosed = false;
                boolean noValue = false;
                if(Character.isWhitespace(ch)) {
                    // A run of whitespace counts as one boundary. When it is followed by '=', the
                    // attribute name continues, so "href =x" still names href.
                    for(; i + 1 < len && Character.isWhitespace(lowerTagStr.charAt(i + 1)); i++);
                    if(i + 1 >= len) {
                        nextAttrName = i + 1;
                    } else {
                        if(lowerTagStr.charAt(i + 1) == '=')
                            continue;
                        if(sb.toString().indexOf("=") > 0) {
                            noValue = false;
                            nextAttrName = i + 1;
                        } else {
                            // attribute without a value, e.g. "nohref"
                            noValue = true;
                            flagAttrName = sb.toString();
                            nextAttrName = i + 1;
                        }
                        sb.delete(0, sb.length());
                    }
                } else {
                    nextAttrName = i;
                }
                // An unquoted value ends at the boundary: in "width=10 height=2" the value of
                // width runs from after '=' up to the space.
                if(attrValueStart > attrValueEnd)
                    attrValueEnd = i;
                String curAttrValue;
                if(!noValue) {
                    curAttrValue = tagStr.substring(attrValueStart, attrValueEnd);
                } else {
                    curAttrValue = "";
                    attrName = flagAttrName;
                }
                // Name bookkeeping for the rules above: a form's name goes to formbf, a select's
                // to selectbf, any other tag's to secondName; an applet's code and an object's
                // classid go to appletbf.
                if(attrName.equals("name")) {
                    if(tagName.equals("form"))
                        formbf.append(curAttrValue);
                    else
                    if(tagName.equals("select"))
                        selectbf.append(curAttrValue);
                    else
                        secondName = curAttrValue;
                } else
                if(attrName.equals("code")) {
                    if(tagName.equals("applet"))
                        appletbf.append(curAttrValue);
                } else
                if(attrName.equals("classid")) {
                    if(tagName.equals("object"))
                        appletbf.append(curAttrValue);
                } else
                if(attrName.equals("href") && tagName.equals("base")) {
                    request.setBase(curAttrValue, this);
                    if(request.getGatewayHost() != null && request.getGatewayHost().length() != 0 && tagStr.toLowerCase().indexOf(" target") >= 0) {
                        // The text after " target" is searched for its first '='; the quote after
                        // it decides the form of the new tag, and an unquoted target leaves the
                        // whole tag commented out.
                        String finalStr = tagStr.substring(tagStr.toLowerCase().indexOf(" target") + 6);
                        String finalStr2 = finalStr.substring(finalStr.indexOf("=") + 1);
                        if(finalStr2.trim().startsWith("\"")) {
                            String finalStr3 = finalStr2.trim().substring(1);
                            String finalResult = finalStr3.substring(0, finalStr3.indexOf("\""));
                            return (new StringBuffer("!-- ")).append(attrName).append("=").append(curAttrValue).append(" --> <base target=\"").append(finalResult).append("\"").toString();
                        }
                        if(finalStr2.trim().startsWith("'")) {
                            String finalStr3 = finalStr2.trim().substring(1);
                            String finalResult = finalStr3.substring(0, finalStr3.indexOf("'"));
                            return (new StringBuffer("!-- ")).append(attrName).append("=").append(curAttrValue).append(" --> <base target='").append(finalResult).append("'").toString();
                        } else {
                            return (new StringBuffer("!-- ")).append(tagStr).append(" --").toString();
                        }
                    }
                    return (new StringBuffer("!-- ")).append(tagStr).append(" --").toString();
                }
                // The output gets everything since copyPos up to the value start (name, '=' and
                // opening quote), then the rewritten value, then the closing quote and trailing
                // text up to i.
                if(needconvert) {
                    ret.append(tagStr.substring(copyPos, attrValueStart));
                    // A "javascript:" value keeps its prefix and has the rest rewritten by
                    // parseJS.
                    if(curAttrValue.regionMatches(true, 0, "javascript:", 0, "javascript:".length())) {
                        ret.append(curAttrValue.substring(0, "javascript:".length())).append(parseJS(curAttrValue.substring("javascript:".length()), request));
                    } else
                    if(rewriterules.size() > 0) {
                        // With rule patterns, each non-empty rule is located by stringIndexOf and
                        // only the text after the end of its match is translated; an empty rule
                        // translates the whole current value. Rule "*id=" on "x?id=/a" matches up
                        // to 5, so "x?id=" stays and "/a" is rewritten.
                        String rewritestr = curAttrValue;
                        int num = rewriterules.size();
                        for(int k = 0; k < num; k++) {
                            String curRule = (String)rewriterules.get(k);
                            if(curRule == null || curRule.trim().equals("")) {
                                rewritestr = translateURL(rewritestr, request, specialAttr, false);
                                continue;
                            }
                            int matchsize = stringIndexOf(rewritestr, curRule);
                            if(matchsize != -1 && matchsize < rewritestr.length()) {
                                String toBeTranslated = rewritestr.substring(matchsize);
                                String tmpStr = rewritestr.substring(0, matchsize);
                                rewritestr = (new StringBuffer(String.valueOf(tmpStr))).append(translateURL(toBeTranslated, request, specialAttr, false)).toString();
                            }
                        }

                        ret.append(rewritestr);
                    } else
                    if(tagName.equals("meta") && attrName.equals("content")) {
                        // A meta refresh keeps everything up to "url=", in any case, after the
                        // first ';' and rewrites the rest: "0; URL=/next" becomes "0; URL=" plus
                        // the rewritten "/next".
                        int index = curAttrValue.indexOf(";");
                        if(index == -1) {
                            ret.append(curAttrValue);
                        } else {
                            int index1 = curAttrValue.toLowerCase().indexOf("url=", index);
                            if(index1 == -1) {
                                ret.append(curAttrValue);
                            } else {
                                ret.append(curAttrValue.substring(0, index1 + "url=".length()));
                                ret.append(translateURL(curAttrValue.substring(index1 + "url=".length()), request, specialAttr, false));
                            }
                        }
                    } else
                    if(tagName.equals("applet") && attrName.equals("archive")) {
                        // Archive lists are split at commas and each entry is rewritten; empty
                        // entries vanish because StringTokenizer skips them.
                        StringTokenizer archive_option = new StringTokenizer(curAttrValue, ",");
                        int as = archive_option.countTokens();
                        for(int a = 0; a < as; a++) {
                            ret.append(translateURL(archive_option.nextToken(), request, specialAttr, false));
                            if(a < as - 1)
                                ret.append(',');
                        }

                    } else {
                        ret.append(translateURL(curAttrValue, request, specialAttr, false));
                    }
                    ret.append(tagStr.substring(attrValueEnd, i));
                    needconvert = false;
                    specialAttr = false;
                } else
                if(scriptAttr) {
                    // Event handler values are rewritten as JavaScript.
                    scriptAttr = false;
                    ret.append(tagStr.substring(copyPos, attrValueStart));
                    ret.append(parseJS(tagStr.substring(attrValueStart, attrValueEnd), request));
                    ret.append(tagStr.substring(attrValueEnd, i));
                } else
                if(attrName.equalsIgnoreCase("style")) {
                    // Style attributes go through parseCSS, so url(...) inside them is rewritten.
                    ret.append(tagStr.substring(copyPos, attrValueStart));
                    ret.append(parseCSS(tagStr.substring(attrValueStart, attrValueEnd), request));
                    ret.append(tagStr.substring(attrValueEnd, i));
                } else {
                    ret.append(tagStr.substring(copyPos, i));
                }
                // The boundary character is copied later as the start of the next attribute's
                // text.
                attrValueEnd = i;
                copyPos = i;
            }
        }

        // The loop ends without a boundary after the last attribute, so it is finished here; an
        // unquoted last value runs to the end of tagStr and the trailing text is taken to the end.
        if(attrValueStart > attrValueEnd)
            attrValueEnd = i;
        String curAttrValue = tagStr.substring(attrValueStart, attrValueEnd);
        if(attrName.equals("name")) {
            if(tagName.equals("form"))
                formbf.append(curAttrValue);
            else
            if(tagName.equals("select"))
                selectbf.append(curAttrValue);
            else
                secondName = curAttrValue;
        } else
        if(attrName.equals("code")) {
            if(tagName.equals("applet"))
                appletbf.append(curAttrValue);
        } else
        if(attrName.equals("classid")) {
            if(tagName.equals("object"))
                appletbf.append(curAttrValue);
        } else
        if(attrName.equals("href") && tagName.equals("base")) {
            request.setBase(curAttrValue, this);
            if(request.getGatewayHost() != null && request.getGatewayHost().length() != 0 && tagStr.toLowerCase().indexOf(" target") >= 0) {
                String finalStr = tagStr.substring(tagStr.toLowerCase().indexOf(" target") + 6);
                String finalStr2 = finalStr.substring(finalStr.indexOf("=") + 1);
                if(finalStr2.trim().startsWith("\"")) {
                    String finalStr3 = finalStr2.trim().substring(1);
                    String finalResult = finalStr3.substring(0, finalStr3.indexOf("\""));
                    return (new StringBuffer("!-- ")).append(attrName).append("=").append(curAttrValue).append(" --> <base target=\"").append(finalResult).append("\"").toString();
                }
                if(finalStr2.trim().startsWith("'")) {
                    String finalStr3 = finalStr2.trim().substring(1);
                    String finalResult = finalStr3.substring(0, finalStr3.indexOf("'"));
                    return (new StringBuffer("!-- ")).append(attrName).append("=").append(curAttrValue).append(" --> <base target='").append(finalResult).append("'").toString();
                } else {
                    return (new StringBuffer("!-- ")).append(tagStr).append(" --").toString();
                }
            }
            return (new StringBuffer("!-- ")).append(tagStr).append(" --").toString();
        }

        if(needconvert) {
            ret.append(tagStr.substring(copyPos, attrValueStart));
            if(curAttrValue.regionMatches(true, 0, "javascript:", 0, "javascript:".length())) {
                ret.append((new StringBuffer(String.valueOf(curAttrValue.substring(0, "javascript:".length())))).append(parseJS(curAttrValue.substring("javascript:".length()), request)).toString());
            } else
            if(rewriterules.size() > 0) {
                String rewritestr = curAttrValue;
                int num = rewriterules.size();
                for(int k = 0; k < num; k++) {
                    String curRule = (String)rewriterules.get(k);
                    if(curRule == null || curRule.trim().equals("")) {
                        rewritestr = translateURL(rewritestr, request, specialAttr, false);
                        continue;
                    }
                    int matchsize = stringIndexOf(rewritestr, curRule);
                    if(matchsize != -1 && matchsize < rewritestr.length()) {
                        String toBeTranslated = rewritestr.substring(matchsize);
                        String tmpStr = rewritestr.substring(0, matchsize);
                        rewritestr = (new StringBuffer(String.valueOf(tmpStr))).append(translateURL(toBeTranslated, request, specialAttr, false)).toString();
                    }
                }

                ret.append(rewritestr);
            } else
            if(tagName.equals("meta") && attrName.equals("content")) {
                int index = curAttrValue.indexOf(";");
                if(index == -1) {
                    ret.append(curAttrValue);
                } else {
                    int index1 = curAttrValue.toLowerCase().indexOf("url=", index);
                    if(index1 == -1) {
                        ret.append(curAttrValue);
                    } else {
                        ret.append(curAttrValue.substring(0, index1 + "url=".length()));
                        ret.append(translateURL(curAttrValue.substring(index1 + "url=".length()), request, specialAttr, false));
                    }
                }
            } else
            if(attrName.equals("archive") && tagName.equals("applet")) {
                StringTokenizer archive_option = new StringTokenizer(curAttrValue, ",");
                int as = archive_option.countTokens();
                for(int a = 0; a < as; a++) {
                    ret.append(translateURL(archive_option.nextToken(), request, specialAttr, false));
                    if(a < as - 1)
                        ret.append(',');
                }

            } else {
                ret.append(translateURL(curAttrValue, request, specialAttr, false));
            }
            ret.append(tagStr.substring(attrValueEnd));
        } else
        if(scriptAttr) {
            ret.append(tagStr.substring(copyPos, attrValueStart));
            ret.append(parseJS(curAttrValue, request));
            ret.append(tagStr.substring(attrValueEnd));
        } else
        {
            ret.append(tagStr.substring(copyPos));
        }
        return ret.toString();
    }

    /**
     * Rewrites an XML body by parsing it into a GenericNode tree and printing it again through
     * printTree. Text starting with "<xsl:stylesheet", or whose root is xsl:stylesheet, is not
     * rewritten, nor is it when parsing throws or the printed tree is " "; leading instructions
     * already cut off are then missing. Otherwise the cut "<?...?>" instructions are put back in
     * front of the result.
     */
    private String parseXML(String strXML, Request req)
    {
        String sb = "";
        WebtopParser wtptest = new WebtopParser(true);
        GenericNode xmlgn = null;
        boolean isLargePageXML = false;
        // Bodies over 960 characters get a newline after each closed element.
        if(strXML.length() > 960)
            isLargePageXML = true;
        if(strXML.startsWith("<xsl:stylesheet"))
            return strXML;
        try {
            String preamble = "";
            int index = strXML.indexOf("<?");
            int endindex;
            // Each pass adds the text from the first "<?" to the first "?>" to preamble and
            // removes everything up to that "?>" from strXML.
            for(endindex = strXML.indexOf("?>"); index != -1 && endindex != -1; endindex = strXML.indexOf("?>")) {
                preamble = (new StringBuffer(String.valueOf(preamble))).append(strXML.substring(index, endindex + 2)).toString();
                strXML = strXML.substring(endindex + 2);
                index = strXML.indexOf("<?");
            }

            // The parser reads bytes, so the text is encoded as UTF-8 first.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(strXML.trim().getBytes("UTF-8"));
            xmlgn = (GenericNode)wtptest.parse(inputStream);
            if(xmlgn._name.equalsIgnoreCase("xsl:stylesheet"))
                return strXML;
            sb = printTree(xmlgn, req, isLargePageXML).toString();
            if(sb.equals(" "))
                return strXML;
            if(preamble != "" && preamble != null)
                sb = (new StringBuffer(String.valueOf(preamble))).append(sb).toString();
        }
        catch(Exception e) {
            GWDebug.debug.message( " XML parser exception --- " +e);
            sb = strXML;
        }
        return sb;
    }

    /**
     * Writes one element and, recursively, its children. Attributes come in Hashtable order; a
     * value is translated with specialAttr true when xmlAttHash maps the attribute name to " " or
     * to this element's name, and copied otherwise. The element's text, escaped by processPCData,
     * goes after all child elements and is translated when xmlTextHash maps the element to " ", or
     * to '|'-separated key=value pairs one of which the element carries.
     */
    private StringBuffer printTree(GenericNode gn, Request request, boolean isLargePageXML)  {
        String name = gn._name;
        Vector elems = gn._elems;
        Hashtable atts = gn._atts;
        Hashtable elemSetAtts = new Hashtable();
        String pcdata = gn._pcdata;
        pcdata = processPCData(pcdata);
        boolean hasChildren = false;
        boolean hasText = false;
        boolean hasTextAttribute = false;
        StringBuffer tree = new StringBuffer();
        tree.append("<").append(name);
        if(xmlTextHash.containsKey(name))
            if(xmlTextHash.get(name).equals(" ")) {
                hasTextAttribute = false;
                hasText = true;
            } else {
                hasTextAttribute = true;
                hasText = false;
                String eleAtts = null;
                StringTokenizer st1 = new StringTokenizer((String)xmlTextHash.get(name), "|");
                String s;
                for(; st1.hasMoreTokens(); elemSetAtts.put(s, s)) {
                    eleAtts = st1.nextToken();
                    s = eleAtts.trim();
                }

            }
        for(Enumeration en = atts.keys(); en.hasMoreElements();) {
            String key = (String)en.nextElement();
            // elemSetAtts holds each trimmed pair as both key and value, so contains finds an
            // attribute written as key=value, such as "rel=alt" for rel="alt".
            if(hasTextAttribute && elemSetAtts.contains((new StringBuffer(String.valueOf(key))).append("=").append(atts.get(key)).toString()))
                hasText = true;
            if(xmlAttHash.containsKey(key)) {
                if(!xmlAttHash.get(key).equals(" ") && !xmlAttHash.get(key).equals(name)) {
                    tree.append(" ").append(key).append("=\"");
                    tree.append(atts.get(key)).append("\"");
                } else {
                    tree.append(" ").append(key).append("=\"");
                    tree.append(translateURL((String)atts.get(key), request, true, false));
                    tree.append("\"");
                }
            } else {
                tree.append(" ").append(key).append("=\"");
                tree.append(atts.get(key)).append("\"");
            }
        }

        // An element has a closing tag only when it has text or child elements; otherwise it is
        // written as "<name .../>".
        if(pcdata != null || elems.elements().hasMoreElements()) {
            hasChildren = true;
            tree.append(">");
        } else {
            tree.append("/>");
            if(isLargePageXML)
                tree.append("\n");
        }
        for(Enumeration enum1 = elems.elements(); enum1.hasMoreElements();)
            tree.append(printTree((GenericNode)enum1.nextElement(), request, isLargePageXML));

        if(pcdata != null) {
            if(hasText)
                tree.append(translateURL(pcdata, request, false, false));
            else
                tree.append(pcdata);
        }
        if(hasChildren) {
            tree.append((new StringBuffer("</")).append(name).append(">").toString());
            if(isLargePageXML)
                tree.append("\n");
        }
        return tree;
    }

    /**
     * Escapes '&', '<' and '>' in element text; null stays null.
     */
    private static final String processPCData(String s) {
        if(s != null)
            s = searchAndReplace(s, XML_ENTITIES);
        return s;
    }

    /**
     * Replaces every occurrence of fstr with rstr, restarting the search at the start after each
     * replacement; the input is trimmed first. parseTag uses it with " " and "" to drop all
     * spaces.
     */
    private String searchAndReplace(String str, String fstr, String rstr)
    {
        StringBuffer sb = new StringBuffer(str.trim());
        int index;
        for(index = 0; (index = sb.toString().indexOf(fstr)) != -1;)
            sb.replace(index, index + fstr.length(), rstr);

        return sb.toString();
    }

    /**
     * Pairs are applied from last to first, so '&' is escaped before '<' and '>' bring in their
     * own '&'. After each replacement, the text up to the end of the inserted string moves to
     * sbOut and is no longer searched, so the '&' of "&amp;" is not matched again. For example,
     * "a&b" becomes "a&amp;b" in one step.
     */
    private static String searchAndReplace(String s, String ary[][]) {
        StringBuffer sbIn = new StringBuffer(s);
        String sbOut = new String("");
        for(int i = ary.length - 1; i >= 0; i--) {
            int j;
            while((j = sbIn.toString().indexOf(ary[i][0])) != -1)  {
                sbIn.replace(j, j + ary[i][0].length(), ary[i][1]);
                sbOut = (new StringBuffer(String.valueOf(sbOut))).append(sbIn.substring(0, j + ary[i][1].length())).toString();
                sbIn.delete(0, j + ary[i][1].length());
            }
            // The text already processed is put back in front, so the next pair searches the whole
            // string again.
            sbIn.insert(0, sbOut);
            sbOut = "";
        }

        return sbIn.toString();
    }

    /**
     * Matches a '*' wildcard pattern against str and returns the index just past the match, or -1.
     * The pieces between '*'s must occur in order; the first must be at 0 unless the pattern
     * starts with '*', and a trailing '*' makes the match run to the end. ("abcdef", "a*d") gives
     * 4, ("abcdef", "*c*") gives 6, and a pattern of only '*'s gives str.length().
     */
    public static int stringIndexOf(String str, String _pattern)
    {
        if(str == null || _pattern == null)
            return -1;
        if(_pattern.length() == 0)
            return -1;
        boolean begin = !_pattern.startsWith("*");
        boolean end = !_pattern.endsWith("*");
        StringTokenizer st = new StringTokenizer(_pattern, "*");
        int count = st.countTokens();
        if(count == 0)
            return str.length();
        boolean firstToken = true;
        int j = 0;
        do {
            if(!st.hasMoreTokens())
                break;
            // Once an earlier piece reached the end of str, any further piece fails.
            if(j >= str.length())
                return -1;
            String token = st.nextToken();
            int i = str.indexOf(token, j);
            if(i != -1) {
                if(firstToken) {
                    firstToken = false;
                    if(begin && i != 0)
                        return -1;
                }
                j = i + token.length();
            } else {
                return -1;
            }
        } while(true);
        if(!end)
            return str.length();
        else
            return j;
    }

    /**
     * True only when the match runs to the end of str, trailing whitespace ignored: ("abc", "a*")
     * is true, ("abcd", "a*c") is false because the match ends at 3 of 4.
     */
    public static boolean stringMatch(String str, String pattern) {
        int index = stringIndexOf(str, pattern);
        if(index == -1)
            return false;
        return index == str.trim().length();
    }

    /**
     * Treats the position as quoted when an odd number of ch occur before it and another ch occurs
     * at or after it; in "x='<head'" one quote precedes "<head" and one follows, so that tag is
     * skipped.
     */
    private boolean tagInQuotes(String buffer, int start, char ch)
    {
        if(buffer.lastIndexOf(ch, start) == -1)
            return false;
        int quotes = 0;
        for(int i = 0; i < start; i++)
            if(buffer.charAt(i) == ch)
                quotes++;

        if(quotes % 2 == 1 && buffer.indexOf(ch, start) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Translates through translateSB without a session and encodes the result with the charset
     * from the Content-Type header or the translated page's meta tag; without one, or when it is
     * unsupported, the platform default encoding is used. Returns null when translation failed.
     */
    public BufferedInputStream translate(Response response, Request request)
    {
        StringBuffer translated = translateSB(response, request, null);
        if(translated == null)
            return null;
        String tempstr = translated.toString();
        BufferedInputStream bis = null;
        String charSet = null;
        charSet = getCharacterEncoding(response, tempstr);
        try {
            if( charSet != null )
                bis = new BufferedInputStream(new ByteArrayInputStream(tempstr.getBytes(charSet)));
            else
                bis = new BufferedInputStream(new ByteArrayInputStream(tempstr.getBytes()));
        } catch (UnsupportedEncodingException uee){
            bis = new BufferedInputStream(new ByteArrayInputStream(tempstr.getBytes()));
            GWDebug.debug.message("HTMLTranslator: Unsupported charset: ", uee);
        }

        return bis;
    }

    /**
     * Returns the translated body encoded with the platform default charset, or null when
     * translation failed.
     */
    public BufferedInputStream translate(URLConnection urlconnection)
    {
        StringBuffer translated = translateSB(urlconnection);
        if(translated == null)
            return null;
        return new BufferedInputStream(new ByteArrayInputStream(translated.toString().getBytes()));
    }

    /**
     * After resetSyntax and wordChars over 0 to 255 every character is a word character, as
     * StreamTokenizer treats those above 255 as letters, so the loop just joins the whole input
     * before parseCSS runs. A read error is logged and the text read so far is used.
     */
    private StringBuffer translateCSS(StreamTokenizer st, Request r)
    {
        st.resetSyntax();
        st.wordChars(0, '\377');
        StringBuffer inputbuf = new StringBuffer();
        StringBuffer outputbuf = new StringBuffer();
        try {
            int type;
            while((type = st.nextToken()) != -1)
                inputbuf.append(st.sval);
        }
        catch(Exception ex) {
            GWDebug.debug.message("HTMLTranslator cannot translate Style Sheet", ex);
        }
        outputbuf.append(parseCSS(inputbuf.toString(), r));
        return outputbuf;
    }

    /**
     * Tokenizer-based HTML pass used for URLConnection bodies and for HTML spans that parseJS
     * finds. Making '<' and then '>' the only ordinary character splits the input into text and
     * tag tokens. Only script blocks are buffered; style, xml and span get no special handling,
     * and no helper script is inserted. A comment-wrapped script body is split at its last "//"
     * only. With isjavascripvar, text outside tags goes through applyFracturedRules.
     */
    private StringBuffer translateHTML(StreamTokenizer st, Request r, boolean isjavascripvar)
    {
        boolean getScript = false;
        StringBuffer bf = new StringBuffer();
        st.resetSyntax();
        st.wordChars(0, '\377');
        st.ordinaryChar(60);
        boolean getTagName = false;
        StringBuffer scriptbf = new StringBuffer();
        StringBuffer formbf = new StringBuffer();
        StringBuffer appletbf = new StringBuffer();
        StringBuffer selectbf = new StringBuffer();
        try {
            int type;
            while ((type = st.nextToken()) != -1) {
                String str = st.sval;
                // After '<' the tokenizer is reset to stop only at '>', so a '<' inside the tag
                // token stays in its text; after '>' it stops at '<' again.
                if (st.ttype == '<') {
                    st.resetSyntax();
                    st.wordChars(0, '\377');
                    st.ordinaryChar(62);
                    getTagName = true;
                    if (getScript)
                        scriptbf.append("<");
                    else {
                        bf.append("<");
                    }
                } else if (st.ttype == '>') {
                    st.resetSyntax();
                    st.wordChars(0, '\377');
                    st.ordinaryChar(60);
                    getTagName = false;
                    if (getScript)
                        scriptbf.append(">");
                    else {
                        bf.append(">");
                    }
                } else {if (str == null) continue;
                    if (str.trim().length() == 0) {
                        if (getScript)
                            scriptbf.append(str);
                        else
                            bf.append(str);
                    }
                    else
                    {
                        if (getTagName) {
                            if (getScript) {
                                int i_endslash = str.lastIndexOf('<');
                                String strRealEndSlash = "";
                                if (i_endslash != -1) {
                                    strRealEndSlash = str.substring(i_endslash + 1);
                                    scriptbf.append(str.substring(0, i_endslash + 1));
                                }
                                else {
                                    strRealEndSlash = str;
                                }if (strRealEndSlash.trim().equalsIgnoreCase("/script")) {
                                    getScript = false;
                                    String rawcode = scriptbf.toString().trim();
                                    String newrawcode = rawcode.substring(1, rawcode.length() - 1);

                                    bf.append(">");
                                    if (newrawcode.trim().startsWith("<!--")) {
                                        int endcommenetindex = newrawcode.lastIndexOf("//");
                                        if (endcommenetindex != -1)
                                            bf.append(new StringBuffer(String.valueOf(parseJS(newrawcode.substring(0, endcommenetindex), r))).append(newrawcode.substring(endcommenetindex)).toString());
                                        else
                                            bf.append(parseJS(newrawcode, r));
                                    } else {
                                        bf.append(parseJS(newrawcode, r));
                                    }
                                    bf.append("<").append(strRealEndSlash);
                                    scriptbf.setLength(0);
                                } else {
                                    scriptbf.append(strRealEndSlash);
                                }
                            } else if (str.indexOf("=") == -1) {
                                bf.append(str);
                            } else if (str.startsWith("!--") && str.endsWith("--")) {
                                bf.append(str);
                            } else {
                                String tagName = str.trim();
                                bf.append(parseTag(tagName, r, formbf, appletbf, selectbf));
                            }if (str.trim().regionMatches(true, 0, "script", 0, "script".length()))
                                getScript = true;
                        }
                        else {
                            if (getScript)
                                scriptbf.append(str);
                            else if (isjavascripvar)
                                bf.append(applyFracturedRules(str, r));
                            else
                                bf.append(str);
                        }
                    }
                }
            }
            // A script block still open at the end is appended untranslated.
            if (scriptbf.length() > 0)
                bf.append(scriptbf.toString());
        } catch (Exception ex) {
            GWDebug.debug.message("HTMLTranslator cannot translate HTML", ex);
        }
        return bf;
    }
    /**
     * Joins the whole tokenizer input into one string, as translateCSS does, and rewrites it with
     * parseJS.
     */
    private StringBuffer translateJS(StreamTokenizer st, Request r) {
        st.resetSyntax();
        st.wordChars(0, 255);
        StringBuffer inputbuf = new StringBuffer();
        StringBuffer outputbuf = new StringBuffer();
        try {
            int type;
            while((type = st.nextToken()) != -1)
                    inputbuf.append(st.sval);

        }
        catch(Exception ex) {
            GWDebug.debug.message("HTMLTranslator cannot translate JavaScript", ex);
        }
        outputbuf.append(parseJS(inputbuf.toString(), r));
        return outputbuf;
    }
    /**
     * Decodes the body with the platform default to find the charset, then decodes it again with
     * that charset. It then dispatches by Content-Type: JavaScript, CSS, XML, else HTML. CSS and
     * XML are decoded with that charset as well. The result is null when reading or
     * translating fails.
     */
    public StringBuffer translateSB(Response response, Request request,
           com.meltatra.portalserver.session.Session session) {
        if(GWDebug.debug.debugEnabled())
            GWDebug.debug.message((new StringBuffer("HTMLTranslator: Translate ")).append(request.getObject()).toString());
        StringBuffer result = null;
        // The length is parsed from the text after the first ':', if there is one, and exactly
        // that many bytes are read; a shorter stream ends in an EOFException and a null result.
        String contentLengthString = response.getResponseHeader("Content-length");
        BufferedInputStream in = response.getContentStream();
        String content;
        if(contentLengthString != null)  {
            int index = contentLengthString.indexOf(':');
            int contentLengthInt = (new Integer(contentLengthString.substring(index + 1).trim())).intValue();
            try {
                byte byteData[] = readContent(in, contentLengthInt);
                // Decoded with the platform default only to find the charset; each branch decodes
                // the bytes again with it.
                content = new String(byteData);
                String charsetname = getCharacterEncoding(response, content);
                if(response.getContentType().indexOf("application/x-javascript") != -1) {
                    String path = "";
                    String refererhead = request.getRequestHeader("Referer");
                    if(refererhead != null) {
                        StringTokenizer refst = new StringTokenizer(refererhead, " ");
                        refst.nextToken();
                        path = refst.nextToken().trim();
                        if(path == null || path.equals(""))
                            refererhead = null;
                        else {
                            String gatewayHost = request.getGatewayHost();
                            String gwPrefix = null;
                            // The gateway port is left out of the prefix when it is the default
                            // for the gateway protocol, matching the prefix translateURL builds.
                            if(_gwProtocol.equals("https") && _eproxyport.equals("443") || _gwProtocol.equals("http") && _eproxyport.equals("80"))
                                gwPrefix = (new StringBuffer(String.valueOf(_gwProtocol))).append("://").append(gatewayHost).append("/").toString();
                            else
                                gwPrefix = (new StringBuffer(String.valueOf(_gwProtocol))).append("://").append(gatewayHost).append(":").append(_eproxyport).append("/").toString();
                            if(path.indexOf(gwPrefix) == 0)
                                path = path.substring(gwPrefix.length());
                            request.setBase(path, this);
                        }
                    }
                    if( charsetname == null )
                        result = new StringBuffer(parseJS(new String(byteData), request));
                    else
                        result = new StringBuffer(parseJS(new String(byteData, charsetname), request));
                } else if(response.getContentType().indexOf("text/css") != -1)
                    result = new StringBuffer(parseCSS(charsetname == null ? new String(byteData) : new String(byteData, charsetname), request));
                else
                if(response.getContentType().indexOf("text/xml") != -1) {
                    result = new StringBuffer(parseXML(charsetname == null ? new String(byteData) : new String(byteData, charsetname), request));

                } else {
                    // With a session, the page charset can be swapped for a compatible one chosen
                    // by the user profile's iwtUser-HTMLcharset attribute: a euc-jp client with a
                    // shift_jis or SJIS page, or a shift_jis client with an EUC_JP or euc-jp page.
                    // A failed profile lookup is logged and skipped.
                    if( charsetname == null )
                        result = MytranslateHTML(new String(byteData), request);
                    else {
                        if( session != null ) {
                            String clientcharset = null;
                            try {
                                clientcharset = session.getUserProfile().getAttributeString("iwtUser-HTMLcharset");
                            }
                            catch(Exception ex) {
                                GWDebug.debug.message("Could not get iwtUser-HTMLcharset value", ex);
                            }
                            if( clientcharset != null ) {
                                if( clientcharset.equalsIgnoreCase("euc-jp") ) {
                                    if( charsetname.equalsIgnoreCase("shift_jis") || charsetname.equalsIgnoreCase("SJIS") )
                                        charsetname = "SJISCompat1";
                                }
                                if( clientcharset.equalsIgnoreCase("shift_jis") ) {
                                    if( charsetname.equalsIgnoreCase("EUC_JP") || charsetname.equalsIgnoreCase("euc-jp" ) )
                                        charsetname =  "EUC_JPCompat1";
                                }
                            }
                        }
                        result = MytranslateHTML(new String(byteData, charsetname), request);
                    }
                }
            }
            catch(UnsupportedEncodingException ex) {
                GWDebug.debug.message("HTMLTranslator caught UnsupportedEncoding exception when translating", ex);
                result = null;
            }
            catch(Exception ex) {
                GWDebug.debug.message("HTMLTranslator caught exception when translating", ex);
                result = null;
            }
        } else  {
            // Without Content-length the stream is read to its end in 2048-byte chunks; no
            // session-based charset swap is made on this path.
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int currentByteRead = 0;
                byte byteData[] = new byte[2048];
                while((currentByteRead = in.read(byteData)) > 0)
                    bos.write(byteData, 0, currentByteRead);
                String charsetname = getCharacterEncoding(response, new String(bos.toString()));
                if(response.getContentType().indexOf("application/x-javascript") != -1) {
                    String path = "";
                    String refererhead = request.getRequestHeader("Referer");
                    if(refererhead != null) {
                        StringTokenizer refst = new StringTokenizer(refererhead, " ");
                        refst.nextToken();
                        path = refst.nextToken().trim();
                        if(path == null || path.equals(""))
                            refererhead = null;
                        else {
                            String gatewayHost = request.getGatewayHost();
                            String gwPrefix = null;
                            if(_gwProtocol.equals("https") && _eproxyport.equals("443") || _gwProtocol.equals("http") && _eproxyport.equals("80"))
                                gwPrefix = (new StringBuffer(String.valueOf(_gwProtocol))).append("://").append(gatewayHost).append("/").toString();
                            else
                                gwPrefix = (new StringBuffer(String.valueOf(_gwProtocol))).append("://").append(gatewayHost).append(":").append(_eproxyport).append("/").toString();
                            if(path.indexOf(gwPrefix) == 0)
                                path = path.substring(gwPrefix.length());
                            request.setBase(path, this);
                        }
                    }
                    if( charsetname == null )
                        result = new StringBuffer(parseJS(bos.toString(), request));
                    else
                        result = new StringBuffer(parseJS(bos.toString(charsetname), request));
                } else if(response.getContentType().indexOf("text/css") != -1)
                    result = new StringBuffer(parseCSS(charsetname == null ? bos.toString() : bos.toString(charsetname), request));
                else if(response.getContentType().indexOf("text/xml") != -1)
                    result = new StringBuffer(parseXML(charsetname == null ? bos.toString() : bos.toString(charsetname), request));
                else if( charsetname == null )
                    result = MytranslateHTML(bos.toString(), request);
                else
                    result = MytranslateHTML(bos.toString(charsetname), request);
            }
            catch(UnsupportedEncodingException ex) {
                GWDebug.debug.message("HTMLTranslator caught UnsupportedEncoding exception", ex);
                result = null;
            }
            catch(IOException ex) {
                GWDebug.debug.message("HTMLTranslator caught Exception", ex);
                result = null;
            }
        }
        return result;
    }
    /**
     * The request built here has an empty gateway host, so translateURL never adds the gateway
     * prefix and scripts get the iplanet variant. When the URL has no explicit port, the default
     * port of its protocol is used.
     */
    public StringBuffer translateSB(URLConnection urlconnection) {
        if(GWDebug.debug.debugEnabled())
            GWDebug.debug.message((new StringBuffer("HTMLTranslator: translate ")).append(urlconnection.getURL().getFile()).toString());
        BufferedInputStream in = null;
        int contentLengthInt = urlconnection.getContentLength();
        StreamTokenizer st;
        // With a known length, exactly that many bytes are read and decoded with the platform
        // default; otherwise the tokenizer reads the stream directly through an InputStreamReader.
        // The stream is closed after translation, and also when reading a known length fails.
        if(contentLengthInt != -1) {
            try {
                in = new BufferedInputStream(urlconnection.getInputStream());
                byte byteData[] = readContent(in, contentLengthInt);
                st = new StreamTokenizer(new StringReader(new String(byteData)));
            }
            catch(Exception ex) {
                GWDebug.debug.message("HTMLTranslator caught exception when translating", ex);
                closeQuietly(in);
                return null;
            }
        } else {
            try {
                in = new BufferedInputStream(urlconnection.getInputStream());
                st = new StreamTokenizer(new InputStreamReader(in));
            }
            catch(Exception ex) {
                GWDebug.debug.message("HTMLTranslator caught exception when translating", ex);
                return null;
            }
        }
        // A request built from the URL supplies the host, port, protocol and object used to
        // resolve relative links.
        HTTPRequest req = new HTTPRequest();
        URL url = urlconnection.getURL();
        req.setHost(url.getHost());
        req.setPort(String.valueOf(url.getPort() != -1 ? url.getPort() : url.getDefaultPort()));
        req.setProtocol(url.getProtocol());
        req.setObject(url.getFile());
        req.setGatewayHost("");
        StringBuffer result = null;
        if(urlconnection.getContentType().indexOf("application/x-javascript") != -1)
            result = translateJS(st, req);
        else
        if(urlconnection.getContentType().indexOf("text/css") != -1)
            result = translateCSS(st, req);
        else
        if(urlconnection.getContentType().indexOf("text/xml") != -1)
            result = translateXML(st, req);
        else
            result = translateHTML(st, req, false);
        closeQuietly(in);
        return result;
    }
    /**
     * Resolves a URL found in a page and, when a gateway host is set, prefixes it with the gateway
     * address. Relative forms are first made absolute or root-relative against the base href or
     * request object; root-relative and absolute URLs then get the gateway prefix, an https
     * upgrade when secureURL matches, and their path and query. Whenever it decides not to
     * rewrite, the original untrimmed string is returned. specialAttr forces absolute URLs through
     * when their host is not translatable, and translateScheme adds the gateway scheme and '/'
     * after the prefix.
     */
    String translateURL(String urlStr, Request req, boolean specialAttr, boolean translateScheme) {
        if(GWDebug.debug.debugEnabled()) {
            GWDebug.debug.message((new StringBuffer("translateURL: ")).append(urlStr).toString());
            GWDebug.debug.message((new StringBuffer("mustTranslate ")).append(specialAttr).toString());
            GWDebug.debug.message((new StringBuffer("addScheme ")).append(translateScheme).toString());
        }
        boolean externScheme = req.getGatewayScheme().equals("external") ? true : false;
        String gatewayHost = req.getGatewayHost();
        String gwPrefix = null;
        if(_gwProtocol.equals("https") && _eproxyport.equals("443") || _gwProtocol.equals("http") && _eproxyport.equals("80"))
            gwPrefix = (new StringBuffer(String.valueOf(_gwProtocol))).append("://").append(gatewayHost).append("/").toString();
        else
            gwPrefix = (new StringBuffer(String.valueOf(_gwProtocol))).append("://").append(gatewayHost).append(":").append(_eproxyport).append("/").toString();
        String gwPrefixNoPort = (new StringBuffer(String.valueOf(_gwProtocol))).append("://").append(gatewayHost).append("/").toString();
        // With no gateway host, URLs are still resolved but never get a gateway prefix.
        boolean nogateway = gatewayHost.length() != 0 ? false : true;
        String orgUrlStr = urlStr;
        urlStr = urlStr.trim();
        // Leading "./" are stripped repeatedly, so "././a" becomes "a".
        for(; urlStr.startsWith("./"); urlStr = urlStr.substring(2));
        if( urlStr.startsWith("http://localhost")
             || urlStr.startsWith("http://127.0.0.1") )
            return orgUrlStr;

        if(urlStr.startsWith("'") && urlStr.endsWith("'"))
            urlStr = urlStr.substring(1, urlStr.length() - 1);
        if(urlStr.toLowerCase().startsWith("http:/") && !urlStr.toLowerCase().startsWith("http://"))
            urlStr = (new StringBuffer("http://")).append(req.getHost()).append(":").append(req.getPort()).append(urlStr.substring("http:".length())).toString();
        else
        if(urlStr.startsWith("https:/") && !urlStr.startsWith("https://"))
            urlStr = (new StringBuffer("https://")).append(req.getHost()).append(":").append(req.getPort()).append(urlStr.substring("https:".length())).toString();
        else
        if(urlStr.startsWith("../")) {
            // Each leading "../" raises level and is removed; the rest is resolved against the
            // directory of the base object or request object, climbing one '/' per level. Object
            // "/a/b/c.html" and "../x.gif": the last '/' is at 4, one step back gives 2, so the
            // result is "/a/x.gif", which then goes through the root-relative handling below.
            int level = 0;
            String newPath = urlStr;
            for(; newPath.startsWith("../"); newPath = newPath.substring("../".length())) {
                level++;
                if(newPath.length() == 3) {
                    newPath = "";
                    break;
                }
            }
            String object = null;
            if(req.getBaseHref() != null)
                object = req.getBaseObj();
            else
                object = req.getObject();
            if(object == null)
                urlStr = (new StringBuffer("/")).append(newPath).toString();
            else
            {
                // A '/' inside the query is ignored by searching for the last '/' before the '?'.
                int i = object.indexOf('?');
                if(i == -1)
                    i = object.lastIndexOf('/');
                else
                    i = object.lastIndexOf('/', i);
                if(i == -1)
                    urlStr = (new StringBuffer("/")).append(newPath).toString();
                else {
                    while(i > 0 && level > 0) {
                        i = object.lastIndexOf('/', i - 1);
                        level--;
                    }
                    if(i == -1)
                        urlStr = (new StringBuffer("/")).append(newPath).toString();
                    else
                        urlStr = (new StringBuffer(String.valueOf(object.substring(0, i)))).append("/").append(newPath).toString();
                }
            }
        } else
        if(urlStr.toLowerCase().startsWith("http:") || urlStr.toLowerCase().startsWith("https:") || urlStr.startsWith("/"))
            ;
        else
        if (urlStr.startsWith("#")) {
            // Fragment-only links are kept as they are.
            return orgUrlStr;
        }   else
        if(!req.getArchiveTranslate())
            return orgUrlStr;
        else {
            int colonIndex = urlStr.indexOf(':');
            if(colonIndex > 0 && isValidURLScheme(urlStr.substring(0, colonIndex)))
                return orgUrlStr;
            String object = null;
            if(req.getBaseHref() != null)
                object = req.getBaseObj();
            else
                object = req.getObject();
            if(object == null)
                object = "";
            int qmarkIndex = object.indexOf('?');
            int slashIndex;
            if(qmarkIndex == -1)
                slashIndex = object.lastIndexOf('/');
            else
                slashIndex = object.lastIndexOf('/', qmarkIndex);
            if(slashIndex == -1)
                return orgUrlStr;
            if(req.getBaseHref() != null)
                urlStr = (new StringBuffer(String.valueOf(req.getBaseUrlWithoutObj()))).append(object.substring(0, slashIndex)).append("/").append(urlStr).toString();
            else
                urlStr = (new StringBuffer(String.valueOf(req.getProtocol()))).append("://").append(req.getHost()).append(":").append(req.getPort()).append(object.substring(0, slashIndex)).append("/").append(urlStr).toString();
            // Without a gateway host the resolved absolute URL is the result; with one it goes on
            // to the rewrite stage.
            if(nogateway)
                return urlStr;
        }
        // Absolute http and https URLs and root-relative paths arrive here unchanged from the
        // checks above, alongside resolved relative ones.
        StringBuffer newUrlStr = new StringBuffer();
        String protocol = "";
        String host = "";
        // Absent ports default to "80", which is left out of the rewritten URL.
        String port = "80";
        String path = "";
        String query = "";
        if(urlStr.length() == 0 || urlStr.startsWith(gwPrefix) || _eproxyport.equals("443") && urlStr.startsWith(gwPrefixNoPort) ||
            urlStr.toLowerCase().startsWith((new StringBuffer("/http")).append(_stringColon).append("//").toString())  ||
            urlStr.toLowerCase().startsWith((new StringBuffer("/https")).append(_stringColon).append("//").toString())) {
            return orgUrlStr;
        }
        // The query, '?' included, is split off and appended unchanged at the end; a '?' at
        // position 0 stays in place.
        int index = urlStr.indexOf('?');
        if(index > 0) {
            query = urlStr.substring(index);
            urlStr = urlStr.substring(0, index);
        }
        // Root-relative URLs skip host parsing and get an origin in front below.
        boolean isPartialURL = urlStr.charAt(0) != '/' ? false : true;
        int colon = -1;
        int slash = -1;
        if(isPartialURL)
        {
            colon = -1;
            slash = -1;
        } else {
           colon = urlStr.indexOf(':');
            if(colon == -1) {
              slash = -1;
            }   else
            {
                slash = urlStr.indexOf('/', colon + 2);
                protocol = urlStr.substring(0, colon);
            }
        }
        if(slash == -1) {
            path = urlStr;
        } else {
            int atIndex = urlStr.indexOf(':', slash + 1);
            int endIndex = urlStr.indexOf('/', slash + 1);
            if(endIndex == -1) {
                if(atIndex == -1)
                    host = urlStr.substring(slash + 1);
                else {
                    port = urlStr.substring(atIndex + 1);
                    host = urlStr.substring(slash + 1, atIndex);
                }
                path = "";
            } else {
                path = urlStr.substring(endIndex);
                if(atIndex == -1)
                    host = urlStr.substring(slash + 1, endIndex);
                else
                if(atIndex > endIndex) {
                    // A ':' only after the path's first '/' belongs to the path, so the port is
                    // left empty and treated like the default.
                    port = "";
                    host = urlStr.substring(slash + 1, endIndex);
                } else {
                    port = urlStr.substring(atIndex + 1, endIndex);
                    host = urlStr.substring(slash + 1, atIndex);
                }
            }
        }
        if(isPartialURL) {
            boolean translateHost = false;
            String newReferer = req.getBaseHref();
            if(newReferer != null) {
                colon = newReferer.indexOf("//");
                if(colon > 0)
                    newReferer = newReferer.substring(colon + 2);
                colon = newReferer.indexOf(":");
                if(colon > 0)
                    newReferer = newReferer.substring(0, colon);
                slash = newReferer.indexOf("/");
                if(slash > 0)
                    newReferer = newReferer.substring(0, slash);
                translateHost = parseHost(newReferer);
            }
            if(!nogateway) {
                if(req.getBaseHref() == null) {
                    newUrlStr.append(gwPrefix);
                    if(translateScheme)
                        newUrlStr.append(req.getGatewayScheme()).append("/");
                } else
                if(translateHost || translateAll) {
                    newUrlStr.append(gwPrefix);
                    if(translateScheme)
                        newUrlStr.append(req.getGatewayScheme()).append("/");
                }
            }
            if(req.getBaseHref() != null)
                newUrlStr.append(req.getBaseUrlWithoutObj());
            else {
                String newPort = "";
                if(req.getPort().equals("80"))
                    newPort = "";
                else
                    newPort = req.getPort();
                String sslprotocol = "https";
                if(newPort.equals("")) {
                    if(secureURL.hasMatch((new StringBuffer(String.valueOf(req.getProtocol()))).append("://").append(req.getHost()).toString()) && !externScheme && !nogateway) {
                        newUrlStr.append(sslprotocol);
                        newUrlStr.append(_stringColon).append("//");
                        newUrlStr.append(req.getHost());
                        if(!sslPort.equals("443")) {
                            newUrlStr.append(_stringColon);
                            newUrlStr.append(sslPort);
                        }
                    } else {
                        newUrlStr.append(req.getProtocol());
                        newUrlStr.append(_stringColon).append("//");
                        newUrlStr.append(req.getHost());
                    }
                } else if(secureURL.hasMatch((new StringBuffer(String.valueOf(req.getProtocol()))).append("://").append(req.getHost()).append(":").append(newPort).toString()) && !externScheme && !nogateway) {
                    newUrlStr.append(sslprotocol);
                    newUrlStr.append(_stringColon).append("//");
                    newUrlStr.append(req.getHost());
                    if(!sslPort.equals("443")) {
                        newUrlStr.append(_stringColon);
                        newUrlStr.append(sslPort);
                    }
                } else {
                    newUrlStr.append(req.getProtocol());
                    newUrlStr.append(_stringColon).append("//");
                    newUrlStr.append(req.getHost());
                    newUrlStr.append(_stringColon);
                    newUrlStr.append(newPort);
                }
            }
            newUrlStr.append(path);
            newUrlStr.append(query);
            return newUrlStr.toString();
        }
        if(host.length() > 0) {
            boolean translateAble = false;
            if( useNewDomainLogic  )
                translateAble = DomainWebProxyConfig.needTranslate(host, new StringBuffer());
            else
                translateAble = parseHost(host);
            if(!translateAble && !specialAttr && !translateAll)
                return orgUrlStr;
            if(nogateway)
                return orgUrlStr;
            newUrlStr.append(gwPrefix);
            if(translateScheme)
                newUrlStr.append(req.getGatewayScheme()).append("/");
            String sslprotocol = "https";
            String newPort = "";
            if(port.equals("80"))
                newPort = "";
            else
                newPort = port;
            if(newPort.equals("")) {
                if(secureURL.hasMatch((new StringBuffer(String.valueOf(protocol))).append("://").append(host).toString())) {
                    newUrlStr.append(sslprotocol);
                    newUrlStr.append(_stringColon).append("//");
                    newUrlStr.append(host);
                    if(!sslPort.equals("443")) {
                        newUrlStr.append(_stringColon);
                        newUrlStr.append(sslPort);
                    }
                } else {
                    newUrlStr.append(protocol);
                    newUrlStr.append(_stringColon).append("//");
                    newUrlStr.append(host);
                }
            } else if(secureURL.hasMatch((new StringBuffer(String.valueOf(protocol))).append("://").append(host).append(":").append(newPort).toString())) {
                newUrlStr.append(sslprotocol);
                newUrlStr.append(_stringColon).append("//");
                newUrlStr.append(host);
                if(!sslPort.equals("443")) {
                    newUrlStr.append(_stringColon);
                    newUrlStr.append(sslPort);
                }
            } else {
                newUrlStr.append(protocol);
                newUrlStr.append(_stringColon).append("//");
                newUrlStr.append(host);
                newUrlStr.append(_stringColon);
                newUrlStr.append(newPort);
            }
            newUrlStr.append(path);
            newUrlStr.append(query);
            return newUrlStr.toString();
        }
        // URLs without a host, such as "http:x", are returned unchanged.
        return orgUrlStr;
    }

    /**
     * Reads exactly length bytes, throwing EOFException if the stream ends first; a length of 0 or
     * less reads nothing. The initial buffer is capped at 8192 bytes and grows as needed.
     */
    private static byte[] readContent(BufferedInputStream in, int length) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(Math.max(length, 0), 8192));
        byte buf[] = new byte[2048];
        int total = 0;
        while(total < length) {
            int n = in.read(buf, 0, Math.min(buf.length, length - total));
            if(n == -1)
                throw new EOFException();
            bos.write(buf, 0, n);
            total += n;
        }
        return bos.toByteArray();
    }

    /**
     * Closes the stream, logging an IOException instead of throwing it; null is ignored.
     */
    private static void closeQuietly(BufferedInputStream in)
    {
        if(in == null)
            return;
        try {
            in.close();
        }
        catch(IOException ex) {
            GWDebug.debug.message("HTMLTranslator cannot close stream", ex);
        }
    }

    /**
     * Joins the tokenizer input into one string, logs it and rewrites it with parseXML.
     */
    private StringBuffer translateXML(StreamTokenizer st, Request r)
    {
        st.resetSyntax();
        st.wordChars(0, '\377');
        StringBuffer inputbuf = new StringBuffer();
        StringBuffer outputbuf = new StringBuffer();
        try {
            int type;
            while((type = st.nextToken()) != -1)
                inputbuf.append(st.sval);

        }
        catch(Exception ex) {
            GWDebug.debug.message("HTMLTranslator cannot translate XML", ex);
        }
        GWDebug.debug.message("HTMLTranslator translate XML: start");
        GWDebug.debug.message(inputbuf.toString());
        GWDebug.debug.message("HTMLTranslator translate XML: end");
        outputbuf.append(parseXML(inputbuf.toString(), r));
        return outputbuf;
    }

    /**
     * Rule lists for applet_param_match and form_input_match: each entry holds
     * whitespace-separated patterns for the request object, the applet or form name, the parameter
     * or field name, and optional rewrite patterns.
     */
    private static List appletParamValuesList;
    private static List formInputValuesList;
    private static List javaScripRewriteList;
    private static List jshtmlList;
    /**
     * Fragments that applyFracturedRules rewrites wherever they occur in text outside tags of HTML
     * spans found by parseJS.
     */
    private static List jsfracturedhtmlList;
    /**
     * Maps an attribute name to an element name, or to " " for any element; printTree translates
     * the values of matching attributes.
     */
    private static Hashtable xmlAttHash;
    /**
     * Maps an element name to " ", meaning its text is always translated, or to '|'-separated
     * key=value attribute pairs one of which must be present for its text to be translated.
     */
    private static Hashtable xmlTextHash;
    private static String _stringColon = ":";
    public static final String TAGS = "Tags";
    public static final String JAVA_SCRIPT_TAGS = "JavaScriptTags";
    public static final String JAVA_SCRIPT_REWRITE = "JavaScriptRewrite";
    public static final String JAVA_SCRIPT_HTML = "JavaScriptHTML";
    public static final String JAVA_SCRIPT_FRACTURED_HTML = "JavaScriptFracturedHTML";
    public static final String JAVA_SCRIPT_HTML_VARS = "JavaScriptHTMLVariables";
    public static final String JAVA_SCRIPT_VARIABLE = "JavaScriptVariables";
    public static final String JAVA_SCRIPT_VARIABLE_CONVERT = "JavaScriptVariableConvert";
    public static final String XML_ATTRIBUTE = "XMLAttributeRewrite";
    public static final String XML_TEXT = "XMLTextRewrite";
    public static final String XML_TAGS = "XMLTags";
    public static final String JAVA_SCRIPT_TAG = "script";
    public static final String SLASH_JAVA_SCRIPT_TAG = "/script";
    public static final String STYLE_SHEET_TAG = "style";
    public static final String SLASH_STYLE_SHEET_TAG = "/style";
    public static final String SPAN_TAG = "span";
    public static final String SLASH_SPAN_TAG = "/span";
    public static final String XML_TAG = "xml";
    public static final String XML_HEADER = "<?xml version=\"1.0\"?>";
    public static final String SLASH_XML_TAG = "/xml";
    /**
     * Names parseJS writes into scripts; MytranslateHTML searches its output for the same literals
     * to decide whether to insert the helper script.
     */
    public static final String CONVERT_FUNCTION = "iplanet(";
    public static final String GATEWAY_CONVERT_FUNCTION = "iplanetGateway(";
    public static final String CONVERT_WINDOW_PATH = "iplanet_pathname";
    /**
     * Appended by parseJS before parsing and cut off afterwards.
     */
    public static final String DUMMY_FUNCTION = "\nfunction dummy(){}";
    public static final String APPLET_PARAM_VALUES = "AppletParamValues";
    public static final String FORM_INPUT_VALUES = "FormInputValues";
    /**
     * Attribute names whose values parseTag treats as JavaScript (jstagHash) or as URLs (tagHash),
     * loaded from the JavaScriptTags and Tags settings.
     */
    private static Set jstagHash;
    private static Set tagHash;
    private static Set jsvarHash;
    private static Set jsvarcHash;
    private static Set jshtmlvarHash;
    private static String defaultSubDomains;
    private static String protocols;
    /**
     * Port written after a host upgraded to https unless it is "443".
     */
    private static String sslPort = "443";
    private static MatchHttps secureURL = new MatchHttps("secureURL");
    /**
     * When true, absolute URLs are rewritten whatever the host check says, and root-relative URLs
     * under a base href always get the gateway prefix.
     */
    private static boolean translateAll = true;
    /**
     * Gateway port and protocol used in every gateway prefix, both in translateURL and in the
     * generated script.
     */
    private static String _eproxyport;
    private static String _gwProtocol;
    /**
     * Chooses DomainWebProxyConfig.needTranslate over parseHost for the host check on absolute
     * URLs.
     */
    private static boolean useNewDomainLogic = false;
    /**
     * JavaScript source pieces of the generated gateway helper: generateIplanetFunction places the
     * gateway host between convert_function1 and convert_function2, and the request origin between
     * convert_function2 and convert_function3. convert_function2 ends inside a return statement's
     * string literal that convert_function3 closes.
     */
    private static String convert_function1 = "function iplanetGateway(url) {\n    var gwhost = '";
    private static String convert_function2 = "';\n\n    if ((typeof(url) == 'undefined') || (typeof(url) == 'object')) {\n      return 'null';\n    }\n    url1  = url;\n    index = url.indexOf('\"');\n    if (index != -1) {\n        url1 = url.substring(index+1, url.lastIndexOf('\"') );\n    }\n\n    url2  = url1;\n    index = url1.indexOf(\"'\");\n    if (index != -1) {\n        url2 = url1.substring(index+1, url1.lastIndexOf(\"'\") );\n    }\n\n    for (count = 0; count < url2.length; count++) {\n        if (url2.charAt(count) != ' ')\n            break;\n    }\n    url = url2.substring(count);\n    if (url.charAt(0) == '/') {\n";
    private static String convert_function3;
    private static String convert_function4;
    private static String convert_function7;
    /**
     * Pairs of text and entity; the two-argument searchAndReplace applies them from last to first.
     */
    private static final String XML_ENTITIES[][] = {
        {
            "<", "&lt;"
        }, {
            ">", "&gt;"
        }, {
            "&", "&amp;"
        }
    };

    /**
     * Loads all configuration once when the class is loaded and completes the generated script
     * pieces from the gateway protocol and port.
     */
    static
    {
        // The system property switches the host check on absolute URLs to
        // DomainWebProxyConfig.needTranslate when it is "true" in any case.
        useNewDomainLogic = SystemProperties.get(
            "ips.gateway.newDomainLogic",
            "false").equalsIgnoreCase("true");
        // Defaults are to translate all hosts, with gateway protocol https on port 443.
        translateAll = PropertiesProfile.getAppBoolean("TranslateAll", true);
        sslPort = "443";
        _gwProtocol = PropertiesProfile.getAppString("EProxyProtocol", "https");
        _eproxyport = PropertiesProfile.getAppString("EProxyPort", "443");
        javaScripRewriteList = PropertiesProfile.getAppList("JavaScriptRewrite");
        jshtmlList = PropertiesProfile.getAppList("JavaScriptHTML");
        jsfracturedhtmlList = PropertiesProfile.getAppList("JavaScriptFracturedHTML");
        appletParamValuesList = PropertiesProfile.getAppList("AppletParamValues");
        formInputValuesList = PropertiesProfile.getAppList("FormInputValues");
        jshtmlvarHash = PropertiesProfile.getAppHashSet("JavaScriptHTMLVariables", false);
        jsvarHash = PropertiesProfile.getAppHashSet("JavaScriptVariables", false);
        jsvarcHash = PropertiesProfile.getAppHashSet("JavaScriptVariableConvert", false);
        tagHash = PropertiesProfile.getAppHashSet("Tags", true);
        jstagHash = PropertiesProfile.getAppHashSet("JavaScriptTags", true);
        xmlAttHash = PropertiesProfile.getXmlHashtable("XMLAttributeRewrite");
        xmlTextHash = PropertiesProfile.getXmlHashtable("XMLTextRewrite");

        convert_function3 = "' + url;\n    }\n\n    if (url.indexOf('http://127.0.0.1') == 0) {\n        return url;\n    }\n\n    if (url.indexOf('https://127.0.0.1') == 0) {\n        return url;\n    }\n\n    if (url.indexOf('http://localhost') == 0) {\n        return url;\n    }\n\n    if (url.indexOf('https://localhost') == 0) {\n        return url;\n    }\n\n";
        // As in translateURL, the port is omitted for https on 443 and http on 80.
        if( _eproxyport.equals("443") && _gwProtocol.equals("https") ||
            _eproxyport.equals("80") && _gwProtocol.equals("http") ) {
            convert_function2 = (new StringBuffer(String.valueOf(convert_function2))).append("        return '").append(_gwProtocol).append("://' + gwhost + '/").toString();
        } else {
            convert_function2 = (new StringBuffer(String.valueOf(convert_function2))).append("        return '").append(_gwProtocol).append("://' + gwhost + ':").append(_eproxyport).append("/").toString();
        }
        if( _eproxyport.equals("443") && _gwProtocol.equals("https") ||
            _eproxyport.equals("80") && _gwProtocol.equals("http") ) {
            convert_function3 = (new StringBuffer(String.valueOf(convert_function3))).append("    var gwurl = '").append(_gwProtocol).append("://' + gwhost + '/';\n").toString();
        } else {
            convert_function3 = (new StringBuffer(String.valueOf(convert_function3))).append("    var gwurl = '").append(_gwProtocol).append("://' + gwhost + ':").append(_eproxyport).append("/';\n").toString();
        }
        // A URL already under the gateway address is returned as it is; both branches of the
        // generated test yield the same value.
        convert_function3 = (new StringBuffer(String.valueOf(convert_function3))).append("    if (url.indexOf(gwurl) == 0) {\n").append("        tmpstr = url.substring(gwurl.length);\n").append("        if (tmpstr.indexOf('http:/') == 0 ||\n").append("            tmpstr.indexOf('https:/') == 0) {\n").append("            return url;\n").append("        }\n").append("        else {\n").append("            return gwurl + tmpstr;\n").append("        }\n").append("    }\n\n").toString();
        if( _eproxyport.equals("443") && _gwProtocol.equals("https") ||
            _eproxyport.equals("80") && _gwProtocol.equals("http") ) {
            convert_function3 = (new StringBuffer(String.valueOf(convert_function3))).append("    if (url.indexOf('").append(_gwProtocol).append("://' + gwhost + '/') == 0) {\n").append("        return url;\n").append("    }\n\n").append("    if (url.indexOf('://') != -1) {\n").append("        return ('").append(_gwProtocol).append("://' + gwhost + '").append("/redirect/' + url);\n").append("    }\n\n").append("    return url;\n").append("}\n").toString();
        } else {
            convert_function3 = (new StringBuffer(String.valueOf(convert_function3))).append("    if (url.indexOf('://') != -1) {\n").append("        return ('").append(_gwProtocol).append("://' + gwhost + ':").append(_eproxyport).append("/redirect/' + url);\n").append("    }\n\n").append("    return url;\n").append("}\n").toString();
        }
        // Client-side counterpart of translateURL's resolution without a gateway: '/' paths get
        // requestPHP in front, URLs containing ':' are kept, and others are joined to the
        // directory of object after climbing one '/' per leading "../"; "../x.gif" with object
        // "/a/b/c.html" gives requestPHP + "/a/x.gif".
        convert_function4 = new String("function iplanet(url, requestPHP, object) {\n\n    if (url.charAt(0) == '/') {\n        return requestPHP + url;\n    }\n\n    index = url.indexOf(':');\n    if (index != -1) {\n        return url;\n    }\n\n   var tmpstr = url;\n    var level = 0;\n\n    while(tmpstr.indexOf('../') == 0) {\n        level++;\n        if (tmpstr.length == 3) {\n            tmpstr = '';\n            break;\n        }\n        tmpstr = tmpstr.substring(3);\n    }\n\n    indexq = object.indexOf('?');\n    if (indexq == -1) {\n        index = object.lastIndexOf('/');\n    }\n    else {\n        index = object.lastIndexOf('/', indexq);\n    }\n\n    if (index == -1) {\n        return requestPHP + '/' + tmpstr;\n    }\n\n    while (index > 0 && level > 0) {\n        index = object.lastIndexOf('/', index - 1);\n        level--;\n    }\n    if (index == -1) {\n        return requestPHP + '/' + tmpstr;\n    }\n\n    return requestPHP + object.substring(0, index) + '/' + tmpstr;\n}\n");
        convert_function7 = new String("function iplanet_pathname(thePath) {\n\n    newPath = thePath.substr( thePath.indexOf( \"/\", thePath.lastIndexOf(\"://\") + 3 ))\n    return newPath\n}\n");
    }

}
