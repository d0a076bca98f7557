/*
 * Holds the XML element names used in log requests; all of them except CHANGE equal tags that
 * LogService.process registers with WebtopParser to pick each element's class.
 */
package com.meltatra.portalserver.logging.service;

public class LogXMLStrings {

	public static final String CREATE = "logCreate";

	public static final String DELETE = "logDelete";

	public static final String RECWRITE = "logRecWrite";

	public static final String RECREAD = "logRecRead";

	/**
	 * LogService.process registers no class for this tag.
	 */
	public static final String CHANGE = "logChange";

	public static final String LIST = "logList";

	public static final String LOGQUALIFIER = "log";

	public static final String LOGRECORD = "logRecord";

	public static final String RECTYPE = "recType";

	public static final String RECMSG = "recMsg";

	public static final String QUERYSTR = "queryString";

}
