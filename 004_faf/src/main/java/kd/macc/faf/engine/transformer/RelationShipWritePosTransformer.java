/*
 * Fills target dimension fields of an entity object from a list of mapping relations. The build
 * step gives each relation an index i. Slot i stores the resolved target property, a table from
 * ';'-joined source member ids to mapped values, and the source field names. It also looks up the
 * data type of every source field from ORM row metadata of the target entity. convert reads the
 * source fields from the same object, rebuilds the key, writes the mapped value into the target
 * property, and reports whether every relation found a value.
 */
package kd.macc.faf.engine.transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.dto.MappingRelationShipDTO;

/**
 * The three arrays run in parallel: slot i of each belongs to the i-th mapping relation.
 */
public class RelationShipWritePosTransformer {

    /**
     * 输出字段实体属性索引表
     */
    private Map<String, Object>[] outputDynPropIndexMap;

    /**
     * 目标对应字段
     */
    private IDataEntityProperty[] entityProperties;

    /**
     * 每个映射关系读取值时使用的源字段<br/>
     */
    private ArrayList<String>[] srcFieldValueReadField;

    /**
     * 源数据中字段的值类型
     */
    private Map<String, DataType> filedClassMapping;

    /**
     * 按映射关系构建多个源字段到目标字段的转换器
     * @param outputTargetEntityNumber 目标实体编码
     * @param  mappingRelationShipDTOs 映射关系列表
     * @return 映射关系为空时返回null
     */
    @SuppressWarnings("unchecked")
    public static RelationShipWritePosTransformer buildRelationShipWritePosTransformer(String outputTargetEntityNumber, List<MappingRelationShipDTO> mappingRelationShipDTOs) {
        // An empty or null relation list gives null, not an empty transformer.
        if (CollectionUtils.isEmpty(mappingRelationShipDTOs))
            return null;

        RelationShipWritePosTransformer transformer = new RelationShipWritePosTransformer();

        MainEntityType outputDynEntity = EntityMetadataCache.getDataEntityType(outputTargetEntityNumber);
        // All arrays get the list's size, so a relation's list position is its index everywhere.
        Map<String, Object>[] outputDynPropIndexMap = new LinkedHashMap[mappingRelationShipDTOs.size()];
        IDataEntityProperty[] entityProperties = new IDataEntityProperty[mappingRelationShipDTOs.size()];
        transformer.outputDynPropIndexMap = outputDynPropIndexMap;
        transformer.entityProperties = entityProperties;

        transformer.srcFieldValueReadField = new ArrayList[mappingRelationShipDTOs.size()];
        Map<String, DataType> filedClassMapping = new HashMap<>(10);
        transformer.filedClassMapping = filedClassMapping;
        Set<String> fieldSet = new HashSet<>(10);


        for (int i = 0; i < mappingRelationShipDTOs.size(); i++) {
            MappingRelationShipDTO relationShipDTO = mappingRelationShipDTOs.get(i);
            // A null relation leaves slot i null in every array.
            if (relationShipDTO == null) continue;

            Map<List<Object>, Object> dimMembersIdMapping = relationShipDTO.getDimMembersIdMapping();

            // Keys are built from each mapping entry's member list and must match the keys convert
            // builds.
            Map<String, Object> outputPropIndexMap = new LinkedHashMap<>(dimMembersIdMapping.size());
            //目标实体属性对象
            entityProperties[i] = outputDynEntity.getProperty(relationShipDTO.getTargetDimensionNumber());

            for (Map.Entry<List<Object>, Object> listObjectEntry : dimMembersIdMapping.entrySet()) {
                StringBuilder keyBuf = new StringBuilder();
                for (Object object : listObjectEntry.getKey()) {
                    // Members [101, 202] become the key "101;202;", including the trailing ';'.
                    keyBuf.append(object).append(";");
                }
                outputPropIndexMap.put(keyBuf.toString(), listObjectEntry.getValue());
            }
            outputDynPropIndexMap[i] = outputPropIndexMap;

            ArrayList<String> srcFieldValueReadField = new ArrayList<>(relationShipDTO.getSourceDimensionNumbers().size());
            srcFieldValueReadField.addAll(relationShipDTO.getSourceDimensionNumbers());
            // The set removes fields shared by several relations, so each type is looked up once.
            fieldSet.addAll(srcFieldValueReadField);
            transformer.srcFieldValueReadField[i] = srcFieldValueReadField;


        }

        // Row metadata comes from the target entity number, so each source field name must be a
        // field of that entity.
        RowMeta rowMeta = ORM.create().createRowMeta(outputTargetEntityNumber, String.join(",", fieldSet));
        for (String field : fieldSet) {
            // Only the field types are kept; convert uses them to choose how a null value enters
            // the key.
            filedClassMapping.put(field, rowMeta.getField(field).getDataType());
        }
        return transformer;
    }


    /**
     * 按映射关系写入目标字段值
     *
     * @param outputTarget 目标数据
     * @return 是否所有目标字段都匹配到了映射值
     */
    public boolean convert(DynamicObject outputTarget) {
        // Starts true; any relation without source fields or a mapped value sets it false, but the
        // loop still writes every relation.
        boolean result = true;

        for (int i = 0; i < entityProperties.length; i++) {
            IDataEntityProperty convert = entityProperties[i];
            List<String> readFieldList = srcFieldValueReadField[i];
            if (CollectionUtils.isEmpty(readFieldList)) {
                result = false;
            }
            StringBuilder keyBuf = new StringBuilder();
            for (String readField : readFieldList) {

                // A null Long or Integer field adds "0;", and any other null adds an empty segment
                // ";". Example: org null as LongType and account "A1" give "0;A1;".
                if (outputTarget.get(readField) == null) {
                    // 数值类型的空值按0参与匹配
                    if (DataType.LongType.equals(filedClassMapping.get(readField)) ||
                            DataType.IntegerType.equals(filedClassMapping.get(readField))) {
                        keyBuf.append("0").append(';');
                        continue;
                    }
                    keyBuf.append(';');
                } else {
                    // A non-null value adds its toString text, the same form used for the member
                    // ids at build time.
                    keyBuf.append((Object) outputTarget.get(readField)).append(';');
                }


            }

            // A missing key or a blank value sets the result to false.
            Object value = outputDynPropIndexMap[i].get(keyBuf.toString());
            if (value == null || StringUtils.isEmpty(value.toString())) {
                result = false;
            }
            // The value is written even when it is null, so a relation with no match clears the
            // target field.
            convert.setValueFast(outputTarget, value);
        }

        return result;
    }
}
