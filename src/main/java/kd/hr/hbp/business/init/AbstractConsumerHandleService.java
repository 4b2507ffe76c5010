/*
 * Base for queue consumers that run one initialization step named in the incoming parameter and
 * report its outcome on a callback queue. handle takes the acker and message id off the input and
 * builds an output that carries the task id and batch number. It then opens a required transaction
 * and calls, by reflection, the no-argument method whose name the input holds. Subclass methods
 * answer the message through ack, deny or discard, which share one status field, so only the first
 * answer is sent. A thrown failure rolls back, publishes a failed result with the root cause's
 * trace, and discards the message if nothing answered it yet.
 */
package kd.hr.hbp.business.init;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * 处理初始化消息基本逻辑
 */
public abstract class AbstractConsumerHandleService implements IInitDomainDataService {

    private static Log LOG = LogFactory.getLog(AbstractConsumerHandleService.class);

    //执行参数
    private InitInParam initInParam;

    //初始化结果参数
    private InitOutParam initOutParam;

    //消息确认结果 A-ACK,B-拒绝,C-错误消息
    private String messageStatus;
    /**
     * These are the codes kept in messageStatus. An empty status means the message has not been
     * answered yet, and ack, deny and discard check for that before acting.
     */
    private static String MESSAGE_STATUS_ACK = "A";
    private static String MESSAGE_STATUS_DENY = "B";
    private static String MESSAGE_STATUS_DISCARD = "C";
    /**
     * doInitInParam takes this from the input and then nulls it on the input. ack, deny and
     * discard call it, so they work only after handle has stored it.
     */
    private MessageAcker acker;
    private String messageId;

    // 是否在数据库事务中发送回调消息
    private boolean useTranscationMsg = true;

    /**
     * handle reads this flag only after the invoked method returns, so a subclass may switch it
     * off from inside that method. Setting it to false makes the success callback a plain publish
     * instead of one sent within the database transaction.
     */
    protected void setUseTranscationMsg(boolean useTranscationMsg) {
        this.useTranscationMsg = useTranscationMsg;
    }

    @Override
    public void handle(InitInParam initInParam) throws InvocationTargetException, IOException {
        LOG.info("hric_init_consumer_start, execTaskId:{}, batchNumber:{}",
                initInParam.getExecTaskId(), initInParam.getBatchNumber());
        // This must come before doInitOutParam, which reads the task id and batch number from the
        // stored input.
        this.initInParam = doInitInParam(initInParam);
        doInitOutParam();
        // 处理结果通过回调队列返回
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hrmp", "hric_init_callback_queue");
        // The invoked method runs inside this required transaction. The finally block closes it
        // together with the publisher.
        TXHandle required = TX.required();
        try {
            invokeMethod();
            // A deny or discard from the business method ends handling with no callback. An ack,
            // or no answer at all, falls through to publishing the result.
            if (MESSAGE_STATUS_DENY.equals(messageStatus)) {
                LOG.info("biz deny message, messageId = {}, execTaskId = {}",
                        messageId, initInParam.getExecTaskId());
                return;
            } else if (MESSAGE_STATUS_DISCARD.equals(messageStatus)) {
                LOG.warn("biz discard message, messageId = {}, execTaskId = {}",
                        messageId, initInParam.getExecTaskId());
                return;
            }
            // 子类消息模板，并且允许子类在使用事务消息
            if (useTranscationMsg) {
                // 子类使用事务消息，但是事务执行失败了，但是本方法执行成功
                if (required.isRollback()) {
                    // The invoked method returned normally but its transaction is marked for
                    // rollback. The result is therefore turned into a failure that carries the
                    // trace id, and it is sent by plain publish instead of within the rolled-back
                    // transaction.
                    String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("业务处理异常事务已回滚，traceid=%1$s",
                                    "AbstractConsumerHandleService_0", "hrmp-hbp-business", new Object[0]),
                            RequestContext.get().getTraceId());
                    initOutParam.setSuccess(false);
                    initOutParam.addExtendInfo("errorMsg", message);
                    pub.publish(HRJSONUtils.toString(initOutParam));
                    LOG.info("send_transcation_msg_rollback, execTaskId={},batchNumber={},traceid={}",
                            initOutParam.getExecTaskId(), initOutParam.getBatchNumber(),
                            RequestContext.get().getTraceId());
                } else {
                    // This publishes within the database transaction on the route key of the
                    // input's entity, so the callback goes out together with that transaction's
                    // work.
                    pub.publishInDbTranscation(
                            EntityMetadataCache.getDataEntityType(initInParam.getEntityNumber()).getDBRouteKey(),
                            HRJSONUtils.toString(initOutParam));
                    LOG.info("send_transcation_msg_success, execTaskId={},batchNumber={}",
                            initOutParam.getExecTaskId(), initOutParam.getBatchNumber());
                }
            } else {
                // 默认使用普通的消息
                pub.publish(HRJSONUtils.toString(initOutParam));
                LOG.info("send_msg_success, execTaskId={},batchNumber={}",
                        initOutParam.getExecTaskId(), initOutParam.getBatchNumber());
            }
        } catch (Throwable throwable) {
            // Any Throwable, Errors included, rolls back the work, reports the root cause as a
            // failure and discards the message, unless the invoked method already answered it.
            required.markRollback();
            // Walking the chain to its innermost cause means a failure inside the reflected method
            // is reported as the subclass's own exception, not as the InvocationTargetException
            // that wraps it.
            Throwable targetThrowable = getTargetEx(throwable);
            LOG.error("messageId, {}", messageId, targetThrowable);
            initOutParam.setSuccess(false);
            initOutParam.addExtendInfo("errorMsg", getStackTraceString(targetThrowable));
            pub.publish(HRJSONUtils.toString(initOutParam));
            // If the business method already acked, denied or discarded, discard would throw here.
            // It is therefore called only when no answer has been given.
            if (HRStringUtils.isEmpty(messageStatus)) {
                discard();
            }
            return;
        } finally {
            // This runs on every path, including the early returns for deny and discard.
            required.close();
            pub.close();
        }
    }

    /**
     * 获取异常详细信息
     *
     * @param ex exception
     * @return 处理结果
     */
    private String getErrorMessage(Exception ex) {
        StringBuilder sb = new StringBuilder();
        if (Objects.nonNull(ex.getMessage())) {
            sb.append(ex.getMessage()).append(",");
        }
        if (Objects.nonNull(ex.getCause()) && Objects.nonNull(ex.getCause().getMessage())) {
            sb.append(ex.getCause().getMessage());
        }

        return sb.toString();
    }

    /**
     * 获取异常最核心的异常信息
     *
     * @param throwable exception
     * @return 最核心异常信息
     */
    private static String getStackTraceString(Throwable throwable) {
        // The method recurses to the deepest cause first, the same walk as getTargetEx, so the
        // text describes only the root exception.
        if (throwable.getCause() != null) {
            return getStackTraceString(throwable.getCause());
        }
        StringBuilder sb = new StringBuilder("traceId:");
        sb.append(RequestContext.get().getTraceId()).append('\n');
        sb.append("message:").append(throwable.getMessage()).append('\n');
        for(StackTraceElement stackTraceElement : throwable.getStackTrace()){
            // The length is checked before each frame is appended, so the text can pass 8000
            // characters by one frame line. For example, at 7990 characters one more frame is
            // added, and the next check returns.
            if(sb.length() > 8000){
                // 限制异常信息长度
                return sb.toString();
            }
            sb.append(stackTraceElement).append('\n');
        }
        return sb.toString();
    }

    private static Throwable getTargetEx(Throwable ex) {
        if (ex.getCause() == null) {
            return ex;
        }
        return getTargetEx(ex.getCause());
    }

    /**
     * An override that skips storing the acker and id leaves ack, deny and discard without them.
     */
    protected InitInParam doInitInParam(InitInParam initInParam) {
        this.acker = initInParam.getAcker();
        this.messageId = initInParam.getMessageId();
        initInParam.setAcker(null);
        return initInParam;
    }

    protected void doInitOutParam() {
        this.initOutParam = InitOutParam.getInstance();
        this.initOutParam.setExecTaskId(this.initInParam.getExecTaskId());
        this.initOutParam.setBatchNumber(this.initInParam.getBatchNumber());
    }

    private void invokeMethod() throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // This invokes, on this object, the accessible no-argument method named by the input's
        // method field. An exception thrown there arrives wrapped in InvocationTargetException,
        // which handle unwraps.
        MethodUtils.invokeMethod(this, this.initInParam.getMethod());
    }

    protected InitInParam getInitInParam() {
        return initInParam;
    }

    protected InitOutParam getInitOutParam() {
        return initOutParam;
    }

    protected void setInitOutParam(InitOutParam initOutParam) {
        this.initOutParam = initOutParam;
    }

    /**
     * The message is answered only once. Repeating the same answer is a no-op, while giving a
     * different answer after an earlier one throws KDBizException. ack and discard follow the same
     * rule.
     */
    protected void deny() {
        if (MESSAGE_STATUS_DENY.equals(this.messageStatus)) {
            return;
        }
        if (HRStringUtils.isEmpty(messageStatus)) {
            this.messageStatus = MESSAGE_STATUS_DENY;
            acker.deny(this.messageId);
        } else {
            throw new KDBizException("message already response, status:" + this.messageStatus);
        }
    }

    protected void ack() {
        if (MESSAGE_STATUS_ACK.equals(this.messageStatus)) {
            return;
        }
        if (HRStringUtils.isEmpty(messageStatus)) {
            this.messageStatus = MESSAGE_STATUS_ACK;
            acker.ack(this.messageId);
        } else {
            throw new KDBizException("message already response, status:" + this.messageStatus);
        }
    }

    protected void discard() {
        if (MESSAGE_STATUS_DISCARD.equals(this.messageStatus)) {
            return;
        }
        if (HRStringUtils.isEmpty(messageStatus)) {
            this.messageStatus = MESSAGE_STATUS_DISCARD;
            acker.discard(this.messageId);
        } else {
            throw new KDBizException("message already response, status:" + this.messageStatus);
        }
    }

}
