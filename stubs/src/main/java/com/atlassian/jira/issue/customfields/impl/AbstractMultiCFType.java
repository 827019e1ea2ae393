/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import java.util.Collection;

/**
 * Base of the types whose value is a collection of items.
 */
public abstract class AbstractMultiCFType<S> extends AbstractCustomFieldType<Collection<S>, S> {
}
