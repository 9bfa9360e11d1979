/*
 * Builds a report's columns from an analysis model's dimension and measure entries and queries the
 * model's data entity for those columns. query loads the model from the "modelId" custom
 * parameter, resolves the entity number, stores the built columns in the instance field, joins
 * their field keys into the select list and applies the filter's QFilters. getColumns later
 * appends those stored columns, so it depends on query having run first on the same instance. The
 * column order is a hidden id column, then dimensions in entry order, then measures.
 */
package kd.macc.faf.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.FAFIndexBusinessHelper;

/**
 * Model query report list data plugin.
 */
public class FAFModelQueryRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Passed as the algo key of the data set query, so the query is tagged with this class name.
     */
    private static final String ALGO_KEY = FAFModelQueryRptListPlugin.class.getName();
    /**
     * Set by query and read by getColumns; it stays null until query has run on this instance.
     */
    private List<ReportColumn> columns;

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.entity.report.AbstractReportListDataPlugin#query(kd.bos.entity.
     * report.ReportQueryParam, java.lang.Object)
     */
    @Override
    public DataSet query(final ReportQueryParam queryParam, final Object selectedObj) throws Throwable {
        final Map<String, Object> paramMap = queryParam.getCustomParam();
        // The modelId value is put into the custom parameters by
        // FAFModelQueryRptPlugin.verifyQuery before the query runs.
        DynamicObject dyObjectModel = BusinessDataServiceHelper.loadSingleFromCache(paramMap.get("modelId"),
                "pa_analysismodel");
        String entityName = FAFIndexBusinessHelper.getEntityNumber(dyObjectModel);
        columns = buildColumns(dyObjectModel);
        // The select list follows the column order; for example, columns id, org, account and
        // amount give "id,org,account,amount".
        String selectFields = columns.stream().map(ReportColumn::getFieldKey).collect(Collectors.joining(","));
        final FilterInfo filterInfo = queryParam.getFilter();
        List<QFilter> qFilters = filterInfo.getQFilters();
        // The filters come straight from the report filter info, and no sort order is passed.
        return QueryServiceHelper.queryDataSet(ALGO_KEY, entityName, selectFields,
                qFilters.toArray(new QFilter[0]), null);
    }

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.entity.report.AbstractReportListDataPlugin#getColumns(java.util.List)
     */
    @Override
    public List<AbstractReportColumn> getColumns(final List<AbstractReportColumn> columns) throws Throwable {
        columns.addAll(this.columns);
        return super.getColumns(columns);
    }

    /**
     * Builds one column per dimension entry and one per measure entry, then prepends a hidden id
     * column.
     */
    private List<ReportColumn> buildColumns(DynamicObject dyObjectModel) {
        List<ReportColumn> columns = new ArrayList<>();
        // Add dimension into columns
        DynamicObjectCollection dEntrys = dyObjectModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dEntrys) {
            ReportColumn column = new ReportColumn();
            DynamicObject dimension = entry.getDynamicObject("dimension");
            // An entry with no dimension still adds a column, but without key, caption or field
            // type.
            if (dimension != null) {
                column.setFieldKey(dimension.getString("number"));
                column.setCaption(new LocaleString(dimension.getString("name")));
                String dimensiontype = dimension.getString("dimensiontype");
                if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                    // Base data
                    column.setFieldType("basedata");
                    // A base-data dimension links to the entity named by its dimension source's
                    // number.
                    column.setEntityId(dimension.getDynamicObject("dimensionsource").getString("number"));
                } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                    // Assistant data
                    column.setFieldType("basedata");
                    // Assistant-data dimensions all point at the same assistant data detail
                    // entity.
                    column.setEntityId("bos_assistantdata_detail");
                } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                    // Date field is Date type
                    column.setFieldType("date");
                } else {
                    // Any dimension type not matched above is shown as plain text.
                    column.setFieldType("text");
                }
            }
            columns.add(column);
        }
        // Add measure into columns
        DynamicObjectCollection mEntrys = dyObjectModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : mEntrys) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            String name = measure.getString("name");
            ReportColumn column = new ReportColumn();
            column.setFieldKey(number);
            column.setFieldType("decimal");
            column.setCaption(new LocaleString(name));
            // Measures show zero values instead of blanks and keep four decimal places.
            column.setZeroShow(true);
            column.setScale(4);
            columns.add(column);
        }
        // Add id into define columns
        ReportColumn column = new ReportColumn();
        column.setFieldKey("id"); // pk value
        column.setFieldType("text");
        column.setCaption(new LocaleString("id"));
        column.setHide(true);
        // Inserted at index 0, so the primary key is the first selected field while staying hidden
        // from the user.
        columns.add(0, column);
        return columns;
    }

}
