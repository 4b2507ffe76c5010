/*
 * Plain serializable holder of one item's id, name, unique code, data type, summary type and
 * optional data length, with getters and setters that validate nothing.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * A calculation item as the calculator needs it: type, how sub-periods merge, and the data length
 * a result may have (null: unchecked).
 */
public class CalItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String uniqueCode;
    private DataTypeEnum dataType;
    /**
     * Defaults to SUM, so an item whose summary type is never set merges by sum. setSummaryType
     * accepts null, which replaces that default.
     */
    private SummaryTypeEnum summaryType = SummaryTypeEnum.SUM;
    /**
     * The field is boxed so that null can stand for no length. The setter takes any value, zero or
     * negative included, without a check.
     */
    private Integer dataLength;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public SummaryTypeEnum getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(SummaryTypeEnum summaryType) {
        this.summaryType = summaryType;
    }

    public Integer getDataLength() {
        return dataLength;
    }

    public void setDataLength(Integer dataLength) {
        this.dataLength = dataLength;
    }
}
