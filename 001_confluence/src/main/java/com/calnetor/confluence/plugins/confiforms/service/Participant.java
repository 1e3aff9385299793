/*
 * Wraps one ConfluenceUser as a participant. create and the package-private constructor do the
 * same thing, and a null user is stored without any check.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.user.ConfluenceUser;

public class Participant {

    private final ConfluenceUser confluenceUser;

    Participant(ConfluenceUser confluenceUser) {
        this.confluenceUser = confluenceUser;
    }

    public static Participant create(ConfluenceUser confluenceUser) {
        return new Participant(confluenceUser);
    }

    public ConfluenceUser getConfluenceUser() {
        return confluenceUser;
    }
}
