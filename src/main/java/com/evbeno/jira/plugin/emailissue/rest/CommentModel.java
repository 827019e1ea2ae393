/*
 * Copies a Jira comment into a flat bean that JAXB can serialise. The constructor reads each value
 * once and keeps no link to the comment. With FIELD access JAXB binds the private fields directly,
 * so the getters and setters are only for Java callers.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One comment as the comment resource returns it: its id, raw body (the source, not rendered),
 * author and creation time formatted for the user. A comment without an author has null author
 * fields.
 */
@XmlRootElement(name = "comment")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommentModel {

    private Long id;
    private String body;
    private String authorKey;
    private String authorDisplayName;
    private String created;

    /**
     * JAXB needs this no-argument constructor to create instances when it unmarshals.
     */
    public CommentModel() {
    }

    public CommentModel(Comment comment, DateTimeFormatter dateTimeFormatter) {
        this.id = comment.getId();
        this.body = comment.getBody();
        ApplicationUser author = comment.getAuthorApplicationUser();
        // The key is the user's stable key, which is not necessarily the username.
        this.authorKey = author == null ? null : author.getKey();
        this.authorDisplayName = author == null ? null : author.getDisplayName();
        // A missing creation date gives null and the formatter is not called. How the text looks
        // depends entirely on the formatter the caller passes in.
        this.created = comment.getCreated() == null ? null : dateTimeFormatter.format(comment.getCreated());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public void setAuthorKey(String authorKey) {
        this.authorKey = authorKey;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
