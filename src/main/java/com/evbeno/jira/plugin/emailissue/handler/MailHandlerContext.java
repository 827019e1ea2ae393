/*
 * Holds AutoReplyParams per thread, so code running later on the same thread can read them without
 * having them passed in.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;

import java.util.Optional;

public class MailHandlerContext {
    private static final ThreadLocal<AutoReplyParams> mailHandlerContext = new ThreadLocal<>();

    public static void setCurrentContext(AutoReplyParams autoReplyParams) {
        mailHandlerContext.set(autoReplyParams);
    }

    /**
     * Empty whenever nothing was set on the calling thread.
     */
    public static Optional<AutoReplyParams> currentContext() {
        Optional<AutoReplyParams> value = Optional.ofNullable(mailHandlerContext.get()) ;
        return  value;
    }
}
