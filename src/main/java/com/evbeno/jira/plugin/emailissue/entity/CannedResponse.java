/*
 * Stores a reusable reply text with a name, a description and a labels string, and provides a
 * comparator that orders responses by name.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface CannedResponse extends Entity {
	/**
	 * The name and labels are capped at 450 characters, while the description and the response
	 * text are unlimited.
	 */
	@StringLength(450)
	public String getName();
	public void setName(String val);

	@StringLength(StringLength.UNLIMITED)
	public String getDescription();
	public void setDescription(String val);

	@StringLength(StringLength.UNLIMITED)
	public String getResponse();
	public void setResponse(String val);

	@StringLength(450)
	public String getLabels();
	public void setLabels(String val);

	/**
	 * Null responses sort after non-null ones; otherwise the names are compared with
	 * ComparatorUtils.compareNullHigh.
	 */
	public static class EntityComparator implements Comparator<CannedResponse>
	{
		public int compare(CannedResponse o1, CannedResponse o2)
		{
			if (o1 == null && o2 == null) {
				return 0;
			} else if (o1 != null && o2 == null) {
				return -1;
			} else if (o1 == null && o2 != null) {
				return 1;
			}

			return ComparatorUtils.compareNullHigh(o1.getName(), o2.getName());
		}
	}
}
