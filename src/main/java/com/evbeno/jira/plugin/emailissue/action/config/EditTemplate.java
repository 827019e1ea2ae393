/*
 * Backs the template editor: it prepares a Template for display, either loaded by id or built from
 * a JIRA template or a theme, and saves posted fields into a new or existing stored template.
 * setTemplateId and setBaseTemplateOrThemeId both assign the shared template field during request
 * binding, so whichever runs last decides what getTemplate() returns. doSave works only from the
 * bound jetiTemplate fields and the theme, not from that prepared template. The custom, system and
 * complex field lists supply the snippets the editor can insert.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.template.TemplateManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.DefaultTemplate;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;
import com.evbeno.jira.plugin.emailissue.template.TemplateField;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EditTemplate extends TabSupport {

    private TemplateDao templateDao;
    private MailTemplateManager mailTemplateManager;
    private Long templateId;

    // bindings
    private String jetiTemplateName;
    private String jetiTemplateDesc;
    private String jetiTemplateCat;
    private String jetiTemplateSubject;
    private String jetiTemplateHtml;
    private String jetiTemplateText;
    private String theme;
    /**
     * Stays "richtext" when the request carries no editor value.
     */
    private String editor = "richtext";
    private String baseTemplateOrThemeId;
    private String themeId;

    private CustomFieldManager customFieldManager;
    private TemplateManager templateManager;
    /**
     * Template shown by the view; set only as a side effect of the two setters named above, and
     * null until one of them runs.
     */
    private Template template;

    public EditTemplate(Authorizer authorizer,
                        DateTimeFormatterFactory dateTimeFormatterFactory,
                        TemplateDao templateDao,
                        CustomFieldManager customFieldManager,
                        TemplateManager templateManager,
                        MailTemplateManager mailTemplateManager,
                        ConfigurationManager configurationManager) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.templateDao = templateDao;
        this.customFieldManager = customFieldManager;
        this.templateManager = templateManager;
        this.mailTemplateManager = mailTemplateManager;
    }

    public String getContentPage() {
        return isBeforeJira6() ? "/templates/emailissue/operation/config/edit-template.vm" : "/templates/emailissue/operation/config/edit-template6.vm";
    }

    @Override
    public String getActiveTabClass(String tabName) {
        return "templatesTab".equals(tabName) ? "active-tab" : "";
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
        // Loads the stored template as soon as the id is bound, so getTemplate() is ready before
        // any action method runs.
        template = templateDao.getById(this.templateId);
    }

    public Template getTemplate() {
        return template;
    }

    public String doSave() throws Exception {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        Template t = null;
        // Null or 0 creates a new entity through newEntity(); any other id must exist, or the form
        // is shown again with an error message.
        if (templateId == null || templateId == 0) {
            // new template
            t = templateDao.newEntity();
        } else {
            t = templateDao.getById(templateId);
        }
        if (t == null) {
            addErrorMessage("Template does not exist.");
            // Returns success() rather than error() so the user stays on the form and sees the
            // message.
            return success();
        }
        t.setName(jetiTemplateName);
        t.setDescription(jetiTemplateDesc);
        t.setSubject(jetiTemplateSubject);
        // Turns escaped forms back into characters: "&lt;br/&gt; a &amp;&amp; b" becomes "<br/> a
        // && b". Only the doubled &amp;&amp; is restored, so a lone &amp; stays escaped; the regex
        // patterns hold no special characters.
        if (jetiTemplateHtml != null) {
            jetiTemplateHtml = jetiTemplateHtml.replaceAll("&amp;&amp;", "&&")
                    .replaceAll("&gt;", ">")
                    .replaceAll("&lt;", "<");
        }
        t.setHtml(jetiTemplateHtml);
        t.setText(jetiTemplateText);
        t.setLabels(jetiTemplateCat);
        // The theme name comes either from the request through setTheme or from the theme branch
        // of setBaseTemplateOrThemeId, and is converted with null as the second argument of
        // valueOf.
        t.setTheme(EmailTemplateTheme.valueOf(getTheme(), null));
        templateDao.update(t);
        return getRedirect("/secure/admin/jeti/jetiTemplates.jspa");
    }

    public String getJetiTemplateName() {
        return jetiTemplateName;
    }

    public void setJetiTemplateName(String jetiTemplateName) {
        this.jetiTemplateName = jetiTemplateName;
    }

    public String getJetiTemplateDesc() {
        return jetiTemplateDesc;
    }

    public void setJetiTemplateDesc(String jetiTemplateDesc) {
        this.jetiTemplateDesc = jetiTemplateDesc;
    }

    public String getJetiTemplateSubject() {
        return jetiTemplateSubject;
    }

    public void setJetiTemplateSubject(String jetiTemplateSubject) {
        this.jetiTemplateSubject = jetiTemplateSubject;
    }

    public String getJetiTemplateHtml() {
        return jetiTemplateHtml;
    }

    public void setJetiTemplateHtml(String jetiTemplateHtml) {
        this.jetiTemplateHtml = jetiTemplateHtml;
    }

    public String getJetiTemplateText() {
        return jetiTemplateText;
    }

    public void setJetiTemplateText(String jetiTemplateText) {
        this.jetiTemplateText = jetiTemplateText;
    }

    public String getBaseTemplateOrThemeId() {
        return baseTemplateOrThemeId;
    }

    public void setBaseTemplateOrThemeId(String baseTemplateOrThemeId) {
        this.baseTemplateOrThemeId = baseTemplateOrThemeId;
        // A purely numeric value such as "42" is read as a JIRA template id; anything else, null
        // and empty included, is treated as a theme name.
        if (StringUtils.isNumeric(baseTemplateOrThemeId)) {
            // new template based on a JIRA template
            long templateId = Long.parseLong(baseTemplateOrThemeId);
            com.atlassian.jira.template.Template jiraTemplate = templateManager.getTemplate(templateId);
            if (jiraTemplate != null) {
                // Builds an unsaved template from the JIRA template's html and text content, with
                // the default subject from mailTemplateManager and a name that records the source
                // template.
                template = DefaultTemplate.fromJIRATemplate(
                        "Based on JIRA template " + jiraTemplate.getName(),
                        getDefaultSubject(),
                        templateManager.getTemplateContent(templateId, "html"),
                        templateManager.getTemplateContent(templateId, "text")
                );

            } else {
                // Falls back to the default theme when no JIRA template has that id; unlike the
                // theme branch, this.theme is left unchanged here.
                template = DefaultTemplate.fromTheme(EmailTemplateTheme.defaultTheme());
            }
        } else {
            // An empty value selects the default theme directly, and an unknown name falls back to
            // it through valueOf's second argument. The chosen theme's name is then stored so the
            // form's theme field starts on it.
            EmailTemplateTheme theme = StringUtils.isEmpty(baseTemplateOrThemeId) ? EmailTemplateTheme.defaultTheme() : EmailTemplateTheme.valueOf(baseTemplateOrThemeId, EmailTemplateTheme.defaultTheme());
            template = DefaultTemplate.fromTheme(theme);
            this.theme = theme.name();
        }
    }

    public String getDefaultSubject() {
        return mailTemplateManager.getSubjectTemplate();
    }

    /**
     * Produces one snippet per custom field, keyed by the field's name. Date and date-time fields
     * get three alternatives separated by an escaped <br/>: the rendered field, the value with an
     * empty format, and the value with a format placeholder; every other type gets the single
     * #renderCustomField call. The date test runs before the date-time test. Angle brackets are
     * written as &lt; and &gt;, the forms doSave turns back into characters.
     */
    public Collection<TemplateField> getCustomFields() {
        List<CustomField> fields = customFieldManager.getCustomFieldObjects();

        ArrayList<TemplateField> templateFields = new ArrayList<TemplateField>(fields.size());
        for (CustomField cf : fields) {
            if (cf.getCustomFieldType() instanceof DateCFType) {
                templateFields.add(new TemplateField(cf.getName(),
                        "#renderCustomField($issue, \"" + cf.getId() + "\") &lt;br/&gt; " +
                                "#renderDate($issue.getCustomFieldValue(\"" + cf.getId() + "\"), \"\") &lt;br/&gt; " +
                                "#renderDate($issue.getCustomFieldValue(\"" + cf.getId() + "\"), \"&lt;date format pattern&gt;\")"));
            } else if (cf.getCustomFieldType() instanceof DateTimeCFType) {
                templateFields.add(new TemplateField(cf.getName(),
                        "#renderCustomField($issue, \"" + cf.getId() + "\") &lt;br/&gt; " +
                                "#renderDateTime($issue.getCustomFieldValue(\"" + cf.getId() + "\"), \"\") &lt;br/&gt; " +
                                "#renderDateTime($issue.getCustomFieldValue(\"" + cf.getId() + "\"), \"&lt;date format pattern&gt;\")"));
            } else {
                templateFields.add(new TemplateField(cf.getName(), "#renderCustomField($issue, \"" + cf.getId() + "\")"));
            }
        }

        return templateFields;
    }

    public Collection<TemplateField> getSystemFields() {
        // Returns the shared static list from TemplateField as is.
        return TemplateField.systemFields;
    }

    public Collection<TemplateField> getComplexFields() {
        return TemplateField.complexFields;
    }

    public String getJetiTemplateCat() {
        return jetiTemplateCat;
    }

    public void setJetiTemplateCat(String jetiTemplateCat) {
        this.jetiTemplateCat = jetiTemplateCat;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getEditor() {
        return editor;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

}
