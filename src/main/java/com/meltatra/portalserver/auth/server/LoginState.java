/*
 * Holds the progress of one multi-screen login. The constructor copies each screen of a
 * ModuleProperties into its own Properties, renaming passwords to TOKEN keys and dropping layout
 * keys. Entered token values can then be stored and read back by screen index. A screen cursor,
 * moved by getNextScreen or setScreen, picks the screen for the getters that take no index and for
 * getReplaceText. State, session id, auth module and a setTime timestamp are kept alongside.
 */
package com.meltatra.portalserver.auth.server;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

class LoginState {
	private String				state		= null;
	private String				sessionId;
	private String				authModule;
	/**
	 * Index of the current screen, starting at 0.
	 */
	private int					screen		= 0;
	private long				stateTime;

	private int					numberScreens;
	/**
	 * One copy per screen; each holds "#TOKENS" plus TOKEN<i>, attribute-name and REPLACE<i>
	 * entries.
	 */
	private Properties[]		screens;

	private static final String	sccsID		= "@(#)LoginState.java	1.11 01/02/23 Example Vendor Co.";

	public LoginState(ModuleProperties moduleProps) throws Exception {
		String attr;
		String value;
		String key;
		String moduleAttr;
		int i;
		int numberTokens;
		int numberPasswords;
		int numberAttributes;
		Properties props;

		try {
			numberScreens = moduleProps.getNumberOfScreens();
			screens = new Properties[numberScreens];

			for (i = 0; i < numberScreens; i++) {
				screens[i] = new Properties();
				props = moduleProps.getScreenProperties(i);
				numberTokens = moduleProps.getNumberOfTokens(i);
				numberPasswords = moduleProps.getNumberOfPasswords(i);
				numberAttributes = moduleProps.getNumberOfAttributes(i);
				moduleAttr = moduleProps.getFileIdentifier();
				// Counts tokens, passwords and attributes together; for example, 1 token, 1
				// password and 2 attributes give "4".
				screens[i].put("#TOKENS", String.valueOf(numberTokens + numberPasswords + numberAttributes));
				for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
					key = (String) e.nextElement();
					value = (String) props.getProperty(key);
					if (key.startsWith("TOKEN")) {
						screens[i].put(key, value);
					} else if (key.startsWith("PASSWORD")) {
						// ModuleProperties numbers tokens and passwords in one sequence, so
						// "PASSWORD1" becomes "TOKEN1" and the TOKEN indexes stay contiguous.
						attr = key.substring(8);
						screens[i].put("TOKEN" + attr, value);
					} else if (key.equals("MODULE") == false && 
							key.equals("IMAGE") == false &&
							key.equals("TEXT") == false && 
							key.equalsIgnoreCase(moduleAttr) == false &&
							key.equals("TIMEOUT") == false &&
							key.equals("#ATTRIBUTES") == false &&
							key.equals("#TOKENS") == false &&
							key.equals("#PASSWORDS") == false) {
						// Attribute lines are stored under their own name, which is what is left
						// once the layout and counter keys are excluded.
						screens[i].put(key, value);
					}
				}

			}
		} catch (Exception e) {
			// Any failure is rethrown as a plain Exception that carries only the message.
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Builds a new Properties from the screen, leaving out the "#TOKENS" counter and storing null
	 * values as "".
	 */
	public Properties getAllTokenNames(int screen) {
		Properties myProperties = new Properties();
		String key;
		String value;

		for (Enumeration e = screens[screen].propertyNames(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			if (key.equals("#TOKENS") == true) {
				continue;
			}
			value = (String) screens[screen].getProperty(key);
			if (value == null) {
				myProperties.put(key, "");
			} else {
				myProperties.put(key, value);
			}
		}

		return myProperties;
	}

	public String[] getAllTokenValues(int screen) {
		String value = "";
		String[] tokens = null;
		int numberTokens;

		numberTokens = Integer.parseInt((String) screens[screen].getProperty("#TOKENS"));

		// Returns null, not an empty array, when the screen has no tokens.
		if (numberTokens == 0) {
			return tokens;
		}

		tokens = new String[numberTokens];

		for (int i = 0; i < tokens.length; i++) {
			// Only TOKEN<i> keys are read, so the slots counted for attributes, which are stored
			// under their own names, come back as "".
			value = screens[screen].getProperty("TOKEN" + i);

			if (value != null) {
				tokens[i] = new String(value);
			} else {
				tokens[i] = "";
			}

		}

		return tokens;
	}

	public String getAuthModule() {
		if (authModule == null) {
			// Replaces a null module with "" on first read, so this getter does not return null.
			authModule = new String("");
		}
		return authModule;
	}

	public int getNextScreen() {
		// The cursor moves even when -1 is returned. With 2 screens and the cursor at 0, the first
		// call returns 1; the next returns -1 and leaves the cursor at 2.
		screen++;
		if (screen + 1 <= numberScreens) {
			return screen;
		} else {
			return -1;
		}
	}

	public int getNumberOfScreens() {
		return numberScreens;
	}

	public String getReplaceText(int token) {
		// Reads from the screen at the cursor, not from a screen argument.
		return screens[screen].getProperty("REPLACE" + token);
	}

	public int getScreen() {
		return screen;
	}

	public Properties getScreenProperties() {
		return screens[screen];
	}

	public Properties getScreenProperties(int screen) {
		return screens[screen];
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getState() {
		return new String(state);
	}

	public long getTime() {
		return stateTime;
	}

	public String getTokenValue(int screen, int token) {
		return screens[screen].getProperty("TOKEN" + token);
	}

	public String getTokenValue(int screen, String key) {
		return screens[screen].getProperty(key);
	}

	public void setAllTokenValues(int screen, String[] values) {
		// Writes TOKEN0 upward, one key per array element, storing null as ""; TOKEN keys past the
		// array's length keep their old values.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				screens[screen].put("TOKEN" + i, "");
			} else {
				screens[screen].put("TOKEN" + i, values[i]);
			}
		}
	}

	public void setAuthModule(String s) {
		authModule = s;
	}

	public void setReplaceText(int screen, int token, String s) {
		screens[screen].put("REPLACE" + token, s);
	}

	public void setScreen(int screen) {
		this.screen = screen;
	}

	public void setSessionId(String s) {
		sessionId = s;
	}

	public void setState(String s) {
		if (s != null) {
			state = new String(s);
		} else {
			state = null;
		}
	}

	public void setTime() {
		Date date = new Date();
		stateTime = date.getTime();
	}

	public void setTokenValue(int screen, int token, String s) {
		if (s == null) {
			screens[screen].put("TOKEN" + token, "");
		} else {
			screens[screen].put("TOKEN" + token, s);
		}
	}

	public void setTokenValue(int screen, String key, String value) {
		if (value == null) {
			screens[screen].put(key, "");
		} else {
			screens[screen].put(key, value);
		}
	}

}
