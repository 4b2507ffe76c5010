// Stand-in for the platform: sends SMS and e-mail; the stand-in records what it was given in an outbox.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;

public class MessageServiceHelper {

    private static final List<ShortMessageInfo> SENT_SHORT_MESSAGES = Collections.synchronizedList(new ArrayList<>());
    private static final List<EmailInfo> SENT_EMAILS = Collections.synchronizedList(new ArrayList<>());

    public static void sendShortMessage(ShortMessageInfo shortMessageInfo) {
        SENT_SHORT_MESSAGES.add(shortMessageInfo);
    }

    public static void sendEmail(EmailInfo emailInfo) {
        SENT_EMAILS.add(emailInfo);
    }

    /** The outbox of short messages, oldest first. */
    public static List<ShortMessageInfo> getSentShortMessages() {
        return new ArrayList<>(SENT_SHORT_MESSAGES);
    }

    /** The outbox of e-mails, oldest first. */
    public static List<EmailInfo> getSentEmails() {
        return new ArrayList<>(SENT_EMAILS);
    }
}
