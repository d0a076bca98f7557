package com.meltatra.portalserver.client;

import com.meltatra.portalserver.profile.ProfileEvent;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileListener;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionException;
import com.meltatra.portalserver.util.Debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * One client type's attributes. Instances of the same type share the manager's live attribute map,
 * so an edit through one is seen by all of them. Observers are told after a profile reload.
 */
public class Client extends Observable implements ProfileListener {
    private static final String SCCSID = 
        "@(#)Client.java\t1.7 01/07/30 Example Corp";

    private static Debug debug = Debug.getInstance("iwtClient");

    private Session session = null;

    /**
     * Shared by all Clients; holds the cached client data and the pending edits.
     */
    protected static ClientTypesManager _manager = new ClientTypesManager();

    // a map of all the available properties for a particular client
    private Map clientTypeData = null;

    static {
        debug.setDebug();
    }

    /** Creates new Client */
    protected Client() {
    }

    /** Creates new Client */
    Client(String clientType) throws ClientException {
        // register this as a listener
        try {
        // Registration comes first; a constructor that then throws removes the listener again. A
        // failure to register is only logged.
        _manager.addListener(this);
        } catch (ProfileException pe) {
            debug.error("unable to add the listener"+pe);
        }

        // get all the data for this clientType
        clientTypeData = (HashMap) _manager.getClientTypeData(clientType);

        // An empty attribute map counts as an unknown type.
        if (clientTypeData == null || clientTypeData.isEmpty()) {
            _manager.removeListener(this);
            throw new ClientException("requested clientType doesn't exist");
        } else if (debug.messageEnabled()) {
            debug.message("clientTypeData="+clientTypeData);
        }
    }


    /** Creates new Client */
    Client(String clientType, Session session) throws ClientException {
        // Kept for store. Instances from the session-less constructor hold null, and the manager
        // refuses to store with a null session.
        this.session = session;

        try { 
        // register this as a listener
        _manager.addListener(this);
        } catch (ProfileException pe) {
            debug.error("unable to add the listener"+pe);
        }

        // get all the data for this clientType
        clientTypeData = (HashMap) _manager.getClientTypeData(clientType);

        if (clientTypeData == null || clientTypeData.isEmpty()) {
            _manager.removeListener(this);
            throw new ClientException("requested clientType doesn't exist");
        } else if (debug.messageEnabled()) {
            debug.message("clientTypeData="+clientTypeData);
        }
    }

    /**
     * This method returns all the client instances
     *
     * @return an iterator iterating over all the client instances
     */
    public static Iterator getAllInstances() {
        // get all the client instances from the ClientTypesManager
        Map allClientInstances = _manager.getAllClientInstances();
        // Iterates the manager's live map, which a profile reload clears and refills.
        return (allClientInstances.values().iterator());
    }


    /**
     * This method returns all client instances
     *
     * @return an iterator iterating over all the client instances
     */
    protected static Iterator getAllInstances(Session session) {
        // Builds a new Client per type, and each one registers as a listener. Types that fail are
        // logged and left out of the result.
        Set allClientTypes = _manager.getAllClientTypes();
        Set allClientInstances = new HashSet();
        Iterator i = allClientTypes.iterator();

        while (i.hasNext()) {
                String clientType = (String) i.next();
                try {
                allClientInstances.add(getInstance(clientType, session));
                } catch (ClientException e) { 
                    debug.error("clientType: "+clientType+
                       "doesn't exist"+e);
                }
        }
        return allClientInstances.iterator();
    }

    /**
     * returns the client type of this client
     */
    public String getClientType() {
        return (String) clientTypeData.get("clientType");
    }

    /**
     * returns the default client instance
     *
     * @return a Client instance corresponding to the default client type
     */
    public static Client getDefaultInstance() {
        // Returns null rather than throwing when no default instance is loaded.
        return  _manager.getClientInstance("default");
    }

    protected static Client getDefaultInstance(Session session) {
        try {
        // Unlike getDefaultInstance(), this builds a fresh instance and returns null on failure.
        return (new Client(_manager.getDefaultClientType(), session));
        } catch (ClientException ce) {
            debug.error("couldn't get the default instance"+ce);
            return (null);
        }
        
    }

    /**
     * returns the client instance for the specified client type
     *
     * @param clientType the client type
     * @return a Client instance corresponding to the given clientType
     */
    public static Client getInstance(String clientType) throws ClientException {
        if (clientType == null) {
            throw new ClientException("clientType is null");
        } else {
            Client clientInstance =    _manager.getClientInstance(clientType);
            if (clientInstance == null) {
                throw new ClientException("requested clientType doesn't exist");
            } else {
                return clientInstance;
            }
        }
    }

    protected static Client getInstance(String clientType, Session session) 
        throws ClientException {
        if (clientType == null) {
            throw new ClientException("clientType is null");
        } else {
            Client client = new Client(clientType, session);
            if (client == null) {
                throw new ClientException("requested clientType doesn't exist");
            } else {
                return client;
            }
        }
    }

    /**
     * get the value of the specified property for the client
     *
     * @param key name of the property 
     * @return value of the  property
     */
    public String getProperty(String key) throws ClientException {
        // return the value corresponding to the key from the map
        if (key == null) {
            // Null, empty and unknown keys throw. A key that is present with a null value returns
            // null.
            throw new ClientException("null key passed to getProperty");
        } else if (key.equals("")) {
            throw new ClientException("empty string passed to getProperty");
        } else if (clientTypeData.containsKey(key)) {
            String value = (String) clientTypeData.get(key);
            if (value != null) {
                return value;
            } else {
                return null;
            }
        } else {
            throw new ClientException("requested key is not available in the profile");
        }
    }

    /**
     * get the names of properties defined for this client
     *
     * @return a Set object whose iterator will iterate over all the properties names
     */
    public Set getPropertyNames() {
        // Live key set of the shared map, so it follows later setProperty calls.
        return clientTypeData.keySet();
    }

    /**
     * notifies all the listeners in case of profile attribute notification
     */
    public void profileChanged(ProfileEvent pe) {
    // check what type of notification it is 
    int type = pe.getType();
    if (debug.messageEnabled()) {
       debug.message("Client.profileChanged(): type="+type);
    }
    // Only events of type 0 reload data; all other types are ignored.
    if (type == 0) {
        try {
            _manager.profileChanged();
            // notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers();
        } catch (ClientException ce) {
            // With pending edits nothing is reloaded and observers are not told.
            debug.error("notification received between setPropertyand store. Need to set data again."+ce);
        }
    }
    }

    /**
     * set the value of the property for the client
     *
     * @param key name of the property 
     * @param value value of the property. This value can be length 
     *                    zero, in which case the client instance for the given type will
     *                    not have any default value corresponding to the key  
     * @return the old value of the property
     */
    protected String setProperty(String key, String value) throws ClientException {
        if ( ((key == null) || (key.length() == 0)) ) {
            throw new ClientException("null property name passed to setProperty");
        } else {
            // Writes into the shared map, so the value is visible to every Client of this type
            // before it is stored. Empty and null values are accepted.
            String old_val = (String) clientTypeData.put(key, value);
            // inform the ClientTypes MAnager to set the old data dirty
            _manager.setDirty(getClientType(), clientTypeData);
            return old_val;
        }
    }

    /**
     * persist all the properties of the client to the profile
     */
    protected void store() throws ProfileException, ClientException, SessionException {
        // Writes all client types, not just this one, using this instance's session.
        _manager.store(session);
    }
}
