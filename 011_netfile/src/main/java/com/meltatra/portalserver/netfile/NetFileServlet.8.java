package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.IPSURLDecoder;
import com.meltatra.portalserver.util.IPSURLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NetFileServlet extends HttpServlet {
    private static Vector interface_ip = null;
    private static Hashtable interface_server_cache = new Hashtable<>();
    private static Debug debug = null;

    void doSearchGui(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                      String target,String machine,String type,String machineencoding,String directory,
                      String VMS,String exithost_list,String exithost_data,String mailserver,String fromaddr,String replyToAddr,
                      String userid,String helpurl,String tmpdir,String gui,String page,String rightnav,String leftnav,
                      LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res, String allowdel, String pattern,
                      String domain,int maxsearchdir,String tmpDirName,String JSavail,String origdirname, String debugflag,String encrypt_util,String allowchguid) 
    {
                
                String patternMatch="";
                
                if (gui.equals("html"))
                {
                        printHead(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                leftnav,logger,out,req,res, allowdel, pattern, domain, maxsearchdir, debugflag,allowchguid);
                        
                        out.println("<form name='srch' method='post' action='/NetFileServlet' target=_top>");
                        out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                        out.println("<td>");
                        out.println("<table>");
                        out.println("<tr>");
                        out.println((String)labels.get("searchLabel1"));
                        out.println("</tr>");
                        out.println("<br>");
                        out.println("<tr>");
                        out.println("<td>");
                        out.print((String)labels.get("searchLabel2"));
                        out.println(machine);
                        out.println("</td>");
                        out.println("</tr>");
                        
                        if (type.indexOf("FTP",0)<0 &&
                            type.indexOf("NFS",0)<0 &&
                            type.indexOf("NETWARE",0)<0)
                        {
                                out.println("<tr>");
                                out.println("<td>");
                                out.println((String)labels.get("prompt3"));
                                try {
                                    out.print(IPSURLDecoder.decode(VMS,charsetname));
                                }
                                catch (Exception e) {
                                        debug.error("NetFile NT host directory name decoding exception while adding host ",e);
                                }
                                out.println("</td>");
                                
                                out.println("</tr>");
                        }
                        
                        if (type.indexOf("FTP",0)<0 &&
                            type.indexOf("NFS",0)<0 &&
                            type.indexOf("NETWARE",0)<0)
                        {
                                out.println("<tr>");
                                out.println("<td>");
                                out.print((String)labels.get("searchLabel7"));
                                try {
                                    out.print(VMS);
                                }
                                catch (Exception e) {
                                        debug.error("NetFile mount directory decoding exception while searching ",e);
                                }
                                try {
                                    out.println(directory);
                                }
                                catch (Exception e) {
                                        debug.error("NetFile directory decoding exception while searching ",e);
                                }
                                out.println("</td>");
                                out.println("</tr>");
                        }
                        else
                        {
                                out.println("<tr>");
                                out.println("<td>");
                                out.print((String)labels.get("addhostLabel9"));
                                try {
                                        out.println(directory);
                                }
                                catch (Exception e) {
                                        debug.error("NetFile UNIX host directory name decoding exception while adding host ",e);
                                }
                                out.println("</td>");
                                
                                out.println("</tr>");
                        }
                        out.println("<tr>");
                        out.println("<td>");
                        out.println((String)labels.get("searchLabel8"));
                        out.println("</td>");
                        out.println("<td><input type=text name=pattern size=30 value="); 
                        out.print(patternMatch);
                        out.println("></td><br>");
                        out.println("</tr>");
                        out.println("</table>");
                        out.println("</td>");
                        out.println("</tr>");
                        out.println("<tr>");
                        out.println("<td>");
                        out.println("<input type=submit value=\"");
                        out.println((String)labels.get("startsearch"));
                        out.println("\" name='startsearch' border=0>");
                        
                        out.println("<input type=submit value=");
                        out.println((String)labels.get("cancel"));
                        out.println(" name='Cancelsearch' border=0>");
                        out.println("</td>");
                        
                        
                        out.println("<input type=hidden value='html' name='gui'>");
                        out.print("<input type=hidden name='username' value="); 
                        out.print(user);
                        out.println(">");
                        out.print("<input type=hidden name='origdirname' value=");
                        out.print(origdirname);
                        out.println(">");
                        out.print("<input type=hidden name='machine' value="); 
                        out.print(machine);
                        out.println(">");
                        out.print("<input type=hidden name='domain' value="); 
                        out.print(domain);
                        out.println(">");
                        out.print("<input type=hidden name='type' value="); 
                        out.print(type);
                        out.println(">");
                        out.print("<input type=hidden name='dir' value="); 
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name='VMS' value="); 
                        out.print(VMS);
                        out.println(">");
                        out.print("<input type=hidden name='maxsearchdir' value="); 
                        out.print(maxsearchdir);
                        out.println(">");
                        out.print("<input type=hidden name='tmpdir' value="); 
                        out.print(tmpdir);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_list' value=");
                        out.print(exithost_list);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_data' value=");
                        out.print(IPSURLEncoder.encode(exithost_data, charsetname, '%'));
                        out.println(">");
                        out.print("<input type=hidden name='fromaddr' value=");
                        out.print(fromaddr);
                        out.println(">");
                        out.print("<input type=hidden name='mailserver' value=");
                        out.print(mailserver);
                        out.println(">");
                        out.print("<input type=hidden name='replytoaddr' value=");
                        out.print(replyToAddr);
                        out.println(">");
                        out.print("<input type=hidden name='userid' value=");
                        out.print(userid);
                        out.println(">");
                        out.print("<input type=hidden name='locale' value=");
                        out.print(locale);
                        out.println(">");
                        out.print("<input type=hidden name='HTMLcharsetname' value=");
                        out.print(charsetname);
                        out.println(">");
                        out.print("<input type=hidden name='j_encoding' value=");
                        out.print(charsetname);
                        out.println(">");
                        
                        out.print("<input type=hidden name='machineencoding' value=");
                        out.print(machineencoding);
                        out.println(">");
                        out.print("<input type=hidden name='bundle' value=");
                        out.print(bundle);
                        out.println(">");
                        out.print("<input type=hidden name='helpurl' value=");
                        out.print(helpurl);
                        out.println(">");
                        out.print("<input type=hidden name='usersession' value=");
                        out.print(session_id);
                        out.println(">");
                        out.print("<input type=hidden name='allowchguid' value=");
                        out.print(allowchguid);
                        out.println(">");
                        out.print("<input type=hidden name='allowdel' value=");
                        out.print(allowdel);
                        out.println(">");
                        
                        out.println("</td>");
                        out.println("</tr>");
                        
                        out.println("</table>");
                        out.println("</form>");   
                        out.println("</td>");
                        out.println("</tr>");
                        out.println("</font>");
                        out.println("</table>");
                        out.println("</BODY></HTML>");
                        out.close();
                        return; 
                } 
                else
                {
                        return; 
                }
        }


    
    void doSendMail(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                    String target,String machine,String type,String machineencoding,String directory,
                    String VMS,String exithost_list,String exithost_data,String mailserver,String fromaddr,String replyToAddr,
                    String userid,String helpurl,String tmpdir,String gui,String page,String rightnav,String leftnav,
                    LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res,String allowdel,String filename,String domain,
                    int maxsearchdir,String tmpDirName,String JSavail,String origdirname,String hostaddr,
                    String debuglog, String norefresh, String left, String right,String main,String debugflag,String status, String allowchguid) 
    {
        String message="";
        FileOption mailit;
        
        
        mailit = new FileOption(logger);
        
        try
        {
                mailit.doLog((String)labels.get("func29")+machine +(String)labels.get("textseperator")+ IPSURLDecoder.decode(directory,charsetname)  
                                +(String)labels.get("textseperator")+ filename);
        }
        catch (Exception e)
        {
                debug.error("NetFile directory name decoding exception while logging in mail ", e);
        }
        mailit = new FileOption(logger);
        
        // NT and Windows hosts need the filename quoted
        if (type.indexOf("NT",0)>=0 || type.indexOf("WIN",0)>=0) {
                filename="\""+filename+"\"";
        }

        message = mailit.mailFile(user,target,machine,domain,type,directory,VMS,
                                                        filename,mailserver,fromaddr,hostaddr,replyToAddr,debuglog,norefresh, left,
                                                        right, main,tmpdir,labels,charsetname,session_id,machineencoding);
        
        if (gui.equals("html"))
                {
                        printHead(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                leftnav,logger,out,req,res, allowdel,filename,domain,maxsearchdir,debugflag,allowchguid);
                        out.println("<form name='cont' method='post' action='/NetFileServlet' target=_top>");
                        out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                        doRightbg(out,labels);
                        out.println("<td><nobr>&nbsp;</nobr></td>");
                        out.println(message);
                        out.println("</table>");
                        printFoot(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                  exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                  leftnav,logger,out,req,res, allowdel,filename,domain,maxsearchdir,debugflag,status,origdirname,allowchguid);
                        return;
                } 
        else
                {
                        out.print(message);
                        out.close();
                        return; 
                }
    }
      
    void doUpload(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                      String target,String machine,String type,String machineencoding,String directory,
                      String VMS,String exithost_list,String exithost_data,String mailserver,String fromaddr,String replyToAddr,
                      String userid,String helpurl,String tmpdir,String gui,String page,String rightnav,String leftnav,
                      LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res, String allowdel, String filename, 
                      String domain,int maxsearchdir,String tmpDirName,String JSavail,String origdirname, String debugflag,String encrypt_util,String allowchguid) 
    {
                FileOption cont;
                cont = new FileOption(logger);
                
                try
        {
                cont.doLog((String)labels.get("func26")+ machine +(String)labels.get("textseperator")+ 
                           IPSURLDecoder.decode(directory,charsetname)  +(String)labels.get("textseperator")+ filename);
                        }
        catch (Exception e)
        {
                debug.error("NetFile directory name decoding exception while logging in upload ", e);
        }
        if (gui.equals("html"))
                {
                        printHead(labels,session_id,charsetname,locale,bundle,user,machine,type,machineencoding,directory,VMS,
                                exithost_list,exithost_data,mailserver,fromaddr,replyToAddr,userid,helpurl,tmpdir,gui,rightnav,
                                leftnav,logger,out,req,res, allowdel,filename,domain,maxsearchdir,debugflag,allowchguid);
                        out.println("<form name='upl' method='post' action='/NetFileUploadServlet' enctype='multipart/form-data' target=_top>");

                        out.println("<table BORDER=0 CELLPADDING=0 width=100% >");
                        doRightbg(out,labels);
                        out.println("<td><nobr>&nbsp;</nobr></td>");
                        out.println("<td>");
                        out.println("<table>");
                        out.println("<tr>");
                        out.println("<td align=center>"+labels.get("prompt20")+"</td>");
                        out.println("<td><input type=FILE name=SourceFilename value = '' size=30 maxlength=100></td><br>");
                        out.println("</tr>");
                        out.println("<tr>");
                        out.println("<td align=right> "+labels.get("prompt21")+"</td>");
                        out.println("<td><input type=text name=DestFilename size=30 maxlength=100></td><br>");
                        out.println("</tr>");
                        out.println("</table>");
                        
                        out.println("</td>");
                        
                        
                        out.println("</tr>");
                        out.println("<tr align=center>");
                        out.println("<td align=center>");
                        
    
                        RandomNumber rand =new RandomNumber();
                        String fileName1=user+rand.randomNumbers();
                        
                        out.print("<input type=hidden name='tmpfilename' value=");
                        out.print(fileName1);
                        out.println(">");
                        
                        out.println("<input type=hidden name='Directory' value='tmp/'>");
                        out.println("<input type=hidden name='SuccessPage' value=''>");
                        out.println("<input type=hidden name='OverWrite' value='false'>");
                        out.println("<input type=hidden name='OverWritePage' value=''>");
                        out.println("<input type=hidden value='html' name='gui'>");
                        out.print("<input type=hidden name='username' value="); 
                        out.print(user);
                        out.println(">");
                        out.print("<input type=hidden name='machine' value="); 
                        out.print(machine);
                        out.println(">");
                        out.print("<input type=hidden name='domain' value="); 
                        out.print(domain);
                        out.println(">");
                        out.print("<input type=hidden name='type' value="); 
                        out.print(type);
                        out.println(">");
                        out.print("<input type=hidden name='dir' value="); 
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name='origdirname' value=");
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name='VMS' value="); 
                        out.print(VMS);
                        out.println(">");
                        out.print("<input type=hidden name='tmpdir' value="); 
                        out.print(tmpdir);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_list' value=");
                        out.print(exithost_list);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_data' value=");
                        out.print(IPSURLEncoder.encode(exithost_data, charsetname, '%'));
                        out.println(">");
                        out.print("<input type=hidden name='fromaddr' value=");
                        out.print(fromaddr);
                        out.println(">");
                        out.print("<input type=hidden name='mailserver' value=");
                        out.print(mailserver);
                        out.println(">");
                        out.print("<input type=hidden name='replytoaddr' value=");
                        out.print(replyToAddr);
                        out.println(">");
                        out.print("<input type=hidden name='userid' value=");
                        out.print(userid);
                        out.println(">");
                        out.print("<input type=hidden name='locale' value=");
                        out.print(locale);
                        out.println(">");
                        out.print("<input type=hidden name='HTMLcharsetname' value=");
                        out.print(charsetname);
                        out.println(">");
                        out.print("<input type=hidden name='j_encoding' value=");
                        out.print(charsetname);
                        out.println(">");

                        out.print("<input type=hidden name='machineencoding' value=");
                        out.print(machineencoding);
                        out.println(">");
                        out.print("<input type=hidden name='bundle' value=");
                        out.print(bundle);
                        out.println(">");
                        out.print("<input type=hidden name='helpurl' value=");
                        out.print(helpurl);
                        out.println(">");
                        out.print("<input type=hidden name='usersession' value=");
                        out.print(session_id);
                        out.println(">");
                        out.print("<input type=hidden name='maxsearchdir' value=");
                        out.print(maxsearchdir);
                        out.println(">");
                        out.print("<input type=hidden name='allowchguid' value=");
                        out.print(allowchguid);
                        out.println(">");
                        out.print("<input type=hidden name='allowdel' value=");
                        out.print(allowdel);
                        out.println(">");
                        
                        out.print("<input type=submit value=");
                        out.print((String)labels.get("upload"));
                        out.print(" name='Upload' border=0>");
                        out.println("</td>");
                        
                        
                        out.println("</tr>");
                        out.println("</table>");
                        out.println("</form>");   

                        out.println("<form name='uplcan' method='post' action='/NetFileServlet' target=_top>");
                        out.println("<table>");
                        out.println("<tr align=center>");
                        out.println("<td align=center>");
                        
                        out.println("<input type=hidden value='html' name='gui'>");
                        out.print("<input type=hidden name='username' value="); 
                        out.print(user);
                        out.println(">");
                        out.print("<input type=hidden name='machine' value="); 
                        out.print(machine);
                        out.println(">");
                        out.print("<input type=hidden name='domain' value="); 
                        out.print(domain);
                        out.println(">");
                        out.print("<input type=hidden name='type' value="); 
                        out.print(type);
                        out.println(">");
                        out.print("<input type=hidden name='dir' value="); 
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name=\'origdirname\' value=");
                        out.print(directory);
                        out.println(">");
                        out.print("<input type=hidden name='VMS' value="); 
                        out.print(VMS);
                        out.println(">");
                        out.print("<input type=hidden name='tmpdir' value="); 
                        out.print(tmpdir);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_list' value=");
                        out.print(exithost_list);
                        out.println(">");
                        out.print("<input type=hidden name='exithost_data' value=");
                        out.print(IPSURLEncoder.encode(exithost_data, charsetname, '%'));
                        out.println(">");
                        out.print("<input type=hidden name='fromaddr' value=");
                        out.print(fromaddr);
                        out.println(">");
                        out.print("<input type=hidden name='mailserver' value=");
                        out.print(mailserver);
                        out.println(">");
                        out.print("<input type=hidden name='replytoaddr' value=");
                        out.print(replyToAddr);
                        out.println(">");
                        out.print("<input type=hidden name='userid' value=");
                        out.print(userid);
                        out.println(">");
                        out.print("<input type=hidden name='locale' value=");
                        out.print(locale);
                        out.println(">");
                        out.print("<input type=hidden name='HTMLcharsetname' value=");
                        out.print(charsetname);
                        out.println(">");
                        out.print("<input type=hidden name='j_encoding' value=");
                        out.print(charsetname);
                        out.println(">");
                        
                        out.print("<input type=hidden name='machineencoding' value=");
                        out.print(machineencoding);
                        out.println(">");
                        out.print("<input type=hidden name='bundle' value=");
                        out.print(bundle);
                        out.println(">");
                        out.print("<input type=hidden name='helpurl' value=");
                        out.print(helpurl);
                        out.println(">");
                        out.print("<input type=hidden name='usersession' value=");
                        out.print(session_id);
                        out.println(">");
                        out.print("<input type=hidden name='maxsearchdir' value=");
                        out.print(maxsearchdir);
                        out.println(">");

                        out.print("<input type=hidden name='allowchguid' value=");
                        out.print(allowchguid);
                        out.println(">");
                        
                        out.print("<input type=hidden name='allowdel' value=");
                        out.print(allowdel);
                        out.println(">");
                        
                        out.print("<input type=submit value=");
                        out.print((String)labels.get("cancel"));
                        out.print(" name='Cancelupl' border=0>");
        
        
        
                        out.println("</td>");
                        
                        
                        out.println("</tr>");
                        out.println("</table>");
                        out.println("</form>");
        
        
        
                        out.println("</td>");
                        out.println("</tr>");
                        out.println("</font>");
                        out.println("</table>");
                        out.println("</BODY></HTML>");
                        out.close();
   
                        return; 
                } 
        else
                {
                        return; 
                }
        
    }
      
    void doView(Hashtable labels,String session_id,String charsetname,String locale,String bundle,String user,
                        String target,String machine,String type,String machineencoding,String directory,
                        String VMS,String exithost_list,String exithost_data,String fromaddr,String mailserver,String replyToAddr,
                        String userid,String helpurl,String gui,String rightnav,String leftnav,String noteContent,
                        LogManager logger,PrintWriter out,HttpServletRequest req,HttpServletResponse res,String allowdel,String fullName,String filename,String cookie,
                        int maxsearchdir,String extension,String JSavail,String origdirname,String debugflag,String encrypt_util) 
    {
        
        String textContent[] = new String[600];
        String returnString = "";
        int j=0;
        
        new FileOption(logger).doLog((String)labels.get("func24")+filename);
           
        String dirString = "";
        String fContentType = "";
        File viewFile = new File(fullName);

        // Without an explicit extension, take what follows the first '.' of the filename
        if (extension.equals(""))
        {
                new FileOption(logger);
                extension = filename.substring(filename.indexOf(".",0)+1);
        }
        String fileMIMEType = new FileOption(logger).getFileContentType(extension, labels);
        int fileSize = (int) viewFile.length();

        Enumeration headerNames = req.getHeaderNames();
        while (headerNames.hasMoreElements())
        {
                String headerName = (String) headerNames.nextElement();
                String header = req.getHeader(headerName);
                if (header != null && headerName.equalsIgnoreCase("User-Agent"))
                {
                        if (header.indexOf("MSIE",0) < 0)
                        {
                                res.setContentType(fileMIMEType+"; charset="+charsetname);
                                res.setHeader("Content-disposition","filename="+filename);
                                res.setHeader("Content-length",Integer.toString(fileSize));
                        }
                        else
                        {
                                res.setContentType(fileMIMEType+"; charset="+charsetname);
                                res.setHeader("Content-disposition","filename="+filename);
                                res.setHeader("Content-length",Integer.toString(fileSize));
                        }
                }
        }

        try {
                OutputStream coolStream = res.getOutputStream();
                FileInputStream fileStream = null;
                try {
                        fileStream = new FileInputStream(fullName);
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = fileStream.read(buffer)) != -1) {
                                coolStream.write(buffer, 0, read);
                        }
                }
                finally {
                        if (fileStream != null) {
                                fileStream.close();
                        }
                        coolStream.close();
                }
        }
        catch (Exception e)
        {
                debug.error("NetFile view file exception  ", e);
        }

        // Remove the temporary file once it has been sent
        File filehandle = new File(fullName);
        if (filehandle.exists())
                filehandle.delete();
    }

    public static Object getInterface(String server)
    {
        if ( server == null)
            return null;
        else
            return interface_server_cache.get(server);
    }

    public static Vector getInterfaceIPs()
    {
        return interface_ip;
    }
    
    public void init(ServletConfig config)
    throws ServletException
    {
        super.init(config);
        
        runIfconfigA();

        if (debug == null)
        {
            debug = new Debug("iwtNetFile");
            debug.setDebug();
        }
        
    }
    
}
