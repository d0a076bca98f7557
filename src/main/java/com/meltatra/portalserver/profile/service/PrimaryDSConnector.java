/*
 * Hands out JNDI DirContext references: a default one, one chosen by an int level, or one for
 * given Properties.
 */
package com.meltatra.portalserver.profile.service;

import java.util.Properties;

import javax.naming.directory.DirContext;

public interface PrimaryDSConnector {

    public DirContext getPrimaryDSRef();

    public DirContext getPrimaryDSRef(int level);

    public DirContext getPrimaryDSRef(Properties props);

}
