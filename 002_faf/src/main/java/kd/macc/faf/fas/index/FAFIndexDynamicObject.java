/*
 * Builds an in-memory tree of financial indexes from a stored index record and prepares its root
 * for calculation. Construction walks the record once: composite indexes recurse into their
 * formula arguments, and elementary indexes build their analysis model and record the necessary
 * organization and period dimensions shared across all models. Each calculate call then mutates
 * that same root: it replaces grouping fields and query filters from the parameters, attaches the
 * org and period dimensions plus a date processor, and optionally loads period comparison links.
 * calculateMix adds extra filters or variables from "matchs" after calculate has reset the root.
 */
package kd.macc.faf.fas.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.index.model.FAFCompositeIndex;
import kd.macc.faf.fas.index.model.FAFDateProcess;
import kd.macc.faf.fas.index.model.FAFElementaryIndex;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.index.model.FAFIndexModel;
import kd.macc.faf.fas.index.model.FAFVariable;

/**
 * 指标信息
 *
 */
@SuppressWarnings("unchecked")
public class FAFIndexDynamicObject {

	private static final Log logger = LogFactory.getLog(FAFIndexDynamicObject.class);

	private final DynamicObject rootDy;
	private final Map<String, FAFIndex> elementaryIndexMap = new LinkedHashMap<>();// 基础指标
	private final Map<String, FAFIndex> allIndexMap = new LinkedHashMap<>();// 全部指标
	private DynamicObject dimPeriod;// 必要维度期间
	/**
	 * Starts true and turns false once two elementary models mark different period dimensions as
	 * necessary; after that no later model can restore it, and dimPeriod keeps the first one
	 * found.
	 */
	private boolean hasNecessityPeriod = true;// true: 有且只有一个必要维度
	private DynamicObject dimOrg;// 必要维度组织
	private boolean hasNecessityOrg = true;// true: 有且只有一个必要维度
	private final FAFDateProcess dateProcess = new FAFDateProcess();// 时间维度处理器
	/**
	 * Period link data loaded by fillComparisonParams; it stays null until a calculation asks for
	 * a comparison.
	 */
	private Map<String, Map<Long, Long>> linkMap = null;// 同期对应情况
	private FAFComparisonDTO dto; // 同期参数对象
	/**
	 * The index built for rootDy, because it is the first one created during construction; every
	 * calculate overload returns this same object.
	 */
	private FAFIndex root;// 根

	/**
	 * Accepts either an already loaded record or a primary key that is loaded from cache as
	 * pa_fasindex. Business errors pass through unchanged, and any other failure becomes a generic
	 * configuration error.
	 */
	public static FAFIndexDynamicObject create(Object obj) {
		try {
			if (obj instanceof DynamicObject) {
				return new FAFIndexDynamicObject((DynamicObject) obj);
			} else {
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(obj, dataEntityType);
				return new FAFIndexDynamicObject(dynamicObject);
			}
		} catch (KDBizException ex) {
			logger.info("构建指标发生错误", ex);
			throw ex;
		} catch (Exception ex) {
			logger.info("构建指标发生错误", ex);
			throw new KDBizException(ResManager.loadKDString("构建指标发生意外，请检查配置。", "FAFIndexDynamicObject_0", "macc-faf-business", new Object[0]));
		}
	}

	private void buildFASIndex() {
		// The dependency set starts empty and is shared by the whole traversal. Both maps are
		// attached to the root only after every node exists.
		toFASIndex(new HashSet<>(0), rootDy);
		root.setElementaryIndexMap(elementaryIndexMap);
		root.setAllIndexMap(allIndexMap);
	}

	private FAFIndexDynamicObject(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadKDString("指标不能为空，请检查配置。", "FAFIndexDynamicObject_1", "macc-faf-business", new Object[0]));
		}
		this.rootDy = dynamicObject;
		buildFASIndex();
	}

	/**
	 * 检查循环依赖
	 * @param dependencyIndex 指标集合
	 * @param dy 指标
	 */
	private void checkCircularRefeerence(Set<Object> dependencyIndex, DynamicObject dy) {
		// Only composite indexes add their own id to the set, so an elementary index that appears
		// under several composites never triggers this check.
		if (dependencyIndex.contains(dy.getPkValue())) {
			throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro",
					ResManager.loadKDString("复合指标“%s”存在循环依赖。", "FAFIndexDynamicObject_2",
							"macc-faf-business", new Object[0])),
					new Object[] { dy.getString("name") });
		}
	}

	private void initCommon(DynamicObject dy, FAFIndex fasIndex) {
		fasIndex.setNumber(dy.getString("number"));
		fasIndex.setName(dy.getString("name"));
		fasIndex.setSystem(dy.getDynamicObject("system"));
		Object precision = dy.get("precision");
		fasIndex.setPrecision((Integer) precision);
	}

	private FAFIndex toFASIndex(Set<Object> dependencyIndex, DynamicObject dy) {
		String category = dy.getString("category");
		FAFIndex fasIndex;
		// Composite indexes recurse and end up only in allIndexMap; all other categories are
		// treated as elementary and go into both maps.
		if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
			fasIndex = createCompositeIndex(dependencyIndex, dy);
		} else {
			fasIndex = createElementaryIndex(dy);
			//基础指标才需要设置同期环比属性
			if (dto != null && dto.needComparison()) {
				fasIndex.setLinkMap(linkMap);
				fasIndex.setComparisonTypeList(dto.getComparionTypeList());
			}
			elementaryIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex);
		}
		// A composite is put here after its arguments, so the map lists children before their
		// parent. A number seen twice keeps its first position and takes the later object.
		allIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex);
		return fasIndex;
	}

	private List<String> createDefaultgrouper() {
		return this.getDefaultgrouper().stream().map((o) -> {
			return o.getString("number");
		}).collect(Collectors.toList());
	}

	public List<DynamicObject> getDefaultgrouper() {
		// With no parameters, parseParams uses this list as the grouping fields, so such calls
		// group by no dimension.
		return Collections.emptyList();
	}

	public FAFIndex getRoot() {
		// Applies the necessary dimensions only while each is unique across all models; otherwise
		// the root is left with whatever it already held.
		if (hasNecessityOrg) {
			root.setDimensionOrg(dimOrg);
		}
		if (hasNecessityPeriod) {
			root.setDimensionPeriod(dimPeriod);
		}
		return root;
	}

	private FAFIndex createElementaryIndex(DynamicObject dy) {
		// The top index receives a null root and then becomes the root; later indexes receive that
		// root.
		FAFElementaryIndex fasIndex = new FAFElementaryIndex(root, dy.getPkValue());
		if (root == null) {
			root = fasIndex;
		}
		initCommon(dy, fasIndex);
		String filterCondition = dy.getString(FAFUtils.bigTextField("dimensioncondition"));
		DynamicObject dynamicObject = (DynamicObject) FAFUtils.safeGet(dy, "model");
		// Index-level filters are built only when the dimension condition text is non-empty and
		// are parsed against this index's model.
		if (StringUtils.isNotEmpty(filterCondition)) {
			List<QFilter> condition = FAFIndexBusinessHelper.getIndexModelQFilter(dynamicObject, filterCondition);
			fasIndex.setCondition(condition);
		}
		fasIndex.setAggregate(dy.getString("aggregate"));
		fasIndex.setAggmeasure(dy.getString("aggmeasure.number"));
		// 构建分析模型
		FAFIndexModel model = new FAFIndexModel();
		model.setNumber(dynamicObject.getString("number"));
		model.setName(dynamicObject.getString("name"));
		String tablenumber = dynamicObject.getString("tablenumber");
		if (StringUtils.isBlank(tablenumber)) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("分析模型“%s”数据表不存在或未创建。", "FAFIndexDynamicObject_3",
							"macc-faf-business", new Object[0]),
					model.getName()));
		}
		// For example, a table number "abc" yields entity "pa_abc" and table "t_pa_abc".
		model.setEntityname("pa_" + tablenumber);
		model.setTablename("t_pa_" + tablenumber);
		DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("dimension_entry");
		List<DynamicObject> dimensionList = new ArrayList<>();
		for (DynamicObject dyn : entry) {
			Object dimension_id = dyn.get("dimension_id");// 维度id
			DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimension_id, "pa_dimension",
				"number,name,dimensiontype,dimensionsource,typefield,group");
			String necessity = dyn.getString("necessity_dim");
			// 取出 单根组织/必要维度（组织）
			if (hasNecessityOrg && "0".equals(necessity)) {
				if (dimOrg == null) {
					dimOrg = dimension;
				} else {
					hasNecessityOrg = dimOrg.getPkValue().equals(dimension.getPkValue());
				}
			}
			// 取出必要维度（日期）
			if (hasNecessityPeriod && "1".equals(necessity)) {
				if (dimPeriod == null) {
					dimPeriod = dimension;
				} else {
					hasNecessityPeriod = dimPeriod.getPkValue().equals(dimension.getPkValue());
				}
			}
			dimensionList.add(dimension);
		}
		model.setDimensions(dimensionList);
		// 模型条件在指标条件之外追加 collectstatus = 1
		List<QFilter> condition = fasIndex.getCondition();
		List<QFilter> modelConditions = new ArrayList<>(condition.size() + 1);
		modelConditions.addAll(condition);
		modelConditions.add(new QFilter("collectstatus", "=", 1L));
		model.setCondition(modelConditions);
		fasIndex.setModel(model);
		return fasIndex;
	}

	private FAFIndex createCompositeIndex(Set<Object> dependencyIndex, DynamicObject dy) {
		FAFCompositeIndex fasIndex = new FAFCompositeIndex(root, dy.getPkValue());
		if (root == null) {
			root = fasIndex;
		}
		// The composite shares the caller's set and adds its own id before its arguments are
		// visited, so any argument that leads back to it is rejected.
		fasIndex.setDependencyIndex(dependencyIndex);
		fasIndex.getDependencyIndex().add(dy.getPkValue());
		initCommon(dy, fasIndex);
		fasIndex.setIndexformula(dy.getString("indexformula"));
		List<FAFIndex> indexformulaargs = createIndexformulaargs(fasIndex.getDependencyIndex(), dy);
		fasIndex.setIndexformulaargs(indexformulaargs);
		return fasIndex;
	}

	private List<FAFIndex> createIndexformulaargs(Set<Object> dependencyIndex, DynamicObject dy) {
		DynamicObjectCollection dyc = dy.getDynamicObjectCollection("indexformulaargs");
		List<FAFIndex> list = new ArrayList<>(dyc.size());
		List<DynamicObject> dyList = new ArrayList<>(dyc.size());
		// Every argument is loaded and checked before any is built, so a missing or cyclic
		// argument fails before any part of this subtree is created.
		for (DynamicObject object : dyc) {
			Object fbasedataid_id = object.get("fbasedataid_id");// 公式参数
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(fbasedataid_id, dataEntityType);
			if (dynamicObject == null) {
				throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro",
						ResManager.loadKDString("复合指标“%s”依赖的指标不存在。", "FAFIndexDynamicObject_4",
								"macc-faf-business", new Object[0])),
						new Object[] { dy.getString("name") });

			}
			checkCircularRefeerence(dependencyIndex, dynamicObject);
			dyList.add(dynamicObject);
		}
		for (DynamicObject dynamicObject : dyList) {
			list.add(toFASIndex(dependencyIndex, dynamicObject));
		}
		return list;
	}

	/**
	 * A null organization skips the check. Otherwise access is granted only when that
	 * organization's visible pa_fasindex ids form a Set that contains the root id; any other
	 * filter value is refused.
	 */
	public void checkPerm(Long useOrgId) throws KDBizException {
		if (useOrgId == null) {
			return;
		}
		QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("pa_fasindex", useOrgId);
		Object value = baseDataIdInFilter.getValue();
		if (value instanceof Set) {
			Set<Object> dataids = (Set<Object>) FAFUtils.cast(value);
			if (dataids.contains(rootDy.getPkValue())) {
				return;
			}
		}
		throw new KDBizException(ResManager.loadKDString("无权访问该指标,请联系管理员。", "FAFIndexDynamicObject_5", "macc-faf-business", new Object[0]));
	}

	public void checkEnable() throws KDBizException {
		// An enable value of "0" means disabled and raises an error naming the index by name and
		// number.
		if ("0".equals(rootDy.getString("enable"))) {
			Object name = FAFUtils.safeGet(rootDy, "name");
			Object number = FAFUtils.safeGet(rootDy, "number");
			throw new KDBizException(String.format(
					ResManager.loadKDString("指标 %1$s(%2$s) 已被禁用。", "FAFIndexDynamicObject_6", "macc-faf-business", new Object[0]),
					name, number));
		}
	}

	/**
	 * Replaces the root's grouping fields and filters from a map of dimension id to selected
	 * values. All dimension records are loaded in one cache call.
	 */
	private void parseParams(Map<Long, Object[]> params) {
		List<String> grouperFields = root.getParamsGrouperFields();
		grouperFields.clear();
		List<QFilter> qFilters = new ArrayList<>();
		if (params != null && params.size() > 0) {
			try {
				Object[] pkvalus = params.keySet().toArray();
				Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus, EntityMetadataCache.getDataEntityType("pa_dimension"));
				// Every key becomes a grouping field, including keys whose value array is empty.
				// An id with no loaded dimension makes getString fail, and that failure is
				// reported as the generic input error.
				for (Object o : pkvalus) {
					DynamicObject dimension = dimensionMap.get(o);
					grouperFields.add(dimension.getString("number"));
				}
				Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
				qFilters = new ArrayList<>(entries.size());
				for (Map.Entry<Long, Object[]> entry : entries) {
					// Null or empty value arrays add a grouping field but no filter.
					if (entry.getValue() == null || entry.getValue().length <= 0) {
						continue;
					}
					DynamicObject dimension = dimensionMap.get(entry.getKey());
					Class<?> primaryKeyType = FAFIndexBusinessHelper.getDimensionPrimaryKeyType(dimension);
					// Date-keyed dimensions are skipped here; their range is applied through the
					// date processor or through the matchs handling in calculateMix.
					if (primaryKeyType == Date.class) {
						// 时间维度不在此处构建过滤条件
					} else {
						Object[] ids = entry.getValue();
						// Each value is converted to the dimension's primary key type, using the
						// dimension name in any conversion error, before it goes into an "in"
						// filter.
						Object[] objects = Arrays.stream(ids).map((o1) -> FAFIndexBusinessHelper.covertTypeTo(dimension.getString("name"), primaryKeyType, o1)).toArray();
						qFilters.add(new QFilter(dimension.getString("number"), "in", objects));
					}
				}
			} catch (KDBizException ex) {
				throw ex;
			} catch (Exception ex) {
				logger.warn("index invalid params 001", ex);
				throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("入参错误。", "FAFIndexDynamicObject_7", "macc-faf-business", new Object[0])), new Object[0]);
			}
		} else {
			// With null or empty params, the grouping fields fall back to the default grouper and
			// no filters are added.
			grouperFields.addAll(this.createDefaultgrouper());
		}
		// 此处清空原有的qFilters，避免指标被再次计算时，重复叠加查询
		root.getParamsQFilters().clear();
		root.getParamsQFilters().addAll(qFilters);
	}

	private void fillRoot() {
		if (hasNecessityOrg) {
			root.setDimensionOrg(dimOrg);
		}
		if (hasNecessityPeriod) {
			root.setDimensionPeriod(dimPeriod);
		}
		// 对于顶层需要处理日期维度
		this.dateProcess.setNeedProcess(true);
		root.setDateProcess(this.dateProcess);
	}

	private void fillComparisonParams(Map<Long, Object[]> params, FAFComparisonDTO dto) {
		// The DTO is stored even when no comparison is needed, so a later tree rebuild would see
		// it.
		this.dto = dto;
		if (dto != null && dto.needComparison()) {
			// 所有基础指标的分析模型必须有相同的且存在的必要维度“期间”
			if (!this.hasNecessityPeriod || this.dimPeriod == null || params == null) {
				throw new KDBizException(
					new ErrorCode("invalid params",
						ResManager.loadKDString(
							"当前指标参与计算的分析模型必要维度\"会计期间\"不同,无法计算同比/环比。",
							"FAFIndexDynamicObject_8", "macc-faf-business",
							new Object[0])),
					new Object[0]);
			}
			if (FAFDimensionTypeEnum.DATE.eqScene(dimPeriod)) {
				throw new KDBizException(new ErrorCode("invalid params",
						ResManager.loadKDString("必要维度\"期间/时间\",为日期类型时不能计算同比/环比。",
								"FAFIndexDynamicObject_9", "macc-faf-business", new Object[0])),
						new Object[0]);
			}
			// 必须限定期间的值
			Object[] objects = (Object[]) params.get(this.dimPeriod.getLong("id"));
			if (objects == null || objects.length <= 0) {
				throw new KDBizException(new ErrorCode("invalid params",
						ResManager.loadKDString("计算同比/环比,必须限定\"%s\"的值。",
								"FAFIndexDynamicObject_10", "macc-faf-business", new Object[0])),
						new Object[] { this.dimPeriod.getString("name") });
			}
			// For example, period values ["101","102"] are converted to Long ids 101 and 102
			// before loadLinkMap is called.
			Object[] ids = Arrays.stream(objects).map((o) -> {
				return FAFIndexBusinessHelper.covertTypeTo(this.dimPeriod.getString("name"), Long.class, o);
			}).toArray();

			this.linkMap = dto.loadLinkMap(this.dimPeriod, ids);
			root.setComparisonTypeList(dto.getComparionTypeList());
			root.setLinkMap(linkMap);
		}
	}

	
	public FAFIndex calculateMix(Map<String, Object> mixParams,String comparisontype) {
		logger.info("call calculateMix => mixParams: {}", SerializationUtils.toJsonString(mixParams));
		// requestSource defaults to "test" and must be set before calculate, because the org
		// handling below branches on it.
		root.setRequestSource(String.valueOf(mixParams.getOrDefault("requestSource", "test")));
		Map<Long, Object[]> params = (Map<Long, Object[]>) FAFUtils.cast(mixParams.get("params"));
		FAFIndex fasIndex = calculate(params, FAFComparisonDTO.quickCreate(comparisontype));
		List<Map<String, Object>> matchs = (List<Map<String, Object>>) FAFUtils.cast(mixParams.get("matchs"));
		if (matchs != null) {
			for (Map<String, Object> match : matchs) {
				// matchs 暂且只接受 组织 和 日期类维度
				Long dimensionPkvalue = (Long) match.get("dimensionid");
				if (dimOrg != null && dimensionPkvalue.equals(dimOrg.getPkValue())) {
					// For "qing" requests, the org value is recorded as a variable under the org
					// number, and no org filter is added.
					if ("qing".equals(root.getRequestSource())) {
						// 单根组织单独处理
						Object variable = match.get("variable");
						fasIndex.getVariableList().add(new FAFVariable(fasIndex.getOrgNumber(), variable));
						continue;
					}
					QFilter qFilter = FAFParseParamsUtil.createQFilter(dimOrg, match);
					if (qFilter != null) {
						fasIndex.getParamsQFilters().add(qFilter);
					}
					continue;
				} else {
					DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPkvalue, "pa_dimension");
					// A non-org dimension is accepted only when it is date-like. An existing
					// dimension of any other kind reports an error naming it, and an unknown id
					// reports a missing dimension.
					if (paDimension != null && FAFDimensionTypeEnum.DATE.eqScene(paDimension)) {
						QFilter qFilter = FAFParseParamsUtil.createQFilter(paDimension, match);
						if (qFilter != null) {
							fasIndex.getParamsQFilters().add(qFilter);
						}
						continue;
					}
					if (paDimension != null) {
						throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”入参错误。", "FAFIndexDynamicObject_11", "macc-faf-business", new Object[0]), FAFUtils.safeGet(paDimension, "name").toString()));
					}
				}
				throw new KDBizException(ResManager.loadKDString("入参中有不存在的维度。", "FAFIndexDynamicObject_12", "macc-faf-business", new Object[0]));
			}
		}
		fasIndex.setMixParams(mixParams);
		return fasIndex;
	}

	@Deprecated
	public FAFIndex calculate(Map<Long, Object[]> params) {
		// Delegates with the C_00 comparison code.
		return calculate(params, FAFComparisonDTO.quickCreate(FAFComparisonEnum.C_00.getCode()));
	}
	
	/**
	 * @param comparisontype - 同比/环比
	 */
	public FAFIndex calculate(Map<Long, Object[]> params, String comparisontype) {
		return calculate(params, FAFComparisonDTO.quickCreate(comparisontype));
	}
	
	/**
	 * @param comparison - 同比/环比存储结构（JSON）
	 */
	public FAFIndex calculate(Map<Long, Object[]> params, Map<String, Object> comparison) {
		return calculate(params, FAFComparisonDTO.create(comparison));
	}

	@Deprecated
	public FAFIndex calculate(Map<Long, Object[]> params, FAFComparisonDTO dto) {
		logger.info("call calculate => params: {} FASComparisonDTO: {}", SerializationUtils.toJsonString(params), dto.getComparionTypeList());
		// Order matters: parameters reset the grouping fields and filters first, fillRoot attaches
		// the dimensions, and the comparison checks then read the dimPeriod found during
		// construction.
		parseParams(params);
		fillRoot();
		fillComparisonParams(params, dto);
		// The raw params are kept in mixParams alongside whatever calculateMix stores later.
		root.getMixParams().put("params", params);
		return root;
	}
}
