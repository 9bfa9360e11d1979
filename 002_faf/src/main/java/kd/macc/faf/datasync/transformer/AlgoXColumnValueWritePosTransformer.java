/*
 * Copies a source row's FMONEY value into the one target column chosen by the combination of
 * several source column values. The builder turns each configured list of values into a key by
 * appending every element followed by ';', and maps that key to a target column index. convert
 * builds the same kind of key from the row's values at the read columns, in transTypeFields order.
 * For example, a configured key ["A","B"] becomes "A;B;". A row whose read columns hold A and B
 * then matches, and its FMONEY is written to the mapped column.
 */
package kd.macc.faf.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;

public class AlgoXColumnValueWritePosTransformer implements Serializable {

    /**
     * Joined key string to column index in the target row.
     */
    private Map<String,Integer> outputRowIndexMap;

    private ArrayList<Integer> srcFieldValueReadIndexs;

    /**
     * Position of FMONEY in the source meta; it is the only value ever copied.
     */
    private int fMoneyIndex;

    protected AlgoXColumnValueWritePosTransformer() {
    }

    /**
     * 构建实体的多个字段映射到另一张表的一个字段的Transforer
     * 该Transforer读取一行数据的一列或者多列，将这些列对应的值写入到目标行对应该的一列上
     * @param newRowMeta 目标行的描述信息
     * @param rowMeta 原始行描述信息
     * @param transforFieldIndexMap 多个字段映射到一个字段的配置
     * @param transTypeFields 需要读取的字段
     * @return 转换器
     */
    public static AlgoXColumnValueWritePosTransformer buildMulToSingleFieldTransformer(
            RowMeta newRowMeta,
            RowMeta rowMeta,
            Map<List<String>, String> transforFieldIndexMap,List<String> transTypeFields) {

        // Any missing input yields a transformer with no read columns, so its convert returns
        // false.
        if (CollectionUtils.isEmpty(transTypeFields) || transforFieldIndexMap == null || newRowMeta == null || rowMeta == null){
            return new AlgoXColumnValueWritePosTransformer();
        }

        AlgoXColumnValueWritePosTransformer transformer = new AlgoXColumnValueWritePosTransformer();
        transformer.fMoneyIndex= rowMeta.getFieldIndex("FMONEY");

        if (transforFieldIndexMap != null && !transforFieldIndexMap.isEmpty()) {
            Map<String,Integer> outputDynPropIndexMap = new LinkedHashMap<>(transforFieldIndexMap.size());
            transformer.outputRowIndexMap = outputDynPropIndexMap;
            List<String> srcKeyList;
            for (final Map.Entry<List<String>, String> entry : transforFieldIndexMap.entrySet()) {
                srcKeyList = entry.getKey();
                // Null or empty value lists are skipped and can never match a row.
                if (srcKeyList != null && !srcKeyList.isEmpty()) {
                    StringBuilder keyBuf = new StringBuilder();
                    for (String key : srcKeyList) {
                        keyBuf.append(key).append(';');
                    }
                    //目标表字段相同量纲值在源表映射值的位置
                    outputDynPropIndexMap.put(keyBuf.toString(), newRowMeta.getFieldIndex(entry.getValue()));
                }
            }
        }else{
            transformer.outputRowIndexMap = new LinkedHashMap<>(0);
        }


        //取出需要读取的列索引到集合里
        transformer.srcFieldValueReadIndexs = new ArrayList<>();
        for (String transTypeField : transTypeFields) {
            transformer.srcFieldValueReadIndexs.add(rowMeta.getFieldIndex(transTypeField));
        }
        return transformer;
    }

    /**
     * Returns false only when there are no read columns. A row whose key has no mapping is left
     * unchanged and still returns true.
     */
    public boolean convert(RowX sourceRow, RowX outputTargetRow){
        if (CollectionUtils.isEmpty(srcFieldValueReadIndexs)){
            return false;
        }
        StringBuilder mappingSb=new StringBuilder();
        for (Integer readIndex : srcFieldValueReadIndexs) {
            // A null cell appends the text "null", so it matches only a configured key element
            // that prints the same way.
            mappingSb.append((Object) sourceRow.get(readIndex)).append(";");
        }
        Integer targetIndex= outputRowIndexMap.get(mappingSb.toString());
        if (targetIndex != null) {
            outputTargetRow.set(targetIndex,sourceRow.get(fMoneyIndex));
        }
        return true;
    }
}
