/*
 * JAXB/JSON bean under the root element "message" that copies the valid and bulkEmailDisabled
 * flags from an Authorizer.Policy. FIELD access serializes the two fields directly, and the empty
 * constructor lets the binding framework create instances.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "message")
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyRepresentation {
	
	private boolean valid;
	private boolean bulkEmailDisabled;
	
	public PolicyRepresentation() {
	}

	/**
	 * Takes a snapshot of both flags; later changes to the policy are not reflected here.
	 */
	public PolicyRepresentation(Authorizer.Policy p) {
		this.valid = p.isValid();
		this.bulkEmailDisabled = p.isBulkEmailDisabled();
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isBulkEmailDisabled() {
		return bulkEmailDisabled;
	}

	public void setBulkEmailDisabled(boolean bulkEmailDisabled) {
		this.bulkEmailDisabled = bulkEmailDisabled;
	}
	
	

}
