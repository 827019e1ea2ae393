/*
 * Data access for Template entities built on GenericDao, adding duplication, text search and a
 * list of label categories. Every method works through the ActiveObjects handle passed to the
 * base. Only copy wraps its work in a transaction.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;

public class TemplateDao extends GenericDao<Template> {

    public TemplateDao(ActiveObjects ao) {
        super(ao);
    }

    /**
     * Creates and fills the new row in one transaction, so a failure part-way leaves no
     * half-filled copy. Only the scalar columns and the theme are copied. TemplateField rows are
     * not, so the copy starts with none. A template named "Welcome" yields "Copy of Welcome".
     */
    public Template copy(final Template template) {
        return ao.executeInTransaction(new TransactionCallback<Template>() {
            @Override
            public Template doInTransaction() {
                Template copy = ao.create(Template.class, new DBParam[0]);
                copy.setName("Copy of " + template.getName());
                copy.setDescription(template.getDescription());
                copy.setSubject(template.getSubject());
                copy.setHtml(template.getHtml());
                copy.setText(template.getText());
                copy.setLabels(template.getLabels());
                copy.setTheme(template.getTheme());
                copy.save();
                return copy;
            }
        });
    }

    public Template[] filter(String filter) {
        if (StringUtils.isEmpty(filter)) {
            return findAll();
        }
        // A filter of "inv" becomes "%inv%", which matches it anywhere in the name or labels. Any
        // % or _ in the input also acts as a wildcard.
        filter = "%" + filter + "%";
        return ao.find(Template.class, Query.select().where("NAME LIKE ? OR LABELS LIKE ?", filter, filter));
    }

    @Override
    protected Class<Template> getPersistentClass() {
        return Template.class;
    }

    /**
     * The TreeSet drops repeated label strings and returns them in natural sort order, skipping
     * null or blank labels. For example, labels "Sales", "Billing", "Sales" and "" give [Billing,
     * Sales].
     */
    public Collection<String> getAllCategories() {
        Set<String> categories = new TreeSet<String>();

        Template[] templates = findAll();
        for (Template t : templates) {
            if (StringUtils.isNotBlank(t.getLabels())) {
                categories.add(t.getLabels());
            }
        }

        return categories;
    }
}
