// Stand-in for the platform: publishes messages to one MQ queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    /** Publishes with the transaction of the given DB route; the stand-in hands it to the queue at once. */
    void publishInDbTranscation(String routeKey, Object message);

    void close();
}
