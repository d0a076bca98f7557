/*
 * Stores each log as a plain file in a configured directory, and writes, reads, rotates and
 * deletes those files. Every public method first copies its settings from the passed table into
 * instance fields through extractHash, so the rest of the same call reads location, sizes, locale
 * and identity from those fields. Open append streams are cached in fw_table by full path, and
 * logRecWrite, rotate and logDelete all use that cache. The public methods are synchronized on the
 * instance, so calls do not interleave over the cache or the shared fields. A write first rotates
 * the file into numbered history copies when the file is about to grow past the maximum size. A
 * read keeps the newest matching records that fit in the read size.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.logging.LogDeleteException;
import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.logging.LogNotFoundException;
import com.meltatra.portalserver.logging.LogWriteException;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Implements the methods for save/retrieve to File
 */
public class FileLogHandler extends LogHandler {

    private static Debug debug = Debug.getInstance("iwtLogging");

    static {
        // Debug output for this channel is switched on once, when the class loads.
        debug.setDebug();
    }

    /**
     * Maps a full log path to its open append stream. logRecWrite and rotate add entries, and
     * logDelete, a failed write or a failed rotate removes and closes them.
     */
    private Hashtable fw_table = new Hashtable();

    private Hashtable fr_table = new Hashtable();

    /**
     * Holds the stream most recently taken from or put into fw_table; both logRecWrite and rotate
     * reassign it.
     */
    private FileOutputStream writer;

    /**
     * Text placed before each NAME=value field of a written record, read once from the system
     * property when the instance is created.
     */
    private String delimiter = com.meltatra.portalserver.util.SystemProperties
            .get("ips.logdelimiter");

    private SimpleDateFormat sdf;

    /**
     * Reassigned on each pass of the read loop in logRecRead rather than held in a local.
     */
    private String line = new String();

    private String location = "";

    private String clientDomain = "";

    private String loginId = "";

    private String mfs_str = "";

    private String nhf_str = "";

    private String readSize = "";

    private Locale locale;

    /**
     * Copies the per-call settings into fields and gives location a trailing slash, so appending a
     * log name yields a path inside that directory; for example "logs" and "portal" give
     * "logs/portal". The size and count settings stay strings and each caller parses them, so a
     * missing or non-numeric value fails there with a NumberFormatException. A missing location
     * makes endsWith throw a NullPointerException.
     */
    private void extractHash(Hashtable temp) {
        location = (String) temp.get("iwtLogging-Location");
        if (!location.endsWith("/")) {
            location = new StringBuffer().append(location).append("/")
                    .toString();
        }
        clientDomain = (String) temp.get("itwLogging-Domain");
        loginId = (String) temp.get("iwtLogging-LoginId");
        mfs_str = (String) temp.get("iwtLogging-MaxFileSize");
        nhf_str = (String) temp.get("iwtLogging-NumHistFile");
        readSize = (String) temp.get("iwtLogging-ReadSize");
        locale = (Locale) temp.get("iwtUser-locale");
        // The formatter is rebuilt on every call with that call's locale, which decides how the
        // zone name in each written timestamp is spelled.
        sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", locale);
    }

    /**
     * Creates a new file with the name of the log
     */
    public synchronized void logCreate(Hashtable temp, String log_name)
            throws Exception {
        extractHash(temp);
        final String fullName = new StringBuffer().append(location).append(
                log_name).toString();
        try {
            // Missing parent directories are created first. createNewFile leaves an existing file
            // untouched and returns false, so creating a log that already exists is not an error.
            File lFile = new File(location);
            if (!lFile.exists()) {
                lFile.mkdirs();
            }
            File fh = new File(fullName);
            fh.createNewFile();
        } catch (Exception e) {
            // Any failure is logged and rethrown as a LogException that carries only the message.
            // This includes createNewFile throwing because the directory could not be made.
            debug.error(new StringBuffer().append(
                    "FileLogHandler:: Can not create a log file ").append(e)
                    .toString());
            throw new LogException(e.getMessage());
        }
    }

    /**
     * Deletes the log file
     */
    public synchronized void logDelete(Hashtable temp, String log_name)
            throws Exception {
        extractHash(temp);
        final String fullName = new StringBuffer().append(location).append(
                log_name).toString();

        try {
            File fh = new File(fullName);
            // A missing file raises LogNotFoundException, which is caught below and rethrown as a
            // LogException with the same message.
            if (!fh.exists()) {
                // Log not found
                throw new LogNotFoundException("LOG_NOT_FOUND");
            }
            // The cached stream is removed and closed before the delete, so a later write to this
            // name opens a fresh stream instead of reusing one on the deleted file.
            FileOutputStream cached = (FileOutputStream) fw_table.remove(fullName);
            if (cached != null) {
                cached.close();
            }
            if (!fh.delete()) {
                // Delete error
                throw new LogDeleteException("DELETE_ERROR");
            }
        } catch (LogException le) {
            debug.error(new StringBuffer().append(
                    "FileLogHandler::logDelete:: LogException= ").append(
                    le.getMessage()).toString());
            throw new LogException(le.getMessage());
        } catch (Exception e) {
            debug.error(new StringBuffer().append(
                    "FileLogHandler::logDelete:: Exception= ").append(
                    e.getMessage()).toString());
            throw new LogException(e.getMessage());
        }
    }

    /**
     * Reads the records, newest first
     */
    public synchronized Vector logRecRead(Hashtable temp, String log_name,
            final String query_string) throws Exception {
        extractHash(temp);
        // The read size is capped at the maximum file size; for example, a read size of 5000 with
        // a maximum of 2000 gives a cap of 2000.
        int intReadSize = Integer.parseInt(readSize);
        if (intReadSize > Integer.parseInt(mfs_str)) {
            intReadSize = Integer.parseInt(mfs_str);
        }
        Vector lines = new Vector();
        final String fullName = new StringBuffer().append(location).append(
                log_name).toString();
        int total = 0;
        int dropped = 0;

        // The reader is opened before the try, so a missing log file throws FileNotFoundException
        // straight to the caller.
        BufferedReader store = new BufferedReader(new InputStreamReader(
                new FileInputStream(fullName), "UTF-8"));

        try {
        while ((line = store.readLine()) != null) {
            // Without a query, every line is kept; with one, only lines that query_search accepts
            // are kept.
            if (query_string != null) {
                if (!query_search(line, query_string)) {
                    continue;
                }
            }
            // total counts the characters of every matching line, and dropped counts those removed
            // from the front; their difference is the length still held. For example, with a cap
            // of 10 and matching lines of 4, 5 and 3 characters, the third line brings total to
            // 12, so the 4-character oldest line is dropped and 8 remain. A single line longer
            // than the cap is dropped itself, which empties the window.
            total = total + line.length();
            lines.addElement(line);
            // keep the newest records that fit in the read size
            while (total - dropped > intReadSize) {
                dropped = dropped + ((String) lines.remove(0)).length();
            }
        }

        } finally {
            store.close();
        }
        // Reversal turns file order into newest first.
        Collections.reverse(lines);

        if (total > intReadSize) {
            //trying to read more then the maximum amount
            ResourceBundle bundle = com.meltatra.portalserver.util.Locale
                    .getInstallResourceBundle("iwtLogging");
            // The warning is added after the reversal, so it is the last element. It appears
            // whenever the matching lines together exceeded the cap, even though the newest ones
            // are still returned.
            lines.addElement("&&WARNING="
                    + bundle.getString("readExceedsMax"));
        }

        return lines;
    }

    /**
     * Appends one record to the named log. The record has TIME, DOMAIN, LOGINID and TYPE fields,
     * each preceded by the delimiter. Data that contains "&&" is taken as already holding its own
     * fields and is appended right after the type; other data becomes a DATA field.
     */
    public synchronized void logRecWrite(Hashtable temp, String log_name,
            String type, String data) throws Exception {
        extractHash(temp);
        final String fullrecord = new StringBuffer().append(type)
                .append("=").append(data).toString();
        // Rotation is checked before the stream is fetched, because rotate replaces the cached
        // stream for this path with one on the new empty file.
        if (needToRotate(location, log_name, type, data))
        // check for rotate()
        {
            rotate(location, log_name);
        }
        final String fullName = new StringBuffer().append(location).append(
                log_name).toString();
        // The first write to a path opens it in append mode and caches the stream; later writes
        // reuse it.
        if (fw_table.containsKey(fullName)) {
            writer = (FileOutputStream) (fw_table.get(fullName));
        } else {
            writer = new FileOutputStream(fullName, true);
            fw_table.put(fullName, writer);
        }
        Date currentTime = new Date();
        // The formatter comes from this call's extractHash, so the timestamp uses the caller's
        // locale.
        final String formattedTime = sdf.format(currentTime);
        String fmtRecord = "";

        if (data.indexOf("&&") != -1) {
            fmtRecord = new StringBuffer()
                    .append(delimiter).append("TIME=").append(formattedTime)
                    .append(delimiter).append("DOMAIN=").append(clientDomain)
                    .append(delimiter).append("LOGINID=").append(loginId)
                    .append(delimiter).append("TYPE=").append(type).append(
                            data).append("\n").toString();
        } else {
            fmtRecord = new StringBuffer()
                    .append(delimiter).append("TIME=").append(formattedTime)
                    .append(delimiter).append("DOMAIN=").append(clientDomain)
                    .append(delimiter).append("LOGINID=").append(loginId)
                    .append(delimiter).append("TYPE=").append(type).append(
                            delimiter).append("DATA=").append(data).append(
                            "\n").toString();
        }
        try {
            // Bytes go straight to an unbuffered FileOutputStream, so each record is handed to the
            // file within this call.
            writer.write(fmtRecord.getBytes("UTF-8"));
        } catch (Exception e) {
            // Write Error
            fw_table.remove(fullName);
            // After a failed write, the stream is dropped from the cache and closed so that the
            // next write reopens the file; the caller sees LogWriteException.
            writer.close();
            debug.error(new StringBuffer().append(
                    "FileLogHandler:: logRecWrite:: Exception= ")
                            .append(e).toString());
            throw new LogWriteException("WRITE_ERROR");
        }
    }

    /**
     * Determines whether we need to do rotation.
     */
    private boolean needToRotate(String sLocation, String log_name, String type,
            String data) throws Exception {
        final String fullName = new StringBuffer().append(sLocation)
                .append(log_name).toString();
        File lFile = new File(fullName);
        // Get the file size and compare with the maximum size;
        int mfs_value = Integer.parseInt(mfs_str);
        // The estimate adds only the type and data character counts to the file's current byte
        // length, and a missing file counts as 0. For example, a 1990-byte file with a maximum of
        // 2000, type "INFO" and 8 data characters gives 2002, so the file rotates.
        int currSize = type.length() + data.length();
        if (lFile.length() + currSize > mfs_value) {
            return true;
        }
            return false;

    }

    /**
     * Check whether or not this line contains TIME, DOMAIN, LOGINID or TYPE, if
     * so, do the search
     */

    private boolean query_search(String line, String query) {
        int offset = 0;
        String typedId = "";
        String value = "";
        String type = "";
        boolean found = false;

        // logRecRead calls this only with a non-null query, so this branch serves other callers.
        if (query == null) {
            return false;
        }
        int len = query.length();
        // Two-character operators are tried before "=", "<" and ">", so ">=" is not split at its
        // "=". For example, "time >= abc" yields field TIME, value ABC and operator ">=". With no
        // operator, field and value stay empty.
        if (query.indexOf(">=") != -1) {
            offset = query.indexOf(">=");
            typedId = query.substring(0, offset);
            value = query.substring(offset + 2, len);
            type = ">=";
        } else if (query.indexOf("<=") != -1) {
            offset = query.indexOf("<=");
            typedId = query.substring(0, offset);
            value = query.substring(offset + 2, len);
            type = "<=";
        } else if (query.indexOf("=") != -1) {
            offset = query.indexOf("=");
            typedId = query.substring(0, offset);
            value = query.substring(offset + 1, len);
            type = "=";
        } else if (query.indexOf("<") != -1) {
            offset = query.indexOf("<");
            typedId = query.substring(0, offset);
            value = query.substring(offset + 1, len);
            type = "<";
        } else if (query.indexOf(">") != -1) {

            offset = query.indexOf(">");
            typedId = query.substring(0, offset);
            value = query.substring(offset + 1, len);
            type = ">";
        }

        // The field, the value and the line are all upper-cased, so matching ignores case.
        typedId = typedId.trim().toUpperCase();
        value = value.trim().toUpperCase();
        String mline = line.toUpperCase();

        if (!typedId.equals("TIME")) {

            // A field other than TIME matches when the line contains "&&", the field name, "=" and
            // the value in a row. For example, "type=login" matches "&&TYPE=LOGIN" and also
            // "&&TYPE=LOGINFAIL".
            if (mline.indexOf("&&" + typedId + "=" + value) != -1) {
                found = true;
            } else {
                found = false;
            }
        } else {
            // use the time as KEY
            if (typedId.equals("TIME")) {
                // The text compared runs from just after "&&TIME=" up to the first space in the
                // line. The comparison is by string order; a positive result means the line sorts
                // after the query value.
                int result = mline.substring(mline.indexOf("&&TIME=") + 7,
                        mline.indexOf(" ")).compareToIgnoreCase(value);
                if (result > 0) {
                    if (type.equals(">") || type.equals(">=")) {
                        found = true;
                    } else {
                        found = false;
                    }
                } else if (result == 0) {
                    if (type.equals("=") || type.equals(">=")
                            || type.equals("<=")) {
                        found = true;
                    } else {
                        found = false;
                    }
                } else if (result < 0) {
                    if (type.equals("<") || type.equals("<=")) {
                        found = true;
                    } else {
                        found = false;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Implements the rotate function.
     */
    private void rotate(String sLocation, String log_name) {
        // Shifts each history copy up one number, then renames the live file to name-1 and opens a
        // fresh empty live file. For example, with a history count of 3, name-2 is renamed to
        // name-3, name-1 to name-2, and the live file to name-1.
        final String fullName = new StringBuffer().append(sLocation).append(
                log_name).toString();
        File lFile = new File(fullName);
        String newName;
        String oldName;
        int nhf_value = Integer.parseInt(nhf_str);
        // Working from the highest number down means each copy is moved onto the number freed by
        // the step before, not onto one still in use.
        for (int i = nhf_value; i > 1; i--) {
            File newFileName;

            File oldFileName;

            // Need to handle if the max_history file (nhf_value-1) name can
            // not be found.
            newName = new StringBuffer().append(lFile.toString())
                    .append("-").append(String.valueOf(i)).toString();
            newFileName = new File(newName);

            oldName = new StringBuffer().append(lFile.toString())
                    .append("-").append(String.valueOf(i - 1)).toString();
            oldFileName = new File(oldName);

            if (oldFileName.exists()) {
                // The new history name, taken relative to the directory, is registered with
                // LogService if it is not yet listed. For example, "logs/portal-2" gives
                // "portal-2".
                String nn = newName.substring(sLocation.length(), newName
                        .length());
                if (!LogService.getLogList().contains(nn)) {
                    LogService.addNewLog(nn);
                }
                oldFileName.renameTo(newFileName);
            }
        }
        File maxFileName;
        newName = new StringBuffer().append(lFile.toString()).append(
                "-1").toString();
        maxFileName = new File(newName);

        File logFileName;
        logFileName = new File(lFile.toString());

        // The live file is renamed only if it exists; the new empty file is created in the try
        // below either way.
        if (logFileName.exists()) {
            String nn = newName.substring(sLocation.length(), newName.length());
            if (!LogService.getLogList().contains(nn)) {
                LogService.addNewLog(nn);
            }

            logFileName.renameTo(maxFileName);

        }

        try {
            lFile.createNewFile();
            // The cached stream was opened on the file that has just been renamed, so it is closed
            // and replaced by one on the new live file.
            if (fw_table.get(fullName) != null) {
                writer = (FileOutputStream) (fw_table.get(fullName));
                writer.close();
            }
            writer = new FileOutputStream(fullName, true);
            fw_table.put(fullName, writer);
        } catch (Exception e) {
            // If recreation fails, the cache entry is dropped, so logRecWrite opens a new stream
            // itself; the error is only logged, not thrown.
            FileOutputStream stale = (FileOutputStream) fw_table.remove(fullName);
            if (stale != null) {
                try {
                    stale.close();
                } catch (Exception ce) {
                    // stream is no longer usable
                }
            }
            debug.error(new StringBuffer().append(
                    "FileLogHandler:: Can not create a log file ").append(e)
                    .toString());
        }
    }

    /**
     * Formats the current moment in the full date and time style of the given locale.
     */
    private String showTime(Locale locale) {
        Date currentTime = new Date();
        return DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.FULL, locale).format(currentTime);
    }
}
