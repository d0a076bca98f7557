/*
 * Extends the read-only tab contract with setters for channels, description and name.
 */
package com.meltatra.portalserver.desktop.util.tab;

import java.util.List;

public interface ModifiableTab extends UnmodifiableTab {

    void setChannels(List channels);

    void setDesc(String desc);

    void setName(String name);

}
