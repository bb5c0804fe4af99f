/*
 * Builds outgoing mail settings from the app's string resources and hands them to MailSender,
 * either on the caller's thread with attachments or on a new thread as plain text. Both paths go
 * through createMail, which fixes the SMTP host and SSL port and reads the sender credentials from
 * resources.
 */
package com.evteza.hellokid.utils.email;

import android.content.res.Resources;

import com.evteza.cloud.campus.R;
import com.evteza.hellokid.MyApplication;

import java.io.File;

public class SendMailUtil {
    /**
     * Blocks the calling thread until sendFileMail returns; files may be empty, since the varargs
     * array is passed on unchanged.
     */
    public static void sendSync(String toAdd, String subject, String content, final File... files) {
        final MailInfo mailInfo = createMail(toAdd, subject, content);
        final MailSender sender = new MailSender();
        sender.sendFileMail(mailInfo, files);
    }

    /**
     * Returns at once; sendTextMail runs on a new unnamed thread, so any outcome or error is never
     * reported back to the caller.
     */
    public static void send(String toAdd, String subject, String content) {
        final MailInfo mailInfo = createMail(toAdd, subject, content);
        final MailSender sender = new MailSender();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sender.sendTextMail(mailInfo);
            }
        }).start();

    }

    /**
     * Needs MyApplication.getInstance() to be ready, because resources are read from it; the
     * sender address reuses the login user-name resource.
     */
    private static MailInfo createMail(String toAdd, String subject, String content) {
        final MailInfo mailInfo = new MailInfo();
        // 账号与密码在设置里（res/values/strings.xml），经SSL端口发送
        Resources settings = MyApplication.getInstance().getResources();
        mailInfo.setMailServerHost("smtp.126.com");
        mailInfo.setMailServerPort("465");
        mailInfo.setValidate(true);
        mailInfo.setUserName(settings.getString(R.string.mail_user));
        mailInfo.setPassword(settings.getString(R.string.mail_password));// 您的邮箱密码
        mailInfo.setFromAddress(settings.getString(R.string.mail_user));
        mailInfo.setToAddress(toAdd);
        mailInfo.setSubject(subject);
        mailInfo.setContent(content);
        return mailInfo;
    }
}
