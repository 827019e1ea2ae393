package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.velocity.DefaultVelocityManager;

/**
 * Velocity manager using the default implementation unchanged.
 */
public class VelocityManagerImpl extends DefaultVelocityManager
{

}
