/*
 * Computes years of service for a person as the current span plus a manual adjustment plus the
 * service count of the latest earlier stint recorded for any person sharing the same person index.
 * Public entry points pick the end date (a labor relation's end date when its period status id is
 * 1020, otherwise now) and pass to getCalcComsercount or the batch method, which call
 * getHisComserCount to fill each PerserModel's lastComserCount. Every date difference goes through
 * calcYearsDiff and calcYearsDiffWithRoundingMode. These convert to local days in the system zone,
 * try half-year shortcuts, otherwise count fractional years by days, then clamp to the nearest
 * half-year node. The rounding mode is read from the developer parameter config through an
 * application cache.
 */
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.model.PerserModel;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 工龄(穿透式)计算
 *
 * */
public class HRPerserlenHelper {


    private static final Log LOGGER = LogFactory.getLog(HRPerserlenHelper.class);

    /**
     * Divisors for fractional years: a day count is divided by 366 when the referenced date's year
     * is leap, otherwise by 365. These fields are not final, so reassigning them changes every
     * year-length result.
     */
    public static long COMMON_YEAR_DAYS = 365L;

    public static long LEAP_YEAR_DAYS = 366L;

    /**
     * Entity helpers for the developer config, service-length records and person records. They are
     * shared by all static calls.
     */
    private static final HRBaseServiceHelper DEV_PARAM_CONFIG = new HRBaseServiceHelper("hpfs_devconfig");
    private static final HRBaseServiceHelper perserlenHelper = new HRBaseServiceHelper("hrpi_perserlen");
    private static final HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");


    /**
     * 穿透式
     * 考虑多段劳动关系，按最新劳动关系的结束日期进行计算，并累加之前劳动关系的工龄。
     * @param joincomDate  本次工作开始时间
     * @param adjustTime  调整时间
     * @param personId  人员的id
     */
    public static BigDecimal calcComsercount(Date joincomDate, BigDecimal adjustTime, Long personId) {
        // The person's newest labor relation decides the end date: its enddate when its period
        // status id is 1020, otherwise the current time.
        Date date = getUseDate(personId);
        return getCalcComsercount(joincomDate, adjustTime, personId, date);
    }


    /**
     * 穿透式
     * 考虑多段劳动关系，按该劳动关系的结束日期进行计算，并累加之前劳动关系的工龄。
     * @param joincomDate  本次工作开始时间
     * @param adjustTime  调整时间
     * @param employeeId  人员的employee.id
     */
    public static BigDecimal calcComsercountByEmployeeId(Date joincomDate, BigDecimal adjustTime, Long employeeId) {
        // Loads the current, valid version of this labor relation. Both the end date and the
        // person id for the earlier-stint lookup come from it.
        DynamicObject employeeInfo = getEmployeeInfoByEmployeeId(employeeId);
        // An unknown, null or zero employee id yields zero service rather than a span computed
        // from missing data.
        if(null == employeeInfo){
            return BigDecimal.ZERO;
        }
        Date date = getEndDateByEmployeeInfo(employeeInfo);
        return getCalcComsercount(joincomDate, adjustTime, employeeInfo.getLong("person.id") , date);
    }

    /**
     * @param joincomDate  本次工作开始时间
     * @param adjustTime  调整时间
     * @param personId  人员的id
     * @param useDate 使用时间（离职时间）
     */
    public static BigDecimal calcComsercount(Date joincomDate, BigDecimal adjustTime, Long personId, Date useDate) {
         // The caller supplies the end date, so no labor relation is queried here.
         return getCalcComsercount(joincomDate, adjustTime, personId, useDate);
    }


    /**
     * 穿透式，带入employeeId
     * 考虑多段劳动关系，按最新劳动关系的结束日期进行计算，并累加之前劳动关系的工龄。
     * @param joincomDate  本次工作开始时间
     * @param adjustTime  调整时间
     * @param personId  人员的id
     * @param employeeId  劳动关系的id
     */
    public static BigDecimal calcComsercount(Date joincomDate, BigDecimal adjustTime, Long personId, Long employeeId) {
        // The employee id is passed on so that the earlier-stint search skips service records
        // belonging to this same labor relation.
        Date date = getUseDate(personId);
        return getCalcComsercount(joincomDate, adjustTime, personId, date, employeeId);
    }


    /**
     * adjustTime must be non-null, while null dates only make the span zero. Example: joined
     * 2020-01-01, use date 2023-01-01, adjustment 0.5 and an earlier stint of 2.0 give 3 + 0.5 +
     * 2.0 = 5.5.
     */
    public static BigDecimal getCalcComsercount(Date joincomDate, BigDecimal adjustTime, Long personId, Date useDate) {
        BigDecimal serviceLen = adjustTime.add(calcYearsDiff(useDate, joincomDate));
        // 工龄 = （结束时间 - 开始时间）+ 调整时间 + 同一人员之前最近一段的工龄
        List<PerserModel> perserModelList = new ArrayList<>(2);
        // A one-element list lets the batch history lookup be reused; it writes lastComserCount
        // into this model in place.
        PerserModel perserModel = new PerserModel();
        perserModel.setPersonId(personId);
        perserModel.setJoincomDate(joincomDate);
        perserModelList.add(perserModel);
        LOGGER.info("==getCalcComsercount:{}==", perserModelList);
        // lastComserCount stays null when the lookup stops early, for example when the person has
        // no person index, and then only the current span plus adjustment is returned.
        getHisComserCount(perserModelList);
        if (CollectionUtils.isEmpty(perserModelList)) {
            return serviceLen;
        }
        BigDecimal lastComserCount = perserModelList.get(0).getLastComserCount();
        return lastComserCount == null ? serviceLen : serviceLen.add(lastComserCount);
    }

    /**
     * 穿透式，带入employeeId
     * 查找除该劳动关系外最近的一条劳动关系，加上其工龄。
     */
    public static BigDecimal getCalcComsercount(Date joincomDate, BigDecimal adjustTime, Long personId, Date useDate, Long employeeId) {
        BigDecimal serviceLen = adjustTime.add(calcYearsDiff(useDate, joincomDate));
        List<PerserModel> perserModelList = new ArrayList<>(2);
        PerserModel perserModel = new PerserModel();
        perserModel.setPersonId(personId);
        perserModel.setJoincomDate(joincomDate);
        // The history search ignores service records whose employee id equals this one, so the
        // stint being computed is not added to itself.
        perserModel.setEmployeeId(employeeId);
        perserModelList.add(perserModel);
        LOGGER.info("==getCalcComsercount:{}==", perserModelList);
        getHisComserCount(perserModelList);
        if (CollectionUtils.isEmpty(perserModelList)) {
            return serviceLen;
        }
        BigDecimal lastComserCount = perserModelList.get(0).getLastComserCount();
        return lastComserCount == null ? serviceLen : serviceLen.add(lastComserCount);
    }

    /**
     * 调这个方法 PerserModel 里面的comserCount属性即为所求
     * @param perserModelList
     */
    public static void getBatchCalcComsercount(List<PerserModel> perserModelList) {
        if (CollectionUtils.isEmpty(perserModelList)) {
            return;
        }
        LOGGER.info("==getBatchCalcComsercount.size:{}==", perserModelList.size());
        // Only fully populated models are sent to the history lookup. The rest are still computed
        // in the loop below with whatever lastComserCount they already hold, null counting as
        // zero.
        List<PerserModel> filterPerserModelList = perserModelList.stream()
            .filter(perserModel -> perserModel.getAdjustTime() != null && perserModel.getUseDate() != null
                && perserModel.getJoincomDate() != null && perserModel.getPersonId()!= 0L && perserModel.getEmployeeId() != 0L)
            .collect(Collectors.toList());
        getHisComserCount(filterPerserModelList);
        for(PerserModel perserModel : perserModelList){
            // A null adjustment counts as zero here, unlike the single-person methods. Null dates
            // give a zero span through calcYearsDiff.
            BigDecimal adjustTime = perserModel.getAdjustTime() == null ? BigDecimal.ZERO : perserModel.getAdjustTime();
            BigDecimal serviceLen = adjustTime.add(calcYearsDiff(perserModel.getUseDate(), perserModel.getJoincomDate()));
            BigDecimal lastcomCount = perserModel.getLastComserCount();
            if (lastcomCount == null) {
                lastcomCount = BigDecimal.ZERO;
            }
            // The result is written back to each model's comserCount rather than returned.
            perserModel.setComserCount(serviceLen.add(lastcomCount));
        }
    }

    public static Date getUseDate(Long personId){
        DynamicObject personStatusDy = getPersonLabrelstatus(personId);
        return getEndDateByEmployeeInfo(personStatusDy);
    }

    /**
     *  得到该员工的离职日期，有离职日期取离职日期，没有则取系统当前时间
     * @param employeeInfo
     */
    public static Date getEndDateByEmployeeInfo(DynamicObject employeeInfo) {
        // Starts as now and is replaced only when the relation's period status id is 1020.
        Date date = new Date();
        if (employeeInfo != null) {
            DynamicObject laborrelstatusDy = employeeInfo.getDynamicObject("laborrelstatus");
            if (laborrelstatusDy != null) {
                // A missing period status gives id 0, which never matches 1020, so the current
                // time is kept.
                long statusId = laborrelstatusDy.getDynamicObject("labrelstatusprd") != null ? laborrelstatusDy.getLong("labrelstatusprd.id") : 0L;
                // 当前状态为离职
                if (statusId == (1020L)) {
                    date = employeeInfo.getDate("enddate");
                }
            }
        }
        // Covers status 1020 with an empty enddate, and a null employeeInfo, so callers always
        // receive a date.
        if (date == null) {
            date = new Date();
        }
        return date;
    }

    /**
     * 获取人员的最新的一条劳动关系
     * @param personId
     */
    public static DynamicObject getPersonLabrelstatus(Long personId) {
        if (personId == null || personId == 0L) {
            return null;
        }
        // Restricts the search to current, valid versions. islatestrecord picks the person's
        // newest labor relation, and only laborrelstatus and enddate are loaded, which is all
        // getEndDateByEmployeeInfo reads.
        QFilter statusQFilter = new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
        QFilter isLatestFilter = new QFilter("islatestrecord", "=", "1");
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        QFilter filter = new QFilter("person.id", "=", personId).and(statusQFilter).and(isLatestFilter);
        return employeeHelper.queryOne("laborrelstatus, enddate", filter);
    }

    /**
     *  根据 employeeId 获取当前版本的劳动关系信息
     * @param employeeId
     */
    public static DynamicObject getEmployeeInfoByEmployeeId(Long employeeId) {
        if (employeeId == null || employeeId == 0L) {
            return null;
        }
        QFilter statusQFilter = new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");
        // Matches the labor relation by id; loadDynamicObject returns the full object, so
        // person.id is available to the caller.
        QFilter filter = new QFilter("id", "=", employeeId).and(statusQFilter);
        return employeeHelper.loadDynamicObject(filter);
    }

    /**
     * 计算两个日期之间的年数，日期为空或结束时间早于开始时间时返回 0
     * @param endDate 结束时间
     * @param startDate 开始时间
     */
    public static BigDecimal calcYearsDiff(Date endDate, Date startDate) {
        // This guard runs before the rounding-mode lookup, so invalid input needs no config read.
        // Equal start and end dates pass through.
        if (null == endDate || null == startDate || endDate.before(startDate)) {
            LOGGER.error("date calculate failed , we will return zero");
            return BigDecimal.ZERO;
        }
        return calcYearsDiffNew(endDate, startDate);
    }


    /**
     * @param endDate 结束时间
     * @param startDate 开始时间
     */
    public static BigDecimal calcYearsDiffNew(Date endDate, Date startDate) {
        // The configured rounding mode is read on every call.
        return calcYearsDiffWithRoundingMode(endDate, startDate, getBusiYearRoundingMode());
    }


    /**
     * 按指定取整模式计算两个日期之间的年数
     * @param endDate 结束时间
     * @param startDate 开始时间
     * @param roundingModeIn 取整模式，为空时取业务配置
     */
    public static BigDecimal  calcYearsDiffWithRoundingMode (Date endDate, Date startDate, RoundingMode roundingModeIn) {
        if (endDate == null || startDate == null || endDate.before(startDate)) {
            return BigDecimal.ZERO;
        }
        RoundingMode roundingMode = roundingModeIn;
        if (null == roundingMode) {
            roundingMode = getBusiYearRoundingMode();
        }
        // Both dates are reduced to calendar days in the JVM default zone, so the time of day
        // plays no part in the day counts.
        LocalDate localStartDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate localEndDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Whole half-year spans aligned by day of month or by month end are answered exactly
        // without counting days. Example: 2021-03-15 to 2023-09-15 is 30 months, giving 30 / 12 =
        // 2.5.
        BigDecimal specialYearLen = halfYearSpecialCalculate(localStartDate, localEndDate);
        if (specialYearLen != BigDecimal.ZERO) {
            return specialYearLen;
        }
        int startDateYear = localStartDate.getYear();
        int endDateYear = localEndDate.getYear();
        // 求出开始日期到结束时间的共段中最近6个月整数倍的节点和工龄
        Tuple<Date, BigDecimal> nearNodeTuple = calculateNearNodeDate(localStartDate, localEndDate);
        BigDecimal yearLen;

        // Same-year spans are divided by that year's length at one decimal. Spans across years
        // split into a first partial year, whole middle years and a last partial year.
        if (endDateYear == startDateYear) {
            if (localStartDate.getMonthValue() == 2
                    && localStartDate == localStartDate.with(TemporalAdjusters.lastDayOfMonth())) {
                if(localEndDate.getMonthValue() == 8 && localEndDate != localEndDate.with(TemporalAdjusters.lastDayOfMonth())){
                    return BigDecimal.ZERO;
                }
            }
            // --- 结束日期和开始日期同年的情况 开始 ---
            // 算的是当年的从开始到结束的总天数
            long days = localStartDate.until(localEndDate, ChronoUnit.DAYS);
            // Dates in the same year are divided by the length of that year, always rounded DOWN
            // to one decimal, whatever the configured mode. For example, 2023-01-01 to 2023-06-30
            // is 180/365 = 0.49…, which gives 0.4.
            yearLen = getYearLenWithRoundingMode(localEndDate, days, 1, RoundingMode.DOWN);
            // --- 结束日期和开始日期同年的情况 结束 ---

        } else {
            // 跨年，又额外会有两种情况，第一种是今年和明年，另一种是年份没有直接相连，请注意！
            // 开始日期到开始日期所在年的 12-31 总天数
            LocalDate startDateCurYearLastDate = LocalDate.of(startDateYear, 12, 31);
            // Counted to the next 01-01, so the day from 12-31 to 01-01 belongs to the first year
            // and a start on 12-31 adds 1 day.
            long firstYearDiffDays = localStartDate.until(startDateCurYearLastDate.plusDays(1), ChronoUnit.DAYS);
            // 中间年数为年份差减 1
            BigDecimal midYearNum = BigDecimal.valueOf(endDateYear - startDateYear - 1);
            // 结束日期所在年的 01-01 到结束日期总天数
            LocalDate endDateCurYearFirstDate = LocalDate.of(endDateYear, 1, 1);
            // Counts days from 01-01 of the end year up to, but not including, the end date.
            long lastYearDiffDays = endDateCurYearFirstDate.until(localEndDate, ChronoUnit.DAYS);
            // Partial years are kept at 16 decimals so that the main rounding happens once, on the
            // sum. Example: 2022-07-01 to 2024-03-01 gives 184/365 ≈ 0.504, plus 1 middle year,
            // plus 60/366 ≈ 0.164, a sum ≈ 1.668 that rounds to 1.7 with HALF_UP.
            BigDecimal startDateYearLen = getYearLen(localStartDate, firstYearDiffDays, 16);
            BigDecimal endDateYearLen = getYearLen(localEndDate, lastYearDiffDays, 16);
            // The sum is rounded with the caller's mode or the configured one; only this
            // cross-year branch uses it.
            yearLen = startDateYearLen.add(midYearNum).add(endDateYearLen).setScale(1, roundingMode);
        }

        // Clamps to the nearest half-year node: a span ending after the node date is never shorter
        // than the node's years, and one ending before it is never longer. Example: 2023-01-15 to
        // 2023-07-16 is 182/365, which rounds down to 0.4. Its node is 0.5 at 2023-07-15, and
        // because the end is after that node, the result becomes 0.5.
        if (nearNodeTuple != null) {
            if ((endDate.after(nearNodeTuple.item1) && yearLen.compareTo(nearNodeTuple.item2) < 0)
                    || (endDate.before(nearNodeTuple.item1) && yearLen.compareTo(nearNodeTuple.item2) > 0)) {
                //结束时间在时间节点之后但工龄小于节点工龄，
                //或结束时间在时间节点之前但工龄大于节点工龄时，取节点工龄
                yearLen = nearNodeTuple.item2;
            }
        }

        return yearLen;
    }


    /**
     * @param startDate
     * @param endDate
     * @return 求出开始日期到结束时间的共段中最近6个月整数倍的节点和工龄
     */
    private static Tuple<Date, BigDecimal> calculateNearNodeDate(LocalDate startDate, LocalDate endDate){
        // 总月数按最近的6个月整数倍取整
        if (null == startDate || null == endDate) {
            return null;
        }
        //这个区间内有多少个月
        long intervalMonths = betweenMonths(startDate, endDate);
        //判断时间长度是否不少于3个月，看是否足以计算一段潜在时间节点
        if (intervalMonths < 3) {
            return null;
        }
        // Rounds the month count to a multiple of 6: remainders of 1 to 3 go down and 4 or 5 go
        // up. For example, 20 months becomes 18 and 22 becomes 24; spans under 3 months got no
        // node above.
        long modulo = intervalMonths % 6;
        if (modulo != 0) {
            intervalMonths = modulo > 3 ? intervalMonths + (6 - modulo) : intervalMonths - modulo;
        }
        //有 3 个 6个月的时间段， 0.5 * 3 为 1.5年为最近的潜在的时间节点的工作年限
        BigDecimal inervalOfYear = BigDecimal.valueOf(intervalMonths).divide(BigDecimal.valueOf(12));
        // The node date is the start date shifted by those months, with a month-end start kept at
        // month end.
        Date sDate = Date.from(startDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        Date nearNodeDate = getAddMonthDate(sDate, sDate, inervalOfYear);
        return Tuple.create(nearNodeDate, inervalOfYear);
    }

    /**
     * 月份差为半年整数倍时的特殊计算，满足条件时直接返回对应年限，否则返回 0
     * @param startDate 共业开始时间
     * @param endDate 共业结束时间
     */
    private static BigDecimal halfYearSpecialCalculate(LocalDate startDate, LocalDate endDate) {
        if (null == startDate || null == endDate) {
            return BigDecimal.ZERO;
        }
        // Only the calendar month difference is checked here; days of month are tested below.
        long intervalMonths = betweenMonths(startDate, endDate);
        boolean isIntegerMultiplication4HalfYearIntervalFlag = intervalMonths % 6 == 0;
        if(!isIntegerMultiplication4HalfYearIntervalFlag){
            return BigDecimal.ZERO;
        }
        //6个月的倍数
        BigDecimal inervalOfYear = BigDecimal.valueOf(intervalMonths).divide(BigDecimal.valueOf(12));

        // Each case below returns the whole half-years. Example: 2022-02-28 to 2022-08-31 is 6
        // months with both dates at month end, giving 0.5.
        LocalDate lastDayOfMonth4StartDay = startDate.with(TemporalAdjusters.lastDayOfMonth());
        LocalDate lastDayOfMonth4EndDay = endDate.with(TemporalAdjusters.lastDayOfMonth());

        int dayOfMonth4StartDay = startDate.getDayOfMonth();
        int dayOfMonth4EndtDay = endDate.getDayOfMonth();

        //开始时间和结束时间都是月底的情况，直接返回年限
        if (lastDayOfMonth4StartDay.equals(startDate) && lastDayOfMonth4EndDay.equals(endDate)) {
            return inervalOfYear;
        }
        //开始时间在8月、结束时间为2月月底且为29或30日的情况
        if (endDate.getMonthValue() == 2 && lastDayOfMonth4EndDay.equals(endDate) && startDate.getMonthValue() == 8
             &&(29 == dayOfMonth4EndtDay || 30 == dayOfMonth4EndtDay)) {
            return inervalOfYear;
        }
        //开始时间和结束时间的日相同，开始时间不是月底，且结束时间不是月底或在2月的情况
        if (dayOfMonth4StartDay == dayOfMonth4EndtDay && !lastDayOfMonth4StartDay.equals(startDate)
                && (!lastDayOfMonth4EndDay.equals(endDate) || 2 == endDate.getMonthValue())) {
            return inervalOfYear;
        }
        // Any other day alignment falls back to day counting. For example, 2022-03-10 to
        // 2022-09-20 returns zero here.
        return BigDecimal.ZERO;
    }



    /**
     * 求出两个日期之间的月份差
     * @param startDate
     * @param endDate
     */
    public static long betweenMonths(LocalDate startDate, LocalDate endDate){
        if((null == startDate || null == endDate)){
            return 0L;
        }
        int startYear = startDate.getYear();
        int startMonth = startDate.getMonthValue();
        int endYear = endDate.getYear();
        int endMonth = endDate.getMonthValue();
        // The day of month is ignored, so 2023-01-31 to 2023-02-01 counts as 1 month. The result
        // is negative when the end precedes the start.
        return (endYear - startYear) * 12 + (endMonth - startMonth);
    }

    /**
     * 基于当前年份和两个日期之间的总天数计算两个日期之间的年数
     * @param localDate 当前年份
     * @param days 包含两个日期之间的总天数
     * @param scale 保留的小数位数
     * @return 返回两个日期之间的年数
     */
    private static BigDecimal getYearLen(LocalDate localDate, long days, int scale) {
        return getYearLenWithRoundingMode(localDate, days, scale, getBusiYearRoundingMode());
    }


    /**
     * 基于当前年份和两个日期之间的总天数计算两个日期之间的年数
     * @param localDate 当前年份
     * @param days 包含两个日期之间的总天数
     * @param scale 保留的小数位数
     * @param roundingModeIn 向上取整、向下取整、不取整、四舍五入 这些模式
     * @return 返回两个日期之间的年数
     */
    private static BigDecimal getYearLenWithRoundingMode(LocalDate localDate, long days, int scale, RoundingMode roundingModeIn) {
        RoundingMode roundingMode = roundingModeIn;
        if (null == roundingMode) {
            roundingMode = getBusiYearRoundingMode();
        }
        BigDecimal yearLen;
        // The leap-year choice follows only the given date: a first partial year uses the start's
        // year and a last partial year uses the end's year.
        if (localDate.isLeapYear()) {
            yearLen = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(LEAP_YEAR_DAYS), scale, roundingMode);
        } else {
            yearLen = BigDecimal.valueOf(days).divide(BigDecimal.valueOf(COMMON_YEAR_DAYS), scale, roundingMode);
        }
        return yearLen;
    }

    /**
     * 按年限加上对应月数得到日期
     * @param date
     * @param precision
     */
    public static Date getAddMonthDate(Date date, BigDecimal precision) {
        // Adds whole months only, since 12 × years is truncated by longValue. So 1.25 years adds
        // 15 months and 0.1 years adds 1 month.
        BigDecimal month = BigDecimal.valueOf(12).multiply(precision);
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate realLocalDate = localDate.plusMonths(month.longValue());
        return Date.from(realLocalDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * baseDate controls month-end and August alignment while startDate is the date that gets
     * shifted; calculateNearNodeDate passes the same date for both.
     */
    public static Date getAddMonthDate(Date baseDate, Date startDate, BigDecimal precision) {
        BigDecimal month = BigDecimal.valueOf(12).multiply(precision);
        LocalDate localDate = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate realLocalDate = localDate.plusMonths(month.longValue());
        // A month-end base forces the result to month end. For example, 2022-02-28 plus 6 months
        // becomes 2022-08-31 instead of 2022-08-28.
        boolean lastDayOfMonth = lastDayOfMonth(baseDate);
        if (lastDayOfMonth) {
            LocalDate realLastDayOfMonth = realLocalDate.with(TemporalAdjusters.lastDayOfMonth());
            if (!realLastDayOfMonth.equals(realLocalDate)) {
                realLocalDate = realLastDayOfMonth;
            }
        } else {
            //基准日期不是月底时：年限为半年、基准日期为8月29或30日且结果落在8月，结果的日对齐基准日期
            LocalDate baseLocalDate = baseDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // BigDecimal.equals compares scale as well, so only a precision of exactly 0.5 with
            // one decimal matches; 0.50 would not.
            if (BigDecimal.valueOf(0.5).equals(precision) && 8 == baseLocalDate.getMonthValue()
                    && (29 == baseLocalDate.getDayOfMonth() || 30 == baseLocalDate.getDayOfMonth()) && 8 == realLocalDate.getMonthValue()) {
                realLocalDate = LocalDate.of(realLocalDate.getYear(), realLocalDate.getMonthValue(), baseLocalDate.getDayOfMonth());
            }
        }
        return Date.from(realLocalDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }

    private static boolean lastDayOfMonth(Date date) {
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate lastDayOfMonth = localDate.with(TemporalAdjusters.lastDayOfMonth());
        return lastDayOfMonth.equals(localDate);
    }

    // 业务年限取整模式，取自开发参数配置
    public static RoundingMode getBusiYearRoundingMode() {
        // The config value is the name of a RoundingMode constant. UNNECESSARY is swapped for
        // HALF_UP because it throws on the inexact divisions used above, and an unknown name falls
        // back to HALF_UP in the catch.
        String roundingModeStr = getDevParamConfigByBusinessKey("hspm_business_year_rounding_mode", "businessvalue");
        try {
            if (HRStringUtils.equalsIgnoreCase(roundingModeStr, "UNNECESSARY")) {
                roundingModeStr = "HALF_UP";
            }
            return RoundingMode.valueOf(roundingModeStr);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("", e);
            return RoundingMode.HALF_UP;
        }
    }

    public static String getDevParamConfigByBusinessKey(String businessKey, String queryValue) {
        // Read-through cache: a cached Base64-serialized row is deserialized and the requested
        // field returned. Otherwise the row is queried by businesskey, stored under that key, and
        // read, with a missing row giving an empty string.
        IHRAppCache ihrAppCache =HRAppCache.get("hpfs:DevelopParamConfig") ;
        String cache = ihrAppCache.get(businessKey, String.class);
        if (StringUtils.isNotBlank(cache)){
            DynamicObject cacheObject = SerializationUtils.deSerializeFromBase64(cache);
            if (cacheObject != null){
                return cacheObject.getString(queryValue);
            }
        }
        DEV_PARAM_CONFIG.queryOriginalOne("businessvalue,largebusinessvalue_tag",new QFilter[]{new QFilter("businesskey", "=", businessKey)});
        DynamicObject configObject = DEV_PARAM_CONFIG.queryOriginalOne("businessvalue,largebusinessvalue_tag",new QFilter[]{new QFilter("businesskey", "=", businessKey)});
        ihrAppCache.put(businessKey, SerializationUtils.serializeToBase64(configObject));
        return configObject == null ? "" : configObject.getString(queryValue);
    }


    /**
     * Sets lastComserCount on each model through four stages: requested person ids, then their
     * person index ids, then all persons with those indexes, then those persons' service-length
     * records. Any stage that finds nothing ends the method and leaves models untouched.
     */
    public static void getHisComserCount(List<PerserModel> perserModelList) {
        if (CollectionUtils.isEmpty(perserModelList)) {
            return;
        }
        LOGGER.info("==getHisComserCount perserModelList.size:{}=",perserModelList.size());
        Set<Long> personIds = perserModelList.stream().map(PerserModel::getPersonId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(personIds)) {
            return;
        }
        QFilter statusFilter = new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
        QFilter idFilter = new QFilter("id", "in", personIds);
        //根据人员的id获取人员及其pid
        DynamicObject[] personDys = personHelper.query("id, personindexid",new QFilter[]{statusFilter, idFilter});
        if(null == personDys || personDys.length == 0){
            return;
        }
        // If a person id appears twice, the later row's index wins.
        Map<Long, Long> personIdpidTmp = Arrays.stream(personDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("personindexid"), (oldVal, newVal) -> newVal));
        //pid 为空时记为 0
        Map<Long, Long> personIdpidMap = personIds.stream().collect(Collectors.toMap(personId -> personId,
                personId -> personIdpidTmp.get(personId) == null ? 0L : personIdpidTmp.get(personId), (oldVal, newVal) -> newVal));
        if (CollectionUtils.isEmpty(personIdpidMap)){
            return;
        }
        // An index of 0 can be part of this query; such persons are skipped in the loop below.
        QFilter pidFilter =  new QFilter("personindexid", "in",personIdpidMap.values());
        //根据pid 查 所有人员
        DynamicObject[] personDysByPid = personHelper.query("id, personindexid",new QFilter[]{pidFilter, statusFilter});
        //按 pid 分组的人员
        Map<Long, List<DynamicObject>> pidpersonDysMap = Arrays.stream(personDysByPid).collect(Collectors.groupingBy(dy -> dy.getLong("personindexid")));
        //当前人员id 对应的同 pid 人员id
        Map<Long, List<Long>> personIdpersonDysMap = new HashMap<>(pidpersonDysMap.size());
        for (Map.Entry<Long, Long> entry : personIdpidMap.entrySet()){
            Long personId = entry.getKey();
            Long pid = entry.getValue();
            // A person without an index gets no group here and later receives zero earlier
            // service.
            if (pid == 0L) {
                continue;
            }
            List<DynamicObject> personList = pidpersonDysMap.get(pid);
            if (CollectionUtils.isEmpty(personList)){
                continue;
            }
            personIdpersonDysMap.put(personId, personList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        }
        if (CollectionUtils.isEmpty(personIdpersonDysMap)){
            return;
        }
        // The lists are flattened across all requested persons so that one service-length query
        // covers the whole batch.
        List<Long> allPersonIds = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> entry : personIdpersonDysMap.entrySet()){
            if (CollectionUtils.isEmpty(entry.getValue())){
                continue;
            }
            allPersonIds.addAll(entry.getValue());
        }
        if (CollectionUtils.isEmpty(allPersonIds)){
            return;
        }
        QFilter personIdFilter = new QFilter("person.id", "in", allPersonIds);

        // Loads comsercount, joincomdate, person id and employee, which are the fields the
        // selection below reads.
        DynamicObject[] perserDysByPersonId = perserlenHelper.query("comsercount, joincomdate, person.id, employee", new QFilter[]{personIdFilter, statusFilter});
        Map<Long, List<DynamicObject>> personIdPerserDyMap = new HashMap<>(personIds.size());
        // Each requested person gets an entry, empty when it has no index group; records for every
        // person in its group are gathered by scanning the query result.
        for(Long personId : personIds){
            List<Long> personIdsList = personIdpersonDysMap.get(personId);
            if (CollectionUtils.isEmpty(personIdsList)){
                personIdPerserDyMap.put(personId, new ArrayList<>(1));
                continue;
            }
            List<DynamicObject> personPerserList = new ArrayList<>();
            for (Long personid : personIdsList){
                for (DynamicObject perserDy : perserDysByPersonId) {
                    if (perserDy.getLong("person.id") == personid){
                        personPerserList.add(perserDy);
                    }
                }
            }
            personIdPerserDyMap.put(personId, personPerserList);
        }
        for(PerserModel perserModel : perserModelList){
            //取同一 pid 下各人员的工龄记录
            Long personId = perserModel.getPersonId();
            List<DynamicObject> personPerserList = personIdPerserDyMap.get(personId);
            // No records in the group means zero earlier service.
            if (CollectionUtils.isEmpty(personPerserList)) {
                perserModel.setLastComserCount(BigDecimal.ZERO);
                continue;
            }
            Date joinDate = perserModel.getJoincomDate();
            long employeeId = perserModel.getEmployeeId();
            // A model without a join date keeps its previous lastComserCount. Otherwise the chosen
            // record has the latest joincomdate strictly before this join date and a different
            // employee id; for records joined in 2015 and 2018 before a 2020 join, the 2018 count
            // is used.
            if (joinDate != null) {
                //查找除自己以外，上一段共业
                Optional<DynamicObject> maxJoinComDateOnbrd = personPerserList.stream().filter(perser -> perser.getDate("joincomdate") != null)
                    .filter(perser -> joinDate.after(perser.getDate("joincomdate"))).filter(perser ->
                        employeeId != perser.getLong("employee.id"))
                    .max(Comparator.comparing(dy -> dy.getDate("joincomdate")));
                if (maxJoinComDateOnbrd.isPresent()) {
                    BigDecimal comsercount = maxJoinComDateOnbrd.get().getBigDecimal("comsercount");
                    perserModel.setLastComserCount(comsercount);
                    continue;
                }
                perserModel.setLastComserCount(BigDecimal.ZERO);
            }
        }
    }


    /**
     * @param joincomDate 开始时间
     * @param adjustTime 调整时间
     * @param pid 人员index
     * @param useDate 结束时间
     */
    public static BigDecimal calcComsercountByPid(Date joincomDate, BigDecimal adjustTime, Long pid, Date useDate) {
        // adjustTime must be non-null. Unlike getCalcComsercount, the earlier stint is found
        // directly by person index, and no labor relation is excluded.
        BigDecimal serviceLen = adjustTime.add(calcYearsDiff(useDate, joincomDate));
        BigDecimal comserCount = calcRecOnbrdComsercounByPid(pid, joincomDate);
        return serviceLen.add(comserCount);
    }

    /**
     * 查找最近的一条其他的劳动关系的至今工龄
     * @param pid
     * @param joincomDate
     */
    public static BigDecimal calcRecOnbrdComsercounByPid(Long pid, Date joincomDate) {
        // Zero is returned when the index is missing, has no current persons, or has no
        // service-length records.
        BigDecimal comsercount = BigDecimal.ZERO;
        if (pid == null || pid == 0) {
            return comsercount;
        }
        QFilter statusFilter = new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
        QFilter pidFilter =  new QFilter("personindexid", "=", pid);
        //根据pid 查 所有人员
        DynamicObject[] personDysByPid = personHelper.query("id, personindexid",new QFilter[]{pidFilter, statusFilter});
        if(null == personDysByPid || personDysByPid.length == 0){
            return comsercount;
        }
        List<Long> personIds = Arrays.stream(personDysByPid).map(dy->dy.getLong("id")).collect(Collectors.toList());
        QFilter personIdsQFilter = new QFilter("person.id", "in", personIds);
        DynamicObject[] perserDysByPersonId = perserlenHelper.query("comsercount, joincomdate, person.id", new QFilter[]{personIdsQFilter, statusFilter});
        if(null == perserDysByPersonId || perserDysByPersonId.length == 0){
            return comsercount;
        }
        // Takes the record with the latest joincomdate strictly before joincomDate. joincomDate
        // must be non-null once records exist.
        Optional<DynamicObject> maxJoinComDateOnbrd = Arrays.stream(perserDysByPersonId).filter(perser -> perser.getDate("joincomdate") != null)
            .filter(perser -> joincomDate.after(perser.getDate("joincomdate")))
            .max(Comparator.comparing(dy -> dy.getDate("joincomdate")));
        if (maxJoinComDateOnbrd.isPresent()){
            comsercount = maxJoinComDateOnbrd.get().getBigDecimal("comsercount");
        }
        return comsercount;
    }


    public static BigDecimal getSocialWorkage(DynamicObject perserDy) {
        if (perserDy == null) {
            return BigDecimal.ZERO;
        }
        // The join date and adjustment come from the joinworktime and adjustworkage fields of the
        // given record.
        Date joinworktime = perserDy.getDate("joinworktime");
        BigDecimal adjustworktime = perserDy.getBigDecimal("adjustworkage");
        return getSocialWorkage(joinworktime, adjustworktime);
    }

    public static BigDecimal getSocialWorkage(Date joinWorktime, BigDecimal adjustworkage) {
        if (joinWorktime == null) {
            LOGGER.error("==joinWorktime is null==");
            return BigDecimal.ZERO;
        }
        if (adjustworkage == null) {
            adjustworkage = BigDecimal.ZERO;
        }
        // Service is counted up to today, so a future join date yields only the adjustment.
        return adjustworkage.add(HRPerserlenHelper.calcYearsDiff(new Date(), joinWorktime));
    }

}
