// Stand-in for the platform: the MQ factory; every queue is an in-memory FIFO per region and queue name.
package kd.bos.mq;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, Queue<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        Queue<Object> target = queue(region, queue);
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher closed: " + region + "/" + queue);
                }
                target.add(message);
            }

            @Override
            public void publishInDbTranscation(String routeKey, Object message) {
                if (routeKey == null || routeKey.isEmpty()) {
                    throw new IllegalArgumentException("route key is required");
                }
                publish(message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    /** Takes the oldest message of the queue, or null when it is empty (what a consumer receives). */
    public Object poll(String region, String queue) {
        return queue(region, queue).poll();
    }

    private Queue<Object> queue(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, k -> new ConcurrentLinkedQueue<>());
    }
}
