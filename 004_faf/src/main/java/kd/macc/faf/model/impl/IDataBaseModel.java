/*
 * Holds three generic base values that travel as a three-slot value array through the parent JSON
 * model. getV puts v1, v2 and v3 into slots 0 to 2, and setV casts those slots back in the same
 * order. loadFromDynamicObject first reads the base values through getEntityPropName. It then
 * calls the fetchValueFromDynamicObject hook so subclasses can load their other properties. The
 * array and JSONArray constructors both go through setV, so they fill the values exactly as
 * deserialization does.
 */
package kd.macc.faf.model.impl;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.olap.BaseMServiceJsonModel;
import kd.macc.faf.util.IDataValueUtil;

/**
 * 三值基础模型：持有 v1、v2、v3 三个基础值
 * <br/>可从动态对象加载(基础值按 getEntityPropName 给出的属性名读取，其他属性由子类加载)，
 * 并以值数组 [v1, v2, v3] 序列化、反序列化
 *
 * @param <V1> 第一个值类型
 * @param <V2> 第二个值类型
 * @param <V3> 第三个值类型
 */
public abstract class IDataBaseModel<V1, V2, V3> extends BaseMServiceJsonModel {

    private static final long serialVersionUID = -2650364913470716920L;

    protected V1 v1;
    protected V2 v2;
    protected V3 v3;

    protected IDataBaseModel() {
    }

    protected IDataBaseModel(Object[] v) {
        // This runs updateValueArray from the constructor, before any subclass field initializers
        // run, so an override must not rely on its own initialized fields.
        setV(v);
    }

    protected IDataBaseModel(V1 v1, V2 v2, V3 v3) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    protected IDataBaseModel(JSONArray jsonArray) {
        // A null JSONArray leaves all three values null.
        if (jsonArray != null) {
            setV(jsonArray.toArray());
        }
    }

    /**
     * 从动态对象加载，包括基础值
     */
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
        // Base values are loaded as well. With the default getEntityPropName, which gives null for
        // every index, v1 to v3 are overwritten with null.
        loadFromDynamicObject(sourceDynamicObject, true);
    }

    /**
     * 从动态对象加载
     *
     * @param fetchBaseValue 是否加载基础值 v1、v2、v3
     */
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        // A null source leaves the model untouched, including any subclass fields.
        if (sourceDynamicObject == null) {
            return;
        }
        // Base values are read before the hook runs, so a subclass hook can already use the
        // freshly loaded v1 to v3.
        if (fetchBaseValue) {
            fetchBaseValueFromDynamicObject(sourceDynamicObject);
        }
        fetchValueFromDynamicObject(sourceDynamicObject);
    }

    /**
     * 按 getEntityPropName(1..3) 读取基础值
     */
    @SuppressWarnings("unchecked")
    protected void fetchBaseValueFromDynamicObject(DynamicObject sourceDynamicObject) {
        // The casts are unchecked, so a property of the wrong type only fails later, where the
        // value is used. An index with no property name stores null and replaces any earlier
        // value.
        v1 = (V1) getObject(sourceDynamicObject, getEntityPropName(1));
        v2 = (V2) getObject(sourceDynamicObject, getEntityPropName(2));
        v3 = (V3) getObject(sourceDynamicObject, getEntityPropName(3));
    }

    /**
     * 加载基础值以外的属性，子类按需覆盖
     */
    protected void fetchValueFromDynamicObject(DynamicObject sourceDynamicObject) {
    }

    /**
     * 第 index(1..3) 个基础值在动态对象上的属性名，null 表示不从动态对象读取
     */
    protected String getEntityPropName(int index) {
        return null;
    }

    @Override
    protected int getArraySize() {
        // This must match the slots written by appendSerializedArray. A subclass adding fields
        // must raise the size and write after index 2.
        return 3;
    }

    @Override
    protected Object[] appendSerializedArray(Object[] targetArray) {
        targetArray[0] = v1;
        targetArray[1] = v2;
        targetArray[2] = v3;
        return targetArray;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void updateValueArray(Object[] v) {
        v1 = (V1) IDataValueUtil.getObject(v, 0);
        v2 = (V2) IDataValueUtil.getObject(v, 1);
        v3 = (V3) IDataValueUtil.getObject(v, 2);
    }

    /**
     * 动态对象上的属性值，属性不存在时为null
     */
    protected static Object getObject(DynamicObject sourceDynamicObject, String propertyName) {
        // A null property name therefore means the value is not read, and it yields null.
        if (sourceDynamicObject == null || propertyName == null) {
            return null;
        }
        return IDataValueUtil.getDynPropValue(sourceDynamicObject, propertyName);
    }

    protected static String getString(DynamicObject sourceDynamicObject, String propertyName) {
        return IDataValueUtil.getString(getObject(sourceDynamicObject, propertyName));
    }
}
