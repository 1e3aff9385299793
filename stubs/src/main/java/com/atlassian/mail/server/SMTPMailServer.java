// Stand-in for the Confluence host API: an SMTP server that writes each message as an .eml file into the outbox folder
// (setting "confluence.mail.outbox", default target/outbox).
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.Message.RecipientType;

public class SMTPMailServer {
    private final String name;

    public SMTPMailServer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the host's SMTP server, this opens no network connection and uses no host, port or
     * login; a failure to build or write the file comes back as MailException.
     */
    public void send(Email email) throws MailException {
        File outbox = new File(System.getProperty("confluence.mail.outbox", "target/outbox"));
        File file = new File(outbox, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".eml");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            for (Map.Entry<String, String> header : email.getHeaders().entrySet()) {
                message.setHeader(header.getKey(), header.getValue());
            }
            if (email.getFrom() != null) {
                message.setFrom(new InternetAddress(email.getFrom(), email.getFromName(), email.getEncoding()));
            }
            message.setRecipients(RecipientType.TO, InternetAddress.parse(email.getTo()));
            if (email.getCc() != null) {
                message.setRecipients(RecipientType.CC, InternetAddress.parse(email.getCc()));
            }
            if (email.getBcc() != null) {
                message.setRecipients(RecipientType.BCC, InternetAddress.parse(email.getBcc()));
            }
            message.setSubject(email.getSubject(), email.getEncoding());
            String contentType = email.getMimeType() + "; charset=" + email.getEncoding();
            if (email.getMultipart() != null) {
                // The body goes first, then the caller's parts (attachments).
                MimeMultipart content = new MimeMultipart();
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setContent(email.getBody(), contentType);
                content.addBodyPart(bodyPart);
                for (int i = 0; i < email.getMultipart().getCount(); i++) {
                    content.addBodyPart(email.getMultipart().getBodyPart(i));
                }
                message.setContent(content);
            } else {
                message.setContent(email.getBody(), contentType);
            }
            message.saveChanges();
            outbox.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                message.writeTo(out);
            }
        } catch (MessagingException | IOException e) {
            throw new MailException("Could not write " + file + ": " + e.getMessage(), e);
        }
    }
}
