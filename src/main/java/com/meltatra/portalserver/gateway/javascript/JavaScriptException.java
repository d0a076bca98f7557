package com.meltatra.portalserver.gateway.javascript;

/**
 * A script that Parser cannot read.
 */
public class JavaScriptException extends Exception {

    public JavaScriptException(String msg) {
        super(msg);
    }
}
