/*
 * Supplies the comparisons that the inherited sorting logic uses to order rows by their bsed start
 * time. compareLarge reports whether the first row starts strictly later. compareEqual never
 * returns true, because equal start times count as overlapping versions and raise an error. Both
 * methods first reject null or non-DynamicObject arguments, and getInstance hands out one shared
 * instance.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;

public class SortingDynamicObjectEffDateService extends AbstractSortingArrayService {

    private static volatile SortingDynamicObjectEffDateService sortingDynamicObjectEffDateService = null;

    private final static Log LOG = LogFactory.getLog(SortingDynamicObjectEffDateService.class);

    public static SortingDynamicObjectEffDateService getInstance() {
        if (sortingDynamicObjectEffDateService == null) {
            synchronized (SortingDynamicObjectEffDateService.class) {
                if (sortingDynamicObjectEffDateService == null) {
                    sortingDynamicObjectEffDateService = new SortingDynamicObjectEffDateService();
                }
            }
        }

        return sortingDynamicObjectEffDateService;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {

        this.validate(obj1, obj2);
        // Raw millisecond times are compared, so two starts on the same day at different times are
        // ordered rather than equal.
        long time1 = ((DynamicObject) obj1).getDate("bsed").getTime();
        long time2 = ((DynamicObject) obj2).getDate("bsed").getTime();
        if (time1 > time2) {
            return true;
        }

        return false;
    }

    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        this.validate(obj1, obj2);
        DynamicObject dynamicObject1 = (DynamicObject) obj1;
        DynamicObject dynamicObject2 = (DynamicObject) obj2;
        long time1 = dynamicObject1.getDate("bsed").getTime();
        long time2 = dynamicObject2.getDate("bsed").getTime();
        // When the row type has a number property, the user sees that number; otherwise the user
        // gets a generic message, and only the log records the first row's id.
        if (time1 == time2) {
            Long id = dynamicObject1.getLong("id");
            String tips;
            String errorMsg;
            if (dynamicObject1.getDynamicObjectType().getProperties().containsKey("number")) {
                String number = dynamicObject1.getString("number");
                tips = String.format(Locale.ROOT, ResManager.loadKDString("“%s”的多个有效版本生效日期重叠，请修改。",
                        "SortingDynamicObjectEffDateService_1", "hrmp-hbp-business", new Object[0]), number);
                errorMsg = tips;
            } else {
                tips = ResManager.loadKDString("多个有效版本生效日期重叠，请修改。",
                        "SortingDynamicObjectEffDateService_4", "hrmp-hbp-business", new Object[0]);
                errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("ID: [%s] 的多个有效版本生效日期重叠，请修改。",
                        "SortingDynamicObjectEffDateService_5", "hrmp-hbp-business", new Object[0]), id);
            }
            LOG.info(errorMsg);
            throw new KDBizException(tips);
        }

        return false;
    }

    /**
     * This guard is shared by both comparisons, so the casts that follow it cannot fail.
     */
    private void validate(Object obj1, Object obj2){
        // 不允许传null，如果是null必须抛出异常终止流程。
        if (obj1 == null || obj2 == null) {
            // 不能为空
            throw new KDBizException(ResManager.loadKDString("数据不能为空。",
                    "SortingDynamicObjectEffDateService_2", "hrmp-hbp-business", new Object[0]));
        }
        if (!(obj1 instanceof DynamicObject)|| !(obj2 instanceof DynamicObject)) {
            // 必须是 DynamicObject 类型才能比较。
            throw new KDBizException(ResManager.loadKDString("必须是 DynamicObject 类型才能比较。",
                    "SortingDynamicObjectEffDateService_3", "hrmp-hbp-business", new Object[0]));
        }
    }
}
