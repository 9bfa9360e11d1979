/*
 * Builds a wider copy of each row with a new long field at the front, named "_id_" plus the org
 * number, followed by copies of every source field. Each field whose name is a key of namesMap is
 * retyped to string. In map, that field's id value is replaced by its name from the field's own
 * lookup map.
 */
package kd.macc.faf.fas.index.func;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 将映射表中存在的 id 替换为 name
 */
public class FAFIdToNameMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta newRowMeta;
    private final Map<String, Map<Object, String>> namesMap;

    public FAFIdToNameMapFunction(RowMeta rowMeta, String orgNumber, Map<String, Map<Object, String>> namesMap) {
        this.namesMap = namesMap;
        Field[] fields = rowMeta.getFields();

        // 首位增加一个下标字段, 映射表中存在的字段改为字符串类型
        int newLength = fields.length + 1;
        Field[] newFields = new Field[newLength];
        // With orgNumber "A01" the field is named "_id_A01". In map it receives a copy of source
        // column 0, so that value appears at result index 0 and again at index 1.
        newFields[0] = new Field("_id_" + orgNumber, DataType.LongType);
        for (int i = 0; i < fields.length; i++) {
            newFields[i + 1] = fields[i].copy();
            // The retyping is applied to the result of copy() and not to the caller's field.
            if (namesMap.containsKey(newFields[i + 1].getName())) {
                newFields[i + 1].setDataType(DataType.StringType);
            }
        }
        newRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX newRow = new RowX(newRowMeta.getFieldCount());

        // 原始下标
        newRow.set(0, rowX.get(0));

        // Result index i reads source index i - 1 because of the added leading column.
        for (int i = 1; i < newRowMeta.getFieldCount(); i++) {
            Field field = newRowMeta.getField(i);
            if (namesMap.containsKey(field.getName())) {
                Object value = rowX.get(i - 1);
                // Both null and the long zero become an empty string. An Integer 0 is not equal to
                // 0L, so it goes through the lookup like any other id.
                if (value == null || value.equals(0L)) {
                    newRow.set(i, "");
                } else {
                    // The inner map is present because containsKey passed. A missing id falls back
                    // to its text, so id 1001 with no entry yields "1001".
                    String name = namesMap.get(field.getName()).getOrDefault(value, value + "");
                    newRow.set(i, name);
                }
            } else {
                newRow.set(i, rowX.get(i - 1));
            }
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }


}
