/*
 * Builds a lookup from dotted field paths to field descriptions for one platform entity, walking
 * its properties once at construction. parseRefFieldPropMap recurses into base data fields and
 * entry types, joining names and display names with "." through append. It fills two ordered maps:
 * refFieldPropMap for aliased leaf fields and primary keys, and refBaseFieldPropMap for the base
 * data fields themselves. getRefFieldProp reads the first map and, for a dotted path it lacks,
 * resolves the last segment against the referenced base data entity.
 */
package kd.macc.faf.designer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.macc.faf.util.IDataValueUtil;

/**
 * 平台实体元数据
 */
public class FAFEntityMetadata {
    //字段属性
    private final Map<String, RefFieldProp> refFieldPropMap = new LinkedHashMap<>();
    //基础资料父属性
    private final Map<String, RefFieldProp> refBaseFieldPropMap = new LinkedHashMap<>();

    /**
     * 构造器
     *
     * @param entityNumber 实体标识
     */
    public FAFEntityMetadata(String entityNumber) {
        // The empty prefixes make top-level keys plain property names, because append returns the
        // field unchanged for an empty prefix.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 构建字段属性映射关系
        parseRefFieldPropMap(dataEntityType, "", "");
    }

    /**
     * 构建字段属性映射关系
     */
    private void parseRefFieldPropMap(IDataEntityType dt, String prefixName, String prefixDisplayName) {

        DataEntityPropertyCollection properties = dt.getProperties();

        for (IDataEntityProperty property : properties) {
            // 跳过名称以“_lk”或“_id”结尾的字段
            String name = property.getName();
            if (name.endsWith("_lk") || name.endsWith("_id")) {
                continue;
            }
            // 嵌套基础资料的处理
            if (property instanceof IBasedataField) {
                // Nested fields take this field's path as prefix, so a property k under base data
                // field material is keyed material.k; the base data field itself goes only into
                // refBaseFieldPropMap.
                parseRefFieldPropMap(((IBasedataField) property).getComplexType(), append(prefixName, property.getName()), append(prefixDisplayName, property.getDisplayName().toString()));
                refBaseFieldPropMap.put(append(prefixName, property.getName()), new RefFieldProp(property, prefixName, prefixDisplayName));
                continue;
            }

            // 单据体字段递归处理
            if (property instanceof EntryProp) {
                // An entry field is not recorded itself; only its child fields and its primary key
                // appear.
                parseRefFieldPropMap(((EntryProp) property).getItemType(), append(prefixName, property.getName()), append(prefixDisplayName, property.getDisplayName().toString()));
                continue;
            }

            // 跳过无别名的字段
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            refFieldPropMap.put(append(prefixName, name), new RefFieldProp(property, prefixName, prefixDisplayName));
        }

        // 内码
        RefFieldProp idRefFieldProp = new RefFieldProp(append(prefixName, dt.getPrimaryKey().getName()), append(prefixDisplayName, ResManager.loadKDString("内码", "FAFEntityMetadata_0", "macc-faf-common")), IDataValueUtil.getDataType(dt.getPrimaryKey()).getCodeString());
        // Runs once per recursion level, so each type visited gets a primary key entry under its
        // own prefix. If the loop already stored that key, put replaces the value and
        // LinkedHashMap keeps the first position.
        refFieldPropMap.put(idRefFieldProp.getName(), idRefFieldProp);
    }

    /**
     * 获取字段属性
     */
    public RefFieldProp getRefFieldProp(String fieldKey) {
        RefFieldProp refFieldProp = refFieldPropMap.get(fieldKey);

        // A key without a dot that is not found simply returns null.
        if (refFieldProp == null && fieldKey.contains(".")) {
            // Splits at the last dot: material.unit.name gives prefix material.unit and end name
            // name.
            String prefixName = fieldKey.substring(0, fieldKey.lastIndexOf("."));
            RefFieldProp basedataProp = refBaseFieldPropMap.get(prefixName);
            if (basedataProp != null) {

                IDataEntityProperty prop = basedataProp.getRefProp();
                String endName = fieldKey.substring(fieldKey.lastIndexOf(".") + 1);

                // The referenced entity type is read from the metadata cache on every call, and
                // the result is built fresh and never stored in either map.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(((IBasedataField) prop).getBaseEntityId());
                DynamicProperty typeProperty = dataEntityType.getProperty(endName);

                // The base data field's full path and display name serve as prefixes, so the
                // returned name equals fieldKey.
                return new RefFieldProp(typeProperty, basedataProp.getName(), basedataProp.getDisplayName());
            }

        }
        return refFieldProp;
    }

    /**
     * refProp stays null when built by the three-string constructor, as for primary key entries.
     */
    public static class RefFieldProp {
        //属性引用
        IDataEntityProperty refProp;
        //属性名称
        private final String name;
        //属性显示名称
        private final String displayName;
        //平台属性类型
        private final String type;

        public RefFieldProp(IDataEntityProperty refProp, String prefixName, String prefixDisplayName) {
            this.refProp = refProp;
            this.name = append(prefixName, refProp.getName());
            LocaleString displayName = refProp.getDisplayName();
            this.displayName = append(prefixDisplayName, displayName == null ? "" : displayName.toString());
            this.type = IDataValueUtil.getDataType(refProp).getCodeString();
        }

        public RefFieldProp(String name, String displayName, String type) {
            this.name = name;
            this.displayName = displayName;
            this.type = type;
        }

        public IDataEntityProperty getRefProp() {
            return refProp;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getType() {
            return type;
        }

    }


    /**
     * append("a", "b") gives "a.b"; a null or empty prefix returns "b" unchanged.
     */
    private static String append(String prefix, String field) {
        if (prefix != null && prefix.length() > 0) {
            field = prefix + "." + field;
        }
        return field;
    }
}
