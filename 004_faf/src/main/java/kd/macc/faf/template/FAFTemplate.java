/*
 * Holds one dynamic-object template as a field array, a list of value rows and a property map;
 * each row is positional, so values[i] belongs to fields[i]. The Builder collects fields and rows
 * and passes the finished FAFTemplate to FAFDynamicObjectTemplate.template. setFields must be
 * called before finish.
 */
package kd.macc.faf.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 对于动态单据文字的多数据创建封装
 * 总体来说每个动态单据表创建对应DynamicObject，每个DynamicObject包括两个数组，第一个数组为fields，第二个数组为valuesList
 * 假设数组fields的结构为{“id”,”number”,"growth"}。那么valuesList中数组的内容对应关系为id->[0],number->[1]，growth->[2]
 */
public class FAFTemplate {
	// 动态单据类模版字段数组
	private final Object[] fields;
	// 动态单据模版值列表
	private final List<Object[]> valuesList;
	// 单据属性列表
	private final Map<String, Object> propsMap;

	/**
	 * Empty template: zero fields, no rows and an empty property map.
	 */
	public FAFTemplate() {
		this.fields = new Object[0];
		this.valuesList = new ArrayList<>(0);
		this.propsMap = new HashMap<>(0);
	}

	/**
	 * Keeps the given array and list by reference; propsMap starts empty and is filled by callers
	 * through getPropsMap.
	 */
	public FAFTemplate(Object[] fields, List<Object[]> valuesList) {
		this.fields = fields;
		this.valuesList = valuesList;
		this.propsMap = new HashMap<>();
	}

	public Object[] getFields() {
		return this.fields;
	}

	public List<Object[]> getValuesList() {
		return this.valuesList;
	}

	/**
	 * Returns the live map, so callers add properties by changing it directly.
	 */
	public Map<String, Object> getPropsMap() {
		return this.propsMap;
	}

	public static Builder builder(FAFDynamicObjectTemplate paDynamicObjectTemplate) {
		return new Builder(paDynamicObjectTemplate);
	}

	public static class Builder {
		private Object[] fields;
		private final List<Object[]> valuesList;
		private final FAFDynamicObjectTemplate objectTemplate;

		public Builder(FAFDynamicObjectTemplate objectTemplate) {
			this.objectTemplate = objectTemplate;
			// Rows accumulate in call order across addValues and addValuesList.
			this.valuesList = new ArrayList<>(2);
		}

		public Builder setFields(Object[] fields) {
			this.fields = fields;
			return this;
		}

		public Builder addValues(Object[] values) {
			this.valuesList.add(values);
			return this;
		}

		public Builder addValuesList(List<Object[]> valuesList) {
			this.valuesList.addAll(valuesList);
			return this;
		}

		/**
		 * Throws KDBizException when no fields were set, while an empty row list is allowed. The
		 * builder's own list goes into the template, so rows added after finish also appear there.
		 */
		public FAFDynamicObjectTemplate finish() {
			if (fields == null) {
				throw new KDBizException("PATemplate fields not null");
			}
			return this.objectTemplate.template(new FAFTemplate(fields, valuesList));
		}
	}
}
