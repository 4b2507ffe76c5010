package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The rows of a data grade: a row whose parameter values equal the arguments (compared as text)
 * gives its return values.
 */
public class DataGradeVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object[]> paramRows = new ArrayList<>(8);
    private final List<Map<String, Object>> returnRows = new ArrayList<>(8);

    public void addRow(Object[] paramValues, Map<String, Object> returnValues) {
        paramRows.add(paramValues);
        returnRows.add(returnValues);
    }

    /**
     * The matching row's return values, or null when no row matches.
     */
    public Map<String, Object> match(Object[] args) {
        for (int i = 0; i < paramRows.size(); i++) {
            Object[] row = paramRows.get(i);
            if (row.length != args.length) {
                continue;
            }
            boolean matched = true;
            for (int k = 0; k < row.length && matched; k++) {
                matched = Objects.equals(text(row[k]), text(args[k]));
            }
            if (matched) {
                return returnRows.get(i);
            }
        }
        return null;
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }
}
