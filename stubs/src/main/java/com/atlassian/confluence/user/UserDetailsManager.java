// Stand-in for the Confluence host API: user details service (no member is called).
package com.atlassian.confluence.user;

public class UserDetailsManager {
}
