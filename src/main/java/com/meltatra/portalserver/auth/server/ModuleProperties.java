package com.meltatra.portalserver.auth.server;

import com.meltatra.portalserver.util.UnicodeInputStreamReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parsed screens of one module file. A SCREEN line starts a screen, and the keyword lines after it
 * fill that screen.
 */
class ModuleProperties {

	private int					numberOfScreens;
	private String				moduleName;
	private Properties[]		screens;
	private String				fileIdentifier;
	private static final String	sccsID	= "@(#)ModuleProperties.java	1.15 01/02/23 Example Vendor Co.";

	/**
	 * Constructor - opens the property file and reads the screen properties
	 * into a property object.
	 * 
	 * @param name
	 *            Name of the module.
	 * @param file
	 *            Name of the module's property file.
	 * @param fileIdentifier
	 *            the file identifier of the module
	 * @exception LoginException
	 *                if an error occurred
	 */
	public ModuleProperties(String name, String file, String fileIdentifier) throws LoginException {
		int screen;
		int tokenCount;
		int passwordCount;
		int attributeCount;
		BufferedReader reader = null;

		try {
			moduleName = name;
			this.fileIdentifier = fileIdentifier;
			numberOfScreens = 0;

			// first read the entire file into a string so it can be
			// parsed easily
			char[] fileChar;
			File propFile;
			int fileLength;
			StringTokenizer tz;

			// The file is read once and scanned twice: first to count SCREEN lines and size the
			// array, then to fill it.
			propFile = new File(file);
			fileLength = (int) propFile.length();
			reader = new BufferedReader(new UnicodeInputStreamReader(new FileInputStream(propFile)));
			fileChar = new char[fileLength];
			reader.read(fileChar, 0, fileLength);
			String moduleFromFile = new String(fileChar);

			// find the number of screens in this module now
			tz = new StringTokenizer(moduleFromFile, "\n");
			while (tz.hasMoreTokens()) {
				String token = ((String) tz.nextToken()).trim().trim();
				if (token.equals("SCREEN") == true) {
					numberOfScreens++;
				}
			}
			reader.close();

			// Now create the Property object from the module file.
			String token;
			tz = new StringTokenizer(moduleFromFile, "\n");
			int separator;
			tokenCount = 0;
			passwordCount = 0;
			attributeCount = 0;

			// Starts at -1 so the first SCREEN line selects index 0. A keyword line before any
			// SCREEN line indexes -1 and ends as a LoginException.
			screen = -1;
			screens = new Properties[numberOfScreens];
			while (tz.hasMoreTokens()) {

				token = (String) tz.nextToken();
				token = token.trim();

				if (token.equals("SCREEN") == true) {
					tokenCount = 0;
					passwordCount = 0;
					attributeCount = 0;
					screen++;
					// Every screen records the module name, which LoginState drops when copying.
					screens[screen] = new Properties();
					screens[screen].put("MODULE", moduleName);
					continue;
				}

				// Keywords match anywhere in the line and the first match wins. The order of these
				// checks therefore decides how a line containing several keywords is read.
				if ((separator = token.indexOf("IMAGE")) != -1) {
					String s = token.substring(separator + 5).trim();
					screens[screen].put("IMAGE", s);
					continue;
				}

				if ((separator = token.indexOf("TEXT")) != -1) {
					String s = token.substring(separator + 4).trim();
					screens[screen].put("TEXT", s);
					continue;
				}

				if ((separator = token.indexOf("TIMEOUT")) != -1) {
					String s = token.substring(separator + 7).trim();
					screens[screen].put("TIMEOUT", s);
					continue;
				}

				if ((separator = token.indexOf(fileIdentifier.toUpperCase())) != -1) {
					String s = token.substring(separator + 4).trim();
					screens[screen].put(fileIdentifier.toUpperCase(), s);
					continue;
				}

				if ((separator = token.indexOf("TOKEN")) != -1) {
					String s = token.substring(separator + 5).trim();
					// TOKEN and PASSWORD lines share one running index. TOKEN, PASSWORD, TOKEN
					// give TOKEN0, PASSWORD1, TOKEN2, with #TOKENS 2 and #PASSWORDS 1.
					screens[screen].put("TOKEN" + (tokenCount + passwordCount), s);
					tokenCount++;
					screens[screen].put("#TOKENS", String.valueOf(tokenCount));
					continue;
				}

				if ((separator = token.indexOf("PASSWORD")) != -1) {
					String s = token.substring(separator + 8).trim();
					screens[screen].put("PASSWORD" + (passwordCount + tokenCount), s);
					passwordCount++;
					screens[screen].put("#PASSWORDS", String.valueOf(passwordCount));
					continue;
				}

				if ((separator = token.indexOf("ATTRIBUTE")) != -1) {
					String s = token.substring(separator + 9).trim();
					// The attribute name is stored as both key and value.
					screens[screen].put(s, s);
					attributeCount++;
					screens[screen].put("#ATTRIBUTES", String.valueOf(attributeCount));
					continue;
				}

			}
		} catch (Exception e) {
			System.out.println("ModuleProperties() Exception: " + e);
			// Any parse or I/O failure is rethrown with its message only.
			throw new LoginException(e.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				throw new LoginException(ex.getMessage());
			}
		}

	} // public ModuleProperties()

	/*
	 * * Returns the File Identifier for this module
	 * 
	 * @return file identifier
	 */
	public String getFileIdentifier() {
		return fileIdentifier;
	}

	/*
	 * * Returns the name of the module.
	 * 
	 * @return the name of the module.
	 */
	public String getModuleName() {
		return new String(moduleName);
	}

	/*
	 * * Returns the number of attributes on the specified screen.
	 * 
	 * @param screen sequential number of the screen for retrieval.
	 * 
	 * @return an integer representing the number of attributes the screen
	 * supports.
	 */
	public int getNumberOfAttributes(int screen) {
		// Screens without such lines have no counter, which reads as 0.
		String s = screens[screen].getProperty("#ATTRIBUTES");

		if (s == null)
			return 0;

		return Integer.parseInt(s);
	}

	/*
	 * * Returns the number of passwords on the specified screen.
	 * 
	 * @param screen sequential number of the screen for retrieval.
	 * 
	 * @return an integer representing the number of passwords the screen
	 * supports.
	 */
	public int getNumberOfPasswords(int screen) {
		String s = screens[screen].getProperty("#PASSWORDS");

		if (s == null)
			return 0;

		return Integer.parseInt(s);
	}

	/*
	 * * Returns the number of screens for this module.
	 * 
	 * @return integer for the number of screens in module.
	 */
	public int getNumberOfScreens() {
		return numberOfScreens;
	}

	/*
	 * * Returns the number of tokens on the specified screen.
	 * 
	 * @param screen sequential number of the screen for retrieval.
	 * 
	 * @return an integer representing the number of tokens the screen
	 * supports.
	 */
	public int getNumberOfTokens(int screen) {
		String s = screens[screen].getProperty("#TOKENS");

		if (s == null)
			return 0;

		return Integer.parseInt(s);
	}

	/*
	 * * Returns the properties corresponding to the requested screen.
	 * 
	 * @param screen sequential number of the screen for retrieval, starting
	 * with 0.
	 */
	public Properties getScreenProperties(int screen) {
		// Returns null only when the file had no SCREEN line. Otherwise an out-of-range index
		// throws.
		if (numberOfScreens == 0) {
			return null;
		}
		return screens[screen];

	} // getScreenProperties

	/*
	 * * Returns the timeout for this screen.
	 * 
	 * @param screen sequential number of the screen for retrieval.
	 * 
	 * @return long with timeout value, 60 if none is set.
	 */
	public long getTimeout(int screen) {
		// Gives 60 for an index past the last screen or a screen without TIMEOUT. A non-numeric
		// value throws NumberFormatException.
		if (screen + 1 > numberOfScreens)
			return 60;

		String s = screens[screen].getProperty("TIMEOUT");
		if (s == null)
			return 60;

		return Integer.parseInt(s);
	}

	/*
	 * * Prints the screen properties to standard out.
	 */
	public void print() {
		for (int i = 0; i < screens.length; i++) {
			System.out.println(screens[i].toString());
		}
	}

} // class ModuleProperties
