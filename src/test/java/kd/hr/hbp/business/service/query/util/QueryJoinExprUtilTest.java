/*
 * Checks how QueryJoinExprUtil.conditionTrans turns a join relation of a query entity into a
 * QueryJoinEntityRelation whose rows describe both sides of each join condition. The first test
 * takes the join from the test query entity and passes two selected fields. The second builds a
 * join by hand with a name field and a quoted constant. Both tests resolve the alias "dp" through
 * REL.
 */
package kd.hr.hbp.business.service.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.hr.hbp.business.service.query.QueryTestData;
import kd.hr.hbp.business.service.query.ksql.QueryField;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowDetail;
import kd.hr.hbp.business.service.query.model.QueryJoinEntityRelation;

import org.junit.jupiter.api.Test;

class QueryJoinExprUtilTest {
    /**
     * Maps the alias used in field paths such as "dp.id" to its entity number, so conditionTrans
     * can find the tables behind the right-hand side.
     */
    private static final Map<String, String> REL = Collections.singletonMap("dp", "tst_qdept");

    @Test
    void analysesTheTablesOfEachJoinSide() {
        QueryEntityType qet = QueryTestData.queryEntity();
        QueryJoinEntityRelation relation = QueryJoinExprUtil.conditionTrans(qet, qet.getJoinRelations().get(0), REL,
            Arrays.asList(new QueryField("dept"), new QueryField("dp.id")));
        QueryJoinConditionRowDetail row = relation.getJoinRowList().get(0);
        assertEquals("t_tst_qbill", row.getLeftField().getFieldRealTable());
        assertTrue(row.getLeftField().isMainEntityField());
        assertEquals("t_tst_qdept", row.getRightField().getMainTable());
        assertEquals("dp.id", row.getRightField().getFieldInfo().getAlias());
        // A plain field-to-field condition is expected to give join number 1 and to leave the
        // relation joinable.
        assertEquals(1, row.getJoinNum());
        assertTrue(relation.isJoinAble());
    }

    @Test
    void marksMultiLanguageSidesAndConstants() {
        QuerySourceJoinRelation join = new QuerySourceJoinRelation();
        join.setEntityNumber("tst_qbill");
        join.setRelEntityNumber("dp");
        join.addCondition(row("billno", "dp.name"));
        // The right item is a quoted constant. With this row present, the relation is expected to
        // be not joinable, and this row's join number is expected to be 9.
        join.addCondition(row("dp.number", "'D1'"));
        QueryJoinEntityRelation relation =
            QueryJoinExprUtil.conditionTrans(QueryTestData.queryEntity(), join, REL, Collections.emptyList());
        assertEquals("t_tst_qdept_L", relation.getJoinRowList().get(0).getRightField().getFieldRealTable());
        assertEquals(4, relation.getJoinRowList().get(0).getJoinNum());
        assertEquals(9, relation.getJoinRowList().get(1).getJoinNum());
        assertFalse(relation.isJoinAble());
    }

    /**
     * Both sides are wrapped as identifier expressions, so "'D1'" also reaches conditionTrans as
     * an identifier, and conditionTrans itself must tell that it is a constant.
     */
    private static QSConditionRow row(String left, String right) {
        QSConditionRow row = new QSConditionRow();
        row.setLeftItem(new QSIdentifierExpr(left));
        row.setRightItem(new QSIdentifierExpr(right));
        return row;
    }
}
