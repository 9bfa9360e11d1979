/*
 * Maps each source row to exactly one target row. Each row gets a fresh global id, and the source
 * id goes into sourcebillid. Mapped fields are filled next, then rule defaults, then condition
 * results, and finally the POJO's transformer runs when present. The class writes values through
 * FAFDataSyncUtil.setRowXValue with the target layout passed in explicitly, and it does not handle
 * "dim_" flex mappings.
 */
package kd.macc.faf.datasync.func;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

public class FAFSimpleDataSyncFunction extends MapFunction {

    private static final long serialVersionUID = -4543539048464166208L;
    private RowMeta rowMeta;
    private RowMeta newRowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    /**
     * Template values: string fields get " ", long fields get 0L, and other types get null. It is
     * cloned for every row.
     */
    private Object[] rowXValue;

    public FAFSimpleDataSyncFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO) {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        this.rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0, j = newRowMeta.getFields().length; i < j; i++) {
            if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = " ";
            } else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = 0L;
            }
        }
        // Runs once in the constructor. map reads getTransformer and skips conversion when it
        // returns null.
        paDataSyncPOJO.buildTransformer(newRowMeta);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX result = new RowX(newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());
        // Fetches one global id per row rather than a block of ids.
        FAFDataSyncUtil.setRowXValue(result, "id", DB.genGlobalLongId(), newRowMeta);
        // The source rows must contain an "id" column.
        FAFDataSyncUtil.setRowXValue(result, "sourcebillid", rowX.get(rowMeta.getFieldIndex("id")),
            newRowMeta);
        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
            // In this mapping the key is the target field and the value is the source.
            String sourceField = entry.getValue();
            if (sourceField == null) {
                continue;
            }
            // 源字段在数据集中存在时直接取值
            int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
            if (fieldIndex != -1) {
                FAFDataSyncUtil.setRowXValue(result, entry.getKey(), rowX.get(rowMeta.getFieldIndex(sourceField)),
                    newRowMeta);
            } else if (paDataSyncPOJO.getEntryNumber() != null && sourceField.startsWith(paDataSyncPOJO.getEntryNumber())) {// 辅助资料映射（辅助资料的key方式固定为“分录实体.辅助资料编号_字段标识”）
                // For example, "entryentity.asst_num" splits into ["asst", "num"], and the value
                // is read from the source column named after the target key. Other shapes, such as
                // "entryentity.a_b_c", leave the target at its default.
                String[] assistSplit = sourceField.substring(paDataSyncPOJO.getEntryNumber().length() + 1).split("_");
                if (assistSplit.length == 2) {
                    FAFDataSyncUtil.setRowXValue(result, entry.getKey(),
                        rowX.get(rowMeta.getFieldIndex(entry.getKey())), newRowMeta);
                }
            }
        }
        // 同步规则参数
        for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet()) {
            // Parameters are written after the mappings, so they override a target of the same
            // name.
            FAFDataSyncUtil.setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue(), newRowMeta);
        }
        // 按条件计算的字段
        for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet()) {
            // Conditions are written last among the values, so they override both mappings and
            // defaults for the same key.
            CalculateCondition condition =
                new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(), conditionEntry.getValue());
            FAFDataSyncUtil.setRowXValue(result, conditionEntry.getKey(),
                ConditionExecutor.exeMeasureCondition(rowX, condition, rowMeta), newRowMeta);
        }
        AlgoXRelationShipWritePosTransformer transformer = paDataSyncPOJO.getTransformer();
        if (transformer != null) {
            transformer.convert(result, newRowMeta);
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
