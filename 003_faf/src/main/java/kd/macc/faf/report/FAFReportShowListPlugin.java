/*
 * Builds a report as an in-memory DataSet. ReportBuilder loads the report definition, the analysis
 * model and the column dimensions, and from them produces the select list, the group-by fields and
 * the filters used to query the model's table. query sums measures per item and per combination of
 * column values, then evaluates the report items' formulas for each combination: dimension-based
 * items first, then program items. It flattens the results into one row per report item, with one
 * BigDecimal cell per member-and-measure column. Column keys are joined with "!,!", and ColLevel
 * splits them back into the nested header groups that getColumns returns. getColumns reads the
 * metaNames field that query sets, so query must run first on the same instance.
 */
package kd.macc.faf.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CalculateUtils;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.IDataDateUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class FAFReportShowListPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(FAFReportShowListPlugin.class);

    /**
     * Column keys of the output, one per combination of dimension members and measures, in
     * buildMetaName order. query sets it and getColumns reads it, so it stays null until query has
     * built rows, and getColumns then returns no columns.
     */
    List<CustomField> metaNames = null;

    /**
     * Runs the whole report. The report definition id comes from the sort info string and must
     * parse as a long, or parseLong throws. Table rows are summed per item and per set of column
     * values, stored per column key, and turned into formula results on each ReportItem. They are
     * then flattened into rows whose fields are the metaNames keys plus a trailing report_item
     * name column. An empty grouped result gives a DataSet with no fields.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        List<QFilter> paramFilters = filter.getQFilters();
        Long reportId = Long.parseLong(reportQueryParam.getSortInfo());
        ReportBuilder reportBuilder = new ReportBuilder(reportId, filter);

        QFilter[] qFilters = reportBuilder.getqFilters();
        // The filters built from the column-dimension members come first, followed by the filters
        // carried in the query parameter; both apply together to the same query.
        qFilters = ArrayUtils.addAll(qFilters, paramFilters.toArray(new QFilter[0]));
        String tableNumber = reportBuilder.getTableNumber();
        String selectSql = reportBuilder.getSelectSql();
        List<String> groupFieldList = reportBuilder.getGroupByField();
        List<Dimension> dimensionList = reportBuilder.getDimensionList();
        List<Measure> measureList = reportBuilder.measureList;
        String itemRefDimensionField = reportBuilder.itemRefDimension;

        // The key is the combination of column-dimension values of a grouped row, compared only by
        // its joined ids. The value maps each formatted item reference to its summed measures,
        // indexed like measureList.
        Map<ColOutputMeta, HashMap<String, BigDecimal[]>> filterDimensionCalculate = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "PAReportShowListPlugin.query",
                AnalysisModelUtil.buildEntityNumber(tableNumber),
                selectSql,
                qFilters,
                null)) {
            // Groups by the item reference and by each non-date dimension's fields from
            // getGroupByField, then sums every measure, so each resulting row holds one item's
            // totals for one combination of dimension values.
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFieldList.toArray(new String[0]));
            for (CustomField measure : reportBuilder.getMeasureList()) {
                groupbyDataSet = groupbyDataSet.sum(measure.number);
            }
            DataSet finish = groupbyDataSet.finish();
            while (finish.hasNext()) {
                Row next = finish.next();
                // A row whose item reference is null cannot be placed under any report item, so it
                // is dropped before any formula work.
                String itemRefDimension = next.getString(itemRefDimensionField);
                if (itemRefDimension == null) {
                    continue;
                }
                List<String> filterDimensionIdList = new ArrayList<>(16);
                List<String> filterDimensionNumberList = new ArrayList<>(16);
                List<String> filterDimensionNameList = new ArrayList<>(16);
                String itemRef = CalculateUtils.formulaItemFormat(itemRefDimension);
                // Builds an id, a number and a name for each dimension in dimensionList order, so
                // the joined keys line up with the member order used by buildMetaName and
                // rebuildReportItemList.
                for (Dimension dimension : dimensionList) {
                    String filterDimNumber = "";
                    String filterDimId = "";
                    String filterDimName = "";
                    if (dimension.dimensiontype == DimensionTypeEnum.OTHER) {
                        filterDimNumber = next.getString(dimension.number);
                        filterDimId = filterDimNumber;
                        filterDimName = filterDimNumber;
                    } else if (dimension.dimensiontype == DimensionTypeEnum.DENUMS) {
                        filterDimNumber = next.getString(dimension.number);
                        filterDimId = filterDimNumber;
                        filterDimName = next.getString(dimension.number);
                    } else if (dimension.dimensiontype == DimensionTypeEnum.DATE) {
                        // Date dimensions are not grouped, so every row uses the dimension's own
                        // number as both id and number, and the whole date range forms a single
                        // column value.
                        filterDimNumber = dimension.number;
                        filterDimId = dimension.number;
                        filterDimName = dimension.name;
                    } else if (dimension.dimensiontype == DimensionTypeEnum.DATABASE
                            || dimension.dimensiontype == DimensionTypeEnum.ASSISTANTDATA) {
                        // Base data and assistant data dimensions read the _id, _number and _name
                        // aliases from getSelectSql. A missing number falls back to the id text,
                        // and a missing name falls back to the number.
                        filterDimId = String.valueOf(next.getLong(dimension.number + "_id"));
                        filterDimNumber = next.getString(dimension.number + "_number");
                        if (filterDimNumber == null) {
                            filterDimNumber = filterDimId;
                        }
                        filterDimName = next.getString(dimension.number + "_name");
                        if (filterDimName == null) {
                            filterDimName = filterDimNumber;
                        }
                    }
                    filterDimensionIdList.add(String.valueOf(filterDimId));
                    filterDimensionNumberList.add(filterDimNumber);
                    filterDimensionNameList.add(filterDimName);
                }
                // Values are joined with "!,!", the same separator the column keys use. With two
                // dimensions valued 10/a/A and 20/b/B, the id becomes "10!,!20" and the number
                // "a!,!b".
                String filterDimensionIds = StringUtils.join(filterDimensionIdList, "!,!");
                String filterDimensionNumbers = StringUtils.join(filterDimensionNumberList, "!,!");
                String filterDimensionNames = StringUtils.join(filterDimensionNameList, "!,!");
                // The joined names give the caption used in log messages; only the joined ids
                // decide whether two rows share a column.
                ColOutputMeta colOutputMeta = new ColOutputMeta(
                        filterDimensionIds, filterDimensionNames, filterDimensionNumbers);
                // 维度值和数值的对应关系
                BigDecimal[] measureValue = new BigDecimal[measureList.size()];
                // Position i in the array belongs to measureList.get(i). Later code relies on this
                // alignment when it splits each array into one column per measure.
                for (int i = 0; i < measureList.size(); i++) {
                    measureValue[i] = next.getBigDecimal(measureList.get(i).number);
                }
                HashMap<String, BigDecimal[]> itemValueMap = new HashMap<>();
                itemValueMap.put(itemRef, measureValue);
                // If this column key was seen before, the item's array is added to the existing
                // map instead of replacing the map, so one column collects the sums of every item.
                // A repeated item reference under the same column overwrites the earlier array.
                filterDimensionCalculate.merge(colOutputMeta, itemValueMap,
                        (oldValue, newValue) -> {
                            oldValue.put(itemRef, measureValue);
                            return oldValue;
                        });
            }
        }
        // Without any usable rows, no columns or rows are produced and metaNames keeps its
        // previous value.
        if (filterDimensionCalculate.isEmpty()) {
            return emptyDataSet();
        }
        List<ReportItem> reportItemList = reportBuilder.getReportItemList();
        // Collectors.toMap throws IllegalStateException when two report rows share an item number,
        // so item numbers must be unique within one report.
        Map<String, ReportItem> itemMap = reportItemList.stream().collect(Collectors.toMap(k -> k.number, v -> v));

        List<ReportItem> dimensionReportItemList = new ArrayList<>(16);
        List<ReportItem> programReportItemList = new ArrayList<>(16);
        // comptype "0" marks items computed by dimension and "1" marks items computed by program.
        // Items with any other value land in neither list and get no values.
        for (ReportItem reportItem : reportItemList) {
            if ("0".equals(reportItem.comptype)) {
                dimensionReportItemList.add(reportItem);
            } else if ("1".equals(reportItem.comptype)) {
                programReportItemList.add(reportItem);
            }
        }
        // At least one dimension-based item is required, because program items are evaluated only
        // against dimension-based results.
        if (dimensionReportItemList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("该报表行维至少添加一项以“按维度计算”的报表项目，否则无法计算",
                    "FAFReportShowListPlugin_0", "macc-faf-formplugin", new Object[0]));
        } else if (programReportItemList.size() > 0) {
            // Every other program item of the same item group is loaded as well, so the formula
            // map covers the whole group. Results for these extra items are dropped later because
            // they have no entry in itemMap.
            Set<String> exist = programReportItemList.stream().map(p -> p.number).collect(Collectors.toSet());
            QFilter qf = new QFilter("number", "not in", exist)
                    .and(new QFilter("comptype", "=", "1"))
                    .and(new QFilter("group", "=", reportBuilder.group.getPkValue()));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryItem", "pa_reportitem", "name,number,comptype, formulacom_tag", qf.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    programReportItemList.add(new ReportItem(next.getString("name"), next.getString("number"), next.getString("formulacom_tag"), next.getString("comptype")));
                }
            }
        }
        // Formula maps keyed by item number. Each formula was already passed through
        // CalculateUtils.format in the ReportItem constructor, including those of the extra items
        // loaded above.
        Map<String, String> dimensionReportItemMap = dimensionReportItemList.stream().collect(Collectors.toMap(k -> k.number, v -> v.formula));
        Map<String, String> programReportItemMap = programReportItemList.stream().collect(Collectors.toMap(k -> k.number, v -> v.formula));
        // For each column key, dimension-based formulas are evaluated against that column's item
        // sums, then program formulas are evaluated against the dimension-based results of the
        // same column.
        filterDimensionCalculate.forEach((k, v) -> {
            // 计算按维度计算
            List<Tuple2<String, List<BigDecimal>>> calculateValue = this.getCalculateValue(dimensionReportItemMap, v, measureList.size());
            for (Tuple2<String, List<BigDecimal>> stringListTuple : calculateValue) {
                String t1 = stringListTuple.t1;
                ReportItem reportItem = itemMap.get(t1);
                // A null result means the formula could not be computed for this column. It is
                // logged, the item keeps no value for the column, and its cells there come out
                // empty.
                if (stringListTuple.t2 == null) {
                    logger.error(String.format("报表项目%s在列维为%s时找不到相应的值供其计算", reportItem.name, k.name));
                    continue;
                }
                reportItem.setValue(k, stringListTuple.t2.toArray(new BigDecimal[0]));
            }
            // 只有按程序计算才会走如下计算
            if (programReportItemList.size() > 0) {
                // Collects, for this column only, each dimension-based item's result array keyed
                // by item number. Items without a result here are left out, and a duplicate number
                // keeps the later array.
                HashMap<String, BigDecimal[]> depend1Value = dimensionReportItemList.stream()
                        .filter(p -> !p.value.isEmpty())
                        .filter(p -> p.value.get(k) != null)
                        .collect(Collectors.toMap(ks -> ks.number, vs -> vs.value.get(k), (m1, m2) -> m2, HashMap::new));

                // The helper is built over the dimension-based results with the measure count as
                // array length, and a callback that returns zero for any number is registered on
                // it.
                CalculateUtils<BigDecimal> bigDecimalCalculateUtils = new CalculateUtils<>(depend1Value, measureList.size());
                bigDecimalCalculateUtils.setIfNullFunction(number -> BigDecimal.ZERO);
                // The program formulas go through depend2Independent, and its output map, not the
                // raw formulas, is what getCalculateValue evaluates against depend1Value.
                Map<String, String> independentFormula = bigDecimalCalculateUtils.depend2Independent(programReportItemMap);
                List<Tuple2<String, List<BigDecimal>>> itemCalculateValue = this.getCalculateValue(independentFormula, depend1Value, measureList.size());
                for (Tuple2<String, List<BigDecimal>> stringListTuple : itemCalculateValue) {
                    String t1 = stringListTuple.t1;
                    ReportItem reportItem = itemMap.get(t1);
                    // Extra program items loaded from the group are not report rows, so their
                    // results have no ReportItem and are skipped.
                    if (reportItem == null) {
                        continue;
                    }
                    if (stringListTuple.t2 == null) {
                        logger.error(String.format("报表项%s在列维为%s时找不到相应的值供其计算", reportItem.name, k.name));
                        continue;
                    }
                    reportItem.setValue(k, stringListTuple.t2.toArray(new BigDecimal[0]));
                }
            }
        });
        // Column keys must exist before the rows are built, since buildReportItemMetaValue finds
        // each cell by these keys.
        this.metaNames = reportBuilder.buildMetaName();
        List<Object[]> lists = reportBuilder.buildReportItemMetaValue(reportItemList, metaNames);
        Algo algo = Algo.create(this.getClass().getName());
        // Creates one BigDecimal field per column key, named by the joined numbers, then a string
        // field report_item for the item name. Each row array is extended the same way below, so
        // field count and row width match.
        Field[] fields = metaNames.stream()
                .map(p -> new Field(p.number, DataType.BigDecimalType))
                .toArray(Field[]::new);
        fields = ArrayUtils.add(fields, new Field("report_item", DataType.StringType));
        List<Object[]> addReportNameList = new ArrayList<>(lists.size());
        // Rows from buildReportItemMetaValue follow reportItemList order, so index i pairs each
        // row with its own item's name.
        for (int i = 0; i < lists.size(); i++) {
            Object[] list = lists.get(i);
            list = ArrayUtils.add(list, reportItemList.get(i).name);
            addReportNameList.add(list);
        }
        logger.info(String.format("metaNames:%s", Arrays.stream(fields).map(Field::getName).collect(Collectors.joining("  "))));
        return algo.createDataSet(addReportNameList.iterator(), new RowMeta(fields));
    }

    /**
     * Returns a DataSet with an empty RowMeta, used when the grouped query produced no usable
     * rows.
     */
    private DataSet emptyDataSet() {
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSetBuilder(new RowMeta(new Field[0])).build();
    }

    /**
     * Builds one column or column group per top-level header node from metaNames, appends them to
     * the supplied list and returns a copy of it. When query has not set metaNames, the result is
     * an empty list without the supplied columns.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> list = new ArrayList<>(16);
        if (metaNames != null) {
            ColLevel colLevel = ColLevel.buildLevel(this.metaNames);
            List<ColLevel> children = colLevel.getChildren();
            for (ColLevel child : children) {
                AbstractReportColumn build = build(child);
                columns.add(build);
            }
            list.addAll(columns);
        }
        return list;
    }

    /**
     * Recursively turns a header node into a column. A node without children becomes a leaf whose
     * field key is its full joined key, matching a DataSet field name. A node with children
     * becomes a group holding its children's columns in order.
     */
    private AbstractReportColumn build(ColLevel colLevel) {
        if (CollectionUtils.isEmpty(colLevel.getChildren())) {
            return addReportColumn(colLevel.getLongName(), colLevel.getName());
        } else {
            ReportColumnGroup reportColumnGroup = addReportColumnGroup(colLevel.getLongName(), colLevel.getName());
            for (ColLevel child : colLevel.getChildren()) {
                AbstractReportColumn build = build(child);
                reportColumnGroup.getChildren().add(build);
            }
            return reportColumnGroup;
        }

    }

    /**
     * Cells are right-aligned but typed as text, and the caption is the node's own part of the
     * key, not the joined key.
     */
    private ReportColumn addReportColumn(String columnKey, String columnCaption) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));
        col.setHideSingleColumnRow(false);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setTextAlign("right");
        col.setStyle(cellStyle);
        col.setFieldType("text");
        return col;
    }

    /**
     * Callers here pass nothing in the varargs, so the group starts empty and build adds the
     * children afterwards.
     */
    private ReportColumnGroup addReportColumnGroup(String groupKey, String groupCaption, AbstractReportColumn... column) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(groupKey);
        group.setCaption(new LocaleString(groupCaption));
        group.setHideSingleColumnRow(false);
        for (AbstractReportColumn abstractReportColumn : column) {
            group.getChildren().add(abstractReportColumn);
        }
        return group;
    }

    /**
     * Name and number pair shared by measures, members, dimensions, items and column keys; for
     * joined column keys, both fields hold "!,!"-separated parts.
     */
    private static class CustomField {
        String name;
        String number;

        public CustomField(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    /**
     * Key for one combination of column values. Equality and hash use only the id, so two keys
     * with equal ids but different names or numbers count as the same map key.
     */
    private static class ColOutputMeta extends CustomField {
        private final String id;

        public ColOutputMeta(String id, String name, String number) {
            super(name, number);
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ColOutputMeta that = (ColOutputMeta) o;
            return id.equals(that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    private static class Measure extends CustomField {

        public Measure(String name, String number) {
            super(name, number);
        }
    }

    private static class Member extends CustomField {

        public Member(String name, String number) {
            super(name, number);
        }
    }

    /**
     * A column dimension with its type and the members chosen for it. ReportBuilder removes
     * dimensions whose member list ends up empty.
     */
    private static class Dimension extends CustomField {
        List<Member> memberList;
        DimensionTypeEnum dimensiontype;

        public Dimension(String name, String number) {
            super(name, number);
        }

        public void setDimensiontype(DimensionTypeEnum dimensiontype) {
            this.dimensiontype = dimensiontype;
        }

        public List<Member> getMemberList() {
            return memberList;
        }

        public void setMemberList(List<Member> memberList) {
            this.memberList = memberList;
        }
    }

    /**
     * One report row. While formulas run, value holds a measure array per column key. After
     * rebuildReportItemList, includeMeasure takes over, with one number per final column key.
     */
    private static class ReportItem extends CustomField {
        String formula;
        String comptype;
        /**
         * Formula results per column key, indexed like measureList; rebuildReportItemList sets
         * this map to null once it has been split.
         */
        Map<ColOutputMeta, BigDecimal[]> value = new HashMap<>(16);
        /**
         * Single measure value per expanded key, meaning column values plus measure, filled by
         * setIncludeMeasure.
         */
        Map<ColOutputMeta, BigDecimal> includeMeasure = new HashMap<>(16);
        /**
         * Finds the expanded key from a column number as it appears in metaNames, so cells can be
         * read without knowing ids.
         */
        Map<String, ColOutputMeta> number2ColOutputMeta = new HashMap<>(16);

        public ReportItem(String name, String number, String formula, String comptype) {
            super(name, number);
            // The formula is normalised by CalculateUtils.format when the item is created, so
            // every formula map built from items holds the formatted text.
            this.formula = CalculateUtils.format(formula);
            this.comptype = comptype;
        }

        public void setValue(ColOutputMeta col, BigDecimal[] formulaReturnValue) {
            this.value.put(col, formulaReturnValue);
        }

        /**
         * Both maps are filled together. Cells are read first by number through
         * number2ColOutputMeta, then by id through includeMeasure.
         */
        public void setIncludeMeasure(ColOutputMeta col, BigDecimal formulaReturnValue) {
            this.includeMeasure.put(col, formulaReturnValue);
            this.number2ColOutputMeta.put(col.number, col);
        }
    }

    /**
     * Loads everything the query needs from the report definition in its constructor. It then
     * supplies the select list, the group-by fields, the filters and the column and row layout. It
     * also holds the state that rebuildReportItemList changes.
     */
    private static class ReportBuilder {
        QFilter[] qFilters;
        List<ReportItem> reportItemList;
        String itemRefDimension;
        String tableNumber;
        DynamicObject group;
        List<Dimension> dimensionList;
        List<Measure> measureList;
        String showOrder;
        /**
         * Guards rebuildReportItemList, which nulls each item's value map and therefore can run
         * only once per builder.
         */
        private boolean isReBuildReportItemList = false;

        /**
         * Order matters here. Measures and row items are checked before use, and the item group
         * and its linked dimension come from the first row. Dimensions are built with the model's
         * period type, and filters are built from all column entries, including those whose
         * dimensions are then dropped for having no members. A missing measure or row definition
         * raises KDBizException.
         */
        public ReportBuilder(Long reportId, FilterInfo filterInfo) {
            DynamicObject reportDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(reportId, "pa_reportdefinition");
            Long analysis_model_id = reportDynamicObject.getLong("analysis_model_id");
            DynamicObject modelDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(analysis_model_id, "pa_analysismodel");
            this.tableNumber = modelDynamicObject.getString("tablenumber");
            // 分析模型必有维度
            Map<DimensionNecessityEnum, String> dimensionNecessityEnumNumberMap =
                    DimensionDyUtil.loopDoDimensionNecessity(modelDynamicObject, p -> p.getString("number"));
            // 列维
            DynamicObjectCollection columnEntryCol = reportDynamicObject.getDynamicObjectCollection("columnentry");
            // 行维
            DynamicObjectCollection rowEntryCol = reportDynamicObject.getDynamicObjectCollection("rowentry");
            // 度量定义
            DynamicObjectCollection measureEntryCol = reportDynamicObject.getDynamicObjectCollection("measureentry");
            if (measureEntryCol == null || measureEntryCol.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("报表定义中缺少度量定义",
                        "FAFReportShowListPlugin_1", "macc-faf-formplugin", new Object[0]));
            }
            // Only the first measure entry is read. It supplies both the measures and the
            // showorder flag that decides whether dimensions or measures lead the column keys.
            MulBasedataDynamicObjectCollection measure = (MulBasedataDynamicObjectCollection) measureEntryCol.get(0).getDynamicObjectCollection("measure");
            this.showOrder = measureEntryCol.get(0).getString("showorder");
            if (rowEntryCol == null || rowEntryCol.size() <= 0) {
                throw new KDBizException(ResManager.loadKDString("报表定义中缺少行维度定义",
                        "FAFReportShowListPlugin_2", "macc-faf-formplugin", new Object[0]));
            }
            this.reportItemList = new ArrayList<>(rowEntryCol.size());
            for (DynamicObject dynamicObject : rowEntryCol) {
                DynamicObject reportItem = dynamicObject.getDynamicObject("reportitem");
                this.reportItemList.add(new ReportItem(
                        reportItem.getString("name"),
                        reportItem.getString("number"),
                        reportItem.getString("formulacom"),
                        reportItem.getString("comptype")));
            }
            // The item group of the first row is used for all rows. Its item type supplies the
            // dimension whose number identifies items in the data table.
            this.group = rowEntryCol.get(0).getDynamicObject("reportitem").getDynamicObject("group");
            Object pkValue = group.getPkValue();
            DynamicObject reportItemType = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_reportitemtype");
            this.itemRefDimension = reportItemType.getDynamicObject("dimension").getString("number");
            this.measureList = measure
                    .stream()
                    .map(p -> new Measure(
                            p.getDynamicObject("fbasedataid").get("name").toString(),
                            p.getDynamicObject("fbasedataid").get("number").toString()))
                    .collect(Collectors.toList());
            // The period dimension's type decides, in buildDimension, whether an unset period is
            // read from the period filter or from the start and end dates.
            DimensionTypeEnum dimensionTypeEnum = DimensionDyUtil.getDimensionTypeCodeFromNess(modelDynamicObject, DimensionNecessityEnum.PERIOD);
            this.dimensionList = buildDimension(columnEntryCol, dimensionNecessityEnumNumberMap, dimensionTypeEnum, filterInfo);
            // Dimensions without members are dropped here, so they appear in neither the select
            // list, the group-by fields nor the column keys.
            dimensionList.removeIf(p -> CollectionUtils.isEmpty(p.getMemberList()));
            this.qFilters = buildFilter(columnEntryCol);
        }

        /**
         * Builds each column dimension's member list from the entry's member id, name and number
         * strings, which hold comma-separated values. The branch taken depends on the dimension
         * type, on whether the dimension is the model's org or period dimension, and on which
         * strings are filled. Combinations that match no branch leave the list empty.
         */
        private List<Dimension> buildDimension(
                DynamicObjectCollection columnEntryCol,
                Map<DimensionNecessityEnum, String> dimensionNecessityEnumNumberMap,
                DimensionTypeEnum dimensionTypeEnum,
                FilterInfo filterInfo) {
            List<Dimension> dimensions = new ArrayList<>(columnEntryCol.size());
            String orgNumber = dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.ORG);
            String periodNumber = dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.PERIOD);
            for (DynamicObject columnEntry : columnEntryCol) {
                DynamicObject dimensionObject = columnEntry.getDynamicObject("dimension");
                String dimNumber = dimensionObject.getString("number");
                String dimName = dimensionObject.getLocaleString("name").toString();
                String memberNumber = columnEntry.getString("membernumber");
                // The encoded name is preferred; the plain name is used when the encoded one is
                // empty.
                String memberName = columnEntry.getString("membernameencode");
                if (StringUtils.isEmpty(memberName)) {
                    memberName = columnEntry.getString("membername");
                }
                String memberId = columnEntry.getString("memberid");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObject.getInt("dimensiontype"));
                Dimension dimension = new Dimension(dimName, dimNumber);
                List<Member> memberList = new ArrayList<>();
                String[] orgAndPeriodNumberArray = new String[]{dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.ORG), dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.PERIOD)};
                // The model's org and period dimensions are handled apart: when the column entry
                // leaves them unset, they take their members from the report filter.
                boolean isNecessityDimension = ArrayUtils.contains(orgAndPeriodNumberArray, dimNumber);
                dimension.setDimensiontype(dimensionType);
                // Ids, names and numbers are split in parallel. For example, ids "1,2", names
                // "A,B" and numbers "a,b" give two members, with name and number parts passed
                // through FAFMemberCodeUtils.decode. Only the ids are trimmed before splitting.
                if (!isNecessityDimension && (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType)) {
                    String[] idSplit = memberId.trim().split(",");
                    String[] nameSplit = memberName.split(",");
                    String[] numberSplit = memberNumber.split(",");
                    // A differing count, such as two ids with one name, stops the report with the
                    // dimension name in the message.
                    if (idSplit.length != nameSplit.length || idSplit.length != numberSplit.length) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "请检查报表定义中列维度（%s）是否有成员名称或编码缺失",
                                "FAFReportShowListPlugin_3", "macc-faf-formplugin", new Object[0]), dimName));
                    }
                    for (int i = 0; i < nameSplit.length; i++) {
                        String name = FAFMemberCodeUtils.decode(nameSplit[i]);
                        String number = FAFMemberCodeUtils.decode(numberSplit[i]);
                        memberList.add(new Member(name, number));
                    }
                } else if (dimensionType == DimensionTypeEnum.OTHER && StringUtils.isNotEmpty(memberName) &&
                        StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber)) {
                    // A free-text dimension configured only by names uses each non-empty name as
                    // both member name and number.
                    String[] nameSplit = memberName.trim().split(",");
                    for (String s : nameSplit) {
                        if (StringUtils.isNotEmpty(s)) {
                            memberList.add(new Member(s, s));
                        }
                    }
                } else if (dimensionType == DimensionTypeEnum.DENUMS && StringUtils.isNotEmpty(memberName) && StringUtils.isNotEmpty(memberNumber)) {
                    // Enumeration members pair names and numbers by position, and a count mismatch
                    // is rejected. Pairs with an empty name are skipped.
                    String[] nameSplit = memberName.split(",");
                    String[] numberSplit = memberNumber.split(",");
                    if (numberSplit.length != nameSplit.length) {
                        throw new KDBizException("报表定义列维中枚举值出错，请联系管理员");
                    }
                    for (int i = 0; i < nameSplit.length; i++) {
                        if (StringUtils.isNotEmpty(nameSplit[i])) {
                            memberList.add(new Member(nameSplit[i], numberSplit[i]));
                        }
                    }
                } else if (isNecessityDimension && StringUtils.isEmpty(memberName) &&
                        StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber)) {
                    // Reached only for org or period dimensions with nothing configured. A period
                    // of date type adds a single member named "start~end" whose number is the
                    // dimension number, and does so only when both dates are set.
                    Object memberDynamicObject = null;
                    if (orgNumber.equals(dimNumber)) {
                        memberDynamicObject = filterInfo.getFilterItem("org").getValue();
                    } else if (periodNumber.equals(dimNumber)) {
                        if (dimensionTypeEnum == DimensionTypeEnum.DATABASE
                                || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA
                                || dimensionTypeEnum == DimensionTypeEnum.PERIOD) {
                            memberDynamicObject = filterInfo.getFilterItem("period").getValue();
                        } else if (dimensionTypeEnum == DimensionTypeEnum.DATE) {
                            Date startDate = (Date) filterInfo.getFilterItem("startdate").getValue();
                            Date endDate = (Date) filterInfo.getFilterItem("enddate").getValue();
                            if (startDate != null && endDate != null) {
                                String name = IDataDateUtil.dateToString(startDate) + "~" + IDataDateUtil.dateToString(endDate);
                                memberList.add(new Member(name, dimNumber));
                            }
                        }
                    }
                    // A filter holding several values yields a collection, and one holding a
                    // single value yields one object. Any other value, including null, adds no
                    // member.
                    if (memberDynamicObject instanceof DynamicObjectCollection) {
                        for (DynamicObject dynamicObject : (DynamicObjectCollection) memberDynamicObject) {
                            long id = dynamicObject.getLong("id");
                            String number = dynamicObject.getString("number");
                            String name = dynamicObject.getString("name");
                            if (number == null) {
                                number = String.valueOf(id);
                            }
                            if (name == null) {
                                name = number;
                            }
                            memberList.add(new Member(name, number));
                        }
                    } else if (memberDynamicObject instanceof DynamicObject) {
                        long id = ((DynamicObject) memberDynamicObject).getLong("id");
                        String number = ((DynamicObject) memberDynamicObject).getString("number");
                        String name = ((DynamicObject) memberDynamicObject).getString("name");
                        // A missing number falls back to the id text and a missing name to the
                        // number, the same fallbacks query uses when it reads rows.
                        if (number == null) {
                            number = String.valueOf(id);
                        }
                        if (name == null) {
                            name = number;
                        }
                        memberList.add(new Member(name, number));
                    }
                }
                dimension.setMemberList(memberList);
                dimensions.add(dimension);
            }
            return dimensions;
        }

        /**
         * Starts from del = 0 and adds at most one condition per column entry. Member ids give an
         * "in" on the dimension with those ids; names alone give an "in" on the names. Entries
         * with numbers but no ids, and empty entries, add nothing. Each id part must parse as a
         * long, so a blank or non-numeric part throws NumberFormatException.
         */
        private QFilter[] buildFilter(@NotNull DynamicObjectCollection columnEntryCol) {
            QFilter resultFilter = new QFilter("del", "=", 0);
            for (DynamicObject columnEntry : columnEntryCol) {
                DynamicObject dimension = columnEntry.getDynamicObject("dimension");
                String dimNumber = dimension.getString("number");
                String memberNumber = columnEntry.getString("membernumber");
                String memberName = columnEntry.getString("membernameencode");
                if (StringUtils.isEmpty(memberName)) {
                    memberName = columnEntry.getString("membername");
                }
                String memberId = columnEntry.getString("memberid");
                if (StringUtils.isNotEmpty(memberId)) {
                    String[] split = memberId.split(",");
                    Set<Long> ids = new HashSet<>(split.length);
                    for (String idStr : split) {
                        ids.add(Long.parseLong(idStr));
                    }
                    resultFilter.and(new QFilter(dimNumber, "in", ids));
                    continue;
                }
                if (StringUtils.isNotEmpty(memberName) &&
                        StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber)) {
                    String[] split = memberName.split(",");
                    resultFilter.and(new QFilter(dimNumber, "in", split));
                }
            }
            return resultFilter.toArray();
        }


        /**
         * Selects the item reference's number aliased to the item dimension number, then each
         * measure, then per dimension either the raw field or its name, number and id aliases. For
         * example, item dimension item, measure amt, base data dimension org and other-type
         * dimension src give "item.number as item,amt,org.name as org_name,org.number as
         * org_number,org.id as org_id,src".
         */
        public String getSelectSql() {
            List<String> selectList = new ArrayList<>(16);
            selectList.add(String.format("%s.number as %s", itemRefDimension, itemRefDimension));
            for (CustomField field : measureList) {
                String number = field.number;
                selectList.add(number);
            }
            // Date dimensions are selected as raw fields here but are left out of getGroupByField,
            // so measures are summed across all dates of the range.
            DimensionTypeEnum[] onlyNumberType = new DimensionTypeEnum[]{DimensionTypeEnum.OTHER, DimensionTypeEnum.DENUMS, DimensionTypeEnum.DATE};
            for (Dimension field : dimensionList) {
                String number = field.number;
                if (ArrayUtils.contains(onlyNumberType, field.dimensiontype)) {
                    selectList.add(number);
                    continue;
                }
                selectList.add(String.format("%s.name as %s_name,%s.number as %s_number,%s.id as %s_id", number, number, number, number, number, number));
            }
            return StringUtils.join(selectList, ",");
        }

        /**
         * Column keys are the cartesian product of every dimension's members, combined with the
         * measures. showOrder "1" puts members first, and any other value puts measures first.
         * With members a and b and measure amt, showOrder "1" gives "a!,!amt" and "b!,!amt";
         * otherwise the keys are "amt!,!a" and "amt!,!b".
         */
        public List<CustomField> buildMetaName() {
            List<List<CustomField>> dimensionCollect = dimensionList
                    .stream()
                    .map(p -> p.getMemberList().stream().map(x -> (CustomField) x).collect(Collectors.toList()))
                    .collect(Collectors.toList());
            List<CustomField> dimensionDescartes = descartes(dimensionCollect.toArray(new List[0]));
            List<CustomField> measureCollect = measureList.stream().map(p -> ((CustomField) p)).collect(Collectors.toList());
            List<CustomField> meta;
            if ("1".equals(showOrder)){
                meta = descartes(dimensionDescartes, measureCollect);
            }else {
                meta = descartes(measureCollect,dimensionDescartes);
            }
            return meta;
        }

        /**
         * Combines lists from left to right. Any list met while the result is still empty is taken
         * as it is, and each later list multiplies the result, joining names and numbers with
         * "!,!". An empty list after a non-empty result empties the whole product, and a call with
         * no lists returns an empty list.
         */
        private List<CustomField> descartes(List<CustomField>... lists) {
            List<CustomField> tempList = new ArrayList<>();
            for (List<CustomField> list : lists) {
                if (tempList.isEmpty()) {
                    tempList = list;
                } else {
                    tempList = tempList
                            .stream()
                            .flatMap(t -> list.stream().map(t2 -> new CustomField(t.name + "!,!" + t2.name, t.number + "!,!" + t2.number)))
                            .collect(Collectors.toList());
                }
            }
            return tempList;
        }

        /**
         * Group-by names must match the aliases of getSelectSql. Base data, assistant data and
         * period dimensions group by their _id, _name and _number aliases, while other and enum
         * dimensions group by the raw field. Date dimensions are left out.
         */
        public List<String> getGroupByField() {
            List<String> selectList = new ArrayList<>();
            selectList.add(itemRefDimension);
            for (Dimension field : dimensionList) {
                String number = field.number;
                DimensionTypeEnum[] onlyNumberType = new DimensionTypeEnum[]{DimensionTypeEnum.OTHER, DimensionTypeEnum.DENUMS};
                DimensionTypeEnum[] dataBaseNumberType = new DimensionTypeEnum[]{DimensionTypeEnum.DATABASE, DimensionTypeEnum.ASSISTANTDATA, DimensionTypeEnum.PERIOD};
                if (ArrayUtils.contains(onlyNumberType, field.dimensiontype)) {
                    selectList.add(number);
                    continue;
                }
                if (ArrayUtils.contains(dataBaseNumberType, field.dimensiontype)) {
                    selectList.add(String.format("%s_id", number));
                    selectList.add(String.format("%s_name", number));
                    selectList.add(String.format("%s_number", number));
                }
            }
            return selectList;
        }

        public QFilter[] getqFilters() {
            return qFilters;
        }

        public void setqFilters(QFilter[] qFilters) {
            this.qFilters = qFilters;
        }

        public String getTableNumber() {
            return tableNumber;
        }

        public List<ReportItem> getReportItemList() {
            return reportItemList;
        }

        public List<Dimension> getDimensionList() {
            return dimensionList;
        }

        public List<Measure> getMeasureList() {
            return measureList;
        }

        /**
         * Splits each column key's measure array into one value per measure, using the same joined
         * key format as buildMetaName. With key number "a", measure amt and showOrder "1", the
         * value goes under "a!,!amt". Null or empty arrays and null entries are skipped, so those
         * cells stay empty.
         */
        private void rebuildReportItemList(List<ReportItem> reportItemList) {
            for (ReportItem reportItem : reportItemList) {
                Map<ColOutputMeta, BigDecimal[]> outputMetaMap = reportItem.value;
                for (Map.Entry<ColOutputMeta, BigDecimal[]> next : outputMetaMap.entrySet()) {
                    ColOutputMeta key = next.getKey();
                    BigDecimal[] metaValue = next.getValue();
                    if (metaValue == null || metaValue.length <= 0) continue;
                    for (int i = 0; i < measureList.size(); i++) {
                        if (metaValue.length > i && metaValue[i] != null) {
                            String number = measureList.get(i).number;
                            String id = number;
                            String name = measureList.get(i).name;
                            // With showOrder "1" the new id is built from the column number rather
                            // than the column id. Cells are later found by number, and the id
                            // serves only as the map key.
                            if ("1".equals(this.showOrder)) {
                                number = key.number + "!,!" + number;
                                name = key.name + "!,!" + name;
                                id = key.number + "!,!" + id;
                            } else {
                                number = number + "!,!" + key.number;
                                name = name + "!,!" + key.name;
                                id = id + "!,!" + key.id;
                            }
                            ColOutputMeta colOutputMeta = new ColOutputMeta(id, name, number);
                            reportItem.setIncludeMeasure(colOutputMeta, metaValue[i]);
                        }
                    }
                }
                isReBuildReportItemList = true;
                // The per-column arrays are no longer needed. A second run would meet this null
                // map, so buildReportItemMetaValue calls the rebuild only while the flag is false.
                reportItem.value = null;
            }
        }

        /**
         * Produces one Object array per report item, in list order, with one cell per column key
         * in metaNames order. A key the item has no value for gives null.
         */
        public List<Object[]> buildReportItemMetaValue(List<ReportItem> reportItemList, List<CustomField> metaNames) {
            if (!isReBuildReportItemList) {
                rebuildReportItemList(reportItemList);
            }
            List<Object[]> report = new ArrayList<>(reportItemList.size());
            for (ReportItem reportItem : reportItemList) {
                Map<ColOutputMeta, BigDecimal> includeMeasure = reportItem.includeMeasure;
                Object[] row = new Object[metaNames.size()];
                for (int i = 0; i < metaNames.size(); i++) {
                    // Two-step lookup: the column number finds the item's expanded key, and that
                    // key, compared by id, finds the value.
                    BigDecimal bigDecimal = includeMeasure.get(reportItem.number2ColOutputMeta.get(metaNames.get(i).number));
                    row[i] = bigDecimal;
                }
                report.add(row);
            }
            return report;
        }
    }

    /**
     * Node of the column header tree. name is this level's caption part, longName is the full
     * joined key up to this level, and parentName is the joined key of the level above.
     */
    public static class ColLevel {
        private final String name;
        private final String longName;
        private final String parentName;
        private final List<ColLevel> children = new ArrayList<>(16);

        public ColLevel(String name, String parentName, String longName) {
            this.name = name;
            this.parentName = parentName;
            this.longName = longName;
        }

        /**
         * Equality uses name and longName, so the contains check in buildLevel drops a header part
         * that an earlier column key already produced.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ColLevel colLevel = (ColLevel) o;
            return name.equals(colLevel.name) && longName.equals(colLevel.longName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, longName);
        }

        /**
         * Attaches each node whose parent key equals this node's longName. Any other node is
         * passed down to each child whose longName is a prefix of it. Because buildLevel sorts by
         * longName, a parent is already attached when its children arrive.
         */
        private void buildChildren(List<ColLevel> colLevels) {
            for (ColLevel colLevel : colLevels) {
                if (colLevel.parentName.equals(this.longName)) {
                    this.children.add(colLevel);
                    continue;
                }
                for (ColLevel child : this.children) {
                    if (colLevel.longName.startsWith(child.longName)) {
                        child.buildChildren(Collections.singletonList(colLevel));
                    }
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getLongName() {
            return longName;
        }

        public List<ColLevel> getChildren() {
            return children;
        }

        /**
         * Splits each joined key from its last separator back to its first part, creating one node
         * per level. Number "a!,!amt" with name "A!,!Amt" yields node Amt with parent "a" and
         * longName "a!,!amt", then top node A with longName "a" and an empty parent. Duplicates
         * are skipped, nodes are sorted, and an unnamed root with empty longName collects the top
         * nodes.
         */
        public static ColLevel buildLevel(List<CustomField> fieldList) {
            List<ColLevel> list = new ArrayList<>(16);
            for (CustomField field : fieldList) {
                String longName = field.number;
                String localName = field.name;
                int index;
                while ((index = longName.lastIndexOf("!,!")) > -1) {
                    int localNameIndex = localName.lastIndexOf("!,!");
                    String name = localName.substring(localNameIndex + 3);
                    localName = localName.substring(0, localNameIndex);
                    String levelLongName = longName;
                    longName = longName.substring(0, index);
                    ColLevel colLevel = new ColLevel(name, longName, levelLongName);
                    if (!list.contains(colLevel)) {
                        list.add(colLevel);
                    }
                }
                if (!"".equals(longName)) {
                    ColLevel colLevel = new ColLevel(localName, "", longName);
                    if (!list.contains(colLevel)) {
                        list.add(colLevel);
                    }
                }
            }
            // Sorting by longName places each key before every key that extends it, which
            // buildChildren depends on.
            list.sort(Comparator.comparing(a -> a.longName));
            ColLevel colLevel = new ColLevel("", "", "");
            colLevel.buildChildren(list);
            return colLevel;
        }
    }

    /**
     * Evaluates every formula in the map against one column's item values and returns each item
     * number with its result, in map order. Referenced items are the first group of each
     * ELEMENT_PATTERN match, and a null measure or a missing item is set to zero in a copy. If any
     * referenced item has a real value for any measure, the zero-filled copy is evaluated;
     * otherwise calculate gets the original map unchanged.
     */
    private List<Tuple2<String, List<BigDecimal>>> getCalculateValue(Map<String, String> reportItem0Map, HashMap<String, BigDecimal[]> v, int measureListLength) {
        List<Tuple2<String, List<BigDecimal>>> calculateValue = new ArrayList<>(reportItem0Map.size());
        reportItem0Map.forEach((numb, formula) -> {
            Matcher m = CalculateUtils.ELEMENT_PATTERN.matcher(formula);
            // The deep copy lets nulls become zero without altering v, which the caller reuses for
            // other formulas. If serialization fails, the copy is null and v is used instead.
            Map<String, BigDecimal[]> temp = clone(v);
            // One flag per measure: true once any referenced item has a value there, false when
            // only nulls or missing items were seen, and null when untouched. With two measures, X
            // = [5, null] and Y missing give [true, false].
            Boolean[] formulaValueExist = new Boolean[measureListLength];
            if (temp != null) {
                while (m.find()) {
                    String calcFormulaElement = m.group(1);
                    BigDecimal[] bigDecimals = v.get(calcFormulaElement);
                    if (bigDecimals != null) {
                        for (int i = 0; i < bigDecimals.length; i++) {
                            BigDecimal bigDecimal = bigDecimals[i];
                            if (bigDecimal == null) {
                                temp.get(calcFormulaElement)[i] = BigDecimal.ZERO;
                                if (formulaValueExist[i] == null) {
                                    formulaValueExist[i] = false;
                                }
                            } else {
                                formulaValueExist[i] = true;
                            }
                        }
                    } else {
                        // A referenced item absent from v is added to the copy as an all-zero
                        // array of the measure count.
                        BigDecimal[] newDecimalsArr = new BigDecimal[measureListLength];
                        Arrays.fill(newDecimalsArr, BigDecimal.ZERO);
                        temp.put(calcFormulaElement, newDecimalsArr);
                        for (int i = 0; i < formulaValueExist.length; i++) {
                            if (formulaValueExist[i] == null) {
                                formulaValueExist[i] = false;
                            }
                        }
                    }
                }
            }
            // Untouched flags count as false, and all flags are combined with OR. In the example
            // above the result is true, so the zero-filled copy is evaluated.
            Boolean aBoolean = Arrays.stream(formulaValueExist).map(a -> {
                if (a == null) {
                    a = false;
                }
                return a;
            }).reduce((a, b) -> (a || b)).orElse(false);
            // When every referenced value is missing, calculate receives the original map with its
            // nulls and gaps, so it alone decides the result for that column.
            CalculateUtils<BigDecimal> bigDecimalCalculateUtils = new CalculateUtils<>(aBoolean && temp != null ? temp : v, measureListLength);
            calculateValue.add(new Tuple2<>(numb, bigDecimalCalculateUtils.calculate(formula)));
        });
        return calculateValue;
    }

    /**
     * Deep copy through Java serialization into an in-memory byte buffer and back, so the object
     * and everything it references must be serializable. Any exception is logged and gives null.
     */
    public <T extends Serializable> T clone(T obj) {
        T cloneObj = null;
        try {
            // Write ObjectOutputStream
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream obs = new ObjectOutputStream(out);
            obs.writeObject(obj);
            obs.close();

            // Read ObjectInputStream
            ByteArrayInputStream ios = new ByteArrayInputStream(out.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(ios);
            // Read object
            cloneObj = (T) ois.readObject();
            ois.close();
        } catch (Exception e) {
            logger.error("data copy error");
        }
        return cloneObj;
    }
}
