package com.evbeno.jira.plugin.emailissue.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * An MD5 digest (lower-case hex) of an attachment that incoming mail must not add, such as a
 * signature logo. The description is usually the name of the file it was taken from.
 */
@Preload
public interface MD5Pattern extends Entity {
	public void setDescription(final String val);
	public String getDescription();

	public String getPattern();
	public void setPattern(final String val);
}
