/*
 * Returns, as JSON, the customer request types of a service desk project for a given issue type
 * id. A logged-in user is required. A project that is not a service desk gets 200 with an empty
 * list, and every response is marked no-cache.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.desk.CustomerRequestType;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;

import java.util.Collection;
import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/servicedesk")
public class ServiceDeskResource {
	
    private final JiraAuthenticationContext authenticationContext;
    private final ServiceDeskManager serviceDeskManager;

    
    public ServiceDeskResource(JiraAuthenticationContext authenticationContext, ServiceDeskManager serviceDeskManager) {
        this.authenticationContext = authenticationContext;
        this.serviceDeskManager = serviceDeskManager;
    }
    
	
	@Path("/requesttypes/{projectId}/{issueTypeId}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRequestTypes(@PathParam("projectId") Long projectId, @PathParam("issueTypeId") String issueTypeId) {
		try {

			ApplicationUser user = authenticationContext.getLoggedInUser();
			// This throw is caught below, so an anonymous caller receives 500 with no body rather
			// than 401.
			if (user == null) throw new RuntimeException("User not logged in");
			
			// The empty default is what gets returned for projects that are not service desks.
			Collection<CustomerRequestType> requestTypes = Collections.emptyList();
			if (serviceDeskManager.isServiceDeskProject(projectId)) {
				requestTypes = serviceDeskManager.getCustomerRequestTypes(projectId, issueTypeId);
			}
			return Response.ok(requestTypes).cacheControl(CacheControls.NO_CACHE).build();
		} catch (Exception e) {
			// Unlike the other resources, the error message is not put into the response body.
			return Response.status(Status.INTERNAL_SERVER_ERROR).cacheControl(CacheControls.NO_CACHE).build();
		}
	}

}
