/*
 * Describes one effective date range, with the row index or indexes it came from and a disconnect
 * flag, as a mutable serializable bean. No equals or hashCode is declared, so sets and maps key it
 * by identity, and its dates can change while it sits in one without losing it.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * An effective date range of a version row. Equality is identity: ranges are tracked as objects.
 */
public class EffStartEndDateBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * The dates are stored and returned as the same mutable Date objects, so changing a returned
     * Date changes this range.
     */
    private Date effectStartDate;

    private Date effectEndDate;

    private Date planBsed;

    /**
     * Holds a single row index while dataEntityIndexSet holds several, and nothing here keeps the
     * two consistent.
     */
    private Integer dataEntityIndex;

    private Set<Integer> dataEntityIndexSet;

    private boolean disconnect;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getEffectStartDate() {
        return effectStartDate;
    }

    public void setEffectStartDate(Date effectStartDate) {
        this.effectStartDate = effectStartDate;
    }

    public Date getEffectEndDate() {
        return effectEndDate;
    }

    public void setEffectEndDate(Date effectEndDate) {
        this.effectEndDate = effectEndDate;
    }

    public Date getPlanBsed() {
        return planBsed;
    }

    public void setPlanBsed(Date planBsed) {
        this.planBsed = planBsed;
    }

    public Integer getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(Integer dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public Set<Integer> getDataEntityIndexSet() {
        return dataEntityIndexSet;
    }

    public void setDataEntityIndexSet(Set<Integer> dataEntityIndexSet) {
        this.dataEntityIndexSet = dataEntityIndexSet;
    }

    public boolean isDisconnect() {
        return disconnect;
    }

    public void setDisconnect(boolean disconnect) {
        this.disconnect = disconnect;
    }
}
