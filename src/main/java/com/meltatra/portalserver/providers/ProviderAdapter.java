package com.meltatra.portalserver.providers;

import com.meltatra.portalserver.desktop.DesktopRequest;
import com.meltatra.portalserver.session.Session;

import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A provider with working defaults: a thin, framed, presentable channel titled with its name,
 * that may be minimized, detached, moved and removed, and has no content, edit form or help of
 * its own. A provider extends it and overrides what it offers; an editable one overrides
 * isEditable and the Map forms of getEdit and processEdit, which get the request's parameters.
 * <p>
 * Minimized, detached, column and row are kept in the instance, which lives as long as the
 * user's desktop; store() keeps nothing more.
 */
public class ProviderAdapter implements Provider {

    private String name = null;
    private Session session = null;
    private boolean minimized = false;
    private boolean detached = false;
    private int column = 1;
    private int row = 1;

    public ProviderAdapter() {
    }

    public void init(String name, Session session) throws ProviderException {
        this.name = name;
        this.session = session;
    }

    public String getName() {
        return name;
    }

    public Session getSession() {
        return session;
    }

    public StringBuffer getContent(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException {
        return null;
    }

    public StringBuffer getEdit(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException {
        return getEdit(((DesktopRequest) request).getParameterMap());
    }

    /**
     * The edit form, from the request's parameters (a ParameterMap).
     */
    public StringBuffer getEdit(Map parameters) throws ProviderException {
        return null;
    }

    public URL processEdit(HttpServletRequest request, HttpServletResponse response)
        throws ProviderException {
        return processEdit(((DesktopRequest) request).getParameterMap());
    }

    /**
     * Processes the edit form, from the request's parameters (a ParameterMap).
     */
    public URL processEdit(Map parameters) throws ProviderException {
        return null;
    }

    public int getEditType() throws UnknownEditTypeException {
        return 3;
    }

    public boolean isPresentable() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isRemovable() {
        return true;
    }

    public boolean isMinimizable() {
        return true;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
    }

    public boolean isDetachable() {
        return true;
    }

    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public boolean isMovable() {
        return true;
    }

    public boolean hasBorder() {
        return true;
    }

    public boolean hasFrame() {
        return true;
    }

    public boolean hasHelp() {
        return false;
    }

    public URL getHelp() {
        return null;
    }

    public int getWidth() {
        return 2;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getTitle() {
        return name;
    }

    public String getDescription() {
        return "";
    }

    public String getBackgroundColor() {
        return "#FFFFFF";
    }

    public long getRefreshTime() {
        return 0;
    }

    public void store() throws ProviderException {
    }
}
