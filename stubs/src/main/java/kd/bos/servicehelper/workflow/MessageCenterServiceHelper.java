// Stand-in for the platform: the message centre; the stand-in records each message in an outbox.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
    }

    /** The outbox, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
