/*
 * Carries two values between callers, a set of string ids and a date, each with a plain getter and
 * setter and no checks.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import java.util.Date;
import java.util.Set;

public class HisVersionCalcNoInitResult {
    /**
     * 未初始化人员id
     */
    private Set<String> setResult;
    /**
     * 最早生效日期
     */
    Date firstEffDate;

    public Set<String> getSetResult() {
        return setResult;
    }

    public void setSetResult(Set<String> setResult) {
        this.setResult = setResult;
    }

    public Date getFirstEffDate() {
        return firstEffDate;
    }

    public void setFirstEffDate(Date firstEffDate) {
        this.firstEffDate = firstEffDate;
    }
}
