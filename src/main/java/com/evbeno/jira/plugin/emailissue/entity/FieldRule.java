/*
 * Defines the ActiveObjects entity for one field rule belonging to a FieldContext. A rule holds a
 * regular expression, a target field ID, a group number, value text, an order value, a rule type
 * and an optional email header name. It also holds a comparator that sorts the rules of a context
 * into a fixed sequence.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.evbeno.jira.plugin.emailissue.action.config.EmailField;
import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface FieldRule extends Entity {
    /**
     * Many-to-one link to the owning context; FieldContext.getFields reads the reverse side.
     */
    FieldContext getFieldContext();
    void setFieldContext(FieldContext context);

    @StringLength(StringLength.UNLIMITED)
    String getRegexp();
    void setRegexp(String regexp);

    String getFieldId();
    void setFieldId(String fieldId);

    int getGroup();
    void setGroup(int group);

    @StringLength(StringLength.UNLIMITED)
    String getValue();
    void setValue(String value);

    @StringLength(StringLength.UNLIMITED)
    String getValueExt();
    void setValueExt(String value);

    int getOrder();
    void setOrder(int order);

    EmailField getEmailField();
    void setEmailField(EmailField field);

    boolean isValueFromCaptureGroup();
    void setValueFromCaptureGroup(boolean valueFromCaptureGroup);

    /**
     * Boxed Boolean, so it can be null for rows where it was never set.
     */
    Boolean isIssueLookupRule();
    void setIssueLookupRule(Boolean issueLookupRule);

    FieldRuleType getFieldRuleType();
    void setFieldRuleType(FieldRuleType fieldRuleType);

    String getEmailHeaderName();
    void setEmailHeaderName(String emailHeaderName);

    /**
     * Stored in the rule type column and used as the third sort key in EntityComparator.
     */
    public static enum FieldRuleType {
        SET,
        UPDATE,
        LOOKUP,
        WORKFLOW,
        FILTER
    }
    public static class EntityComparator implements Comparator<FieldRule> {

        public EntityComparator() {
        }

        @Override
        public int compare(FieldRule o1, FieldRule o2) {
            // Null rules sort after non-null ones, and two nulls are equal.
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 != null && o2 == null) {
                return -1;
            } else if (o1 == null && o2 != null) {
                return 1;
            }

            // Rules sort by ascending order value, then by field ID, then by rule type, then by
            // regular expression. For example, order values 1 and 3 give 1 - 3 = -2, so the
            // order-1 rule comes first.
            if (o1.getOrder() == o2.getOrder()) {
                if (o1.getFieldId().equals(o2.getFieldId())) {
                    if (o1.getFieldRuleType() == o2.getFieldRuleType()) {
                        return ComparatorUtils.compareNullHigh(o1.getRegexp(), o2.getRegexp());
                    } else {
                        // For the rule type, the helper used is compareNullLow, unlike the other
                        // keys, which use compareNullHigh.
                        return ComparatorUtils.compareNullLow(o1.getFieldRuleType(), o2.getFieldRuleType());
                    }
                } else {
                    return ComparatorUtils.compareNullHigh(o1.getFieldId(), o2.getFieldId());
                }
            } else {
                return o1.getOrder() - o2.getOrder();
            }
        }
    }
}
