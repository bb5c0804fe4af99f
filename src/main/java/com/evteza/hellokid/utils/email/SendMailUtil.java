package com.evteza.hellokid.utils.email;

import java.io.File;

public class SendMailUtil {
    public static void sendSync(String toAdd, String subject, String content, final File... files) {
        final MailInfo mailInfo = creatMail(toAdd, subject, content);
        final MailSender sms = new MailSender();
        sms.sendFileMail(mailInfo, files);
    }

    public static void send(String toAdd, String subject, String content) {
        final MailInfo mailInfo = creatMail(toAdd, subject, content);
        final MailSender sms = new MailSender();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sms.sendTextMail(mailInfo);
            }
        }).start();

    }

    private static MailInfo creatMail(String toAdd, String subject, String content) {
        final MailInfo mailInfo = new MailInfo();
        mailInfo.setMailServerHost("smtp.126.com");
        mailInfo.setMailServerPort("25");
        mailInfo.setValidate(true);
        mailInfo.setUserName("sender@mail.example");
        mailInfo.setPassword("YOUR_MAIL_PASSWORD");// 您的邮箱密码
        mailInfo.setFromAddress("sender@mail.example");
        mailInfo.setToAddress(toAdd);
        mailInfo.setSubject(subject);
        mailInfo.setContent(content);
        return mailInfo;
    }
}
