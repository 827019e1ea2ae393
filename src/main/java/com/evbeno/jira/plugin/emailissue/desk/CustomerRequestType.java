package com.evbeno.jira.plugin.emailissue.desk;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request type of a Service Desk customer portal. The key is the value the request type field
 * takes ("portal key/request type key"), the name is what customers see. Sent as JSON by the
 * service desk REST resource.
 */
@XmlRootElement(name = "requestType")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomerRequestType {

	private String key;
	private String name;

	public CustomerRequestType() {
	}

	public CustomerRequestType(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "CustomerRequestType[key=" + key + ", name=" + name + "]";
	}
}
