package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.util.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * I18n-aware parameter tokenizer and convenience wrapper
 * HashMap extension with the following specializations:
 * <ul>
 * <li> - constructor parsing HTTP POST and GET input streams
 * <li> - constructor taking a Map
 * <li> - i18n decoding of string data
 * <li> - specialized getXXX and putXXX
 * </ul>
 * 
 */

public class ParameterMap extends HashMap {
    
    private final static String sccsID = 
    "@(#)ParameterMap.java	1.7 00/04/26 Example Vendor";
    
    private Debug debug = Debug.getInstance("iwtDesktop");
    
    /**
     * Object populator and i18n filter
     */
    public ParameterMap(HttpServletRequest req, String charset) {
        // Methods other than POST and GET leave the map empty, and nothing is decoded.
        Hashtable params = null;
        
        if (req.getMethod().equalsIgnoreCase("POST")) {
            ServletInputStream in = null;
            try {
                in = req.getInputStream();
                params = HttpUtils.parsePostData(req.getContentLength(), in);
            } catch (IOException ex) {
                debug.error("ParameterMap(): cannot read POST input stream: " + ex);
            };
        } else if (req.getMethod().equalsIgnoreCase("GET")) {
            String query = req.getQueryString();
            if (query == null) {
                // A missing query string is parsed as empty, which gives an empty table.
                query = "";
            }
            
            params = HttpUtils.parseQueryString(query);
        }
        
        // Values are String arrays. Decoding happens after the copy and rewrites those arrays in
        // place.
        if (params != null) {
            this.putAll(params);
            this.decodeParams(charset);
        }
    }
    
    /**
     * Constructs an object from a Map
     *
     * @params Map Used to populate the Map
     */
    public ParameterMap(Map map) {
        super(map);
    }
    
    /**
     * Converts strings to user's standard charset
     * @param charset i18n filter iff non-null
     */
    private void decodeParams(String charset) {
        // Only String[] values are decoded. The arrays are changed in place, so the same array
        // objects held by the parsed table change too.
        Iterator it = this.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            Object valueObj = this.get(name);
            if (valueObj instanceof String[]) {
                String[] params = (String[])valueObj;
                for (int i = 0; i < params.length; i++) {
                    params[i] = I18n.decodeCharset(params[i], charset);
                }
            }
        }
    }
    
    /**
     * Retrieves an array
     *
     * @param key term
     */
    public String[] getArray(String key) {
        // Throws ClassCastException if the value under key is not a String[].
        return(String[])get(key);
    }
    
    /**
     * Retrieves a boolean by way of String parsing
     * where parsing is done literally
     *
     * @param key term
     */
    public boolean getBoolean(String key) {
        // Only the first element is read, and extra elements are just logged. A missing or empty
        // entry gives false, as does any text other than "true" in any case.
        String[] params = (String[])get(key);
        if (params == null || params.length == 0) {
            return false;
        } else if (params.length > 1) {
            // TBD: generate warning        	
            debug.error("ParameterMap.getBoolean(): " +
            "referenced array-valued element as a single element");
        }
        return Boolean.valueOf(params[0]).booleanValue();
    }
    
    /**
     * Retrieves an int by way of String parsing
     * where parsing is done literally
     *
     * @param key term
     * @throws NumberFormatException unless key is defined
     */
    public int getInt(String key) throws NumberFormatException {
        // For example, {"42", "7"} logs an error and returns 42. Non-numeric text throws
        // NumberFormatException from parseInt.
        String[] params = (String[])get(key);
        if (params == null || params.length == 0) {
            throw new NumberFormatException("null parameter");
        } else if (params.length > 1) {
            // TBD: generate warning
            debug.error("ParameterMap.getInt(): " +
            "referenced array-valued element as a single element");        	
        }
        return Integer.parseInt(params[0]);
    }
    
    /**
     * Retrieves a String; returns the first underlying array element
     *
     * @param key term
     */
    public String getString(String key) {
        // A missing or empty entry gives null. When there are several values, the first one wins.
        String[] params = (String[])get(key);
        if (params == null || params.length == 0) {
            return null;
        } else if (params.length > 1) {
            // TBD: generate warning   
            debug.error("ParameterMap.getString(): " +
            "referenced array-valued element as a single element");            	
        }
        
        return params[0];
    }
    
    /**
     * Defines an array by term
     *
     * @param key term
     * @param val value
     */
    public String[] putArray(String key, String[] val) {
        // Returns the previous array, or null if the key was absent.
        String[] oldVal = getArray(key);
        put(key, val);
        return oldVal;
    }
    
    /**
     * Defines an String by key
     *
     * @param key term
     * @param val value
     */
    public String putString(String key, String val) {
        // val is wrapped as a one-element array so that getString and getArray both read it back.
        String oldVal = getString(key);
        String[] vals = {val};
        putArray(key, vals);
        return oldVal;
    }
    
    /**
     * Returns a space-separated listing of the table contents
     */
    
    public String toString() {
        // Every value must be a String[]. Each element prints as name=value through I18n.print.
        StringBuffer sb = new StringBuffer();
        sb.append("{ ");
        Iterator it = this.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            String[] params = getArray(name);
            sb.append("[ ");
            for (int i = 0; i < params.length; i++) {
                sb.append(name).append("=").append(I18n.print(params[i])).append(" ");
            }
            sb.append("] ");
        }
        sb.append("}");
        return sb.toString();
    }
}
