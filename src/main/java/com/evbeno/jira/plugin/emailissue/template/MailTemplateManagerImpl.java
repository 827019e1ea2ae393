/*
 * Builds the Velocity parameter maps, subject text and template sources for issue emails, and
 * picks which stored Template applies to an issue. The constructor builds a map of constants once.
 * getIssueMailContextParams copies that map for each mail and adds issue, user, i18n and comment
 * values. For mails triggered by an issue event, it also merges the notification parameters that
 * getTemplateParamsForNotificationEmail assembles from smaller per-topic maps. Template selection
 * walks four Context filter tiers from most to least specific, template files come from the
 * classpath with issue-specific names tried first, and buildEmailSubject renders a subject pattern
 * against the full parameter map.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.LookAndFeelBean;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CommentVisibility;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.mail.DiffUtils;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.jira.util.velocity.NumberTool;
import com.atlassian.jira.web.action.util.DiffViewRenderer;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.jira.web.util.OutlookDate;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.google.common.collect.Maps;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManagerImpl;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.util.AnonymousUser;
import com.evbeno.jira.plugin.emailissue.util.FileUtils;
import com.evbeno.jira.plugin.emailissue.util.UserWithKey;
import com.evbeno.jira.plugin.versionkit.AppVersionManager;
import com.evbeno.jira.plugin.versionkit.AppVersionManagerImpl;
import com.opensymphony.util.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Main point for templating. Works as container for parameters used during mail rendering
 */
public class MailTemplateManagerImpl implements MailTemplateManager {
  private final EnhancedTemplateIssueFactory enhancedTemplateIssueFactory;
  private FieldLayoutManager fieldLayoutManager;
  private RendererManager rendererManager;
  private CustomFieldManager customFieldManager;
  private JiraDurationUtils jiraDurationUtils;
  private ApplicationProperties applicationProperties;
  private WebResourceUrlProvider webResourceUrlProvider;
  private UserPropertyManager userPropertyManager;
  private DiffViewRenderer diffViewRenderer;
  private CommentManager commentManager;
  private final EventTypeManager eventTypeManager;
  private ContextDao contextDao;
  private final UserManager userManager;
  private final AvatarService avatarService;
  private final AvatarManager avatarManager;
  /**
   * Shared constants for every mail, filled only by addTemplateConstants from the constructor and
   * never written afterwards; getIssueMailContextParams copies it so per-mail keys never leak into
   * it. The values themselves are the same objects in every copy.
   */
  private final Map MASTER_PARAMS = new HashMap();
  private final TemplateRenderer templateRenderer;
  private FieldRenderer fieldRenderer;
  private JiraAuthenticationContext jiraAuthenticationContext;
  private final DateTimeFormatterFactory dateTimeFormatterFactory;
  private final AppVersionManager appVersionManager;
  private final IssueSearcher issueSearcher;
  private final ServiceDeskManager serviceDeskManager;
  /**
   * Holds the service desk manager built in the constructor, which is injected into it there, so
   * templates that reach templateSupport see the same instance used to filter internal comments.
   */
  private final TemplateSupport templateSupport;
  private final Logger logger = Logger.getLogger(getClass());


  public MailTemplateManagerImpl(ProjectManager projectManager, OfBizDelegator ofBizDelegator, PluginAccessor pluginAccessor, ActiveObjects ao,
                                 FieldLayoutManager fieldLayoutManager,
                                 RendererManager rendererManager,
                                 CustomFieldManager customFieldManager,
                                 ApplicationProperties applicationProperties,
                                 WebResourceUrlProvider webResourceUrlProvider,
                                 TemplateIssueFactory templateIssueFactory,
                                 UserPropertyManager userPropertyManager,
                                 CommentManager commentManager,
                                 I18nHelper.BeanFactory beanFactory,
                                 EventTypeManager eventTypeManager,
                                 JiraAuthenticationContext jiraAuthenticationContext,
                                 FieldRenderer fieldRenderer,
                                 ContextDao contextDao,
                                 DateTimeFormatterFactory dateTimeFormatterFactory,
                                 EnhancedTemplateIssueFactory enhancedTemplateIssueFactory, AvatarService avatarService, AvatarManager avatarManager,
                                 UserManager userManager, TemplateRenderer templateRenderer, IssueSearcher issueSearcher,
                                 ProjectRoleManager projectRoleManager, UserService userService,
                                 TemplateSupport templateSupport) {
    this.fieldLayoutManager = fieldLayoutManager;
    this.rendererManager = rendererManager;
    this.customFieldManager = customFieldManager;
    this.templateRenderer = templateRenderer;
    this.issueSearcher = issueSearcher;
    // Built here rather than injected, so this class owns the only reference that is both used for
    // comment filtering and handed to templateSupport.
    this.serviceDeskManager = new ServiceDeskManagerImpl(projectManager, ofBizDelegator, pluginAccessor, projectRoleManager, ao, userService);

    this.templateSupport = templateSupport;
    // Must follow the line above; before it, serviceDeskManager is not yet assigned and
    // templateSupport would receive null.
    this.templateSupport.setServiceDeskManager(serviceDeskManager);

    // Looked up from the component registry rather than injected; the value is used for worklog
    // durations and exposed to templates as jiraDurationUtils.
    this.jiraDurationUtils = (JiraDurationUtils) ComponentAccessor.getComponentOfType(JiraDurationUtils.class);
    this.fieldRenderer = fieldRenderer;
    this.contextDao = contextDao;
    this.applicationProperties = applicationProperties;
    this.webResourceUrlProvider = webResourceUrlProvider;
    this.userPropertyManager = userPropertyManager;
    // May come back null; addTemplateConstants checks for that before adding diffutils.
    this.diffViewRenderer = (DiffViewRenderer) ComponentAccessor.getComponent(DiffViewRenderer.class);
    this.commentManager = commentManager;
    this.jiraAuthenticationContext = jiraAuthenticationContext;
    this.eventTypeManager = eventTypeManager;
    this.dateTimeFormatterFactory = dateTimeFormatterFactory;
    this.enhancedTemplateIssueFactory = enhancedTemplateIssueFactory;
    this.avatarManager = avatarManager;
    this.avatarService = avatarService;
    this.userManager = userManager;
    this.appVersionManager = new AppVersionManagerImpl();

    // Kept last because addTemplateConstants reads templateSupport, fieldRenderer,
    // rendererManager, appVersionManager and other fields; calling it earlier would store nulls in
    // the shared map.
    addTemplateConstants(MASTER_PARAMS);
  }

  /**
   * Returns velocity parameters for the issue and the email definition
   */
  public Map getIssueMailContextParams(Issue issue, ApplicationUser applicationUser, EmailDefinition emailDefinition) {

    // Fresh copy per mail so the puts below, some of which replace constants such as
    // attachmentsManager, do not alter MASTER_PARAMS.
    Map templateParams = new HashMap(MASTER_PARAMS);

    // One attachments manager per mail, bound to this email definition.
    templateParams.put("attachmentsManager", new MailAttachmentsManagerImpl(applicationProperties, this.avatarService, this.userManager, this.avatarManager, emailDefinition));
    // The map holds itself under this key, so templates can pass the whole context around; later
    // puts in this method are visible through it because it is the same object.
    templateParams.put("contextParams", templateParams);
    templateParams.put("currentTimestamp", new Date());
    // A missing subject becomes an empty string, so the default subject pattern "$!mailSubject"
    // renders nothing rather than the reference text.
    templateParams.put("mailSubject", emailDefinition.getEmailIssueSubject() == null ? "" : emailDefinition.getEmailIssueSubject());

    TemplateIssue ti = enhancedTemplateIssueFactory.createTemplateIssue(issue);
    templateParams.put("issue", ti);

    // Built from the logged-in user, not from the applicationUser argument; both remoteUser and
    // currentUser share this one instance, while i18n below follows applicationUser.
    TemplateUser templateUser = new TemplateUser(jiraAuthenticationContext.getLoggedInUser(), avatarService);

    templateParams.put("remoteUser", templateUser);

    templateParams.put("currentUser", templateUser);
    templateParams.put("currentUserInfo", new UserInfo(jiraAuthenticationContext.getLoggedInUser(), emailDefinition.getIssueObject().getProjectObject()));

    // With no recipient user, the default I18nBean is used, so locale-dependent text and the date
    // formatter fall back to its locale.
    I18nHelper i18nBean = (applicationUser == null) ? new com.atlassian.jira.web.bean.I18nBean() : new com.atlassian.jira.web.bean.I18nBean(applicationUser);
    templateParams.put("i18n", i18nBean);

    OutlookDate formatter = new OutlookDate(i18nBean.getLocale());
    templateParams.put("dateformatter", formatter);

    final ArrayList<Comment> publicComments;
    publicComments = new ArrayList<Comment>();
    try {
      publicComments.addAll(commentManager.getComments(issue));

      // keep only comments without group or role restriction that are not internal
      Iterator<Comment> it = publicComments.iterator();
      while (it.hasNext()) {
        Comment co = it.next();
        // A comment is kept only when all three hold: no group level, no role level and not
        // internal to the service desk. For example, a comment limited to a role, or one marked
        // internal, is removed even if the other checks pass.
        if (!(co.getGroupLevel() == null && co.getRoleLevel() == null && !serviceDeskManager.isInternalComment(co))) {
          it.remove();
        }
      }

    } catch (NullPointerException e) {
      // the comments cannot be classified, so none are published as public
      publicComments.clear();
    }

    templateParams.put("publicComments", publicComments);

    //figure out the comment renderer: if the comment field is unavailable, assume the wiki renderer
    FieldLayoutItem fyi = fieldLayoutManager.getFieldLayout(emailDefinition.getIssueObject()).getFieldLayoutItem("comment");
    // The layout here is taken from the definition's issue object, while htmlComment below uses
    // the layout for the issue argument's project and issue type.
    templateParams.put("commentRendererType", (fyi != null ? fyi.getRendererType() : Renderer.WIKI.getKey()));

    templateParams.put("emailDef", emailDefinition);

    if (emailDefinition.getComment() != null) {
      try {

        //try and use the renderer for this field
        FieldLayoutItem fieldLayoutItem = fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issue.getIssueType().getId()).getFieldLayoutItem("comment");
        String rendererType = null;
        if (fieldLayoutItem != null) {
          rendererType = fieldLayoutItem.getRendererType();
        }

        // If anything in the lookup or rendering throws, the raw comment text is used with only
        // issue keys turned into links.
        templateParams.put("htmlComment", rendererManager.getRenderedContent(rendererType, emailDefinition.getComment(), issue.getIssueRenderContext()));
      } catch (Exception e) {
        templateParams.put("htmlComment", JiraKeyUtils.linkBugKeys(emailDefinition.getComment()));
      }

      templateParams.put("comment", emailDefinition.getComment());

    }

    // Runs only for mails triggered by an issue event. The putAll at the end of this block
    // replaces any same-named keys put above, including issue, attachmentsManager,
    // currentTimestamp and the comment keys; the per-user i18n and dateformatter stay.
    if (emailDefinition.getIssueEvent() != null) {
      if (emailDefinition.getIssueEvent().getChangeLog() != null) {
        // The change log itself goes under changelog; its id is the group that the ChangeItem rows
        // are looked up by.
        templateParams.put("changelog", emailDefinition.getIssueEvent().getChangeLog());
        Map params = new HashMap();
        params.put("group", emailDefinition.getIssueEvent().getChangeLog().get("id"));
        List<GenericValue> changeItems = null;
        try {
          // On a GenericEntityException changeItems stays null and is still put, so templates must
          // handle a null changeItems.
          changeItems = (List) emailDefinition.getIssueEvent().getChangeLog().internalDelegator.findByAnd("ChangeItem", params);
        } catch (GenericEntityException e) {
        }
        templateParams.put("changeItems", changeItems);

        // The author string is tried as user name, then as user key, and an AnonymousUser is used
        // when neither finds a user.
        final ApplicationUser changeLogAuthor = findUserOrDefault(emailDefinition.getIssueEvent().getChangeLog().getString("author"), new AnonymousUser());
        templateParams.put("changelogauthor", new UserWithKey(changeLogAuthor));
      }

      templateParams.put("attachments", issue.getAttachments());


      if (emailDefinition.getIssueEvent().getComment() != null) {
        // Replaces htmlComment and comment from the definition with the event's comment; with no
        // event comment nothing here is replaced.
        templateParams.putAll(getCommentParams(emailDefinition.getIssueEvent().getComment(), issue));
      }

      // Requires a non-null issue event, which the enclosing check guarantees.
      Map templateParamsForNotificationEmail = getTemplateParamsForNotificationEmail(emailDefinition);

      templateParams.putAll(templateParamsForNotificationEmail);

    }

    // The assembled map, including the per-event additions, is handed to
    // JiraMailQueueUtils.getContextParamsBody and its result returned.
    return JiraMailQueueUtils.getContextParamsBody(templateParams);
  }

  /**
   * Adds constants used by velocity templates into the master context map.
   *
   * @param templateParams
   */
  private void addTemplateConstants(Map templateParams) {

    // Everything put here ends up in every mail's parameters unless a later step replaces the key.
    templateParams.put("templateSupport", templateSupport);

    final String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);

    // Both spellings point to the same base URL so templates using either name work.
    templateParams.put("baseurl", baseUrl);
    templateParams.put("baseUrl", baseUrl);
    templateParams.put("isJIRA61OrLater", appVersionManager.isJira61OrLater());
    templateParams.put("datetimeformatter", dateTimeFormatterFactory.formatter());

    templateParams.put("jetiFieldRenderer", fieldRenderer);

    templateParams.put("jetiFieldFormatter", new FieldFormatters(dateTimeFormatterFactory));

    templateParams.put("stringUtils", new StringUtils());

    templateParams.put("timeSpentFieldId", "timespent");
    // Stored as a boxed Integer; getUtilParams later puts the same key with the autoboxed value
    // 20.
    templateParams.put("padSize", new Integer(20));
    templateParams.put("textutils", new TextUtils());
    templateParams.put("rendererManager", rendererManager);

    templateParams.put("customfieldManager", customFieldManager);
    templateParams.put("userPropertyManager", userPropertyManager);
    templateParams.put("commentManager", commentManager);
    templateParams.put("number", new NumberTool());
    templateParams.put("jiraDurationUtils", jiraDurationUtils);

    if (diffViewRenderer != null) {
      // Skipped when no DiffViewRenderer component was found, so for mails without an issue event
      // the diffutils key may be absent.
      templateParams.put("diffutils", new DiffUtils(diffViewRenderer));
    }

    //Bonus stuff from LookAndFeelBean

    LookAndFeelBean lfbean = LookAndFeelBean.getInstance(applicationProperties);
    templateParams.put("lfbean", lfbean);
    templateParams.put("menuTxtColour", lfbean.getMenuTxtColour());
    templateParams.put("topHighlightColour", lfbean.getTopHighlightColor());
    // menuTextHighlightColour carries the top text highlight colour and textHighlightColour the
    // text heading colour, so the key names differ from the getters they come from.
    templateParams.put("menuTextHighlightColour", lfbean.getTopTextHighlightColor());
    templateParams.put("textHighlightColour", lfbean.getTextHeadingColour());
    templateParams.put("menuBackgroundColour", lfbean.getMenuBackgroundColour());

    String jiraLogo;
    try {
      jiraLogo = lfbean.getLogoUrl();

      if (jiraLogo != null && !jiraLogo.startsWith("http://") && !jiraLogo.startsWith("https://")) {
        jiraLogo = webResourceUrlProvider.getStaticResourcePrefix(UrlMode.ABSOLUTE) + jiraLogo;
      }

      templateParams.put("jiraLogoUrl", jiraLogo);
    } catch (Error e) {
      // the logo URL is left out if it cannot be resolved
    }

    templateParams.put("topBackgroundColour", lfbean.getTopBackgroundColour());
    templateParams.put("topTxtColour", lfbean.getTopTxtColour());
    templateParams.put("topHighlightColor", lfbean.getTopHighlightColor());
    templateParams.put("topTextHighlightColor", lfbean.getTopTextHighlightColor());
    templateParams.put("topSeparatorBackgroundColor", lfbean.getTopSeparatorBackgroundColor());
    // Same key and value as put earlier in this method, so the earlier put has no lasting effect.
    templateParams.put("menuTxtColour", lfbean.getMenuTxtColour());
    templateParams.put("menuBackgroundColour", lfbean.getMenuBackgroundColour());
    templateParams.put("menuSeparatorColour", lfbean.getMenuSeparatorColour());
    templateParams.put("textHeadingColour", lfbean.getTextHeadingColour());
    templateParams.put("textLinkColour", lfbean.getTextLinkColour());
    templateParams.put("textActiveLinkColour", lfbean.getTextActiveLinkColour());
    templateParams.put("textFontFamily", "Arial,FreeSans,Helvetica,sans-serif");
    templateParams.put("textSize", "12px");
    templateParams.put("textColour", "#000000");
    templateParams.put("textSubtleColour", "#505050");
    templateParams.put("borderColour", "#bbbbbb");
    templateParams.put("auiPanelBackgroundColour", "#f0f0f0");
    templateParams.put("auiPanelBorderColour", "#bbb");
    templateParams.put("auiInfoBackgroundColour", "#e0f0ff");
    templateParams.put("auiInfoBorderColour", "#9eb6d4");
    templateParams.put("auiSuccessBackgroundColour", "#ddfade");
    templateParams.put("auiSuccessBorderColour", "#93c49f");
    templateParams.put("auiErrorBackgroundColour", "#ffe7e7");
    templateParams.put("auiErrorBorderColour", "#df9898");
    templateParams.put("auiWarningBackgroundColour", "#ffd");
    templateParams.put("auiWarningBorderColour", "#f7df92");
    // Stored as this literal text; whether ${textLinkColour} is replaced depends on how the
    // template evaluates the value.
    templateParams.put("linkstyle", "color:${textLinkColour};");
    templateParams.put("commentBackground", "#edf5ff");
  }


  public Template getTemplate(EmailDefinition emailDefinition) {

    // A template set directly on the definition wins; context resolution runs only when it is
    // absent.
    Template template = emailDefinition.getEmailTemplate();
    if (template == null) {
      final Context matchingContext = resolveContext(emailDefinition.getIssueObject(), contextDao); // may return null
      // Null when no context in any tier matches, so callers of getTemplate must accept a null
      // template.
      template = (matchingContext == null ? null : matchingContext.getTemplate());
    }
    return template;
  }

  @Override
  public Context resolveContext(Issue issue) {
    // Uses the DAO injected in the constructor.
    return resolveContext(issue, contextDao);
  }

  @Override
  public Context resolveContext(Issue issue, ContextDao contextDao) {
    Context resolvedContext = null;

    // specific project, specific issue type
    Context[] contexts = contextDao.filter("PROJECT_ID = ? AND ISSUE_TYPES = ?", issue.getProjectObject().getId(), issue.getIssueType().getId());
    // Each tier is tried only if the previous one produced no match, and a tier whose contexts all
    // fail their JQL also falls through. For an issue in project 10000 with issue type 3, the
    // order is: project 10000 and type 3, then type 3 for any project, then project 10000 for any
    // type, then contexts with neither set.
    resolvedContext = findContextMatchingIssue(issue, contexts);

    if (resolvedContext == null) {
      // any project, specific issue type
      contexts = contextDao.filter("ISSUE_TYPES = ? AND PROJECT_ID IS NULL", issue.getIssueType().getId());
      resolvedContext = findContextMatchingIssue(issue, contexts);

      if (resolvedContext == null) {
        // specific project, any issue type
        contexts = contextDao.filter("PROJECT_ID = ? AND ISSUE_TYPES IS NULL", issue.getProjectObject().getId());
        resolvedContext = findContextMatchingIssue(issue, contexts);

        if (resolvedContext == null) {
          // any project, any issue type
          contexts = contextDao.filter("PROJECT_ID IS NULL AND ISSUE_TYPES IS NULL");
          resolvedContext = findContextMatchingIssue(issue, contexts);
        }
      }
    }
    return resolvedContext;
  }

  /**
   * Returns the first context, in sorted order, whose JQL filter is blank or matches the issue; null if none.
   */
  protected Context findContextMatchingIssue(Issue issue, Context[] contexts) {
    // An empty or null tier yields null so resolveContext moves to the next tier.
    if (contexts == null || contexts.length == 0) return null;

    Context matchingContext = null;

    List<Context> contextList = Arrays.asList(contexts);
    // Arrays.asList is backed by the given array, so this sort also reorders the caller's array;
    // the comparator decides which of several matching contexts wins.
    Collections.sort(contextList, new Context.EntityComparator());

    for (Context context : contextList) {
      // A blank JQL filter acts as a match for every issue; otherwise the issue must satisfy the
      // filter.
      if (StringUtils.isBlank(context.getJQLFilter()) ||
        issueSearcher.issueMatchesJQL(context.getJQLFilter(), issue, true)) {

        matchingContext = context;
        break;
      }
    }

    return matchingContext;
  }

  public String getEmailTemplateContent(Issue issue, String format) {
    InputStream is = null;
    // The app version number is appended to the file name, so each supported version reads its own
    // template file.
    String jetiDefault = "/email-this-issue" + appVersionManager.getVersionNumber();
    try {
      is = resolveTemplate(issue, "templates/email/" + format + jetiDefault);
    } catch (RuntimeException e) {
      is = resolveTemplate(issue, "templates/emailissue/email/" + format + jetiDefault);
    }
    return getTemplateContent(is);
  }

  public String getCommentTemplateContent(Issue issue, String format) {
    // The html format reads from the wiki folder; for example "html" resolves under
    // templates/emailissue/comment/wiki/email-this-issue-comment, while "text" resolves under the
    // text folder.
    return getTemplateContent(resolveTemplate(issue, "templates/emailissue/comment/" + ("html".equals(format) ? "wiki" : format) + "/email-this-issue-comment"));
  }

  public String getMailAttributesTemplateContent(String format) {
    // No issue is involved, so only the base name with .vm is tried.
    return getTemplateContent(resolveTemplate("templates/emailissue/email/" + format + "/maillog-email-attributes"));
  }

  public String getTemplateContent(String templateResource) {
    return getTemplateContent(resolveTemplate(templateResource));
  }

  public String getSubjectTemplate() {
    // The $! references are Velocity quiet references that print nothing when null; for key ABC-1,
    // summary "Crash" and an empty mailSubject this gives "(ABC-1) Crash " with a trailing space.
    return "($!issue.key) $!issue.summary $!mailSubject";
  }

  private static String getTemplateContent(final InputStream templateStream) {
    // Reads the whole stream as text through the project's FileUtils helper.
    return FileUtils.readText(templateStream);
  }

  private static InputStream resolveTemplate(Issue issue, String baseResourceName) throws RuntimeException {
    String resourceName;
    InputStream resource;

    // Without an issue only the base name is tried, and a missing file throws instead of returning
    // null.
    if (issue == null) {
      resourceName = baseResourceName + ".vm";
      resource = ClassLoaderUtils.getResourceAsStream(resourceName, MailTemplateManager.class);
      if (resource == null)
        throw new RuntimeException("Template not found:" + baseResourceName);

      return resource;
    } else {
      // 1. Try <project.key>.<issuetype.id>.vm
      resourceName = baseResourceName + "." + issue.getProjectObject().getKey() + "." + issue.getIssueType().getId() + ".vm";
      // Resources are looked up through ClassLoaderUtils relative to the MailTemplateManager
      // interface's class.
      resource = ClassLoaderUtils.getResourceAsStream(resourceName, MailTemplateManager.class);

      if (resource == null) {
        // 2. Try <issuetype.id>.vm
        resourceName = baseResourceName + "." + issue.getIssueType().getId() + ".vm";
        resource = ClassLoaderUtils.getResourceAsStream(resourceName, MailTemplateManager.class);

        // 3. Try <project.key>.vm
        if (resource == null) {
          resourceName = baseResourceName + "." + issue.getProjectObject().getKey() + ".vm";
          resource = ClassLoaderUtils.getResourceAsStream(resourceName, MailTemplateManager.class);

          // 4. Try the base name with .vm
          if (resource == null) {
            resourceName = baseResourceName + ".vm";
            resource = ClassLoaderUtils.getResourceAsStream(resourceName, MailTemplateManager.class);
          }
        }
      }

      if (resource == null) {
        // The message names the issue key rather than the base resource name, though all four
        // names were tried.
        throw new RuntimeException("Template not found for issue:" + issue.getKey());
      } else {
        return resource;
      }
    }
  }

  private static InputStream resolveTemplate(String baseResourceName) throws RuntimeException {
    String resourceName;
    InputStream resource;

    resourceName = baseResourceName + ".vm";
    // Only one name is tried; a missing file is reported by throwing, never by returning null.
    resource = ClassLoaderUtils.getResourceAsStream(resourceName, MailTemplateManager.class);

    if (resource == null)
      throw new RuntimeException("Template not found:" + baseResourceName);
    else
      return resource;
  }

  /**
   * Builds the parameters used when rendering a notification email for an issue event.
   *
   * @param emailDefinition
   * @return a map of fields that must be populated into the mail template
   */
  private Map<String, Object> getTemplateParamsForNotificationEmail(EmailDefinition emailDefinition) {
    // Order of the puts and putAll calls below matters, because later maps replace earlier keys;
    // for example getWorkLogParams puts its own context, which replaces the context set to this
    // manager whenever the event has a worklog.
    Map<String, Object> templateParams = Maps.newHashMap();
    templateParams.put("templateSupport", templateSupport);

    templateParams.put("datetimeformatter", dateTimeFormatterFactory.formatter());
    templateParams.put("attachmentsManager", new MailAttachmentsManagerImpl(applicationProperties, avatarService, userManager, avatarManager, emailDefinition));
    templateParams.put("isJIRA61OrLater", appVersionManager.isJira61OrLater());
    LookAndFeelBean landf = LookAndFeelBean.getInstance(applicationProperties);

    templateParams.put("lfbean", landf);

    final String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);

    templateParams.put("baseurl", baseUrl);
    templateParams.put("baseUrl", baseUrl);
    templateParams.put("currentTimestamp", new Date());
    String jiraLogo = landf.getLogoUrl();

    if (jiraLogo != null && !jiraLogo.startsWith("http://") && !jiraLogo.startsWith("https://")) {
        jiraLogo = webResourceUrlProvider.getStaticResourcePrefix(UrlMode.ABSOLUTE) + jiraLogo;
    }

    templateParams.put("jiraLogoUrl", jiraLogo);
    // Gives templates access to this manager's public helpers such as getEventTypeName and
    // getTimeLogged, unless getWorkLogParams replaces the key later.
    templateParams.put("context", this);

    TemplateIssue ti = enhancedTemplateIssueFactory.createTemplateIssue(emailDefinition.getIssueObject());
    templateParams.put("issue", ti);
    // Calls getParams on the issue event directly, so this method needs a non-null event; the
    // getOriginalCommentParams and getWorkLogParams calls below read the same params map.
    templateParams.put("params", emailDefinition.getIssueEvent().getParams());

    TemplateUser templateUser = new TemplateUser(jiraAuthenticationContext.getLoggedInUser(), avatarService);

    templateParams.put("remoteUser", templateUser);

    templateParams.put("currentUser", templateUser);
    templateParams.put("currentUserInfo", new UserInfo(jiraAuthenticationContext.getLoggedInUser(), emailDefinition.getIssueObject().getProjectObject()));
    templateParams.putAll(getUtilParams());
    // Adds the same attachments list already put by getIssueMailContextParams for event mails.
    templateParams.putAll(getAttachmentParams(emailDefinition.getIssueObject()));
    // getCommentParams returns an empty map when the event has no comment, so this putAll then
    // leaves any comment keys from the definition in place.
    templateParams.putAll(getCommentParams(emailDefinition.getIssueEvent().getComment(), emailDefinition.getIssueObject()));
    templateParams.putAll(getOriginalCommentParams(emailDefinition.getIssueEvent(), emailDefinition.getIssueObject()));
    // Worklog visibility keys reuse the names roleVisibilityLevel and groupVisibilityLevel, and
    // since this putAll comes after the comment params, a worklog's values replace a comment's.
    templateParams.putAll(getWorkLogParams(emailDefinition.getIssueEvent()));
    // With a change log present this puts the same changelog and changelogauthor keys that
    // getIssueMailContextParams already set.
    templateParams.putAll(getChangeLogParams(emailDefinition.getIssueEvent()));
    templateParams.putAll(getDiffParams());
    templateParams.put("security", emailDefinition.getIssueObject().getSecurityLevel());

    templateParams.put("rendererManager", rendererManager);

    return templateParams;
  }

  private Map<String, Object> getDiffParams() {
    Map<String, Object> params = new HashMap<String, Object>();
    // Builds DiffUtils from the looked-up renderer without the null check used in
    // addTemplateConstants.
    params.put("diffutils", new DiffUtils(diffViewRenderer));
    return params;
  }

  private Map<String, Object> getOriginalCommentParams(IssueEvent issueEvent, Issue issue) {
    Map<String, Object> originalCommentParams = new HashMap<String, Object>();

    // The previous version of an edited comment, read from the event parameters; when absent the
    // returned map is empty.
    Comment originalComment = (Comment) issueEvent.getParams().get("originalcomment");

    if (originalComment != null) {
      try {
        FieldLayoutItem fieldLayoutItem = fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issue.getIssueType().getId()).getFieldLayoutItem("comment");
        String rendererType = null;

        if (fieldLayoutItem != null) {
          rendererType = fieldLayoutItem.getRendererType();
        }

        // Rendered with the comment field's renderer for the issue's project and type, falling
        // back to plain text with linked issue keys if that throws.
        originalCommentParams.put("originalhtmlComment", rendererManager.getRenderedContent(rendererType, originalComment.getBody(), issue.getIssueRenderContext()));
      } catch (Exception e) {
        originalCommentParams.put("originalhtmlComment", JiraKeyUtils.linkBugKeys(originalComment.getBody()));
      }

      originalCommentParams.put("originalcomment", originalComment);
      final ApplicationUser author = originalComment.getAuthorApplicationUser();
      // Put first for every author and then replaced by an AnonymousUser when the author is null,
      // so the key always holds a non-null user object.
      originalCommentParams.put("originalcommentauthor", new UserWithKey(author));
      if (author == null) {
        originalCommentParams.put("originalcommentauthor", new AnonymousUser());
      }
      // A group level takes precedence: the role name is added only when there is no group, and
      // with neither set no visibility key is added.
      if (originalComment.getGroupLevel() == null) {

        final ProjectRole role = originalComment.getRoleLevel();
        if (role != null) {
          originalCommentParams.put("originalroleVisibilityLevel", role.getName());
        }

      } else {
        originalCommentParams.put("originalgroupVisibilityLevel", originalComment.getGroupLevel());
      }
    }

    return originalCommentParams;
  }

  /**
   * Public so other callers can obtain the same small helper set; padSize here is autoboxed 20,
   * matching the constant map.
   */
  public Map<String, Object> getUtilParams() {
    Map<String, Object> utilParams = new HashMap<String, Object>();

    utilParams.put("stringUtils", new StringUtils());
    utilParams.put("padSize", 20);

    utilParams.put("timeSpentFieldId", "timespent");

    return utilParams;
  }

  public Map<String, Object> getAttachmentParams(Issue issue) {
    Map<String, Object> attachmentParams = new HashMap<String, Object>();
    // Attachments are taken from the issue passed in, not from the email definition.
    attachmentParams.put("attachments", issue.getAttachments());

    return attachmentParams;
  }

  private Map<String, Object> getCommentParams(Comment comment, Issue issue) {
    Map<String, Object> commentParams = new HashMap<String, Object>();
    if (comment != null) {
      try {
        FieldLayoutItem fieldLayoutItem = fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issue.getIssueType().getId()).getFieldLayoutItem("comment");
        String rendererType = null;

        if (fieldLayoutItem != null) {
          rendererType = fieldLayoutItem.getRendererType();
        }

        commentParams.put("htmlComment", rendererManager.getRenderedContent(rendererType, comment.getBody(), issue.getIssueRenderContext()));
      } catch (Exception e) {
        commentParams.put("htmlComment", JiraKeyUtils.linkBugKeys(comment.getBody()));
      }

      commentParams.put("comment", comment);
      // Uses the author of the latest update rather than the original creator, so an edited
      // comment shows the editor.
      final ApplicationUser updateAuthor = comment.getUpdateAuthorApplicationUser();
      commentParams.put("commentauthor", new UserWithKey(updateAuthor));
      // Replaces the UserWithKey put just above, so templates get an AnonymousUser instead of a
      // wrapper around null.
      if (updateAuthor == null) {
        commentParams.put("commentauthor", new AnonymousUser());
      }

      // Same rule as for the original comment: a group level wins and a role name is used only
      // without one.
      if (comment.getGroupLevel() == null) {
        final ProjectRole role = comment.getRoleLevel();
        if (role != null) {
          commentParams.put("roleVisibilityLevel", role.getName());
        }
      } else {
        commentParams.put("groupVisibilityLevel", comment.getGroupLevel());
      }

    }

    return commentParams;
  }

  private Map<String, Object> getWorkLogParams(final IssueEvent issueEvent) {
    Map<String, Object> workLogParams = new HashMap<String, Object>();

    Worklog worklog = issueEvent.getWorklog();

    if (worklog != null) {
      workLogParams.put("worklog", worklog);
      // The worklog context reuses the context key, replacing the manager reference that the
      // notification map puts earlier.
      workLogParams.put("context", new WorklogContext(issueEvent, jiraDurationUtils));

      String worklogComment = worklog.getComment();

      if (worklogComment != null) {
        // Always rendered with the wiki renderer key, regardless of the comment field's configured
        // renderer.
        String worklogCommentHtml = rendererManager.getRenderedContent("atlassian-wiki-renderer", worklogComment, issueEvent.getIssue().getIssueRenderContext());
        workLogParams.put("worklogCommentHtml", worklogCommentHtml);
      }

      if (worklog.getGroupLevel() == null) {
        final ProjectRole role = worklog.getRoleLevel();
        if (role != null) {
          workLogParams.put("roleVisibilityLevel", role.getName());
        }
      } else {
        workLogParams.put("groupVisibilityLevel", worklog.getGroupLevel());
      }

      Worklog originalWorklog = (Worklog) issueEvent.getParams().get("originalworklog");

      // The updated flags below are added only when true, so templates test for a missing key
      // rather than a false value.
      if (originalWorklog != null) {
        if (originalWorklog.getGroupLevel() == null) {
          final ProjectRole role = originalWorklog.getRoleLevel();
          if (role != null) {
            workLogParams.put("originalroleVisibilityLevel", role.getName());
          }
        } else {
          workLogParams.put("originalgroupVisibilityLevel", originalWorklog.getGroupLevel());
        }

        // Both worklogs' time spent and start date are dereferenced here, so these values must be
        // non-null when an original worklog is present.
        if (!worklog.getTimeSpent().equals(originalWorklog.getTimeSpent())) {
          workLogParams.put("timeSpentUpdated", Boolean.TRUE);
        }

        if (!worklog.getStartDate().equals(originalWorklog.getStartDate())) {
          workLogParams.put("startDateUpdated", Boolean.TRUE);
        }

        // StringUtils.equals treats two null comments as equal, so removing an already empty
        // comment sets no flag.
        if (!StringUtils.equals(originalWorklog.getComment(), worklog.getComment())) {
          workLogParams.put("commentUpdated", Boolean.TRUE);
        }

        if (worklogVisibilityUpdated(originalWorklog, worklog)) {
          workLogParams.put("visibilityUpdated", Boolean.TRUE);
        }

        // The original worklog is exposed only when the event supplied one.
        workLogParams.put("originalworklog", originalWorklog);
      }
    }

    return workLogParams;
  }

  private boolean worklogVisibilityUpdated(final Worklog originalWorklog, final Worklog worklog) {
    // compare both visibilities in the same string format via CommentVisibility.getCommentLevelFromLevels
    final String originalVisibility = CommentVisibility.getCommentLevelFromLevels(originalWorklog.getGroupLevel(), originalWorklog.getRoleLevelId());
    final String newVisibility = CommentVisibility.getCommentLevelFromLevels(worklog.getGroupLevel(), worklog.getRoleLevelId());
    return !StringUtils.equals(originalVisibility, newVisibility);
  }

  public String getCommentTimeLogged(I18nHelper i18n, IssueEvent issueEvent) {
    Worklog worklog = issueEvent.getWorklog();
    // Returns null when the event has no worklog.
    return getTimeLogged(worklog, i18n);
  }

  public String getTimeLogged(final Worklog worklog, I18nHelper i18n) {
    // Null when there is no worklog or no time spent; otherwise the duration is formatted in the
    // locale of the given i18n helper.
    if (worklog != null && worklog.getTimeSpent() != null) {
      return jiraDurationUtils.getFormattedDuration(worklog.getTimeSpent(), i18n.getLocale());
    }

    return null;
  }

  public String getEventTypeName(I18nHelper i18n, IssueEvent issueEvent) {
    try {
      EventType eventType = eventTypeManager.getEventType(issueEvent.getEventTypeId());
      // For an event whose name key is k, the translation of "email." plus k is looked up; when
      // the helper returns the key itself, no translation exists and the event type's plain name
      // is used instead.
      String emailEventKey = "email." + eventType.getNameKey();
      String i18nValue = i18n.getText(emailEventKey);
      if (!emailEventKey.equals(i18nValue)) {
        return i18nValue;
      } else {
        return eventType.getName();
      }
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from the lookup yields null, so templates must handle a
      // missing event name.
      return null;
    }
  }

  public Map<String, Object> getChangeLogParams(IssueEvent issueEvent) {
    Map<String, Object> commentParams = new HashMap<String, Object>();

    GenericValue changelog = issueEvent.getChangeLog();
    if (changelog != null) {
      commentParams.put("changelog", changelog);
      // The author field may hold a user name or a user key; findUserOrDefault tries both before
      // falling back to an anonymous user.
      final ApplicationUser changeLogAuthor = findUserOrDefault(changelog.getString("author"), new AnonymousUser());
      commentParams.put("changelogauthor", new UserWithKey(changeLogAuthor));
    }

    return commentParams;
  }

  private ApplicationUser findUserOrDefault(final String userNameOrKey, final ApplicationUser defaultUser) {
    ApplicationUser user = null;
    // A null name skips both lookups and goes straight to the default; name lookup is tried before
    // key lookup, so a string matching one user's name and another's key resolves to the name
    // match.
    if (userNameOrKey != null) {
      user = userManager.getUserByName(userNameOrKey);
      if (user == null) {
        user = userManager.getUserByKey(userNameOrKey);
      }
    }

    if (user == null) {
      user = defaultUser;
    }

    return user;
  }

  @Override
  public String buildEmailSubject(EmailDefinition def, Template template) throws Exception {
    String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
    // The whole mail parameter map is built just to render the subject, so subject patterns can
    // use any key the body can, including mailSubject.
    Map contextParams = getIssueMailContextParams(def.getIssueObject(), def.getRemoteUser(), def);
    // Without a template the localized issuemail.subject text is used; an empty result from either
    // source falls back to the built-in pattern on the next line.
    String subjectTemplate = template == null ? def.getI18n().getText("issuemail.subject") : template.getSubject();
    subjectTemplate = StringUtils.isEmpty(subjectTemplate) ? getSubjectTemplate() : subjectTemplate;
    return templateRenderer.renderTextContent(subjectTemplate, baseUrl, contextParams);
  }

}
