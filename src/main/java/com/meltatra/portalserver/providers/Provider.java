package com.meltatra.portalserver.providers;

import com.meltatra.portalserver.session.Session;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A desktop provider: a channel on the user's front page, or one of the desktop's own pages.
 * The desktop makes one instance per user and provider name, calls init once, then asks it for
 * content, its edit form and the processing of that form, and stores it after each request.
 */
public interface Provider {

    /**
     * Called once, before any other method, with the provider's name and the user's session.
     */
    public void init(String name, Session session) throws ProviderException;

    public String getName();

    /**
     * The provider's content, as HTML.
     */
    public StringBuffer getContent(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException;

    /**
     * The provider's edit form, as HTML.
     */
    public StringBuffer getEdit(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException;

    /**
     * Processes the submitted edit form; returns where the user goes next, or null for the
     * front page.
     */
    public URL processEdit(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException;

    /**
     * 3: the edit form is wrapped in the desktop's edit page; 4: the edit form is a whole page.
     */
    public int getEditType() throws UnknownEditTypeException;

    public boolean isPresentable();

    public boolean isEditable();

    public boolean isRemovable();

    public boolean isMinimizable();

    public boolean isMinimized();

    public void setMinimized(boolean minimized);

    public boolean isDetachable();

    public boolean isDetached();

    public void setDetached(boolean detached);

    public boolean isMovable();

    public boolean hasBorder();

    public boolean hasFrame();

    public boolean hasHelp();

    public URL getHelp();

    /**
     * 1 thick, 2 thin, 3 full width at the top, 4 full width at the bottom.
     */
    public int getWidth();

    public int getColumn();

    public void setColumn(int column);

    public int getRow();

    public void setRow(int row);

    public String getTitle();

    public String getDescription();

    public String getBackgroundColor();

    /**
     * Seconds that fetched content may be shown again before it is fetched anew.
     */
    public long getRefreshTime();

    /**
     * Keeps what changed in this provider.
     */
    public void store() throws ProviderException;
}
