// Stand-in for the platform: the hrss label-value completion service of another application, answering from hrss_labelvalue.
package kd.bos.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;

public class HrssLabelCompService {

    public static void register() {
        DispatchServiceHelper.register("hrmp.hrss", "IHRSSLabelCompService", new HrssLabelCompService());
    }

    /**
     * The stored values of the label that start with the keyword, at most size of them, in stored
     * order; null when the label has no values. A missing label number or keyword is a parameter
     * error.
     */
    public List<LabelValCompResp> completion(LabelValCompParam param) {
        if (param == null || StringUtils.isBlank(param.getLabelNumber()) || StringUtils.isBlank(param.getKeyword())) {
            throw new KDBizException(BosErrorCode.paramError, "labelNumber and keyword are required");
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("hrss_labelvalue", "id,value",
            new QFilter[] {new QFilter("labelnumber", "=", param.getLabelNumber())}, "id");
        if (rows.isEmpty()) {
            return null;
        }
        List<LabelValCompResp> answers = new ArrayList<>();
        for (DynamicObject row : rows) {
            String value = row.getString("value");
            if (value != null && value.startsWith(param.getKeyword()) && answers.size() < param.getSize()) {
                answers.add(new LabelValCompResp(row.getLong("id"), value));
            }
        }
        return answers;
    }
}
