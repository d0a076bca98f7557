/*
 * Hands out directory contexts for the profile store from a static pool that LDAPMonitor shares.
 * The first request fills the pool under a lock on dsConnections with SIZE contexts, as does the
 * first request after the monitor clears it. The Properties overload opens each context: it
 * connects with the LDAP properties, then looks up the root entry cn=iplanetwebtop, creating it
 * and its application root child when the lookup fails. After filling, each request starts the
 * monitor thread once and returns the next pooled context in round-robin order. Failures surface
 * as ProfileServiceFatalException, with code 301 for incomplete connection properties and 300 for
 * everything else.
 */
package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.profile.service.PrimaryDSConnector;
import com.meltatra.portalserver.profile.service.ProfileServiceFatalException;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class DefaultPrimaryDSConnector implements PrimaryDSConnector {

    final static String WEBTOPROOTOBJECTCLASS = "webtopprofile";
    final static String WEBTOPAPPSOBJECTCLASS = "webtopapps";
    final static String WEBTOPDSOBJECTCLASS = "webtopds";
    protected final static String ROOTPROFILEATT = "cn";
    final static String ROOTPROFILENAME = "iplanetwebtop";
    final static String ROOTPROFILESTR = ROOTPROFILEATT + "=" + ROOTPROFILENAME;
    String msg2  = "Fatal exception initializing ldap Data Store";
    /**
     * _props, dsConnections and currentDSCon are static, and LDAPMonitor reads and changes them
     * directly; the monitor copies _props once, when its class is initialized.
     */
    protected static Properties _props = null;
    protected static List dsConnections = new ArrayList();
    private static int SIZE = 0;
    protected static int  currentDSCon = 0;

    public DefaultPrimaryDSConnector() {
    }

    /**
     * Returns a pooled directory context, using the configured pool size.
     */
    public DirContext getPrimaryDSRef() {
        return  getPrimaryDSRef(0);
    }

    public DirContext getPrimaryDSRef(int numconnec) {

        try {
            // The unsynchronized isEmpty test skips the lock once the pool is filled. The second
            // test inside the lock stops two threads that both saw an empty pool from filling it
            // twice.
            if (dsConnections.isEmpty()) {
                synchronized (dsConnections) {
                    if (dsConnections.isEmpty()) {
                        _props = SystemProperties.getLdap();
                        // A positive argument fixes the pool size; otherwise iwtLdapConnections
                        // decides, defaulting to 10. A size of 0 leaves the pool empty, and the
                        // modulo below then throws ArithmeticException, which is reported as code
                        // 300.
                        if (numconnec <= 0) {
                            SIZE = Integer.parseInt(_props.getProperty("iwtLdapConnections", "10"));
                        } else {
                            SIZE = numconnec;
                        }
                        for (int i = 0; i < SIZE; i++) {
                            DirContext con = getPrimaryDSRef(_props);
                            dsConnections.add(con);
                        }
                    }
                }

            }
            synchronized (dsConnections) {
                // The LDAPMonitor constructor sets monitorStarted, so under this lock only the
                // first caller starts a monitor. Reading the flag also initializes the LDAPMonitor
                // class after _props has been loaded above.
                if (!LDAPMonitor.monitorStarted) {
                    ProfileServiceManager.ppDebug.message("LDAP Monitor started");
                    LDAPMonitor mon = new LDAPMonitor(SIZE);
                    mon.start();
                }

                // Round robin: with SIZE 10, the 23rd call gets index 2.
                DirContext pooled = (DirContext)dsConnections.get(currentDSCon % SIZE);
                // The index wraps here, but the monitor advances currentDSCon with an unbounded
                // increment, so the read above applies % SIZE again.
                currentDSCon = (currentDSCon + 1) % SIZE;
                return pooled;
            }

        } catch (ProfileServiceFatalException pe) {
            throw pe;
        } catch (Exception e) {
            // Any other failure here, including a non-numeric iwtLdapConnections value, reaches
            // the caller as fatal code 300.
            ProfileServiceManager.ppDebug.message(msg2, e );
            throw new ProfileServiceFatalException ("300");
        }
    }

    /**
     * Initial access to the root node is granted. If there is no root then one will be created, together with the
     * application root.
     */
    public DirContext getPrimaryDSRef(Properties props) {
        DirContext directoryContext, rootcontext = null;
        InitialDirContext initial = null;

        try {
            // All four JNDI environment entries must be present; a missing one is reported as code
            // 301 before any connection attempt.
            if (props.get(Context.INITIAL_CONTEXT_FACTORY) == null  ||
                props.get(Context.PROVIDER_URL) == null             ||
                props.get(Context.SECURITY_PRINCIPAL) == null       ||
                props.get(Context.SECURITY_CREDENTIALS) == null) {
                throw new ProfileServiceFatalException ("301");
            }
            initial = new InitialDirContext(props);
            _props = props;
        }catch(ProfileServiceFatalException pe) {
            throw pe;
        }catch(Exception e ) {
            ProfileServiceManager.ppDebug.message(msg2,e);
            throw new ProfileServiceFatalException("300");
        }

        try {

            synchronized (initial) {
                // The looked-up root becomes the returned context; any NamingException here, such
                // as a missing entry, leads to creating the root.
                directoryContext = (DirContext)initial.lookup(ROOTPROFILESTR);
            }
           rootcontext = directoryContext;
        } catch (NamingException ex) {
            ProfileServiceManager.ppDebug.message("Create new root");

            // The new root entry carries the object classes top and webtopprofile and the cn
            // iplanetwebtop.
            Attributes rootObjectRootATT = new BasicAttributes();
            Attribute ldapObjectAttribute = new BasicAttribute("objectclass");
            ldapObjectAttribute.add("top");
            ldapObjectAttribute.add(WEBTOPROOTOBJECTCLASS);
            rootObjectRootATT.put(ldapObjectAttribute);
            Attribute laa = new BasicAttribute(ROOTPROFILEATT, ROOTPROFILENAME);
            rootObjectRootATT.put(laa);
            try {
                synchronized (initial) {
                    directoryContext = initial.createSubcontext(ROOTPROFILESTR, rootObjectRootATT);
                }
                rootcontext = directoryContext;

                                // Create the application root
                                ProfileServiceManager.ppDebug.message("Create application root");
                                // The application root is created under the root only when this
                                // call created the root itself; it adds the webtopapps object
                                // class, and its cn is the application root id.
                                Attributes appObjectRootATT = new BasicAttributes();
                                Attribute ldapObjectAtt = new BasicAttribute("objectclass");
                                ldapObjectAtt.add("top");
                                ldapObjectAtt.add(WEBTOPROOTOBJECTCLASS);
                                ldapObjectAtt.add(WEBTOPAPPSOBJECTCLASS);
                                appObjectRootATT.put(ldapObjectAtt);
                                Attribute laatt = new BasicAttribute(ROOTPROFILEATT, ProfileServiceManager.APPLICATION_ROOT_PID);
                                appObjectRootATT.put(laatt);
                                synchronized (directoryContext) {
                                    directoryContext.createSubcontext(ROOTPROFILEATT + "=" + ProfileServiceManager.APPLICATION_ROOT_PID,
                appObjectRootATT);
                                }


                        } catch (NameAlreadyBoundException nabex) {
                // the root already exists, look it up again
                                try {
                                        // The root was bound after the failed lookup, so the
                                        // existing root is looked up again and the application
                                        // root is left as it is.
                                        synchronized (initial) {
                                                rootcontext = (DirContext)initial.lookup(ROOTPROFILESTR);
                                        }
                                } catch(Exception e )   {
                                        ProfileServiceManager.ppDebug.message(msg2,e);
                                        throw new ProfileServiceFatalException("300");
                                }

                        } catch (NamingException nEx) {
            // Any other naming failure while creating either entry is fatal with code 300;
            // exceptions thrown from these catch blocks leave the method rather than reaching the
            // outer catch below.
            ProfileServiceManager.ppDebug.message(msg2,nEx);
            throw new ProfileServiceFatalException("300");
        }
        } catch (Exception e) {
            // Failures that are not naming errors, such as a lookup result that is not a
            // DirContext, also end as code 300.
            ProfileServiceManager.ppDebug.message(msg2,e);
            throw new ProfileServiceFatalException("300");
        }

        return rootcontext;
    }
}
