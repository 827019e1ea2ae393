package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.BulkEditBean;
import com.atlassian.jira.web.component.IssueTableLayoutBean;
import com.atlassian.jira.web.session.SessionPagerFilterManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

/**
 * Base of the bulk email wizard. It keeps the search whose issues are offered in the session, so
 * that every step of the wizard works on the same search: the first request brings it as the
 * "jqlQuery" parameter, later requests find it in the session. It also supplies the columns and
 * layout of the issue tables shown on the wizard's pages. Subclasses keep their own bulk bean.
 */
public abstract class BulkEmailSupport extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Session attribute holding the search of the wizard.
     */
    static final String SEARCH_REQUEST_SESSION_KEY = "jeti.BulkEmailSearchRequest";

    private final transient SearchService searchService;
    private final transient ColumnLayoutManager columnLayoutManager;

    private String reset;
    private String jqlQuery;

    /**
     * The search provider, issue manager and application properties are used by the subclasses
     * themselves.
     */
    public BulkEmailSupport(SearchService searchService, SearchProvider searchProvider, IssueManager issueManager,
                            ApplicationProperties applicationProperties, ColumnLayoutManager columnLayoutManager) {
        this.searchService = searchService;
        this.columnLayoutManager = columnLayoutManager;
    }

    /**
     * "true" asks the wizard to start over with a fresh issue list.
     */
    public String getReset() {
        return reset;
    }

    public void setReset(String reset) {
        this.reset = reset;
    }

    public String getJqlQuery() {
        return jqlQuery;
    }

    /**
     * The query whose issues are to be emailed; it replaces the search kept in the session.
     */
    public void setJqlQuery(String jqlQuery) {
        this.jqlQuery = jqlQuery;
    }

    /**
     * The search of the wizard, or null when there is none (e.g. the session has expired). A
     * jqlQuery given with the request is parsed as the current user and kept in the session; a
     * query that does not parse leaves no search.
     */
    public SearchRequest getSearchRequest() {
        if (StringUtils.isNotBlank(jqlQuery)) {
            final SearchService.ParseResult parseResult = searchService.parseQuery(getLoggedInUser(), jqlQuery);
            if (parseResult.getErrors().hasAnyErrors()) {
                ActionContext.getSession().remove(SEARCH_REQUEST_SESSION_KEY);
            } else {
                ActionContext.getSession().put(SEARCH_REQUEST_SESSION_KEY, new SearchRequest(parseResult.getQuery()));
            }
            // parsed once per request
            jqlQuery = null;
        }
        return (SearchRequest) ActionContext.getSession().get(SEARCH_REQUEST_SESSION_KEY);
    }

    /**
     * Ends the wizard with the given message: the message is shown on Jira's session timeout page,
     * from which the user starts again.
     */
    protected String redirectToStart(String messageKey) {
        ActionContext.getSession().put("jira.session.timeout.message", getText(messageKey));
        return getRedirect("SessionTimeoutMessage.jspa");
    }

    /**
     * The layout of the issue tables: the columns of getColumns.
     */
    public IssueTableLayoutBean getIssueTableLayoutBean() throws Exception {
        return new IssueTableLayoutBean(getColumns());
    }

    /**
     * The pager of the user's issue navigator.
     */
    protected SessionPagerFilterManager getSessionPagerFilterManager() {
        return ComponentAccessor.getComponent(SessionPagerFilterManager.class);
    }

    /**
     * The columns the current user has chosen for issue tables, as a new list that the caller may
     * change.
     */
    public List getColumns() throws Exception {
        return new ArrayList<ColumnLayoutItem>(columnLayoutManager.getColumnLayout(getLoggedInUser()).getColumnLayoutItemsList());
    }

    /**
     * The bean of the current wizard, or null when there is none.
     */
    public abstract BulkEditBean getBulkEditBean();

    public abstract BulkEditBean getRootBulkEditBean();

    /**
     * Drops the bean of the current wizard.
     */
    protected abstract void clearBulkEditBean();
}
