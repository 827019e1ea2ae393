/*
 * Serves one comment of an issue as a CommentModel to a signed-in user, with dates formatted in
 * complete style and the default locale. Browse permission on the issue is checked first. The
 * comment is then looked up only among those getCommentsForUser returns for that user, so a
 * comment the user cannot see is treated like a missing one. Outcomes map to 401 when no user is
 * signed in, 404 for a missing or unbrowsable issue or comment, and 500 for anything else; none of
 * these responses is cached.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/comment")
public class CommentResource {

    private CommentManager commentManager;

    private IssueManager issueManager;

    private JiraAuthenticationContext authenticationContext;

    private DateTimeFormatterFactory dateTimeFormatterFactory;

    public CommentResource(CommentManager commentManager, IssueManager issueManager, JiraAuthenticationContext authenticationContext, DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.commentManager = commentManager;
        this.issueManager = issueManager;
        this.authenticationContext = authenticationContext;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
    }

    @Path("/{issueId}/{commentId}")
    @GET
    public Response getCommentSource(@PathParam("issueId") Long issueId, @PathParam("commentId") Long commentId) {
        try {
            ApplicationUser user = authenticationContext.getLoggedInUser();

            if (user==null) {
                return Response.status(Response.Status.UNAUTHORIZED)
                        .cacheControl(CacheControls.NO_CACHE).build();
            }

            Issue issue = issueManager.getIssueObject(issueId);

            // A missing issue and a lack of browse permission both lead to 404, so the response
            // does not show whether the issue exists.
            if (issue==null || !ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
                throw new NotFoundException("Issue not found for ID: " + issueId);
            }


            // Searching the user-filtered list, rather than fetching the comment by ID, keeps
            // comment visibility rules in force. The cost grows with the number of comments on the
            // issue.
            Comment comment = selectComment(commentManager.getCommentsForUser(issue, user), commentId);

            if (comment==null) {
                throw new NotFoundException("Comment not found for ID: " + commentId);
            }

            CommentModel commentModel = new CommentModel(comment, dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.COMPLETE).withDefaultLocale());
            return Response.ok(commentModel)
                    .cacheControl(CacheControls.NO_CACHE).build();

        }
        catch (NotFoundException e) {
            // NotFoundException is caught before the general catch, so these cases map to 404
            // rather than 500.
            return Response.status(Response.Status.NOT_FOUND)
                    .cacheControl(CacheControls.NO_CACHE).build();
        }
        catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .cacheControl(CacheControls.NO_CACHE).build();
        }
    }

    /**
     * Scans the comments linearly and returns null when none matches or the collection is empty.
     * Long.equals compares values, so boxed IDs match correctly whatever their size.
     */
    private Comment selectComment(Collection<Comment> comments, Long commentId) {
        for (Comment c : comments) {
            if (c.getId().equals(commentId)) {
                return c;
            }
        }
        return null;
    }

}
