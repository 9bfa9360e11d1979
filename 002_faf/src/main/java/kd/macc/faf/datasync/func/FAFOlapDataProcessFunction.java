/*
 * Builds exactly one target row per group of extracted OLAP rows. Each group gets one new global
 * id. Every row in the group maps its dimension strings to ids and passes through the column-value
 * transformer, all into the same result. Rule defaults and then the relationship transformer are
 * applied once per group before the row is collected, and an empty group still yields a row with
 * its id and defaults.
 */
package kd.macc.faf.datasync.func;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.transformer.AlgoXColumnValueWritePosTransformer;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;

/**
 * 针对提取类型的数据处理
 */
public class FAFOlapDataProcessFunction extends FAFAbstractReduceFunction {

    private static final long serialVersionUID = -39705236138849650L;
    /**
     * Template values: string fields get " ", long fields get 0L, and other types get null. It is
     * cloned for each group.
     */
    private final Object[] rowXValue;
    private final OlapDataExtractingDTO extractingDto;
    protected RowMeta rowMeta;
    /**
     * For each source field, a lookup from the field's string value to an id.
     */
    protected Map<String, Map<String, Long>> entityNumberTransIdMap;
    private final AlgoXRelationShipWritePosTransformer relationShipTransformer;
    private final AlgoXColumnValueWritePosTransformer columnValueTransformer;

    public FAFOlapDataProcessFunction(RowMeta newRowMeta, RowMeta rowMeta, OlapDataExtractingDTO extractingDto,
        Map<String, Map<String, Long>> entityNumberTransIdMap) {
        this.newRowMeta = newRowMeta;
        this.rowMeta = rowMeta;
        this.extractingDto = extractingDto;
        this.entityNumberTransIdMap = entityNumberTransIdMap;

        this.rowXValue = new Object[this.newRowMeta.getFieldCount()];
        for (int i = 0, j = this.newRowMeta.getFields().length; i < j; i++) {
            if (DataType.StringType.equals(this.newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = " ";
            } else if (DataType.LongType.equals(this.newRowMeta.getField(i).getDataType())) {
                rowXValue[i] = 0L;
            }
        }
        // Applied once per output row, after the defaults.
        this.relationShipTransformer = AlgoXRelationShipWritePosTransformer
            .buildTransformer(extractingDto.getMappingRelationShipDTOs(), this.newRowMeta);
        // Built from both row layouts, the transform-field index map and the dimensions listed
        // under the TRANS_TYPE code.
        this.columnValueTransformer = AlgoXColumnValueWritePosTransformer.buildMulToSingleFieldTransformer(
            this.newRowMeta, this.rowMeta, extractingDto.getTransformFieldIndexMap(),
            (List) extractingDto.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode()));
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX result = new RowX(this.newRowMeta.getFieldCount());
        result.setValues(this.rowXValue.clone());
        // Only one id is drawn per group, however many rows the group has.
        setRowXValue(result, "id", getId());
        for (RowX rowX : iterable) {
            // Here the mapping key is the source field and the value is the target.
            for (Map.Entry<String, String> entry : this.extractingDto.getFieldMappings().entrySet()) {
                String sourceField = entry.getKey();
                if (sourceField == null) {
                    continue;
                }
                int fieldIndex = rowMeta.getFieldIndex(sourceField, false);
                if (fieldIndex != -1) {
                    // A precondition is that entityNumberTransIdMap has an entry for every mapped
                    // source column. A string missing from the inner map gives null, which leaves
                    // a long target at 0L, and a later row in the group overwrites earlier values.
                    setRowXValue(result, entry.getValue(),
                        entityNumberTransIdMap.get(sourceField).get(rowX.getString(fieldIndex)));
                } 
            }
            this.columnValueTransformer.convert(rowX, result);
        }
        // Defaults are written after all rows, so they override any mapped value for the same
        // target.
        for (Map.Entry<String, Object> defaultEntry : this.extractingDto.getDefaultValueMap().entrySet()) {
            this.setRowXValue(result, defaultEntry.getKey(), defaultEntry.getValue());
        }
        this.relationShipTransformer.convert(result, this.newRowMeta);
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }
}
