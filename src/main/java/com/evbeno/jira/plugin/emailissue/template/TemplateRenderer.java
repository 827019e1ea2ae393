/*
 * Declares the rendering of a Velocity template, with a base URL and a context map, into HTML or
 * plain text.
 */
package com.evbeno.jira.plugin.emailissue.template;

import java.util.Map;

public interface TemplateRenderer {

	/**
	 * Selects which output style renderContent produces.
	 */
	public enum TargetFormat { HTML, TEXT } 
	
	String renderHtmlContent( String template, String baseurl, Map contextParams );
	String renderTextContent( String template, String baseurl, Map contextParams );
	String renderContent( String template, String baseurl, Map contextParams, TargetFormat targetFormat );

}
