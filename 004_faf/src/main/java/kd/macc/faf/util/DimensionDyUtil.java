/*
 * Reads dimension settings from analysis-model records. One method maps a dimension record to the
 * entity number to query plus optional filters, picking the source field by dimension type. The
 * loopDoDimensionNecessity overloads walk a model's dimension entry rows, apply a caller-supplied
 * function to each row's dimension, and key the results by the row's necessity enum. The type
 * lookups are thin wrappers that read one key from that map. The Long overload first loads the
 * model from cache as "pa_analysismodel".
 */
package kd.macc.faf.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class DimensionDyUtil {


    /**
     * Returns null for a null record or for any dimension type other than database, period or
     * assistant data. For those three types, a missing source throws a KDBizException that names
     * the dimension.
     */
    public static  Tuple2<String, QFilter[]> getDimensionSourceNumberFromDimension(DynamicObject dynamicObject){
        if(dynamicObject == null){
            return null;
        }
        DynamicObject dimensionsource = null;
        String dimensiontype = dynamicObject.getString("dimensiontype");
        DimensionTypeEnum anEnum = DimensionTypeEnum.getEnum(dimensiontype);
        QFilter[] qFilters = null;
        String name = dynamicObject.getString("name");
        String entity;
        if(anEnum == DimensionTypeEnum.DATABASE || anEnum == DimensionTypeEnum.PERIOD){
            dimensionsource = dynamicObject.getDynamicObject("dimensionsource");
            if (dimensionsource == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度（%s）未设置维度来源。", "DimensionDyUtil_0", "macc-faf-common", new Object[0]), name));
            }
            entity = dimensionsource.getString("number");

            // The filter is built only when both the type field name and group_id are present.
            // Otherwise the tuple carries null filters rather than an empty array.
            String typefield = dynamicObject.getString("typefield");
            Object group = dynamicObject.get("group_id");
            if(StringUtils.isNotEmpty(typefield) && group != null){
                qFilters = new QFilter[]{new QFilter(typefield,"=",group)};
            }
        }else if(anEnum == DimensionTypeEnum.ASSISTANTDATA){
            dimensionsource = dynamicObject.getDynamicObject("assistantsource");
            if (dimensionsource == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度（%s）未设置维度来源。", "DimensionDyUtil_0", "macc-faf-common", new Object[0]), name));
            }
            // Assistant data always queries the fixed detail entity, filtered on its group field
            // by the source record's id.
            entity = "bos_assistantdata_detail";
            qFilters = new QFilter[]{new QFilter("group","=",dimensionsource.getLong("id"))};
        }else {
            return null;
        }
        return new Tuple2<>(entity, qFilters);
    }
    /**
     * Builds the whole necessity map just to read one key. It returns null when the model has no
     * row for that necessity or the model is missing, since a missing model yields an empty map.
     */
    public static DimensionTypeEnum getDimensionTypeFromNess(Long modelId,DimensionNecessityEnum dimensionNecessityEnum){
        Map<DimensionNecessityEnum, DimensionTypeEnum> dimensiontype =  loopDoDimensionNecessity(modelId, dynamicObject -> {
            String dimensiontype1 = (String)dynamicObject.get("dimensiontype");
            DimensionTypeEnum anEnum = DimensionTypeEnum.getEnum(dimensiontype1);
            return anEnum;
        });
        return dimensiontype.get(dimensionNecessityEnum);
    }


    /**
     * Differs from getDimensionTypeFromNess only in resolving the stored string with getCode
     * instead of getEnum.
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long modelId,DimensionNecessityEnum dimensionNecessityEnum){
        Map<DimensionNecessityEnum, DimensionTypeEnum> dimensiontype =  loopDoDimensionNecessity(modelId, dynamicObject -> {
            String dimensiontype1 = (String)dynamicObject.get("dimensiontype");
            DimensionTypeEnum anEnum = DimensionTypeEnum.getCode(dimensiontype1);
            return anEnum;
        });
        return dimensiontype.get(dimensionNecessityEnum);
    }


    /**
     * Same as the Long overload, but works on a model record the caller has already loaded instead
     * of loading it from cache.
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(DynamicObject dynamicObjects,DimensionNecessityEnum dimensionNecessityEnum){
        Map<DimensionNecessityEnum, DimensionTypeEnum> dimensiontype =  loopDoDimensionNecessity(dynamicObjects, dynamicObject -> {
            String dimensiontype1 = (String)dynamicObject.get("dimensiontype");
            DimensionTypeEnum anEnum = DimensionTypeEnum.getCode(dimensiontype1);
            return anEnum;
        });
        return dimensiontype.get(dimensionNecessityEnum);
    }




    /**
     * Loads the model record from cache by id, then hands off to the record overload. A model that
     * is not found is treated as having no rows.
     */
    public static <T> Map<DimensionNecessityEnum,T> loopDoDimensionNecessity(Long modelId, Function<DynamicObject, T> function){
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        return loopDoDimensionNecessity(dynamicObjects,function);
    }


    /**
     * Rows whose necessity string resolves to no enum are skipped. When several rows resolve to
     * the same necessity, the later row overwrites the earlier one. For example, three rows
     * resolving to X, nothing and X leave a single entry, taken from the third row. The function
     * receives each row's dimension object as read.
     */
    public static <T> Map<DimensionNecessityEnum,T> loopDoDimensionNecessity(DynamicObject dynamicObjects, Function<DynamicObject, T> function){
        if(dynamicObjects == null){
            return Collections.emptyMap();
        }
        Map<DimensionNecessityEnum,T> map = new HashMap<>(3);

        DynamicObjectCollection dimension_entry = dynamicObjects.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dynamicObject : dimension_entry) {
            String necessity_dim = dynamicObject.getString("necessity_dim");
            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
            DimensionNecessityEnum anEnum = DimensionNecessityEnum.getEnum(necessity_dim);
            if(anEnum != null){
                T apply = function.apply(dimension);
                map.put(anEnum,apply);
            }
        }
        return map;
    }




}
