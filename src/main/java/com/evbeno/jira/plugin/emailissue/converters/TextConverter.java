/*
 * Converts an HTML string into another text form.
 */
package com.evbeno.jira.plugin.emailissue.converters;

import java.io.IOException;

import javax.annotation.Nonnull;

public interface TextConverter {

    public String convert(@Nonnull String html) throws IOException;

}
