package com.evbeno.jira.plugin.emailissue.mail;

import java.io.File;

import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;

/**
 * A file source shown under another name than the file's own, e.g. an uploaded image stored under
 * a generated id. The content type is derived from the given name, since the stored file usually
 * has no extension. A null name falls back to the file's own name and type.
 */
public class FileDataSourceWithName extends FileDataSource {

    private final String name;

    public FileDataSourceWithName(File file, String name) {
        super(file);
        this.name = name;
    }

    @Override
    public String getName() {
        return name != null ? name : super.getName();
    }

    @Override
    public String getContentType() {
        return name != null ? FileTypeMap.getDefaultFileTypeMap().getContentType(name) : super.getContentType();
    }
}
