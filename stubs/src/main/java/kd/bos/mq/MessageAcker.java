// Stand-in for the platform: answers a consumed MQ message (acknowledge, deny for redelivery, or discard).
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
