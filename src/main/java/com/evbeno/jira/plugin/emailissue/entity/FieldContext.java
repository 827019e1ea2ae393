/*
 * Defines the ActiveObjects entity that scopes a set of field rules to a project ID and a single
 * issue type ID, either of which may be null. It also holds a comparator that orders contexts by
 * project and then by issue type. Its rules are the FieldRule rows whose getFieldContext points at
 * it, read through getFields.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface FieldContext extends Entity {
    Long getProjectId();
    void setProjectId(Long projectId);

    Long getIssueType();
    void setIssueType(Long issueType);

    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);

    /**
     * One-to-many reverse of FieldRule.getFieldContext; there is no setter, and rules are attached
     * from the rule side.
     */
    @OneToMany
    FieldRule[] getFields();

    public static class EntityComparator implements Comparator<FieldContext> {

        public EntityComparator() {
        }

        @Override
        public int compare(FieldContext o1, FieldContext o2) {
            // Null contexts sort after non-null ones, and two nulls are equal.
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 != null && o2 == null) {
                return -1;
            } else if (o1 == null && o2 != null) {
                return 1;
            }

            int c = ComparatorUtils.compareNullHigh(o1.getProjectId(), o2.getProjectId());

            if (c == 0) {
                c = ComparatorUtils.compareNullHigh(o1.getIssueType(), o2.getIssueType());
            }

            return c;
        }
    }
}
