/*
 * Supplies the two comparison rules that AbstractSortingArrayService uses to order
 * EffStartEndDateBo objects. Both rules reduce each object to the same long sort key, so "larger"
 * and "equal" always agree.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;

import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;

/**
 * Orders date ranges by their planned start date when set, else by their start date. Ties are
 * allowed: the overlap checks report them.
 */
public class SortingEffStartEndDateBoService extends AbstractSortingArrayService {

    private static volatile SortingEffStartEndDateBoService service = null;

    public static SortingEffStartEndDateBoService getInstance() {
        if (service == null) {
            synchronized (SortingEffStartEndDateBoService.class) {
                if (service == null) {
                    service = new SortingEffStartEndDateBoService();
                }
            }
        }
        return service;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        // Strict greater-than, so two ranges with equal keys are never "larger" than each other
        // and stay tied.
        return sortTime(obj1) > sortTime(obj2);
    }

    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        return sortTime(obj1) == sortTime(obj2);
    }

    private long sortTime(Object obj) {
        EffStartEndDateBo effStartEndDateBo = (EffStartEndDateBo) obj;
        Date date = effStartEndDateBo.getPlanBsed() != null ? effStartEndDateBo.getPlanBsed()
                : effStartEndDateBo.getEffectStartDate();
        // A range with neither a planned nor a start date gets Long.MIN_VALUE, so it sorts before
        // every dated range and ties with other undated ones; e.g. planBsed null and start at 1000
        // ms gives key 1000.
        return date == null ? Long.MIN_VALUE : date.getTime();
    }
}
