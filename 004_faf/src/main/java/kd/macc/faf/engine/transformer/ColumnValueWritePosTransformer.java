/*
 * Turns a source row into the target entity property to write. For a category index, the values at
 * that category's column positions are joined with ';' into a key, and that key is looked up in a
 * table of properties resolved from the target entity's metadata. The factory methods check their
 * input, build that table and the per-category position lists, and then convert and getCategoryCnt
 * only read this state.
 */
package kd.macc.faf.engine.transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.macc.faf.olap.IColumnValueConverter;

/**
 * Column值写入BOS动态实体索引位置转换器<br/>
 * 可选写入字段的动态索引包含多个源字段作用因子计算出来<br/>
 * 索引包含多个源字段作用因子计算出来
 */
public class ColumnValueWritePosTransformer implements IColumnValueConverter<Object[], IDataEntityProperty> {
    private static final long serialVersionUID = -2804203355831557193L;
    /**
     * 输出字段实体属性索引表
     */
    private Map<String, IDataEntityProperty> outputDynPropIndexMap;

    /**
     * 读取值时的索引位置，按索引类别存放<br/>
     */
    private ArrayList<Integer>[] srcFieldValueReadIndexs;

    /**
     * Protected, so instances come from the factory methods or from subclasses.
     */
    protected ColumnValueWritePosTransformer() {
    }


    /**
     * The array is indexed by category number. Keys {0, 2} give length 3 with slot 1 left null,
     * and entries with a null or empty position list are skipped. Each property name is resolved
     * through the target entity's getProperty.
     */
    @SuppressWarnings("unchecked")
    public static ColumnValueWritePosTransformer buildMulToSingleFieldTransformer(String outputTargetEntityNumber
            , Map<Integer, List<Integer>> srcFieldValueReadIndexs, Map<List<String>, String> transforFieldIndexMap) {
        if (srcFieldValueReadIndexs == null || srcFieldValueReadIndexs.isEmpty())
            throw new KDBizException("读取源字段值的字段读取索引位置Map不能为Null或空");

        ColumnValueWritePosTransformer transformer = new ColumnValueWritePosTransformer();

        MainEntityType outputDynEntity = EntityMetadataCache.getDataEntityType(outputTargetEntityNumber);

        if (transforFieldIndexMap != null && !transforFieldIndexMap.isEmpty()) {
            //转换后的索引表，key为源字段值以';'拼接的字符串
            Map<String, IDataEntityProperty> outputDynPropIndexMap = new LinkedHashMap<>(transforFieldIndexMap.size());
            transformer.outputDynPropIndexMap = outputDynPropIndexMap;
            List<String> srcKeyList;
            for (Map.Entry<List<String>, String> en : transforFieldIndexMap.entrySet()) {
                // A null or empty key list is skipped. ["A", "B"] becomes "A;B;", with a trailing
                // ';' that convert also produces.
                if ((srcKeyList = en.getKey()) == null || srcKeyList.isEmpty()) continue;
                StringBuilder keyBuf = new StringBuilder();
                for (String k : srcKeyList) {
                    keyBuf.append(k).append(';');
                }

                outputDynPropIndexMap.put(keyBuf.toString(), outputDynEntity.getProperty(en.getValue()));
            }
        } else transformer.outputDynPropIndexMap = new LinkedHashMap<>(0);

        //获取动态集合的大小
        int maxCategoryIdx = 0;
        for (Integer cate : srcFieldValueReadIndexs.keySet())
            maxCategoryIdx = Math.max(maxCategoryIdx, cate);

        // Length is the largest category number plus 1, so every category number is a valid index.
        transformer.srcFieldValueReadIndexs = new ArrayList[maxCategoryIdx + 1];//size 为最大下标+1

        for (Map.Entry<Integer, List<Integer>> en : srcFieldValueReadIndexs.entrySet()) {
            if (en.getKey() == null || en.getValue() == null || en.getValue().isEmpty()) continue;
            transformer.srcFieldValueReadIndexs[en.getKey()] = new ArrayList<>(en.getValue());
        }

        return transformer;
    }

    /**
     * 构建多个字段到单个字段的转换器<br/>对应单维度转换中的方式：一个字段的值，作为多个映射关系的依赖。
     *
     * @param outputTargetEntityNumber 目标实体编码
     * @param srcFieldValueReadIndex   元数据读取索引（对应字段）值表
     * @param transforFieldIndexMap    目标字段值映射表
     */
    public static ColumnValueWritePosTransformer buildMulToSingleFieldTransformer(String outputTargetEntityNumber
            , List<Integer> srcFieldValueReadIndex, Map<List<String>, String> transforFieldIndexMap) {
        if (srcFieldValueReadIndex == null || srcFieldValueReadIndex.isEmpty())
            throw new KDBizException("读取源字段值的字段读取索引位置List不能为Null或空");

        // Wraps the single list as category 0, so callers of convert pass index 0.
        Map<Integer, List<Integer>> srcFieldValueReadIndexMap = new HashMap<>();
        srcFieldValueReadIndexMap.put(0, srcFieldValueReadIndex);
        return buildMulToSingleFieldTransformer(outputTargetEntityNumber, srcFieldValueReadIndexMap, transforFieldIndexMap);
    }

    @Override
    public IDataEntityProperty convert(int index, Object[] srcRowValue, Object... controlParam) {
        // The category slot must be filled, which means getCategoryCnt(index) > 0. With positions
        // [1, 3] and row {x, "A", y, "B"} the key is "A;B;".
        List<Integer> readIdxList = srcFieldValueReadIndexs[index];
        StringBuilder keyBuf = new StringBuilder();
        for (int readIdx : readIdxList) {
            // A null cell is appended as the text "null", since StringBuilder.append(Object) does
            // that.
            keyBuf.append(srcRowValue[readIdx]).append(';');
        }
        // Returns null when no mapping matches the key.
        return outputDynPropIndexMap.get(keyBuf.toString());
    }

    @Override
    public int getCategoryCnt(int index) {
        // Counts the source columns the category reads; an unset category gives 0.
        return srcFieldValueReadIndexs[index] == null ? 0 : srcFieldValueReadIndexs[index].size();
    }
}
