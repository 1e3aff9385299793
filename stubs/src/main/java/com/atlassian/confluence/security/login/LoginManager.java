// Stand-in for the Confluence host API: login service (no member is called).
package com.atlassian.confluence.security.login;

public class LoginManager {
}
