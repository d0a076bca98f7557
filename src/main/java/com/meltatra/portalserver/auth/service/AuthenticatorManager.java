/*
 * Reads the iwtAuth profile once, in the constructor, into fields that the getters hand back. Each
 * module class is registered under its full class name and under the short name after its last
 * ".". getAuthenticatorForName creates a new instance by reflection on every call. It returns null
 * when the name is unknown or the class cannot be loaded. An exception while reading the profile
 * is logged and stops the reading, so the fields not yet reached keep their defaults.
 */
package com.meltatra.portalserver.auth.service;

import com.meltatra.portalserver.auth.server.Login;
import com.meltatra.portalserver.client.ClientDetectionInterface;
import com.meltatra.portalserver.profile.Profile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The authentication settings of the iwtAuth profile: the modules
 * (iwtAuth-authenticators, class names; a module is asked for by its class
 * name or by the part after the last "."), the login worker classes and the
 * client detection.
 */
class AuthenticatorManager {

    /**
     * Holds short names in profile order; if two classes share a short name, both stay here but
     * the later one wins in classes.
     */
    private Vector authenticators = new Vector();
    /**
     * Maps both the short name and the full name to the full class name, so either form finds the
     * module.
     */
    private Hashtable classes = new Hashtable();
    /**
     * Maps client type to login worker class name.
     */
    private Hashtable loginWorkers = new Hashtable();
    private String loginWorkerClass;
    private String adminAuthModule;
    private boolean detectionEnabled;
    private ClientDetectionInterface detector;

    AuthenticatorManager(Profile profile) {
        try {
            for (Enumeration e = profile.getAttribute("iwtAuth-authenticators"); e.hasMoreElements();) {
                String cls = (String) e.nextElement();
                // "a.b.Radius" gives "Radius"; a name without "." stays whole, because lastIndexOf
                // returns -1.
                String name = cls.substring(cls.lastIndexOf('.') + 1);
                authenticators.addElement(name);
                classes.put(name, cls);
                classes.put(cls, cls);
            }
            loginWorkerClass = profile.getAttributeString("iwtAuth-loginWorkerClass");
            adminAuthModule = profile.getAttributeString("iwtAuth-adminAuthModule");
            // Only the text "true", in any case, turns detection on; null or any other text leaves
            // it off.
            detectionEnabled = "true".equalsIgnoreCase(
                profile.getAttributeString("iwtAuth-clientDetectionEnabled"));
            // "clientType|class" pairs
            for (Enumeration e = profile.getAttribute("iwtAuth-loginWorkerClasses"); e.hasMoreElements();) {
                String pair = (String) e.nextElement();
                int bar = pair.indexOf('|');
                // bar > 0 skips entries without "|" and entries with an empty client type;
                // everything after the first "|" is the class, so "html|x.W" maps "html" to "x.W".
                if (bar > 0) {
                    loginWorkers.put(pair.substring(0, bar), pair.substring(bar + 1));
                }
            }
            String detection = profile.getAttributeString("iwtAuth-clientDetectionClass");
            if (detectionEnabled && detection != null && detection.length() > 0) {
                // Without detection enabled and a class named, detector stays null.
                detector = (ClientDetectionInterface) Class.forName(detection).newInstance();
            }
        } catch (Exception e) {
            AuthD.debug.error("AuthenticatorManager: cannot read the iwtAuth profile", e);
        }
    }

    boolean isDetectionEnabled() {
        return detectionEnabled;
    }

    ClientDetectionInterface getClientDetectionInterface() {
        return detector;
    }

    int getAuthenticatorCount() {
        return authenticators.size();
    }

    /** A new instance of the named module, or null. */
    Login getAuthenticatorForName(String name) {
        String cls = (String) classes.get(name);
        if (cls == null) {
            return null;
        }
        try {
            // Each call returns a fresh module, so callers do not share a module's login state.
            return (Login) Class.forName(cls).newInstance();
        } catch (Exception e) {
            AuthD.debug.error("AuthenticatorManager: cannot load " + cls, e);
            return null;
        }
    }

    Enumeration getAuthenticators() {
        return authenticators.elements();
    }

    String getLoginWorkerClass() {
        return loginWorkerClass;
    }

    Hashtable getLoginWorkers() {
        return loginWorkers;
    }

    /** Client type to "module;module"; empty: every module for every client. */
    Hashtable getSupportedAuthenticators() {
        return new Hashtable();
    }

    String getAdminAuthModule() {
        return adminAuthModule;
    }
}
