// Stand-in for the Confluence host API: a user account.
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
