/*
 * Turns the parameters passed to a data-review report into filter values, and shapes the summary
 * and detail rows shown in its tree list. When the form is created it builds the period filter and
 * applies any custom parameters sent by `openF7`; those parameters decide whether the report loads
 * its default scheme and whether it searches automatically. Before display, `processRowData` fills
 * the system and model names into summary rows and clears the dimension and status cells of detail
 * rows. Clicking a detail row's status cell opens the source bill, the adjustment data or the
 * processing view, depending on that status.
 */
package kd.macc.faf.datareview;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.macc.faf.FAFDataAdjustFormPlugin;
import kd.macc.faf.FAFReportDynFieldClass;
import kd.macc.faf.dto.SourceToModelTableMappingDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.FAFTableDataHelper;

public class FAFDataReview2Plugin extends FAFDataReviewPlugin implements HyperLinkClickListener {

    /**
     * The default period-type control is built before `init`, which may rebuild it for the cached
     * dimension type; the base class handling runs only after the custom parameters have been
     * applied to the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        buildPeriod(DimensionTypeEnum.PERIOD);
        init();
        super.afterCreateNewData(e);
    }

    /**
     * Clicks on hyperlink cells of the report list `reportlistap` are routed to `hyperLinkClick`
     * below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IReportView view = this.getView();
        ReportList reportList = (ReportList) view.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // Excel export is cancelled whenever the inherited `checkModelTable` check fails; all
        // other operations pass through unchanged.
        if ("exportexcel".equals(keyName) && !this.checkModelTable()) {
            args.setCancel(true);
        }
    }

    /**
     * Summary rows (collectstatus "1") get the names of the selected analysis system and model.
     * All other rows lose their period, organization and account names and numbers, and may lose
     * their status text, based on each row's source bill type.
     */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        Tuple2<String, String> sysNameAndModelName = getSysNameAndModelName();
        Long analysisModelId = (Long) getModel().getValue("analysis_model_id");
        // Only detail rows whose status is "0" need a source lookup, so only their ids are sent to
        // the mapping query; when there are none, the lookup is skipped and the map stays empty.
        List<Long> ids = rowData.stream().filter(p -> "0".equals(p.getString("collectstatus")) && "0".equals(p.getString("datastatus"))).map(p -> p.getLong("id")).collect(Collectors.toList());
        Map<Long, String> idMapSourceNumber = Collections.emptyMap();
        if (!ids.isEmpty()) {
            List<SourceToModelTableMappingDTO> sourceToModelTableMappingDTOS = FAFTableDataHelper.transformQuerySourceModelTable(analysisModelId, false, ids.toArray(new Long[0]));
            // Mappings without a source number are dropped; `Collectors.toMap` needs each model
            // table id to appear once and throws `IllegalStateException` on a repeated id.
            idMapSourceNumber = sourceToModelTableMappingDTOS.stream().filter(d -> d.getSourceNumber() != null).collect(Collectors.toMap(SourceToModelTableMappingDTO::getModelTableId, SourceToModelTableMappingDTO::getSourceNumber));
        }
        Map<Long, String> finalIdMapSourceNumber = idMapSourceNumber;
        rowData.forEach(p -> {
            if ("1".equals(p.getString("collectstatus"))) {
                p.set("report_analysis", sysNameAndModelName.t1);
                p.set("report_analysis_model", sysNameAndModelName.t2);
                p.set("datastatus", "");
                return;
            }
            // Detail rows show no period, organization or account names or numbers.
            p.set("report_period_name", null);
            p.set("report_org_name", null);
            p.set("report_account_name", null);

            p.set("report_period_number", null);
            p.set("report_org_number", null);
            p.set("report_account_number", null);
            String sourceDataNumber = finalIdMapSourceNumber.get(p.getLong("id"));
            // The status text is cleared for rows sourced from `gl_balance`, and for status "0"
            // rows with no usable source number. For example, a row with status "0" and no mapping
            // entry gets an empty string, while a status "3" row with no entry keeps its "3".
            if ("gl_balance".equals(sourceDataNumber) || ((StringUtils.isEmpty(sourceDataNumber) || "0".equals(sourceDataNumber)) && "0".equals(p.get("datastatus")))) {
                p.set("datastatus", "");
            }
        });
    }

    /**
     * Acts only on the `datastatus` column of detail rows (collectstatus "0"); clicks on any other
     * cell, or on summary rows, are ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        String collectStatus = rowData.getString("collectstatus");
        if ("datastatus".equals(fieldName) && "0".equals(collectStatus)) {
            IDataModel model = this.getModel();
            Tuple2<String, String> sysNameAndModelName = getSysNameAndModelName();

            Long id = rowData.getLong("id");
            Long analysisModelId = (Long) model.getValue("analysis_model_id");

            // 0：打开源单据；3、-3：打开调整数据；其他：打开处理过程
            String dataStatus = rowData.getString("datastatus");
            Set<String> adSet = new HashSet<>(Arrays.asList("3", "-3"));
            if ("0".equals(dataStatus)) {
                SourceToModelTableMappingDTO sourceToModelTableMappingDTO = FAFTableDataHelper.queryOneSourceToModelTableMapping(analysisModelId, id);
                // Without a source bill form number there is nothing to open, so a tip is shown
                // instead of a bill view.
                if (StringUtils.isNotEmpty(sourceToModelTableMappingDTO.getSourceNumber())) {
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setPkId(sourceToModelTableMappingDTO.getEntityPrimaryKey());
                    formShowParameter.setFormId(sourceToModelTableMappingDTO.getSourceNumber());
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("源数据不存在。", "FAFDataReview2Plugin_1", "macc-faf-formplugin"));
                }
            } else if (adSet.contains(dataStatus)) {
                FAFDataAdjustFormPlugin.openF7(
                        this,
                        analysisModelId,
                        id
                );
            } else {
                // The processing view receives the report's current show-number setting, so it
                // follows the same number display as this report.
                boolean showNumber = (Boolean) model.getValue("shownumber");
                ProcessViewReportFormPlugin.openF7(
                        this,
                        analysisModelId,
                        id,
                        sysNameAndModelName.t1,
                        sysNameAndModelName.t2,
                        showNumber
                );
            }
        }
    }

    /**
     * The `showdata` and `shownumber` values are read before the base check and added back
     * afterwards. This way the query still carries both items, whatever the base check does to the
     * filter, and the list plugin can read them when it builds rows.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterItemInfo filterItem = queryParam.getFilter().getFilterItem("showdata");
        FilterItemInfo shownumber = queryParam.getFilter().getFilterItem("shownumber");
        Object value = filterItem.getValue();
        Object shownumberValue = shownumber.getValue();
        boolean returnvalue = super.verifyQuery(queryParam);
        queryParam.getFilter().addFilterItem("showdata", value);
        queryParam.getFilter().addFilterItem("shownumber", shownumberValue);
        return returnvalue;
    }

    /**
     * Expands on `report_collectstatus`, the column the list plugin fills with its summary/detail
     * label and places right before its `pid`/`rowid`/`isgroupnode` tree columns.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
        event.setTreeExpandColId("report_collectstatus");
    }

    /**
     * Both `analysis_system` and `analysis_model` must already hold a value, because `getString`
     * is called on each without a null check.
     */
    public Tuple2<String, String> getSysNameAndModelName() {
        IDataModel model = this.getModel();
        DynamicObject analysisSystem = (DynamicObject) model.getValue("analysis_system");
        DynamicObject analysisModel = (DynamicObject) model.getValue("analysis_model");
        String sysName = analysisSystem.getString("name");
        String analysisModelName = analysisModel.getString("name");
        return new Tuple2<>(sysName, analysisModelName);
    }

    /**
     * Opens the `pa_data_review2` report in a new main tab. The custom parameters passed here are
     * read back by `init` on the opened form, and the `FROM_F7` marker switches that form to
     * search without its default scheme. A non-null title replaces the default caption;
     * `showNumber` is always passed as false.
     */
    public static void openF7(AbstractFormPlugin plugin, String title, Object systemId, Object analysisModelId, Collection<Long> orgIds, Object periodId) {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("pa_data_review2");
        rsp.setCustomParam("analysis_system", systemId);
        rsp.setCustomParam("analysis_model", analysisModelId);
        rsp.setCustomParam("period", periodId);
        rsp.setCustomParam("FROM_F7", 1);
        rsp.setCustomParam("org", orgIds);
        rsp.setCustomParam("showNumber", false);
        rsp.setCaption(ResManager.loadKDString("数据查询", "FAFDataReview2Plugin_0", "macc-faf-formplugin"));
        if (title != null) {
            rsp.setCaption(title);
        }
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(rsp);
    }

    /**
     * Copies the opener's custom parameters into the filter model. Auto-search is switched on only
     * by the `FROM_F7` marker, and is then switched off again unless the system, model and period
     * are all present.
     */
    public void init() {
        IDataModel model = this.getModel();
        ReportShowParameter rsp = (ReportShowParameter) this.getView().getFormShowParameter();
        Object systemId = rsp.getCustomParam("analysis_system");
        Object analysisModelId = rsp.getCustomParam("analysis_model");
        if (rsp.getCustomParams().containsKey("FROM_F7")) {
            this.setNotLoadDefaultScheme(true);
            this.setAutoSearch(true);
        }
        Object showNumber = rsp.getCustomParam("showNumber");
        if (showNumber instanceof Boolean && (Boolean) showNumber) {
            model.setValue("shownumber", true);
        }
        if (systemId != null) {
            model.setValue("analysis_system", systemId);
        }
        if (analysisModelId != null) {
            // The model's init state is left for this single assignment and then re-entered, so
            // the analysis model, unlike the other values set here, is not applied in init mode.
            model.endInit();
            model.setValue("analysis_model", analysisModelId);
            model.beginInit();
        }
        FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = null;
        Object periodId = rsp.getCustomParam("period");
        if (periodId != null) {
            // The period value is applied only when the cached dimension type is one of the four
            // listed; for any other type, `abstractPeriod` stays null and auto-search is disabled
            // below.
            String currentDimensionType = this.getPageCache().get("CurrentDimensionTypeCache");
            DimensionTypeEnum code = DimensionTypeEnum.getCode(currentDimensionType);
            if (code == DimensionTypeEnum.DATABASE
                    || DimensionTypeEnum.PERIOD == code
                    || code == DimensionTypeEnum.DATE
                    || code == DimensionTypeEnum.ASSISTANTDATA) {
                abstractPeriod = this.buildPeriod(code);
                abstractPeriod.setValue(periodId);
            }
        }
        // For example, a call carrying a system, a model and a period still does not search
        // automatically if the period filter is not marked as required.
        if (systemId == null
                || analysisModelId == null
                || abstractPeriod == null
                || !abstractPeriod.isMustInput()
                || abstractPeriod.getValue() == null) {
            this.setAutoSearch(false);
        }
        Object orgIds = rsp.getCustomParam("org");
        // Organization ids are applied only when they arrive as a `JSONArray`. The filter panel is
        // refreshed so that the multi-value selection is shown.
        if (orgIds instanceof JSONArray) {
            Object[] orgIdArray = ((JSONArray) orgIds).toArray(new Object[0]);
            model.setValue("org", orgIdArray);
            this.getView().updateView("reportfilterap");
        }
    }
}
