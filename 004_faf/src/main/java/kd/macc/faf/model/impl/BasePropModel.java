/*
 * Holds an id, number and name in the inherited v1, v2 and v3 slots and exposes them as
 * IBasePropObject. The slots are filled either from a DynamicObject, reading the properties that
 * getEntityPropName maps to indexes 1 to 3, or from an Object array through updateValueArray,
 * where the name may arrive as a JSON map of locale to text. The id, number and name getters, and
 * the kept source DynamicObject, are excluded from fastjson and Jackson output.
 */
package kd.macc.faf.model.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.macc.faf.model.IBasePropObject;

/***
 * 基础属性模型
 *
 */
public class BasePropModel extends IDataBaseModel<Object, String, Object> implements IBasePropObject<Object> {

	private static final long serialVersionUID = -7763804434845422859L;
	@JSONField(serialize = false)
	@JsonIgnore
	private DynamicObject sourceDynamicObject;

	public BasePropModel() {
		super();
	}

	public BasePropModel(Object[] v) {
		super(v);
	}

	/**
	 * @param id
	 * @param number
	 * @param name
	 */
	public BasePropModel(Object id, String number, Object name) {
		super(id, number, name);
	}

	public BasePropModel(JSONArray jsonArray) {
		super(jsonArray);
	}

	@Override
	public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
		this.sourceDynamicObject = sourceDynamicObject;
		if (sourceDynamicObject != null) {
			fetchBaseValueFromDynamicObject(sourceDynamicObject);
			// 加载其他属性
			fetchValueFromDynamicObject(sourceDynamicObject);
		}
		this.sourceDynamicObject = sourceDynamicObject;
	}

	@Override
	protected void fetchBaseValueFromDynamicObject(DynamicObject sourceDynamicObject) {
		v1 = getObject(sourceDynamicObject, getEntityPropName(1));
		v2 = getString(sourceDynamicObject, getEntityPropName(2));
		v3 = getObject(sourceDynamicObject, getEntityPropName(3));
	}

	@Override
	protected void updateValueArray(Object[] v) {
		v1 = v[0];
		v2 = getString(v, 1);
		if (v[2] instanceof JSONObject) {
			JSONObject jsonObj = (JSONObject) v[2];
			if (jsonObj == null || jsonObj.isEmpty()) {
				return;
			} else {
				LocaleString val = new LocaleString();

				for (Map.Entry<String, Object> en : jsonObj.getInnerMap().entrySet()) {
					val.setItem(en.getKey(), String.valueOf(en.getValue()));
				}

				v3 = val;
			}
		} else {
			v3 = getString(v, 2);
		}
	}

	@Override
	protected String getEntityPropName(int index) {
		switch (index) {
		case 1:
			return "id";
		case 2:
			return "number";
		case 3:
			return "name";
		default:
			break;
		}
		return null;
	}

	@Override
	public String toString() {
		return "BasePropModel [id=" + v1 + ", number=" + v2 + ", name=" + v3 + "]";
	}

	@Override
	@JSONField(serialize = false)
	@JsonIgnore
	public Object getId() {
		return v1;
	}

	public void setId(Object id) {
		this.v1 = id;
	}

	@Override
	@JSONField(serialize = false)
	@JsonIgnore
	public String getNumber() {
		return v2;
	}

	public void setNum(String num) {
		this.v2 = num;
	}

	@Override
	@JSONField(serialize = false)
	@JsonIgnore
	public String getName() {
		if (v3 == null) {
			return null;
		}
		if (v3 instanceof LocaleString) {
			return ((LocaleString) v3).getLocaleValue();
		} else {
			return String.valueOf(v3);
		}
	}

	public void setName(Object name) {
		this.v3 = name;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public DynamicObject getSourceDynamicObject() {
		return sourceDynamicObject;
	}

	public void setSourceDynamicObject(DynamicObject sourceDynamicObject) {
		this.sourceDynamicObject = sourceDynamicObject;
	}
}
