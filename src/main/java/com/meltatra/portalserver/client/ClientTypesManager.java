package com.meltatra.portalserver.client;

import com.meltatra.portalserver.gwutils.PropertiesFile;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileListener;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/*package*/ class ClientTypesManager {


/*
 * the class is responsible for handling the persistence aspect of the client instances.
 * It loads all the static client data from the profile initially and provides it to the 
 * static Client's method. All the changes are persisted via this class. 
*/

    private static Debug debug = Debug.getInstance("iwtClientTypesManager");

    /**
     * Set only by readAppProfile. addListener and store call it directly, so a profile must have
     * been read before either runs.
     */
    private static Profile _profile;

    // a hashmap of hashmaps
        // {&clienttype , {attribute names,  values}}
    private static Map allClientData = Collections.synchronizedMap(new HashMap());

    // the session of the application
    private static Session appSession=null;

    // A hashtable of all the clienttype instances
        // { &clienttype, ClientInstance}}
    private static Map allClientInstances = Collections.synchronizedMap( new HashMap());

    // the default client type. Will be set when the first time a Client construct 
    // is requested to be loaded. With subsequent notifications, depending on how 
    // default client behaves, it may change
    private static String defaultClientType = null;

    // flsg to find out if theit s ghte first call to this class.
    // If f=so set the data in the static arrays else return the required data
    private static boolean firstCall = true;

    /**
     * Per instance, unlike the static maps. Maps a client type to its edited attribute map until
     * store removes it.
     */
    private Map _dirty = Collections.synchronizedMap( new HashMap());

    /**
     * classOfManager is still null when this runs, so the lock becomes the ClientTypesManager
     * Class object, the same monitor static synchronized methods use.
     */
    private static final Object classLock =
    ((ClientTypesManager.classOfManager != null ) ?
    ClientTypesManager.classOfManager : (ClientTypesManager.classOfManager = classForName("com.meltatra.portalserver.client.ClientTypesManager")));

    static {
        debug.setDebug();
    }

    static Class classOfManager;

    public void addListener(ProfileListener pl) throws ProfileException {
        _profile.addProfileListener(pl);
    }

    public void removeListener(ProfileListener pl) {
        _profile.removeProfileListener(pl);
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError so it can be called from a
     * static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * creates a hashMap of attributes of a particular client
     * 
     */
    private static void createClientTypesMap(String data) {
        // Parses one profile value and files it under its clientType value. Example:
        // "clientType=html|charset=UTF-8" becomes html -> {clientType=html, charset=UTF-8}.
        // Elements like "a=" or "a=b=c" are dropped, and only names are trimmed. A repeated
        // clientType replaces the earlier map.
        String name  = null;
        Map clientTypesMap= new HashMap();

        // data is as a | separated string
        StringTokenizer st = new StringTokenizer(data,"|"); // separate attributes
        while (st.hasMoreElements()) {
            String element = (String) st.nextToken();
            if (debug.messageEnabled()) {
                debug.message("ClientTypesManager:.createClientTypesMap(): got element="+element);
            }
            StringTokenizer st1 = new StringTokenizer(element,"="); // separate name value pairs

            // only elements made of exactly one name and one value are taken
            if (st1.countTokens() == 2) {
                String attr_name = (String) st1.nextToken();
                attr_name = attr_name.trim();
                String attr_value = (String) st1.nextToken();
                if (attr_name.equals("clientType")) {
                    name = attr_value;
                }
                clientTypesMap.put(attr_name, attr_value);
                if (debug.messageEnabled()) {
                    debug.message("ClientTypesManager.createMap(): got "+
                    attr_name+"="+attr_value);
                }
            }
        }
        // Data without a non-empty clientType is discarded.
        if ( (name != null) && (name.length() != 0)) {
            allClientData.put(name, clientTypesMap);
        }
    }

    public Map getAllClientInstances() {
        loadDataOnFirstCall();
        return (allClientInstances);
    }

    public Set getAllClientTypes() {
        loadDataOnFirstCall();
        return allClientData.keySet();
    }

    /**
     * Returns null for an unknown type. "default" maps to the configured default type, and a null
     * clientType throws NullPointerException.
     */
    public Client getClientInstance(String clientType) {
      // profileChanged clears and reloads the maps under classLock: read them under it too
      synchronized (classLock) {
        Client clientInstance = null;
        if (clientType.equals("default")) {
            // make sure that the defaultClientType is not null
            if ( (defaultClientType != null) && (defaultClientType.length() != 0)) {
                clientInstance = (Client)  allClientInstances.get(defaultClientType);
            }
        } else {
            clientInstance = (Client)  allClientInstances.get(clientType);
        }

        // the ClientTypesManager's client list is not in synch. This can happen if the 
        // clientList was set dirty before it was read.
        if (clientInstance == null) {
            // Covers lookups made before the first load. Once data is loaded, this only repeats
            // the same map read.
            loadDataOnFirstCall();
            if (clientType.equals("default")) {
                clientInstance = (Client)  allClientInstances.get(defaultClientType);
            } else {
                clientInstance = (Client)  allClientInstances.get(clientType);
            }

        }
        return clientInstance;
      }
    }

    public Client getClientInstance(String clientType, Session session) {
    // Overwrites the shared application session, which later profile reads reuse while its state
    // is 1.
    synchronized(classLock) {  
            appSession = session;
        }
    loadDataOnFirstCall();
    if (clientType.equals("default")) {
        // May be null when the profile defines no default type.
        clientType = getDefaultClientType();
        return getClientInstance(clientType);
    } else {
        return getClientInstance(clientType);
    }
    }
    /**
     * get the map of attributes and values of the requested clientType.
     * 
     */
    public Map getClientTypeData(String clientType) {
        Map out = null;
        // Returns the live shared map, not a copy; Client.setProperty edits it in place.
        out= (HashMap) allClientData.get(clientType);
        return out;
    }

    /**
     * get the string representation of the list of clients 
     * 
     */
    private static String getClientsAsStringList(Map someMap) {
        // data format is name=value|name=value
        StringBuffer finalClientData = new StringBuffer();
        // Inverse of createClientTypesMap. Example: {clientType=html, charset=UTF-8} gives
        // "clientType=html|charset=UTF-8" in map iteration order. A null value is written as
        // "null".
        Set mapKeys = someMap.keySet();
        Iterator i = mapKeys.iterator();
        while (i.hasNext()) {
            String attrName = (String) i.next();
            String attrValue = (String) someMap.get(attrName);
            finalClientData.append(attrName+"="+attrValue);
            finalClientData.append("|");
        }
        // Drops the trailing '|'. An empty map has nothing to drop, so deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException.
        finalClientData.deleteCharAt(finalClientData.length()-1);
        return finalClientData.toString();
    }

    public String getDefaultClientType() {
    // Triggers loading only while no default is known. After the first load, the call changes
    // nothing.
    if (defaultClientType == null) {
        loadDataOnFirstCall();
    }
        return defaultClientType;
    }

    /**
     * Logs in as the application through /login/Application and takes the session ID from the
     * response cookie. On failure, appSession keeps its previous value.
     */
    private static void initAppSession() {
    // need to create an appsession on the fly

    String iwt_host = SystemProperties.get("ips.profile.host");
   String iwt_port = SystemProperties.get("ips.profile.port");
   String iwt_server_protocol = SystemProperties.get("ips.server.protocol");
   String iwt_cookie_name = SystemProperties.get("ips.cookie.name");

        PropertiesFile pf = new PropertiesFile("file:/etc/opt/SUNWips/.application");
        String server_password = pf.getString("name", "");
        server_password = URLEncoder.encode(server_password);
        if (debug.messageEnabled()) {
            debug.message("ClientTypesManager:getAppSession(): server_password read");
        }
        String urlstr = iwt_server_protocol+"://"+iwt_host+":"+iwt_port+
            "/login/Application";
        if (debug.messageEnabled()) {
            debug.message("ClientTypesManager:getAppSession(): urlstr="+
                iwt_server_protocol+"://"+iwt_host+":"+iwt_port+"/login/Application");
        }
            HttpURLConnection conn  = null;
            try {
            URL url = new URL(urlstr);
            URLConnection urlconn = url.openConnection();
            conn = (HttpURLConnection) urlconn;
            // Redirects are turned off for this connection only, so the cookie is read from
            // this response itself.
            conn.setInstanceFollowRedirects(false);
            // The token goes in the body of a POST, out of the URL that server and proxy logs record.
            conn.setDoOutput(true);
            conn.getOutputStream().write(("TOKEN0="+server_password).getBytes());
        } catch (IOException e) {
            debug.error("ClientTypesManager:getAppSession(): error making url connection");
            return;
        }
        String key;
            // look for the session cookie among the response headers
        int count = 1;
            // Header index 0 is the status line, whose key is null, so scanning starts at 1. The
            // first header read sends the request.
            SessionID sid = null;
            while ((key = conn.getHeaderFieldKey(count)) != null) {
                if (key.equalsIgnoreCase("Set-cookie")) {
                String cookie = conn.getHeaderField(count);
                // Example: "sid=abc123; path=/" yields name "sid" and ID "abc123". Only the cookie
                // named by ips.cookie.name counts, and the last match wins.
                String cookieV = cookie.substring(cookie.indexOf(':') + 1);
                String st = new StringTokenizer(cookieV, ";").nextToken();
                int index = st.indexOf('=');
                if (st.substring(0, index).equals(iwt_cookie_name)) {
                    String id =  st.substring(index + 1);
                    sid = new SessionID(id);
                }
                }   
                count++;
            }
            conn.disconnect();

            try {
            // sid is still null here if no matching cookie arrived, and any exception is only
            // logged.
            appSession = (Session) Session.getSession(sid);
        } catch (Exception e) {
            debug.error(" ClientTypesManager:getAppSession():unable to get AppSession: "+e);
        }
    }

    private static void initClientTypesData() {

        // Any failure is only logged. The maps stay as far as they were filled, possibly empty.
        try {
        readAppProfile();
        Enumeration attrs = _profile.getAttribute("iwtClient-clientTypes");
        while (attrs.hasMoreElements()) {
            String my_attribute_value =  (String) attrs.nextElement();
            // check if it is a valid service
            if (my_attribute_value.indexOf("clientType") != -1) {
            // Values that do not contain "clientType" anywhere are skipped.
            createClientTypesMap(my_attribute_value);
            }
        }
        
        initDefaultClientType();
        } catch (Exception e) {
            debug.error("Cannot get profile attribute"+e);
        }
    }

    private static void initDefaultClientType() {
        try {
        // On failure the previous default type is kept.
        defaultClientType = (String) _profile.getAttributeString("iwtClient-defaultClientType");
        } catch (ProfileException pe) {
            debug.error("couldn't get attribute default clientType"+pe);
        }
    }

    private void loadAllClientInstances() {
        // load all the Clients in the map
        Set s = allClientData.keySet();
        Iterator i = s.iterator();

        while (i.hasNext()) {
            String key = (String) i.next();
            if (debug.messageEnabled()) {
                debug.message("loading instance for key="+key);
            }
            try {
            // Each Client built here registers itself as a profile listener.
            allClientInstances.put(key, new Client(key));
            } catch (ClientException ce) {
            debug.error("clientType doesn't exist"+ce);
            }
        }
    }

    // load the data if this is the first call to this class
    private void loadDataOnFirstCall() {

        if (debug.messageEnabled()) {
            debug.message("first call ="+firstCall);
        }
            // Checked under the lock so concurrent first calls load only once.
            synchronized(classLock) {  
                if (firstCall) {
                    // fill in the data for the first time
                    initClientTypesData();
                    loadAllClientInstances();
                    // Cleared even when loading failed, so a failed first load is not retried
                    // here; only profileChanged reloads.
                    firstCall = false;
                    if (debug.messageEnabled()) {
                        debug.message("after setting first call ="+firstCall);
                    }
                }
            }
    }


    /**
     * resets all iwtClient data after a profile change, so that next getxxx 
     * will populate new data. A previous back to back setproperty before store will cause this 
     * exception and need to do setProperty again
     */
    public void profileChanged() throws ClientException {
        //if the notification has been raised due to store,
        // need to check whether some data has been modifiesd
        // by anyone else after the data was set to ProfileMgr. 
        synchronized(classLock) {
            // There are unsaved setProperty edits. Data is left untouched and the caller must set
            // the edits again.
            if (_dirty.isEmpty() == false) {
                throw new ClientException("notification received between setproperty and store. Need to do setproperty again.");
            }
            // the instances reloaded below listen in place of these (else each change doubles them)
            for (Iterator old = allClientInstances.values().iterator(); old.hasNext();) {
                _profile.removeProfileListener((ProfileListener) old.next());
            }
            // Clearing and reloading run under classLock so they cannot interleave with a first
            // load.
            allClientData.clear();
            allClientInstances.clear();

            // load only if the notification is not due to dirty data
            // i.e. window betwen two subsequent store
            if (debug.messageEnabled()) {
                debug.message("profileChanged():received profile change notification. reloading client data");
            }
            initClientTypesData();
            loadAllClientInstances();
        }
    }

    /**
     * Reuses appSession only while its state is 1; otherwise it logs in again. A SessionException
     * is only logged and leaves _profile as it was.
     */
    private static void readAppProfile() throws ProfileException {
        try {
            // we need tyo read the appsession properly
            if (  (appSession != null) && (appSession.getState(false) == 1))
                _profile = appSession.getAppProfile("iwtClient");
            else {
                initAppSession();           
                _profile = appSession.getAppProfile("iwtClient");
            }
        } catch (SessionException se) {
            debug.error("ClientTypesManager:readAppProfile()"+se);
        }
    }

    private void setClean(String key) {
        _dirty.remove(key);
    }

    public void setDirty(String key, Map dirtyMap) {
        // A later edit for the same type replaces the entry.
        _dirty.put (key, dirtyMap);
    }

    // create a string representation of all the static client data
    public void store (Session s) throws ProfileException, ClientException, SessionException {

        // Requires a non-null session in state 1. Every client type is written back, not just the
        // edited ones: edited maps take precedence, and the rest come from allClientData.
        if (s == null || (s.getState(false)) != 1) {
            throw new ClientException(" not a valid session");
        }

        List out = new ArrayList();
        Map finalClientInfo = new HashMap();

        // lets take a union of allclient data and the dirty data

        // for all the dirty data ...
        Set dirtyClientTypes = new HashSet(_dirty.keySet());
        Iterator i = dirtyClientTypes.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            HashMap attrNameValuePairs = (HashMap) _dirty.get(key);
            // Entries leave _dirty before the profile is written, so a notification raised by that
            // write does not find them pending. If the write fails, they are already clean.
            finalClientInfo.put(key, attrNameValuePairs);
            // setclean(key) aqs all the attr value pairs have been recorded into a map
            setClean(key);
        }

        // we have recorded all the dirty calues. Some of the clienttypes may not be there
        // in dirty. Record them as well since they havent been changed
        Set allClientTypes = allClientData.keySet();
        Iterator j = allClientTypes.iterator();
        while (j.hasNext()) {
            String key = (String) j.next();
            if (finalClientInfo.containsKey(key) == false) {
                // Edited maps are the same objects held in allClientData, so both sources carry
                // the same edits.
                HashMap m = (HashMap) allClientData.get(key);
                finalClientInfo.put(key, m);
            }
        }

        // We have the final clients in the finalClientInfo map 
        // now give them to the function which will give the string
        // representation of THe client
        java.util.Collection allValues = finalClientInfo.values();
        i = allValues.iterator();
        while (i.hasNext()) {
            HashMap m = (HashMap) i.next();
            String output = getClientsAsStringList(m);
            out.add(output);
        }
        Enumeration ee = Collections.enumeration(out);

        // now record this to the profile
        _profile.setAttribute("iwtClient-clientTypes", ee, 6);
        _profile.store(true);
    }

}
