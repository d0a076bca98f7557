package com.ms.security;

/**
 * Stand-in for the Microsoft VM's com.ms.security.PolicyEngine (a plain stand-in for the VM's
 * security engine): outside that VM there is no per-call grant to assert, so an assertion lets the
 * caller go on, as it does on a JVM where the code runs trusted.
 */
public class PolicyEngine {
    public static void assertPermission(PermissionID id) {
    }
}
