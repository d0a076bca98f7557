/*
 * Stores each log as a database table reached through JDBC, with a table named ips_logs holding
 * one row per log name. The connection settings, the open Connection and the read size are static,
 * so every instance shares them. Each operation starts with logInit, which loads the driver when
 * its name changes, checks or reopens the connection, and makes sure ips_logs exists. logCreate
 * and logDelete keep ips_logs and the per-log tables in step, logRecWrite inserts one row per
 * record, and logRecRead turns rows back into delimiter-separated text lines. Statements are built
 * as SQL strings; values pass through escapeQuotes and table names through quoteIdentifier.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.logging.ConnectionException;
import com.meltatra.portalserver.logging.DriverLoadException;
import com.meltatra.portalserver.logging.LogCreateException;
import com.meltatra.portalserver.logging.LogDeleteException;
import com.meltatra.portalserver.logging.LogNotFoundException;
import com.meltatra.portalserver.logging.LogReadExceedsMaxException;
import com.meltatra.portalserver.logging.LogWriteException;
import com.meltatra.portalserver.logging.NullLocationException;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.Locale;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Implements the methods used to save/retrieve to DB
 */
public class JDBCLogHandler extends LogHandler {
    private static Vector vec = new Vector();

    /**
     * Holds the text of the read-exceeds-maximum warning, loaded once when the class loads.
     */
    static ResourceBundle loggingBundle;

    static {
        Vector columns = new Vector();
        columns.add("type");
        columns.add("loginid");
        columns.add("domain");
        columns.add("data");
        columns.add("time");
        loggingBundle = Locale.getInstallResourceBundle("iwtLogging");
    }

    /**
     * Separator that logRecRead puts before each rebuilt field.
     */
    static String delim = LogService.logSeparator;

    /**
     * Instance reference to the shared handler Debug object.
     */
    Debug debug = LogHandler.debug;

    private static String userName = "";

    private static String password = "";

    private static String dbDriver = "";

    /**
     * The location seen on the previous logInit, compared on each call; dbURL takes this value
     * whenever a fresh connection is made in the settings-changed block.
     */
    private static String location = "";

    private static String dbURL = "";

    private static String readSize = "";

    private static boolean initDone = false;

    /**
     * One connection shared by every instance and call; logInit replaces it when settings change
     * or a check query fails.
     */
    private static Connection conn = null;

    // Doubles single quotes so a value can be placed inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    // Encloses a table name in double quotes, doubling any it contains
    private static String quoteIdentifier(String name) {
        // For example, logs becomes "logs" and a"b becomes "a""b". Quoted names keep their exact
        // case in standard SQL, so every statement that names a log table goes through this in
        // order to reach the same table.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Runs one update statement and returns its row count, closing the statement even when
     * execution throws. Only logRecWrite calls it.
     */
    private int doOperation(String operation, Connection conn2)
            throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            stmt = conn2.createStatement();
            count = stmt.executeUpdate(operation);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return count;
    }

    /**
     * Creates a log with the name that is passed in. This creates a new table
     * every time any new instance is created
     */
    public void logCreate(Hashtable temp, String log_name)
            throws LogCreateException, NullLocationException,
            DriverLoadException, ConnectionException {
        try {
            // logInit runs first so that conn is open and ips_logs exists.
            logInit(temp);
            // Populating the info into the ips_logs
            String lname = escapeQuotes(new String(log_name.getBytes("UTF-8")));
            String cmd1 = "select count(*) from " + "ips_logs"
                   + " where "
                    + "log_name" + "=" + "'" + lname + "'";
            String cmd2 = "insert into " + "ips_logs" + " values('"
                    + lname + "')";
            // newOperation inserts the name only when the count finds none, and returns 1 only in
            // that case. The table is therefore created only for a name not yet registered, and
            // creating an existing log does nothing.
            int ret = newOperation(cmd1, cmd2, conn);
            // create the log
            String operation = "create table "
                     + quoteIdentifier(log_name)
                     + " (type varchar(20), "
                     + "loginid varchar(50), domain varchar(100), data "
                     + "varchar(300), time varchar(200))";
            if (ret == 1) {
                newOperationNoverify(operation, conn);
            }
        } catch (SQLException sqle) {
            debug.error("LogCreationException", sqle);
            throw new LogCreateException(sqle.getMessage());
        } catch (UnsupportedEncodingException uee) {
            // An encoding failure is only logged as a warning, so the method returns normally
            // without having created anything.
            if (debug.warningEnabled()) {
                debug.warning("UnsupportedEncodingException",
                        uee);
            }
        }
    }

    /**
     * Delete a log with the name that is passed in.
     */
    public void logDelete(Hashtable temp, String log_name)
            throws NullLocationException, ConnectionException,
            DriverLoadException, LogDeleteException {
        try {
            logInit(temp);
            // Removing the entry from the ips_logs
            String lname = escapeQuotes(new String(log_name.getBytes("UTF-8")));
            // The registry row is removed before the table is dropped. If the drop then fails, for
            // example because the table does not exist, the name is already gone from ips_logs and
            // the SQLException becomes LogDeleteException.
            String cmd1 = "delete from " + "ips_logs" + " where "
                    + "log_name" + "=" + "'" + lname + "'";
            newOperationNoverify(cmd1, conn);
            String operation = "drop table " + quoteIdentifier(log_name);
            newOperationNoverify(operation, conn);
        } catch (SQLException sqle) {
            debug.error("LogDeleteException", sqle);
            throw new LogDeleteException(sqle.getMessage());
        } catch (UnsupportedEncodingException uee) {
            if (debug.warningEnabled()) {
                debug.warning("UnsupportedEncodingException",
                        uee);
            }
        }

    }

    /**
     * Refreshes the shared settings from the table and makes conn usable. The previous values are
     * kept in locals, so a change of driver, user, password or location forces a new connection.
     * The driver class is loaded when its name changed. An existing connection is then checked
     * with a count on ips_logs and reopened if that fails. Finally, when a setting changed or
     * there was no connection, it connects to the location and creates ips_logs if querying it
     * fails.
     */
    public void logInit(Hashtable hbd) throws SQLException,
            NullLocationException, DriverLoadException, ConnectionException {
        String oldLocation = location;
        location = (String) hbd.get("iwtLogging-Location");
        String oldUserName = userName;
        userName = (String) hbd.get("iwtLogging-dbuser");
        String oldPassword = password;
        password = (String) hbd.get("iwtLogging-dbpass");
        String oldDbDriver = dbDriver;
        dbDriver = (String) hbd.get("iwtLogging-dbDriver");
        // Using the new driver
        if (!oldDbDriver.equals(dbDriver)) {
            if (debug.messageEnabled()) {
                debug.message("load driver in logInit : "
                        + dbDriver);
            }
            try {
                // Loading the class lets a JDBC driver register itself with DriverManager before
                // getConnection is called.
                Class.forName(dbDriver);
            } catch (ClassNotFoundException cnfe) {
                debug.error("DriverLoadException", cnfe);
                throw new DriverLoadException(cnfe.getMessage());
            }
            if (debug.messageEnabled()) {
                debug.message("Driver load completed: " + dbDriver);
            }

        }
        // Check the connection and reconnect when needed
        {
            // This flag stays true only when there is no connection: the check query and the
            // reconnect both clear it, and a failed reconnect throws. A true flag forces the
            // connect step below.
            boolean isLocationUpdated = true;
            if (conn != null) {
                try {
                    String s = "select count(*) from " + "ips_logs";
                    newOperationNoverify(s, conn);
                    isLocationUpdated = false;
                } catch (Exception e) {
                    // Closing out the old location - does not matter if it
                    // succeeds or fails
                    debug.error(
                            "Error connecting to db: " + e);
                    try {
                        // A close that fails clears conn before the reconnect is tried.
                        conn.close();
                    } catch (SQLException closeException) {
                        debug.error(
                                "error closing existing connection: "
                                        + closeException);
                        conn = null;
                    }
                    // Creating a new connection to the new location
                    try {
                        // The reconnect uses dbURL from the previous connect, not the location
                        // just read; a changed location is handled in the block below.
                        conn = DriverManager.getConnection(dbURL, userName,
                                password);
                        isLocationUpdated = false;
                    } catch (SQLException sqle) {
                        debug.error(
                                "ConnectionException: " + sqle);
                        throw new ConnectionException(sqle.getMessage());
                    }
                }
            }
            // If none of the params changed, return.
            if (!oldUserName.equals(userName) || !oldPassword.equals(password)
                    || !oldLocation.equals(location)
                    || isLocationUpdated == true
                    || !oldDbDriver.equals(dbDriver)) {

                // Reaching the connect step with no location raises NullLocationException, for
                // example on a first call made without a location.
                if (location == null) {
                    debug.error("NullLocationException");
                    throw new NullLocationException();
                }
                String operation;
                // Connectng with the new location.
                dbURL = location;

                try {
                    debug.message("connecting to the the db");
                    conn = DriverManager.getConnection(dbURL, userName,
                            password);
                     operation = "select count(*) from "
                            + "ips_logs";
                } catch (SQLException sqle) {
                    debug.error("ConnectionException", sqle);
                    throw new ConnectionException(sqle.getMessage());
                }
                try {
                    // If the count on ips_logs fails, the table is taken to be missing and is
                    // created; a failure there propagates as an SQLException.
                    newOperationNoverify(operation, conn);
                } catch (Exception e) {

                    operation = "create table " + "ips_logs"
                            + " (log_name varchar(100))";
                    try {
                        newOperationNoverify(operation, conn);
                    } catch (SQLException sqle) {
                        debug.error("ips_logs error", sqle);
                        throw sqle;
                    }
                }
            }
        }
    }

    /**
     * Returns a vector containing the query results
     */
    public Vector logRecRead(Hashtable temp, String log_name, String query_str)
            throws DriverLoadException, ConnectionException,
            NullLocationException, SQLException, LogReadExceedsMaxException,
            LogNotFoundException {
        Vector records = new Vector();
        Statement stmt = null;
        ResultSet rs = null;

        // The read size is stored in the shared static field before logInit runs.
        readSize = (String) temp.get("iwtLogging-ReadSize");
        // Any failure ends the read and reaches the caller
        try {
            try {
                logInit(temp);
                String encodedQuery = null;
                String query2 = null;
                int total = 0;
                int readsize = Integer.parseInt(readSize);
                String line = null;
                // The query string, rebuilt from its UTF-8 bytes, follows "where" unchanged, so it
                // must be an SQL condition over the type, loginid, domain, data and time columns.
                if (query_str != null) {
                    try {
                        encodedQuery = new String(query_str.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException uee) {
                        if (debug.warningEnabled()) {
                            debug.warning("UnsupportedEncodingException", uee);
                        }
                    }
                     query2 = "select type, loginid, domain, "
                            + "data, time from " + quoteIdentifier(log_name) + " "
                            + "where " + encodedQuery;
                } else {
                     query2 = "select type, loginid, domain, "
                            + "data, time from " + quoteIdentifier(log_name) + " ";
                }
                 String size_str = "select count(*) from "
                        + quoteIdentifier(log_name);
                stmt = conn.createStatement();
                // The rows are counted first. The last row's first column gives the count, which
                // decides whether the data query runs.
                rs = stmt.executeQuery(size_str);
                if (debug.messageEnabled()) {
                    debug.message("Getting the Resultset ");
                }
                int count = 0;

                while (rs.next()) {
                    count = rs.getInt(1);
                }

                // When the table is empty, the data query is skipped and rs remains the used-up
                // count result, so the fetch loop ends at once.
                if (count > 0) {
                    rs = stmt.executeQuery(query2);
                }
               // Rows are fetched while the running character total is at most the read size, so
               // the loop stops after the first row that pushes it past. For example, with a read
               // size of 100 and lines of 60 and 50, the totals are 60 and then 110, and the loop
               // ends.
               while (rs.next() && total <= readsize)
                // start fetching.
                {

                    String type = rs.getString("type");
                    type = new String(type.getBytes("UTF-8"));
                    String loginid = rs.getString("loginid");
                    loginid = new String(loginid.getBytes("UTF-8"));
                    String domain = rs.getString("domain");
                    domain = new String(domain.getBytes("UTF-8"));
                    String data = rs.getString("data");
                    data = new String(data.getBytes("UTF-8"));
                    String time = rs.getString("time");
                    time = new String(time.getBytes("UTF-8"));
                    StringBuffer item = new StringBuffer();
                    item.append(delim);
                    item.append("TIME=");
                    item.append(time);
                    item.append(delim);
                    item.append("DOMAIN=");
                    item.append(domain);
                    item.append(delim);
                    item.append("LOGINID=");
                    item.append(loginid);
                    item.append(delim);
                    item.append("TYPE=");
                    item.append(type);
                    // Data that already starts with the separator holds its own fields and is
                    // appended unchanged; other data becomes a DATA field.
                    if (data.startsWith(delim)) {
                        item.append(data);
                    } else {
                        item.append(delim);
                        item.append("DATA=");
                        item.append(data);
                    }
                    line = item.toString();
                    total = total + line.length();
                    records.addElement(line);
                }
                // The read exceeded the read size.
                // Removing the last line read so far and adding the warning message
                if (total > readsize) {
                    // removeElement drops the first element equal to the last line read. In the 60
                    // and 50 example, the 50-character line goes, leaving the 60-character line
                    // and then the warning.
                    records.removeElement(line);
                    records.addElement(
                            "&&WARNING=" + loggingBundle.getString(
                                    "readExceedsMax"));
                }
            } catch (SQLException sqle) {
                // SQL failures are logged and rethrown; an encoding failure is only logged, and
                // the records collected so far are returned.
                debug.error("SQLException", sqle);
                throw sqle;
            } catch (UnsupportedEncodingException uee) {
                if (debug.warningEnabled()) {
                    debug.warning("UnsupportedEncodingException", uee);
                }
            }
        } finally {
            // The result set and statement are closed even when logInit or a query throws; the
            // null checks cover failures before either was created.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        return records;
    }

    /**
     * writes the record to the database
     */
    public void logRecWrite(Hashtable temp, String log_name, String type,
            String data) throws ConnectionException, DriverLoadException,
            NullLocationException, SQLException, LogWriteException {
        try {
            logInit(temp);
            // Domain and login id come from LogService attributes, not from the passed table; a
            // missing domain is refused with LogWriteException.
            String domain = LogService.getAttr("itwLogging-Domain");
            String loginid = LogService.getAttr("iwtLogging-LoginId");

            if (domain == null) {
                debug.error("LogWriteException");
                throw new LogWriteException();
            }
            String mtype = escapeQuotes(new String(type.getBytes("UTF-8")));
            String mdata = escapeQuotes(new String(data.getBytes("UTF-8")));
            String mloginid = escapeQuotes(new String(loginid.getBytes("UTF-8")));
            String mdomain = escapeQuotes(new String(domain.getBytes("UTF-8")));
            // Uses the same timestamp pattern as the file handler but in the default locale, and
            // the time is stored as text.
            DateFormat dateFormat =
                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
            String time = new String(dateFormat.format(new Date()).getBytes(
                    "UTF-8"));
            // The column list is named, so the values map by name rather than by the table's
            // declared order of type, loginid, domain, data and time.
            String operation = "insert into "+quoteIdentifier(log_name)+" (type, data,"+
        "loginid, domain,time)  values('"+mtype+"','"+mdata+"','"+mloginid+"','"+mdomain+"','"+time+"')";


            doOperation(operation, conn);
        }catch (SQLException sqle) {
            debug.error("SQLException", sqle);
            throw sqle;
        } catch (UnsupportedEncodingException uee) {
            if (debug.warningEnabled()) {
                debug.warning("UnsupportedEncodingException", uee);
            }
        } 
    }

    /**
     * Runs the count query s1 and, only when its last row's first column is 0, runs the update s2
     * and returns 1; otherwise it returns 0. logCreate uses it to insert a name only if it is
     * absent. The result set and statement are closed on every path.
     */
    private int newOperation(String s1, String s2, Connection c)
            throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            stmt = c.createStatement();
            rs = stmt.executeQuery(s1);
            while (rs.next()) {
                count = rs.getInt(1);
            }
            if (count == 0) {
                stmt.executeUpdate(s2);
                return 1;
            }
            return 0;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Executes one statement of any kind, query or DDL, ignores its result and always returns 1.
     * Failure shows only as an SQLException, which the ips_logs checks in logInit rely on.
     */
    private int newOperationNoverify(String s1, Connection c)
            throws SQLException {
        Statement stmt = null;
        try {
            stmt = c.createStatement();
            stmt.execute(s1);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return 1;
    }
}
