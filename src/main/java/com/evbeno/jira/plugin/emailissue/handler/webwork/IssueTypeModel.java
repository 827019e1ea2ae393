/*
 * An OptionModel subtype with a no-argument constructor and one that passes the name and id to the
 * parent.
 */
package com.evbeno.jira.plugin.emailissue.handler.webwork;

public class IssueTypeModel extends OptionModel {
    public IssueTypeModel() {}

    public IssueTypeModel(String name, String id) {
        super(name, id);
    }
}
