/*
 * Provides overloaded arithmetic, equality, ordering and array-conversion helpers, with one
 * version per operand type: BigDecimal, Integer, String, Boolean, Date, Calendar, DynamicObject
 * and Object. The methods keep no state between calls, so one instance, or a clone of it, can
 * serve any number of calls. The Integer add and subtract check the exact result against the int
 * range, while multiply and divide widen to BigDecimal. Date comparisons drop milliseconds and can
 * ignore time of day, and each comparison family treats null in its own way. The array converters
 * return an input that already has the target type, convert String arrays element by element, and
 * return null for any other input.
 */
package kd.hr.hbp.business.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class HRDefineFunction implements Cloneable {

    /**
     * Used only by parseDate, to record strings that fail to parse.
     */
    private static final Log log = LogFactory.getLog(HRDefineFunction.class);

    /**
     * Exact sum with no rounding; a null argument throws NullPointerException.
     */
    public BigDecimal plus(BigDecimal value1, BigDecimal value2) {
        return value1.add(value2);
    }

    public Integer plus(Integer value1, Integer value2) throws Exception {
        // Adding in BigDecimal keeps the true sum, so overflow is caught before narrowing:
        // 2147483647 + 1 gives 2147483648 and throws instead of wrapping to -2147483648. A null
        // argument becomes the text "null", which BigDecimal rejects with NumberFormatException.
        // A sum below the smallest int throws ArithmeticException from intValueExact.
        BigDecimal result = new BigDecimal(String.valueOf(value1)).add(new BigDecimal(String.valueOf(value2)));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MAX_VALUE))) > 0) {
            throw new Exception(ResManager.loadKDString("两个整数相加的结果数据过大，超出了整数的最大值(2147483647)。",
                "ParentFormulaParse_0", "hrmp-hbp-business", new Object[0]));
        }
        return result.intValueExact();
    }

    public BigDecimal subtract(BigDecimal value1, BigDecimal value2) {
        return value1.subtract(value2);
    }

    public Integer subtract(Integer value1, Integer value2) throws Exception {
        // Subtracting in BigDecimal keeps the true difference, so -2147483648 - 1 gives
        // -2147483649 and throws instead of wrapping. A difference above the largest int throws
        // ArithmeticException from intValueExact.
        BigDecimal result = new BigDecimal(String.valueOf(value1)).subtract(new BigDecimal(String.valueOf(value2)));
        if (result.compareTo(new BigDecimal(String.valueOf(Integer.MIN_VALUE))) < 0) {
            throw new Exception(ResManager.loadKDString("两个整数相减的结果数据过小，小于整数的最小值(-2147483648)。",
                "ParentFormulaParse_1", "hrmp-hbp-business", new Object[0]));
        }
        return result.intValueExact();
    }

    public BigDecimal multiply(BigDecimal value1, BigDecimal value2) {
        return value1.multiply(value2);
    }

    /**
     * Returns BigDecimal rather than Integer, so products beyond the int range stay exact: 100000
     * * 100000 gives 10000000000. A null argument throws NullPointerException on unboxing.
     */
    public BigDecimal multiply(Integer value1, Integer value2) {
        return new BigDecimal(value1.intValue()).multiply(new BigDecimal(value2.intValue()));
    }

    /**
     * The quotient always has 10 decimal places, rounded half-up (mode 4): 1 / 3 gives
     * 0.3333333333 and 2 / 3 gives 0.6666666667. The zero test uses compareTo, so 0.00 also counts
     * as zero.
     */
    public BigDecimal divide(BigDecimal value1, BigDecimal value2) throws Exception {
        if (value2.compareTo(new BigDecimal("0")) == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。", "ParentFormulaParse_3", "hrmp-hbp-business"));
        }
        return value1.divide(value2, 10, 4);
    }

    /**
     * The zero test unboxes value2, so a null divisor throws NullPointerException instead of the
     * zero-divisor message. Both operands are widened to BigDecimal, so 7 / 2 gives 3.5000000000,
     * not 3.
     */
    public BigDecimal divide(Integer value1, Integer value2) throws Exception {
        if (value2 == 0) {
            throw new Exception(ResManager.loadKDString("除数不能为零。", "ParentFormulaParse_3", "hrmp-hbp-business"));
        }
        return new BigDecimal(value1.intValue()).divide(new BigDecimal(value2.intValue()), 10, 4);
    }

    /**
     * Rounds half-up to the given number of decimal places: 2.345 with scale 2 gives 2.35.
     */
    public BigDecimal rounding(BigDecimal value, Integer scale) {
        return value.setScale(scale, 4);
    }

    /**
     * Case-sensitive; two nulls are equal, and null against any string is unequal.
     */
    public boolean isEqual(String string1, String string2) {
        if (string1 != null) {
            return string1.equals(string2);
        }
        return string2 == null;
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 are equal here even though BigDecimal.equals would
     * call them different. Null equals only null.
     */
    public boolean isEqual(BigDecimal value1, BigDecimal value2) {
        if (value1 == null || value2 == null) {
            return (value1 == null && value2 == null);
        }
        return value1.compareTo(value2) == 0;
    }

    public boolean isEqual(Integer value1, Integer value2) {
        if (value1 != null) {
            return value1.equals(value2);
        }
        return value2 == null;
    }

    public boolean isEqual(Boolean value1, Boolean value2) {
        if (value1 != null) {
            return value1.equals(value2);
        }
        return value2 == null;
    }

    public boolean isEqual(Date date1, Date date2) {
        return isEqual(date1, date2, true);
    }

    /**
     * Milliseconds are dropped first, so 10:00:00.100 equals 10:00:00.900. With checkHourMinSec
     * false, both values are moved to the start of their day in the default time zone, so any two
     * moments on the same calendar day are equal.
     */
    public boolean isEqual(Date date1, Date date2, boolean checkHourMinSec) {
        if (date1 == null || date2 == null) {
            return (date1 == null && date2 == null);
        }
        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        return dateTime1.equals(dateTime2);
    }
    /**
     * 比较两个基础数据是否是同一条数据
     * @param value1 基础数据一
     * @param value2 基础数据二
     * @return 主键相同或都为空时返回true
     */
    public boolean isEqual(DynamicObject value1, DynamicObject value2) {
    	// Primary keys are compared as text, so a Long 1 and a String "1" match. Two objects whose
    	// keys are both null also match, because both turn into the text "null".
    	if(value1==null && value2==null) {
    		return true;
    	}else if((value1==null && value2!=null) ||(value1!=null && value2==null) ) {
    		return false;
    	}else{
    		Object pkValue1=value1.getPkValue();
    		Object pkValue2=value2.getPkValue();
    		return String.valueOf(pkValue1).equals(String.valueOf(pkValue2));
    	}
    }

    /**
     * Fallback for types with no overload of their own; the comparison is left to
     * HRObjectUtils.equals.
     */
    public boolean isEqual(Object value1, Object value2) {
        return HRObjectUtils.equals(value1, value2);
    }

    public boolean unEqual(BigDecimal value1, BigDecimal value2) {
        return !isEqual(value1, value2);
    }

    public boolean unEqual(Integer value1, Integer value2) {
        return !isEqual(value1, value2);
    }

    public boolean unEqual(String string1, String string2) {
        return !isEqual(string1, string2);
    }

    public boolean unEqual(Boolean value1, Boolean value2) {
        return !isEqual(value1, value2);
    }

    public boolean unEqual(Date date1, Date date2) {
        // Same as the two-argument isEqual, so the dates are compared down to the second.
        return !isEqual(date1, date2, true);
    }

    public boolean unEqual(Object value1, Object value2) {
        return !isEqual(value1, value2);
    }

    public boolean unEqual(Date date1, Date date2, boolean checkHourMinSec) {
        return !isEqual(date1, date2, checkHourMinSec);
    }
    
    public boolean unEqual(DynamicObject value1, DynamicObject value2) {
        return !isEqual(value1, value2);
    }

    /**
     * Null counts as 0 on either side, so gt(null, -1) is true and gt(null, 0) is false. The
     * Integer and BigDecimal versions of lt, gtOrEqual and ltOrEqual follow the same rule.
     */
    public boolean gt(Integer value1, Integer value2) {
        if (value1 == null) {
            value1 = Integer.valueOf(0);
        }
        if (value2 == null) {
            value2 = Integer.valueOf(0);
        }
        return value1.compareTo(value2) > 0;
    }
    
    /**
     * 检查时间一是否在时间二后面
     */
    public boolean gt(Calendar calendar1, Calendar calendar2) {
    	// Calendar.compareTo compares millisecond instants, so unlike the Date versions,
    	// milliseconds count here. There is no null check, so a null calendar throws
    	// NullPointerException.
    	return calendar1.compareTo(calendar2)>0;
    }

    public boolean gt(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) > 0;
    }

    public boolean gt(Date date1, Date date2) {
        // Null acts as earlier than any date: a null date1 is never after anything, and any date
        // is after a null date2.
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return true;
        }
        return gt(date1, date2, true);
    }

    public boolean gt(Date date1, Date date2, boolean checkHourMinSec) {
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return true;
        }

        // Truncation is the same as in isEqual, so two dates that differ only in milliseconds are
        // neither greater nor less than each other.
        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        return dateTime1.isAfter(dateTime2);
    }

    public boolean lt(Integer value1, Integer value2) {
        if (value1 == null) {
            value1 = Integer.valueOf(0);
        }
        if (value2 == null) {
            value2 = Integer.valueOf(0);
        }
        return value1.compareTo(value2) < 0;
    }

    public boolean lt(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) < 0;
    }

    public boolean lt(Date date1, Date date2) {
        // Unlike gt, a null on either side gives false, so lt(null, d) is false even though gt(d,
        // null) is true.
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return false;
        }
        return lt(date1, date2, true);
    }

    public boolean lt(Date date1, Date date2, boolean checkHourMinSec) {
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return false;
        }

        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        return dateTime1.isBefore(dateTime2);
    }
    
    /**
     * 检查时间一是否在时间二前面
     */
    public boolean lt(Calendar calendar1, Calendar calendar2) {
    	return calendar1.compareTo(calendar2)<0;
    }

    public boolean gtOrEqual(Integer value1, Integer value2) {
        if (value1 == null) {
            value1 = Integer.valueOf(0);
        }
        if (value2 == null) {
            value2 = Integer.valueOf(0);
        }
        return value1.compareTo(value2) >= 0;
    }

    public boolean gtOrEqual(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) >= 0;
    }

    public boolean gtOrEqual(Date date1, Date date2) {
        // Two nulls count as equal; otherwise null ranks earliest, as in gt, so gtOrEqual(d, null)
        // is true and gtOrEqual(null, d) is false.
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return true;
        }
        return gtOrEqual(date1, date2, true);
    }

    public boolean gtOrEqual(Date date1, Date date2, boolean checkHourMinSec) {
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return true;
        }

        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        return dateTime1.compareTo(dateTime2) >= 0;
    }

    public boolean ltOrEqual(Integer value1, Integer value2) {
        if (value1 == null) {
            value1 = Integer.valueOf(0);
        }
        if (value2 == null) {
            value2 = Integer.valueOf(0);
        }
        return value1.compareTo(value2) <= 0;
    }

    public boolean ltOrEqual(BigDecimal value1, BigDecimal value2) {
        if (value1 == null) {
            value1 = new BigDecimal(0);
        }
        if (value2 == null) {
            value2 = new BigDecimal(0);
        }
        return value1.compareTo(value2) <= 0;
    }
    
    /**
     * 比较两个时间的先后
     * 
     * @param calendar1
     *            时间一
     * @param calendar2
     *            时间二
     * @return 如果时间一不在时间二后面返回true，否则返回false
     */
    public boolean ltOrEqual(Calendar calendar1, Calendar calendar2) {
    	return calendar1.compareTo(calendar2) <= 0;
    }

    public boolean ltOrEqual(Date date1, Date date2) {
        // Null ranks earliest: ltOrEqual(null, d) is true and ltOrEqual(d, null) is false; two
        // nulls are equal.
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null) {
            return true;
        }
        if (date2 == null) {
            return false;
        }
        return ltOrEqual(date1, date2, true);
    }

    public boolean ltOrEqual(Date date1, Date date2, boolean checkHourMinSec) {
        if (date1 == null && date2 == null) {
            return true;
        }
        if (date1 == null) {
            return true;
        }
        if (date2 == null) {
            return false;
        }

        DateTime dateTime1 = new DateTime(date1);
        DateTime dateTime2 = new DateTime(date2);
        dateTime1 = dateTime1.withMillisOfSecond(0);
        dateTime2 = dateTime2.withMillisOfSecond(0);
        if (!checkHourMinSec) {
            dateTime1 = dateTime1.withTimeAtStartOfDay();
            dateTime2 = dateTime2.withTimeAtStartOfDay();
        }
        return dateTime1.compareTo(dateTime2) <= 0;
    }

    @Override
    public Object clone() {
        // Shallow copy from Object.clone. Because the class implements Cloneable,
        // CloneNotSupportedException cannot be thrown here, and the catch only satisfies the
        // checked signature.
        Object object;
        try {
            object = super.clone();
        }
        catch (CloneNotSupportedException cloneneverthrowex) {
            throw new InternalError("Can't clone CloneInstance", cloneneverthrowex);
        }
        return object;
    }

    public Boolean[] getBooleanArray(Object value) {
        // A Boolean[] input is returned as the same array, not a copy.
        if (value instanceof Boolean[])
            return (Boolean[])value;
        if (value instanceof boolean[]) {
            List<Boolean> list = Lists.newArrayListWithExpectedSize(((boolean[])value).length);
            for (boolean b : (boolean[])value)
                list.add(Boolean.valueOf(b));
            return list.toArray(new Boolean[0]);
        }
        if (value instanceof String[]) {
            List<Boolean> list = Lists.newArrayListWithExpectedSize(((String[])value).length);
            for (String str : (String[])value) {
                // Only "1" or "true" in any case gives TRUE; anything else, including "yes" and
                // null, gives FALSE. For example {"1", "TRUE", "yes", null} becomes {true, true,
                // false, false}.
                if ("1".equals(str) || "true".equalsIgnoreCase(str)) {
                    list.add(Boolean.TRUE);
                } else {
                    list.add(Boolean.FALSE);
                }
            }
            return list.toArray(new Boolean[0]);
        }
        return null;
    }

    public Integer[] getIntArray(Object value) {
        // An Integer[] input is returned as the same array; BigDecimal elements are truncated by
        // intValue, so 2.9 becomes 2.
        if (value instanceof Integer[])
            return (Integer[])value;
        if (value instanceof BigDecimal[]) {
            List<Integer> list = Lists.newArrayListWithExpectedSize(((BigDecimal[])value).length);
            for (BigDecimal bigDecimal : (BigDecimal[])value)
                list.add(Integer.valueOf(bigDecimal.intValue()));
            return list.toArray(new Integer[0]);
        }
        if (value instanceof String[]) {
            List<Integer> list = Lists.newArrayListWithExpectedSize(((String[])value).length);
            for (String str : (String[])value) {
                // StringUtils.isNumeric accepts only digits, so "-5", "1.5", the empty string and
                // null all become 0. A digit string beyond the int range passes the check, and
                // parseInt then throws NumberFormatException.
                if (StringUtils.isNumeric(str)) {
                    list.add(Integer.valueOf(Integer.parseInt(str)));
                } else {
                    list.add(Integer.valueOf(0));
                }
            }
            return list.toArray(new Integer[0]);
        }
        return null;
    }

    public Date[] getDateArray(Object value) {
        // A Date[] input is returned as the same array; each String element goes through
        // parseDate, so any element that fails to parse becomes null and the result keeps the
        // input's length.
        if (value instanceof Date[])
            return (Date[])value;
        if (value instanceof String[]) {
            List<Date> list = Lists.newArrayListWithExpectedSize(((String[])value).length);
            for (String str : (String[])value) {
                list.add(parseDate(str));
            }
            return list.toArray(new Date[0]);
        }
        return null;
    }

    public Date parseDate(String dateStr) {
        // Parsing is left to HRDateTimeUtils.parseDateLocal. A ParseException is logged and
        // swallowed, so callers get null instead of an exception and must check for it.
        Date dt = null;
        try {
            dt = HRDateTimeUtils.parseDateLocal(dateStr);
        }
        catch (ParseException ex) {
            log.error("parse date error, dateStr = {}", dateStr, ex);
        }
        return dt;
    }
}
