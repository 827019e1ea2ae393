/*
 * Encodes bytes as standard Base64 text, returning null instead of an empty string for null or
 * empty input.
 */
package com.evbeno.jira.plugin.emailissue.util;

import java.util.Base64;

public class Base64Util {
    public static String base64Encode(byte[] src) {
        if(src!=null && src.length > 0) {
            return Base64.getEncoder().encodeToString(src);
        }
        return null;
    }
}
