/*
 * Maps DataSet rows so that the bizappid.masterid column is removed and, when that master id is
 * not empty, it overwrites bizappid; rows then report the master app whenever one exists. The
 * constructor builds name-to-position maps for incoming and outgoing columns once. map uses these
 * maps for every row, and getResultRowMeta describes the outgoing columns.
 */
package kd.hr.hbp.business.service.funcentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.util.HRStringUtils;

class MergeMasterAppIdMapFunction extends MapFunction {

    private static final long serialVersionUID = -5480919200625236069L;
    /**
     * Both index maps are filled in the constructor and reused for every row.
     */
    private final RowMeta oldMeta;
    private final Map<String, Integer> oldIndexMap;
    private final Map<String, Integer> newIndexMap;

    public MergeMasterAppIdMapFunction(RowMeta oldMeta) {
        this.oldMeta = oldMeta;

        // 获取旧表元数据的字段
        final Field[] oldFields = oldMeta.getFields();
        oldIndexMap = Maps.newHashMapWithExpectedSize(oldFields.length);

        // 新表的元数据和字段
        final RowMeta newRowMeta = buildNewRowMeta();
        final Field[] newFields = newRowMeta.getFields();
        newIndexMap = Maps.newHashMapWithExpectedSize(newFields.length);

        for (int index = 0; index < oldFields.length; index++) {
            oldIndexMap.put(oldFields[index].getAlias(), index);
        }

        // Outgoing positions shift left past the removed column. For example, incoming bizappid,
        // bizappid.masterid, dentityid gives outgoing bizappid 0 and dentityid 1.
        for (int index = 0; index < newFields.length; index++) {
            newIndexMap.put(newFields[index].getAlias(), index);
        }
    }

    /**
     * > 它从旧数据中获取数据并创建一个新数组
     *
     * @param row 要映射的行。
     * @return 一个对象数组。
     */
    @Override
    public Object[] map(Row row) {
        final Object[] value = new Object[newIndexMap.size()];
        final Field[] oldMetaFields = oldMeta.getFields();

        for (final Field oldMetaField : oldMetaFields) {
            final String fieldAlias = oldMetaField.getAlias();
            // 主应用ID字段不复制
            if (!"bizappid.masterid".equals(fieldAlias)) {
                // Each value is read as a string, whatever the incoming field type.
                value[newIndexMap.get(fieldAlias)] = row.getString(oldIndexMap.get(fieldAlias));
            }
        }

        // 有主应用时用主应用ID覆盖应用ID
        final String masterAppId = row.getString(oldIndexMap.get("bizappid.masterid"));
        if (HRStringUtils.isNotEmpty(masterAppId)) {
            value[newIndexMap.get("bizappid")] = masterAppId;
        }

        return value;
    }

    /**
     * 它创建一个新的行元数据对象。
     *
     * @return 新的RowMeta对象
     */
    @Override
    public RowMeta getResultRowMeta() {
        // Rebuilt from oldMeta on each call; it gives the same fields that newIndexMap was built
        // from.
        return buildNewRowMeta();
    }

    /**
     * > 它从旧的元数据中删除“bizappid.masterid”字段，并返回包含其余字段的新元数据
     *
     * @return 没有“bizappid.masterid”字段的元数据。
     */
    private RowMeta buildNewRowMeta() {
        final Field[] fields = oldMeta.getFields();
        final List<Field> newFields = Lists.newArrayListWithExpectedSize(fields.length);
        for (final Field field : fields) {
            if (!"bizappid.masterid".equals(field.getAlias())) {
                newFields.add(field);
            }
        }
        return new RowMeta(newFields.toArray(new Field[0]));
    }
}
