/*
 * Static factory that hands out TextConverter implementations for turning HTML into plain text or
 * into wiki markup.
 */
package com.evbeno.jira.plugin.emailissue.converters;

import com.evbeno.jira.plugin.emailissue.converters.text.HtmlToTextConverter;
import com.evbeno.jira.plugin.emailissue.converters.wiki.Attachment;
import com.evbeno.jira.plugin.emailissue.converters.wiki.HtmlToWikiTextConverter;

import java.util.List;

public class ConverterFactory {
    
    public static TextConverter createHtmlToTextConverter() {
        return new HtmlToTextConverter();
    }
    
    /**
     * The attachment list goes to the wiki converter so it can account for attachments when
     * producing markup.
     */
    public static TextConverter createHtmlToWikiMarkupConverter(List<Attachment> allAttachments) {
        return new HtmlToWikiTextConverter(allAttachments);
    }    
}
