/*
 * Tests HRMessageServiceHelper's short message, email and chat entry points, with channels stored
 * as "msg_channel" rows. The notify types "hwsms" and "hwemail" go to MessageCenterServiceHelper,
 * and they throw when no enabled channel with that number exists, even if a plain channel of the
 * same category is enabled. Requests without a notify type go through MessageServiceHelper: the
 * short message sends nothing here, and the email is sent only once an enabled "email" channel
 * exists. startChat depends on the YzjConfigServiceHelper enable flag. setUp clears the store, and
 * tearDown turns the flag off.
 */
package kd.hr.hbp.business.servicehelper;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.message.api.EmailInfo;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.yzj.config.YzjConfigServiceHelper;

class HRMessageServiceHelperTest {

    @BeforeEach
    void setUp() {
        ORM.clear();
    }

    @AfterEach
    void tearDown() {
        // Resets the flag so startChatWithoutAnyChatServiceShowsATip sees it off whatever order
        // the tests run in.
        YzjConfigServiceHelper.setEnable(false);
    }

    /**
     * Saves a channel row with its number, category and enabled flag.
     */
    private static void channel(long id, String number, String category, boolean enable) {
        save("msg_channel", id, "number", number, "category", category, "enable", enable);
    }

    /**
     * Precondition: at least one message has been sent, otherwise get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static MessageInfo lastCentreMessage() {
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        return sent.get(sent.size() - 1);
    }

    @Test
    void hwChannelsReachTheMessageCentreWithReceiversAndText() {
        channel(1L, "hwsms", "shortMsg", true);
        channel(2L, "hwemail", "email", true);
        List<String> phones = Arrays.asList("13800000000", "13900000000");
        // notifyType picks the channel, the phone list goes to the message params under "phone",
        // and content and bizDataId are copied onto the MessageInfo.
        Map<String, Object> sms = new HashMap<>();
        sms.put("notifyType", "hwsms");
        sms.put("phone", phones);
        sms.put("content", "Your leave is approved");
        sms.put("bizDataId", 9L);

        HRMessageServiceHelper.sendShortMessage(sms);

        MessageInfo smsInfo = lastCentreMessage();
        assertEquals("hwsms", smsInfo.getNotifyType());
        assertEquals("Your leave is approved", smsInfo.getContent());
        assertEquals(phones, smsInfo.getParams().get("phone"));
        assertEquals(9L, smsInfo.getBizDataId());

        List<String> receivers = Arrays.asList("a@example.com");
        // The email needs a receiver list, which goes to the params under "receiver", plus a title
        // and content.
        Map<String, Object> mail = new HashMap<>();
        mail.put("notifyType", "hwemail");
        mail.put("receiver", receivers);
        mail.put("title", "Payslip");
        mail.put("content", "Your payslip is ready");

        HRMessageServiceHelper.sendEmail(mail);

        MessageInfo mailInfo = lastCentreMessage();
        assertEquals("hwemail", mailInfo.getNotifyType());
        assertEquals("Payslip", mailInfo.getTitle());
        assertEquals("Your payslip is ready", mailInfo.getContent());
        assertEquals(receivers, mailInfo.getParams().get("receiver"));
    }

    @Test
    void hwChannelWithoutEnabledChannelOfItsKindThrows() {
        // "hwsms" is disabled while a plain "sms" channel is enabled, and there is no "hwemail"
        // row at all.
        channel(1L, "hwsms", "shortMsg", false);
        channel(2L, "sms", "shortMsg", true);
        channel(3L, "email", "email", true);
        Map<String, Object> sms = new HashMap<>();
        sms.put("notifyType", "hwsms");
        Map<String, Object> mail = new HashMap<>();
        mail.put("notifyType", "hwemail");
        // Sent lists are never reset in setUp, so each check compares against a baseline count.
        int before = MessageCenterServiceHelper.getSentMessages().size();

        assertThrows(KDBizException.class, () -> HRMessageServiceHelper.sendShortMessage(sms));
        assertThrows(KDBizException.class, () -> HRMessageServiceHelper.sendEmail(mail));
        // Neither failing call reached the message centre.
        assertEquals(before, MessageCenterServiceHelper.getSentMessages().size());
    }

    @Test
    void defaultSmsStaysBehindTheLicenceAndSendsNothing() {
        // An enabled plain "sms" channel exists, yet the count of sent short messages must not
        // change.
        channel(1L, "sms", "shortMsg", true);
        Map<String, Object> sms = new HashMap<>();
        sms.put("phone", Arrays.asList("13800000000"));
        sms.put("message", "hello");
        int before = MessageServiceHelper.getSentShortMessages().size();

        HRMessageServiceHelper.sendShortMessage(sms);

        assertEquals(before, MessageServiceHelper.getSentShortMessages().size());
    }

    @Test
    void defaultEmailGoesThroughTheMailServiceOnlyWithAMailChannel() {
        Map<String, Object> mail = new HashMap<>();
        mail.put("title", "Welcome");
        mail.put("contentMimeType", "text/html");
        mail.put("content", "<p>Your contract starts on Monday.</p>");
        mail.put("receiver", Arrays.asList("a@example.com"));
        mail.put("copyReceiver", Arrays.asList("b@example.com"));
        // Baseline count, because the sent-email list keeps entries from earlier tests.
        int before = MessageServiceHelper.getSentEmails().size();

        // No email channel has been saved yet, so this call must send nothing.
        HRMessageServiceHelper.sendEmail(mail);
        assertEquals(before, MessageServiceHelper.getSentEmails().size());

        channel(1L, "email", "email", true);
        // Now an enabled "email" channel exists, and the same map produces exactly one EmailInfo.
        HRMessageServiceHelper.sendEmail(mail);

        List<EmailInfo> sent = MessageServiceHelper.getSentEmails();
        assertEquals(before + 1, sent.size());
        EmailInfo email = sent.get(sent.size() - 1);
        // Title, MIME type, content, receivers and copy receivers are all carried over from the
        // map.
        assertEquals("Welcome", email.getTitle());
        assertEquals("text/html", email.getContentMimeType());
        assertEquals("<p>Your contract starts on Monday.</p>", email.getContent());
        assertEquals(Arrays.asList("a@example.com"), email.getReceiver());
        assertEquals(Arrays.asList("b@example.com"), email.getCopyReceiver());
    }

    @Test
    void startChatOpensTheChatForAUserWithAnOpenId() {
        // Chat is enabled. Ann has an open id and Bob does not.
        YzjConfigServiceHelper.setEnable(true);
        save("bos_user", 11L, "name", "Ann", "useropenid", "oid-11");
        save("bos_user", 12L, "name", "Bob");
        RecordingView ann = new RecordingView();
        RecordingView bob = new RecordingView();

        HRMessageServiceHelper.startChat(11L, ann.view);
        HRMessageServiceHelper.startChat(12L, bob.view);

        assertEquals(Map.of("oid", "oid-11"), ann.actions.get("chatToYZJ_PC"));
        assertTrue(ann.tips.isEmpty());
        assertTrue(bob.actions.isEmpty());
        // Bob, who has no open id, gets one tip and no action.
        assertEquals(1, bob.tips.size());
    }

    @Test
    void startChatWithoutAnyChatServiceShowsATip() {
        // The chat flag is off by default, so the call only shows one tip and puts nothing in the
        // message centre.
        RecordingView view = new RecordingView();
        int before = MessageCenterServiceHelper.getSentMessages().size();

        HRMessageServiceHelper.startChat(11L, view.view);

        assertEquals(1, view.tips.size());
        assertEquals(before, MessageCenterServiceHelper.getSentMessages().size());
    }
}
