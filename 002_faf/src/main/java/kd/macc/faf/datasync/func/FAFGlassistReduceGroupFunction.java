/*
 * Widens grouped source rows with extra columns that hold auxiliary values from one flex field,
 * each routed to a target column by its type code. The constructor picks the field mappings under
 * the flex prefix and appends copies of their target fields after all source fields. reduce copies
 * the first row's source columns, adds matching assist values from each following row, and emits a
 * row when it meets a null or zero entry id or reaches the end of the group.
 */
package kd.macc.faf.datasync.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.FAFDataSyncPOJO;

public class FAFGlassistReduceGroupFunction extends FAFAbstractReduceFunction {

    private final RowMeta rowMeta;

    private final FAFDataSyncPOJO paDataSyncPOJO;

    /**
     * Maps each target field to its source, keeping only sources that start with assistPrefix.
     */
    private final Map<String, String> flexFieldMappings = new HashMap<>(10);

    private final String flexField;

    /**
     * Either the flex field alone or the entry number plus "." plus the flex field. For example,
     * the entry "entryentity" and the flex "assgrp" give "entryentity.assgrp".
     */
    private final String assistPrefix;

    private final Object[] rowXValue;

    public FAFGlassistReduceGroupFunction(RowMeta rowMeta, RowMeta resultRowMeta, FAFDataSyncPOJO paDataSyncPOJO,
                                          String flexField) {
        this.rowMeta = rowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        this.flexField = flexField;
        if (paDataSyncPOJO.getEntryNumber() == null) {
            this.assistPrefix = flexField;
        } else {
            this.assistPrefix = paDataSyncPOJO.getEntryNumber() + "." + flexField;
        }
        Map<String, String> fieldMappings = paDataSyncPOJO.getFieldMappings();
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            if (entry.getValue().startsWith(this.assistPrefix)) {
                flexFieldMappings.put(entry.getKey(), entry.getValue());
            }
        }
        // 重建 RowMeta
        Field[] leftFields = rowMeta.getFields();
        // Source fields keep their positions, so source column j is also result column j, which
        // reduce relies on when it copies. Target fields follow in HashMap iteration order.
        List<Field> fieldList = new ArrayList<>(Arrays.asList(leftFields));
        for (String targetField : flexFieldMappings.keySet()) {
            fieldList.add(resultRowMeta.getField(targetField).copy());
        }
        this.newRowMeta = new RowMeta(fieldList.toArray(new Field[0]));

        // Only string fields get a default, "". Every other field starts as null.
        this.rowXValue = new Object[this.newRowMeta.getFieldCount()];
        for (int i = 0, j = this.newRowMeta.getFields().length; i < j; i++) {
            if (DataType.StringType.equals(this.newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = "";
            }
        }
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX result = new RowX(this.newRowMeta.getFieldCount());
        result.setValues(rowXValue.clone());
        // Counts the rows since the last emitted row. A value of 0 means no row has been started.
        int i = 0;
        for (RowX rowX : iterable) {
            if (i++ == 0) {
                // The first row of each run copies all its source columns into the same positions.
                for (int j = 0; j < rowMeta.getFieldCount(); j++) {
                    result.set(j, rowX.get(j));
                }
            }
            // Reads the entry id from the entry-number column, or from "id" when there is no entry
            // number.
            Long entryId = rowX
                    .getLong(rowMeta.getFieldIndex(paDataSyncPOJO.getEntryNumber() == null ? "id"
                            : paDataSyncPOJO.getEntryNumber()));
            // A null or 0 entry id emits the current row at once and resets the count. A
            // single-row group with entry id 0 is therefore emitted once, with its source columns
            // and no assist values.
            if (entryId == null || entryId == 0) {
                collector.collect(result);
                result = new RowX(this.newRowMeta.getFieldCount());
                result.setValues(rowXValue.clone());
                i = 0;
                continue;
            }
            // The source rows must contain the columns flexField + "_assval" and flexField +
            // "_asstype".
            Long flexFieldValue = rowX.getLong(rowMeta.getFieldIndex(flexField + "_assval"));
            String asstype = rowX.getString(rowMeta.getFieldIndex(flexField + "_asstype"));
            if (asstype != null && flexFieldValue != null) {
                for (Map.Entry<String, String> entry : flexFieldMappings.entrySet()) {
                    // Matches when the text after the prefix and one separator equals the row's
                    // type. For example, "entryentity.assgrp_T1" leaves "T1", which matches the
                    // type "T1".
                    if (entry.getValue().startsWith(this.assistPrefix) && entry.getValue()
                            .substring(assistPrefix.length() + 1).equals(asstype)) {
                        // The target column receives the assist value, and setRowXValue converts
                        // it to the target field's type.
                        result.set(newRowMeta.getFieldIndex(entry.getKey()), flexFieldValue);
                        setRowXValue(result, entry.getKey(), flexFieldValue);
                    }
                }
            }
        }
        // Emits the row still in progress. If the last row already triggered an emit, nothing is
        // sent again.
        if (i != 0) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }

}
