/*
 * Maps Jira renderer keys to the short format names used by the plugin.
 */
package com.evbeno.jira.plugin.emailissue.template;

public enum Renderer {

	WIKI	( "atlassian-wiki-renderer", "wiki" ),
	TEXT	( "jira-text-renderer", "text" ),
	JEDITOR	( "jeditor-renderer", "rich" );
	
	private String key;
	private String format;
	
	private Renderer(String key, String format) {
		this.key = key;
		this.format = format;
	}
	
	/**
	 * Matching ignores case. A null or unrecognised key falls back to WIKI, so callers always get
	 * a renderer.
	 */
	public static Renderer getByKey( String name ) {
		
		return 
				( WIKI.key.equalsIgnoreCase(name) ) ? WIKI :
					( TEXT.key.equalsIgnoreCase(name) ) ? TEXT :
						( JEDITOR.key.equalsIgnoreCase(name) ) ? JEDITOR : WIKI ;
		
	}

	public String getKey() {
		return key;
	}

	public String getFormat() {
		return format;
	}
	
}
