package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLDecoder;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * The NetFileServlet is the servlet version of the NetFile application.
 * The doGetPost() method extracts the command parameters from the request
 * and initiates the appropriate action by calling the corresponding do<Action>
 * method like doSearchFile, doView etc.
 *
 * @see javax.servlet.http.HttpServlet
 * @see NetFileHelp
 * @see FileOption
 */

public class NetFileServlet
    extends HttpServlet
{
    private static HashMap funcnames = null;

    private static com.meltatra.portalserver.util.Debug debug = null;

    NetFileHelp nfh;

    String helpURL = "";

    static String HTMLcharsetname = "";

    /**
     * Reads the request parameters, checks the session and dispatches
     * to the handler of the requested command.
     */
    private void doGetPost(HttpServletRequest request,
                           HttpServletResponse response)
             throws ServletException, IOException
    {
        String inputName = "";
        String unusedVar1 = "";
        String hostData = "";
        String hostDataRaw = "";
        String hostName = "";
        String optionA = "";
        String optionB = "";
        String enterFlag = "";
        String optionC = "";
        String optionD = "";
        String unusedVar2 = "";
        String inputValue = "";
        String machine = "";
        String domain = "";
        String password = "";
        String userName = "";
        String unusedVar3 = "";
        String serverName = "";
        String param46 = "";
        String osName = "";
        String charset = "";
        String currentPath = "";
        StringBuffer lnfd = new StringBuffer();
        StringBuffer hln = new StringBuffer();
        StringBuffer fsn = new StringBuffer();
        String unusedVar4 = "";
        String param20 = "";
        String param32 = "";
        String pathData = "";
        String param63 = "";
        String param64 = "";
        String unusedVar5 = "";
        String param55 = "";
        String param56 = "";
        String param54 = "";
        String param57 = "";
        String param58 = "";
        String param59 = "";
        String param60 = "";
        String param61 = "";
        String param62 = "";
        String unusedVar6 = "";
        String unusedVar7 = "";
        String unusedVar8 = "";
        String newDir = "";
        String dirName = "";
        String subDir = "";
        String command = "";
        String hostKey = "";
        String hostKey2 = "";
        String mailFlag = "false";
        String guiMode = "";
        int numOption = 0;
        String dataOpt = "";
        String sessionID = "";
        String unusedVar9 = "";
        String locale = "";
        String appName = "";
        String sessionFlagA = "";
        String cancelKey = "";
        String mailFlag2 = "false";
        String tFlag = "false";
        String firstChar = "";
        String listValue = "";
        Hashtable messages = new Hashtable();

        if (debug == null) {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }

        try {
            int i;
            int j;
            funcnames = populateFuncMap();
            Hashtable ht = new Hashtable();
            Hashtable nap = new Hashtable();
            Hashtable dirp = new Hashtable();
            String queryString = request.getQueryString();
            ht = parsePostData(request);
            if (!ht.isEmpty()) {
                nap = ht;
            } else if ((queryString != null) && (queryString.length() != 0)) {
                nap = HttpUtils.parseQueryString(queryString);
            }
            if (nap.containsKey("gui")) {
                Object val = nap.get("gui");
                if (val instanceof String[]) {
                    String[] s = (String[])val;
                    for (i = 0; i < s.length; i++) {
                        guiMode = s[i];
                    }
                }
            }
            if (nap.containsKey("HTMLcharsetname")) {
                Object val = nap.get("HTMLcharsetname");
                if (val instanceof String[]) {
                    String[] s = (String[])val;
                    for (i = 0; i < s.length; i++) {
                        HTMLcharsetname = s[i];
                    }
                }
            }
            Enumeration keys = nap.keys();
            while (keys.hasMoreElements()) {
                inputName = (String)keys.nextElement();
                Object val = nap.get(inputName);
                if (val instanceof String[]) {
                    String[] s = (String[])val;
                    for (i = 0; i < s.length; i++) {
                        if (guiMode.equalsIgnoreCase("html")) {
                            if (!inputName.equalsIgnoreCase("HTMLcharsetname")
                                && !inputName.equalsIgnoreCase("j_encoding")) {
                                inputValue = s[i];
                            }
                        } else {
                            inputValue = s[i];
                        }
                        switch (Integer
                                    .valueOf(funcnames.get(inputName).toString())
                                    .intValue()) {
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: 
                        case 10: 
                        case 11: 
                        case 12: 
                        case 13: 
                        case 14: 
                        case 15: 
                        case 16: 
                        case 17: 
                        case 18: 
                        case 19: 
                        case 20: 
                        case 21: 
                        case 77: 
                        case 78: 
                            command = inputName;
                            listValue = inputValue;
                            break;
                        case 22: 
                        case 23: 
                        case 24: 
                        case 25: 
                        case 26: 
                        case 27: 
                        case 28: 
                            cancelKey = inputName;
                            break;
                        case 29: 
                            // first character gives the entry type, the rest its name
                            String getSecValue = inputValue;
                            firstChar = getSecValue.substring(0, 1);
                            String secName = getSecValue.substring(1);
                            String chr = firstChar;
                            chr = chr.toLowerCase();
                            if (chr.equalsIgnoreCase("d")) {
                                int starf = -1;
                                starf = secName.indexOf("*,");
                                if (starf >= 0) {
                                    dirName = secName.substring(0, starf);
                                }
                            }
                            pathData = pathData + secName;
                            break;
                        case 30: 
                            enterFlag = inputValue;
                            break;
                        case 31: 
                            param20 = inputValue;
                            break;
                        case 32: 
                            param32 = inputValue;
                            break;
                        case 33: 
                            hostData = IPSURLDecoder
                                           .decode(inputValue, HTMLcharsetname);
                            hostDataRaw = hostData;
                            break;
                        case 34: 
                            hostName = inputValue;
                            break;
                        case 35: 
                            hostKey = inputName;
                            hostData = inputValue;
                            break;
                        case 36: 
                            hostName = inputValue;
                            hostKey2 = inputName;
                            break;
                        case 37: 
                            sessionID = inputValue;
                            break;
                        case 38: 
                            dataOpt = inputValue;
                            break;
                        case 39: 
                            numOption = Integer.valueOf(inputValue).intValue();
                            break;
                        case 40: 
                            helpURL = inputValue;
                            break;
                        case 41: 
                            command = inputValue;
                            break;
                        case 42: 
                            machine = inputValue;
                            break;
                        case 43: 
                            domain = inputValue;
                            break;
                        case 44: 
                            password = inputValue;
                            break;
                        case 45: 
                            userName = inputValue;
                            break;
                        case 46: 
                            param46 = inputValue;
                            break;
                        case 47: 
                            osName = inputValue;
                            break;
                        case 48: 
                            serverName = IPSURLDecoder
                                             .decode(inputValue, HTMLcharsetname);
                            break;
                        case 49: 
                            currentPath = inputValue;
                            if (currentPath == null) {
                                currentPath = "";
                            }
                            break;
                        case 50: 
                            subDir = inputValue;
                            break;
                        case 51: 
                            newDir = inputValue;
                            break;
                        case 52: 
                            pathData = inputValue;
                            break;
                        case 53: 
                            param55 = inputValue;
                            break;
                        case 54: 
                        case 55: 
                            param54 = inputValue;
                            break;
                        case 56: 
                            param56 = inputValue;
                            break;
                        case 57: 
                            param57 = inputValue;
                            break;
                        case 58: 
                            param58 = inputValue;
                            break;
                        case 59: 
                            param59 = inputValue;
                            break;
                        case 60: 
                            param60 = inputValue;
                            break;
                        case 61: 
                            param61 = inputValue;
                            break;
                        case 62: 
                            param62 = inputValue;
                            break;
                        case 63: 
                            param63 = inputValue;
                            break;
                        case 64: 
                            param64 = inputValue;
                            break;
                        case 65: 
                            String fname = inputValue;
                            break;
                        case 66: 
                            command = inputValue;
                            break;
                        case 67: 
                        case 68: 
                            locale = inputValue;
                            break;
                        case 69: 
                            appName = inputValue;
                            break;
                        case 70: 
                            sessionFlagA = inputValue;
                            break;
                        case 71: 
                            optionA = inputValue;
                            break;
                        case 72: 
                            optionB = inputValue;
                            break;
                        case 73: 
                            optionC = inputValue;
                            break;
                        case 74: 
                            optionD = inputValue;
                            break;
                        case 79: 
                            charset = inputValue;
                            if ((charset == null) || charset.equals("")
                                || charset.equals("null")) {
                                charset = "ISO-8859-1";
                            }
                            break;
                        default: 
                            break;
                        }
                    }
                }
            }
            String urinfo = "";
            urinfo = request.getQueryString();
            try {
                if (urinfo != null) {
                    urinfo = IPSURLDecoder.decode(urinfo, HTMLcharsetname);
                }
                if ((hostDataRaw != null)
                    && (hostDataRaw.length() != 0)) {
                    int sub = -1;
                    int subd = -1;
                    if ((urinfo != null) && (urinfo.length() != 0)) {
                        sub = urinfo.indexOf("&exithost_data=");
                        if (sub >= 0) {
                            subd = urinfo.lastIndexOf("^");
                            if (subd >= 0) {
                                hostData = urinfo.substring(sub + 15, subd
                                                             + 1);
                            }
                        }
                    }
                    if (hostData == "") {
                        hostData = hostDataRaw;
                    }
                } else if (guiMode.equals("html")) {
                    hostData = hostDataRaw;
                }
            } catch (Exception fe) {
                debug.error("NetFile hostdata encoding exception ", fe);
            }
            SessionID sid = new SessionID(sessionID);
            Session session = null;
            Profile userProfile = null;
            Object dm = null;
            String uid = "";
            String bindPasswd = "";
            NetFileResource resource = null;
            if ((!guiMode.equals("html"))
                && (!sessionFlagA.equalsIgnoreCase("yes"))) {
                appName = "iwtNetFileServlet";
                try {
                    session = Session.getSession(sid);
                    userProfile = session.getUserProfile();
                    Hashtable htprofileattrs = userProfile
                                                   .getAttributes("iwtUser-*");
                    for (Enumeration e = htprofileattrs.keys();
                                     e.hasMoreElements();) {
                        String attr = (String)e.nextElement();
                        if (attr.indexOf("iwtUser-locale", 0) >= 0) {
                            for (Enumeration en = userProfile
                                                      .getAttribute(attr);
                                         en.hasMoreElements();) {
                                locale = (String)en.nextElement();
                            }
                        }
                    }
                } catch (ProfileException e) {
                    debug.error(
                            "NetFile profile exception while getting locale ",
                            e);
                } catch (com.meltatra.portalserver.session.SessionException se) {
                    debug.error(
                            "NetFile session exception while getting locale ",
                            se);
                } catch (Exception ee) {
                    debug.error(
                            "NetFile general exception while getting locale ",
                            ee);
                }
            }
            LogManager logmanager = new LogManager(sid);
            nfh = new NetFileHelp(locale);
            resource = new NetFileResource();
            String resourceBundle = resource.getAppletResources(appName,
                                                                locale);
            StringTokenizer strtokens = new StringTokenizer(resourceBundle, "\n");
            i = strtokens.countTokens();
            for (j = 0; j < i; j++) {
                String key = "";
                String value = "";
                String bundle = strtokens.nextToken();
                int sub1 = bundle.indexOf("=");
                if (sub1 >= 0) {
                    key = bundle.substring(0, sub1);
                    value = bundle.substring(sub1 + 1, bundle.length());
                    messages.put("error", "ERROR:");
                    messages.put(key, value);
                    messages.put("info6", "OK");
                    messages.put(key, value);
                }
            }
            if ((!subDir.equals("")) && (!subDir.equals("nalupuhole"))) {
                if ((osName.indexOf("NT", 0) >= 0)
                    || (osName.indexOf("WIN", 0) >= 0)) {
                    if (subDir.startsWith("\\")) {
                        currentPath = "\\" + subDir;
                    } else {
                        currentPath = currentPath + "\\" + subDir;
                    }
                } else if (subDir.startsWith("/")) {
                    currentPath = subDir;
                } else {
                    currentPath = currentPath + "/" + subDir;
                }
            }
            if ((!dirName.equals("")) && (!dirName.equals("nalupuhole"))) {
                if ((osName.indexOf("NT", 0) >= 0)
                    || (osName.indexOf("WIN", 0) >= 0)) {
                    currentPath = currentPath + "\\" + dirName;
                } else {
                    currentPath = currentPath + "/" + dirName;
                }
            } else if (param32.indexOf("goupname", 0) >= 0) {
                int index = -1;
                if ((osName.indexOf("NT", 0) >= 0)
                    || (osName.indexOf("WIN", 0) >= 0)) {
                    index = currentPath.lastIndexOf("\\");
                    if (index >= 0) {
                        currentPath = currentPath.substring(0, index);
                    }
                } else {
                    index = currentPath.lastIndexOf("/");
                    if (index >= 0) {
                        currentPath = currentPath.substring(0, index);
                    }
                }
            }
            PrintWriter out = null;
            if (guiMode.equals("html")) {
                if ((!command.equalsIgnoreCase("Add"))
                    && (!enterFlag.equalsIgnoreCase("enter"))
                    && (!cancelKey.equalsIgnoreCase("Cancelsave"))
                    && (!cancelKey.equalsIgnoreCase("Canceladd"))
                    && (!command.equals("Exit"))
                    && (!command.equalsIgnoreCase("putsessioninfo"))) {
                    NetFileUserInfo nui = new NetFileUserInfo(sessionID);
                    nui = NetFileUserInfo.get(sessionID);
                    String nuis = nui.getInfo(userName);
                    if (!nuis.equals("")) {
                        int sk = nuis.indexOf("|PASS");
                        password = nuis.substring(sk + 6);
                    }
                }
                response.setContentType("text/html; charset="
                                        + HTMLcharsetname);
                out = new PrintWriter(new BufferedWriter(
                                                                                             new OutputStreamWriter(
                                                                                                     response
                                                                                                         .getOutputStream(),
                                                                                             HTMLcharsetname)));
            } else {
                response.setContentType("text/plain; charset=UTF-8");
                out = new PrintWriter(new BufferedWriter(
                                                                                             new OutputStreamWriter(
                                                                                                     response
                                                                                                         .getOutputStream(),
                                                                                             "UTF8")));
            }
            String sstate = FileOption.checkSessionState(request);
            if (!sstate.equals("VALID")) {
                if (guiMode.equals("html")) {
                    printHead(messages, sessionID, HTMLcharsetname, locale,
                              appName, machine, userName, osName, charset,
                              currentPath, serverName, hostName, hostData,
                              param55, param56, param54, domain, helpURL,
                              dataOpt, guiMode, optionB, optionA, logmanager,
                              out, request, response, optionC, pathData,
                              param46, numOption, mailFlag2, optionD);
                    out.println("<font size=+3>");
                    out.println((String)messages.get("error11"));
                    out.println("</font>");
                    printFoot(messages, sessionID, HTMLcharsetname, locale,
                              appName, machine, userName, osName, charset,
                              currentPath, serverName, hostName, hostData,
                              param55, param56, param54, domain, helpURL,
                              dataOpt, guiMode, optionB, optionA, logmanager,
                              out, request, response, optionC, pathData,
                              param46, numOption, mailFlag2, tFlag, param20,
                              optionD);
                    return;
                }
                response.setContentType("text/html; charset=UTF-8");
                PrintWriter outw = new PrintWriter(new BufferedWriter(
                                                                                                                                         new OutputStreamWriter(
                                                                                                                                             response
                                                                                                                                                 .getOutputStream(),
                                                                                                                                         "UTF8")));
                outw.println(sstate);
                outw.close();
                return;
            }
            if (command.equals("Exit") || command.equalsIgnoreCase("putsessioninfo")
                || cancelKey.equalsIgnoreCase("Cancelsave")) {
                doExit(messages, sessionID, HTMLcharsetname, locale, appName,
                       machine, password, userName, osName, currentPath,
                       serverName, hostName, hostData, param55, param56,
                       param54, domain, helpURL, dataOpt, guiMode, command,
                       optionB, optionA, logmanager, out, response, mailFlag2,
                       tFlag, param20, optionD);
                return;
            }
            if (command.equals("Delete") || (command.indexOf("deleteFile") >= 0)) {
                doDelete(messages, sessionID, HTMLcharsetname, locale, appName,
                         machine, password, userName, osName, charset,
                         currentPath, serverName, hostName, hostData, param55,
                         param56, param54, domain, helpURL, dataOpt, guiMode,
                         command, optionB, optionA, logmanager, out, request,
                         response, optionC, pathData, param46, numOption,
                         enterFlag, mailFlag2, tFlag, param20, optionD);
                return;
            }
            if (command.equalsIgnoreCase("downloadFile")
                || command.equalsIgnoreCase("Download")) {
                doDownload(messages, sessionID, HTMLcharsetname, locale,
                           appName, machine, password, userName, osName,
                           charset, currentPath, serverName, hostName, hostData,
                           param55, param56, param54, domain, helpURL, dataOpt,
                           guiMode, command, optionB, optionA, logmanager, out,
                           request, response, optionC, pathData, param46,
                           numOption, mailFlag2, tFlag, param20, optionD);
                return;
            }
            if (command.equalsIgnoreCase("openFile") || command.equals("Open")) {
                if (firstChar.equalsIgnoreCase("d")) {
                    doExpand(messages, sessionID, HTMLcharsetname, locale,
                             appName, machine, password, userName, osName,
                             charset, param20, currentPath, serverName,
                             hostName, hostData, param55, param56, param54,
                             domain, helpURL, dataOpt, guiMode, hostKey,
                             hostKey2, optionB, optionA, logmanager, out,
                             request, response, optionC, pathData, param46,
                             numOption, enterFlag, cancelKey, command, dirName,
                             mailFlag2, tFlag, optionD);
                    return;
                }
                doOpen(messages, sessionID, HTMLcharsetname, locale, appName,
                       machine, password, userName, osName, charset,
                       currentPath, serverName, hostName, hostData, param55,
                       param56, param54, domain, helpURL, dataOpt, guiMode,
                       command, optionB, optionA, logmanager, out, request,
                       response, optionC, pathData, param46, numOption, param64,
                       mailFlag2, tFlag, param20, optionD);
                return;
            }
            if (command.equalsIgnoreCase("edithostinfo")) {
                doEdit(messages, sessionID, HTMLcharsetname, locale, appName,
                       machine, password, userName, osName, charset,
                       currentPath, serverName, hostName, hostData, param55,
                       param56, param54, domain, helpURL, dataOpt, guiMode,
                       hostKey, optionB, optionA, logmanager, out, request,
                       response, optionC, pathData, param46, numOption,
                       mailFlag2, tFlag, param20, optionD);
                return;
            }
            if (command.equals("Add") || command.equalsIgnoreCase("getmachinetype")
                || command.equalsIgnoreCase("AddSystem")) {
                doAdd(messages, sessionID, HTMLcharsetname, locale, appName,
                      machine, password, userName, osName, charset,
                      currentPath, serverName, hostName, hostData, param55,
                      param56, param54, domain, helpURL, dataOpt, guiMode,
                      command, optionB, optionA, logmanager, out, request,
                      response, optionC, pathData, param46, numOption,
                      userProfile, mailFlag2, tFlag, param20, optionD);
                return;
            }
            if (command.indexOf("verifyVMS", 0) >= 0) {
                String vmsPath = "";
                vmsPath = new FileOption(logmanager).verifyVMS(machine, password,
                                                               userName,
                                                               param46, osName,
                                                               serverName,
                                                               messages,
                                                               charset);
                out.println(vmsPath);
                out.close();
                return;
            }
            if (command.equalsIgnoreCase("expandVMS")) {
                String subDir0[] = new String[600];
                new FileOption(logmanager)
                    .doLog((String)messages.get("func19") + userName
                           + (String)messages.get("textseperator") + currentPath);
                String[] dirlist = new FileOption(logmanager)
                                       .expandVMS(machine, password, userName,
                                                  param46, osName, serverName,
                                                  dataOpt, messages, charset);
                if ((dirlist.length < 1) || dirlist[0].equals("\u0000")) {
                    out.println(" ");
                }
                for (j = 0; (j < dirlist.length) && !dirlist[j].equals("")
                              && (dirlist[j] != null)
                              && !dirlist[j].equals("\u0000"); j++) {
                    out.println(dirlist[j]);
                }
                out.close();
                return;
            }
            if (command.equalsIgnoreCase("expandMachine")
                || command.equalsIgnoreCase("ViewShares")) {
                if (guiMode.equalsIgnoreCase("html")) {
                    NetFileUserInfo nui = new NetFileUserInfo(sessionID);
                    NetFileUserInfo.get(sessionID);
                    nui.setInfo(userName, machine, password);
                }
                doExpView(messages, sessionID, HTMLcharsetname, locale, appName,
                          machine, password, userName, osName, charset,
                          currentPath, serverName, hostName, hostData, param55,
                          param56, param54, domain, helpURL, dataOpt, guiMode,
                          command, optionB, optionA, logmanager, out, request,
                          response, optionC, pathData, param46, numOption,
                          enterFlag, cancelKey, mailFlag2, tFlag, param20,
                          optionD);
                return;
            }
            if (cancelKey.equalsIgnoreCase("Canceladd")
                || cancelKey.equalsIgnoreCase("Canceldel")
                || cancelKey.equalsIgnoreCase("Cancel_padd")
                || cancelKey.equalsIgnoreCase("Cancelshare")) {
                doCancel(messages, sessionID, HTMLcharsetname, locale, appName,
                         machine, password, userName, osName, charset,
                         currentPath, serverName, hostName, hostData, param55,
                         param56, param54, domain, helpURL, dataOpt, guiMode,
                         command, optionB, optionA, logmanager, out, request,
                         response, optionC, pathData, param46, numOption,
                         enterFlag, cancelKey, mailFlag2, tFlag, param20,
                         optionD);
                return;
            }
            if (command.equalsIgnoreCase("expandDir")
                || command.equalsIgnoreCase("Continue")
                || command.equalsIgnoreCase("Go")
                || (listValue.indexOf((String)messages.get("enter")) >= 0)
                || hostKey.equals("hostdata")
                || cancelKey.equals("Cancelnewdir")
                || cancelKey.equals("Cancelsearch")
                || cancelKey.equals("Cancelupl")
                || command.equalsIgnoreCase("goback")) {
                doExpand(messages, sessionID, HTMLcharsetname, locale, appName,
                         machine, password, userName, osName, charset, param20,
                         currentPath, serverName, hostName, hostData, param55,
                         param56, param54, domain, helpURL, dataOpt, guiMode,
                         hostKey, hostKey2, optionB, optionA, logmanager, out,
                         request, response, optionC, pathData, param46,
                         numOption, enterFlag, cancelKey, command, dirName,
                         mailFlag2, tFlag, optionD);
                return;
            }
            if (command.equalsIgnoreCase("viewFile")) {
                doView(messages, sessionID, HTMLcharsetname, locale, appName,
                       machine, password, userName, osName, currentPath,
                       serverName, hostName, hostData, param55, param56,
                       param54, domain, helpURL, dataOpt, guiMode, command,
                       optionB, optionA, logmanager, out, request, response,
                       optionC, param63, pathData, param46, numOption, param64,
                       mailFlag2, tFlag, param20, optionD);
                return;
            }
            if (command.equalsIgnoreCase("SearchPattern")) {
                doSearchGui(messages, sessionID, HTMLcharsetname, locale,
                            appName, machine, password, userName, osName,
                            charset, currentPath, serverName, hostName,
                            hostData, param55, param56, param54, domain,
                            helpURL, dataOpt, guiMode, command, optionB,
                            optionA, logmanager, out, request, response,
                            optionC, pathData, param46, numOption, enterFlag,
                            cancelKey, param20, mailFlag2, tFlag, optionD);
                return;
            }
            if (command.equalsIgnoreCase("UploadFile")) {
                doUpload(messages, sessionID, HTMLcharsetname, locale, appName,
                         machine, password, userName, osName, charset,
                         currentPath, serverName, hostName, hostData, param55,
                         param56, param54, domain, helpURL, dataOpt, guiMode,
                         command, optionB, optionA, logmanager, out, request,
                         response, optionC, pathData, param46, numOption,
                         enterFlag, cancelKey, param20, mailFlag2, tFlag,
                         optionD);
                return;
            }
            if (command.equalsIgnoreCase("compressFile")
                || command.equalsIgnoreCase("Compress")) {
                doCompress(messages, sessionID, HTMLcharsetname, locale, appName,
                           machine, password, userName, osName, charset,
                           currentPath, serverName, hostName, hostData, param55,
                           param56, param54, domain, helpURL, dataOpt, guiMode,
                           command, optionB, optionA, logmanager, out, request,
                           response, optionC, pathData, param46, numOption,
                           enterFlag, cancelKey, param20, mailFlag2, tFlag,
                           optionD);
                return;
            }
            if (command.equalsIgnoreCase("Mail")) {
                doMail(messages, sessionID, HTMLcharsetname, locale, appName,
                       machine, password, userName, osName, charset,
                       currentPath, serverName, hostName, hostData, param55,
                       param56, param54, domain, helpURL, dataOpt, guiMode,
                       command, optionB, optionA, logmanager, out, request,
                       response, optionC, pathData, param46, numOption,
                       enterFlag, cancelKey, param20, param57, param58, param59,
                       param60, param61, mailFlag2, tFlag, optionD);
                return;
            }
            if (command.equalsIgnoreCase("mailFile")
                || command.equalsIgnoreCase("Send")) {
                doSendMail(messages, sessionID, HTMLcharsetname, locale, appName,
                           machine, password, userName, osName, charset,
                           currentPath, serverName, hostName, hostData, param55,
                           param56, param54, domain, helpURL, dataOpt, guiMode,
                           command, optionB, optionA, logmanager, out, request,
                           response, optionC, pathData, param46, numOption,
                           enterFlag, cancelKey, param20, param57, param58,
                           param59, param60, param61, mailFlag, mailFlag2, tFlag,
                           optionD);
                return;
            }
            if (command.equalsIgnoreCase("searchFile")
                || command.equalsIgnoreCase("startsearch")) {
                doSearchFile(messages, sessionID, HTMLcharsetname, locale,
                             appName, machine, password, userName, osName,
                             charset, currentPath, serverName, hostName,
                             hostData, param55, param56, param54, domain,
                             helpURL, dataOpt, guiMode, command, optionB,
                             optionA, logmanager, out, request, response,
                             optionC, pathData, param46, numOption, enterFlag,
                             cancelKey, param20, param57, param58, param59,
                             param60, param61, param62, mailFlag2, tFlag,
                             optionD);
                return;
            }
            if (command.equalsIgnoreCase("Createfolder")) {
                doCreateGui(messages, sessionID, HTMLcharsetname, locale,
                            appName, machine, password, userName, osName,
                            charset, currentPath, serverName, hostName,
                            hostData, param55, param56, param54, domain,
                            helpURL, dataOpt, guiMode, command, optionB,
                            optionA, logmanager, out, request, response,
                            optionC, pathData, param46, numOption, enterFlag,
                            cancelKey, param20, param57, param58, param59,
                            param60, param61, newDir, mailFlag2, tFlag,
                            optionD);
                return;
            }
            if (command.equalsIgnoreCase("createDir")
                || command.equalsIgnoreCase("Create")) {
                doCreate(messages, sessionID, HTMLcharsetname, locale, appName,
                         machine, password, userName, osName, charset,
                         currentPath, serverName, hostName, hostData, param55,
                         param56, param54, domain, helpURL, dataOpt, guiMode,
                         command, optionB, optionA, logmanager, out, request,
                         response, optionC, pathData, param46, numOption,
                         enterFlag, cancelKey, param20, param57, param58,
                         param59, param60, param61, newDir, mailFlag2, tFlag,
                         optionD);
                return;
            }
            if (command.equalsIgnoreCase("getAppletResource")) {
                String bundle = "";
                bundle = new NetFileResource().getAppletResources(appName,
                                                                  locale);
                out.println(bundle);
                out.close();
                return;
            }
        } catch (Exception e) {
            debug.error("General exception in NetFile Servlet ", e);
        }
    }
}
