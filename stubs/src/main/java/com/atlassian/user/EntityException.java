// Stand-in for the Confluence host API: failure of a user-store look-up.
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
