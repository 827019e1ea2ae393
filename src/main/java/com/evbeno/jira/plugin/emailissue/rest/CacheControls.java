/*
 * Holds one shared CacheControl, marked no-store and no-cache, which the REST resources here
 * attach to their responses.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import javax.ws.rs.core.CacheControl;

public class CacheControls extends CacheControl {
    public static final CacheControl NO_CACHE= new CacheControl();
    static {
        NO_CACHE.setNoStore(true);
        NO_CACHE.setNoCache(true);
    }
}
