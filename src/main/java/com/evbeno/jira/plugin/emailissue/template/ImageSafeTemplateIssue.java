/*
 * Extends the mail template issue so that its HTML description is passed through an
 * ImageURIResolver before it is returned. The constructor trims the given base URL and builds the
 * resolver once from the trimmed value. Only the HTML description is changed; everything else
 * comes from TemplateIssue.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.util.JiraDurationUtils;

import java.util.regex.Pattern;

public class ImageSafeTemplateIssue extends TemplateIssue {

	/**
	 * Holds the trimmed URL. It stays null when the input is null or when its last slash sits at
	 * index 8 or below.
	 */
	private String baseUrl;
	private Pattern imgtag = Pattern.compile("<img\\b[^>]*src=\"[^>]*>(.*?)/>")  ;
	private Pattern src    = Pattern.compile("src=\"[^>]*\"");
	private ImageURIResolver imageURIResolver;
	
	public ImageSafeTemplateIssue(Issue issue
			, String baseUrl
			, FieldLayoutManager fieldLayoutManager
			, RendererManager rendererManager
			, CustomFieldManager customFieldManager
			, JiraDurationUtils jiraDurationUtils
			, AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory) {
		
			super(issue, fieldLayoutManager, rendererManager, customFieldManager, jiraDurationUtils, aggregateTimeTrackingCalculatorFactory);

			// keep the base URL without its last path segment (and trailing slash)
			if (baseUrl != null) {
				// Dropping a trailing slash first makes lastIndexOf find the separator before the
				// last segment, not the end of the string.
				if (baseUrl.endsWith("/")) {
					baseUrl = baseUrl.substring(0,baseUrl.length() - 1 );
				}
				if (baseUrl.lastIndexOf("/") > 8) {
					this.baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/") );
				}
			}
			// The resolver receives the field, which may still be null.
			imageURIResolver = new ImageURIResolver(this.baseUrl);
	}

	@Override
	public String getHtmlDescription() {
		String html = super.getHtmlDescription();
		// The description rendered by the superclass is passed through the resolver.
		return imageURIResolver.resolve(html);
	}
    
}
