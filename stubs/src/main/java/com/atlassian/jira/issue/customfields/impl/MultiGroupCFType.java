/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.crowd.embedded.api.Group;

/**
 * A multi group picker. The plug-in only tells field types apart by this class.
 */
public class MultiGroupCFType extends AbstractMultiCFType<Group> {
}
