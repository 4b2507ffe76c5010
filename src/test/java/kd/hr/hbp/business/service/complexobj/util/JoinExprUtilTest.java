/*
 * Checks how JoinExprUtil turns a join relation's condition rows into table details for SQL.
 * conditionTrans resolves each side of a row against the main entity or the aliased related
 * entity. It reports the main, split, entry and sub-entry tables and primary keys of each field, a
 * join number per row, and whether each row and the whole relation can be joined.
 * conditionContainEntrySplit tells whether any row reaches an entry field. Date literals written
 * as {ts'...'} are read back by exprToDate.
 */
package kd.hr.hbp.business.service.complexobj.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.model.JoinConditionRowDetail;
import kd.hr.hbp.business.service.complexobj.model.JoinEntityRelation;
import kd.hr.hbp.business.service.complexobj.model.JoinFieldDetail;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import org.junit.jupiter.api.Test;

class JoinExprUtilTest {

    /**
     * Every relation joins cxtest_employee to cxtest_position under alias "p".
     */
    private static HRComplexObjJoinRelation relation(HRComplexObjConditionRow... rows) {
        HRComplexObjJoinRelation relation = new HRComplexObjJoinRelation();
        relation.setEntityNumber("cxtest_employee");
        relation.setRelEntityNumber("cxtest_position");
        relation.setRelEntityAlias("p");
        relation.setCondition(List.of(rows));
        return relation;
    }

    @Test
    void findsTheTablesAndJoinKindOfEachConditionRow() {
        // With false as the third argument the right side is the constant 'A01', so that row has
        // no right field.
        HRComplexObjJoinRelation relation = relation(new HRComplexObjConditionRow("org", "p.org", true),
                new HRComplexObjConditionRow("workentry.company", "p.name", true),
                new HRComplexObjConditionRow("workentry.projectentry.project", "p.holder", true),
                new HRComplexObjConditionRow("salary", "p.number", true),
                new HRComplexObjConditionRow("p.number", "'A01'", false));

        // The alias map tells conditionTrans that "p" means cxtest_position.
        JoinEntityRelation result = JoinExprUtil.conditionTrans("cxtest_employee", relation,
                Map.of("p", "cxtest_position"), Map.of());

        List<JoinConditionRowDetail> rows = result.getJoinRowList();
        assertTrue(result.isJoinAble());
        // The join numbers and canJoin flags are fixed per row, and only the first row, main-table
        // org against p.org, is marked joinable.
        assertEquals(List.of(1, 4, 3, 4, 9), rows.stream().map(JoinConditionRowDetail::getJoinNum).toList());
        assertEquals(List.of(true, false, false, false, false), rows.stream().map(JoinConditionRowDetail::isCanJoin).toList());
        JoinFieldDetail org = rows.get(0).getLeftField();
        // org lives in the main table t_cxtest_employee, keyed by fid.
        assertEquals(List.of("t_cxtest_employee", "fid", "t_cxtest_employee"),
                List.of(org.getMainTable(), org.getMainTablePk(), org.getFieldRealTable()));
        assertTrue(org.isMainEntityField());
        JoinFieldDetail name = rows.get(1).getRightField();
        // p.name is multi-language, so its split table is the _L table.
        assertEquals(List.of("t_cxtest_position", "t_cxtest_position_L"), List.of(name.getMainTable(), name.getSplitTable()));
        assertTrue(name.isMulangField());
        // The workentry entry maps to t_cxtest_work, keyed by fentryid.
        assertEquals(List.of("t_cxtest_work", "fentryid"),
                List.of(rows.get(1).getLeftField().getEntryTable(), rows.get(1).getLeftField().getEntryTablePk()));
        JoinFieldDetail project = rows.get(2).getLeftField();
        // A sub-entry field records its entry table and its own table t_cxtest_project, keyed by
        // fdetailid, which is also where its value lives.
        assertEquals(List.of("t_cxtest_work", "t_cxtest_project", "fdetailid", "t_cxtest_project"),
                List.of(project.getEntryTable(), project.getSubEntryTable(), project.getSubEntryTablePk(),
                        project.getFieldRealTable()));
        // salary is stored in the split table t_cxtest_employee_a.
        assertEquals("t_cxtest_employee_a", rows.get(3).getLeftField().getSplitTable());
        assertNull(rows.get(4).getRightField());
        // Paths through workentry count as entry fields, also when prefixed by the entity number.
        assertTrue(JoinExprUtil.conditionContainEntrySplit(relation));
        assertTrue(JoinExprUtil.conditionContainEntrySplit(
                relation(new HRComplexObjConditionRow("cxtest_employee.workentry.company", "p.name", true))));
    }

    @Test
    void rejectsFieldsThatDoNotResolve() {
        HRComplexObjJoinRelation relation = relation(new HRComplexObjConditionRow("org", "p.nosuchfield", true));

        // An unknown field on the related side throws KDBizException instead of producing a row.
        assertThrows(KDBizException.class,
                () -> JoinExprUtil.conditionTrans("cxtest_employee", relation, Map.of("p", "cxtest_position"), Map.of()));
        // Main-table fields alone contain no entry field.
        assertFalse(JoinExprUtil.conditionContainEntrySplit(relation(new HRComplexObjConditionRow("org", "p.org", true))));
    }

    @Test
    void readsTimestampLiteralsAsDates() throws Exception {
        // A {ts'...'} literal reads as a Date to the second. A quoted date without ts is not a
        // date expression, and bare text gives null.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 10:20:30"),
                JoinExprUtil.exprToDate("{ts'2024-03-05 10:20:30'}"));
        assertFalse(JoinExprUtil.isDateExpr("'2024-03-05'"));
        assertNull(JoinExprUtil.exprToDate("2024-03-05"));
    }
}
