/*
 * Re-indents formula text line by line, keeping a nesting depth that block-opening keywords raise
 * and closing keywords lower. Keyword matching looks only at the first whitespace-separated word
 * of each trimmed line.
 */
package kd.hr.hbp.business.service.formula;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;

/**
 * Lays out a formula's display text: one statement keyword block per line, nested blocks indented
 * by four spaces, blank lines and trailing spaces dropped.
 */
public class FormulaFormatService {

    private FormulaFormatService() {
    }

    public static String formatFormulaExp(String exp, FormulaInfo formulaInfo) {
        if (exp == null) {
            return null;
        }
        List<String> lines = new ArrayList<>(16);
        int depth = 0;
        // Splits on both Unix and Windows line ends, so no carriage return is left in a line.
        for (String raw : exp.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            String first = line.split("\\s+")[0];
            boolean closes = FormulaKeyEnum.ENDIF.getAlias().equals(first) || FormulaKeyEnum.ENDWHILE.getAlias().equals(first)
                    || FormulaKeyEnum.ELSE.getAlias().equals(first) || FormulaKeyEnum.ELSEIF.getAlias().equals(first);
            // ELSE and ELSEIF both close and reopen a block. For IF / x / ELSE / y / ENDIF the
            // printed depths are 0, 1, 0, 1, 0. An unmatched closer never takes the depth below
            // zero.
            if (closes && depth > 0) {
                depth--;
            }
            StringBuilder indented = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                indented.append("    ");
            }
            lines.add(indented.append(line).toString());
            if (FormulaKeyEnum.IF.getAlias().equals(first) || FormulaKeyEnum.WHILE.getAlias().equals(first)
                    || FormulaKeyEnum.ELSE.getAlias().equals(first) || FormulaKeyEnum.ELSEIF.getAlias().equals(first)) {
                depth++;
            }
        }
        return String.join("\n", lines);
    }
}
