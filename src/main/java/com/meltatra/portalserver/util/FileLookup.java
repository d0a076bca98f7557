/*
 * Searches candidate directories under baseDir, from most to least specific, and returns the first
 * regular file named filename. Type, locale, component and client path each get two slots: the
 * given value, then none. A null given value skips its first slot rather than trying the no-value
 * path twice. If nothing matches, the method throws.
 */
package com.meltatra.portalserver.util;

import java.io.File;

/**
 * Finds the most specific existing file under a base directory:
 * baseDir/type[_locale]/component/clientPath/filename, dropping first the
 * client path, then the component, then the locale, then trying the type
 * "default" the same way.
 */
public class FileLookup {

    public static File getFirstExisting(String type, String locale, String component,
            String clientPath, String filename, String baseDir) throws FileLookupException {
        if (filename == null || baseDir == null) {
            throw new FileLookupException("no file name or base directory");
        }
        // With type html, locale en, component login and path wml, the order is html_en/login/wml,
        // html_en/login, html_en/wml, html_en, then html with the same four, then default_en and
        // default in the same way.
        String[] types = {type, "default"};
        String[] locales = {locale, null};
        String[] components = {component, null};
        String[] paths = {clientPath, null};
        for (int t = 0; t < types.length; t++) {
            if (types[t] == null) {
                continue;
            }
            for (int l = 0; l < locales.length; l++) {
                String dir = baseDir + File.separator + types[t]
                    + (locales[l] != null ? "_" + locales[l] : "");
                if (l == 0 && locales[l] == null) {
                    continue;
                }
                for (int c = 0; c < components.length; c++) {
                    if (c == 0 && components[c] == null) {
                        continue;
                    }
                    for (int p = 0; p < paths.length; p++) {
                        if (p == 0 && paths[p] == null) {
                            continue;
                        }
                        File f = new File(dir + (components[c] != null ? File.separator
                            + components[c] : "") + (paths[p] != null ? File.separator
                            + paths[p] : ""), filename);
                        // isFile rejects directories, so a directory named like filename does not
                        // end the search.
                        if (f.isFile()) {
                            return f;
                        }
                    }
                }
            }
        }
        throw new FileLookupException("no " + filename + " under " + baseDir);
    }
}
