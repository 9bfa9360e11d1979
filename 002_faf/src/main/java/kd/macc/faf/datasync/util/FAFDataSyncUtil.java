/*
 * Helpers for data sync that write a task's status text into a distributed cache and build the
 * RowMeta column layouts for analysis-model detail rows. getDetailModelRowMeta reads a model's
 * dimension and measure entries into a field list and passes it to getModelRowMeta. setRowXValue
 * then fills one column of such a row, converting the value to that column's declared type.
 */
package kd.macc.faf.datasync.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * @Description 数据同步工具类
 */
public class FAFDataSyncUtil {

    /**
     * 更新错误信息到缓存
     */
    public static void updateCacheErrorMessage(DistributeCache cache, Long syncTaskId, String message){
        // Error and success share the key "FAF|" plus the task id, so for task 42 both write
        // "FAF|42" and the later call replaces the earlier status; only the "error:" or "success:"
        // prefix tells them apart.
        cache.put("FAF|" + syncTaskId, "error:" + message);
    }

    /**
     * 更新成功信息到缓存
     */
    public static void updateCacheSuccessMessage(DistributeCache cache, Long syncTaskId, String message){
        cache.put("FAF|" + syncTaskId, "success:" + message);
    }

    /**
     * 通过选择字段，创建RowMeta
     */
    public static RowMeta getModelRowMeta(String analysisModelEntity, List<String> fieldList) {
        //所有字段
        String fields = String.join(",", fieldList);
        //根据字段集合，计算RowMeta
        return ORM.create().createRowMeta(analysisModelEntity, fields);
    }

    /**
     * 通过分析模型，创建明细表的RowMeta实例。
     */
    public static RowMeta getDetailModelRowMeta(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "pa_analysismodel");
        DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = model.getDynamicObjectCollection("measure_entry");
        // The capacity is one slot per dimension and per measure plus one for id, e.g. 3
        // dimensions and 2 measures give 6.
        int fieldSize = dimensionEntry.size() + measureEntry.size() + 1;
        List<String> fieldList = new ArrayList<>(fieldSize);
        //主键就是id
        fieldList.add("id");
        for (DynamicObject dimEntry : dimensionEntry) {
            DynamicObject dim = dimEntry.getDynamicObject("dimension");
            DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
            // Dimensions of type NOTHING get no column, so the list may end shorter than the
            // capacity.
            if(DimensionTypeEnum.NOTHING == dimType){
                continue;
            }
            fieldList.add(dim.getString("number"));
        }
        for (DynamicObject meaEntry : measureEntry) {
            DynamicObject measure = meaEntry.getDynamicObject("measure");
            fieldList.add(measure.getString("number"));
        }
        // Columns come in the order id, dimension numbers, measure numbers. The model's table
        // number is turned into the detail entity's name.
        return getModelRowMeta(AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber")), fieldList);
    }

    /**
     * 设置行数据信息
     */
    public static RowX setRowXValue(RowX result, String key, Object value, RowMeta newRowMeta) {
        // A null key changes nothing and hands back the row as it was.
        if (key == null) {
            return result;
        }
        // The key is expected to be a column of newRowMeta. The value is converted to that
        // column's data type before it is stored.
        Field field = newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        if (DataType.StringType.equals(dataType)) {
            if (value == null) {
                // Null text is stored as an empty string rather than null.
                value = "";
            }
            result.set(newRowMeta.getFieldIndex(key), value.toString());
        } else if (DataType.LongType.equals(dataType)) {
            try{
                if (value != null) {
                    if (value instanceof Long) {
                        result.set(newRowMeta.getFieldIndex(key), value);
                    }
                    // The value's text is parsed, e.g. "12" becomes 12L. Text such as "12.5" or
                    // "abc" throws NumberFormatException, which is swallowed, so the slot keeps
                    // its previous content.
                    result.set(newRowMeta.getFieldIndex(key), Long.valueOf(value.toString()));
                }
            }catch (NumberFormatException e){
                // 无法转换时不设置值
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            // A null value leaves a decimal column untouched.
            if(value == null){
                return result;
            }
            if (value instanceof BigDecimal) {
                result.set(newRowMeta.getFieldIndex(key), value);
            } else {
                try {
                    // Any value is parsed from its text, e.g. the String "3.50" becomes BigDecimal
                    // 3.50. A parse failure is swallowed and the column is left as it was.
                    BigDecimal bigDecimal =  new BigDecimal(value.toString());
                    result.set(newRowMeta.getFieldIndex(key), bigDecimal);
                } catch (Exception e) {
                    // 无法转换时不设置值
                }
            }
        } else if (DataType.IntegerType.equals(dataType)){
            try{
                if (value != null) {
                    if (value instanceof Integer) {
                        result.set(newRowMeta.getFieldIndex(key), value);
                    }
                    // The value is parsed from its text, so a Long 7L becomes Integer 7. "7.0"
                    // throws NumberFormatException and leaves the slot unchanged.
                    result.set(newRowMeta.getFieldIndex(key), Integer.valueOf(value.toString()));
                }
            }catch (NumberFormatException e){
                // 无法转换时不设置值
            }
        } else {
            // Columns of any other type receive the value as given, with no conversion.
            result.set(newRowMeta.getFieldIndex(key), value);
        }
        // The same row instance is returned so calls can be chained.
        return result;
    }
}
