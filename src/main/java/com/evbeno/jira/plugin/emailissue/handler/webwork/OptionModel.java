package com.evbeno.jira.plugin.emailissue.handler.webwork;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A choice of a select list: the name shown and the id submitted.
 */
@XmlRootElement
public class OptionModel {
    @XmlElement
    private String name;

    @XmlElement
    private String id;

    public OptionModel() {}

    public OptionModel(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
