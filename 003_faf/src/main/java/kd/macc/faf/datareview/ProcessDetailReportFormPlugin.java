/*
 * Drives the process-detail report: verifyQuery turns the custom parameters of the opened report
 * into query filters, processRowData fills in and clears columns on the returned rows, and
 * hyperLinkClick opens the next view from a clicked data-status cell. The static openF7 overloads
 * build the ReportShowParameter that opens this report. They write the same custom-parameter keys
 * that verifyQuery and processRowData read back: "analysis_model", "summaryid", "detailid" or
 * "timestamp", "report_analysis", "report_analysis_model", "isNeedColor" and "shownumber".
 * Renaming a key on one side without the other breaks the query.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.FAFDataAdjustFormPlugin;
import kd.macc.faf.dto.SourceToModelTableMappingDTO;
import kd.macc.faf.helper.FAFTableDataHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 流程详情 BOS报表视图
 * 打开源单
 */
public class ProcessDetailReportFormPlugin extends ProcessViewReportFormPlugin {

    /**
     * Returning false with a tip notification stops the query. The model id is read as a Long,
     * while the summary id is parsed from the parameter's string form.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
        if (analysisModelId == null) {
            view.showTipNotification(
                    ResManager.loadKDString("请先选择分析模型。", "ProcessDetailReportFormPlugin_0", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        long summaryId = Long.parseLong(fsp.getCustomParam("summaryid").toString());
        // A summary id of zero counts as missing, so that report is rejected rather than queried.
        if (summaryId == 0L) {
            view.showTipNotification(
                    ResManager.loadKDString("缺少汇总数据ID。", "ProcessDetailReportFormPlugin_1", "macc-faf-formplugin", new Object[0]));
            return false;
        }

        // Filters are always added in the same order: model, then summary, then at most one of
        // timestamp or detail. Any consumer that reads them by position depends on this order.
        List<QFilter> filterList = new ArrayList<>(3);
        filterList.add(new QFilter("analysis_model", "=", analysisModelId));
        filterList.add(new QFilter("summaryId", "=", summaryId));
        Object detailid = fsp.getCustomParam("detailid");
        Object timestamp = fsp.getCustomParam("timestamp");
        // Timestamp wins over detail id. If both are set, only the timestamp filter is added; if
        // neither is set, only the model and summary filters remain.
        if (timestamp != null) {
            timestamp = Long.parseLong(timestamp.toString());
            filterList.add(new QFilter("timestamp", "=", timestamp));
        } else if (detailid != null) {
            detailid = Long.parseLong(detailid.toString());
            filterList.add(new QFilter("detailid", "=", detailid));
        }
        FilterInfo filterInfo = new FilterInfo();

        Object shownumberValue = this.getView().getFormShowParameter().getCustomParams().get("shownumber");

        // The shownumber value is passed on as a filter item even when it is null, so the query
        // side can decide the default.
        filterInfo.addFilterItem("shownumber", shownumberValue);
        filterInfo.setQFilters(filterList);
        queryParam.setFilter(filterInfo);
        return true;
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String collectstatus = rowData.getString("collectstatus");
        if ("datastatus".equals(fieldName) && "0".equals(collectstatus)) {
            IReportView view = this.getView();
            FormShowParameter fsp = view.getFormShowParameter();
            Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
            Long id = rowData.getLong("id");
            String datastatus = rowData.getString("datastatus");
            Boolean shownumber = (Boolean) fsp.getCustomParam("shownumber");
            Set<String> adSet = new HashSet<>(Arrays.asList("3", "-3"));
            if ("0".equals(datastatus)) {
                // The source mapping is looked up by model id and row id. A missing mapping
                // throws, while a mapping with an empty source number silently opens nothing.
                SourceToModelTableMappingDTO sourceToModelTableMappingDTO = FAFTableDataHelper.queryOneSourceToModelTableMapping(analysisModelId, id);
                if (sourceToModelTableMappingDTO == null) {
                    throw new KDBizException(ResManager.loadKDString("数据来源映射表找不到相关数据", "ProcessDetailReportFormPlugin_2", "macc-faf-formplugin", new Object[0]));
                }
                String sourceNumber = sourceToModelTableMappingDTO.getSourceNumber();
                if (StringUtils.isNotEmpty(sourceNumber)) {
                    // The source bill opens read-only in a new main tab, located by the mapping's
                    // entity primary key and with the source number used as the form id.
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setPkId(sourceToModelTableMappingDTO.getEntityPrimaryKey());
                    formShowParameter.setFormId(sourceToModelTableMappingDTO.getSourceNumber());
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(formShowParameter);
                }
            } else if (adSet.contains(datastatus)) {
                FAFDataAdjustFormPlugin.openF7(this, analysisModelId, id);
            } else {
                // The analysis and model names for the nested view come from the page cache, not
                // from the custom parameters.
                Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
                // 打开源单过程
                ProcessViewReportFormPlugin.openF7(this, analysisModelId, id, view.getPageCache().get("report_analysis"), view.getPageCache().get("report_analysis_model"), isNeedColor, shownumber);
            }
        }
    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String sysName = fsp.getCustomParam("report_analysis").toString();
        String analysismodelName = fsp.getCustomParam("report_analysis_model").toString();
        long summaryId = Long.parseLong(fsp.getCustomParam("summaryid").toString());
        Boolean isNeedColor = (Boolean) fsp.getCustomParam("isNeedColor");
        List<Long> ids = rowData.stream().filter(p -> "0".equals(p.getString("collectstatus")) && "0".equals(p.getString("datastatus"))).map(p -> p.getLong("id")).collect(Collectors.toList());
        Map<Long, String> idMapSourceNumber = Collections.emptyMap();
        if (!ids.isEmpty()) {
            Long analysisModelId = (Long) fsp.getCustomParam("analysis_model");
            //  主键  单据编号
            //id   sourceNumber
            List<SourceToModelTableMappingDTO> sourceToModelTableMappingDTOS = FAFTableDataHelper.transformQuerySourceModelTable(analysisModelId, false, ids.toArray(new Long[0]));
            // Mappings without a source number are dropped, so those ids look up as null further
            // down. Collectors.toMap throws if two mappings share a model table id.
            idMapSourceNumber = sourceToModelTableMappingDTOS.stream().filter(d -> d.getSourceNumber() != null).collect(Collectors.toMap(SourceToModelTableMappingDTO::getModelTableId, SourceToModelTableMappingDTO::getSourceNumber));
        }
        // Copies the map into a local the lambda can capture, since idMapSourceNumber is
        // reassigned above.
        Map<Long, String> finalIdMapSourceNumber = idMapSourceNumber;
        rowData.forEach(p -> {
            //高亮显示汇总数据
            if (isNeedColor && p.getLong("id") == summaryId) {
                // isNeedColor is unboxed here. The one row whose id equals the summary id is
                // marked with colour "1".
                p.set("color", "1");
            }
            if ("1".equals(p.getString("collectstatus"))) {
                // Rows with collectstatus "1" get the system and model names filled in and their
                // datastatus blanked.
                p.set("report_analysis", sysName);
                p.set("report_analysis_model", analysismodelName);
                p.set("datastatus", "");
            } else {
                // Every other row has its report period, org and account names and numbers
                // cleared.
                p.set("report_period_name", null);
                p.set("report_org_name", null);
                p.set("report_account_name", null);
                p.set("report_period_number", null);
                p.set("report_org_number", null);
                p.set("report_account_number", null);
                //1.如果过程追溯的sourceNumber 为来源科目余额，datastatus 应该改成 空
                //2.如果过程追溯 sourceNumber 不存在，但是datastatus 为0，将datastatus 设置为 空
                if ("gl_balance".equals(finalIdMapSourceNumber.get(p.getLong("id"))) ||
                        finalIdMapSourceNumber.get(p.getLong("id")) == null && "0".equals(p.get("datastatus"))) {
                    // Example: a row with datastatus "0" whose id maps to "gl_balance" is blanked,
                    // and so is a row with datastatus "0" that has no mapping. A row with
                    // datastatus "3" and no mapping keeps its "3".
                    p.set("datastatus", "");
                }
            }
        });
    }

    /**
     * 公式字段.打开F7界面
     *
     * @param abstractFormPlugin
     * @param analysisModelId    数据分析模型Id
     * @param summaryId          汇总数据Id
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long summaryId) {
        // The model is loaded from cache, and the call throws if it is absent. Its name and its
        // analysis system's name become the display names. The detail id is null, so the opened
        // report queries by model and summary only.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("模型表中找不到该记录", "ProcessDetailReportFormPlugin_3", "macc-faf-formplugin", new Object[0]));
        }
        String name = dynamicObject.getString("name");
        String sysName = dynamicObject.getString("analysis_system.name");
        openF7(abstractFormPlugin, analysisModelId, summaryId, null, sysName, name);
    }

    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long summaryId, Long detailId, String analysisName, String analysisModelName) {
        // Defaults to highlighting the summary row and to hiding numbers.
        openF7(abstractFormPlugin, analysisModelId, summaryId, detailId, analysisName, analysisModelName, true, false);
    }

    /**
     * 分类字段.打开明细界面
     *
     * @param abstractFormPlugin
     * @param analysisModelId    数据分析模型Id
     * @param summaryId          汇总数据Id
     * @param detailId           明细数据Id
     */
    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long summaryId, Long detailId, String analysisName, String analysisModelName, Boolean isNeedColor, Boolean shownumber) {
        // Sends the detail id under the "detailid" key.
        openF7(abstractFormPlugin, analysisModelId, summaryId, "detailid", detailId, analysisName, analysisModelName, isNeedColor, shownumber);
    }

    public static void openF7(AbstractFormPlugin abstractFormPlugin, @NotNull Long analysisModelId, @NotNull Long summaryId, String param, Long value, String analysisName, String analysisModelName, Boolean isNeedColor, Boolean shownumber) {
        // Only the two keys that verifyQuery reads are accepted; any other key would reach a
        // report that ignores it.
        if (!"detailid".equals(param) && !"timestamp".equals(param)) {
            throw new KDBizException(ResManager.loadKDString("参数不合法", "ProcessDetailReportFormPlugin_4", "macc-faf-formplugin", new Object[0]));
        }
        // 明细数据查询参数
        ReportShowParameter formShowParameter = new ReportShowParameter();
        // 数据分析模型Id
        formShowParameter.getCustomParams().put("analysis_model", analysisModelId);
        // 汇总数据Id
        formShowParameter.getCustomParams().put("summaryid", summaryId);
        // 明细数据Id
        formShowParameter.getCustomParams().put(param, value);

        formShowParameter.getCustomParams().put("report_analysis", analysisName);

        formShowParameter.getCustomParams().put("report_analysis_model", analysisModelName);

        formShowParameter.getCustomParams().put("isNeedColor", isNeedColor);
        formShowParameter.getCustomParams().put("shownumber", shownumber);

        // Opens the report form pa_reviewsource2 in a new main tab carrying all the parameters set
        // above.
        formShowParameter.setFormId("pa_reviewsource2");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        abstractFormPlugin.getView().showForm(formShowParameter);
    }
}
