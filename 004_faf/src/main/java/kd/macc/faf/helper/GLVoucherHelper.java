/*
 * Reads auxiliary accounting types from bd_asstacttype into maps from flexfield to name, either
 * filtered by dimension type or in full. flexDimension then combines two such maps into prefixed
 * field names, and delFlexFieldPrefix strips that prefix back off.
 */
package kd.macc.faf.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;

public class GLVoucherHelper {
    public static final String TYPE_BASEDATA = "1";

    /**
     * Keeps rows whose valuetype matches dimensionTypeEnum: DATABASE rows need valuesource equal
     * to baseEntityId, ASSISTANTDATA rows need assistanttype equal to assistantTypeId, and OTHER
     * rows always match. baseEntityId and assistantTypeId have equals called on them, so they must
     * be non-null when rows of that type exist. A repeated flexfield keeps the name of the last
     * matching row.
     */
    public static Map<String, String> matchDimension(DimensionTypeEnum dimensionTypeEnum,String baseEntityId,Long assistantTypeId) {
        Map<String, String> dataMap = new HashMap<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GLVoucherHelper.matchDimension", "bd_asstacttype",
                "number,name,flexfield,valuetype,valuesource,assistanttype", null, null)) {
            for (Row row : dataSet) {
                String valueType = row.getString("valuetype");
                DimensionTypeEnum dataTypeEnum = DimensionTypeEnum.getEnum(valueType);
                if (dataTypeEnum != dimensionTypeEnum) {
                    continue;
                }
                boolean isMatch =false;
                switch (dataTypeEnum){
                    case DATABASE:
                        String entityId = row.getString("valuesource");
                        isMatch = baseEntityId.equals(entityId);
                        break;
                    case ASSISTANTDATA:
                        Long assistanttype = row.getLong("assistanttype");
                        isMatch = assistantTypeId.equals(assistanttype);
                        break;
                    case OTHER:
                        isMatch = true;
                        break;
                }
                if(isMatch){
                    String flexField = row.getString("flexfield");
                    String name = row.getString("name");
                    dataMap.put(flexField, name);
                }
            }
        }
        return dataMap;
    }

    public static Map<String, String> queryDimension() {
        Map<String, String> dataMap = new HashMap<>(10);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GLVoucherHelper.matchDimension", "bd_asstacttype",
                "name,flexfield", null, null)) {
            for (Row row : dataSet) {
                String flexField = row.getString("flexfield");
                String name = row.getString("name");
                dataMap.put(flexField, name);
            }
        }
        return dataMap;
    }

    /**
     * Builds every pairing of the two maps, joining both keys and both values with "_": {"f":"F"}
     * with {"a":"A","b":"B"} gives {"f_a":"F_A","f_b":"F_B"}.
     */
    public static Map<String, String> flexDimension(Map<String, String> flexField, Map<String, String> asstactTypeField) {
        Map<String, String> fieldMap = new HashMap<>(2 * asstactTypeField.size());
        for (Map.Entry<String, String> prefix : flexField.entrySet()) {
            for (Map.Entry<String, String> entry : asstactTypeField.entrySet()) {
                fieldMap.put(prefix.getKey() + "_" + entry.getKey(), prefix.getValue() + "_" + entry.getValue());
            }
        }
        return fieldMap;
    }

    /**
     * Drops as many leading characters as flexfield plus "_" has, without checking that they
     * match: ("f1_abc","f1") gives "abc". A shorter name throws StringIndexOutOfBoundsException.
     */
    public static String delFlexFieldPrefix(String sourceFiledName, String flexfield) {
        String prefix = flexfield + "_";
        return sourceFiledName.substring(prefix.length());
    }

}
