/*
 * Gathers error message strings into a JAXB root element for serialization. The static factories
 * start from an empty model and append the given messages through addErrorMessages.
 */
package com.evbeno.jira.plugin.emailissue.handler.webwork;

import com.atlassian.jira.util.dbc.Assertions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorModel {
    @XmlElement
    private Collection<String> errorMessages = Lists.newArrayList();

    public ErrorModel addErrorMessages(final Collection<String> errors) {
        // A null collection is rejected by Assertions.notNull before anything is added. Returning
        // this lets the factories chain the call.
        errorMessages.addAll(Assertions.notNull(errors));
        return this;
    }

    public static ErrorModel of(final Collection<String> messages) {
        return new ErrorModel().addErrorMessages(messages);
    }

    public static ErrorModel of(final String... messages) {
        return of(Arrays.asList(messages));
    }
}
