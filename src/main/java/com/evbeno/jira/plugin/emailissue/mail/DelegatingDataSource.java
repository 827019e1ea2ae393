package com.evbeno.jira.plugin.emailissue.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A data source whose content is decided later: every call goes to the delegate set with
 * setDelegate. It lets a callback fill in the source after the holder has been handed out.
 * Calls made while no delegate is set fail with IOException, or return null for the name and
 * content type.
 */
public class DelegatingDataSource implements DataSource {

    private volatile DataSource delegate;

    public DataSource getDelegate() {
        return delegate;
    }

    public void setDelegate(DataSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        final DataSource source = delegate;
        if (source == null) {
            throw new IOException("No data source set");
        }
        return source.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        final DataSource source = delegate;
        if (source == null) {
            throw new IOException("No data source set");
        }
        return source.getOutputStream();
    }

    @Override
    public String getContentType() {
        final DataSource source = delegate;
        return source == null ? null : source.getContentType();
    }

    @Override
    public String getName() {
        final DataSource source = delegate;
        return source == null ? null : source.getName();
    }
}
