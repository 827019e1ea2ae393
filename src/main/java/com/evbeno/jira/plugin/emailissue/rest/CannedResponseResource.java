/*
 * Returns the text of one stored canned response, looked up by ID, to a signed-in user. It can
 * optionally turn newlines into HTML line breaks for an editor. Any failure, including a request
 * with no signed-in user, produces a bare 500 response with no body.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponse;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponseDao;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/response")
public class CannedResponseResource {


    private JiraAuthenticationContext authenticationContext;

    private final CannedResponseDao cannedResponseDao;

    public CannedResponseResource(CannedResponseDao cannedResponseDao, JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
        this.cannedResponseDao = cannedResponseDao;
    }

    @Path("/{responseId}")
    @GET
    public Response getCommentSource(@PathParam("responseId") Long responseId, @QueryParam("jeditor") Boolean jeditor) {
        try {
            if (authenticationContext.getLoggedInUser()==null) {
                // Throwing here sends an anonymous request into the catch block, so it receives
                // 500 rather than 401.
                throw new RuntimeException("User not logged in");
            }

            // An unknown ID produces a 200 response with empty text, not a 404.
            String responseText = "";
            CannedResponse cannedResponse = cannedResponseDao.getById(responseId);
            if (cannedResponse!=null) {
                responseText = cannedResponse.getResponse();
            }
            // Conversion happens only when jeditor is exactly true: "a\nb" becomes "a<br />b". A
            // null or false value leaves the text unchanged.
            responseText = Boolean.TRUE.equals(jeditor)  ? responseText.replaceAll("\n", "<br />") : responseText;
            return Response.ok(responseText)
                    .cacheControl(CacheControls.NO_CACHE).build();

        }
        catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .cacheControl(CacheControls.NO_CACHE).build();
        }
    }
}
