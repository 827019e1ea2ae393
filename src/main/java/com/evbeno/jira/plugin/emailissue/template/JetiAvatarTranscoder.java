package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.avatar.AvatarTagger;

/**
 * Holds the host's avatar tagger for preparing avatar images placed in mails. ImageURIResolver
 * creates one only when the host provides a tagger; it offers no operations yet.
 */
public class JetiAvatarTranscoder {

    private final AvatarTagger avatarTagger;

    public JetiAvatarTranscoder(AvatarTagger avatarTagger) {
        this.avatarTagger = avatarTagger;
    }
}
