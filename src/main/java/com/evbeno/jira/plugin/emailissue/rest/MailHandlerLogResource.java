/*
 * Handles DELETE requests for a single mail handler log entry by id. The Authorizer policy is
 * checked first: if it is not valid the response is 401. A null id or an id with no stored entry
 * still gets 200, so repeating a delete is harmless. Exceptions become 500 with their message, and
 * every response carries the no-cache header.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLog;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLogDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/mailhandlerlog")
public class MailHandlerLogResource {
	
	private final MailHandlerLogDao mailHandlerLogDao;
	private final Authorizer authorizer;
	
	public MailHandlerLogResource(MailHandlerLogDao mailHandlerLogDao, Authorizer authorizer) {
		this.mailHandlerLogDao = mailHandlerLogDao;
		this.authorizer = authorizer;
	}
	
	@Path("/{mailHandlerLogId}")
	@DELETE
	public Response deleteLogItem(@PathParam("mailHandlerLogId") Long mailHandlerLogId) {
		try {
			if (authorizer.authorize().isValid()) {
				
				// A null path id skips the DAO lookup entirely.
				MailHandlerLog mailHandlerLog = mailHandlerLogId == null ? null : mailHandlerLogDao.getById(mailHandlerLogId);
				if (mailHandlerLog != null) {
					mailHandlerLogDao.delete(mailHandlerLog);
				}
				
		        return Response.ok().cacheControl(CacheControls.NO_CACHE).build();
		        
			} else {
				return Response.status(Status.UNAUTHORIZED).cacheControl(CacheControls.NO_CACHE).build();
			}
		} catch (Exception e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(CacheControls.NO_CACHE).build();
		}
	}

}
