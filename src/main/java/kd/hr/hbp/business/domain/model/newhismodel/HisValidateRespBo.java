/*
 * Carries the outcome of validating one boid's versions: whether it failed, the message, the
 * EffStartEndDateBo that was checked, a pair of row numbers and the set of row indexes involved.
 * Every field is set directly, and none is derived from another.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.Set;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Outcome of a version validation: error flag and message, the checked range and the rows concerned.
 */
public class HisValidateRespBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so a fresh response reads as no error until setError(true) is called.
     */
    private boolean error;

    private String msg;

    private Long boId;

    private EffStartEndDateBo effStartEndDateBo;

    /**
     * A commons-lang3 Pair whose left and right are two Integer row numbers, filled in by whoever
     * builds this response.
     */
    private Pair<Integer, Integer> rowPair;

    private Set<Integer> dataEntityIndexSet;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public EffStartEndDateBo getEffStartEndDateBo() {
        return effStartEndDateBo;
    }

    public void setEffStartEndDateBo(EffStartEndDateBo effStartEndDateBo) {
        this.effStartEndDateBo = effStartEndDateBo;
    }

    public Pair<Integer, Integer> getRowPair() {
        return rowPair;
    }

    public void setRowPair(Pair<Integer, Integer> rowPair) {
        this.rowPair = rowPair;
    }

    public Set<Integer> getDataEntityIndexSet() {
        return dataEntityIndexSet;
    }

    public void setDataEntityIndexSet(Set<Integer> dataEntityIndexSet) {
        this.dataEntityIndexSet = dataEntityIndexSet;
    }
}
