package com.evbeno.jira.plugin.emailissue.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the plug-in's bundled text resources (templates, macros) as UTF-8.
 */
public class FileUtils {

    private static final String ENCODING = "UTF-8";

    /**
     * Reads a resource by its class path, for example "templates/themes/text/macros.vm". A missing
     * resource throws an unchecked exception naming the path.
     */
    public static String readFile(String classpathPath) {
        String path = classpathPath != null && classpathPath.startsWith("/") ? classpathPath.substring(1) : classpathPath;
        InputStream is = null;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader ownLoader = FileUtils.class.getClassLoader();
        if (ownLoader != null) {
            is = ownLoader.getResourceAsStream(path);
        }
        if (is == null && contextLoader != null) {
            is = contextLoader.getResourceAsStream(path);
        }
        if (is == null) {
            throw new IllegalArgumentException("Resource not found: " + classpathPath);
        }
        return readText(is);
    }

    /**
     * Reads the whole stream and closes it. A null stream gives "".
     */
    public static String readText(InputStream is) {
        if (is == null) {
            return "";
        }
        try {
            return IOUtils.toString(is, ENCODING);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
