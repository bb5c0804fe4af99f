/*
 * Builds a MIME message from a MailInfo and sends it synchronously through JavaMail's Transport.
 * Both public send methods start from createMessage. It opens a new Session from the MailInfo
 * properties, adds a password Authenticator only when isValidate() is true, and fills in sender,
 * one TO recipient, subject and send date. The caller then sets either a plain text body or a
 * multipart made of a UTF-8 text part followed by one part per file. Failures are logged under TAG
 * and turned into a false result instead of being thrown.
 */
package com.evteza.hellokid.utils.email;

import android.util.Log;

import java.io.File;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends a MailInfo over SMTP, as plain text or with files attached. Blocking: call it off the main
 * thread. Both return false when the mail could not be sent.
 */
public class MailSender {
    private static final String TAG = "MailSender";

    /**
     * Only MessagingException is caught here, so a runtime exception from the MailInfo getters
     * escapes to the caller instead of becoming false.
     */
    public boolean sendTextMail(MailInfo mailInfo) {
        try {
            Message message = createMessage(mailInfo);
            message.setText(mailInfo.getContent());
            Transport.send(message);
            return true;
        } catch (MessagingException e) {
            Log.e(TAG, "sendTextMail: ", e);
        }
        return false;
    }

    /**
     * files may be null or empty, and then the multipart holds only the text part. The broad catch
     * also covers the UnsupportedEncodingException that MimeUtility.encodeText declares.
     */
    public boolean sendFileMail(MailInfo mailInfo, File... files) {
        try {
            Message message = createMessage(mailInfo);
            Multipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            // The text part is added first and its charset is fixed to UTF-8, whereas sendTextMail
            // leaves the charset to JavaMail.
            text.setText(mailInfo.getContent(), "UTF-8");
            multipart.addBodyPart(text);
            if (files != null) {
                for (File file : files) {
                    MimeBodyPart attachment = new MimeBodyPart();
                    // FileDataSource reads the file only when the message is written out during
                    // Transport.send, so a missing file fails there and the method returns false.
                    attachment.setDataHandler(new DataHandler(new FileDataSource(file)));
                    // encodeText turns a non-ASCII file name into an RFC 2047 encoded word, so the
                    // header stays ASCII; a plain ASCII name comes back unchanged.
                    attachment.setFileName(MimeUtility.encodeText(file.getName()));
                    multipart.addBodyPart(attachment);
                }
            }
            message.setContent(multipart);
            Transport.send(message);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "sendFileMail: ", e);
        }
        return false;
    }

    /**
     * Session.getInstance, not getDefaultInstance, so each message gets a session built from this
     * MailInfo's current properties and credentials.
     */
    private Message createMessage(MailInfo mailInfo) throws MessagingException {
        Authenticator authenticator = null;
        // Without validation the authenticator stays null and the session sends without logging
        // in.
        if (mailInfo.isValidate()) {
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // The credentials are read when the transport asks for them during
                    // Transport.send, not when the message is built.
                    return new PasswordAuthentication(mailInfo.getUserName(), mailInfo.getPassword());
                }
            };
        }
        Session session = Session.getInstance(mailInfo.getProperties(), authenticator);
        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(mailInfo.getFromAddress()));
        // A malformed address makes the InternetAddress constructor throw AddressException, a
        // MessagingException, so both senders return false.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(mailInfo.getToAddress()));
        message.setSubject(mailInfo.getSubject());
        message.setSentDate(new Date());
        return message;
    }
}
