package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.auth.service.AuthD;
import com.meltatra.portalserver.auth.service.AuthRequest;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import java.util.Properties;

/**
 * The base of the authentication modules. A module reads the tokens that the
 * user typed on the current screen (getToken, 1-based) and, in validate(),
 * either throws a LoginException, names the next screen (setNextScreen; -1 when
 * the user is authenticated) or lets the login go on to the following screen.
 * process() runs one step of a login for the login servlet; the screens come
 * from the module's file "<Module>.properties" in the authentication templates.
 */
public abstract class Login {

    private AuthRequest authRequest;
    private ModuleProperties moduleProps;
    private LoginState state;
    private LoginWorker worker;
    private int nextScreen;
    private boolean nextScreenSet;

    public Login() throws LoginException {
    }

    public abstract void init() throws LoginException;

    public abstract void initialize() throws LoginException;

    public abstract void validate() throws LoginException;

    public abstract String getUserTokenId();

    /** The module's name, e.g. "Radius". */
    public String getName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public String getLocale() {
        return authRequest.locale;
    }

    public String getRequestDomain() {
        return authRequest.domain;
    }

    /** The authentication service's own session. */
    public Session getSession() {
        return AuthD.getAuthSession();
    }

    /** The profile of the named domain, or of the login's domain for null. */
    public Profile getDomainProfile(String name) throws ProfileException {
        return AuthD.getAuth().getDomainProfile(name == null ? getRequestDomain() : name);
    }

    public Profile getApplicationProfile(String name) throws ProfileException {
        return getSession().getAppProfile(name);
    }

    /** The current screen, from 1. */
    public int getCurrentState() {
        return state.getScreen() + 1;
    }

    public int getNumberOfTokens() {
        return Integer.parseInt(state.getScreenProperties().getProperty("#TOKENS"));
    }

    public String getToken() {
        return getToken(1);
    }

    /** The value of the n-th token of the current screen, from 1. */
    public String getToken(int n) {
        return state.getTokenValue(state.getScreen(), n - 1);
    }

    /** The screen to show next, from 1; -1 when the user is authenticated. */
    public void setNextScreen(int screen) {
        nextScreen = screen;
        nextScreenSet = true;
    }

    /** Text for the REPLACE<token> place of a screen (screen from 0). */
    public void setReplaceText(int screen, int token, String text) {
        state.setReplaceText(screen, token, text);
    }

    public void setReplaceText(int screen, String text) {
        setReplaceText(screen, 1, text);
    }

    /**
     * One step of the login. Without a login in progress it shows the first
     * screen; otherwise it takes the posted tokens and validates them, then
     * shows the next screen, or the failure or time-out page. Returns true once
     * the user is authenticated.
     */
    public boolean process(AuthRequest ar) throws LoginException {
        authRequest = ar;
        try {
            if (worker == null) {
                worker = (LoginWorker) Class.forName(AuthD.getAuth().getLoginWorkerClass()).newInstance();
            }
        } catch (Exception e) {
            throw new LoginException("no login worker: " + e);
        }
        Properties props = new Properties();
        if (state == null || ar.getParameterValue("TOKEN0") == null) {
            moduleProps = new ModuleProperties(getName(),
                ar.getFileName(getName() + ".properties"), ar.fileIdentifier);
            try {
                state = new LoginState(moduleProps);
            } catch (Exception e) {
                throw new LoginException(e.getMessage());
            }
            state.setAuthModule(getName());
            state.setSessionId(ar.getSession() != null ? ar.getSession().getID().toString() : null);
            init();
            show(ar, props);
            return false;
        }
        int screen = state.getScreen();
        if (System.currentTimeMillis() - state.getTime() > moduleProps.getTimeout(screen) * 1000L) {
            state = null;
            worker.sendLoginTimeout(ar, props);
            return false;
        }
        state.setAllTokenValues(screen, worker.getLoginTokens(ar, state.getScreenProperties()));
        nextScreenSet = false;
        try {
            validate();
        } catch (LoginException e) {
            state = null;
            props.put("message", e.getMessage() != null ? e.getMessage() : getName());
            worker.sendLoginFailed(ar, props);
            return false;
        }
        int next = nextScreenSet ? nextScreen : state.getNextScreen() + 1;
        if (next <= 0) {
            state = null;
            return true;
        }
        state.setScreen(next - 1);
        show(ar, props);
        return false;
    }

    private void show(AuthRequest ar, Properties props) throws LoginException {
        state.setTime();
        // the screen's text: LoginState keeps the fields only
        props.put("TEXT", moduleProps.getScreenProperties(state.getScreen()).getProperty("TEXT", ""));
        worker.sendLoginScreen(ar, props, state);
    }
}
