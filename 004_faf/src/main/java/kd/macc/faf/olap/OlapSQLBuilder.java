/*
 * Collects the parts of one multidimensional cube query and turns them into SelectCommandInfo or
 * DistinctSelectCommandInfo objects. Selected fields are held in selectDimensionMap, with one
 * ordered list per select type code: the measure list, and the three row-key lists named by
 * SelectRowKeyTypes. Dimension filters are held in dimFilters as a map from dimension key to a set
 * of values. Callers add fields and filters through the add methods, may check validate(), and
 * then call a build method, which reads both maps without changing them. reset() empties both maps
 * so the builder can be reused, while clean() drops the catalog and the field map.
 */
package kd.macc.faf.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.macc.faf.engine.task.TaskGroupCondition;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * @Description 用于构建多维数据库的查询命令信息
 */
public class OlapSQLBuilder implements Serializable {

	private static final long serialVersionUID = -1708613419609586044L;

	private static final Log logger = LogFactory.getLog(OlapSQLBuilder.class);

	/**
	 * Row-key select types, in the order their fields are joined by getFieldStrings(false) and
	 * counted by getSelectFieldCnt; getGroupByFields skips the first of them.
	 */
	protected static final FAFOlapSelectTypeEnum[] SelectRowKeyTypes = { FAFOlapSelectTypeEnum.TRANS_TYPE,
			FAFOlapSelectTypeEnum.FIX_ROWKEY_TYPE, FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE };

	/**
	 * 数据多维表对象
	 */
	protected String cubeCatalog;


	/**
	 * SELECT语句中的字段列表和条件受限维度
	 */
	protected Map<Integer, List<String>> selectDimensionMap;

	/**
	 * 维度过滤条件
	 */
	protected Map<String, Set<String>> dimFilters;

	/**
	 * 返回记录数限定符
	 */
	protected int top = -1;

	/**
	 * 是否忽略度量值为空的记录
	 */
	protected boolean ignoreMeasureNull;

	protected boolean isCancel = false;

	protected boolean isOnlyNumber = false;

	/**
	 * Only the six-argument constructor sets this value; this class never changes it afterwards.
	 */
	protected int dimCombCnt;

	protected TaskGroupCondition parentTaskGroupCondition;

	protected OlapFromServiceEnum dataSourceTypeEnum;

	@Override
	public String toString() {
		return "OlapSQLBuilder [cubeCatalog=" + cubeCatalog + ", dimFilters=" + dimFilters + ", top=" + top
				+ ", ignoreMeasureNull=" + ignoreMeasureNull + ", isCancel=" + isCancel + ", isOnlyNumber="
				+ isOnlyNumber + "]";
	}

	public OlapSQLBuilder(String cubeCatalog, OlapFromServiceEnum dataSourceTypeEnum) {
		this.cubeCatalog = cubeCatalog;
		this.dataSourceTypeEnum = dataSourceTypeEnum;
		// Linked maps keep fields and filters in insertion order, which is the order they reach
		// the built command.
		dimFilters = new LinkedHashMap<String, Set<String>>(10);
		selectDimensionMap = new LinkedHashMap<>(10);
		top = -1;
		ignoreMeasureNull = false;
		isCancel = false;
		isOnlyNumber = false;
		// Every builder starts with an empty list for the measure type and for each row-key type,
		// so getSelectFieldCnt, getFieldStrings and validate can call get(...) without a null
		// check.
		selectDimensionMap.put(FAFOlapSelectTypeEnum.MEASURE_TYPE.getIntCode(), new LinkedList<>());
		selectDimensionMap.put(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode(), new LinkedList<>());
		selectDimensionMap.put(FAFOlapSelectTypeEnum.FIX_ROWKEY_TYPE.getIntCode(), new LinkedList<>());
		selectDimensionMap.put(FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE.getIntCode(), new LinkedList<>());
	}

	public OlapSQLBuilder(String cubeCatalog, Map<String, Set<String>> dimFilters, boolean ignoreMeasureNull,
			Map<Integer, List<String>> selectDimensionMap, int dimCombCnt,
			OlapFromServiceEnum dataSourceTypeEnum) {
		this(cubeCatalog, dataSourceTypeEnum);
		this.dimFilters = dimFilters;
		this.ignoreMeasureNull = ignoreMeasureNull;
		// The given map replaces the four default lists, so it must hold a list under each of the
		// four type codes for the counting and build methods to work. The reference itself is
		// stored, so later additions also change the caller's map.
		this.selectDimensionMap = selectDimensionMap;
		this.dimCombCnt = dimCombCnt;
	}

	// 查询的有效字段数量
	public int getSelectFieldCnt() {
		// Sums the sizes of the three row-key lists and the measure list. For example, TRANS [x],
		// FIX [y,z], CHANGE [] and measures [a,b] give 1+2+0+2 = 5.
		int fieldCnt = 0;
		for (FAFOlapSelectTypeEnum type : SelectRowKeyTypes) {
			fieldCnt = fieldCnt + selectDimensionMap.get(type.getIntCode()).size();
		}
		fieldCnt = fieldCnt + selectDimensionMap.get(FAFOlapSelectTypeEnum.MEASURE_TYPE.getIntCode()).size();
		return fieldCnt;
	}

	/**
	 * Appends the items in order and throws KDBizException on the first item already in the list,
	 * including one repeated within targetItems; items added before the throw stay in the list. A
	 * null or empty array adds nothing and returns false.
	 */
	protected boolean addSelectFields(List<String> targetList, String... targetItems) {
		if (targetItems != null && targetItems.length > 0) {
			for (String f : targetItems) {
				if (targetList.contains(f)) {
					throw new KDBizException(
							String.format("Duplicate Field:%s. Current Selected List:%s", f, targetList));
				}
				targetList.add(f);
			}
			return true;
		}
		return false;
	}

	/**
	 * When measure is true, returns the measure list; otherwise it joins the TRANS, FIX and CHANGE
	 * lists in that order. Either way a new array is returned, so changes to it do not reach the
	 * builder.
	 */
	public String[] getFieldStrings(boolean measure) {
		if (measure) {
			return selectDimensionMap.get(FAFOlapSelectTypeEnum.MEASURE_TYPE.getIntCode()).toArray(new String[0]);
		}
		List<String> resultList = new LinkedList<String>();
		for (FAFOlapSelectTypeEnum type : SelectRowKeyTypes) {
			resultList.addAll(selectDimensionMap.get(type.getIntCode()));
		}
		return resultList.toArray(new String[0]);
	}


	public boolean addSelectDimFields(Integer selectType, String... dimKeys) {
		// A type code with no list yet is given a new one, so codes beyond the four defaults are
		// accepted, though only the four defaults are read elsewhere in this class.
		if (selectDimensionMap.get(selectType) == null) {
			selectDimensionMap.put(selectType, new LinkedList<String>());
		}
		return addSelectFields(selectDimensionMap.get(selectType), dimKeys);
	}

	public void batchAddSelectDimensions(Map<Integer, List<String>> selectDimensionMap) {
		if (selectDimensionMap == null || selectDimensionMap.isEmpty()) {
			return;
		}
		// Logs every entry of the incoming map, including entries with null keys, before any field
		// is added.
		StringBuilder sb = new StringBuilder("selectDimensions");
		for (Map.Entry<Integer, List<String>> entry : selectDimensionMap.entrySet()) {
			sb.append(entry.getKey()).append(" : ").append(String.join(",", entry.getValue())).append(";  ");
		}
		logger.info(sb.toString());
		for (Map.Entry<Integer, List<String>> en : selectDimensionMap.entrySet()) {
			// Entries with a null key are skipped. A null list becomes a null array, which
			// addSelectFields ignores. A duplicate field throws partway through, and the entries
			// handled before it stay added.
			if (en.getKey() == null) {
				continue;
			}
			this.addSelectDimFields(en.getKey(), en.getValue() == null ? null : en.getValue().toArray(new String[0]));
		}
	}

	public boolean addMeasures(String... measures) {
		return addSelectFields(selectDimensionMap.get(0), measures);
	}

	/**
	 * 增加维度过滤条件
	 *
	 * @param dimKey
	 * @param values
	 */
	public OlapSQLBuilder addDimFilter(String dimKey, String... values) {
		return addDimFilterEx(dimFilters, dimKey, values);
	}

	/**
	 * 向指定的过滤条件集合中追加维度过滤值
	 *
	 * @param dimKey
	 * @param values
	 * @return
	 */
	protected OlapSQLBuilder addDimFilterEx(Map<String, Set<String>> targetDimFilters,
			String dimKey, String... values) {
		// A null key, or null or empty values, leaves the filters unchanged.
		if (dimKey == null || values == null || values.length <= 0) {
			return this;
		}

		Set<String> DimFilterSet = targetDimFilters.get(dimKey);
		// A new key gets a LinkedHashSet, which keeps value order; an existing key has the new
		// values merged into its set. For example, existing {A} plus (A, B) gives {A, B}.
		if (DimFilterSet == null) {

			LinkedHashSet<String> dimFilter = new LinkedHashSet<String>();
			dimFilter.addAll(Arrays.asList(values));
			targetDimFilters.putIfAbsent(dimKey, dimFilter);
		} else {
			DimFilterSet.addAll(Arrays.asList(values));
		}

		return this;
	}

	protected OlapSQLBuilder addDimFilterUpgrade(String dimKey, String... values) {
		// The key is removed first, so a call with null or empty values clears any existing filter
		// for that key. Non-empty values replace the old set instead of merging with it, and the
		// new HashSet does not keep value order.
		dimFilters.remove(dimKey);
		if (dimKey == null || values == null || values.length <= 0) {
			return this;
		}

		Set<String> dimFilter = new HashSet<>(10);
		dimFilter.addAll(Arrays.asList(values));
		dimFilters.put(dimKey, dimFilter);
		return this;
	}

	public void reset() {
		// Puts back the four empty default lists, so the builder can be refilled after clearing.
		selectDimensionMap.clear();
		selectDimensionMap.put(FAFOlapSelectTypeEnum.MEASURE_TYPE.getIntCode(), new LinkedList<>());
		selectDimensionMap.put(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode(), new LinkedList<>());
		selectDimensionMap.put(FAFOlapSelectTypeEnum.FIX_ROWKEY_TYPE.getIntCode(), new LinkedList<>());
		selectDimensionMap.put(FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE.getIntCode(), new LinkedList<>());
		dimFilters.clear();
	}

	public void clean() {
		// Afterwards selectDimensionMap is null, so every method that reads it throws
		// NullPointerException until setSelectDimensionMap is called.
		cubeCatalog = null;
		selectDimensionMap = null;
		dimFilters.clear();
	}

	public void close() {

	}

	public boolean validate() {
		// Subtracting the measure count from the total leaves only the row-key fields. The builder
		// is valid only with a non-empty catalog, at least one measure and at least one row-key
		// field. For example, 2 measures and 3 row-key fields give 5 - 2 = 3, so it is valid.
		int selectFieldCnt = getSelectFieldCnt() - selectDimensionMap.get(FAFOlapSelectTypeEnum.MEASURE_TYPE.getIntCode()).size();
		return StringUtils.isNotEmpty(cubeCatalog)
				&& !selectDimensionMap.get(FAFOlapSelectTypeEnum.MEASURE_TYPE.getIntCode()).isEmpty()
				&& selectFieldCnt > 0;

	}

	public int getTop() {
		return top;
	}

	public SelectCommandInfo buildSelectCommandInfo() {
		SelectCommandInfo queryInfo = new SelectCommandInfo();

		// The dimensions are the row-key fields in TRANS, FIX, CHANGE order. The top and
		// ignoreMeasureNull settings are not put into the command here.
		queryInfo.addDims(getFieldStrings(false));


		queryInfo.addMeasures(getFieldStrings(true));

		//维度过滤器
		for (Map.Entry<String, Set<String>> en : getDimFilters().entrySet()) {
			queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
		}

		// The dump lists measures and filters only, not dimensions.
		if (logger.isInfoEnabled()) {
			logger.info(dumpSelectCommandInfo(queryInfo));
		}

		return queryInfo;
	}

	public String[] getSelectDims() {
		return getFieldStrings(false);
	}

	public String[] getGroupByFields() {
		// Groups by the FIX and CHANGE fields only, leaving out TRANS. For example, TRANS [x], FIX
		// [y] and CHANGE [z] give [y, z].
		List<String> groupByFields = new ArrayList<String>(10);
		for (FAFOlapSelectTypeEnum type : SelectRowKeyTypes) {
			if (type == FAFOlapSelectTypeEnum.TRANS_TYPE) {
				continue;
			}
			groupByFields.addAll(selectDimensionMap.get(type.getIntCode()));
		}
		return groupByFields.toArray(new String[0]);
	}


	public DistinctSelectCommandInfo buildDitinctSelectCommandInfo(List<String> dimension,
			Map<String, Set<String>> distinctFilter) {
		// Takes its dimensions from the argument rather than the builder's row-key lists, and adds
		// no measures. The builder's own filters are added first, then those in distinctFilter,
		// which must not be null.
		DistinctSelectCommandInfo queryInfo = new DistinctSelectCommandInfo();
		queryInfo.addDims(dimension.toArray(new String[0]));
		for (Map.Entry<String, Set<String>> en : getDimFilters().entrySet()) {
			queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
		}
		for (Map.Entry<String, Set<String>> en : distinctFilter.entrySet()) {
			queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
		}
		return queryInfo;
	}

	public SelectCommandInfo buildSelectCommandInfo(List<String> dimension, Map<String, Set<String>> distinctFilter) {
		// Works the same way as the distinct variant, but also carries the builder's measures; the
		// dimensions still come from the argument.
		SelectCommandInfo queryInfo = new SelectCommandInfo();

		queryInfo.addMeasures(getFieldStrings(true));

		queryInfo.addDims(dimension.toArray(new String[0]));

		for (Map.Entry<String, Set<String>> en : getDimFilters().entrySet()) {
			queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
		}
		for (Map.Entry<String, Set<String>> en : distinctFilter.entrySet()) {
			queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
		}
		return queryInfo;
	}

	protected String dumpSelectCommandInfo(SelectCommandInfo selectCmd) {
		// Returns an empty string for a null command; each filter is written as its name followed
		// by its values.
		StringBuilder buf = new StringBuilder();
		if (selectCmd != null) {
			buf.append("SelectCommandInfo:[Measures=").append(selectCmd.getMeasures()).append(';');
			buf.append("DimensionFilters=[");
			if (selectCmd.getFilter() != null) {
				selectCmd.getFilter().forEach(dimFilter -> {
					buf.append("Name=").append(dimFilter.getName());
					buf.append("; FilterValue=").append(dimFilter.getValues()).append(';');
				});
			}
			buf.append("]]");
		}
		return buf.toString();
	}

	public void setTop(int top) {
		this.top = top;
	}

	public boolean isIgnoreMeasureNull() {
		return ignoreMeasureNull;
	}

	public void setIgnoreMeasureNull(boolean ignoreMeasureNull) {
		this.ignoreMeasureNull = ignoreMeasureNull;
	}

	public void setCancel(boolean cancel) {
		this.isCancel = cancel;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	public void setOnlyNumber(boolean isOnlyNumber) {
		this.isOnlyNumber = isOnlyNumber;
	}

	public String getCubeCatalog() {
		return cubeCatalog;
	}

	public void setCubeCatalog(String cubeCatalog) {
		this.cubeCatalog = cubeCatalog;
	}

	public Map<String, Set<String>> getDimFilters() {
		return dimFilters;
	}

	public void setDimFilters(Map<String, Set<String>> dimFilters) {
		this.dimFilters = dimFilters;
	}

	public Map<Integer, List<String>> getSelectDimensionMap() {
		return selectDimensionMap;
	}

	public void setSelectDimensionMap(Map<Integer, List<String>> selectDimensionMap) {
		this.selectDimensionMap = selectDimensionMap;
	}

	/**
	 * Both counts are fixed at 1 for this class.
	 */
	public int getBatchSize() {
		return 1;
	}

	public int getTotalSubTaskCnt() {
		return 1;
	}

	public int getDimCombCnt() {
		return dimCombCnt;
	}

	public TaskGroupCondition getParentTaskGroupCondition() {
		return parentTaskGroupCondition;
	}

	public void setParentTaskGroupCondition(TaskGroupCondition parentTaskGroupCondition) {
		this.parentTaskGroupCondition = parentTaskGroupCondition;
	}

	public OlapFromServiceEnum getDataSourceTypeEnum() {
		return dataSourceTypeEnum;
	}

}
