package com.meltatra.portalserver.desktop.util;

/**
 *
 * Desktop's wrapper exceptions implement this interface
 * to explicitly state that they wrap an underlying exception.
 *
 */


public interface WrapperException {

    /**
     * Get wrapped exception.
     */
    Exception getWrappedException();
}
