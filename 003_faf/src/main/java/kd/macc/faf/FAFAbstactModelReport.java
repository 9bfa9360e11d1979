/*
 * Builds the filter panel of an analysis-model report from the selected model and checks that
 * model before a query runs. After data binding, and whenever the model field changes, showFilter
 * loads the model, caches its table number in the page cache and fills the filter grid with the
 * columns chosen by getFilterGridColumns. verifyQuery relies on checkModelTable, which compares
 * the subclass's current table number with that cached value, so showFilter must have run for the
 * same model first. onGetControl wraps the report filter control, and beforeF7Select narrows
 * lookups opened from dotted filter fields using dimensions of the current system.
 */
package kd.macc.faf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.datareview.FAFCustomReportFilter;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.ValidatorTipsUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 报表抓取过滤方案，新插件基础
 *
 */
public abstract class FAFAbstactModelReport extends FAFReportDynFieldClass implements BeforeFilterF7SelectListener {

    /**
     * relatedFieldOfModel is marked non-null; all five field keys go to the superclass, which
     * supplies getMODEL and getModelPkID used below.
     */
    public FAFAbstactModelReport(@NotNull String relatedFieldOfModel, String ORG, String ACCOUNT, String PERIOD, String DATERANGE) {
        super(relatedFieldOfModel,ORG,ACCOUNT, PERIOD, DATERANGE);
    }

    private static final Log logger = LogFactory.getLog(FAFAbstactModelReport.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid must exist on the form; registering this plugin routes every F7 lookup opened
        // from a filter row to beforeF7Select.
        FilterGrid filterGrid = this.getControl("filtergridap");
        //过滤控件F7前触发
        filterGrid.addBeforeF7SelectListener(this);
    }

    public void initialize(){
        super.initialize();
        this.getView().addCustomControls(new String[]{"reportfilterap"});
        this.getView().addCustomControls(new String[]{"filtergridap"});
    }

    /**
     * 获取当前核算体系
     */
    public abstract Long getSystemId();

    @Override
    public void afterBindData(EventObject e) {
        // The model may already be set when data is bound, so the grid is rebuilt from it here.
        showFilter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change of the model field rebuilds the grid; other property changes leave the
        // filter columns as they are.
        if(getMODEL().equals(name)) {
            showFilter();
        }
    }

    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // The instanceof test keeps an already wrapped control from being wrapped a second time.
        if ("reportfilterap".equals(e.getKey()) && !(e.getControl() instanceof FAFCustomReportFilter)) {
            Control control = e.getControl();
            ReportFilter paCustomReportFilter = getPaCustomReportFilter((ReportFilter) control);
            e.setControl(paCustomReportFilter);
        }
    }

    /**
     * Subclasses may override this to return a different ReportFilter wrapper.
     */
    public ReportFilter getPaCustomReportFilter(ReportFilter control) {
        return new FAFCustomReportFilter(this, control);
    }

    /**
     * 显示模型过滤控件
     */
    private void showFilter(){
        // A missing model and a model flagged by isModelNewVersion both end the same way: empty
        // columns, refreshed grid, button status reset, early return.
        Long analysisModelId = this.getModelPkID();
        FilterGrid filterGrid = this.getControl("filtergridap");
        IReportView view = this.getView();
        if(analysisModelId == null) {
            filterGrid.setFilterColumns(Collections.emptyList());
            view.updateView("filtergridap");
            filterGrid.setBtnStatus();
            return;
        }
        String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
        if(StringUtils.isNotEmpty(modelNewVersionMsg)){
            view.showTipNotification(modelNewVersionMsg);
            filterGrid.setFilterColumns(Collections.emptyList());
            view.updateView("filtergridap");
            filterGrid.setBtnStatus();
            return;
        }
        IClientViewProxy clientViewProxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        // The add button is switched off before the new columns are set.
        clientViewProxy.invokeControlMethod("filtergridap","setAddBtnStatus",new Object[]{Boolean.valueOf(false)});
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId,"pa_analysismodel");
        List<Map<String, Object>> dimensionFilterColumns = Collections.emptyList();
        if(analysisModel != null) {
            String tableNumber = analysisModel.getString("tablenumber");
            // This cached value is what checkModelTable later compares against; if the model row
            // cannot be loaded, the cache keeps its previous value and the grid gets no columns.
            this.getPageCache().put("tablenumber", tableNumber);
            dimensionFilterColumns = getFilterGridColumns(analysisModel);
            filterGrid.setEntityNumber(AnalysisModelUtil.buildDetailEntityNumber(tableNumber));
            // An empty condition drops any condition left over from a previously selected model.
            filterGrid.SetValue(new FilterCondition());
        }
        filterGrid.setFilterColumns(dimensionFilterColumns);
        view.updateView("filtergridap");
    }

    /**
     * Collects lowercased numbers of the model's dimensions, except org, period and account
     * dimensions, plus its measures, then keeps each detail-entity filter column whose fieldName,
     * or the part before its first dot, is in that set; for example, "customer.name" matches a
     * dimension numbered "Customer" through its prefix "customer".
     */
    public List<Map<String, Object>> getFilterGridColumns(DynamicObject analysisModel) {
        List<Map<String, Object>> dimensionFilterColumns = new ArrayList<>(4);
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        Set<String> dimensionNumberSet = new HashSet<>(4);
        if (dimensionEntry != null) {
            for (DynamicObject dimensionRow : dimensionEntry) {
                // 需要剔除组织、期间、科目维度，不能配过滤
                String necessityDim = dimensionRow.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)
                        || DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)
                        || DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    continue;
                }
                DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
                String dimensionNumber = dimension.getString("number");
                dimensionNumberSet.add(dimensionNumber.toLowerCase());
            }
        }
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        if (measureEntry != null) {
            for (DynamicObject measureRow : measureEntry) {
                DynamicObject measure = measureRow.getDynamicObject("measure");
                String measureNumber;
                // Measure rows with no measure or no number add nothing.
                if (measure != null  && (measureNumber = measure.getString("number")) != null) {
                    dimensionNumberSet.add(measureNumber.toLowerCase());
                }
            }
        }
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModel.getString("tablenumber"));
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<Map<String, Object>> allFilterColumns = entityTypeUtil.createFilterColumns(entityType, false);
        for (Map<String, Object> currentFilterColumn : allFilterColumns) {
            String fieldName = String.valueOf(currentFilterColumn.get("fieldName"));
            // Matching is case-insensitive because both sides are lowercased.
            if (dimensionNumberSet.contains(fieldName.toLowerCase())) {
                dimensionFilterColumns.add(currentFilterColumn);
                continue;
            }
            int charIndex = fieldName.indexOf(".");
            String prefixFiled = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
            if (dimensionNumberSet.contains(prefixFiled.toLowerCase())) {
                dimensionFilterColumns.add(currentFilterColumn);
            }
        }
        return dimensionFilterColumns;
    }

    /**
     * Returns true only if a model is selected, it is not flagged by isModelNewVersion, and the
     * subclass table number is null or equals the cached one; for example, cache "t1" with current
     * "t2", or no cached value with current "t2", shows the tip and returns false.
     */
    public boolean checkModelTable(){
        Long modelPkID = this.getModelPkID();
        IReportView view = this.getView();
        if(modelPkID ==null) {
            view.showTipNotification(ResManager.loadKDString("请选择分析模型", "FAFAbstactModelReport_0", "macc-faf-formplugin" ,new Object[0]));
            return false;
        }
        String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelPkID);
        if(StringUtils.isNotEmpty(modelNewVersionMsg)){
            view.showTipNotification(modelNewVersionMsg);
            return false;
        }
        String tableNumber = getModelTableNumber();
        String tableNumberCache = this.getPageCache().get("tablenumber");
        if (tableNumber == null || tableNumber.equals(tableNumberCache)) {
            return true;
        }
        //模型表与页面缓存不一致时提示
        view.showTipNotification(ResManager.loadKDString("分析模型已变更或者页面缓存失效，请切换模型后重新选择或者请刷新页面或者点击重置按钮",
                "FAFAbstactModelReport_2","macc-faf-formplugin", new Object[0]));
        return false;
    }

    /**
     * Table number of the currently selected model, as the subclass resolves it.
     */
    protected abstract String getModelTableNumber();

    /**
     * The query parameters are not inspected; the result depends only on the model table check.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return this.checkModelTable();
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // Only dotted names such as "customer.number" are handled; the part before the first dot
        // is looked up as a pa_dimension number within the current system.
        String fieldName = evt.getFieldName();
        int charIndex = fieldName.indexOf(".");

        logger.info("多功能过滤控件beforeF7Select：fieldName="+fieldName+"charIndex="+charIndex);

        if(charIndex != -1) {
            String dimensionNumber = fieldName.substring(0, charIndex);
            logger.info("多功能过滤控件beforeF7Select：dimensionNumber="+dimensionNumber);

            Long systemId = this.getSystemId();
            // Without a system id the lookup opens with no extra filters.
            if(systemId == null) {
                return;
            }

            QFilter filter = new QFilter("number", "=", dimensionNumber)
                    .and(new QFilter("system", "=", systemId));
            logger.info("多功能过滤控件beforeF7Select："+filter.toString());
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension", filter.toArray());
            if (dimension != null) {
                Tuple2<String, QFilter[]> dimSourceNumber =
                        DimensionDyUtil.getDimensionSourceNumberFromDimension(dimension);
                // Only the filter array of the tuple is used, and only when it is non-empty.
                if (dimSourceNumber != null && dimSourceNumber.t2 != null && dimSourceNumber.t2.length > 0) {
                    evt.getCustomQFilters().addAll(Arrays.asList(dimSourceNumber.t2));
                }

            }
        }
    }

}
