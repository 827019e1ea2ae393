/*
 * Declares the lookup and persistence operations for email configurations: one global
 * configuration, any number of others that can be listed, edited or deleted, and a per-issue
 * resolution step.
 */
package com.evbeno.jira.plugin.emailissue.config;

import com.atlassian.jira.issue.Issue;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import java.util.List;

public interface ConfigurationManager {
    public Configuration getGlobalConfiguration();
    public void updateGlobalConfiguration(Configuration conf);
    
    public Configuration getConfiguration(long ID);
    public void deleteConfiguration(Configuration conf);
    public void updateConfiguration(Configuration conf);
    public List<Configuration> getAllNonGlobalConfigurations();
    public Configuration newConfiguration();    
    
    /**
     * Picks the configuration that applies to the given issue, which may be the global one.
     */
    public Configuration resolveConfiguration(Issue issue);
}
