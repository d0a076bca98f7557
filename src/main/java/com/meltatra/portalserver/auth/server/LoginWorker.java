/*
 * Declares the calls a login front end must provide: reading login properties and token strings
 * from an AuthRequest, and sending the login screen for a LoginState, a failure or a timeout.
 */
package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.auth.service.AuthRequest;

import java.util.Properties;

interface LoginWorker {

	public Properties getLoginProperties(AuthRequest auth, Properties props) throws LoginException;

	public String[] getLoginTokens(AuthRequest auth, Properties props) throws LoginException;

	public void sendLoginFailed(AuthRequest auth, Properties props);

	public void sendLoginScreen(AuthRequest auth, Properties props, LoginState state) throws LoginException;

	public void sendLoginTimeout(AuthRequest auth, Properties props);

}
