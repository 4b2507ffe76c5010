package kd.hr.hbp.business.function.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;

/**
 * Evaluates report formulas (calculated fields) with the platform's formula engine. Variables are
 * named by field alias and take their values from the parameter map.
 */
public class ReportFunctionExecuteService {

    private static final ReportFunctionExecuteService INSTANCE = new ReportFunctionExecuteService();

    /**
     * Parsed formulas of {@link #execute(String, Map)}, keyed by formula text.
     */
    private final Map<String, Expr> exprCache = new ConcurrentHashMap<>(16);

    private ReportFunctionExecuteService() {
    }

    public static ReportFunctionExecuteService getInstance() {
        return INSTANCE;
    }

    public Expr parseExpr(String formula) {
        return ExprParser.parse(formula);
    }

    public Object execute(String formula, Expr expr, Map<String, Object> paramMap) {
        return expr.eval(paramMap);
    }

    public Object execute(String formula, Map<String, Object> paramMap) {
        return execute(formula, exprCache.computeIfAbsent(formula, this::parseExpr), paramMap);
    }
}
