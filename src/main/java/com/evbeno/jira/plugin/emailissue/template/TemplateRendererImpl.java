/*
 * Renders Velocity templates through Jira's VelocityManager, first prepending the macro file for
 * the requested target format so that templates can call those macros.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.velocity.VelocityManager;
import com.evbeno.jira.plugin.emailissue.util.FileUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TemplateRendererImpl implements TemplateRenderer {

	private final VelocityManager velocityManager;
	private final Logger logger = Logger.getLogger( this.getClass() );
	
	/**
	 * The lock is static, so rendering is serialised across every instance, not just within one.
	 */
	private static final Object lock = new Object();
	
	private String textMacro;
	private String htmlMacro; 
	
	public TemplateRendererImpl(VelocityManager velocityManager) {
		super();
		this.velocityManager = velocityManager;
	}

	@Override
	public String renderHtmlContent(String template, String baseurl, Map contextParams) {
		return renderContent(template, baseurl, contextParams, TargetFormat.HTML);
	}
	
	@Override
	public String renderTextContent(String template, String baseurl, Map contextParams) {
		return renderContent(template, baseurl, contextParams, TargetFormat.TEXT);
	}
	
	@Override
	public String renderContent( String template, String baseurl, Map contextParams, TargetFormat targetFormat) {
		// A blank or null template returns an empty string without reading the macro file.
		if ( StringUtils.isBlank(template) ) {
			return "";
		}
		// The path comes from the enum name; for example, HTML gives
		// templates/themes/html/macros.vm. The file is read again on every call.
		String macros = FileUtils.readFile( "templates/themes/" + targetFormat.name().toLowerCase() + "/macros.vm");
		StringBuilder sb = new StringBuilder(macros).append("\n\n").append(template);
		String renderedContent = null;
		synchronized (lock) {
			renderedContent = velocityManager.getEncodedBodyForContent( sb.toString(), baseurl, contextParams);
		}
		// A null result becomes an empty string; otherwise surrounding whitespace is trimmed.
		return (renderedContent!=null) ? renderedContent.trim(): "";
	}

	/**
	 * Lazily loads and caches the text macros. The second null check inside the lock stops two
	 * threads that both saw null from each reading the file.
	 */
	private String readTextMacro() {
		if ( textMacro == null ) {
			synchronized (this) {
				if (textMacro==null) {
					textMacro = FileUtils.readFile( "templates/themes/text/macros.vm");
				}	
			} //sync	
		} // first check
		return textMacro;
	}

	private String readHtmlMacro() {
		if ( htmlMacro == null ) {
			synchronized (this) {
				if (htmlMacro==null) {
					htmlMacro = FileUtils.readFile( "templates/themes/html/macros.vm");
				}	
			} //sync
		} // first check
		return htmlMacro;
	}
	
	
	

}
