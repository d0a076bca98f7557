package com.meltatra.portalserver.ipsadmin;

/**
 * An Attribute element of the old component format: the same attributes and children as iwt:Att.
 */
public class AppAttribute extends Attribute {
}
