/*
 * Validates spreadsheet imports into an analysis model's dynamic data form, per template and per
 * row. On first use initFieldAndFilterMap loads the analysis model whose id is the script number
 * of the form's first plugin. It fills fieldInfoMap and the org, period and account field names,
 * which all three import handlers read. beforeImportData checks the template's columns,
 * initImportData checks each row's values, and queryImportBasedata narrows base-data lookups that
 * matched several records. Only initImportData builds the map; beforeImportData and
 * queryImportBasedata do nothing while the map is still null.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.service.bean.PeriodCtrlResult;

/**
 * 导入数据校验，如：维度数据和期间不能为空，类型为数据库的维度字段是否存在等
 * 
 * */
public class FAFDynamicMetaImportPlugin extends AbstractBasePlugIn {
	/**
	 * Maps each dimension or measure number to a tuple of (entity number, one of the four category
	 * constants below, optional type filter); stays null until initFieldAndFilterMap finds the
	 * model.
	 */
	private Map<String, ThreeTuple<String,String,QFilter>> fieldInfoMap;
	/**
	 * Numbers of dimensions whose system source is EPM (bcmColumnList holds those for BCM); each
	 * list stays null when the model has no such dimension.
	 */
	private List<String> epmColumnList;
	private List<String> bcmColumnList;
	/**
	 * Numbers of the dimensions whose necessity marks them as org, period or account; null when
	 * the model has no dimension with that role.
	 */
	private String orgField;
	private String accountField;
	private String periodField;
	/**
	 * Set only when the period dimension is of database or period type and its source entity is
	 * bd_period or pa_analysisperiod; enables the closed-period check per row.
	 */
	private boolean needCheckPeriod;
	private boolean isPeriodBaseData;
	private Long analysisModelId;
	
	/**
	 * Category tags stored as item2 of each fieldInfoMap tuple; required means the dimension row
	 * has a non-empty necessity value.
	 */
	private final static String commonDimension = "common";
	private final static String requiredDimension = "required";
	private final static String ordinaryMeasure = "ordinary";
	private final static String calculationMeasure = "calculation";
	
    /**
     * Checks rows one by one and records at most one cancel message per row, since every failure
     * sets existColumnIsUnQualified and breaks, and the final measure check runs only when nothing
     * failed.
     */
    public void initImportData(InitImportDataEventArgs e) {
		initFieldAndFilterMap();
		if (fieldInfoMap == null)
			return;
		List<Map<String, Object>> dataList = e.getSourceDataList();
		for (Map<String, Object> rowData : dataList) {
			boolean atLeastOneOrdinaryMeasure = false;
			boolean existColumnIsUnQualified = false;
			Object dataIndexObj = rowData.get("_dindex_");
			int dataIndex = 0;
			// The _dindex_ entry gives the row's index for cancel messages; rows without it report
			// against index 0.
			if (dataIndexObj != null) {
				dataIndex = Integer.parseInt(dataIndexObj.toString());
			}
			
			Long currentRowOrgId = null;
			Object orgValue = rowData.get(this.orgField);
			// The org id is resolved before the column loop because the period check below needs
			// it, and the map's entry order gives no guarantee that the org column comes first.
			if (orgValue instanceof JSONObject) {
				JSONObject propAndValue = (JSONObject) orgValue;
				currentRowOrgId = getMatchTypeBaseDataId(propAndValue, this.orgField);
			}
			for (Map.Entry<String, Object> entry : rowData.entrySet()) {
				String key = entry.getKey();
				if (key.equals(this.orgField)) {
					continue;
				}
				Object value = entry.getValue();
				//跳过系统字段
				if ("rowNum".equals(key) || "_dindex_".equals(key)) {
					continue;
				}
				
				ThreeTuple<String,String,QFilter> threeTuple = fieldInfoMap.get(key);
				if (threeTuple == null) {
					continue;
				}
				String fieldType = threeTuple.item2;
				// Measure cells arrive as plain values, not JSONObject; a non-null value in an
				// ordinary-measure column is what satisfies the at-least-one-measure rule.
				if (!(value instanceof JSONObject)) {
					if (ordinaryMeasure.equals(fieldType)) {
						if (value != null) {
							atLeastOneOrdinaryMeasure = true;
						}
					}
					continue;
				}
				JSONObject propAndValue = (JSONObject) value;
				
				// A base-data cell is a JSONObject whose importprop entry names the matching
				// property, and the cell text is stored under that property's name.
				String importProp = propAndValue.getString("importprop");
				if (importProp == null) {
					continue;
				}
				Object excelInputValue = propAndValue.getString(importProp);
				// Only a missing value (null) fails the required check; a value that is present is
				// not tested for emptiness here.
				if (requiredDimension.equals(fieldType) && excelInputValue == null) {
					e.addCancelMessage(dataIndex, dataIndex, 0, String.format(ResManager.loadKDString("以下维度值为必填：%s", "FAFDynamicMetaImportPlugin_0",
							"macc-faf-formplugin", new Object[0]), key));
					existColumnIsUnQualified = true;
					break;
				}
				// Any non-empty value in an EPM or BCM sourced column rejects the whole row, so
				// these columns must stay blank in the spreadsheet.
				if (epmColumnList != null && epmColumnList.contains(key) && excelInputValue != null && !String.valueOf(excelInputValue).isEmpty()) {
					e.addCancelMessage(dataIndex, dataIndex, 0, ResManager.loadKDString("分析模型不支持直接导入星瀚预算数据，请通过数据获取功能来获取数据。", "FAFDynamicMetaImportPlugin_9", 
							"macc-faf-formplugin", new Object[0]));
					existColumnIsUnQualified = true;
					break;
				}
				if (bcmColumnList != null && bcmColumnList.contains(key) && excelInputValue != null && !String.valueOf(excelInputValue).isEmpty()) {
					e.addCancelMessage(dataIndex, dataIndex, 0, ResManager.loadKDString("分析模型不支持直接导入星瀚合并数据，请通过数据获取功能来获取数据。", "FAFDynamicMetaImportPlugin_10", 
							"macc-faf-formplugin", new Object[0]));
					existColumnIsUnQualified = true;
					break;
				}
					
				
				// A period value must always match a record when the period is base data. The
				// open-period check follows only when the row's org resolved and needCheckPeriod
				// is set; otherwise the column passes.
				if (key.equals(periodField) && isPeriodBaseData) {
					Long currentRowPeriodId = getMatchTypeBaseDataId(propAndValue,this.periodField);
					if (currentRowPeriodId == null) {
						e.addCancelMessage(dataIndex, dataIndex, 0, String.format(ResManager.loadKDString("以下期间编码没有匹配的数据：%s", "FAFDynamicMetaImportPlugin_1", 
								"macc-faf-formplugin", new Object[0]), excelInputValue));
						existColumnIsUnQualified = true;
	
						break;
					}
					if (currentRowOrgId == null || !needCheckPeriod) {
						continue;
					}
					// The period service takes a list of org-to-period maps, so a single-entry
					// list is built for this row's pair.
					List<Map<Long,Long>> orgAndPeriodList = new ArrayList<>(1);
					Map<Long,Long> mp = new HashMap<>(1);
					mp.put(currentRowOrgId, currentRowPeriodId);
					orgAndPeriodList.add(mp);
					PeriodCtrlResult data = PeriodServiceHelper.checkPeriodOrgTuple(this.analysisModelId, orgAndPeriodList, true);
					// A null result from the period check is treated as a pass.
					if (data == null) {
						continue;
					}
					if (!data.isSuccess()) {
						e.addCancelMessage(dataIndex, dataIndex, 0, ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间","FAFDynamicMetaImportPlugin_8", 
								"macc-faf-formplugin", new Object[0]));
						existColumnIsUnQualified = true;
						break;
					}
	
					continue;
				} else if (key.equals(accountField)) {
					if (getMatchTypeBaseDataId(propAndValue, this.accountField) == null) {
						e.addCancelMessage(dataIndex, dataIndex, 0, String.format(ResManager.loadKDString("以下科目编码没有匹配的数据：%s", "FAFDynamicMetaImportPlugin_2", 
								"macc-faf-formplugin", new Object[0]), excelInputValue));
						existColumnIsUnQualified = true;
						break;
					}
					continue;
				}
			}
			// A row that broke out with an error is not also told to add a measure.
			if (!existColumnIsUnQualified && !atLeastOneOrdinaryMeasure) {
				e.addCancelMessage(dataIndex, dataIndex, 0, ResManager.loadKDString("至少需要指定一个普通型度量值", "FAFDynamicMetaImportPlugin_3", "macc-faf-formplugin", new Object[0]));
			}
		}
    }
    
    /**
     * Checks the template's column set once, before rows are processed, and cancels the whole
     * import. Example: if required dimensions a and b are missing, the builder holds ",a,b" and
     * substring(1) reports "a,b".
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
		if (fieldInfoMap == null)
			return;
    	Set<String> keySet = e.getSourceData().keySet();
    	// importbatch is checked first and on its own, so a template without it gets only this
    	// message.
    	if (!keySet.contains("importbatch")) {
    		e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下模板字段不允许删除，请还原：%s", "FAFDynamicMetaImportPlugin_4", 
    				"macc-faf-formplugin", new Object[0]), "importbatch"));
    		e.setCancel(true);
    		return;
    	}
    	// Columns reserved for the system; any of them present in the template is reported.
    	List<String> backGroundColumnList = Arrays.asList("operationstatus","datastatus","del",
		"collectstatus","situationtype","offstatus","createtime","id","summaryid","sourceformid","sourcebillid","execlogid",
		"subexeclogid","execparentbillid");
    	StringBuilder addedBackGroundFieldBuilder = new StringBuilder();
    	StringBuilder calculatedMeasureAddedBuilder = new StringBuilder();
    	StringBuilder necessityDeletedBuilder = new StringBuilder();
    	// Calculation measures are collected first so the template columns can be matched against
    	// them in one pass.
    	Set<String> calculatedMeasureSet = new HashSet<>(1);
    	for (Map.Entry<String, ThreeTuple<String, String, QFilter>> entry : fieldInfoMap.entrySet()) {
    		String field = entry.getKey();
    		String type = entry.getValue().item2;
    		if(calculationMeasure.equals(type)) {
    			calculatedMeasureSet.add(field);
    		}
			if (requiredDimension.equals(type) && !keySet.contains(field)) {
				necessityDeletedBuilder.append(',').append(field);
			}
    	}
    	for (String key : keySet) {
    		if (backGroundColumnList.contains(key)) {
    			addedBackGroundFieldBuilder.append(',').append(key);
    		}
    		if(calculatedMeasureSet.contains(key)) {
    			calculatedMeasureAddedBuilder.append(',').append(key);
    		}
    	}
    	// All applicable messages are added before a single setCancel, so the user sees every
    	// template problem at once.
    	if (necessityDeletedBuilder.length() > 0 || addedBackGroundFieldBuilder.length() > 0 || calculatedMeasureAddedBuilder.length() > 0) {
    		if (necessityDeletedBuilder.length() > 0) {
    			e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下维度为模型必要维度，请添加至模板中：%s", "FAFDynamicMetaImportPlugin_5", 
        				"macc-faf-formplugin", new Object[0]), necessityDeletedBuilder.substring(1)));	
    		}
    		if (addedBackGroundFieldBuilder.length() > 0) {
    			e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下后台字段不允许指定，请修改：%s", "FAFDynamicMetaImportPlugin_6", 
    					"macc-faf-formplugin", new Object[0]), addedBackGroundFieldBuilder.substring(1)));
    		}
    		if (calculatedMeasureAddedBuilder.length() > 0) {
    			e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("以下计算型度量不允许指定，请修改：%s", "FAFDynamicMetaImportPlugin_7", 
        				"macc-faf-formplugin", new Object[0]), calculatedMeasureAddedBuilder.substring(1)));
    		}
    		e.setCancel(true);
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		if (fieldInfoMap == null)
			return;
        Map<BasedataItem,List<Object>> searchResult = e.getSearchResult();
        Long orgId = null;
        for (Map.Entry<BasedataItem,List<Object>> entry : searchResult.entrySet()) {
            String fieldKey = entry.getKey().getFieldKey();
            if (fieldKey.equals(this.orgField) || (epmColumnList != null && epmColumnList.contains(fieldKey))
            		|| (bcmColumnList != null && bcmColumnList.contains(fieldKey)))
            	continue;
            List<Object> idList = entry.getValue();
            if (idList.isEmpty()) {
            	continue;
            }
            ThreeTuple<String,String,QFilter> fieldAndFilterTuple = fieldInfoMap.get(fieldKey);
            if (fieldAndFilterTuple == null)
            	continue;
            String entityNumber = fieldAndFilterTuple.item1;
            QFilter baseFilter = fieldAndFilterTuple.item3;
            if (baseFilter != null) {
            	List<Object> objIdList = getIdByBaseFilter(entityNumber, idList, baseFilter);
            	if (objIdList.isEmpty()) {
            		idList.clear();
            	} else if(objIdList.size() ==1) {
            		idList.clear();
            		idList.add(objIdList.get(0));
            	}
            }
            if (idList.size() <= 1) {
            	continue;
            }
            
     
            // The row's org is resolved lazily, only once some field still has several candidates,
            // and is then reused for the later entries of this call.
            if (orgId == null) {
            	Object source = e.getSource();
            	if (source instanceof RowMapper) {
            		RowMapper rowMapper = (RowMapper) source;
            		Map<String,Object> sourceObj = rowMapper.getSourceObj();
            		Object propAndValueObj = sourceObj.get(this.orgField);
            		if (propAndValueObj instanceof JSONObject) {
            			JSONObject propAndValue = (JSONObject)propAndValueObj;
            			orgId = getMatchTypeBaseDataId(propAndValue, orgField);
            		}
            	}
            }
            // Without a resolved org the candidates of this field are left as they are.
            if (orgId == null) {
            	continue;
            }
            QFilter filter = null;
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Entities with an enable property are limited to enabled records; others are queried
            // without a filter.
            if (dataEntityType.getProperty("enable") != null) {
            	filter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
            }
            String primaryKey = dataEntityType.getPrimaryKey().getName();
            DynamicObjectCollection idCol = BaseDataServiceHelper.
            		queryBaseData(entityNumber, orgId, filter, primaryKey);
            // If the org can see no record of this entity, all candidates are dropped.
            if (idCol == null || idCol.isEmpty()) {
            	idList.clear();
                continue;
            }
            Set<Long> permissionIdSet = idCol.stream().map(p -> p.getLong(primaryKey)).collect(Collectors.toSet());
            Iterator<Object> idIterator = idList.iterator();
            while (idIterator.hasNext()) {
            	// Ids are parsed through String.valueOf so that both Long and numeric-string ids
            	// compare against the Long key set.
            	Long currentId = Long.parseLong(String.valueOf(idIterator.next()));
            	if (!permissionIdSet.contains(currentId)) {
            		idIterator.remove();
            	}
            }   
        }
    }
    
    /**
     * 按导入属性匹配基础资料并返回其主键
     * @param propAndValue
     * @param field
     * @return
     */
    private Long getMatchTypeBaseDataId(JSONObject propAndValue, String field) {
    	// Builds the filter "importprop property = cell value", ANDs the field's type filter, and
    	// returns the primary key of one matching record. It returns null for an empty property or
    	// value, an unmapped field, or no match, and reads fieldInfoMap, which callers must have
    	// set.
    	String fieldProp = propAndValue.getString("importprop");
        if (fieldProp == null || fieldProp.isEmpty()) {
        	return null;
        }
        String fieldValue = propAndValue.getString(fieldProp);
        if (fieldValue == null || fieldValue.isEmpty())  {
        	return null;
        }
    	QFilter fieldFilter = new QFilter(fieldProp, "=", fieldValue);
    	ThreeTuple<String, String, QFilter> fieldAndFilterTuple = fieldInfoMap.get(field);
    	if (fieldAndFilterTuple == null) {
    		return null;
    	}
    	String entity = fieldAndFilterTuple.item1;
    	QFilter typeFilter = fieldAndFilterTuple.item3;
    	if (typeFilter != null) {
    		fieldFilter.and(typeFilter);
    	}
        String primaryField = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
    	DynamicObject orgObj = QueryServiceHelper.queryOne(entity, primaryField, fieldFilter.toArray());
    	if (orgObj != null) {
    		return orgObj.getLong(primaryField);
    	}
    	return null;
    }
    
    /**
     * Returns the primary keys of those ids in idList that also satisfy baseFilter in the given
     * entity.
     */
    private List<Object> getIdByBaseFilter(String entityNumber,List<Object> idList,QFilter baseFilter) {
    	QFilter filter  = new QFilter("id", "in", idList).and(baseFilter);
    	return QueryServiceHelper.queryPrimaryKeys(entityNumber, filter.toArray(), null, -1);
    }
    
    /**
     * Runs its body once per plugin instance. It leaves fieldInfoMap null, disabling all checks,
     * when the form has no plugins, the first plugin's script number is empty, or no
     * pa_analysismodel record has that id. A non-numeric script number makes Long.parseLong throw.
     */
    private void initFieldAndFilterMap() {
    	if (fieldInfoMap != null) {
    		return;
    	}
    	List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
    	if (plugins == null || plugins.isEmpty()) {
    		return;
    	}
    	String scriptNumber = plugins.get(0).getScriptNumber();
    	if (scriptNumber == null || scriptNumber.isEmpty()) {
    		return;
    	}
        this.analysisModelId = Long.parseLong(scriptNumber);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (obj == null) {
        	return;
        }
        DynamicObjectCollection dimensionCol = obj.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureCol = obj.getDynamicObjectCollection("measure_entry");
        this.fieldInfoMap = new HashMap<>(dimensionCol.size() + measureCol.size());
        for (DynamicObject dimensionRow : dimensionCol) {
            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            String field = dimension.getString("number");
            String necessityDim = dimensionRow.getString("necessity_dim");
            DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
	        DynamicObject dimensionSource = (DynamicObject) dimension.get("dimensionsource");
            String entityNumber = (dimensionSource != null ? dimensionSource.getString("number") : null);
            // The same non-empty necessity test decides both the required category here and the
            // role handling below.
            String type = necessityDim != null && !necessityDim.isEmpty() ? requiredDimension : commonDimension;
            if(ImportSystemSourceTypeEnum.EPM.getCode().equals(dimension.getString("systemsource"))) {
            	if (epmColumnList == null) {
            		epmColumnList = new ArrayList<>(1);
            	}
            	epmColumnList.add(field);
            }
            if(ImportSystemSourceTypeEnum.BCM.getCode().equals(dimension.getString("systemsource"))){
            	if (bcmColumnList == null) {
            		bcmColumnList = new ArrayList<>(1);
            	}
            	bcmColumnList.add(field);
            }
            QFilter qfilter = null;
            // A later dimension with the same necessity role overwrites the field name set by an
            // earlier one.
            if (necessityDim != null && !necessityDim.isEmpty()) {
            	if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
            		this.orgField = field;
            	} else if(DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
            		this.periodField = field;
            		if (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.PERIOD == dimensionType) {
                		this.isPeriodBaseData = true;
                		if("bd_period".equals(entityNumber) || "pa_analysisperiod".equals(entityNumber)) {
                			 this.needCheckPeriod = true;
                		}
                	}
            	} else if(DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
            		this.accountField = field;
            	}
            	// A type filter is built only for required database dimensions whose typefield is
            	// set, matching that field against the dimension's group_id.
            	if (DimensionTypeEnum.DATABASE == dimensionType) {
            		String typeField = dimension.getString("typefield");
                	Object groupId = dimension.get("group_id");
                	if(StringUtils.isNotEmpty(typeField)) {
                		qfilter = new QFilter(typeField,"=",groupId);
                	}
            	}
            }
            // Assistant-data dimensions are looked up in bos_assistantdata_detail, filtered by the
            // dimension's assistant source group.
            if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
            	entityNumber = "bos_assistantdata_detail";
            	Long groupId = (Long) dimension.get("assistantsource_id");
            	qfilter = new QFilter("group","=",groupId);
            }
            this.fieldInfoMap.put(field, new ThreeTuple<String,String,QFilter>(entityNumber, type, qfilter));
        }
        // A measure is ordinary when its measuretype equals the ORDINARY code as a string, else
        // calculation; a measure number equal to a dimension number replaces that dimension's
        // entry.
        for (DynamicObject measureRow : measureCol) {
            DynamicObject measure = measureRow.getDynamicObject("measure");
            if (measure == null) {
                continue;
            }
            String field = measure.getString("number");
            String measureType = measure.getString("measuretype");
            String type = String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType) ? ordinaryMeasure : calculationMeasure;
            this.fieldInfoMap.put(field, new ThreeTuple<String,String,QFilter>(measure.getDataEntityType().getName(), type, null));
        }
    }
}
