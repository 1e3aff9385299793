/*
 * Collects the result of sending emails. Each add appends the email's recipient, while the subject
 * and body are overwritten, so they reflect only the last email added.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.mail.Email;

import java.util.ArrayList;
import java.util.List;

public class SendEmailReport {
    private final List<String> recipients = new ArrayList<>();
    private String subject;
    private String body;

    /**
     * Joins the recipients with ", " in the order added. Returns an empty string when there are
     * none.
     */
    public String getRecipients() {
        StringBuilder sb = new StringBuilder();

        for (String recipient : recipients) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(recipient);
        }

        return sb.toString();
    }

    /**
     * Returns the live list, so changes made by the caller change the report.
     */
    public List<String> getRecipientsList() {
        return recipients;
    }

    public int getRecipientsCount() {
        return recipients.size();
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public void add(Email email) {
        this.subject = email.getSubject();
        recipients.add(email.getTo());
        this.body = email.getBody();
    }

    @Override
    public String toString() {
        return "Send email report [subject='" + subject + "', body='" + body + "', recipients=" + getRecipients() + "]";
    }

}
