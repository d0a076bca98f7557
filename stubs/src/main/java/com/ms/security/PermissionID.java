package com.ms.security;

/**
 * Stand-in for the Microsoft VM's com.ms.security.PermissionID: the permission names that the
 * applets assert before network, file, registry and client-store access.
 */
public class PermissionID {
    public static final PermissionID NETIO = new PermissionID("NETIO");
    public static final PermissionID FILEIO = new PermissionID("FILEIO");
    public static final PermissionID REGISTRY = new PermissionID("REGISTRY");
    public static final PermissionID CLIENTSTORE = new PermissionID("CLIENTSTORE");

    private String name;

    private PermissionID(String name) {
	this.name = name;
    }

    public String toString() {
	return name;
    }
}
