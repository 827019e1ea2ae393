/*
 * Sends one issue email described by an EmailDefinitionApi request; may throw any Exception.
 */
package com.evbeno.jira.plugin.emailissue.api;

public interface EmailService {
	void sendEmail( EmailDefinitionApi emailDefinition ) throws Exception;
}
