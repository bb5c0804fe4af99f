package com.evteza.hellokid.utils.email;

import java.util.Properties;

/**
 * What one mail needs: the SMTP server, the sender's account and the message.
 */
public class MailInfo {
    private String mailServerHost;
    private String mailServerPort = "465";
    private boolean validate = false;
    private String userName;
    private String password;
    private String fromAddress;
    private String toAddress;
    private String subject;
    private String content;

    /**
     * The session properties: SMTP over SSL. The system properties mail.smtp.host and
     * mail.smtp.port, where set, point the mail at another server than the one named here (a local
     * one in runs and tests); other mail.* system properties apply where none is set here.
     */
    public Properties getProperties() {
        Properties p = new Properties(System.getProperties());
        p.put("mail.smtp.host", System.getProperty("mail.smtp.host", mailServerHost));
        p.put("mail.smtp.port", System.getProperty("mail.smtp.port", mailServerPort));
        p.put("mail.smtp.auth", validate ? "true" : "false");
        p.put("mail.smtp.ssl.enable", "true");
        return p;
    }

    public String getMailServerHost() {
        return mailServerHost;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    public String getMailServerPort() {
        return mailServerPort;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
