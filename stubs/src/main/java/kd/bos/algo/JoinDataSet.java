// Stand-in for the platform: a join of two DataSets being set up (on, select), run by finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<int[]> conditions = new ArrayList<>();
    /** Per output column: {0 = left / 1 = right, column index}. */
    private final List<int[]> sources = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    /** Adds an equality condition; several calls must all hold. */
    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new int[]{left.getRowMeta().getFieldIndex(leftField), right.getRowMeta().getFieldIndex(rightField)});
        return this;
    }

    /** Output columns, each looked up on the left first, then on the right. */
    public JoinDataSet select(String[] fields) {
        for (String field : fields) {
            String[] exprAlias = DataSet.splitAlias(field);
            int index = left.getRowMeta().indexOf(exprAlias[0]);
            if (index >= 0) {
                addField(0, index, exprAlias[1]);
            } else {
                addField(1, right.getRowMeta().getFieldIndex(exprAlias[0]), exprAlias[1]);
            }
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String field : leftFields) {
            String[] exprAlias = DataSet.splitAlias(field);
            addField(0, left.getRowMeta().getFieldIndex(exprAlias[0]), exprAlias[1]);
        }
        for (String field : rightFields) {
            String[] exprAlias = DataSet.splitAlias(field);
            addField(1, right.getRowMeta().getFieldIndex(exprAlias[0]), exprAlias[1]);
        }
        return this;
    }

    private void addField(int side, int index, String alias) {
        sources.add(new int[]{side, index});
        fields.add(new Field(alias, (side == 0 ? left : right).getRowMeta().getDataType(index)));
    }

    /** Runs the join: inner, or left outer (right columns null) for leftJoin. */
    public DataSet finish() {
        if (sources.isEmpty()) {
            select(names(left.getRowMeta()), names(right.getRowMeta()));
        }
        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] rightValues : right.rows()) {
            List<Object> key = key(rightValues, 1);
            if (key != null) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(rightValues);
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] leftValues : left.rows()) {
            List<Object> key = key(leftValues, 0);
            List<Object[]> matches = key == null ? null : rightByKey.get(key);
            if (matches != null) {
                for (Object[] rightValues : matches) {
                    result.add(combine(leftValues, rightValues));
                }
            } else if (leftOuter) {
                result.add(combine(leftValues, null));
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), result);
    }

    private List<Object> key(Object[] values, int side) {
        List<Object> key = new ArrayList<>(conditions.size());
        for (int[] condition : conditions) {
            Object value = DataSet.key(values[condition[side]]);
            if (value == null) {
                return null;
            }
            key.add(value);
        }
        return key;
    }

    private Object[] combine(Object[] leftValues, Object[] rightValues) {
        Object[] values = new Object[sources.size()];
        for (int i = 0; i < values.length; i++) {
            int[] source = sources.get(i);
            Object[] from = source[0] == 0 ? leftValues : rightValues;
            values[i] = from == null ? null : from[source[1]];
        }
        return values;
    }

    private static String[] names(RowMeta rowMeta) {
        return Arrays.stream(rowMeta.getFields()).map(Field::getAlias).toArray(String[]::new);
    }
}
