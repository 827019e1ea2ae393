/*
 * DataSource built from a stream and a content type, which the Jira parent class handles, plus a
 * file name given by the caller and returned by getName.
 */
package com.evbeno.jira.plugin.emailissue.mail;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource extends com.atlassian.jira.mail.util.ByteArrayDataSource implements DataSource
{
    private String name;
    public ByteArrayDataSource(String name, String contentType, InputStream is) throws IOException {
        super(is, contentType);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
