/*
 * Defines the Active Objects entity for an email template, holding a name, description, subject,
 * HTML and plain-text bodies, a labels string, a theme and the TemplateField rows that point back
 * to it. @Preload makes Active Objects fetch all of its columns up front, and the nested
 * comparator sorts templates by name with null templates last.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;
import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface Template extends Entity {

    public final static String NO_CATEGORY = "(no category)";
    public final static String SD_INVITATION_CATEGORY = "Service Desk Customer Invitation";
    public final static String SD_PARTICIPANT_ADDED_CATEGORY = "Service Desk Request Participant Added Notification";

    public String getName();
    public void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    @StringLength(StringLength.UNLIMITED)
    public String getSubject();
    public void setSubject(String subject);

    @StringLength(StringLength.UNLIMITED)
    public String getHtml();
    public void setHtml(String html);

    @StringLength(StringLength.UNLIMITED)
    public String getText();
    public void setText(String text);

    /**
     * Capped at 450 characters. TemplateDao.getAllCategories treats the whole string as one
     * category, and TemplateDao.filter matches against it with LIKE.
     */
    @StringLength(450)
    public String getLabels();
    public void setLabels(String labels);

    /**
     * There is no setter because the link is stored on the TemplateField side. A field joins this
     * list when setTemplate is called on it.
     */
    @OneToMany
    public TemplateField[] getTemplateFields();

    public EmailTemplateTheme getTheme();
    public void setTheme(EmailTemplateTheme theme);

    public static class EntityComparator implements Comparator<Template> {
        @Override
        public int compare(Template o1, Template o2) {
            if(o1 == null && o2 == null) return 0;
            if(o1 != null && o2 == null) return -1; // null is higher then any value
            if(o1 == null && o2 != null) return 1;
            // Both templates are non-null by this point, so their names decide the order.
            return ComparatorUtils.compareNullHigh(o1.getName(), o2.getName());
        }
    }
}
