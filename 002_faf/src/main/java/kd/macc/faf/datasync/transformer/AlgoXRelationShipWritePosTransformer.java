/*
 * Fills target dimension columns of an output row by looking up each configured mapping with the
 * values of that row's source dimension columns. Three parallel arrays share the mapping's
 * position: the lookup table, the source column indexes and the target column index. The builder
 * keys each table by joining the member values, each followed by ';'. convert builds the same kind
 * of key from the row and writes the looked-up value through FAFDataSyncUtil. convert reports
 * false when any mapping has no read columns or resolves to a null or blank value.
 */
package kd.macc.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.MappingRelationShipDTO;

public class AlgoXRelationShipWritePosTransformer implements Serializable {

    /**
     * Per mapping, joined source member values to the target value.
     */
    private Map<String, Object>[] outputRelationShipValueIndexMap;

    private ArrayList<Integer>[] srcFieldValueReadIndexs;

    private Integer[] targetIndexArrays;

    private AlgoXRelationShipWritePosTransformer() {
    }

    /**
     * Returns null, not an empty transformer, when there are no mappings or no meta. Callers must
     * check for that before calling convert.
     */
    public static AlgoXRelationShipWritePosTransformer buildTransformer(List<MappingRelationShipDTO> mappingRelationShipDTOs,RowMeta rowMeta) {

        if (CollectionUtils.isEmpty(mappingRelationShipDTOs) || rowMeta==null){
            return null;
        }

        AlgoXRelationShipWritePosTransformer transformer = new AlgoXRelationShipWritePosTransformer();
        Map<String, Object>[] outputDynPropIndexMap = new LinkedHashMap[mappingRelationShipDTOs.size()];
        Integer[] targetIndexArrays=new Integer[mappingRelationShipDTOs.size()];
        transformer.outputRelationShipValueIndexMap = outputDynPropIndexMap;
        transformer.targetIndexArrays=targetIndexArrays;
        transformer.srcFieldValueReadIndexs=new ArrayList[mappingRelationShipDTOs.size()];
        for (int i = 0; i< mappingRelationShipDTOs.size(); i++) {
            MappingRelationShipDTO relationShipDTO= mappingRelationShipDTOs.get(i);
            // A null entry leaves all three array slots for its position unset.
            if (relationShipDTO==null){
                continue;
            }
            Map<List<Object>, Object> dimMembersIdMapping = relationShipDTO.getDimMembersIdMapping();
            Map<String, Object> outputPropIndexMap = new LinkedHashMap<>(dimMembersIdMapping.size());
            // Column indexes are resolved against this meta, so convert must later receive a meta
            // with the same field order.
            targetIndexArrays[i]=rowMeta.getFieldIndex(relationShipDTO.getTargetDimensionNumber());

            for (final Map.Entry<List<Object>, Object> listObjectEntry : dimMembersIdMapping.entrySet()) {
                StringBuilder keyBuf = new StringBuilder();
                for (Object object : listObjectEntry.getKey()) {
                    keyBuf.append(object).append(";");
                }
                outputPropIndexMap.put(keyBuf.toString(), listObjectEntry.getValue());
            }
            outputDynPropIndexMap[i] = outputPropIndexMap;
            //取出需要读取的列索引到集合里
            ArrayList<Integer> srcFieldValueReadIndex = new ArrayList<>(relationShipDTO.getSourceDimensionNumbers().size());
            int fieldIndex;
            for (String sourceDimensionNumber : relationShipDTO.getSourceDimensionNumbers()) {
                fieldIndex=rowMeta.getFieldIndex(sourceDimensionNumber);
                // Unknown source dimensions are dropped, so the row key has fewer parts than a
                // lookup key that lists every dimension.
                if (fieldIndex == -1) {
                    continue;
                }
                srcFieldValueReadIndex.add(fieldIndex);
            }
            transformer.srcFieldValueReadIndexs[i]=srcFieldValueReadIndex;
        }

        return transformer;
    }

    /**
     * Source values are read from the row being written, not from a separate input. A mapping
     * whose source is an earlier mapping's target therefore sees the value written in this same
     * call.
     */
    public boolean convert(RowX outputTargetRow,RowMeta rowMeta){
        boolean result = true;
        for (int i = 0; i < targetIndexArrays.length; i++) {
            List<Integer> readIdxList=srcFieldValueReadIndexs[i];
            // A mapping without readable columns counts as unresolved, but the remaining mappings
            // are still applied.
            if (CollectionUtils.isEmpty(readIdxList)){
                result=false;
                continue;
            }
            StringBuilder keyBuf = new StringBuilder();
            Field field;
            for (Integer readIdx : readIdxList) {
                field = rowMeta.getField(readIdx);
                if (outputTargetRow.get(readIdx)==null) {
                    // Null Long or Integer cells become "0" and other nulls become empty. For
                    // example, null numeric and null text sources give the key "0;;".
                    if (field.getDataType().equals(DataType.LongType) || field.getDataType().equals(DataType.IntegerType)) {
                        keyBuf.append("0").append(';');
                    }else{
                        keyBuf.append(';');
                    }
                    continue;
                }
                keyBuf.append((Object) outputTargetRow.get(readIdx)).append(';');
            }
            Object value= outputRelationShipValueIndexMap[i].get(keyBuf.toString());
            // An unmatched or blank result marks the row as unresolved, yet the value, even null,
            // is still written to the target column below.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                result=false;
            }
            // The target column is found by position, then written by name through the utility.
            field = rowMeta.getField(targetIndexArrays[i]);
            FAFDataSyncUtil.setRowXValue(outputTargetRow, field.getName(), value, rowMeta);
        }
        return result;
    }
}
