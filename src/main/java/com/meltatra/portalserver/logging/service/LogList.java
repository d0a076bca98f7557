/*
 * Lists the log names the service knows: execute wraps the result of logList in a logList element
 * with one log element per name, or returns the LogException message code. With no name, only
 * names without a '-' are returned. With a name, every known name containing it is returned, with
 * the exact match first and the rest in ascending order of the number after '-'.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.parser.ParseOutput;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.util.Debug;

import java.util.Hashtable;
import java.util.Vector;

public class LogList implements LogOperation, ParseOutput {

    private static Debug debug = Debug.getInstance("iwtLogging");

    static {
        debug.setDebug();
    }


    String _logname;
    Hashtable _list = new Hashtable();

    public Response execute() {
        Response res = new Response("OK");
	try {
            Vector temp = logList(_logname);
            String buffer = new String("");

            //construct the response string
            buffer = buffer + "<logList>";
            // Example: names "a" and "a-2" give <logList><log  logName="a"></log><log
            // logName="a-2"></log></logList>, with each name inserted as is.
            for(int i=0; i < temp.size(); i++) {
                buffer = buffer + "<log ";
                String lname = (String)temp.elementAt(i);
                buffer = buffer + " logName=\"" + lname + "\"";
                buffer = buffer + "></log>";
            }
            buffer = buffer + "</logList>";
            res = new Response(buffer);
         } catch (LogException e) {
            res = new Response(e.getMessage());
        }

	return res;
    }

    public void process(String tag,Vector parseoutput,Hashtable attr,String content) {
	Log log = (Log)parseoutput.elementAt(0);
	_logname = log._logname;
    }

    public Vector logList(String logname) throws LogException {

        String privilege = LogService.getAttr("iwtLogging-logList");
        if (!privilege.equals("ALLOWED")) {
                if (debug.warningEnabled()) {
                        debug.warning("Unauthorized attempt to list logs. "+
                                "Attempted privilege is: "+privilege);
                }
                throw new LogException("PRIV_DENIED");
        }


	LogService.getAttr( "iwtLogging-Location");

	Vector list1 = new Vector();
	Vector list2 = new Vector();
	Vector list = LogService.getLogList();

	//These are the logs that the service has some definition of. 
	if (logname != null) {
	   for(int i=0; i<list.size(); i++) {
		String val=(String)list.elementAt(i);
		// This matches a substring anywhere, so "xa-1" also matches "a"; the test uses the
		// _logname field that process sets.
		if (val.indexOf(_logname,0) != -1)
	            list1.addElement(val);
	    }
	}

        //This will return all the valid logs that this service keeps track of default
        //when no logname is specified.
	if (logname == null) {
	   for( int i=0; i < list.size(); i++) {
		String val=(String)list.elementAt(i);
		if(val.indexOf("-") == -1)
		 list2.addElement(val);
	   }
	   return list2;
	}

	Vector lt = new Vector();
	lt = sorting(list1);
	return lt;
    }

    // exact name first, then the other names ordered by the number after '-'
    private Vector sorting(Vector list){
       int N=list.size();
       String[] names = new String[N];
       String[] sorted = new String[N];
       int z = 0, w = 0;
       int flag = 0;
       String labels=new String("");
       String dy = new String("");
       Vector st = new Vector();

       for(int i=0; i<N; i++)
           names[i] = (String)list.elementAt(i);
       // Only the first case-insensitive match of _logname goes to the front, because flag ends
       // the scan there.
       for(int i=0; i<N && flag==0; i++){
           labels = names[i];
           if (labels.equalsIgnoreCase(_logname)){
               flag=1;
               sorted[z++]=labels;
           }
       }
       String[] d = new String[N];
       for(int j=0; j<N; j++){
           if (! names[j].equalsIgnoreCase(_logname)){
               d[w++] = names[j];
           }
       }
       // Exchange sort on the numeric suffix, where a name with no '-' counts as -1 and sorts
       // first. Example: with _logname "audit" and the list "audit-3", "audit", "audit-1", "audit"
       // goes first, d holds "audit-3", "audit-1", the swap orders them "audit-1", "audit-3", and
       // the result is "audit", "audit-1", "audit-3".
       for(int i=0; i<w-1; i++)
           for(int j=i+1; j<w;j++){
              dy = d[i];
              int s1 = dy.indexOf("-");

              // The whole text after the first '-' must parse as an int.
              int dynamic1 = s1 == -1 ? -1 : Integer.parseInt(dy.substring(s1+1, dy.length()));
              dy = d[j];
              s1 = dy.indexOf("-");
              int dynamic2 = s1 == -1 ? -1 : Integer.parseInt(dy.substring(s1+1, dy.length()));
              if (dynamic1>dynamic2){
                String temp;
                temp = d[i];
                d[i] = d[j];
                d[j] = temp;
              }
           }
	for(int w1 = 0;w1<w;w1++){
          sorted[z++] = d[w1];
       }
       for(int i=0;i<N;i++)
	   st.addElement(sorted[i]);
       return st;
    }
}
