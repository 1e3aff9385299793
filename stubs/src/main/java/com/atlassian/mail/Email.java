// Stand-in for the Confluence host API: an e-mail message to send.
package com.atlassian.mail;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.mail.internet.MimeMultipart;

public class Email {
    private final String to;
    private final String cc;
    private final String bcc;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String from;
    private String fromName;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private String encoding = "UTF-8";
    private MimeMultipart multipart;

    public Email(String to, String cc, String bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        headers.put("Auto-Submitted", "auto-generated");
        headers.put("Precedence", "bulk");
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Setters here return nothing, whereas atlassian-mail's Email returns the message from its
     * setters so calls can be chained.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public MimeMultipart getMultipart() {
        return multipart;
    }

    public void setMultipart(MimeMultipart multipart) {
        this.multipart = multipart;
    }
}
