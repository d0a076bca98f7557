package com.meltatra.portalserver.desktop.util.tab;

import com.meltatra.portalserver.desktop.DesktopException;

/**
 * Checked failure for all tab operations; carries only a message.
 */
public class TabException extends DesktopException {

    /**
     *
     * Only constructor that allows setting of message.
     *
     * @param message <code>String</code> or message to construct with.
     */
    public TabException(String message) {
        super(message);
    }

} // end TabException
