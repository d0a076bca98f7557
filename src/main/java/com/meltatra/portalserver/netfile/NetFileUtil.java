package com.meltatra.portalserver.netfile;

/**
 * Values the NetFile pages share.
 */
class NetFileUtil {

    /**
     * The character sets a host may use, in triples: the bundle key of its
     * label, the text shown after the label, the charset name.
     */
    static final String[] machineEncodings = {
        "encLatin1", " (ISO-8859-1)", "ISO-8859-1",
        "encUnicode", " (UTF-8)", "UTF-8",
        "encJapanese", " (Shift_JIS)", "Shift_JIS",
    };
}
