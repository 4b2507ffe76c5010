/*
 * Drives CoordinationTask.execute through a subclass whose tasks live in the test entity
 * tst_coordtask, and checks three outcomes of one request. When every parent of the requested task
 * is in status E, the business step runs, the task status is written and a consumption record for
 * the message id appears in hrcs_msgconsume. When a parent is not done, nothing runs, the request
 * map gets prePass false and no record is written. When the business step throws, execute still
 * returns and records the failure in the request map and in the record.
 */
package kd.hr.hbp.business.service.message.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.remote.HrcsMsgService;

class CoordinationTaskTest {

    /** A queue task of a batch, as an app would write one: its business records the task id. */
    static class RecordingTask extends CoordinationTask {
        /**
         * Task ids passed to doBusiness, in call order; an empty list shows that execute stopped
         * before the business step.
         */
        final List<Object> ran = new ArrayList<>();

        @Override
        protected DynamicObject[] getTasksByBatchNo(String batchNo) {
            // Loads every task of the batch with the status and parent fields that task() writes.
            return BusinessDataServiceHelper.load("tst_coordtask", "id,batchno,taskstatus,parent",
                    new QFilter[] {new QFilter("batchno", "=", batchNo)});
        }

        @Override
        protected boolean validateBusiness(Map<String, Object> requestMap) {
            return true;
        }

        @Override
        protected void doBusiness(Map<String, Object> requestMap) {
            ran.add(requestMap.get("taskId"));
        }

        @Override
        protected void updateTaskStatus(Map<String, Object> requestMap) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(requestMap.get("taskId"), "tst_coordtask");
            // Only an isSuccess of Boolean.TRUE gives status E; false or a missing value gives F.
            task.set("taskstatus", Boolean.TRUE.equals(requestMap.get("isSuccess")) ? "E" : "F");
            SaveServiceHelper.save(new DynamicObject[] {task});
        }

        @Override
        protected void saveLog(Map<String, Object> requestMap) {
        }
    }

    @BeforeEach
    void setUp() {
        // Each test starts from an empty entity store, so the fixed task ids do not clash, and
        // with the message service registered, since the tests read back what is written to
        // hrcs_msgconsume.
        ORM.clear();
        HrcsMsgService.register();
    }

    private static void task(long id, String batchNo, String status, Long parentId) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("tst_coordtask");
        task.set("id", id);
        task.set("batchno", batchNo);
        task.set("taskstatus", status);
        if (parentId != null) {
            // A parent link is a row of the parent collection whose fbasedataid holds the parent
            // task id.
            task.getDynamicObjectCollection("parent").addNew().set("fbasedataid", parentId);
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    private static Map<String, Object> request(String batchNo, long taskId, long msgCenterId) {
        Map<String, Object> request = new HashMap<>();
        request.put("batchNo", batchNo);
        request.put("taskId", taskId);
        request.put("msgCenterId", msgCenterId);
        request.put("msgSubNo", "sub-1");
        request.put("businessTypeId", 3L);
        request.put("consumeMsg", "done");
        return request;
    }

    /**
     * Returns null when no record exists for the message id, as the skipped-task test expects.
     */
    private static DynamicObject consumeInfo(long msgCenterId) {
        return BusinessDataServiceHelper.loadSingle("hrcs_msgconsume", null,
                new QFilter[] {new QFilter("msgcenterid", "=", msgCenterId)});
    }

    @Test
    void taskWhoseParentsAreDoneRunsAndReportsTheBatchStatus() {
        task(1L, "B1", "E", null);
        // Parent 1 is already E, so task 2 passes the parent check.
        task(2L, "B1", "C", 1L);
        RecordingTask runner = new RecordingTask();

        runner.execute(new RequestContext(), request("B1", 2L, 500L));

        assertEquals(List.of(2L), runner.ran);
        assertEquals("E", BusinessDataServiceHelper.loadSingle(2L, "tst_coordtask").getString("taskstatus"));
        DynamicObject info = consumeInfo(500L);
        // Status 1 is expected here, against 2 for the batch whose business step failed.
        assertEquals("1", info.getString("handlestatus"));
        assertEquals("done", info.getString("consumemsg"));
    }

    @Test
    void taskWhoseParentIsNotDoneDoesNotRun() {
        task(3L, "B2", "C", null);
        // Parent 3 is still C, so task 4 must keep its status B.
        task(4L, "B2", "B", 3L);
        RecordingTask runner = new RecordingTask();
        Map<String, Object> request = request("B2", 4L, 600L);

        runner.execute(new RequestContext(), request);

        assertEquals(List.of(), runner.ran);
        assertEquals(Boolean.FALSE, request.get("prePass"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(4L, "tst_coordtask").getString("taskstatus"));
        assertNull(consumeInfo(600L));
    }

    @Test
    void failedBusinessIsRecordedAndThePartlyFailedBatchReported() {
        task(5L, "B3", "E", null);
        task(6L, "B3", "C", 5L);
        RecordingTask runner = new RecordingTask() {
            @Override
            protected void doBusiness(Map<String, Object> requestMap) {
                throw new IllegalStateException("no payroll for the month");
            }
        };
        Map<String, Object> request = request("B3", 6L, 700L);

        runner.execute(new RequestContext(), request);

        // execute returned normally even though doBusiness threw, and the exception message lands
        // in errMsg.
        assertFalse((Boolean) request.get("isSuccess"));
        assertEquals("no payroll for the month", request.get("errMsg"));
        assertEquals("2", consumeInfo(700L).getString("handlestatus"));
    }
}
