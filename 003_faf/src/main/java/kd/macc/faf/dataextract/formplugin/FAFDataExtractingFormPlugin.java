/*
 * Runs a data-extraction form: the user picks an analysis system, an analysis model, orgs and a
 * time range (a date range or account or analysis periods), and the "fetchdata" operation starts
 * an extraction run for that selection. The chosen model's necessary time dimension decides the
 * time type, and setTimeFieldAttr uses that time type to show and require the matching time
 * fields. Before a run starts, the form checks the model again, creates a sync task log record and
 * stores its id in the page cache under "syncTaskId". The run then goes either to the work task
 * manager or, when the app's AlgoX parameter is on, to a thread-pool query task. Progress is read
 * back from the distributed cache entry "FAF|" plus that id, which onProgress polls to drive the
 * progress bar, status texts and buttons. The cancel and view-data buttons act on the same stored
 * id and form values.
 */
package kd.macc.faf.dataextract.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.datareview.FAFDataReview2Plugin;
import kd.macc.faf.datasync.FAFLazyAlgoXQueryTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.engine.task.impl.FAFWorkTaskFactory;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFSyncTaskLogHelper;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.helper.SystemParamHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.IDataDateUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

public class FAFDataExtractingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ProgresssListener {

    private final static Log logger = LogFactory.getLog(FAFDataExtractingFormPlugin.class);
    /**
     * Shared with the extraction run: onProgress and getStaticStatus read the "FAF|"+taskId entry
     * from it, and the AlgoX path hands this same instance to its query task.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);
    /**
     * Image shown once a run has reached a final state; changeVIewToInitialSart swaps in gifUrl
     * while a run is in progress.
     */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";
    private static final String FILTER_FLEXPANEL = "filter_flexpanel";
    private static final String COMPLETEFLEXPANEL = "completeflexpanel";
    private static final String BUTTON_CLOSE = "close";
    private static final String BUTTON_VIEWDATA = "viewdata";
    private static final String PARAMETERFLEX = "parameterflex";

    /**
     * Column read from each row of a multi-basedata value (org, accountperiod, analysisperiod) to
     * get the id of the referenced record.
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_DATE_RANGE = "daterange";
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";
    private static final String KEY_ANALYSIS_PERIOD= "analysisperiod";
    private static final String KEY_START_DATE = "range_startdate";
    private static final String KEY_END_DATE = "range_enddate";

    /**
     * Runs after the model is bound, so init sees the initial timetype value when it sets which
     * time fields show.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        init();
    }

    /**
     * Registers the button clicks, the F7 filters and the progress polling; without the progress
     * listener onProgress never runs and the status of a run is never shown.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BUTTON_CLOSE, "cancel", BUTTON_VIEWDATA});
        BasedataEdit anaSystem = this.getControl("analysis_system");
        anaSystem.addBeforeF7SelectListener(this);
        BasedataEdit analysisModel = this.getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        ProgressBar bar  = this.getControl("progressbarap");
        bar.addProgressListener(this);

        // The two period controls are null-checked before use, the other controls are not; the
        // analysisperiod F7 reaches the default branch of beforeF7Select, which adds no filter.
        BasedataEdit accountPeriod = this.getControl("accountperiod");
        if (accountPeriod != null) {
            accountPeriod.addBeforeF7SelectListener(this);
        }

        BasedataEdit analysisPeriod = this.getControl("analysisperiod");
        if (analysisPeriod != null) {
            analysisPeriod.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Handles the close, view-data and cancel buttons; the switch has no branch for any other key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel model = getModel();
        switch (key) {
            // Returns from the result view to the parameter panel and clears the four result
            // texts, so the next run starts with empty counts.
            case BUTTON_CLOSE: {
                this.getView().setVisible(true, PARAMETERFLEX);
                this.getView().setVisible(false, FILTER_FLEXPANEL, COMPLETEFLEXPANEL);
                model.setValue("statusinfo", "");
                model.setValue("executioninfo", "");
                model.setValue("successcout", "");
                model.setValue("failcount", "");
                break;
            }
            case BUTTON_VIEWDATA: {
                this.openPADataReview();
                break;
            }
            // Cancel only has an effect when the cache holds a parsable status; with no status
            // nothing is marked.
            case "cancel": {
                IDataSimpleWorkTaskStatisticStatus staticStatus = this.getStaticStatus();
                if (staticStatus != null) {
                    int[] taskStatisticsPoints = staticStatus.getTaskStatisticsPoints();
                    // Refused when every point is done or the task has ended, e.g. points 5/5 is
                    // refused, while 0/0 with the task not ended goes on to cancel.
                    if ((taskStatisticsPoints[0] == taskStatisticsPoints[1] && taskStatisticsPoints[0] != 0) || staticStatus.isTaskEnd()) {
                        this.getView().showTipNotification(ResManager.loadKDString("取数任务已结束，无法取消。", "FAFDataExtractingFormPlugin_0", "macc-faf-formplugin"));
                        return;
                    }
                    // The task id is the one doFetchData or doAlgoX put in the page cache; the
                    // cancel is only flagged here, and the running task reacts to it.
                    String taskId = this.getPageCache().get("syncTaskId");
                    FAFWorkTaskStatusConsumer.getInstance().markTaskCancel(taskId);
                }
            }
        }

    }

    /**
     * Adds list filters to the F7 lookups, or cancels the lookup when its prerequisites are
     * missing.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        String key = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        switch (key) {
            // Replaces the whole list filter parameter: only models of the chosen system whose
            // tablenumber is not the single-space value, newest first.
            case "analysismodel": {
                Long anaSystemId = (Long)model.getValue("analysis_system_id");
                if (anaSystemId == null || anaSystemId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "macc-faf-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<QFilter> qFilterList = new ArrayList<>(1);
                QFilter filter = new QFilter("analysis_system","=",anaSystemId);
                filter.and(new QFilter("tablenumber","!="," "));
                qFilterList.add(filter);
                ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(qFilterList, "createtime desc"));
                break;
            }
            // Limits the org list to orgs permitted for "pa_dataextracting" in the current app.
            case "org": {
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter orgIdFilter = new QFilter("id", "in", OrgHelper.getPermOrgSet("pa_dataextracting", this.getView().getFormShowParameter().getAppId()));
                listFilterParameter.setFilter(orgIdFilter);
                break;
            }
            // Only periods whose periodtype equals the group of the model's necessary time
            // dimension are offered, so the period type always matches the model.
            case KEY_ACCOUNT_PERIOD: {
                if (!validate()) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long  modelId = (Long)this.getModel().getValue("analysismodel_id");
                DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
                QFilter periodTypeFilter = new QFilter("periodtype","=", periodType);
                listFilterParameter.setFilter(periodTypeFilter);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Keeps timetype and periodbasedata in step with the chosen model, and redraws the time fields
     * when they change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        String key = e.getProperty().getName();
        // A new analysis system makes the chosen model invalid, so the model is cleared and
        // timetype goes back to PERIOD.
        if (StringUtils.equals("analysis_system", key)) {
            model.setValue("analysismodel", null);
            model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
        }
        if (StringUtils.equals("analysismodel", key)) {
            Long modelId = (Long)getModel().getValue("analysismodel_id");
            // With no model, the form falls back to account periods from "bd_period"; this early
            // return skips the setTimeFieldAttr call at the end of the branch.
            if (modelId == null || modelId == 0) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                model.setValue(KEY_PERIOD_BASEDATA, "bd_period");
                return;
            }
            DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            // A dimension type that DimensionTypeEnum does not recognise gives time type OTHER,
            // and this return also skips setTimeFieldAttr.
            if (dimensionTypeEnum == null) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                return;
            }

            // PERIOD, DATABASE and ASSISTANTDATA dimensions all select by period, with
            // periodbasedata set to the dimension's source entity; DATE selects by date range; any
            // other type gives OTHER.
            switch (dimensionTypeEnum) {
                case PERIOD:
                case DATABASE:
                case ASSISTANTDATA:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                    break;
            }

            setTimeFieldAttr();
        }

        if (StringUtils.equals(KEY_TIME_TYPE, key)) {
            setTimeFieldAttr();
        }

    }

    /**
     * Only the Donothing operation with key "fetchdata" starts a run, and only after
     * validateBeforeFetchData passes.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Donothing && "fetchdata".equals(((Donothing)args.getSource()).getOperateKey())) {
            if (!this.validateBeforeFetchData()) {
                return;
            }
            String appId = this.getView().getFormShowParameter().getAppId();
            // The app's AlgoX system parameter decides which of the two run paths is used.
            if (SystemParamHelper.checkAlgoX(appId)) {
                this.fetchDataAlgoX();
            }else {
                this.fetchData();
            }
        }
    }

    /**
     * Checks again, just before the run, that the time settings stored on the form still match the
     * model's current time dimension and that the model can still be used.
     */
    private boolean validateBeforeFetchData() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long modelId = (Long)model.getValue("analysismodel_id");
        String periodBaseData = (String)model.getValue(KEY_PERIOD_BASEDATA);
        DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
        String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
        String dimensionsource = timeDimension.getString("dimension_entry.dimension.dimensionsource");
        String timeType = (String)model.getValue(KEY_TIME_TYPE);
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
        // Passes only for a DATABASE dimension with period time type and a periodbasedata equal to
        // the dimension source, or for a DATE dimension with date time type.
        if ((dimensionTypeEnum == DimensionTypeEnum.DATABASE && timeType.equals(TimeTypeEnum.PERIOD.getCode())
                && periodBaseData != null && periodBaseData.equals(dimensionsource))
                || (dimensionTypeEnum == DimensionTypeEnum.DATE && timeType.equals(TimeTypeEnum.DATE.getCode()))) {

            // The checks run in order and stop at the first failure: deleted model, disabled model
            // ("0"), missing data table entity, then a non-empty version message; only the first
            // two clear the chosen model.
            Object analysisModel = model.getValue("analysismodel");
            if (analysisModel == null) {
                view.showTipNotification(ResManager.loadKDString("所选分析模型已被删除,请重新选择。", "FAFDataExtractingFormPlugin_7", "macc-faf-formplugin"));
                model.setValue("analysismodel", null);
                return false;
            }
            String enable = ((DynamicObject)analysisModel).getString("enable");
            if ("0".equals(enable)) {
                view.showTipNotification(ResManager.loadKDString("所选分析模型已被禁用,请重新选择。", "FAFDataExtractingFormPlugin_8", "macc-faf-formplugin"));
                model.setValue("analysismodel", null);
                return false;
            }
            String tableNumber = FAFAnalysisModelHelper.queryTableNumber(modelId);
            if (!MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber))) {
                view.showTipNotification(ResManager.loadKDString("同步数据前请先创建数据表。", "FAFDataExtractingFormPlugin_18", "macc-faf-formplugin"));
                return false;
            }
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                return false;
            }
            return true;
        } else {
            // When the time dimension no longer matches, the model and all four time fields are
            // cleared, so the user has to choose them again.
            view.showTipNotification(ResManager.loadKDString("所选分析模型的模型必要维度“时间/期间”已被修改，请重新选择。","FAFDataExtractingFormPlugin_2","macc-faf-formplugin"));
            model.setValue("analysismodel", null);
            model.setValue(KEY_START_DATE, null);
            model.setValue(KEY_END_DATE, null);
            model.setValue(KEY_ACCOUNT_PERIOD, null);
            model.setValue(KEY_ANALYSIS_PERIOD, null);
            return false;
        }
    }

    /**
     * Polled by the progress bar. The cache value is handled in this order: "true" (fetch done,
     * summary running), "summarySuccess", a value starting with "error:" or "success:", and then
     * any other non-empty value, which is parsed as a task status.
     */
    @Override
   public void onProgress(ProgressEvent progressEvent) {
       IFormView view = this.getView();
       ProgressBar bar  = this.getControl("progressbarap");
       String taskId = this.getPageCache().get("syncTaskId");
       String cacheStatusStr = cache.get("FAF|" + taskId);
       // The entry is removed after it is read, so later ticks find it empty and change nothing
       // until the run writes a new value; the bar holds at 95.
       if ("true".equals(cacheStatusStr)) {
           cache.remove("FAF|" + taskId);
           progressEvent.setProgress(95);
           this.getModel().setValue("statusinfo", ResManager.loadKDString("取数完成，正在执行数据汇总。", "FAFDataExtractingFormPlugin_3", "macc-faf-formplugin"));
       } else if ("summarySuccess".equals(cacheStatusStr)) {
           progressEvent.setProgress(100);
           changeImage("imageap", staticUrl);
           view.setVisible(true, BUTTON_CLOSE, BUTTON_VIEWDATA);
           view.setEnable(true, "fetch_data");
           this.getModel().setValue("statusinfo", ResManager.loadKDString("取数已完成", "FAFDataExtractingFormPlugin_4", "macc-faf-formplugin"));
           bar.stop();
       } else if (StringUtils.isNotEmpty(cacheStatusStr) && (cacheStatusStr.startsWith("error:") || cacheStatusStr.startsWith("success:"))) {
           changeImage("imageap", "/images/pc/other/zncw_cwgx_200_200.png");
           view.setVisible(true, BUTTON_CLOSE, BUTTON_VIEWDATA);
           view.setEnable(true, "fetch_data");
           if (cacheStatusStr.startsWith("success:")) {
               this.getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数已结束。%s", "FAFDataExtractingFormPlugin_20", "macc-faf-formplugin"), cacheStatusStr.substring(8)));
           } else {
               this.getModel().setValue("statusinfo", String.format(ResManager.loadKDString("取数时发生错误。%s", "FAFDataExtractingFormPlugin_5", "macc-faf-formplugin"), cacheStatusStr));
           }
           bar.stop();
       } else if (StringUtils.isNotEmpty(cacheStatusStr))  {
           IDataSimpleWorkTaskStatisticStatus staticStatus = this.getStaticStatus();
           if (staticStatus != null) {
               double percent = this.getPercent(staticStatus);
               // A negative percent stops polling; exactly 100 is shown as 99 until the task
               // reports its end; otherwise the value is cut to an int, e.g. 37.5 shows as 37.
               if (0 > percent) {
                   bar.stop();
               } else if (percent == 100) {
                   this.getView().setVisible(false, "cancel");
                   progressEvent.setProgress(99);
               }else {
                   if (percent > 0) {
                       this.getView().setVisible(true, "cancel");
                   }
                   progressEvent.setProgress((int)percent);
               }

               // At task end the raw percent replaces the 99 set above, and when the status has
               // unmapped-parameter tips a dialog lists the org and period values that have no
               // mapping.
               if (staticStatus.isTaskEnd()) {
                   changeImage("imageap", staticUrl);
                   progressEvent.setProgress((int)percent);
                   view.setVisible(false, "cancel");
                   view.setVisible(true, BUTTON_CLOSE, BUTTON_VIEWDATA);
                   view.setEnable(true, "fetch_data");
                   bar.stop();
                   if (StringUtils.isNotEmpty(staticStatus.getUnRelationParamTips())) {
                       this.getView().showMessage(ResManager.loadKDString("所选组织和期间找不到映射关系，请先维护再获取数据", "FAFDataExtractingFormPlugin_19", "macc-faf-formplugin"), staticStatus.getUnRelationParamTips(), MessageTypes.Default);
                   }
               }

            }
       }
    }


    /**
     * Hides the result panels, progress bar and cancel button, then sets the time fields for the
     * current timetype.
     */
    private void init() {
       this.getView().setVisible(false, FILTER_FLEXPANEL, COMPLETEFLEXPANEL, "progressbarap", "cancel", "textfield");
       this.setTimeFieldAttr();
    }


    /**
     * Sets which time fields show and must be filled in for the current timetype: each field goes
     * into exactly one of the two sets, and both settings are applied to both sets.
     */
    private void setTimeFieldAttr() {
        IDataModel model = this.getModel();
        Set<String> trueFieldSet = new HashSet<>();
        Set<String> falseFieldSet = new HashSet<>();
        String timeType = (String)model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        switch (timeTypeEnum) {
            case DATE: {
                trueFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            }
            // For period selection the field follows periodbasedata: "bd_period" uses
            // accountperiod and "pa_analysisperiod" uses analysisperiod; any other source hides
            // both period fields.
            case PERIOD: {
                String periodBaseData = (String)model.getValue(KEY_PERIOD_BASEDATA);
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    trueFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                }else if(StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    trueFieldSet.add(KEY_ANALYSIS_PERIOD);
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                }else {
                    falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                    falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                }
                falseFieldSet.add(KEY_DATE_RANGE);
                break;
            }
            default: {
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                break;
            }

        }
        String[] trueFields = trueFieldSet.toArray(new String[0]);
        String[] falseFields = falseFieldSet.toArray(new String[0]);
        this.setFieldMustInput(true, trueFields);
        this.setFieldMustInput(false, falseFields);
        this.setFieldVisible(true, trueFields);
        this.setFieldVisible(false, falseFields);
    }

    /**
     * Each key is looked up as a FieldEdit, so every key passed in must name a field edit on the
     * view.
     */
    private void setFieldMustInput(boolean flag, String... fields) {
        IFormView view = this.getView();
        for (String field : fields) {
            FieldEdit fieldEdit = view.getControl(field);
            fieldEdit.setMustInput(flag);
        }
    }

    private void setFieldVisible(boolean flag, String... fields) {
        IFormView view = this.getView();
        view.setVisible(flag, fields);
    }

    /**
     * Opens the data review for the chosen system, model and orgs. The period argument is the
     * first selected period id for PERIOD or DATABASE dimensions, a start/end date-string pair for
     * DATE, and null for any other type.
     */
    public void openPADataReview() {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) org).stream().map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        Object analysisSystemId = ((DynamicObject) model.getValue("analysis_system")).getPkValue();
        Object analysisModelId = ((DynamicObject) model.getValue("analysismodel")).getPkValue();

        // The dimension type is read from the model itself, not from the timetype field, so the
        // review follows the model's current definition.
        DimensionTypeEnum dimensionTypeFromNess = DimensionDyUtil.getDimensionTypeCodeFromNess((Long) analysisModelId, DimensionNecessityEnum.PERIOD);
        DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension((Long)analysisModelId);
        String dimensionsource = timeDimension.getString("dimension_entry.dimension.dimensionsource");
        Object periodId = null;
        String periodKey = KEY_ACCOUNT_PERIOD;
        if ( (dimensionTypeFromNess == DimensionTypeEnum.PERIOD) || (dimensionTypeFromNess == DimensionTypeEnum.DATABASE)) {
            // When the dimension source is "pa_analysisperiod" the id comes from analysisperiod;
            // otherwise it comes from accountperiod.
            if ("pa_analysisperiod".equals(dimensionsource)) {
                periodKey = KEY_ANALYSIS_PERIOD;
            }
            Object period = model.getValue(periodKey);
            periodId = ((DynamicObject) (((MulBasedataDynamicObjectCollection) period).get(0))).getLong(FBASEDATAID_ID);
        }else if (dimensionTypeFromNess == DimensionTypeEnum.DATE) {
            Date range_startdate = (Date) getModel().getValue(KEY_START_DATE);
            Date range_enddate = (Date) getModel().getValue(KEY_END_DATE);
            periodId = new Tuple2<>(IDataDateUtil.dateToString(range_startdate), IDataDateUtil.dateToString(range_enddate));
        }

        FAFDataReview2Plugin.openF7(this, null, analysisSystemId, analysisModelId, orgSet, periodId);
    }


    /**
     * Checks the analysis system first and then the model, showing one tip for the first missing
     * value.
     */
    public boolean validate() {
        IDataModel model = this.getModel();
        Object analysisSystem = model.getValue("analysis_system");
        Object analysisModel = model.getValue("analysismodel");
        if (analysisSystem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "FAFDataExtractingFormPlugin_1", "macc-faf-formplugin"));
            return false;
        } else if (analysisModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "FAFDataExtractingFormPlugin_6", "macc-faf-formplugin"));
            return false;
        } else {
          return true;
        }
    }

    /**
     * Gathers the chosen orgs, time selection and the model's org and period dimension numbers
     * into the DTO that both run paths use.
     */
    public DataExtractingDTO buildDataExtractingDTO() {
        IDataModel model = this.getModel();
        MulBasedataDynamicObjectCollection orgDyCol = (MulBasedataDynamicObjectCollection)model.getValue("org");
        Set<Long> orgIdSet = orgDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());

        String timeType = (String)model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        String periodBaseData = null;
        Set<Long> periodIdSet = null;
        Date startDate = null;
        Date endDate = null;
        switch (timeTypeEnum) {
            case DATE: {
                 startDate = (Date)model.getValue(KEY_START_DATE);
                 // The end date is moved one day later, e.g. a range ending on the 31st is passed
                 // on with an end date of the 1st of the next month.
                 endDate = DateUtil.getNextDay((Date)model.getValue(KEY_END_DATE),1);
                 break;
            }
            case PERIOD: {
                periodBaseData = (String)model.getValue(KEY_PERIOD_BASEDATA);
                // Period ids come from the field that matches periodbasedata; for any other source
                // periodIdSet stays null.
                if (StringUtils.equals("bd_period", periodBaseData)) {
                    MulBasedataDynamicObjectCollection acPeriodDyCol = (MulBasedataDynamicObjectCollection)model.getValue(KEY_ACCOUNT_PERIOD);
                    periodIdSet = acPeriodDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                } else if (StringUtils.equals("pa_analysisperiod", periodBaseData)) {
                    MulBasedataDynamicObjectCollection anPeriodDyCol = (MulBasedataDynamicObjectCollection)model.getValue(KEY_ANALYSIS_PERIOD);
                    periodIdSet = anPeriodDyCol.stream().map(dy -> dy.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                }
                break;
            }
            default: {
                break;
            }
        }
        // The model is loaded fresh, and each dimension entry marked with the ORG or PERIOD
        // necessity code gives its dimension number; if several entries match, the last one wins,
        // and with none the number stays null.
        DynamicObjectCollection dimEntry = getAnalysisModel().getDynamicObjectCollection("dimension_entry");
        String orgDimNumber = null;
        String periodDimNumber = null;
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                orgDimNumber = dim.getDynamicObject("dimension").getString("number");
            } else if(DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                periodDimNumber = dim.getDynamicObject("dimension").getString("number");
            }
        }
        return new DataExtractingDTO(orgIdSet, timeType, startDate, endDate, periodBaseData, periodIdSet, orgDimNumber, periodDimNumber);
    }



    /**
     * Work-task path: needs an enabled sync scheme for the model, then runs at once for date
     * selection, or after the org/period check for period selection.
     */
    public void fetchData() {
        DynamicObject dataScheme = this.getDataSynSchema();
        if (dataScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("分析模型下没有找到可用的取数方案，请先创建取数方案。", "FAFDataExtractingFormPlugin_9", "macc-faf-formplugin"));
            return;
        }
        DataExtractingDTO dataExtractingDTO = this.buildDataExtractingDTO();
        String timeType = dataExtractingDTO.getTimeType();
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        if (timeTypeEnum == TimeTypeEnum.DATE) {
            this.doFetchData(dataScheme, dataExtractingDTO);
        } else {
            List<Long> orgIdList = new ArrayList<>(dataExtractingDTO.getOrgIdSet());
            List<Long> periodIdList = new ArrayList<>(dataExtractingDTO.getPeriodIdSet());
            Long analysisModelId = (Long)this.getModel().getValue("analysismodel_id");
            // The run starts only when the check passes; control records for every org/period pair
            // are created after the task has been submitted.
            if (PeriodServiceHelper.checkPeriodOrgList(analysisModelId, orgIdList, periodIdList, true)) {
                this.doFetchData(dataScheme, dataExtractingDTO);
                Object analysisSystemId = ((DynamicObject) this.getModel().getValue("analysis_system")).getPkValue();
                PeriodServiceHelper.batchCreateCtrlRecord(((Long) analysisSystemId).longValue(), analysisModelId.longValue(),
                        orgIdList, periodIdList, dataExtractingDTO.getPeriodBaseData());
            } else {
                // The tip wording depends on whether one period or several were chosen.
                this.getView().showTipNotification(
                        periodIdList.size() == 1 ?
                                ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间", "FAFDynamicMetaImportPlugin_8", "macc-faf-formplugin") :
                                ResManager.loadKDString("当前所选数据中有包含处于关闭状态的期间，请到【基础设置】-【期间管理】打开相应的期间", "FAFDynamicMetaImportPlugin_11", "macc-faf-formplugin")
                );
            }
        }
    }

    /**
     * The task id is stored in the page cache before the task is submitted and the bar started, so
     * the first onProgress tick and the cancel button can already find the run.
     */
    private void doFetchData(DynamicObject dataScheme, DataExtractingDTO dataExtractingDTO) {
        Long syncTaskId = this.createSyncDataTaskPreview(dataScheme);
        FAFWorkTaskMeta meta = this.buildSynDataPaTaskMeta(dataScheme,syncTaskId, dataExtractingDTO);
        this.getPageCache().put("syncTaskId", syncTaskId.toString());
        this.changeVIewToInitialSart();
        this.buildAndRunSynDataParTask(meta);
        this.startProgressBar();
    }

    /**
     * AlgoX path with the same scheme and period checks as fetchData; returns the new sync task
     * id, or null when no scheme is found or a period is closed.
     */
    public Long fetchDataAlgoX() {
        Long syncTaskId = null;
        DynamicObject analysisModel = getAnalysisModel();
        DynamicObject dataScheme = this.getDataSynSchema();
        if (dataScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("分析模型下没有找到可用的取数方案，请先创建取数方案。", "FAFDataExtractingFormPlugin_9", "macc-faf-formplugin"));
            return syncTaskId;
        }
        DataExtractingDTO dataExtractingDTO = this.buildDataExtractingDTO();
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtractingDTO.getTimeType());
        if (timeTypeEnum == TimeTypeEnum.DATE) {
            syncTaskId = doAlgoX(dataScheme, analysisModel, dataExtractingDTO);
        } else {
            List<Long> orgIdList = new ArrayList<>(dataExtractingDTO.getOrgIdSet());
            List<Long> periodIdList = new ArrayList<>(dataExtractingDTO.getPeriodIdSet());
            if (PeriodServiceHelper.checkPeriodOrgList(analysisModel.getLong("id"), orgIdList, periodIdList, true)) {
                syncTaskId = doAlgoX(dataScheme, analysisModel, dataExtractingDTO);
                Object analysisSystemId = ((DynamicObject) this.getModel().getValue("analysis_system")).getPkValue();
                PeriodServiceHelper.batchCreateCtrlRecord(((Long) analysisSystemId).longValue(), ((Long) analysisModel.getPkValue()).longValue(),
                        orgIdList, periodIdList, dataExtractingDTO.getPeriodBaseData());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("期间已关闭，不允许取数", "FAFDynamicMetaImportPlugin_12", "macc-faf-formplugin"));
            }
        }
        return syncTaskId;
    }

    /**
     * Hands the task id, the shared cache, the loaded model and the DTO to a FAFLazyAlgoXQueryTask
     * run once on the "FAFDataExtractingFormPlugin" pool; the progress bar is started and then
     * hidden.
     */
    private Long doAlgoX(DynamicObject dataScheme, DynamicObject analysisModel, DataExtractingDTO dataExtractingDTO) {
        Long syncTaskId = this.createSyncDataTaskPreview(dataScheme);
        this.getPageCache().put("syncTaskId", syncTaskId.toString());
        this.changeVIewToInitialSart();
        this.getModel().setValue("statusinfo", ResManager.loadKDString("正在取数中......", "FAFDataExtractingFormPlugin_10", "macc-faf-formplugin"));
        ThreadPools.executeOnce("FAFDataExtractingFormPlugin", new FAFLazyAlgoXQueryTask(syncTaskId, cache, analysisModel, dataExtractingDTO));
        this.startProgressBar();
        this.getView().setVisible(false,"progressbarap");
        return syncTaskId;
    }

    /**
     * Switches the form to its running state; fetch_data stays disabled until onProgress reaches a
     * final state and enables it again.
     */
    private void changeVIewToInitialSart() {
        IFormView view = this.getView();
        view.setVisible(true, "progressbarap", FILTER_FLEXPANEL);
        view.setEnable(false, "fetch_data");
        view.setVisible(false, "textfield", PARAMETERFLEX, BUTTON_CLOSE, BUTTON_VIEWDATA, "cancel");
        changeImage("imageap", gifUrl);
        this.getModel().setValue("statusinfo", ResManager.loadKDString("任务正在初始化", "FAFDataExtractingFormPlugin_11", "macc-faf-formplugin"));
    }

    /**
     * Builds the grouped query-summary-calculate task from the meta and submits it; the task key
     * is logged so a run can be matched to its task.
     */
    private void buildAndRunSynDataParTask(FAFWorkTaskMeta meta) {
        IDataAbstractWorkTask paWorkTask = FAFWorkTaskFactory.createPAWorkTask(FAFWorkTaskTypeEnum.QUERY_SUMMARY_CALCULATE_MODEL_Group_Task.getValue(), meta, true);
        logger.info("buildAndRunSynDataParTask " + paWorkTask.getTaskKey());
        IDataWorkTaskManager.getInstance().submit(paWorkTask);
    }

    /**
     * The lock key comes from DLockHelper for the analysis model, so it is tied to the model and
     * not to this run.
     */
    private FAFWorkTaskMeta buildSynDataPaTaskMeta(DynamicObject dataScheme, Long syncTaskId, DataExtractingDTO dataExtractingDTO) {
        Long analysisModelId = (Long)this.getModel().getValue("analysismodel_id");
        Long dataSchemeId = dataScheme.getLong("id");
        String dataSchemeName = dataScheme.getString("name");
        String lockKey = DLockHelper.getKey(analysisModelId);
        return new FAFWorkTaskMeta(lockKey, syncTaskId, analysisModelId, FAFWorkTaskTypeEnum.QUERY_SUMMARY_CALCULATE_MODEL_Group_Task,
                false, dataSchemeId, dataSchemeName, dataExtractingDTO);
    }

    /**
     * Creates the sync task log record whose id becomes the "syncTaskId" used by the cache key,
     * the task meta and the cancel action.
     */
    private Long createSyncDataTaskPreview(DynamicObject dataScheme) {
        Long dataSchemeId = dataScheme.getLong("id");
        String dataSchemeName = dataScheme.getString("name");
        return FAFSyncTaskLogHelper.createSyncTask(dataSchemeId, dataSchemeName, FAFWorkTaskTypeEnum.Query_DB_Data_Sync_Group_Task);
    }


    /**
     * Sets the bar back to 0 before starting, so a repeated run does not show the last run's
     * percent.
     */
    private void startProgressBar() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    /**
     * Returns null when the page cache has no task id or the cache entry is empty; otherwise the
     * cached string is parsed into a status object.
     */
    public IDataSimpleWorkTaskStatisticStatus getStaticStatus() {
        String taskId = this.getPageCache().get("syncTaskId");
        String cacheStatusStr = cache.get("FAF|" + taskId);
        IDataSimpleWorkTaskStatisticStatus statisticStatus = null;
        if (StringUtils.isNotEmpty(cacheStatusStr)) {
            statisticStatus = (IDataSimpleWorkTaskStatisticStatus) FAFSyncTaskLogHelper.getCachedWorkTaskStatusEvent(cacheStatusStr);
        }
        return statisticStatus;
    }

    /**
     * The percent is the share of finished points, first entry over second times 100, or 0 when
     * the total is 0. The branches then write texts in this order: error, interrupt, not started,
     * running, and otherwise finished, with summary still running as a special case.
     */
    public double getPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        double percent;
        if (statisticStatus != null) {
            int[] taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints();
            long[] totalTaskTimeCost = statisticStatus.getTotalTaskTimeCost();
            long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();
            percent = 0.0;
            if (taskStatisticsPoints[1] != 0) {
                percent = (double)(taskStatisticsPoints[0]) / (double)(taskStatisticsPoints[1])  * 100.0D;
            }

            boolean taskEnd = statisticStatus.isTaskEnd();
            boolean withError = statisticStatus.isWithError();
            boolean interrupt = statisticStatus.isInterrupt();
            boolean subTaskEnd = statisticStatus.isSubTaskEnd();
            boolean taskStart = statisticStatus.isTaskStart();

            if (withError) {
                model.setValue("statusinfo", ResManager.loadKDString("取数时发生错误。", "FAFDataExtractingFormPlugin_12", "macc-faf-formplugin"));
                view.setVisible(false, "cancel");
                this.getView().showTipNotification(StringUtils.isEmpty(statisticStatus.getStatusMessage()) ? ResManager.loadKDString("取数时发生错误。", "FAFDataExtractingFormPlugin_12", "macc-faf-formplugin") : statisticStatus.getStatusMessage());
            } else if (interrupt) {
                model.setValue("statusinfo", ResManager.loadKDString("任务已中断。", "FAFDataExtractingFormPlugin_13", "macc-faf-formplugin"));
                model.setValue("executioninfo", String.format(ResManager.loadKDString("已取 %1$s条/%2$s条", "FAFDataExtractingFormPlugin_14", "macc-faf-formplugin"), taskProcRecStatistics[0], taskStatisticsPoints[1]));
                view.setVisible(false, "cancel");
            } else if (!taskStart) {
                model.setValue("statusinfo", ResManager.loadKDString("任务正在初始化", "FAFDataExtractingFormPlugin_11", "macc-faf-formplugin") + (statisticStatus.getStatusMessage() == null ? "" : ": " + statisticStatus.getStatusMessage()));
            } else if (!taskEnd&&!subTaskEnd) {
                // The elapsed time is the difference of the two time-cost entries; with no
                // finished points there is nothing to average, so no time estimate is shown.
                long time = totalTaskTimeCost[1] - totalTaskTimeCost[0];
                if (taskStatisticsPoints[0] == 0) {
                    model.setValue("statusinfo", ResManager.loadKDString("正在取数中......", "FAFDataExtractingFormPlugin_10", "macc-faf-formplugin"));
                    model.setValue("executioninfo", String.format(ResManager.loadKDString("已取 %1$s条/%2$s条", "FAFDataExtractingFormPlugin_14", "macc-faf-formplugin"), taskProcRecStatistics[0], taskStatisticsPoints[1]));
                } else {
                    // 按已处理部分的平均耗时估算剩余时间
                    double predictTime = (double)time / (double)taskStatisticsPoints[0] * (double)(taskStatisticsPoints[1] - taskStatisticsPoints[0]);
                    // predictTime is in milliseconds and formatted in GMT so the value reads as a
                    // duration, e.g. 60000 ms over 2 of 10 points gives 30000×8 = 240000 ms, shown
                    // as 00:04:00.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                    String predictdateTime = sdf.format(predictTime);
                    // A running task that is already at exactly 100 percent hides cancel, in step
                    // with the cancel rule in click.
                    if (BigDecimal.valueOf(100).compareTo(BigDecimal.valueOf(percent)) == 0) {
                        this.getView().setVisible(false, "cancel");
                    }
                    model.setValue("statusinfo", ResManager.loadKDString("正在取数中......", "FAFDataExtractingFormPlugin_10", "macc-faf-formplugin"));
                    model.setValue("executioninfo", String.format(ResManager.loadKDString("已取 %1$s条/%2$s 条 预计需要时间 %3$s", "FAFDataExtractingFormPlugin_15", "macc-faf-formplugin"), taskProcRecStatistics[0], taskStatisticsPoints[1], predictdateTime));
                }
            } else {
                // Fetching is done but the summary is not: returns 100 at once, so onProgress
                // shows 99 and keeps polling. The fail count is the total points minus the
                // processed records, e.g. 10 minus 8 gives 2.
                if(subTaskEnd&&!taskEnd){
                    model.setValue("statusinfo", ResManager.loadKDString("取数完成，正在执行数据汇总。", "FAFDataExtractingFormPlugin_3", "macc-faf-formplugin"));
                    model.setValue("executioninfo", String.format(ResManager.loadKDString(" 数据量共 %s 条， 成功", "FAFDataExtractingFormPlugin_16", "macc-faf-formplugin"), taskStatisticsPoints[1]));
                    model.setValue("successcout", taskProcRecStatistics[0]);
                    model.setValue("failcount", taskStatisticsPoints[1] - taskProcRecStatistics[0]);
                    view.setVisible(true, COMPLETEFLEXPANEL);
                    percent = 100.0;
                    return percent;
                }
                // Reached when the task has ended without error or interrupt; the counts are
                // worked out the same way as in the summary case.
                model.setValue("statusinfo", ResManager.loadKDString("取数已完成：", "FAFDataExtractingFormPlugin_17", "macc-faf-formplugin"));
                model.setValue("executioninfo", String.format(ResManager.loadKDString(" 数据量共 %s 条， 成功", "FAFDataExtractingFormPlugin_16", "macc-faf-formplugin"), taskStatisticsPoints[1]));
                model.setValue("successcout", taskProcRecStatistics[0]);
                model.setValue("failcount", taskStatisticsPoints[1] - taskProcRecStatistics[0]);
                view.setVisible(true, COMPLETEFLEXPANEL);
                percent = 100.0;
            }
            return percent;
        }
        return 0.0;
    }

    /**
     * Changes an image control by updating its "imageKey" metadata on the client.
     */
    private void changeImage(String apMark, String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey",imageUrl);
        this.getView().updateControlMetadata(apMark, data);
    }


    /**
     * Returns the id and name of an enabled sync scheme for the chosen model, or null when there
     * is none; when several are enabled, this query does not pick a specific one.
     */
    private DynamicObject getDataSynSchema() {
        IDataModel model = this.getModel();
        Long analysisModelId = ((DynamicObject) model.getValue("analysismodel")).getLong("id");
        QFilter qFilter = new QFilter("analysismodel", "=", analysisModelId);
        qFilter.and("enable", "=", "1");
        DynamicObject dataScheme = QueryServiceHelper.queryOne("pa_syncdataschema", "id, name", new QFilter[]{qFilter});
        return dataScheme;
    }

    /**
     * Loads the full model record on every call, so callers see its current dimension entries.
     */
    private DynamicObject getAnalysisModel() {
        Long analysisModelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        return analysisModel;
    }

}
