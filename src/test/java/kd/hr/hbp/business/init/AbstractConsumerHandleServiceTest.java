/*
 * Runs an init-message consumer end to end. A method of the subclass, chosen by name in
 * InitInParam, is executed. Afterwards the test reads three results: the callback JSON published
 * to the hrmp queue "hric_init_callback_queue", the answers recorded by the acker, and whether the
 * saved person row survived. A method that calls ack() produces a success callback, one ack and a
 * committed row. A method that throws produces a failure callback carrying the exception text, a
 * discard and a rolled-back row. setUp clears ORM data, sets a fresh RequestContext and drains the
 * queue, so each test reads only its own callback.
 */
package kd.hr.hbp.business.init;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.init.InitInParam;

public class AbstractConsumerHandleServiceTest {

    /** An init consumer of person data, as an app would write one. */
    public static class PersonInitConsumer extends AbstractConsumerHandleService {

        /**
         * Saves person 1 and then acknowledges, so the handler reports success.
         */
        public void importPersons() {
            save("hrpi_person", 1L);
            ack();
        }

        /**
         * Saves person 2 before throwing, so the test can check that this save is undone.
         */
        public void importBrokenPersons() {
            save("hrpi_person", 2L);
            throw new IllegalStateException("row 2 has no number");
        }
    }

    /**
     * Holds each acker call as "<verb> <messageId>" in call order, giving the tests one list to
     * compare.
     */
    private final List<String> answers = new ArrayList<>();

    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            answers.add("ack " + messageId);
        }

        @Override
        public void deny(String messageId) {
            answers.add("deny " + messageId);
        }

        @Override
        public void discard(String messageId) {
            answers.add("discard " + messageId);
        }
    };

    @BeforeEach
    void setUp() {
        ORM.clear();
        RequestContext.set(new RequestContext());
        // The empty loop polls until null, removing callbacks left by earlier tests; otherwise
        // they would be read as this test's result.
        while (nextCallback() != null) {
            // drain callbacks of earlier tests
        }
    }

    private static JSONObject nextCallback() {
        Object message = MQFactory.get().poll("hrmp", "hric_init_callback_queue");
        // The queue carries JSON text; null means it is empty.
        return message == null ? null : JSON.parseObject((String) message);
    }

    /**
     * Every message uses task 77, batch "B-1" and message id "msg-1" on a new consumer, and handle
     * runs the subclass method named by method.
     */
    private void message(String method) throws Exception {
        InitInParam param = new InitInParam();
        param.setExecTaskId(77L);
        param.setBatchNumber("B-1");
        param.setEntityNumber("hrpi_person");
        param.setMethod(method);
        param.setMessageId("msg-1");
        param.setAcker(acker);
        new PersonInitConsumer().handle(param);
    }

    private static boolean personSaved(long id) {
        return QueryServiceHelper.exists("hrpi_person", new QFilter[] {new QFilter("id", "=", id)});
    }

    @Test
    void ackedMessagePublishesSuccessCallback() throws Exception {
        message("importPersons");

        JSONObject callback = nextCallback();
        assertTrue(callback.getBooleanValue("success"));
        assertEquals(77L, callback.getLongValue("execTaskId"));
        assertEquals("B-1", callback.getString("batchNumber"));
        // A second poll finds nothing, so exactly one callback is published per message.
        assertNull(nextCallback());
        // The ack() call inside importPersons leads to exactly one ack of msg-1, with no deny or
        // discard.
        assertEquals(List.of("ack msg-1"), answers);
        assertTrue(personSaved(1L));
    }

    @Test
    void throwingMethodRollsBackPublishesFailureAndDiscards() throws Exception {
        message("importBrokenPersons");

        JSONObject callback = nextCallback();
        assertFalse(callback.getBooleanValue("success"));
        // The thrown exception's message is carried in extendInfo.errorMsg of the failure
        // callback.
        assertTrue(callback.getJSONObject("extendInfo").getString("errorMsg").contains("row 2 has no number"));
        assertEquals(List.of("discard msg-1"), answers);
        // Person 2 is absent, so the save made before the throw was rolled back.
        assertFalse(personSaved(2L));
    }
}
