/*
 * Static helpers for the "pa_dimension" entity. They load dimensions by id, find the base entity
 * behind a dimension's type field and turn its group into a record load or a filter, and query or
 * delete dimensions by analysis system. They also fetch BCM or EPM dimension mappings, build enum
 * display items from the "entryentityenums" entry, and detect analysis models that have a table
 * number and use a dimension. The methods share no state; each one runs its own platform query.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

public class FAFDimensionHelper {

	public static DynamicObject loadDimension(Object dimensionId) {
		return BusinessDataServiceHelper.loadSingle(dimensionId, EntityMetadataCache.getDataEntityType("pa_dimension"));
	}
	
	public static Optional<String> getTypeFieldBaseEntityId(DynamicObject dimension) {
		
		// Both the dimension source and the type field must be set; otherwise the result is empty.
		// The source's primary key is cast to String, so that key must be a string.
		DynamicObject value = dimension.getDynamicObject("dimensionsource");
		String typefield = dimension.getString("typefield");
		
		if (value != null && typefield != null) {
			return EntityMetaHelper.getBaseEntityId((String) value.getPkValue(), typefield);
		}
		return Optional.empty();
	}
	
	/***
	 * 加载维度类型对应的element
	 * @param dimension
	 * @return
	 */
	public static DynamicObject loadGroupDynamicObject(DynamicObject dimension) {
		Object group_id= dimension.get("group_id");
		Optional<String> optional = getTypeFieldBaseEntityId(dimension);
		// Returns null, not a failed lookup, when the type field gives no base entity or the
		// dimension has no group id.
		if (optional.isPresent() && group_id != null) {
			return BusinessDataServiceHelper.loadSingleFromCache(group_id, optional.get());
		}
		return null;
	}
	
	/**
	 * 获取维度类型的查询条件
	 * @param dimension
	 * @return
	 */
	public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
		String grouptype = dimension.getString("typefield");
		Object group_id = dimension.get("group_id");
		// Returns null instead of a match-all filter when the type field is empty or the group id
		// is null, so callers must check for null before putting the result in a filter array.
		if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
			return new QFilter(grouptype, "=", group_id);
		}
		return null;
		
	}
	
	
	public static DynamicObject[] loadDimension(Object[] dimensionIds) {
		Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(dimensionIds, "pa_dimension");	
		// The array follows the iteration order of the map returned by the cache load, not the
		// order of dimensionIds. Ids that are not found produce no entry, so the array can be
		// shorter than the input.
		DynamicObject[] results = dimensions.values().toArray(new DynamicObject[dimensions.size()]);
		return results;
	}
	public static boolean isDefaultPresetDimension(Object dimensionId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension",
				"isdefault",
				new QFilter("id", QCP.equals, dimensionId).toArray());
		if (dynamicObject == null) {
			return false;
		}
		// The flag is read as a string and compared with "true"; a missing record counts as not
		// default.
		return "true".equals(dynamicObject.getString("isdefault"));
	}
	/**
	 * 根据指标集id集合查询维度
	 * @param anaSystemIds
	 * @return
	 */
	public static DynamicObjectCollection queryDimensionByAnaSystem(Object... anaSystemIds) {
		QFilter systemIdFilter = new QFilter("system", QCP.in, anaSystemIds);
		// Preset default dimensions are excluded, so only the id and system of non-default
		// dimensions are returned.
		QFilter isDefaultFilter = new QFilter("isdefault", QCP.equals, Boolean.FALSE);

		DynamicObjectCollection dimensions = QueryServiceHelper.query("pa_dimension", "id,system",
				new QFilter[] {systemIdFilter,isDefaultFilter}, null);
		return dimensions;
	}
	
	/**
	 * 根据指标集id集合删除维度
	 * @param anaSystemIds
	 */
	public static void deleteDimensionByAnaSystemIds(Object... anaSystemIds) {

		// Unlike the query above, this delete does not filter on isdefault, so default dimensions
		// of these systems are removed too.
		DeleteServiceHelper.delete("pa_dimension", new QFilter("system", QCP.in, anaSystemIds).toArray());
	}
	
	/**
	 * 获取维度的数据源
	 * @param dimension 维度实体的动态对象
	 * @param dimensionTypeEnum 维度类型。
	 * @return
	 */
	public static String getDimensionSource(DynamicObject dimension, DimensionTypeEnum dimensionTypeEnum) {
		String baseEntityId; 
		// A null dimensionTypeEnum throws from the switch. DATABASE needs a dimension source to be
		// set and uses its number. ASSISTANTDATA always maps to the assistant-data detail entity,
		// and every other type yields null.
		switch (dimensionTypeEnum) {
		case DATABASE:
			DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
			baseEntityId = dimensionSource.getString("number");
			break;
		case ASSISTANTDATA:
			baseEntityId = "bos_assistantdata_detail";
			break;
		default:
			baseEntityId = null;
			break;
		}
		return baseEntityId;
	}

	/**
	 * 根据维度集合查询出维度类型
	 * 
	 * @param pks
	 * @return
	 */
	public static Map<Object, DynamicObject> queryDimensionType(Object[] pks) {
		// Null or empty input returns an empty map without running a query. Rows are keyed by
		// their "id" value.
		if (pks != null && pks.length > 0) {
			Map<Object, DynamicObject> data = new HashMap<>(pks.length);
			DynamicObjectCollection cols = QueryServiceHelper.query("pa_dimension",
					"id,dimensionsource,group,typefield", new QFilter[] { new QFilter("id", QCP.in, pks) });
			for (DynamicObject object : cols) {
				data.put(object.get("id"), object);
			}
			return data;
		}
		return new HashMap<>(1);
	}
	
	/*
	 * 根据维度获取类型所对应的维度值
	 */
	public static Object[] queryDimensionValueByType(DynamicObject dimension) {
		// The same empty array is both the early result for a null dimension and the type template
		// for toArray.
		Object[] temp = new Object[0];
		if (dimension == null) {
			return temp;
		}
		
		List<Object> idList = new ArrayList<>(10);
		String entityNumber = dimension.getString("dimensionsource");		
		// Selects ids from the source entity where the type field equals the dimension's group.
		// try-with-resources closes the data set even when iteration fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryDimensionValueByType", entityNumber, "id",
				new QFilter[] { new QFilter(dimension.getString("typefield"), QCP.equals, dimension.get("group")) },
				null)) {
			if (dataSet != null) {
				for (Row row: dataSet) {
					idList.add(row.get("id"));
				}
			}
		}
		return idList.isEmpty() ? temp : idList.toArray(temp); 
	}

	/**
	 * 指标集下的维度映射关系
	 * 
	 * @param anaSystemIds
	 * @return
	 */
	public static DynamicObjectCollection queryDimensionMappingByAnaSystem(Object anaSystemIds,
			ImportSystemSourceTypeEnum systemSourceEnum) {
		// The analysis system argument is passed straight into an "in" filter; the matching
		// dimension ids then feed the mapping lookup below.
		List<Object> dimensionIdsOfAnaSystem = QueryServiceHelper.queryPrimaryKeys("pa_dimension",
				new QFilter("system", QCP.in, anaSystemIds).toArray(), null, -1);
		return queryDimensionMappingByDimensionIds(dimensionIdsOfAnaSystem, systemSourceEnum);
	}
	
	public static DynamicObjectCollection queryDimensionMappingByDimensionIds(List<Object> dimensionIds, ImportSystemSourceTypeEnum systemSourceEnum) {
		DynamicObjectCollection rtnCol = null;
		// Both queries alias their model, dimension, number and name columns to the same im*
		// names, so callers read BCM and EPM rows the same way. Any other source type returns
		// null.
		switch (systemSourceEnum) {
		case BCM:
			// 查BCM维度映射
			rtnCol = QueryServiceHelper.query("faf_cmdimmapping",
					"dimension,cmmodel immodel,cmdimension imdimension,cmdimnumber imdimnumber,cmdimname imdimname,membermodel",
					new QFilter("dimension", QCP.in, dimensionIds).toArray(), null);
			break;
		case EPM:
			// 查EPM维度映射
			rtnCol = QueryServiceHelper.query("faf_epmdimmapping",
					"dimension,epmmodel immodel,epmdimension imdimension,epmdimnumber imdimnumber,epmdimname imdimname,membermodel",
					new QFilter("dimension", QCP.in, dimensionIds).toArray(), null);
			break;
		}
		return rtnCol;
	}

	public static List<ValueMapItem> getValueMapItems(DynamicObject dimension) {

		// The dimension is reloaded from the cache by its primary key, so the enum entry rows are
		// present even if the passed object did not select them. Each row yields one item from its
		// value and title.
		DynamicObject dynObject = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(),
				"pa_dimension");
		DynamicObjectCollection items = dynObject.getDynamicObjectCollection("entryentityenums");
		return items.stream().map(dyn -> new ValueMapItem(null, dyn.getString("value"),
				new LocaleString(dyn.getString("title")))).collect(Collectors.toList());
	}

	public static List<ComboItem> getComboItems(DynamicObject dimension) {
		DynamicObject dynObject = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(),
				"pa_dimension");
		DynamicObjectCollection items = dynObject.getDynamicObjectCollection("entryentityenums");
		// Same rows as above, with the title as the caption and the value as the combo value.
		return items.stream().map(dyn -> new ComboItem(new LocaleString(dyn.getString("title")), dyn.getString("value")))
				.collect(Collectors.toList());

	}
	
	/**
	 * 判断维度是否已经建模
	 * @param pkValue
	 * @return
	 */
	public static boolean dimensionAlreadyCreateModeling(Object pkValue) {
		//搜索引用该维度的实体
		List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("pa_dimension", pkValue);
		// The check returns true at the first analysis model row, among models whose entries
		// reference the dimension, that has a non-empty table number. For example, a model with
		// tablenumber "t1" gives true, while models with only empty table numbers give false.
		// References from any other entity are ignored.
		for (BaseDataRefenceKey ref : allRefs) {
			String refEntityKey = ref.getRefEntityKey();
			if("pa_analysismodel".equals(refEntityKey)){
				//分析模型分录存在该维度的引用
				QFilter qFilter = new QFilter("dimension_entry.dimension_id", QCP.equals, pkValue);
				DynamicObjectCollection query = QueryServiceHelper.query("pa_analysismodel", "tablenumber", qFilter.toArray());
				for (DynamicObject dyObject : query) {
					//分析模型分录下的该条数据有建模
					String tablenumber = dyObject.getString("tablenumber");
					if(StringUtils.isNotEmpty(tablenumber)){
						return true;
					}
				}
			}
		}
		return false;
	}
}
