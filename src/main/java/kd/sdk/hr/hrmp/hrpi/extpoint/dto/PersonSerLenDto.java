/*
 * Holds a query's input and output in one mutable object: a list of Long ids, a start and end
 * Date, a BigDecimal precision, two Long-to-Long maps, a nested result map and a boolean flag.
 * Callers fill it through one of three constructors or the setters, and read it back through the
 * matching getters. Each getter returns the stored object itself and each setter keeps the
 * argument as given, so changing a returned list or map changes this object too. Nothing is
 * checked or defaulted beyond Java's own defaults: references start null and the flag starts
 * false.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @description 用工记录相关扩展对象
 */
public class PersonSerLenDto {
    /**
     * 人员id
     */
    private List<Long> employeeIds;
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;

    /**
     * 参数配置精度范围
     */
    private BigDecimal precision;
    /**
     *  工作id->人员id map
     */
    private Map<Long, Long> empIdPIDMap;

    /**
     *  人员id->工作id map
     */
    private Map<Long, Long> allPerIdPIDMap;

    /**
     * hrpi返回结果
     */
    private Map<Long, Map<String, Double>> resultMap;


    /**
     * 是否启用扩展, 走原逻辑时的标记标记
     */
    private boolean isEnableExt;

    /**
     * Leaves every reference field null and the flag false.
     */
    public PersonSerLenDto() {
    }

    /**
     * Sets neither Long-to-Long map, so both of their getters return null until the matching
     * setter is called.
     */
    public PersonSerLenDto(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision, Map<Long, Map<String, Double>> resultMap) {
        this.employeeIds = employeeIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.precision = precision;
        this.resultMap = resultMap;
    }

    /**
     * Sets every field except the flag, which stays false.
     */
    public PersonSerLenDto(List<Long> employeeIds, Date startDate, Date endDate, BigDecimal precision, Map<Long, Long> empIdPIDMap, Map<Long, Long> allPerIdPIDMap, Map<Long, Map<String, Double>> resultMap) {
        this.employeeIds = employeeIds;
        this.startDate = startDate;
        this.endDate = endDate;
        this.precision = precision;
        this.empIdPIDMap = empIdPIDMap;
        this.allPerIdPIDMap = allPerIdPIDMap;
        this.resultMap = resultMap;
    }


    public BigDecimal getPrecision() {
        return precision;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public List<Long> getEmployeeIds() {
        return employeeIds;
    }

    public Map<Long, Long> getAllPerIdPIDMap() {
        return allPerIdPIDMap;
    }

    public Map<Long, Long> getEmpIdPIDMap() {
        return empIdPIDMap;
    }

    /**
     * Outer keys are Long ids; each inner map holds Double values keyed by String.
     */
    public Map<Long, Map<String, Double>> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Long, Map<String, Double>> resultMap) {
        this.resultMap = resultMap;
    }

    public void setAllPerIdPIDMap(Map<Long, Long> allPerIdPIDMap) {
        this.allPerIdPIDMap = allPerIdPIDMap;
    }

    public void setEmpIdPIDMap(Map<Long, Long> empIdPIDMap) {
        this.empIdPIDMap = empIdPIDMap;
    }

    public void setEmployeeIds(List<Long> employeeIds) {
        this.employeeIds = employeeIds;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPrecision(BigDecimal precision) {
        this.precision = precision;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * False unless setEnableExt(true) was called, since no constructor sets it.
     */
    public boolean isEnableExt() {return isEnableExt;}

    public void setEnableExt(boolean enableExt) {isEnableExt = enableExt;}
}
