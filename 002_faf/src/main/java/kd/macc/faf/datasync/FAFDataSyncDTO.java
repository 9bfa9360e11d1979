/*
 * Holds the settings for one run that syncs data from a source scheme into an analysis model's
 * detail table, and derives from them the query filters, select fields, row layout and SQL that
 * the run uses. The constructor fixes the model, org and period ids and time window, and reads the
 * org and period dimension numbers from the model. For a scheme whose type is neither BCM nor EPM,
 * it then builds fieldMappings and conditionMap, then the select fields and flex aliases, then the
 * default values. buildQFilter, buildNewRowMeta, buildPaDataSyncPOJO and the rollback builders
 * later read this state, so they depend on the constructor having run these steps in this order.
 */
package kd.macc.faf.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CalculateCondition;

public class FAFDataSyncDTO {

	private static final Log logger = LogFactory.getLog(FAFDataSyncDTO.class);
	//默认值map
	protected Map<String,Object> defaultValueMap = new HashMap<String,Object> (10);
	//数据源编号
	protected String dataSourceNumber;
	/**
	 * Stays null when no scheme is given; it decides whether the entry collection is
	 * "entryentity", "entries" or neither.
	 */
	protected DataSourceTypeEnum entityType;
	//过滤条件
	protected QFilter[] qFilter;
	//模型表名称
	protected String tableNumber;
	/**
	 * Target of getRollbackCollectExecuteDBs; the detail table in tableNumber is the target of
	 * getRollbackExcuteDBs and getInsertSQL.
	 */
	protected String collectTableNumber;
	/**
	 * Holds the column aliases under which matched flex properties are selected; for example "a.b"
	 * is selected as "b", so "b" is stored here.
	 */
	protected Set<String> flexFields = new HashSet<>(10); 
	//补录子表核算维度：设置了子表核算维度时，补录需要按子表核算值查询
	protected Set<String> subEntryFlexSet = new HashSet<>(10); 
	/**
	 * Set by parseModel and set again by buildQFilter when org ids are present; the rollback SQL
	 * prefixes it with "f" as a column name.
	 */
	private String orgNumber;
	private String periodNumber;
	protected final DynamicObject model;
	protected final Object[] orgIds;
	protected final Object[] periodIds;
	/**
	 * True when the detail entity's metadata has a createtime property.
	 */
	private final boolean haveTime;
	private final boolean createStamp;
	/**
	 * Compared with the TimeTypeEnum PERIOD and DATE codes to choose between filtering by
	 * periodIds and filtering by the startDate/endDate window.
	 */
	private final String timeType;
	private final Date startDate;
	private final Date endDate;
	//取数方案
	protected DynamicObject scheme;
	/**
	 * Maps a dimension or measure number to its source field; filled only for schemes that are not
	 * of BCM or EPM type.
	 */
	protected Map<String, String> fieldMappings = new HashMap<> (10);
	/**
	 * Maps a measure number to its condition text, for measures whose select type is CONDITION.
	 */
	protected Map<String, String> conditionMap = new HashMap<> (10);
	/**
	 * A HashSet, so the comma-joined order returned by getSelectFields is not fixed.
	 */
	protected Set<String> selectFieldSet = new HashSet<String>(10);
	/**
	 * Receives the part after the underscore in mapped flex fields; buildGlAssistFilter filters on
	 * these values.
	 */
	protected Set<String> assTypeSet = new HashSet<String>(10);
	
	/**
	 * 构造函数
	 * @param model
	 * @param scheme
	 * @param orgIds
	 * @param periodIds
	 * @param timeType
	 * @param startDate
	 * @param endDate
	 */
	public FAFDataSyncDTO(DynamicObject model, DynamicObject scheme,
						  Object[] orgIds,
						  Object[] periodIds, String timeType, Date startDate,
						  Date endDate) {
		this.model = model;
		this.orgIds = orgIds;
		this.periodIds = periodIds;
		// Both table names use the same tablenumber: the detail entity number and the main entity
		// number, each with a "t_" prefix.
		this.tableNumber = "t_" + AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"));
		this.collectTableNumber = "t_"+ AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber"));
		this.haveTime = EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"))).getProperty("createtime") != null;
		this.createStamp = EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber"))).getProperty("createstamp") != null;
		this.timeType = timeType;
		this.startDate = startDate;
		this.endDate = endDate;
		
		// Runs before the scheme is parsed, so orgNumber and periodNumber are ready for
		// buildQFilter and the rollback builders.
		parseModel();
		if(scheme != null) {
			this.scheme = scheme;
			
			// When the data source has no entity_number, dataSourceNumber stays null.
			if(scheme.getDynamicObject("datasource").getDynamicObject("entity_number") != null) {
				this.dataSourceNumber = scheme.getDynamicObject("datasource").getDynamicObject("entity_number").getString("number");
			}
			this.entityType = DataSourceTypeEnum.getEnum(scheme.getDynamicObject("datasource").getString("datasource_type"));
			//BCM/EPM类型的方案不解析
			if( entityType!=DataSourceTypeEnum.BCM && entityType!=DataSourceTypeEnum.EPM) {
				// Mappings must be built first, because acquireSelectFieldSet walks fieldMappings
				// and conditionMap.
				createFieldMappingsAndConditionMap();
				acquireSelectFieldSet();
				buildDefaultMap();
			}
			//补录过滤条件使用子表核算维度
			initSubEntryFlexSet(scheme); 
		}
	}



	/**
	 * 获取维度与实体字段映射和取数取值
	 */
	private void createFieldMappingsAndConditionMap() {
		DynamicObjectCollection dimEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
		DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
		// Dimensions with an empty source field are skipped here; buildDefaultMap gives them their
		// default value.
		for(DynamicObject dim:dimEntry) {
			String dimField = dim.getString("dimensionfield");
			if(StringUtils.isNotEmpty(dimField)) {
				fieldMappings.put(dim.getString("dimension.number"), dimField);
			}
		}
		
		// Measures with a select type other than these three add nothing here.
		for(DynamicObject measure:measureEntry) {
			String selectType = measure.getString("selecttype");
			if(SelectTypeEnum.CONDITION.getCode().equals(selectType)) {
				String condition = measure.getString("condition_tag");
				conditionMap.put(measure.getString("measure.number"), condition);
			}else if(SelectTypeEnum.MEASUREFIELD.getCode().equals(selectType)) {
				fieldMappings.put(measure.getString("measure.number"), measure.getString("measurefield"));
				
			}
			else if(SelectTypeEnum.DIMMEASUREFIELD.getCode().equals(selectType)) {
				fieldMappings.put(measure.getString("measure.number"), measure.getString("dimmeasurefield"));
				
			}
		}
	}


	/**
	 * 获取查询的字段
	 */
	private void acquireSelectFieldSet() {
		// "id" is selected in every case; the entry collection name is added for voucher-type
		// sources so that entry rows come back with each header.
		selectFieldSet.add("id");
		List<String> flexProperty = null;
		flexProperty = EntityMetaHelper.matchFlexProperty(dataSourceNumber);
		
		if(DataSourceTypeEnum.BIZVOUCHER == entityType) {
			selectFieldSet.add("entryentity");
		}else if(DataSourceTypeEnum.VOUCHER == entityType) {
			selectFieldSet.add("entries");
		}
		for(String dimField: fieldMappings.values()) {
			String flexField;
			// A mapped field counts as flex when it starts with a flex property of the source.
			// Example: if the property is "a.b" and dimField is "a.b_c", the code selects "a.b as
			// b", adds "b" to flexFields, and adds "c" to assTypeSet because splitting on "_"
			// gives two parts.
			if((flexField = matchFlexField(flexProperty, dimField)) != null) {
				String[] flexFieldSplit = flexField.split("\\.");
				String alias = flexFieldSplit.length == 2 ? flexFieldSplit[1] : flexFieldSplit[0];
				selectFieldSet.add(flexField + " as " + alias);
				flexFields.add(alias);
				
				String[] assTypeSplit = dimField.split("_");
				if(assTypeSplit.length == 2) {
					assTypeSet.add(assTypeSplit[1]);
				}
				
			}else if(!dimField.startsWith("dim_")){
				selectFieldSet.add(dimField);
			}	
		}
		// Each condition adds every property that parseProperty finds in it, so the fields a
		// condition uses are part of the query.
		for(String conditiondesc : conditionMap.values()) {
			CalculateCondition condition = new CalculateCondition(dataSourceNumber, conditiondesc);
			selectFieldSet.addAll(condition.parseProperty());
		}
	}


	/**
	 * 构建默认值
	 */
	private void buildDefaultMap() {
		DynamicObjectCollection dimMapEntry = scheme.getDynamicObjectCollection("dimensionmapentry");
		DynamicObjectCollection measureEntry = scheme.getDynamicObjectCollection("measuremapentry");
		for(DynamicObject dimMap:dimMapEntry) {
			// Only unmapped dimensions take a default, and only when the default string is not
			// empty.
			if(StringUtils.isEmpty(dimMap.getString("dimensionfield"))) {
				String defaultValue = dimMap.getString("dimdefaultvalue");
				if(StringUtils.isNotEmpty(defaultValue)) {
					defaultValueMap.put(dimMap.getString("dimension.number"), defaultValue);
				}
			}
		}
		
		for(DynamicObject measure:measureEntry) {
			String selectType = measure.getString("selecttype");
			// The select type is compared with the literal "2", and the default is read as a
			// BigDecimal.
			if("2".equals(selectType)) {
				defaultValueMap.put(measure.getString("measure.number"), measure.getBigDecimal("measuredefaultvalue"));
			}
		}
	}


	/**
	 * 获取组织和期间维度编号
	 */
	public final void parseModel() {
        // When several entries have the same necessity, the last one wins.
        DynamicObjectCollection dimEntry = model.getDynamicObjectCollection("dimension_entry");
        for(DynamicObject dim : dimEntry) {
            if(DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgNumber = dim.getDynamicObject("dimension").getString("number");
            }else if(DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }
	}
	
	/**
	 * 构造查询
	 * @param selectSubEntry
	 * @return
	 */
    public QFilter[] buildQFilter(boolean selectSubEntry) {
		// Each condition added below narrows the source query, and they are returned as an array.
		// This method reads scheme, so it needs an instance built with a scheme.
		List<QFilter> qFilterList = new ArrayList<>(10);
	    DynamicObjectCollection dimEntry = model.getDynamicObjectCollection("dimension_entry");
	   
        for(DynamicObject dim : dimEntry) {
            if(DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
            	// The org filter is added only when org ids were given; otherwise the query is not
            	// limited by org.
            	if(orgIds != null && orgIds.length > 0){
					orgNumber = dim.getDynamicObject("dimension").getString("number");
					qFilterList.add(new QFilter(fieldMappings.get(orgNumber), QCP.in, orgIds));
				}
            }else if(DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
				// Uses the source field mapped to the period dimension; with DATE timing the
				// window is half-open, from startDate inclusive to endDate exclusive.
				String periodField = fieldMappings.get(periodNumber);
            	if(TimeTypeEnum.PERIOD.getCode().equals(timeType) && periodIds!=null && periodIds.length>0) {
					qFilterList.add(new QFilter(periodField, QCP.in, periodIds));
				}else if(TimeTypeEnum.DATE.getCode().equals(timeType) && startDate!=null && endDate!=null) {
					qFilterList.add(new QFilter(periodField, QCP.large_equals, startDate)
							.and(new QFilter(periodField, QCP.less_than, endDate)));
				}
            }
        }
        long dataSourceId = scheme.getDynamicObject("datasource").getLong("id");
        // Adds the filter configured for this data source when there is one.
        QFilter dataSourceQFilter = FAFDataSourceConfigHelper.queryOneDataSourceFilterById(dataSourceId);
        if (dataSourceQFilter != null) {
            qFilterList.add(dataSourceQFilter);
        }
        
        DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for(DynamicObject dimMap:dimMapCollection) {
			String dimField = dimMap.getString("dimensionfield");
			if(StringUtils.isNotEmpty(dimField)) {
				DynamicObject dimension = (DynamicObject) dimMap.get("dimension");
				String typeField = dimension.getString("typefield");
				// For a mapped dimension with a type field other than periodtype, the code looks
				// up the keys of the dimension's source records whose type field equals the
				// dimension's group id, and limits the mapped field to those keys.
				if(StringUtils.isNotEmpty(typeField) && !"periodtype".equals(typeField)) {
					List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(dimension.getString("dimensionsource.number"), new QFilter[]{new QFilter(typeField, QCP.equals, dimension.get("group.id"))}, null, -1);
					qFilterList.add(new QFilter(dimField, QCP.in, primaryKeys));
				}
			}
        }
        
        // The subentry flex filter is added only when the caller asks for it, the source is a biz
        // voucher and at least one "dim_" field is mapped.
        if(selectSubEntry && DataSourceTypeEnum.BIZVOUCHER == entityType && !subEntryFlexSet.isEmpty()) {
        	qFilterList.add(new QFilter("entryentity.subentryentity.flexfield", QCP.in, subEntryFlexSet));
        }
        
        return qFilterList.toArray(new QFilter[0]);
	}
	
    /**
     * 构建业务单据过滤条件使用的子表核算值字段
     * @param scheme
     */
    private void initSubEntryFlexSet(DynamicObject scheme) {
    	if(scheme == null) {return;}
    	DynamicObjectCollection dimMapCollection = scheme.getDynamicObjectCollection("dimensionmapentry");
        for(DynamicObject dimMap:dimMapCollection) {
			String dimField = dimMap.getString("dimensionfield");
			// Removes the "dim_" prefix; for example "dim_x" is stored as "x".
			if(DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField) && dimField.startsWith("dim_")) {
				subEntryFlexSet.add(dimField.substring("dim_".length()));
			}
        }
        DynamicObjectCollection meaMapCollection = scheme.getDynamicObjectCollection("measuremapentry");
        for(DynamicObject obj:meaMapCollection) {
			// Measures mapped through dimmeasurefield add their "dim_" fields the same way that
			// dimension mappings do.
			String dimField = obj.getString("dimmeasurefield");
			if(DataSourceTypeEnum.BIZVOUCHER == entityType && StringUtils.isNotEmpty(dimField) && dimField.startsWith("dim_")) {
				subEntryFlexSet.add(dimField.substring("dim_".length()));
			}
        }
    }
	
	/**
	 * Lists the target columns: id and sourcebillid, then every model dimension except those of
	 * UNDEFINED type, then only the measures that are mapped, defaulted or conditioned. Column
	 * types come from the detail entity's metadata.
	 */
	public RowMeta  buildNewRowMeta () {
		DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
		DynamicObjectCollection measureEntry = model.getDynamicObjectCollection("measure_entry");
		List<String> fieldList = new ArrayList<>(dimensionEntry.size() + measureEntry
				.size());
		
		fieldList.add("id");
		fieldList.add("sourcebillid");
		
		// This set joins the three maps, so a measure is kept if it has a mapping, a default or a
		// condition.
		Set<String> useField = new HashSet<>(fieldMappings.size() + defaultValueMap.size() + conditionMap.size());
		useField.addAll(fieldMappings.keySet());
		useField.addAll(defaultValueMap.keySet());
		useField.addAll(conditionMap.keySet());
		
		for(DynamicObject dimEntry : dimensionEntry) {
			DynamicObject dim = dimEntry.getDynamicObject("dimension");
			FAFDimensionTypeEnum dimType = FAFDimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
			if(FAFDimensionTypeEnum.UNDEFINED == dimType) {
				continue;
			}
			fieldList.add(dim.getString("number"));
		}
		
		for(DynamicObject meaEntry : measureEntry) {
			DynamicObject measure = meaEntry.getDynamicObject("measure");
			if(useField.contains(measure.getString("number"))) {
				fieldList.add(measure.getString("number"));
			}
		}
		return FAFDataSyncUtil.getModelRowMeta(AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber")), fieldList);
	}
	
	/**
	 * Each row meta field becomes a column with an "f" prefix, then six status columns are set to
	 * "0" and fsourceformid is set to formId.
	 */
	public String getInsertSQL(RowMeta rowMeta,String formId) {
		FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
		
		for(String fieldName : rowMeta.getFieldNames()) {
			builder.insert("f" + fieldName);
		}
		
		return builder.insert("fcollectstatus", "0")
				.insert("foperationstatus", "0")
				.insert("fdatastatus", "0")
				.insert("fdel", "0")
				.insert("fsituationtype", "0")
				.insert("foffstatus", "0")
				.insert("fsourceformid",formId)
				.toInsertSQL();
	}
	
	/**
	 * Returns the first entry in list order that dimField starts with, or null when the list is
	 * null or nothing matches.
	 */
	private String matchFlexField(List<String> flexFields, String dimField) {
		if(flexFields == null) {
			return null;
		}
		for(String flexfield : flexFields) {
			if(dimField.startsWith(flexfield)) {
				return flexfield;
			}
		}
		return null;
	}
	
	public String getSelectFields() {
		return String.join(",", selectFieldSet);
	}
	
	/**
	 * Filters GL assist records on the asstype values gathered in acquireSelectFieldSet.
	 */
	public QFilter[] buildGlAssistFilter() {
		return new QFilter[] {
			new QFilter("asstype", QCP.in, assTypeSet)  
		};
	}
	
	public Long getModelId() {
		return model.getLong("id");
	}
	
	public Set<String> getFlexFields() {
		return flexFields;
	}

	/**
	 * 创建FAFDataSyncPOJO
	 * 
	 * @return FAFDataSyncPOJO
	 */
	public FAFDataSyncPOJO buildPaDataSyncPOJO() {
        // Uses the same entry collection names as acquireSelectFieldSet; the name stays null for
        // other source types. The POJO gets the live maps and sets, plus the scheme id.
        String entryNumber = null;
        if(DataSourceTypeEnum.BIZVOUCHER == entityType) {
            entryNumber = "entryentity";
        }else if(DataSourceTypeEnum.VOUCHER == entityType){
            entryNumber = "entries";
        }
        //此处添加子表核算维度
        return new FAFDataSyncPOJO(fieldMappings, conditionMap, defaultValueMap, dataSourceNumber,
        		flexFields, entryNumber, subEntryFlexSet,scheme.getLong("id"));
	}


	/**
	 * 获取总账辅助核算join条件
	 * 
	 * @param leftField
	 * @return FAFJoinLinkInfo
	 */
	public FAFJoinLinkInfo buildGLAssistJoinLinkInfo(String leftField) {
		// Joins gl_assist_bd on leftField equal to its hg field and brings in asstype as a string
		// and assval as a long.
		FAFJoinLinkInfo link = new FAFJoinLinkInfo();
		link.setEntityName("gl_assist_bd");
		link.setLeftField(leftField);
		link.setRightField("hg");
		link.addLinkField("asstype", DataType.StringType);
		link.addLinkField("assval", DataType.LongType);
		
		return link;
	}


	/**
	 * 获取业务单据分录过滤字段关联条件
	 * 
	 * @param leftField
	 * @return FAFJoinLinkInfo
	 */
	public FAFJoinLinkInfo buildSubEntryJoinLinkInfo(String leftField) {
		// Joins the biz voucher subentry table on entryid and brings in flexfield and value as
		// strings.
		FAFJoinLinkInfo link = new FAFJoinLinkInfo();
		link.setEntityName("t_ai_bizvouchersubentry");
		link.setLeftField(leftField);
		link.setRightField("entryid");
		link.addLinkField("flexfield", DataType.StringType);
		link.addLinkField("value", DataType.StringType);
		
		return link;
	}


	/**
	 * 构建业务分录参数
	 * 
	 * @return RowMeta
	 */
	public RowMeta buildSubEntryRowMeta() {
		// Field names and types match the join in buildSubEntryJoinLinkInfo, with the entryid key
		// added.
		return new RowMeta (new String[] {
			"entryid",
			"flexfield",
			"value"
		},
		new DataType[] {
			DataType.LongType,
			DataType.StringType,
			DataType.StringType
		});
	}


	/**
	 * 重跑取数删除数据
	 * 
	 * @return FAFExecuteDB
	 */
	public FAFExecuteDB getRollbackExcuteDBs() {
		// Builds a DELETE on the detail table limited to the run's org ids, then to its period ids
		// or its date range. It reads orgIds.length, and periodIds.length when timing is by
		// period, so those arrays must not be null.
		FAFSQLBuilder deleteModelData = new FAFSQLBuilder(tableNumber)
				.where().in("f" + orgNumber, orgIds.length).params(orgIds);
		if(TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
			deleteModelData.in("f" + periodNumber, periodIds.length).params(periodIds);
		}else if(TimeTypeEnum.DATE.getCode().equals(timeType)) {
			deleteModelData.betweenAnd("f" + periodNumber, DataType.TimestampType)
				.params(startDate).params(endDate);
		}
		String entityName = AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber"));
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		// When the main entity has an importbatch property, the delete also gets an fimportbatch
		// equality condition. Main-entity rows with a non-blank importbatch in the same org and
		// time range get operationstatus 0 and are saved right away, while the returned delete
		// runs only when the caller executes it.
		if(dataEntityType.getProperty("importbatch") != null) {
			logger.info("getRollbackExecuteDBs add filter which importbatch is empty");
			deleteModelData.eq("fimportbatch", "' '");
			logger.info("getRollbackExecuteDBs update importdata operationstatus under the same org and period");
			QFilter queryFilter = new QFilter(orgNumber, "in", orgIds).and(new QFilter("importbatch", "!=", " "));
			// Any time type other than DATE filters by period ids here, even though the delete
			// above adds a period condition only for PERIOD or DATE.
			if(TimeTypeEnum.DATE.getCode().equals(timeType)) {
				queryFilter = queryFilter.and(new QFilter(periodNumber, QCP.large_equals, startDate)).and(new QFilter(periodNumber, QCP.less_than, endDate));
			}else {
				queryFilter = queryFilter.and(new QFilter(periodNumber, "in", periodIds));
			}
			DynamicObject[] resultArr = BusinessDataServiceHelper.load(entityName, "id,operationstatus", queryFilter.toArray(), null);
			for(DynamicObject obj : resultArr) {
				obj.set("operationstatus", 0);
			}
			SaveServiceHelper.save(resultArr);
		}
		return new FAFExecuteDB("fias",deleteModelData.toDeleteSQL(), deleteModelData.getParams());
	}

	/**
	 * Like the detail-table rollback, but it targets the main table, does no importbatch handling,
	 * and skips the date condition when either date is null.
	 */
	public FAFExecuteDB getRollbackCollectExecuteDBs() {
        FAFSQLBuilder delete_model_data = new FAFSQLBuilder(collectTableNumber)
                .where().in("f"+orgNumber, orgIds.length).params(orgIds);
        if(TimeTypeEnum.PERIOD.getCode().equals(timeType)) {
            delete_model_data.in("f"+periodNumber, periodIds.length).params(periodIds);
        }else if(TimeTypeEnum.DATE.getCode().equals(timeType) && startDate != null && endDate != null) {
            delete_model_data.betweenAnd("f"+periodNumber, DataType.TimestampType)
                    .params(startDate, endDate);
        }
        FAFExecuteDB execute = new FAFExecuteDB("fias", delete_model_data.toDeleteSQL(), delete_model_data.getParams());
        return execute;
	}

	
	public DynamicObject getModel() {
		return model;
	}

	public String getDataSourceNumber() {
		return dataSourceNumber;
	}

	public DataSourceTypeEnum getEntityType() {
		return entityType;
	}

	public String getTableNumber() {
		return tableNumber;
	}

	public boolean isHaveTime() {
		return haveTime;
	}

	public Set<Long> getOrgIdSet() {
		// Each id is parsed from its string form, so a non-numeric id raises
		// NumberFormatException; duplicate ids collapse into one.
		return Arrays.stream(orgIds).map((x) -> Long.parseLong(x.toString())).collect(Collectors.toSet());
	}
	
	public Set<Long> getPeriodIdSet() {
		return Arrays.stream(periodIds).map((x) -> Long.parseLong(x.toString())).collect(Collectors.toSet());
	}



	public boolean isCreateStamp() {
		return createStamp;
	}


}
