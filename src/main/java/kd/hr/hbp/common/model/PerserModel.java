package kd.hr.hbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of the company service-length calculation: the person and employee it is for, the join
 * date, the adjustment and the end date going in; the earlier service length found for the same
 * person index and the computed service length coming out.
 * <p>
 * The ids are kept as primitives, so an id that was never set, or set to null, reads as 0.
 */
public class PerserModel {

    private long personId;

    private long employeeId;

    private Date joincomDate;

    private Date useDate;

    private BigDecimal adjustTime;

    private BigDecimal lastComserCount;

    private BigDecimal comserCount;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId == null ? 0L : personId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId == null ? 0L : employeeId;
    }

    public Date getJoincomDate() {
        return joincomDate;
    }

    public void setJoincomDate(Date joincomDate) {
        this.joincomDate = joincomDate;
    }

    public Date getUseDate() {
        return useDate;
    }

    public void setUseDate(Date useDate) {
        this.useDate = useDate;
    }

    public BigDecimal getAdjustTime() {
        return adjustTime;
    }

    public void setAdjustTime(BigDecimal adjustTime) {
        this.adjustTime = adjustTime;
    }

    public BigDecimal getLastComserCount() {
        return lastComserCount;
    }

    public void setLastComserCount(BigDecimal lastComserCount) {
        this.lastComserCount = lastComserCount;
    }

    public BigDecimal getComserCount() {
        return comserCount;
    }

    public void setComserCount(BigDecimal comserCount) {
        this.comserCount = comserCount;
    }

    @Override
    public String toString() {
        return "PerserModel{personId=" + personId + ", employeeId=" + employeeId + ", joincomDate=" + joincomDate
                + ", useDate=" + useDate + ", adjustTime=" + adjustTime + ", lastComserCount=" + lastComserCount
                + ", comserCount=" + comserCount + '}';
    }
}
