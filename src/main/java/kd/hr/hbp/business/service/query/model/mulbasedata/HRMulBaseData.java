/*
 * Holds pkId, fid and fBaseDataId as given at construction; with no setter present, all three keep
 * their constructor values.
 */
package kd.hr.hbp.business.service.query.model.mulbasedata;

public class HRMulBaseData {
    private final Object pkId;
    private Object fid;
    private final Object fBaseDataId;

    public HRMulBaseData(Object pkId, Object fid, Object fBaseDataId){
        this.pkId = pkId;
        this.fid = fid;
        this.fBaseDataId = fBaseDataId;
    }


    public Object getPkId() {
        return pkId;
    }

    public Object getFid() {
        return fid;
    }

    public Object getFBaseDataId() {
        return fBaseDataId;
    }

}
