/*
 * Serves GET /auth/policy, which returns the Authorizer's decision for the current request wrapped
 * in a PolicyRepresentation as JSON or XML. Caching is disabled so that each request reflects the
 * current caller.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/auth")
public class AuthResource {

    private Authorizer authorizer;

    public AuthResource(Authorizer authorizer) {
        this.authorizer = authorizer;
    }

    @Path("/policy")
    @GET
    @AnonymousAllowed
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response getPolicy() {
        return Response.ok(new PolicyRepresentation(authorizer.authorize()))
                .cacheControl(CacheControls.NO_CACHE).build();
    }
}
