/*
 * Maps a stored attachment filter to the AttachmentFilter table, pairing a free description with a
 * regex of at most 450 characters; @Preload loads both columns eagerly.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("AttachmentFilter")
public interface AttachmentNameFilter extends Entity {
	public void setDescription(final String val);
	public String getDescription();

	@StringLength(450)
	public String getRegex();
	public void setRegex(final String val);
}
