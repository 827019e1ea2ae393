/*
 * Provides an in-memory Template that is never stored. Its fields are set once by the constructor
 * or by one of the two factory methods. The setters for name, description, subject, bodies and
 * labels do nothing, and the persistence hooks either do nothing or return null. Only the theme
 * can change after construction, through setTheme.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;

import java.beans.PropertyChangeListener;

import javax.annotation.Nonnull;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

public class DefaultTemplate implements Template {
    private int ID;
    private String name;
    private String description;
    private String subject;
    private String html;
    private String text;
    private String labels;
    private EmailTemplateTheme emailTemplateTheme;

    /**
     * Gives ID -1 with a fixed name and description, and leaves subject, html, text, labels and
     * theme null, so readers of this instance must cope with null bodies.
     */
    public DefaultTemplate() {
        ID = -1;
        name = "Default";
        description = "Default Template";
    }

    private DefaultTemplate(int ID, String name, String description, String subject, String html, String text, String labels) {
        this.ID = ID;
        this.name = name;
        this.description = description;
        this.subject = subject;
        this.html = html;
        this.text = text;
        this.labels = labels;
    }

    /**
     * Uses ID 0 and an empty name, and builds the description from the theme category: category X
     * gives "Based on Theme: X". It copies the subject and both bodies from the theme, stores the
     * category as the labels, and keeps the theme for getTheme.
     */
    public static Template fromTheme(@Nonnull EmailTemplateTheme theme) {
        DefaultTemplate template = new DefaultTemplate(0, "", "Based on Theme: " + theme.getCategory(), theme.getSubject(), theme.getHtmlBody(), theme.getTextBody(), theme.getCategory());
        template.emailTemplateTheme = theme;
        return template;
    }
    /**
     * The name argument goes into the description slot while the name stays empty, and labels are
     * empty.
     */
    public static Template fromJIRATemplate(String name, String subject, String html, String text) {
        return new DefaultTemplate(0, "", name, subject, html, text, "");
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Setters ignore their argument, so values fixed at construction cannot be changed through the
     * Template interface.
     */
    @Override
    public void setName(String name) {
        //readonly
    }

    @Override
    public void setDescription(String description) {
        //readonly
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public void setSubject(String subject) {
        //readonly
    }

    @Override
    public String getHtml() {
        return html;
    }

    @Override
    public void setHtml(String html) {
        //readonly
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        //readonly
    }

    @Override
    public String getLabels() {
        return labels;
    }

    @Override
    public void setLabels(String labels) {
        //readonly
    }

    public void init() {
        //noop
    }

    /**
     * Nothing is persisted, so calling save has no effect.
     */
    @Override
    public void save() {
        //noop
    }

    /**
     * Returns null, so this object cannot be handed to code that needs a live entity manager or
     * entity type.
     */
    public EntityManager getEntityManager() {
        return null; //noop
    }

    public <X extends RawEntity<Integer>> Class<X> getEntityType() {
        return null; //noop
    }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {

    }

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {

    }

    @Override
    public TemplateField[] getTemplateFields() {
        // Returns a new empty array on each call, since an in-memory template has no field rows.
        return new TemplateField[0];
    }

    @Override
    public EmailTemplateTheme getTheme() {
        return this.emailTemplateTheme;
    }

    /**
     * The theme is the one mutable field, and it replaces whatever fromTheme stored.
     */
    @Override
    public void setTheme(EmailTemplateTheme theme) {
        this.emailTemplateTheme = theme;
    }
}
