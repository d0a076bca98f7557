package com.meltatra.portalserver.ipsadmin;

/**
 * A Privilege element of the old component format: the same attributes and children as iwt:Priv.
 */
public class AppPrivilege extends Privilege {
}
