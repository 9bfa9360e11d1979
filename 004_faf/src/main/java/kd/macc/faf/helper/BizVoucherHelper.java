/*
 * Reads the dimension rows of ai_asstacttype and turns them into maps from field key to display
 * name. Each key is the flexfiled value with the dim_ prefix, and each name is wrapped in a
 * localized business-dimension label. matchDimension keeps only rows whose datatype, through
 * typeMapping, equals the requested type and whose value source or assistant type agrees.
 * getAiAsstactTypeMeasure drops the base data, assistant data, boolean and date codes, and
 * queryDimension keeps every row. deletePrefix undoes addPrefix for any non-empty number, and
 * several methods hand their work to GLVoucherHelper.
 */
package kd.macc.faf.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DimensionTypeEnum;

/**
 * @description 业务凭证用到的辅助项目维度工具类
 */
public class BizVoucherHelper {

    /** 全局引用常量 */
    public static final String TYPE_BASEDATA = "1";
    public static final String TYPE_ASSISTANTTYPE = "2";
    public static final String TYPE_TXT = "3";// 字符
    public static final String TYPE_BOOLEAN = "4";// 复选框
    public static final String TYPE_NUMBER = "5";// 数值
    public static final String TYPE_DATE = "6";// 日期

    /**
     * Every key built here starts with this prefix, and deletePrefix strips the text up to and
     * including its first occurrence.
     */
    public static final String PREFIX = "dim_";

    /**
     * 核算项目匹配辅助资料维度用
     */
    public static Map<String, String> matchDimension(DimensionTypeEnum dimensionTypeEnum, String baseEntityId,
        Long assistantTypeId) {
        Map<String, String> dataMap = new HashMap<>(10);
        try (
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryDmension", "ai_asstacttype",
                "flexfiled,name,datatype,valuesource,assistanttype", null, null)) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                // Reset for each row, so a match from an earlier row never carries over to the
                // next one.
                boolean isMatch = false;
                Row next = iterator.next();
                String dataType = next.getString("datatype");
                // A null datatype would make the string switch in typeMapping throw
                // NullPointerException. All codes other than 1 and 2 become OTHER, so text,
                // boolean, number and date rows all match an OTHER request.
                DimensionTypeEnum type = typeMapping(dataType);
                if (type == dimensionTypeEnum) {
                    switch (type) {
                        // 基础数据需要判断valuesource是否一致
                        case DATABASE:
                            String entityId = next.getString("valuesource");
                            // For a DATABASE request baseEntityId must be non-null, since equals
                            // is called on it; for other types it is never read.
                            isMatch = baseEntityId.equals(entityId);
                            break;
                        // 辅助资料需要判断辅助资料类别是否一致
                        case ASSISTANTDATA:
                            Long assistanttype = next.getLong("assistanttype");
                            // For an ASSISTANTDATA request assistantTypeId must be non-null for
                            // the same reason; a Long matches only by value through equals.
                            isMatch = assistantTypeId.equals(assistanttype);
                            break;
                        case OTHER:
                            isMatch = true;
                            break;
                        default:
                            break;

                    }
                    if (isMatch) {
                        String number = next.getString("flexfiled");
                        String name = next.getString("name");
                        // An empty flexfiled gives a null key, which HashMap accepts once. Rows
                        // that share a flexfiled overwrite each other, so the last row read wins.
                        dataMap.put(addPrefix(number), addNamePrefix(name));
                    }
                }
            }
        }
        return dataMap;
    }

    /**
     * 获取ai_asstacttype测量字段数据（排除基础资料、辅助资料、布尔和日期类型）
     */
    public static Map<String, String> getAiAsstactTypeMeasure() {
        Map<String, String> dataMap = new HashMap<>(10);
        // Excludes codes 1, 2, 4 and 6, so text (3), number (5) and any other codes remain as
        // measures.
        QFilter qFilter =
            new QFilter("datatype", "not in", new String[] {TYPE_BASEDATA, TYPE_ASSISTANTTYPE,
                TYPE_BOOLEAN, TYPE_DATE});
        try (
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryMeasure", "ai_asstacttype",
                "flexfiled,name,datatype", new QFilter[] {qFilter}, null)) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                String number = next.getString("flexfiled");
                String name = next.getString("name");
                dataMap.put(addPrefix(number), addNamePrefix(name));
            }
        }
        return dataMap;
    }

    /**
     * 核算项目匹配辅助资料维度
     */
    public static Map<String, String> matchAsstactType(DimensionTypeEnum dimensionTypeEnum, String baseEntityId,
        Long assistantTypeId) {
        // The result comes straight from GLVoucherHelper.matchDimension, called with the same
        // three arguments.
        return GLVoucherHelper.matchDimension(dimensionTypeEnum, baseEntityId, assistantTypeId);
    }

    /**
     * 查询业务维度
     */
    public static Map<String, String> queryDimension() {
        Map<String, String> dataMap = new HashMap<>(10);
        try (
            DataSet dataSet =
                QueryServiceHelper.queryDataSet("queryDmension", "ai_asstacttype", "flexfiled,name", null, null)) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                String number = next.getString("flexfiled");
                String name = next.getString("name");
                dataMap.put(addPrefix(number), addNamePrefix(name));
            }
        }
        return dataMap;
    }

    /**
     * 查询核算项目
     */
    public static Map<String, String> queryAsstactType() {
        // Returns the map built by GLVoucherHelper.queryDimension.
        return GLVoucherHelper.queryDimension();
    }

    /**
     * 拼接前缀
     *
     * @param number
     */
    public static String addPrefix(String number) {
        // An empty or null number gives null, not a bare prefix; for example, "f01" becomes
        // "dim_f01".
        return StringUtils.isEmpty(number) ? null : PREFIX + number;
    }

    /**
     * 拼接名称前缀
     *
     * @param name
     */
    public static String addNamePrefix(String name) {
        // An empty or null name gives an empty string. Otherwise the name fills the %s of the
        // template loaded under key BizVoucherHelper_0, whose default text is 业务维度_%s.
        return StringUtils.isEmpty(name) ? ""
            : String.format(ResManager.loadKDString("业务维度_%s", "BizVoucherHelper_0", "macc-faf-common", new Object[0]),
                name);
    }

    /**
     * 去除前缀
     *
     * @param field
     */
    public static String deletePrefix(String field) {
        // Null, empty or prefix-free input is returned unchanged. Otherwise the first dim_ is
        // found anywhere in the string and everything through it is dropped, so "dim_f01" gives
        // "f01" and "a_dim_b" gives "b".
        return StringUtils.isEmpty(field) || field.indexOf(PREFIX) < 0 ? field
            : field.substring(field.indexOf(PREFIX) + PREFIX.length());
    }

    /**
     * ai_asstacttype字段类型和DimensionTypeEnum类型映射
     *
     * @param asstacttype
     */
    public static DimensionTypeEnum typeMapping(String asstacttype) {
        // Switching on a String throws NullPointerException for null input.
        switch (asstacttype) {
            case TYPE_BASEDATA:// 1是基础资料
                return DimensionTypeEnum.DATABASE;
            case TYPE_ASSISTANTTYPE:// 2是辅助资料
                return DimensionTypeEnum.ASSISTANTDATA;
            default:
                return DimensionTypeEnum.OTHER;
        }
    }

    public static Map<String, String> flexAsstactTypeDimension(Map<String, String> flexField,
        Map<String, String> asstactTypeField) {
        // Both maps are passed in order to GLVoucherHelper.flexDimension, and its result is
        // returned as is.
        return GLVoucherHelper.flexDimension(flexField, asstactTypeField);
    }

}
