package com.evbeno.jira.plugin.emailissue.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Lower-case hexadecimal MD5 digests, as stored in MD5Pattern.
 */
public class MD5Util {

    /**
     * Digest of the string's UTF-8 bytes.
     */
    public static String md5Hex(String value) {
        return DigestUtils.md5Hex(value);
    }

    /**
     * Digest of the file's contents.
     */
    public static String md5Hex(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            return DigestUtils.md5Hex(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
