package com.evbeno.jira.plugin.emailissue.entity;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * The licence key an administrator saved; at most one row.
 */
public interface Key extends Entity {

	@StringLength(StringLength.UNLIMITED)
	public String getKey();
	public void setKey(final String key);
}
