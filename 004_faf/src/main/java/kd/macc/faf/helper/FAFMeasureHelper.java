/*
 * Reads, checks and deletes measures stored as "pa_measure" and looks up how they map to an
 * external import system. Measures are found by id or by analysis system.
 * queryMeasureMappingByAnaSystem first collects the measure ids of the systems and then hands them
 * to queryMeasureMappingByMeasureIds. That method picks the BCM or EPM mapping entity and aliases
 * its system-specific fields to shared names such as immodel and entryimdimension, so callers read
 * either result the same way.
 */
package kd.macc.faf.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

public class FAFMeasureHelper {
    public static DynamicObject[] loadMeasure(Object[] measureIds){
        Map<Object, DynamicObject> measureObj = BusinessDataServiceHelper.loadFromCache(measureIds, "pa_measure");
        // The array has one element per entry the cache call returned, in that map's value order.
        DynamicObject[] results =  measureObj.values().toArray(new DynamicObject[measureObj.size()]);
        return results;
    }

    /**
     * 判断是否是预设的度量
     * @param measureId 度量id
     * @return
     */
    public static boolean isDefaultPresetMeasure(Object measureId) {
        // Only isdefault is loaded; an unknown id gives false, and a measure counts as preset only
        // when the field's string form is exactly "true".
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pa_measure",
                "isdefault",
                new QFilter("id", QCP.equals, measureId).toArray());
        if (dynamicObject == null) {
            return false;
        }
        return "true".equals(dynamicObject.getString("isdefault"));
    }

    public static DynamicObjectCollection queryMeasureByAnaSystem(Object... anaSystemIds) {
        final QFilter systemIdFilter = new QFilter("system", QCP.in, anaSystemIds);
        // Preset measures are excluded here, while deleteMeasureByAnaSystemIds and
        // queryMeasureMappingByAnaSystem apply no such filter.
        final QFilter isDefaultFilter = new QFilter("isdefault", QCP.equals, false);
        return QueryServiceHelper.query("pa_measure",
                "id,system",
                new QFilter[]{systemIdFilter, isDefaultFilter}, null);
    }

    /**
     * 删除分析系统相关的度量
     * @param anaSystemIds 分析系统ids
     */
    public static void deleteMeasureByAnaSystemIds(Object... anaSystemIds) {
        // Removes every measure of the given systems, preset ones included.
        DeleteServiceHelper.delete(
                "pa_measure",
                new QFilter("system", QCP.in, anaSystemIds).toArray()
        );
    }

    public static DynamicObjectCollection queryMeasureMappingByAnaSystem(Object anaSystemIds, ImportSystemSourceTypeEnum systemSourceEnum) {
        // The single argument goes into an "in" filter, so it may be one id or a collection of
        // ids; preset measures are not filtered out.
        final List<Object> measureIdsOfAnaSystem = QueryServiceHelper.queryPrimaryKeys("pa_measure",
                new QFilter("system", QCP.in, anaSystemIds).toArray(),
                null, -1);
        return queryMeasureMappingByMeasureIds(measureIdsOfAnaSystem,systemSourceEnum);
    }

    public static DynamicObjectCollection queryMeasureMappingByMeasureIds(List<Object> measureIds,
                                                                          ImportSystemSourceTypeEnum systemSourceEnum) {
        // Both branches alias their columns to the same names, so code reading the result does not
        // depend on the source system.
        switch(systemSourceEnum) {
            case BCM:
                return QueryServiceHelper.query("faf_cmmeasuremapping",
                        "measure,cmmodel immodel,entryentity.cmdimension entryimdimension,entryentity.cmdimnumber entryimdimnumber," +
                                "entryentity.cmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid," +
                                "entryentity.membernumber entrymembernumber,entryentity.membername entrymembername",
                        new QFilter("measure", QCP.in, measureIds).toArray(), null);
            case EPM:
                return QueryServiceHelper.query("faf_epmmeasuremapping",
                        "measure,epmmodel immodel,entryentity.epmdimension entryimdimension,entryentity.epmdimnumber entryimdimnumber," +
                                "entryentity.epmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid," +
                                "entryentity.membernumber entrymembernumber,entryentity.membername entrymembername",
                        new QFilter("measure", QCP.in, measureIds).toArray(), null);
            default:
                // Any import system source other than BCM or EPM returns null, which callers must
                // handle.
                return null;
        }
    }

}
