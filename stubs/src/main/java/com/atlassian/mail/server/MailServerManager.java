// Stand-in for the Confluence host API: the host's SMTP servers (one default server writing to the outbox).
package com.atlassian.mail.server;

import java.util.List;

public class MailServerManager {
    private final SMTPMailServer defaultServer = new SMTPMailServer("Default SMTP Server");

    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultServer;
    }

    public List<SMTPMailServer> getSmtpMailServers() {
        return List.of(defaultServer);
    }
}
