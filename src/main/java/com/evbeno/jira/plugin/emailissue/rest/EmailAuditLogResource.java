/*
 * Returns the stored body of one email audit record, with scripts stripped by StringUtil, when the
 * Authorizer's decision for the current request is valid. An invalid decision gives 401. A null or
 * unknown ID gives 500, with the exception message as the response body.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.StringUtil;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/auditlog")
public class EmailAuditLogResource {

    private Authorizer authorizer;

    private final AuditLogDao auditLogDao;

    public EmailAuditLogResource(Authorizer authorizer, AuditLogDao auditLogDao) {
        this.authorizer = authorizer;
        this.auditLogDao = auditLogDao;
    }

    @Path("/body/{emailId}")
    @GET
    @AnonymousAllowed
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response getEmailBody(@PathParam("emailId") Long emailId) {

        try {
            if (authorizer.authorize().isValid()) {
                // A null emailId skips the lookup and takes the not-found path.
                AuditLogEntry ale = (emailId==null)? null : auditLogDao.getById(emailId);
                if (ale!=null) {
                    // Only the email body is sent, and it passes through removeScripts first.
                    return Response.ok(
                            StringUtil.removeScripts(ale.getEmailBody())).cacheControl(CacheControls.NO_CACHE).build();
                }
                else {
                    // This NotFoundException falls into the general catch, so a missing record
                    // yields 500 with this message as the body, not 404.
                    throw new NotFoundException("Audit Log Entry Not found for ID");
                }
            }
            else {
                return Response.status(Response.Status.UNAUTHORIZED)
                        .cacheControl(CacheControls.NO_CACHE).build();
            }
        }
        catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage())
                    .cacheControl(CacheControls.NO_CACHE).build();

        }
    }
}
