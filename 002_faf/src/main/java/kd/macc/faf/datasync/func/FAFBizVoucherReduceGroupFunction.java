/*
 * Flattens voucher source rows into one target row per distinct source id, filling it from field
 * mappings, rule parameters, conditions and per-row flex-field values. The constructor sorts the
 * mappings once into direct, assist and "dim_" flex groups. reduce then starts a new output row
 * whenever the id changes, so rows with the same id must arrive next to each other. A completed
 * row is passed through the POJO's transformer, when one exists, before it is collected.
 */
package kd.macc.faf.datasync.func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * 凭证数据拉平
 *
 */
public class FAFBizVoucherReduceGroupFunction extends FAFAbstractReduceFunction {
    /**
     * Layout of the incoming source rows. Mapped source names are resolved against it.
     */
    private RowMeta rowMeta;
    private FAFDataSyncPOJO paDataSyncPOJO;
    /**
     * Template values for each output row: string fields get " ", long fields get 0L, and other
     * types get null. It is cloned for each row so that rows never share an array.
     */
    private Object[] rowXValue;
    /**
     * Maps a flex field name, without its "dim_" prefix, to its target field. For example, the
     * source "dim_xyz" is stored under the key "xyz".
     */
    private Map<String, String> subEntryFieldMap;
    /**
     * Maps each target field to a source column that exists in rowMeta.
     */
    private Map<String, String> directInputMap;
    /**
     * Target fields whose source is an entry assist mapping and whose own name is also a column of
     * the source rows.
     */
    private List<String> assistList;

    public FAFBizVoucherReduceGroupFunction(RowMeta rowMeta, RowMeta newRowMeta, FAFDataSyncPOJO paDataSyncPOJO) {
        this.rowMeta = rowMeta;
        this.newRowMeta = newRowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;

        rowXValue = new Object[newRowMeta.getFieldCount()];
        for (int i = 0, j = newRowMeta.getFields().length; i < j; i++) {
            if (DataType.StringType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = " ";
            } else if (DataType.LongType.equals(newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = 0L;
            }
        }
        // Runs once before any reduce call. reduce reads getTransformer and skips conversion when
        // it returns null.
        paDataSyncPOJO.buildTransformer(newRowMeta);
        // 按来源字段类型对映射分类：直接取值、辅助资料、子分录弹性域
        int size = paDataSyncPOJO.getFieldMappings().size();
        subEntryFieldMap = new HashMap<>(size);
        directInputMap = new HashMap<>(size);
        assistList = new ArrayList<>(size);
        for (Map.Entry<String, String> entry : paDataSyncPOJO.getFieldMappings().entrySet()) {
            String sourceField = entry.getValue();
            if (sourceField == null) {
                continue;
            }
            // A value of -1 means the source name is not a column of the incoming rows.
            int fieldIndex = this.rowMeta.getFieldIndex(sourceField, false);
            if (fieldIndex != -1) {
                directInputMap.put(entry.getKey(), entry.getValue());
            } else if (sourceField.startsWith(paDataSyncPOJO.getEntryNumber())) {
                // Strips the entry number and one separator character, then splits on "_". For
                // example, "entryentity.asst_num" becomes ["asst", "num"].
                String[] assistSplit = sourceField.substring(paDataSyncPOJO.getEntryNumber().length() + 1).split("_");
                // The value is later read from the source column named after the target key, so
                // that column must exist.
                if (assistSplit.length == 2 && this.rowMeta.getFieldIndex(entry.getKey(), false) != -1) {
                    assistList.add(entry.getKey());
                }
            } else if (sourceField.startsWith("dim_")) {
                subEntryFieldMap.put(sourceField.substring("dim_".length()), entry.getKey());
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector out) {
        AlgoXRelationShipWritePosTransformer transformer = this.paDataSyncPOJO.getTransformer();

        RowX result = new RowX(newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());
        // Id of the output row being built. It stays null until the first row with a non-null id.
        Long cacheId = null;
        for (RowX rowX : iterable) {
            Long id = rowX.getLong(this.rowMeta.getFieldIndex("id"));
            // Rows without an id are skipped completely, including their flex-field value.
            if (id == null) {
                continue;
            }
            // A change of id completes the previous row. If an id appears again after a different
            // id, it yields a second output row.
            if (!id.equals(cacheId)) {
                if (cacheId != null) {
                    if (transformer != null) {
                        transformer.convert(result, newRowMeta);
                    }
                    out.collect(result);
                    result = new RowX(newRowMeta.getFieldCount());
                    result.setValues(rowXValue.clone());
                }
                cacheId = id;
                // Each output row gets a fresh global id, and the source id is kept in
                // sourcebillid.
                setRowXValue(result, "id", getId());
                setRowXValue(result, "sourcebillid", id);
                for (Map.Entry<String, String> entry : directInputMap.entrySet()) {
                    setRowXValue(result, entry.getKey(), rowX.get(rowMeta.getFieldIndex(entry.getValue())));
                }
                for (String field : assistList) {
                    setRowXValue(result, field, rowX.get(rowMeta.getFieldIndex(field)));
                }
                //执行参数
                for (Map.Entry<String, Object> defaultEntry : paDataSyncPOJO.getDefaultValueMap().entrySet()) {
                    // Parameters are written after the mapped values, so they override a target of
                    // the same name.
                    setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
                }
                // Conditions are evaluated only against the first row of each id.
                for (Map.Entry<String, String> conditionEntry : paDataSyncPOJO.getConditionMap().entrySet()) {
                    CalculateCondition condition = new CalculateCondition(paDataSyncPOJO.getDataSourceNumber(),
                            conditionEntry.getValue());
                    setRowXValue(result, conditionEntry.getKey(),
                            ConditionExecutor.exeMeasureCondition(rowX, condition, rowMeta));
                }
            }
            // Runs for every row, the first included. Each row carries one flex name and value. A
            // row with flex "xyz" and value "A" writes "A" to the target mapped from "dim_xyz",
            // and a later row with the same name overwrites it.
            if (!this.subEntryFieldMap.isEmpty()) {
                String flexField = rowX.getString(this.rowMeta.getFieldIndex("entryentity_flexfield"));
                if (this.subEntryFieldMap.get(flexField) != null) {
                    setRowXValue(result, this.subEntryFieldMap.get(flexField),
                            rowX.getString(this.rowMeta.getFieldIndex("entryentity_value")));
                }
            }
        }
        // Emits the last row. A group in which no row had an id emits nothing.
        if (cacheId != null) {
            if (transformer != null) {
                transformer.convert(result, newRowMeta);
            }
            out.collect(result);
        }
    }
}
