// Stand-in for the Confluence host API: download gatekeeper. addKey grants a user a /download/ path; this host
// shows no long-running task status and serves no such path, so the grant is not kept.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public class GateKeeper {
    public void addKey(String path, User user) {
    }
}
