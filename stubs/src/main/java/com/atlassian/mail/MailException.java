// Stand-in for the Confluence host API: failure to send an e-mail.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
