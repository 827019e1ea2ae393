/*
 * Checks JQL syntax for the UI through GET /validate/jql and answers in plain text. It parses the
 * query as the logged-in user. The body is "true" when the query is blank or parses cleanly;
 * otherwise it is the string form of the error message collection.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/validate")
public class ValidationResource {

    private final SearchService searchService;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    public ValidationResource(SearchService searchService, JiraAuthenticationContext jiraAuthenticationContext) {
        this.searchService = searchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }
    
    @Path("/jql")
    @Produces(MediaType.TEXT_PLAIN)
    @GET
    public Response validateJQL(@QueryParam("jql") String jql) {
        // A blank or missing jql is not parsed and falls through to the "true" response.
        if (StringUtils.isNotBlank(jql)) {
            SearchService.ParseResult pr = searchService.parseQuery(jiraAuthenticationContext.getLoggedInUser(), jql);
            if (pr.getErrors().hasAnyErrors()) {
                // Errors are still sent with status 200, so callers must check whether the body
                // equals "true" instead of relying on the status code.
                return Response.ok(pr.getErrors().getErrorMessages().toString()).cacheControl(CacheControls.NO_CACHE).build();
            }
        }
        return Response.ok(Boolean.TRUE.toString()).cacheControl(CacheControls.NO_CACHE).build();
    }
}
