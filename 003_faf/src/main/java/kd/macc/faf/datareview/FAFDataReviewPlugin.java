/*
 * Backs the data-review report form: the user picks an analysis system, then an analysis model,
 * then period (or date range), orgs and accounts. verifyQuery checks the required inputs and turns
 * them into QFilters on the columns named by the model's dimension entries. These include the
 * user's org permissions and any advanced filter-grid rows. It stores them in the query parameter
 * and builds a readable summary for the filter panel. The property-change and F7 hooks enforce
 * that order: a model can only be picked after a system, and period/org/account only after a
 * model. Changing the system clears the model.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.FAFAbstactModelReport;
import kd.macc.faf.FAFReportDynFieldClass;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;
import kd.macc.faf.util.DimensionDyUtil;

import org.apache.commons.lang3.StringUtils;

public class FAFDataReviewPlugin extends FAFAbstactModelReport {

    public static final String FI_PA_FORMPLUGIN = "fi-pa-formplugin";


    // 过滤条件-会计期间
    protected static final String PERIOD = "period";
    // 过滤条件-日期范围
    protected static final String DATERANGE = "daterange";

    protected final static String ACCOUNT = "account";
    // 过滤条件-组织
    protected final static String ORG = "org";

    /**
     * When switched on through setAutoSearch before the form data is created, afterCreateNewData
     * starts the search itself; false by default.
     */
    private boolean autoSearch = false;

    public FAFDataReviewPlugin() {
        // Gives the base report the analysis model field key and the org, account, period and
        // date-range filter keys.
        super("analysis_model", ORG, ACCOUNT, PERIOD, DATERANGE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The query starts without the user pressing search only when autoSearch is on.
        if (isAutoSearch()) {
            ReportFilter reportFilter = (ReportFilter) this.getView().getControl("reportfilterap");
            reportFilter.search();
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A failure in the base checks stops here, before any filter or summary is built.
        if (!super.verifyQuery(queryParam)) {
            return false;
        }
        IDataModel model = this.getModel();
        IReportView view = this.getView();

        List<QFilter> filterList = new ArrayList<>(3);
        Long analysisSystemId = (Long) model.getValue("analysis_system_id");
        DynamicObject analysisModelObj = (DynamicObject) model.getValue("analysis_model");

        // Collects the label of every missing required input so that one tip lists them all; e.g.
        // with both system and model empty the tip reads 请按要求填写"分析体系"、"分析模型".
        List<String> nullFilter = new ArrayList<>(3);
        if (analysisSystemId == null || analysisSystemId == 0l) {
            nullFilter.add(ResManager.loadKDString("\"分析体系\"", "FAFDataReviewPlugin_0", "macc-faf-formplugin"));
        }
        if (analysisModelObj == null) {
            nullFilter.add(ResManager.loadKDString("\"分析模型\"", "FAFDataReviewPlugin_1", "macc-faf-formplugin"));
        }
        // The period control depends on the current dimension type. An empty value blocks the
        // query only when isMustInput is true.
        FAFReportDynFieldClass.AbstractPeriod<?> abstractPeriod = getCurrentDimensionType();
        Object value = abstractPeriod.getValue();
        if (value == null && abstractPeriod.isMustInput()) {
            nullFilter.add("\"" + abstractPeriod.getControlName() + "\"");
        }

        // 进行提示
        if (!CollectionUtils.isEmpty(nullFilter)) {
            // 请按要求填写
            String msg = String.format(ResManager.loadKDString("请按要求填写%s", "FAFDataReviewPlugin_2", "macc-faf-formplugin"),
                    StringUtils.join(nullFilter, "、"));
            view.showTipNotification(msg);
            return false;
        }

        if (analysisSystemId != null && analysisSystemId != 0l
                && analysisModelObj != null && !(value == null && abstractPeriod.isMustInput())) {
            // 会计期间单独构建
            queryParam.setSortInfo(analysisModelObj.get("id").toString());
            // Takes the number of the model dimension whose necessity code marks it as the period;
            // that number is the column the period filter is built on, or null if the model has no
            // such dimension.
            String periodNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream()
                    .filter(p -> DimensionNecessityEnum.PERIOD.getCode().equals(p.getString("necessity_dim")))
                    .map(p -> p.getDynamicObject("dimension").getString("number"))
                    .findFirst()
                    .orElse(null);
            filterList.add(abstractPeriod.getQFilter(periodNumber));
            // 组织
            DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("org");
            // Same lookup for the org dimension; its number is the column both org filters below
            // test.
            String orgNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream()
                    .filter(p -> DimensionNecessityEnum.ORG.getCode().equals(p.getString("necessity_dim")))
                    .map(p -> p.getDynamicObject("dimension").getString("number"))
                    .findFirst()
                    .orElse(null);
            //查询当前用户的组织权限
            Set<Long> permOrgSet = OrgHelper.getPermOrgSet(this.getModel().getDataEntityType().getName(), this.getView().getFormShowParameter().getAppId());
            // The permission filter is always added, so even with no org chosen the query is
            // limited to the user's permitted orgs; chosen orgs add a second in-filter on the same
            // column.
            filterList.add(new QFilter(orgNumber, QCP.in, permOrgSet));
            if (!orgCol.isEmpty()) {
                Set<Long> orgIdSet = new HashSet<>(orgCol.size());
                // Each row of the multi-select org value holds the referenced org record at index
                // 1, whose id is collected.
                orgCol.forEach(obj -> orgIdSet.add((Long) ((DynamicObject) obj.get(1)).get("id")));
                filterList.add(new QFilter(orgNumber, QCP.in, orgIdSet));
            }
            // 科目
            DynamicObjectCollection accountCol = (DynamicObjectCollection) model.getValue("account");
            // Accounts are filtered only when some are picked; the column comes from the model's
            // account dimension, found the same way as period and org.
            if (!accountCol.isEmpty()) {
                Set<Long> accountIdSet = new HashSet<>(accountCol.size());
                accountCol.forEach(obj -> accountIdSet.add((Long) ((DynamicObject) obj.get(1)).get("id")));
                String accountNumber = analysisModelObj.getDynamicObjectCollection("dimension_entry").stream()
                        .filter(p -> DimensionNecessityEnum.ACCOUNT.getCode().equals(p.getString("necessity_dim")))
                        .map(p -> p.getDynamicObject("dimension").getString("number"))
                        .findFirst()
                        .orElse(null);
                filterList.add(new QFilter(accountNumber, QCP.in, accountIdSet));
            }
            // 高级筛选过滤条件
            FilterGrid filterGrid = this.getControl("filtergridap");
            if (filterGrid != null) {// 这里可能会为空
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition fc = filterGridState.getFilterCondition();
                List<SimpleFilterRow> filterRow = fc.getFilterRow();
                if (filterRow != null && !filterRow.isEmpty()) {
                    // Grid rows are compiled against the metadata of the entity built from the
                    // model's table number, so the grid's field keys must exist on that entity.
                    String entityName = AnalysisModelUtil.buildEntityNumber(analysisModelObj.getString("tablenumber"));
                    MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityName);
                    FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, (IDataModel) model);
                    filterBuilder.buildFilter(false);
                    FilterObject fo = filterBuilder.getFilterObject();
                    // Writes the built filter back into the grid's condition, then adds the
                    // compiled QFilter to the list.
                    fc.setFilter(fo.getFilter());
                    filterList.add(filterBuilder.getQFilter());
                }
            }
            FilterInfo filterInfo = new FilterInfo();
            filterInfo.setQFilters(filterList);
            queryParam.setFilter(filterInfo);

            // 拼接查询期间的提示
            StringBuilder sb = new StringBuilder();

            // zz holds the joined org names, then is reused for the joined account names.
            String zz;

            // 查询内容
            sb.append(new LocaleString(ResManager.loadKDString("分析体系", "FAFDataReviewPlugin_4", "macc-faf-formplugin")).toString()).
                    append("：").
                            append(((DynamicObject) model.getValue("analysis_system")).getString("name")).
                            append("；  ").
                    append(new LocaleString(ResManager.loadKDString("分析模型", "FAFDataReviewPlugin_5", "macc-faf-formplugin")).toString()).
                    append("：").
                            append(((DynamicObject) model.getValue("analysis_model")).getString("name")).
                            append("；  ");


            // The period section is left out when no period value is set, which can only pass
            // validation if the control is optional.
            if (abstractPeriod.getValue() != null) {
                sb.append(abstractPeriod.getControlName()).append("：").append(abstractPeriod.getQFilterShowMessage()).append("；  ");
            }

            // 组织
            zz = ((DynamicObjectCollection) model.getValue("org")).stream()
                    .map(p -> (DynamicObject) p.get("fbasedataid"))
                    .map(p -> p.getString("name"))
                    .collect(Collectors.joining("，"));
            // Org and account sections are skipped when nothing is selected, because joining an
            // empty stream yields an empty string.
            if (StringUtils.isNotEmpty(zz)) {
                sb.append(new LocaleString(ResManager.loadKDString("组织", "FAFDataReviewPlugin_6", "macc-faf-formplugin")).toString()).
                        append("：").
                                append(zz).
                                append("；  ");
            }
            // 科目
            zz = ((DynamicObjectCollection) model.getValue("account")).stream()
                    .map(p -> (DynamicObject) p.get("fbasedataid"))
                    .map(p -> p.getString("name"))
                    .collect(Collectors.joining("，"));
            if (StringUtils.isNotEmpty(zz)) {
                sb.append(new LocaleString(ResManager.loadKDString("科目", "FAFDataReviewPlugin_7", "macc-faf-formplugin")).toString()).
                        append("：").
                                append(zz).
                                append("；  ");
            }
            String msg = sb.toString();
            // The summary is kept in the page cache under searchCondition and sent to the
            // reportfilterap control's updateSearchCondition before the method returns true.
            IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
            view.getPageCache().put("searchCondition", msg);
            clientViewProxy.preInvokeControlMethod("reportfilterap", "updateSearchCondition", new Object[]{msg});
            return true;

        } else {
            // 不渲染并不进行查询
            return false;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A new system clears the model, since models are listed per system in
        // selectAnalysismodel; a new model re-decides whether the account filter is shown.
        String name = e.getProperty().getName();
        switch (name) {
            case "analysis_system":
                getModel().setValue("analysis_model", null);
                break;
            case "analysis_model":
                final Long modelPKId = getModelPkID();
                if (modelPKId != null) {
                    setAccountVisible(modelPKId);
                }
                break;

        }
    }

    @Override
    public ReportFilter getPaCustomReportFilter(ReportFilter control) {
        // The wrapped filter gets a callback that, for a non-null model record, refreshes account
        // visibility and returns the record unchanged.
        return new FAFCustomReportFilter(this, control, (dynamicObject)->{
            if (dynamicObject != null) {
                setAccountVisible(dynamicObject.getLong("id"));
            }
            return dynamicObject;
        });
    }


    /**
     * Loads the model from cache and shows the account filter only if the model has a dimension
     * marked as account; a null id does nothing.
     */
    private void setAccountVisible(Long modelPkID) {
        if (modelPkID != null) {
            DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingleFromCache(modelPkID, "pa_analysismodel");
            // 如果科目不存在 则进行隐藏
            DimensionTypeEnum dimensionTypeCodeFromNess = DimensionDyUtil.getDimensionTypeCodeFromNess(dynamicObjects, DimensionNecessityEnum.ACCOUNT);
            if (dimensionTypeCodeFromNess == null) {
                this.getView().setVisible(false, "account");
            } else {
                this.getView().setVisible(true, "account");
            }

        }
    }

    @Override
    public FAFReportDynFieldClass.IDefaultValueSet getIDefaultValueSet() {
        // Period default is the bd_period record that covers today and is not an adjustment
        // period, within the F7's own filters; another entity, null filters or no match yield
        // null.
        return new FAFReportDynFieldClass.IDefaultValueSet() {
            // 会计期间默认为当前期间
            @Override
            public Object periodDefaultSet(String entity, QFilter[] f7Filters) {
                if ("bd_period".equals(entity)) {
                    // 取第一个
                    if (f7Filters != null) {
                        Date date = new Date();
                        // 清空时分秒
                        date = DateUtil.getDataFormat(date, true);
                        // 如果是调整期 需要排除该调整期
                        QFilter and = new QFilter("begindate", "<=", date)
                                .and(new QFilter("enddate", ">=", date))
                                .and(new QFilter("isadjustperiod", "!=", "1"));
                        // Appends the date filter after the caller's filters; e.g. two F7 filters
                        // give an array of three with the date filter last.
                        QFilter[] qFilters = new QFilter[f7Filters.length + 1];
                        System.arraycopy(f7Filters, 0, qFilters, 0, f7Filters.length);
                        qFilters[qFilters.length - 1] = and;

                        // Asks for at most one primary key, so when several periods match only the
                        // first returned is used.
                        List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(entity,
                                qFilters, null, 1);
                        if (!CollectionUtils.isEmpty(objectList)) {
                            Long periodId = (Long) objectList.get(0);
                            return periodId;
                        }

                    }
                }
                return null;
            }
        };
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IReportView view = this.getView();
        BasedataEdit analysisSystem = (BasedataEdit) view.getControl("analysis_system");
        // Both the system and the model field send their F7 opening through beforeF7Select.
        analysisSystem.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) this.getView().getControl("analysis_model");
        period.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The base class handles the other fields; only analysis_model gets extra filtering here.
        super.beforeF7Select(evt);
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "analysis_model":
                // 分析模型
                selectAnalysismodel(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public Long getModelPkID() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("analysis_model");
        if (model == null) {
            return null;
        }
        return model.getLong("id");
    }

    @Override
    public Long getSystemId() {
        DynamicObject analysis_system = (DynamicObject) this.getModel().getValue("analysis_system");
        if (analysis_system == null) {
            return null;
        }
        return analysis_system.getLong("id");
    }

    @Override
    public void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map, BeforeF7SelectEvent evt) {
        // 追加分析模型没有选中分析模型的情况
        DynamicObject model = (DynamicObject) this.getModel().getValue("analysis_model");
        // Period, org and account pickers depend on the chosen model, so opening one without a
        // model shows a tip and cancels the picker.
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。",
                    "FAFDataReviewPlugin_8", "macc-faf-formplugin"));
            evt.setCancel(true);
        } else {
            BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
            String name = basedataEdit.getKey();
            // Filters prepared for this field's key, if any, are passed to the picker list's
            // setFilter in order.
            QFilter[] qFilters = map.get(name);
            if (qFilters != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                for (QFilter qFilter : qFilters) {
                    listFilterParameter.setFilter(qFilter);
                }
            }
        }
    }

    @Override
    protected String getModelTableNumber() {
        DynamicObject analysis_model = (DynamicObject) this.getModel().getValue("analysis_model");
        if (analysis_model == null) {
            return null;
        }
        return analysis_model.getString("tablenumber");
    }

    private void selectAnalysismodel(BeforeF7SelectEvent evt) {
        DynamicObject model = (DynamicObject) getModel().getValue("analysis_system");
        if (model != null) {
            long id = model.getLong("id");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Lists only models of the chosen system whose table number is not empty; without a
            // system the picker is cancelled with a tip.
            QFilter qFilter = new QFilter("analysis_system", QCP.equals, id)
                    .and(new QFilter("tablenumber", QCP.not_equals, ""));
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。",
                    "FAFDataReviewPlugin_9", "macc-faf-formplugin"));
            evt.setCancel(true);
        }
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }
}
