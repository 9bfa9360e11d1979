/*
 * Runs a report form that trial-calculates one index. The index is picked by the user or passed in
 * by openBy, and its root dimensions then fill a dimension-setting entry, one row per dimension.
 * Each row's compare type decides which picker dialog its value cell opens. Every picker returns
 * through closedCallBack, which writes a display text and a comma-joined id string into the
 * current row. verifyQuery turns the rows into "params" and "matchs" in a query's custom
 * parameters, and the light-analysis and cache-clearing operations both start from it.
 */
package kd.macc.faf.fas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.common.FAFOpLogUtil;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.qing.FAFIndexQingDataProvider;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 指标试计算报表插件
 *
 */
public class FAFIndexTestRptPlugin extends AbstractReportFormPlugin {

	/**
	 * Form id that openBy opens, so this plugin runs on that report.
	 */
	private static final String FORMID = "pa_fasindex_testcalculate";
	/**
	 * Key of both the custom parameter passed by openBy and the index field on the form.
	 */
	private static final String P_FASINDEX = "fasindex";
	private static final String F_FASINDEX = "fasindex";
	private static final String F_COMPARISONTYPE = "comparisontypes";
	private static final String F_INCLUDEPROCESS = "includeProcess";
	private static final String ENTRY_PARAMS = "entryentityparams";
	private static final String F_E_DIMENSION = "dimension";
	private static final String F_E_VALUETEXT = "valuetext";
	private static final String F_E_COMPARETYPE = "comparetype";
	private static final String F_E_VALUEIDS = "valueids";
	/**
	 * Action ids below route closedCallBack to the dialog that produced the return data; each
	 * dialog opener passes exactly one of them.
	 */
	private static final String ACTION_SETFILTER = "setfilter";
	private static final String ACTION_SETFILTER_TEXT = "setfiltertext";
	private static final String ACTION_SETFILTER_ENUMS = "setfilterenums";
	private static final String ACTION_SET_MATCH_VAR = "setmatchvariable";
	private static final String ACTION_SET_DATERANGE = "setdateRange";

	@Override
	public void registerListener(EventObject evt) {
		addItemClickListeners("toolbarap");

		// The index picker lists indexes visible to the same use org that scopes the value
		// pickers.
		BasedataEdit fasindex = getControl("fasindex");
		fasindex.addBeforeF7SelectListener(event -> {
			ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
			lsp.setUseOrgId(getUseOrg());
		});

		addClickListeners(F_E_VALUETEXT);

		BasedataEdit control = getControl(F_E_DIMENSION);
		// Cancels the picker when no index is chosen (getFasindex shows the tip). Otherwise it
		// offers only the index's dimensions that are not yet in a row, so a dimension cannot be
		// configured twice.
		control.addBeforeF7SelectListener(event -> {
			DynamicObject dy = getFasindex();
			if (dy == null) {
				event.setCancel(true);
				return;
			}
			List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(dy.getPkValue());
			// 排除已选定的基础维度
			pkIds.removeAll(getDimensionSettingIds());
			QFilter idFilter = new QFilter("id", "in", pkIds);
			event.getCustomQFilters().add(idFilter);
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// When opened with a non-zero index id, the index is preset and locked before its settings
		// load. Business errors show as a tip; any other error shows as a configuration error with
		// its message.
		try {
			Object pkValue = this.getView().getFormShowParameter().getCustomParam("fasindex");
			if (pkValue != null && !pkValue.equals(0L)) {
				getModel().setValue(P_FASINDEX, pkValue);
				this.getView().setEnable(Boolean.FALSE, new String[] { P_FASINDEX });
				initSetting(pkValue);
			}
		} catch (KDBizException ex) {
			this.getView().showTipNotification(ex.getMessage());
		} catch (Exception ex) {
			this.getView().showErrorNotification(String.format(ResManager
					.loadKDString("指标配置错误:%s", "FAFIndexTestRptPlugin_0", "macc-faf-formplugin",
							new Object[0]), ex.getMessage()));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		final IDataModel model = getModel();
		// Only the first change in the change set is read.
		ChangeData changeData = e.getChangeSet()[0];
		if (F_E_VALUETEXT.equals(name)) {
			Object newValue = changeData.getNewValue();
			// Emptying the display text also drops the ids, so the row does not keep a hidden
			// selection.
			if (StringUtils.isEmpty(String.valueOf(newValue))) {
				int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
				model.setValue(F_E_VALUEIDS, null, rowIndex);
			}
		} else if (F_FASINDEX.equals(name)) {
			// 初始化指标配置
			initSetting(getModel().getValue("fasindex_id"));
		} else if (F_E_COMPARETYPE.equals(name)) {
			// The stored value format depends on the compare type (id list, date range or variable
			// name), so changing the type drops the old value.
			int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
			// 清空值
			model.setValue(F_E_VALUETEXT, null, rowIndex);
			model.setValue(F_E_VALUEIDS, null, rowIndex);
		} else if (F_E_DIMENSION.equals(name)) {
			// Uses the row index from the change itself rather than the current row, so rows
			// filled in code are set correctly too.
			int rowIndex = changeData.getRowIndex();
			DynamicObject dimension = (DynamicObject) changeData.getNewValue();
			// 初始化基础维度设置
			initDimensionSettingRow(dimension, rowIndex);
		}
	}

	/**
	 * Date dimensions default to the between-and compare type; all others, and a null dimension,
	 * default to "in". Text and ids are always cleared, which is why both a dimension change and
	 * initial loading call this.
	 */
	private void initDimensionSettingRow(DynamicObject dimension, int rowIndex) {
		IDataModel model = getModel();
		if (dimension != null) {
			String dimensiontype = dimension.getString("dimensiontype");
			if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
				// 值比较方式
				model.setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.getCode(), rowIndex);
			} else {
				// 值比较方式
				model.setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
			}
		} else {
			// 值比较方式
			model.setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
		}
		model.setValue(F_E_VALUETEXT, null, rowIndex);
		model.setValue(F_E_VALUEIDS, null, rowIndex);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Both operations act only after a successful operation. Each starts from a fresh query
		// parameter that verifyQuery fills from the form, not from the last report query.
		if ("baritemapqing".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			openQingPage(new ReportQueryParam());
		} else if ("clearcache".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			clearCalculateCache(new ReportQueryParam());
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		final IDataModel model = getModel();
		// The value cell opens a different picker for each compare type, and a dimension must be
		// chosen first. Compare types other than these three open nothing.
		if (F_E_VALUETEXT.equals(key)) {
			int rowIndex = model.getEntryCurrentRowIndex(ENTRY_PARAMS);
			String valueids = (String) model.getValue(F_E_VALUEIDS, rowIndex);
			Object pkvalue = model.getValue(F_E_DIMENSION + "_id", rowIndex);
			if (pkvalue == null || pkvalue.equals(0L)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择“维度”", "FAFIndexTestRptPlugin_1", "macc-faf-formplugin",
								new Object[0]));
				return;
			}
			Object value = getModel().getValue(F_E_COMPARETYPE, rowIndex);
			if (FAFParamsCompareEnum.COMPARE_IN_0.eq(value)) {
				// 在
				DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, "pa_dimension");
				showFilterForm(paDimension, valueids);
			} else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(value)) {
				// 在时间范围内
				doCompareTypeByBetweenAnd(pkvalue, valueids);
			} else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(value)) {
				// 获取匹配变量
				doCompareTypeByMatching(pkvalue, valueids);
			}
		}
	}

	/**
	 * 获取匹配变量
	 * @param pkvalue
	 * @param valueids
	 */
	private void doCompareTypeByMatching(Object pkvalue, String valueids) {
		// Match variables are offered only for the root index's org dimension; any other dimension
		// gets a tip instead.
		FAFIndexDynamicObject fobject = FAFIndexDynamicObject.create(Objects.requireNonNull(getFasindex()).getPkValue());
		FAFIndex root = fobject.getRoot();
		DynamicObject dimOrg = root.getDimensionOrg();
		if (pkvalue.equals(dimOrg.getPkValue())) {
			// 必要维度-组织
			FAFDialogMatchVariablePlugin.openBy(FAFIndexTestRptPlugin.this, valueids, ACTION_SET_MATCH_VAR);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无支持该类型维度的匹配变量。",
					"FAFIndexTestRptPlugin_2", "macc-faf-formplugin", new Object[0]));
		}
	}

	/**
	 * 范围日期设置
	 * @param pkvalue
	 * @param valueids
	 */
	private void doCompareTypeByBetweenAnd(Object pkvalue, String valueids) {
		// Opens the date range dialog with the row's stored range as its starting value.
		FAFDialogDateRangePlugin.openBy(FAFIndexTestRptPlugin.this, valueids, ACTION_SET_DATERANGE);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Each branch needs non-null return data and writes into the entry's current row, the one
		// whose value cell was clicked.
		String actionId = e.getActionId();
		if (ACTION_SETFILTER.equals(actionId) && e.getReturnData() != null) {
			ListSelectedRowCollection data = (ListSelectedRowCollection) e.getReturnData();
			if (data != null && !data.isEmpty()) {
				StringBuilder nameBuilder = new StringBuilder();
				StringBuilder idBuilder = new StringBuilder();
				// Each name and id is followed by a comma, and the last comma is cut off below.
				// For example, rows A(101) and B(102) give text "A,B" and ids "101,102".
				for (ListSelectedRow row : data) {
					nameBuilder.append(row.getName()).append(',');
					idBuilder.append(row.getPrimaryKeyValue()).append(',');
				}
				int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
				final IDataModel model = getModel();
				model.setValue(F_E_VALUETEXT, nameBuilder.subSequence(0, nameBuilder.length() - 1), rowIndex);
				model.setValue(F_E_VALUEIDS, idBuilder.subSequence(0, idBuilder.length() - 1), rowIndex);
			}
		} else if (ACTION_SETFILTER_TEXT.equals(actionId) && e.getReturnData() != null) {
			// Free text is stored as both the ids and the display text.
			String text = (String) e.getReturnData();
			int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
			getModel().setValue(F_E_VALUEIDS, text, rowIndex);
			getModel().setValue(F_E_VALUETEXT, text, rowIndex);
		} else if (ACTION_SETFILTER_ENUMS.equals(actionId) && e.getReturnData() != null) {
			// For enum dimensions the ids hold enum values and the text holds their titles.
			String text = (String) e.getReturnData();
			int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
			getModel().setValue(F_E_VALUEIDS, text, rowIndex);
			Object pkvalue = getModel().getValue(F_E_DIMENSION + "_id", rowIndex);
			getModel().setValue(F_E_VALUETEXT, enumsTitleByValue(pkvalue, text), rowIndex);
		} else if (ACTION_SET_MATCH_VAR.equals(actionId) && e.getReturnData() != null) {
			String systemvariable = (String) e.getReturnData();
			// The variable code is stored as the ids and its caption is shown.
			FAFSystemVariableEnum variableEnum = FAFSystemVariableEnum.getEnum(systemvariable);
			int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
			getModel().setValue(F_E_VALUEIDS, systemvariable, rowIndex);
			getModel().setValue(F_E_VALUETEXT, variableEnum.getCaption(), rowIndex);
		} else if (ACTION_SET_DATERANGE.equals(actionId) && e.getReturnData() != null) {
			// The ids hold the encoded range and the text holds its readable form.
			FAFDateRange dateRange = (FAFDateRange) e.getReturnData();
			int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_PARAMS);
			getModel().setValue(F_E_VALUEIDS, dateRange.getDateRange(), rowIndex);
			getModel().setValue(F_E_VALUETEXT, dateRange.getShowText(), rowIndex);
		}
	}
	
	/**
	 * Builds a value-to-title map from the dimension's enum entry, then keeps at most the first
	 * ten non-empty values and joins their titles. For example, "a,,b" becomes the titles of a and
	 * b joined by a comma. Duplicate values in the enum entry make the map collector throw.
	 */
	private Object enumsTitleByValue(Object pkvalue, String text){
		DynamicObject dynObject = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, "pa_dimension");
		DynamicObjectCollection items = dynObject.getDynamicObjectCollection("entryentityenums");
		Map<String, String> collect = items.stream().collect(Collectors.toMap(dyn -> dyn.getString("value"), dyn -> dyn.getString("title")));
		String[] split = text.split(",");
		return Arrays.stream(split).filter(StringUtils::isNotEmpty)
			.limit(10).map(collect::get).collect(Collectors.joining(","));
	}

	/**
	 * 清除缓存
	 *
	 * @param queryParam
	 */
	private void clearCalculateCache(ReportQueryParam queryParam) {
		// The index is built from the params that verifyQuery wrote, and only that index's
		// calculation cache is cleared.
		boolean verifyQuery = verifyQuery(queryParam);
		if (!verifyQuery) {
			return;
		}
		FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
		FAFCalcCacheServiceHelper.clearCache(fasIndex);
	}

	/**
	 * 轻分析
	 *
	 * @param queryParam
	 */
	private void openQingPage(ReportQueryParam queryParam) {
		// Runs the trial calculation with the user's params and comparison type, then opens light
		// analysis on the result.
		boolean verifyQuery = verifyQuery(queryParam);
		if (!verifyQuery) {
			return;
		}
		Map<String, Object> customParam = queryParam.getCustomParam();
		Map<Long, Object[]> params = FAFUtils.cast(customParam.get("params"));
		String comparisontype = (String) customParam.get("comparisontype");
		// 计算引用指标，封装所有的指标分录
		FAFIndex fasIndex = FAFIndexDynamicObject.create(customParam.get("pkValue")).calculate(params, comparisontype);

		// A null org means the analysis models used by the index do not share the required org
		// dimension.
		DynamicObject dimensionOrg = fasIndex.getDimensionOrg();
		if (dimensionOrg == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前指标参与计算的分析模型的必要维度\"组织\"不同,无法进入轻分析",
					"FAFIndexTestRptPlugin_3", "macc-faf-formplugin", new Object[0]));
			return;
		}

		List<Map<String, Object>> matchs = FAFUtils.cast(customParam.get("matchs"));
		// Filters the list held in the custom parameters in place, so only match-variable entries
		// reach light analysis; date-range entries are dropped.
		if (matchs != null) {
			// 仅允许选择的匹配变量
			matchs.removeIf(map -> !FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(map.getOrDefault("comparetype", "")));
		}

		Set<Long> paramKeys = params.keySet();
		boolean seletedOrg = false;
		// Every configured dimension is reset to an empty array (all values), except the period
		// when comparison is needed, and the org must be among them. For example, {org:[1,2],
		// period:[], dept:[5]} with comparison becomes {org:[], period:[], dept:[]}, and
		// seletedOrg is true.
		for (Long dimensionId : paramKeys) {
			if (fasIndex.needComparison()) {
				DynamicObject period = fasIndex.getDimensionPeriod();
				if (dimensionId.equals(period.getPkValue())) {
					// 参与维度指标计算必然有期间
					continue;
				}
			}
			if (dimensionId.equals(dimensionOrg.getPkValue())) {
				seletedOrg = true;
			}
			// 重置维度值，使用所有值
			params.put(dimensionId, new Object[] {});
		}
		if (!seletedOrg) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("进入轻分析要求维度设置添加\"%s\"维度",
							"FAFIndexTestRptPlugin_4", "macc-faf-formplugin", new Object[0]),
					dimensionOrg.getString("name")));
			return;
		}
		// 修改维度值后重新设置
		customParam.put("params", params);
		// 封装轻分析参数
		FormShowParameter parameter = FAFIndexQingDataProvider.buildFsp(queryParam,
				Objects.requireNonNull(getFasindex()).getPkValue());
		getView().showForm(parameter);
	}

	/**
	 * Returns false, writing nothing, when no index or comparison type is set. Otherwise
	 * comparisontype, pkValue and includeProcess are written even when filling the dimension
	 * settings fails, and that fill result is returned.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject dy = getFasindex();
		if (dy == null) {
			return false;
		}
		String comparisontype = (String) getModel().getValue(F_COMPARISONTYPE);
		if (comparisontype == null) {
			return false;
		}
		Map<String, Object> customParam = queryParam.getCustomParam();
		boolean fill = fillDimensionSetting(customParam);
		customParam.put("comparisontype", comparisontype);
		customParam.put("pkValue", dy.getPkValue());
		Boolean includeProcess = (Boolean) getModel().getValue(F_INCLUDEPROCESS);
		customParam.put(F_INCLUDEPROCESS, includeProcess.toString());
		return fill;
	}

	/**
	 * 填充维度设置到查询参数（params、matchs）
	 * 匹配变量为空时返回false
	 */
	private boolean fillDimensionSetting(Map<String, Object> customParam) {
		// Rows without a dimension are skipped, and the linked map keeps row order. "In" rows put
		// their parsed ids in params. Date-range and matching rows put an empty array in params
		// and add a match entry with the variable. An empty match variable stops with a tip before
		// params or matchs are stored.
		DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_PARAMS);
		Map<Long, Object[]> inMap = new LinkedHashMap<>(entrys.size());
		List<Map<String, Object>> matchs = new ArrayList<>(2);
		for (DynamicObject entry : entrys) {
			DynamicObject dimension = entry.getDynamicObject(F_E_DIMENSION);
			if (dimension != null) {
				String compareType = entry.getString(F_E_COMPARETYPE);
				if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
					inMap.put(dimension.getLong("id"), parseFEvalueIds(entry));
				} else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
					// 转换日期范围
					inMap.put(dimension.getLong("id"), new String[] {});
					Map<String, Object> match = new HashMap<>(3);
					match.put("dimensionid", dimension.getLong("id"));
					match.put(F_E_COMPARETYPE, compareType);
					match.put("variable", parseFEvalueIds(entry));
					matchs.add(match);
					inMap.put(dimension.getLong("id"), new String[] {});
				} else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
					// 匹配
					String matchvariable = entry.getString(F_E_VALUEIDS);
					if (StringUtils.isNotEmpty(matchvariable)) {
						inMap.put(dimension.getLong("id"), new String[] {});
						Map<String, Object> match = new HashMap<>(3);
						match.put("dimensionid", dimension.getLong("id"));
						match.put(F_E_COMPARETYPE, compareType);
						match.put("variable", new Object[] { matchvariable });
						matchs.add(match);
					} else {
						this.getView().showTipNotification(String.format(ResManager
								.loadKDString("维度“%s”匹配变量的值不能为空。", "FAFIndexTestRptPlugin_5",
										"macc-faf-formplugin", new Object[0]), dimension.getString("name")));
						return false;
					}
				}
			}
		}
		customParam.put("params", inMap);
		customParam.put("matchs", matchs);
		return true;
	}

	/**
	 * Drops one leading comma, then splits. For example, ",3,4" gives ["3","4"], and an empty
	 * value gives an empty array.
	 */
	private Object[] parseFEvalueIds(DynamicObject entry) {
		String string = entry.getString(F_E_VALUEIDS);
		String[] split;
		if (StringUtils.isNotEmpty(string)) {
			if (string.startsWith(",")) {
				string = string.substring(1);
			}
			split = string.split(",");
		} else {
			split = new String[] {};
		}
		return split;
	}

	/**
	 * The comparison types are a comma string; empty parts are skipped and each code is replaced
	 * by its description.
	 */
	private String getComparisontypeDesc(String comparisonTypes) {
		String[] split = comparisonTypes.split(",");
		return Stream.of(split).filter(StringUtils::isNotEmpty).map(s -> FAFComparisonEnum.getEnum(s).getDescription())
				.collect(Collectors.joining(","));
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// The log entry is written only when an index is selected; its text names the index and
		// the comparison types.
		DynamicObject index = getFasindex();
		String comparisonTypes = (String) getModel().getValue(F_COMPARISONTYPE);
		if (index != null) {
			FAFOpLogUtil.log(this, ResManager.loadKDString("指标试计算", "FAFIndexTestRptPlugin_6",
					"macc-faf-formplugin", new Object[0]), String.format(ResManager.loadKDString(
					"试计算成功：指标：%1$s，值类型：%2$s", "FAFIndexTestRptPlugin_7", "macc-faf-formplugin",
					new Object[0]), index.getString("name"), getComparisontypeDesc(comparisonTypes)));
		}
	}

	/**
	 * 数值为0或空时格式化为'#DIV/0!'
	 * @param e
	 */
	public void packageData(PackageDataEvent e) {
		// Only report column cells are formatted. A decimal column or BigDecimal value that is
		// null or zero is shown as '#DIV/0!'; other values keep the default format.
		if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
			String fieldType = ((ReportColumn) e.getSource()).getFieldType();
			String key = ((ReportColumn) e.getSource()).getFieldKey();
			Object value = e.getRowData().get(key);
			if ("decimal".equals(fieldType) || value instanceof BigDecimal) {
				BigDecimal bigDecimalVal = ((BigDecimal) value);
				if (BigDecimal.ZERO.equals(bigDecimalVal) || value == null) {
					e.setFormatValue("#DIV/0!");
				}
			}
		}
	}

	/**
	 * One entry per row, holding the row's dimension id and null for a row without a dimension.
	 */
	private List<Object> getDimensionSettingIds() {
		DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRY_PARAMS);
		return entrys.stream().map(dynamicObject -> dynamicObject.get("dimension_id")).collect(Collectors.toList());
	}

	/**
	 * Shows a "choose index first" tip as a side effect when none is selected, so callers only
	 * need to check for null.
	 */
	private DynamicObject getFasindex() {
		DynamicObject dy = (DynamicObject) getModel().getValue(F_FASINDEX);
		if (dy == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择“指标”", "FAFIndexTestRptPlugin_8", "macc-faf-formplugin",
							new Object[0]));
			return null;
		}
		return dy;
	}

	/**
	 * 初始化指标配置
	 *
	 * @param pkValue
	 */
	private void initSetting(Object pkValue) {
		// 初始化基础维度设置，先清空旧数据
		initDimensionSetting(pkValue);
		// 初始化因子描述-用于指标计算
		initFormulaInfo();
	}

	/**
	 * 初始化基础维度设置
	 *
	 * @param pkValue
	 */
	private void initDimensionSetting(Object pkValue) {
		// Old rows and the org are cleared before anything is loaded. With a valid id, each root
		// dimension gets one row with its default compare type, filled while the model is in init
		// mode. The entry grid is then refreshed.
		IReportView view = this.getView();
		IDataModel model = getModel();
		model.deleteEntryData(ENTRY_PARAMS);
		getModel().setValue("necessityorg", null);
		if (pkValue != null && !pkValue.equals(0L)) {
			model.beginInit();
			FAFIndexDynamicObject indexObject = FAFIndexDynamicObject.create(pkValue);
			FAFIndex root = indexObject.getRoot();
			// 填充必要维度
			getModel().setValue("necessityorg", root.getDimensionOrg());
			getModel().setValue("necessityperiod", root.getDimensionPeriod());

			// 填充基础维度设置分录
			List<DynamicObject> seletedDimensions = root.getDimensions();
			for (DynamicObject dimension : seletedDimensions) {
				int currentRow = model.createNewEntryRow(ENTRY_PARAMS);
				model.setValue(F_E_DIMENSION, dimension, currentRow);
				// 初始化基础维度设置
				initDimensionSettingRow(dimension, currentRow);
			}
		}
		model.endInit();
		view.updateView(ENTRY_PARAMS);
	}
	
	/**
	 * 初始化因子描述-用于指标计算
	 */
	private void initFormulaInfo() {
		// Only composite indexes get a translated formula and description, using the index's
		// system id. For every other category both fields are hidden.
		DynamicObject index = getFasindex();
		// 指标运算分类是复合指标值 才需要计算
		if (index != null && FAFIndexCategoryEnum.COMPOSITE == FAFIndexCategoryEnum.getEnum(index.getString("category"))) {
			Long systemId = (Long) index.get("system_id");
			getModel().setValue("formulatranslation",
					FAFFormulaCalculationDataHelper.translateFormulaExpression(index.getString("indexformula"), systemId));
			getModel().setValue("formuladesc", index.getString("indexformuladesc"));
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "formulatranslation" });
			getView().setVisible(Boolean.FALSE, new String[] { "formuladesc" });
		}
	}

	/**
	 * Chooses the picker by dimension type: a filtered F7 list on the dimension's source base
	 * data, the assistant-data detail list, an enum combo with the current selection, or a
	 * free-text dialog. Other types open nothing.
	 */
	public void showFilterForm(DynamicObject dimension, String valueids) {

		// 维度类型
		String dimensiontype = dimension.getString("dimensiontype");
		if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {

			QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimension);

			// 维度来源档案
			DynamicObject baseData = dimension.getDynamicObject("dimensionsource");
			// The source base data's primary key is the form id of the list to open.
			showF7FilterForm((String) baseData.getPkValue(), dimension.getString("name"), qFilter,
					convertPkIds(valueids));

		} else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {

			showF7FilterForm("bos_assistantdata_detail", dimension.getString("name"),
					FAFIndexBusinessHelper.getQFilterByDimension(dimension), convertPkIds(valueids));

		} else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {

			HashMap<String, Object> map = new HashMap<>();
			map.put("items", FAFDimensionHelper.getValueMapItems(dimension));
			map.put("seleted", valueids);
			FAFInputComboFormPlugin.openBy(this, dimension.getString("name"), map, ACTION_SETFILTER_ENUMS);

		} else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {

			FAFInputTextFormPlugin.openBy(this, dimension.getString("name"), ACTION_SETFILTER_TEXT);
		}
	}

	/**
	 * Returns null for no ids, so no rows are preselected. Each part must parse as a long; for
	 * example, "101,102" gives [101L, 102L].
	 */
	private Object[] convertPkIds(String valueids) {
		if (valueids == null || valueids.length() == 0) {
			return null;
		}
		return Arrays.stream(valueids.split(",")).map(Long::valueOf).toArray();
	}

	/**
	 * Opens a modal 960x580 multi-select lookup list for the given form. Account views and
	 * analysis periods use the template tree list, orgs use the org tree list, and everything else
	 * uses the plain list. The selection returns through ACTION_SETFILTER.
	 */
	private void showF7FilterForm(String formId, String dimensionName, QFilter filter, Object[] pkIds) {

		ListShowParameter lsf = new ListShowParameter();

		// 加过滤条件
		if (filter != null) {
			ListFilterParameter lfp = lsf.getListFilterParameter();
			lfp.getQFilters().add(filter);
		}

		// 设置默认值
		if (pkIds != null) {
			lsf.setSelectedRows(pkIds);
		}

		lsf.setMultiSelect(true);

		if ("bd_accountview".equals(formId) || "pa_analysisperiod".equals(formId)) {

			lsf.setFormId("bos_templatetreelistf7");

		} else if ("bos_org".equals(formId)) {

			lsf.setFormId("bos_orgtreelistf7");

		} else {

			lsf.setFormId("bos_listf7");
		}

		lsf.setBillFormId(formId);

		/* 设置弹出页面的标题 */
		lsf.setCaption(dimensionName);

		/* 是否显示标题栏 */
		lsf.setShowTitle(false);

		lsf.setUseOrgId(getUseOrg());

		/* 设置show type为LookUp，单据分录F7以LookUp的ShowType弹出 */
		lsf.setLookUp(true);

		/* 设置是否可以查看，true可以查看false不可以查看 */
		lsf.setHasRight(true);

		/* FreeControl调用默认打开lookup,GridControl调用默认打开list */
		lsf.setF7ClickByFilter(true);

		/* 关闭的时候的callback方法 */
		lsf.setCloseCallBack(new CloseCallBack(this, ACTION_SETFILTER));

		StyleCss sc = new StyleCss();
		sc.setHeight("580px");
		sc.setWidth("960px");
		lsf.getOpenStyle().setInlineStyleCss(sc);
		lsf.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(lsf);// 显示过滤列表
	}

	/**
	 * openBy stores useOrgId as a string, so it is parsed here. Without it, the request context's
	 * org is used.
	 */
	private long getUseOrg() {
		Object useOrgId = this.getView().getFormShowParameter().getCustomParams().get("useOrgId");
		if (useOrgId == null) {
			return RequestContext.get().getOrgId();
		}
		return Long.parseLong((String) useOrgId);
	}

	/**
	 * 打开指标试计算页面
	 *
	 * @param plugin
	 * @param pkValue
	 * @param useOrgId
	 * @param actionId
	 */
	public static void openBy(AbstractFormPlugin plugin, Object pkValue, String useOrgId, String actionId) {
		if (!validField(plugin.getView(), pkValue)) {
			return;
		}
		ReportShowParameter fsp = new ReportShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		fsp.setFormId(FORMID);
		fsp.setCaption(
				ResManager.loadKDString("试计算", "FAFIndexTestRptPlugin_9", "macc-faf-formplugin", new Object[0]));
		fsp.setCustomParam(F_FASINDEX, pkValue);
		fsp.setCustomParam("useOrgId", useOrgId);
		fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(fsp);
	}

	/**
	 * Only KDBizException is caught and shown; any other exception from building the index
	 * propagates to the caller.
	 */
	private static boolean validField(final IFormView view, Object pkValue) {
		try {
			FAFIndexDynamicObject.create(pkValue);
			return true;
		} catch (KDBizException ex) {
			view.showErrorNotification(ex.getMessage());
		}
		return false;
	}

}
