/*
 * Holds everything one summary run of an analysis model needs. From the model record it derives
 * entity and table names, the ordered column list, and the split between ordinary and formula
 * measures. It then turns the requested org and period ids into query filters, SQL statements and
 * a calculation descriptor. The constructor parses the model before expanding periods, because the
 * expansion reads the formula measures and period type that parsing fills in. FAFSummaryDataHelper
 * reads detail rows through getQFiltersList(true), reads existing summary rows through
 * getQFiltersList(false), and writes results with the insert, update and detail-update SQL built
 * here.
 */
package kd.macc.faf.summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * <h1>分析盈利能力模型汇总传参DTO</h1>
 */
public class FAFSummaryDataDTO {

    /**
     * 查询期间数据集所用的算法key
     */
    private static final String ALGO_KEY = FAFSummaryDataDTO.class.getName();
    /**
     * 模型数据实体
     */
    private final DynamicObject model;
    /**
     * 组织对象id集合
     */
    private final Object[] orgIds;
    /**
     * 汇总日期年份id,季度id,月度id
     */
    private final Object[] periodIds;
    /**
     * 带汇总日期时间段的汇总日期
     */
    private final Object[] originalPeriodIds;
    /**
     * 模型表的列字段
     */
    private List<String> fields;
    /**
     * 模型维度列字段
     */
    private List<String> fields_dimension;
    /**
     * 模型度量列字段
     */
    private List<String> fields_measure;
    /**
     * 收集的实体
     */
    private String entityName;
    /**
     * 收集详情的实体
     */
    private String detailEntityName;
    /**
     * 模型表名
     */
    private String tableNumber;
    /**
     * 模型收集详情表名
     */
    private String detailTableNumber;
    /**
     * 组织列字段
     */
    private String orgNumber;
    /**
     * 期间列字段
     */
    private String periodNumber;

    /**
     * 日期类型的期间类型id
     */
    private Object periodtypeID;
    /**
     * 普通度量
     */
    private Map<Object, DynamicObject> ordinaryMeasure;
    /**
     * 公式度量
     */
    private List<DynamicObject> calculateMeasure;
    /**
     * 是否执行计算(默认执行)
     */
    private Boolean executeCalculte = Boolean.TRUE;
    /**
     * 是否有创建时间
     */
    private final boolean haveTime;
    /**
     * 汇总时间类型
     */
    private final String timeType;
    /**
     * 汇总开始日期
     */
    private final Date startDate;
    /**
     * 汇总结束日期
     */
    private final Date endDate;

    /**
     * 获取查询条件(多个组织进行拆分进行循环收集汇总)
     * @param original 是否是带汇总时间段的汇总日期
     * @return List<QFilter[]>
     */
    public List<QFilter[]> getQFiltersList(Boolean original) {
        // Returns null when the chosen period set is empty, so callers treat null as nothing to
        // read. An empty org list instead yields an empty list, because no batch is ever added.
        List<QFilter[]> qFilters = new ArrayList<>(32);
        QFilter timeQFilter = buildTimeQFilter(original);
        if (timeQFilter == null) {
            return null;
        }
        // 按组织拆分成约30批查询条件,每批共用同一时间条件
        int size = orgIds.length / 30 + 1;
        // Batch size is orgs/30 + 1, which keeps the batch count at 30 or fewer: 100 orgs give
        // size 4 and 25 batches, 59 give size 2 and 30 batches, 60 give size 3 and 20 batches.
        List<Object> orgIdList = new ArrayList<>(size);
        for (Object orgId : orgIds) {
            // A full batch is flushed before the current org is added, so every batch holds
            // exactly size ids except possibly the last.
            if (orgIdList.size() >= size) {
                qFilters.add(new QFilter[]{
                        new QFilter(orgNumber, "in", orgIdList),
                        timeQFilter
                });
                // A new list is started rather than clearing the one just handed to the flushed
                // filter.
                orgIdList = new ArrayList<>(size);
            }
            orgIdList.add(orgId);
        }
        // Flushes the last, partly filled batch; with no orgs at all nothing is added.
        if (!orgIdList.isEmpty()) {
            qFilters.add(new QFilter[]{
                    new QFilter(orgNumber, "in", orgIdList),
                    timeQFilter
            });
        }
        return qFilters;
    }

    /**
     * 构建查询时间qFilter,如果是null查所有期间字段Filter,否则根据是否是原始时间构建qFiler
     * @param original 是否是原始时间,用于收集明细数据
     * @return QFilter
     */
    private QFilter buildTimeQFilter(Boolean original) {
        // null selects every period of the run (as expanded by processPeriods), true only the
        // periods the caller passed in, and false only the periods that the expansion added.
        if (original == null) {
            if (periodIds != null && periodIds.length > 0) {
                return new QFilter(periodNumber, "in", periodIds);
            }
        } else if (original) {
            if (originalPeriodIds != null && originalPeriodIds.length > 0) {
                return new QFilter(periodNumber, "in", originalPeriodIds);
            }
        } else {
            // Example: requested period A expanded to A, B and C gives B and C. Without expansion
            // the difference is empty and null is returned.
            List<Object> periodList = new ArrayList<>(Arrays.asList(periodIds));
            periodList.removeAll(Arrays.asList(originalPeriodIds));
            if (CollectionUtils.isNotEmpty(periodList)) {
                return new QFilter(periodNumber, "in", periodList);
            }
        }
        return null;
    }

    public Boolean getExecuteCalculte() {
        return executeCalculte;
    }

    public void setExecuteCalculte(Boolean executeCalculte) {
        this.executeCalculte = executeCalculte;
    }

    /**
     * @param model      模型数据实体
     * @param orgIds     组织维度的id 集合
     * @param periodIds  期间维度id 集合
     * @param timeType   汇总时间类型
     * @param startDate  汇总开始日期
     * @param endDate    汇总结束日期
     */
    public FAFSummaryDataDTO(DynamicObject model, Object[] orgIds, Object[] periodIds, String timeType,
                             Date startDate, Date endDate) {
        // parseModel must run first: processPeriods reads calculateMeasure and periodtypeID, and
        // the haveTime check below reads entityName.
        this.model = model;
        parseModel();
        // Null org or period arrays become empty arrays, so later code can read lengths and build
        // filters without null checks.
        if (orgIds != null) {
            this.orgIds = orgIds;
        } else {
            this.orgIds = new Object[0];
        }
        if (periodIds != null) {
            // The caller's ids are kept unchanged as originalPeriodIds, while periodIds may grow
            // to whole years or quarters.
            this.originalPeriodIds = periodIds;
            // executeCalculte still holds its default TRUE here, so the expansion depends only on
            // whether formula measures exist. A later setExecuteCalculte does not recompute
            // periodIds.
            this.periodIds = processPeriods(periodIds);
        } else {
            this.originalPeriodIds = new Object[0];
            this.periodIds = new Object[0];
        }
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        // True when the model entity has a createtime property; this decides whether the insert
        // SQL and the rows written carry fcreatetime.
        haveTime = EntityMetadataCache.getDataEntityType(this.entityName).getProperty("createtime") != null;
    }

    private Object[] processPeriods(Object[] periodIds) {
        // 如果需要计算需要查询年&季视图
        if (needCaculate()) {
            // The flags record whether any formula measure refers to the year or the quarter
            // attribute of the period; year takes precedence when both appear.
            int year = 0, quarter = 0;// 区分是年、季 去查视图
            for (DynamicObject dynamicObject : this.calculateMeasure) {
                String dimensionattrnb = dynamicObject.getString("dimensionattrnb");
                if ("periodyear".equals(dimensionattrnb)) {
                    year = 1;
                } else if ("periodquarter".equals(dimensionattrnb)) {
                    quarter = 1;
                }
            }

            // Loads the requested periods only to learn their year and quarter.
            Map<Object, DynamicObject> bdPeriod = BusinessDataServiceHelper.loadFromCache(periodIds, "bd_period");
            QFilter orQfilter = null;
            if (year == 1) {
                // Year case: one filter matching every period of each year seen, so periods from
                // two different years bring in all periods of both years.
                Set<Integer> periodyear = bdPeriod.values().stream().map(dynamicObject -> dynamicObject.getInt("periodyear"))
                        .collect(Collectors.toSet());
                orQfilter = new QFilter("periodyear", "in", periodyear);
            } else if (quarter == 1) {
                // Quarter case: ORs one year-and-quarter pair per requested period, so each period
                // brings in the rest of its own quarter.
                for (DynamicObject period : bdPeriod.values()) {
                    QFilter pairQfilter = new QFilter("periodyear", "=", period.getInt("periodyear"))
                            .and("periodquarter", "=", period.getInt("periodquarter"));
                    orQfilter = orQfilter == null ? pairQfilter : orQfilter.or(pairQfilter);
                }
            }
            // Selects the requested ids together with the matching year or quarter periods,
            // restricted to the model's period type.
            QFilter qFilter = new QFilter("id", "in", periodIds).or(orQfilter).and("periodtype", "=", this.periodtypeID);
            Map<Object, DynamicObject> newPeriod = BusinessDataServiceHelper.loadFromCache("bd_period", qFilter.toArray());
            // The expanded set is returned as the primary keys of the loaded bd_period records.
            return newPeriod.values().stream().map(DataEntityBase::getPkValue).toArray();
        }
        // Without formula measures to calculate, the requested ids are used as they are.
        return periodIds;
    }

    /**
     * 解析模型元数据信息
     */
    private void parseModel() {
        // The entity and detail entity numbers are both built from the model's tablenumber, and
        // the table names add a t_ prefix.
        String tableSuffix = model.getString("tablenumber");
        entityName = AnalysisModelUtil.buildEntityNumber(tableSuffix);
        tableNumber = "t_" + entityName;
        // 明细表名
        detailEntityName = AnalysisModelUtil.buildDetailEntityNumber(tableSuffix);
        detailTableNumber = "t_" + detailEntityName;
        DynamicObjectCollection dEntry = model.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection mEntry = model.getDynamicObjectCollection("measure_entry");
        // Column order is fixed: id, operationstatus, collectstatus, the dimensions in entry
        // order, the ordinary measures, and the formula measures last. buildCalculateDTO and the
        // insert and update SQL rely on this order.
        fields = new ArrayList<>(dEntry.size() + mEntry.size());
        fields.add("id");
        fields.add("operationstatus");
        fields.add("collectstatus");
        fields_dimension = new ArrayList<>(dEntry.size());
        for (DynamicObject entry : dEntry) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String number = dimension.getString("number");
            fields.add(number);
            fields_dimension.add(number);
            String necessity = entry.getString("necessity_dim");
            //找到组织跟期间字段
            if (StringUtils.isNotBlank(necessity)) {
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    orgNumber = number;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                    periodNumber = number;
                    periodtypeID = dimension.get("group_id");
                }
            }
        }
        fields_measure = new ArrayList<>(mEntry.size());
        calculateMeasure = new ArrayList<>(mEntry.size());
        ordinaryMeasure = new LinkedHashMap<>(mEntry.size());
        // Formula measure numbers are held back and appended after the loop, so they follow every
        // ordinary measure.
        List<String> tempCalculatefields = new ArrayList<>(2);
        for (DynamicObject entry : mEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            String measuretype = measure.getString("measuretype");
            //找到公式度量指标属性
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measuretype)) {
                if (ableCalculate(measure)) {
                    tempCalculatefields.add(number);
                    calculateMeasure.add(measure);
                }
            } else {
                fields.add(number);
                fields_measure.add(number);
                // Ordinary measures are keyed by primary key in entry order; a repeated key keeps
                // its first position but takes the later object.
                ordinaryMeasure.put(measure.getPkValue(), measure);
            }
        }
        fields.addAll(tempCalculatefields);
        fields_measure.addAll(tempCalculatefields);
    }

    /**
     * <h2>能计算的期间</h2>
     *
     * @param measure 度量对象
     * @return boolean
     */
    private boolean ableCalculate(DynamicObject measure) {
        // Reloads the measure's dimension and accepts it only when it is the model's period
        // dimension and is sourced from bd_period. periodNumber is set during the dimension loop,
        // which runs before measures, so a model with formula measures needs a period dimension.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(measure.getDynamicObject("dimension").getPkValue(), "pa_dimension");
        String number = dimension.getString("number");
        return periodNumber.equals(number) && "bd_period".equals(dimension.getDynamicObject("dimensionsource").getPkValue());
    }

    /**
     * <h2>构建用于算法平台的计算数据集</h2>
     *
     * @return FAFSummaryCalculateDTO
     */
    public FAFSummaryCalculateDTO buildCalculateDTO() {
        // Index of the first formula measure in fields: with 2 dimensions, 3 ordinary and 2
        // formula measures, fields has 10 entries and the index is 8.
        int calculateStartIndex = fields.size() - calculateMeasure.size();
        FAFSummaryCalculateDTO dto = new FAFSummaryCalculateDTO(calculateStartIndex);
        dto.setFields(fields);
        dto.setDimensionFields(fields_dimension);
        dto.setMeasureFields(fields_measure);
        // A measure is registered only when its dimension is the period and that dimension, loaded
        // fresh rather than from cache, has bd_period as its source. Quarter is checked before
        // year, and any other attribute skips the measure.
        for (DynamicObject dynamicObject : calculateMeasure) {
            String dimensionNumber = dynamicObject.getString("dimension.number");
            if (periodNumber.equals(dimensionNumber)) {
                String number = dynamicObject.getString("number");
                String dimensionattrnb = dynamicObject.getString("dimensionattrnb");
                Long dimensionId = dynamicObject.getLong("dimension.id");
                DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, "pa_dimension");
                if (!"bd_period".equals(dimension.getString("dimensionsource.number"))) {
                    continue;
                }
                if (dimensionattrnb.contains("periodquarter")) {
                    dto.addRefDimensionProp(number, "periodquarter");
                } else if (dimensionattrnb.contains("periodyear")) {
                    dto.addRefDimensionProp(number, "periodyear");
                } else {
                    continue;
                }
                dto.addCalculateMeasure(number);
                // Pairs the formula measure with the number of the measure it references.
                dto.addLinkMeasure(number, dynamicObject.getString("measure.number"));
            }
        }
        dto.setLink(builLinkBDPeriod(periodNumber));
        // The period map covers only the requested periods, not those added by processPeriods.
        dto.setBdPeriodMap(buildBDPeriodMap(originalPeriodIds));
        return dto;
    }

    private Map<String, FAFBdPeriodInfo> buildBDPeriodMap(Object[] originalPeriodIds) {
        // Keys are year_periodnumber; year Y with period 5 gives Y_5. Rows arrive newest first and
        // LinkedHashMap keeps that order; a duplicate key keeps the first row.
        QFilter filter = new QFilter("id", "in", originalPeriodIds);
        // try-with-resources closes the DataSet once the stream has been fully collected into the
        // map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_period",
                "id,periodyear,periodquarter,periodnumber", filter.toArray(), "periodyear desc,periodnumber desc")) {
            Stream<Row> stream = StreamSupport.stream(
                    Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false);
            return stream.collect(Collectors.toMap(row -> {
                        Integer periodyear = row.getInteger("periodyear");
                        Integer periodnumber = row.getInteger("periodnumber");
                        return periodyear + "_" + periodnumber;
                    }, row -> new FAFBdPeriodInfo(row.getLong("id"), row.getInteger("periodyear"),
                            row.getInteger("periodquarter"), row.getInteger("periodnumber")), (a, a2) -> a,
                    LinkedHashMap::new));
        }
    }

    private FAFJoinLinkInfo builLinkBDPeriod(String dimensionNumber) {
        // Joins the model's period column to bd_period.id and pulls period number, year and
        // quarter as integers. periodyear is the group field that the helper swaps in for the
        // period column. Rows are ordered by period number, and bd_period is limited to the
        // model's period type.
        FAFJoinLinkInfo link = new FAFJoinLinkInfo();
        link.setLeftField(dimensionNumber);
        link.setRightField("id");
        link.setEntityName("bd_period");
        link.addLinkField("periodnumber", DataType.IntegerType);
        link.addLinkField("periodyear", DataType.IntegerType);
        link.addLinkField("periodquarter", DataType.IntegerType);
        link.replaceGroupField("periodyear");
        link.orderField("periodnumber");
        link.setQfilter(new QFilter("periodtype", "=", periodtypeID));
        return link;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getdetailEntityName() {
        return detailEntityName;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    /**
     * The comma-joined fields serve as the select list for both the detail entity and the model
     * entity.
     */
    public String getSelectFields() {
        return String.join(",", fields);
    }

    public String[] getFields_dimension() {
        return fields_dimension.toArray(new String[0]);
    }


    /**
     * The cast assumes the model's primary key is a Long.
     */
    public Long getmodelId() {
        return (Long) model.getPkValue();
    }

    public List<String> getFields() {
        return fields;
    }

    public List<String> getOrdinaryMeasureNumbers() {
        return ordinaryMeasure.values().stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    public List<String> getCalculateMeasureNumbers() {
        return calculateMeasure.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    /**
     * False when no formula measure passed ableCalculate or when calculation was switched off
     * through setExecuteCalculte.
     */
    public boolean needCaculate() {
        return !calculateMeasure.isEmpty() && this.executeCalculte;
    }

    /**
     * <h2>获取新增模型明细行sql</h2>
     *
     * @return String
     */
    public String getInsertSQL() {
        // Columns get an f prefix. collectstatus and operationstatus are skipped here because
        // fixed values are written for them below. The remaining columns follow fields order,
        // which matches the rows the helper writes after dropping collectid, operationstatus and
        // collectstatus.
        FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
        for (String field : fields) {
            if (!field.equals("collectstatus") && !field.equals("operationstatus")) {
                builder.insert("f" + field);
            }
        }
        builder.insert("fcollectstatus", "1")
                .insert("foperationstatus", "0")
                .insert("fdatastatus", "0")
                .insert("fdel", "0")
                .insert("fsituationtype", "0")
                .insert("foffstatus", "0");
        // fcreatetime comes last, matching the field the helper appends to inserted rows when
        // haveTime is true.
        if (this.haveTime) {
            builder.insert("fcreatetime");
        }
        return builder.toInsertSQL();
    }

    /**
     * <h2>获取更新模型明细行sql</h2>
     *
     * @return String
     */
    public String getUpdateSQL() {
        // Sets ordinary measure columns, then formula measure columns, keyed by fid.
        // getUpdateSelectRows lists the same measures in the same order with id last, so row
        // values line up with the statement.
        FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
        for (DynamicObject dynamicObject : ordinaryMeasure.values()) {
            builder.set("f" + dynamicObject.get("number"));
        }
        for (DynamicObject dynamicObject : calculateMeasure) {
            builder.set("f" + dynamicObject.get("number"));
        }
        return builder.where("fid").toUpdateSQL();
    }

    /**
     * Selects only id, matching the single fid condition of getDelSQL.
     */
    public String[] getDelSelectRows() {
        List<String> measureNumbers = new ArrayList<>(1);
        measureNumbers.add("id");
        return measureNumbers.toArray(new String[0]);
    }

    public String getDelSQL() {
        FAFSQLBuilder builder = new FAFSQLBuilder(tableNumber);
        return builder.where("fid").toDeleteSQL();
    }

    /**
     * <h2>获取更新时需选取的度量字段与id字段集合</h2>
     *
     * @return String[]
     */
    public String[] getUpdateSelectRows() {
        List<String> measureNumbers = getOrdinaryMeasureNumbers();
        measureNumbers.addAll(getCalculateMeasureNumbers());
        measureNumbers.add("id");
        return measureNumbers.toArray(new String[0]);
    }

    /**
     * <h2>获取更新收集表明细状态&计算结果id字段输出组件sql</h2>
     *
     * @return FAFSQLBuilder
     */
    public FAFSQLBuilder getUpdateDetailSummarySQL() {
        // Writes collectid into fsummaryid and marks the detail row as used; the helper supplies
        // collectid and id in that order.
        return new FAFSQLBuilder(this.detailTableNumber)
                .set("fsummaryid", DataType.LongType)
                .set("foperationstatus", OperationStatusEnum.USED.getCodeString())
                .where()
                .eq("fid", DataType.LongType);
    }

    public FAFExecuteDB getRollbackExcuteDBs() {
        // Every delete is bounded by the run's orgs; the period condition added below depends on
        // the time type.
        FAFSQLBuilder delete_model_data = new FAFSQLBuilder(this.tableNumber)
                .where()
                .in("f" + orgNumber, orgIds.length)
                .params(orgIds);
        if (TimeTypeEnum.PERIOD.getCode().equals(this.timeType)) {
            // PERIOD type uses the expanded periodIds, so rows in the added year or quarter
            // periods are deleted as well.
            delete_model_data.in("f" + periodNumber, periodIds.length).params(periodIds);
        } else if (TimeTypeEnum.DATE.getCode().equals(this.timeType) && startDate != null && endDate != null) {
            // DATE type deletes rows whose period column lies between the start and end dates.
            // With any other type, or a missing date, only the org condition applies.
            delete_model_data.betweenAnd("f" + periodNumber, DataType.TimestampType).params(startDate, endDate);
        }

        FAFExecuteDB execute = new FAFExecuteDB("fias", delete_model_data.toDeleteSQL(), delete_model_data.getParams());
        return execute;
    }

    public boolean isHaveTime() {
        return haveTime;
    }
}
