/*
 * Drives the edit form for an analysis index, turning required and editable flags on and off by
 * category (elementary "0" or composite "1"), aggregation and unit category. Two large-text fields
 * become hand-built controls whose detail click opens a dimension-filter dialog or a formula
 * editor; their results come back through closedCallBack, keyed by action id, and are written into
 * several model fields. F7 pick lists are narrowed by the chosen analysis system and model. After
 * a successful save, category, system and group are put in the page cache, and afterCreateNewData
 * reads each one once and then removes it. Saved records get controls locked, and more are locked
 * when the record is referenced elsewhere.
 */
package kd.macc.faf.fas;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.dto.FAFFormulaResultDTO;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.enums.FAFIndexCategoryEnum;
import kd.macc.faf.fas.enums.FAFIndexUnitEnum;
import kd.macc.faf.fas.util.FAFViewUitl;

public class FAFIndexEdit extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(FAFIndexEdit.class);
    /**
     * Entity number passed to the reference checks in lockCtrls.
     */
    private static final String FORMID = "pa_fasindex";
    private static final String F_GROUP = "group";
    private static final String F_IS_SYSTEM = "issystem";
    private static final String F_CATEGORY = "category";
    private static final String F_AGGREGATE = "aggregate";
    // 分析体系
    private final static String F_SYSTEM = "system";
    private static final String F_MODEL = "model";
    // 默认分组维度
    private static final String F_DEFAULTGROUPER = "defaultgrouper";
    private static final String F_AGGMEASURE = "aggmeasure";
    private static final String F_FORMULA = "formula";
    private static final String F_INDEXFORMULA = "indexformula";
    private static final String F_INDEXFORMULADESC = "indexformuladesc";
    private static final String F_INDEXFORMULAARGS = "indexformulaargs";
    private static final String F_UNITCATEGORY = "unitcategory";
    private static final String F_UNITBASEDATA = "unitbasedata";
    private static final String F_UNIT = "unit";
    private static final String F_DIMENSIONCONDITION = "dimensioncondition";

    /**
     * Declaring these keys as custom controls makes the form ask onGetControl to build them.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addCustomControls(new String[]{
                F_DIMENSIONCONDITION,
                F_FORMULA,
        });
    }

    /**
     * Supplies LargeTextEdit subclasses whose detailClick opens a dialog instead of the plain text
     * editor. A control built by hand needs its key, model and view set before it is handed to the
     * event, or it is not bound to the field.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (F_DIMENSIONCONDITION.equals(key)) {
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    jumpToQFilterSettingDialog();
                }
            };
            control.setKey(F_DIMENSIONCONDITION);
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        } else if (F_FORMULA.equals(key)) {
            LargeTextEdit control = new LargeTextEdit() {
                @Override
                public void detailClick(Map<String, Object> args) {
                    jumpToFormulaCaculation();
                }
            };
            control.setKey(F_FORMULA);
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }

    /**
     * Adds a before-F7 filter to four basedata pickers. Each one cancels the lookup when a
     * prerequisite is missing, and getFsystem or getFmodel has already shown a tip by then.
     */
    @Override
    public void registerListener(EventObject evt) {
        BasedataEdit modelF7 = (BasedataEdit) this.getControl(F_MODEL);
        modelF7.addBeforeF7SelectListener(event -> {
            DynamicObject dy = this.getFsystem();
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            // Limits models to those of the chosen system whose table number is neither a single
            // space nor null.
            QFilter qFilter = new QFilter("analysis_system", "=", dy.getPkValue())
                    .and("tablenumber", "!=", ' ').and("tablenumber", "is not null", null);
            event.getCustomQFilters().add(qFilter);

        });

        BasedataEdit aggmeasure = (BasedataEdit) this.getControl(F_AGGMEASURE);
        aggmeasure.addBeforeF7SelectListener(event -> {
            DynamicObject dy = this.getFmodel();
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            // Collects the measure ids listed in the chosen model's measure_entry rows, so only
            // those measures can be picked as the aggregation field.
            Set<Object> collect = dy.getDynamicObjectCollection("measure_entry").stream()
                    .map(dynamicObject -> dynamicObject.getDynamicObject("measure").getPkValue())
                    .collect(Collectors.toSet());
            event.getCustomQFilters().add(new QFilter("id", "in", collect));
        });

        BasedataEdit indexformulaargs = (BasedataEdit) this.getControl(F_INDEXFORMULAARGS);
        indexformulaargs.addBeforeF7SelectListener(event -> {
            DynamicObject dy = this.getFsystem();
            if (dy == null) {
                event.setCancel(true);
                return;
            }
            List<QFilter> customQFilters = event.getCustomQFilters();
            customQFilters.add(new QFilter("system", "=", dy.getPkValue()));
            // Excludes the record being edited, so an index cannot list itself as one of its own
            // formula arguments.
            customQFilters.add(new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()));
        });

        BasedataEdit defaultgrouper = (BasedataEdit) this.getControl(F_DEFAULTGROUPER);
        defaultgrouper.addBeforeF7SelectListener(event -> {
            Object category = this.getModel().getValue(F_CATEGORY);
            // Only elementary indexes ("0") need a model before a grouper can be picked. Composite
            // ones go straight to the dimension filter.
            if ("0".equals(category)) {
                DynamicObject dy = this.getFmodel();
                if (dy == null) {
                    event.setCancel(true);
                    return;
                }
            }
            // Allowed dimension ids are worked out by FAFIndexBusinessHelper from the whole
            // current data entity.
            event.getCustomQFilters().add(new QFilter("id", "in", getAllDidmensions()));
        });


        this.addClickListeners(F_FORMULA);
    }

    // 初始化赋值 - 新建
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 维度条件
        this.getModel().setValue(F_DIMENSIONCONDITION, "");
        // Any category that is not the composite code, including null when neither the cache nor
        // the show parameter has one, makes the record elementary.
        String category = this.getCategoryParams();
        if (FAFIndexCategoryEnum.COMPOSITE.getCode().equals(category)) {
            this.getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.COMPOSITE.getCode());
        } else {
            this.getModel().setValue(F_CATEGORY, FAFIndexCategoryEnum.ELEMENTARY.getCode());
        }
        this.setGroupParams();
        this.setSystemParams();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A KDBizException raised while preparing the view is shown as a notification, so the form
        // still opens.
        try {
            // 单据界面控制不可编辑的字段，后续无法能修改
            this.lockCtrls();
            // Runs before the must-input updates; it clears the stored empty-precision marker from
            // the displayed value.
            syncSetBindValue();
            // 填充公式文本框描述
            fillFormulaText();

            this.updateCtrlMustInputByCategory();
            this.updateCtrlMustInputByUnitCategory();
            // 分析指标---维度汇总/结果公式, 分析指标 类别 控制左侧 控件名称
            adjustControlTitle();
        } catch (KDBizException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Retitles the "flexpanelap" panel by category. Any value other than "0" or "1" leaves the
     * title as it is.
     */
    private void adjustControlTitle() {
        if ("1".equals(this.getModel().getValue(F_CATEGORY))) {
            FAFViewUitl.updateName(getView(), "flexpanelap", ResManager.loadKDString("公式设置", "FAFIndexEdit_0", "macc-faf-formplugin"));
        } else if ("0".equals(this.getModel().getValue(F_CATEGORY))) {
            FAFViewUitl.updateName(getView(), "flexpanelap", ResManager.loadKDString("度量设置", "FAFIndexEdit_1", "macc-faf-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        // After a successful save, the category and the system and group ids are cached.
        // getCategoryParams, setSystemParams and setGroupParams then read them when the next new
        // record is created.
        if (args.getSource() instanceof Save && operationResult.isSuccess()) {
            lockCtrls();
            String category = (String) this.getModel().getValue(F_CATEGORY);
            this.getPageCache().put("index_category", category);
            String systemid = String.valueOf(this.getModel().getValue("system_id"));
            getPageCache().put("systemid", systemid);
            String group = String.valueOf(this.getModel().getValue("group_id"));
            getPageCache().put("groupid", group);
        }
        // Save-and-new moves on to a blank record, so the controls that lockCtrls disabled are
        // enabled again.
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            unlockCtrls();
        }

        if ("trialcalculate".equals(formOperate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // 所属模型 已保存的情况才能试算
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // An unsaved record has a pk of null or 0L, and trial calculation needs a stored
            // index.
            if (null == pkValue || pkValue.equals(0l)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先完成保存操作", "FAFIndexEdit_2", "macc-faf-formplugin"));
                return;
            }
            FAFIndexTestRptPlugin.openBy(this, pkValue, this.getCreateOrg(), "ac_trialcalculate");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Each case resets or re-validates the fields that depend on the changed one. These
        // setValue calls are made outside init mode, so the framework treats them like user edits,
        // and clearing the model in the system case leads on to clearValueByChangeModel.
        switch (propName) {
            case F_CATEGORY:
                updateCtrlMustInputByCategory();
                break;
            case F_AGGREGATE:
                updateCtrlMustInputByAggregate();
                break;
            case F_SYSTEM:
                model.setValue(F_MODEL, null);
                break;
            case F_MODEL:
                clearValueByChangeModel();
                break;
            case F_FORMULA:
                // Only blanking the display text clears the stored formula. A non-blank value,
                // such as the one written by closedCallBack, is left alone.
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(newValue)) {
                    changeValueByClearFormula(newValue);
                }
                break;
            case F_INDEXFORMULA:
                changeValueByChangeIndexFormula();
                break;
            case F_UNITCATEGORY:
                changeValueByUnitCategory((String) e.getChangeSet()[0].getNewValue());
                updateCtrlMustInputByUnitCategory();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The filter dialog returns a map with the condition JSON and a readable description.
        if ("set_dimension_filter".equals(actionId) && event.getReturnData() != null) {
            Map<String, Object> params = FAFUtils.cast(event.getReturnData()); // Json 和 desc
            String conditionJson = (String) params.get("conditionJson");
            String conditionDesc = (String) params.get("conditionDesc");
            // 描述最多截取前 200 个字符显示，完整条件存入大文本字段
            this.getModel().setValue(F_DIMENSIONCONDITION, conditionDesc.substring(0, Math.min(conditionDesc.length(), 200)));
            // The full JSON goes into the big-text companion field, which
            // jumpToQFilterSettingDialog hands back to the dialog on the next open.
            this.getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), conditionJson);
        } else if ("formula_calculation".equals(actionId) && event.getReturnData() != null) {
            // 获得公式计算返回的信息
            FAFFormulaResultDTO formulaExpressionResultDTO = (FAFFormulaResultDTO) event.getReturnData();
            String formulaExpress = formulaExpressionResultDTO.getFormulaExpress();
            String formulaExpressTranslationDesc = formulaExpressionResultDTO.getFormulaExpressTranslationDesc();
            String desc = formulaExpressionResultDTO.getDesc();
            DynamicObjectCollection indexArgs = formulaExpressionResultDTO.getIndexArgs();
            // 填入公式
            this.getModel().setValue(F_FORMULA, formulaExpressTranslationDesc);
            // The change to the expression fires changeValueByChangeIndexFormula, which clears the
            // description, the arguments and the default grouper. That is why the description and
            // arguments are written after this line, not before.
            this.getModel().setValue(F_INDEXFORMULA, formulaExpress);
            this.getModel().setValue(F_INDEXFORMULADESC, desc);
            // When no arguments come back, an empty array is written so that the multi-basedata
            // field is emptied.
            this.getModel().setValue(F_INDEXFORMULAARGS, CollectionUtils.isEmpty(indexArgs) ? new Object[0] : indexArgs);
        }
    }

    /**
     * A cached category left by a save takes priority and is removed once read, so it applies only
     * to the next new record. Otherwise the custom parameter the form was opened with is used.
     */
    private String getCategoryParams() {
        String category = (String) this.getPageCache().get("index_category");
        if (category == null) {
            category = (String) this.getView().getFormShowParameter().getCustomParam("index_category");
        } else {
            this.getPageCache().remove("index_category");
        }
        return category;
    }


    /**
     * Same order as getCategoryParams: the cached system id comes first and is used once, then the
     * "system.id" show parameter is tried.
     */
    private void setSystemParams() {
        String systemid = (String) this.getPageCache().get("systemid");
        if (systemid == null) {
            systemid = (String) this.getView().getFormShowParameter().getCustomParam("system.id");
        } else {
            this.getPageCache().remove("systemid");
        }
        this.getModel().setValue(F_SYSTEM, systemid);
    }

    /**
     * The group has no show-parameter fallback. It is set only when a preceding save cached it.
     */
    private void setGroupParams() {
        String group = (String) this.getPageCache().get("groupid");
        if (group != null) {
            this.getModel().setValue(F_GROUP, group);
            this.getPageCache().remove("groupid");
        }
    }

    /**
     * @description 填充公式文本框描述
     */
    private void fillFormulaText() {
        String indexformula = (String) this.getModel().getValue(F_INDEXFORMULA); // 指标公式
        Long systemId = (Long) this.getModel().getValue("system_id"); // 分析体系ID

        // Turns the stored expression into display text, using the record's system id.
        String indexformulaTranslation = FAFFormulaCalculationDataHelper.translateFormulaExpression(indexformula, systemId);

        // Init mode keeps propertyChanged from firing. Without it, a blank translation would go
        // through the F_FORMULA branch and clear the stored expression and its arguments. Because
        // init mode does not refresh the control, updateView is needed, and setDataChanged(false)
        // keeps this display-only fill from marking the record dirty.
        this.getModel().beginInit();
        this.getModel().setValue(F_FORMULA, indexformulaTranslation);
        this.getModel().endInit();
        this.getView().updateView(F_FORMULA);
        this.getModel().setDataChanged(false);
    }

    // 清除小数位数的空值标记
    private void syncSetBindValue() {
        Integer precision = (Integer) this.getModel().getValue("precision");
        // 小数位数为空值标记时，清空页面小数位数的值
        if (precision == FAFIndexConstants.EMPTY_PRECISION) {
            this.getModel().setValue("precision", null);
            this.getModel().setDataChanged(false);
        }
    }

    // value 即单位类别选择后的新值，同步从数据实体不能获取到 新的值
    private void changeValueByUnitCategory(String unitCategory) {
        // 单位类别改变后，把旧值置空
        if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
            // unitbasedata holds the entity number that the unit field looks up: currency for
            // money, measure units for quantity, and none for plain numbers. Any other category
            // leaves it unchanged.
            this.getModel().setValue(F_UNITBASEDATA, "bd_currency");
        } else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, "bd_measureunits");
        } else if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
            this.getModel().setValue(F_UNITBASEDATA, null);
        }
        // The unit is always cleared, because a unit chosen under the old category belongs to a
        // different basedata type.
        this.getModel().setValue(F_UNIT, null);
    }

    private void updateCtrlMustInputByCategory() {
        String category = (String) this.getModel().getValue(F_CATEGORY);
        // Composite indexes are defined by a formula, so the formula fields become required and
        // the model and aggregation fields are optional. Elementary indexes reverse this, and
        // whether the aggregation field is required is then left to
        // updateCtrlMustInputByAggregate.
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
            // 过滤模型、聚合方式、聚合字段
            this.setMustInput(F_MODEL, false);
            this.setMustInput(F_AGGREGATE, false);
            this.setMustInput(F_AGGMEASURE, false);
            this.setMustInput(F_FORMULA, true);
            this.setMustInput(F_INDEXFORMULA, true);
            this.setMustInput(F_INDEXFORMULAARGS, true);
        } else {
            this.setMustInput(F_MODEL, true);
            this.setMustInput(F_AGGREGATE, true);
            updateCtrlMustInputByAggregate();
            this.setMustInput(F_FORMULA, false);
            this.setMustInput(F_INDEXFORMULA, false);
            this.setMustInput(F_INDEXFORMULAARGS, false);
        }
    }

    private void updateCtrlMustInputByAggregate() {
        String aggregate = (String) this.getModel().getValue(F_AGGREGATE);
        // A count needs no measure. Any other aggregate, including none chosen, makes the
        // aggregation field required.
        this.setMustInput(F_AGGMEASURE, !FAFIndexAggregateEnum.COUNT.eq(aggregate));
    }

    private void updateCtrlMustInputByUnitCategory() {
        String unitCategory = (String) this.getModel().getValue(F_UNITCATEGORY);
        FieldEdit edit = this.getControl(F_UNIT);
        // Plain numbers need no unit. Money and quantity make the unit required and rename its
        // caption; a null category makes it required and keeps the current caption.
        if (FAFIndexUnitEnum.UNIT_NUMERICAL.eq(unitCategory)) {
            edit.setMustInput(false);
        } else {
            edit.setMustInput(true);
            if (FAFIndexUnitEnum.UNIT_MONEY.eq(unitCategory)) {
                edit.setCaption(new LocaleString(ResManager.loadKDString("币别", "FAFIndexEdit_3", "macc-faf-formplugin")));
            } else if (FAFIndexUnitEnum.UNIT_QUANTITY.eq(unitCategory)) {
                edit.setCaption(new LocaleString(ResManager.loadKDString("计量单位", "FAFIndexEdit_4", "macc-faf-formplugin")));
            }
        }
    }

    /**
     * The aggregation field, the default grouper and the dimension condition all refer to the old
     * model, so they are reset. Init mode stops these writes from firing propertyChanged in turn,
     * and updateView then redraws the three controls.
     */
    private void clearValueByChangeModel() {
        this.getModel().beginInit();
        this.getModel().setValue(F_AGGMEASURE, null); // 聚合字段
        this.getModel().setValue(F_DEFAULTGROUPER, null); // 默认分组维度
        // The display text goes back to the prompt shown when no condition exists, and on the next
        // line the stored JSON is cleared.
        this.getModel().setValue(F_DIMENSIONCONDITION, ResManager.loadKDString("点击设置", "FAFIndexEdit_5", "macc-faf-formplugin"));
        this.getModel().setValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION), null); // 维度条件
        this.getModel().endInit();
        this.getView().updateView(F_AGGMEASURE);
        this.getView().updateView(F_DEFAULTGROUPER);
        this.getView().updateView(F_DIMENSIONCONDITION);
    }

    /**
     * A new expression makes the old description, arguments and default grouper invalid.
     */
    private void changeValueByChangeIndexFormula() {
        this.getModel().beginInit();
        this.getModel().setValue(F_INDEXFORMULADESC, null); // 指标公式描述
        this.getModel().setValue(F_INDEXFORMULAARGS, null); // 公式参数
        this.getModel().setValue(F_DEFAULTGROUPER, null); // 默认分组维度
        this.getModel().endInit();
        this.getView().updateView(F_INDEXFORMULADESC);
        this.getView().updateView(F_INDEXFORMULAARGS);
        this.getView().updateView(F_DEFAULTGROUPER);
    }

    /**
     * A blank formula text clears the stored expression as well as everything that depends on it.
     */
    private void changeValueByClearFormula(String newValue) {
        this.getModel().beginInit();
        this.getModel().setValue(F_INDEXFORMULA, null); // 指标公式
        this.getModel().setValue(F_INDEXFORMULADESC, null); // 指标公式描述
        this.getModel().setValue(F_INDEXFORMULAARGS, null); // 公式参数
        this.getModel().setValue(F_DEFAULTGROUPER, null); // 默认分组维度
        this.getModel().endInit();
        this.getView().updateView(F_INDEXFORMULA);
        this.getView().updateView(F_INDEXFORMULADESC);
        this.getView().updateView(F_INDEXFORMULAARGS);
        this.getView().updateView(F_DEFAULTGROUPER);
    }

    /**
     * 设置字段必录
     */
    private void setMustInput(String key, boolean mustInput) {
        FieldEdit edit = this.getControl(key);
        edit.setMustInput(mustInput);
    }

    /**
     * 根据是否有被引用，来锁控件
     */
    private void lockCtrls() {
        // The category can be changed only while the record is being added in this form.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!status.equals(OperationStatus.ADDNEW)) {
            this.getView().setEnable(Boolean.FALSE, F_CATEGORY);
        }
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // A positive pk means the record is stored. For a system-defined index the whole content
        // panel is locked; for any other index only the category is locked.
        if (pkValue > 0) {
            Boolean isSystem = (Boolean) this.getModel().getValue(F_IS_SYSTEM);
            if (Boolean.TRUE.equals(isSystem)) {
                this.getView().setEnable(Boolean.FALSE, "conentpanel");
            } else {
                this.getView().setEnable(Boolean.FALSE, F_CATEGORY);
            }

            // When any other data refers to this index, its identifying and model-related fields
            // are locked. The "isRefrenced" flag is cached so that jumpToQFilterSettingDialog can
            // pass it to the filter dialog.
            if (BaseDataRefrenceHelper.isRefrenced(FORMID, pkValue)
                    || BaseDataRefrenceHelper.getAllRefs(FORMID, pkValue).size() > 0) {
                this.getView().setEnable(Boolean.FALSE, "number", F_GROUP, "ctrlstrategy", F_SYSTEM, F_MODEL, "description", "advconap", F_DIMENSIONCONDITION);
                this.getPageCache().put("isRefrenced", "true");
            }
        }

    }

    /**
     * 前端单据界面解锁所有锁定的控件，保存新增一下使用
     */
    private void unlockCtrls() {
        // Enables the controls that lockCtrls disables on a referenced or system record and
        // removes the cached reference flag.
        this.getView().setEnable(Boolean.TRUE, "number", F_GROUP, "ctrlstrategy", F_SYSTEM, F_MODEL, "description", "advconap", F_DIMENSIONCONDITION, "conentpanel");
        this.getPageCache().remove("isRefrenced");
    }

    /**
     * Returns null after showing a tip when no model is chosen. Callers use the null to cancel
     * their action.
     */
    private DynamicObject getFmodel() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue("model");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”", "FAFIndexEdit_6", "macc-faf-formplugin"));
            return null;
        }
        return dy;
    }

    /**
     * Returns null after showing a tip when no system is chosen, in the same way as getFmodel.
     */
    private DynamicObject getFsystem() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue("system");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”", "FAFIndexEdit_7", "macc-faf-formplugin"));
            return null;
        }
        return dy;
    }

    private String getCreateOrg() {
        return String.valueOf(this.getModel().getValue("createorg_id"));
    }

    // 获得所有有效维度
    private List<Object> getAllDidmensions() {
        return FAFIndexBusinessHelper.loadAllDimensionIds(this.getModel().getDataEntity());
    }

    private void jumpToQFilterSettingDialog() {
        DynamicObject model = getFmodel();
        if (model == null) {
            return;
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // Opens the filter dialog for the chosen model with the reference flag, the stored
        // condition JSON and the creating org. The action id matches the branch in closedCallBack
        // that writes the result back.
        FAFFilterDialogPlugin.openBy(this, model.getPkValue(), this.getPageCache().get("isRefrenced"), this.getModel().getValue(FAFUtils.bigTextField(F_DIMENSIONCONDITION)), this.getCreateOrg(), "set_dimension_filter");
    }

    private void jumpToFormulaCaculation() {
        DynamicObject f_system = this.getFsystem();
        if (f_system != null) {
            String indexformula = (String) this.getModel().getValue(F_INDEXFORMULA); // 指标公式
            String indexformulaDesc = (String) this.getModel().getValue(F_INDEXFORMULADESC); // 指标公式描述
            // Opens the formula editor seeded with the current expression and description. It
            // passes the chosen system along with this plugin, and nothing opens when no system is
            // selected.
            FAFCalculationFormulaEdit.jumpMe(this.getView(), indexformula, indexformulaDesc, this, f_system);
        }
    }
}
