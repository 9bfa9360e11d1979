/*
 * Drives a parameter-setting dialog that edits a parameter template's values and hands them back
 * to the form that opened it. The opener's F7PARAM custom parameter sets the mode, which is cached
 * as pageType so later events can read it. In DATASOURCE_FIELD mode the grid is built from the
 * template named by paramNumber and prefilled from the JSON in paramsrc_tag. Clicking a value cell
 * opens a base data list or a dynamic form chosen by the row's request type, and the shared close
 * callback writes the pick into param and paramvalue. Save checks each row and returns a map keyed
 * by parameter number.
 */
package kd.macc.faf.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.BaseDataUtil;

/**
 * FAF源组合参数设置表单插件
 */
public class FAFSrcParamSettingFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Value of pageType that switches on template loading, hyperlink picking and id-based saving;
     * any other value takes the typed-value path in save.
     */
    private static final String DATA_SOURCE = "DATASOURCE_FIELD";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // F7PARAM is cast without a check, so the opener must supply it as a JSONObject.
        JSONObject params = (JSONObject) getView().getFormShowParameter().getCustomParam("F7PARAM");
        // Cached because the page cache outlives this event, so hyperLinkClick, save and the other
        // handlers know the mode without reading the show parameter again.
        getPageCache().put("pageType", params.getString("pageType"));
        // Only the data source mode fills the grid here; other modes leave the grid as the form
        // binds it.
        if (DATA_SOURCE.equals(getPageCache().get("pageType"))) {
            dataSourceInit(params);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are needed: click handles save, and the grid hyperlink opens the value
        // pickers.
        this.addClickListeners("save");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "save":
                save();
                break;
            // Any other control that reaches this handler closes the dialog without returning data
            // to the parent.
            default:
                getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        // The pick is written to whichever grid row is current when the callback runs.
        int curIdx = model.getEntryCurrentRowIndex("entryentity");
        switch (key) {
            // Both the base data list and the dynamic form close with this action id, so either
            // must return a ListSelectedRowCollection; a null return means nothing was chosen and
            // the row is left unchanged.
            case "bcm_cslscheme_f7callback": {
                Object returnData = closedCallBackEvent.getReturnData();
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if (selectedRows == null) {
                    return;
                }
                // Only the first selected row is used: its primary key becomes param and its name
                // the shown value.
                model.setValue("param", selectedRows.get(0).getPrimaryKeyValue(), curIdx);
                model.setValue("paramvalue", selectedRows.get(0).getName(), curIdx);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 只有数据源字段类型才有超链接
        if (DATA_SOURCE.equals(getPageCache().get("pageType"))) {
            int row = evt.getRowIndex();
            String fieldKey = evt.getFieldName();
            // Only the value column opens a picker; links in other columns are ignored.
            if ("paramvalue".equals(fieldKey)) {
                // The row's hidden columns, copied from the template by dataSourceInit, tell the
                // picker what to open and which row this one depends on.
                DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", row);
                String relynumber = entryentity.getString("relynumber"); // 依赖字段number
                String datarequest = entryentity.getString("datarequest"); // 主数据
                String requesttype = entryentity.getString("requesttype"); // 数据请求方式
                String filter = entryentity.getString("filter"); // 过滤条件
                String formId = entryentity.getString("formid"); // 表单标识
                String caption = entryentity.getString("caption"); // 表单名称
                // 待设置参数number和param值
                String paramNumber = entryentity.getString("number");
                String param = entryentity.getString("param");
                getDataSetWithMethod(requesttype, filter, datarequest, relynumber, formId, caption, paramNumber, param);
            }
        }
    }

    private Map<String, Object> getSrcParamMapFromJson(String srcParamJson) {
        Map<String, Object> srcParamMap = null;
        // Null or empty JSON yields null, which dataSourceInit treats as having no stored values;
        // otherwise the object maps parameter number to its stored value.
        if (srcParamJson != null && !srcParamJson.isEmpty()) {
            srcParamMap = JSON.parseObject(srcParamJson, new TypeReference<Map<String, Object>>() {
            });
        }
        return srcParamMap;
    }

    /**
     * 数据源字段初始化
     * 
     * @param params 参数
     */
    private void dataSourceInit(JSONObject params) {
        String paramNumber = params.getString("paramNumber");
        IDataModel model = this.getModel();
        // 字段参数值：number:param
        Map<String, Object> srcParam = getSrcParamMapFromJson(params.getString("paramsrc_tag"));
        // The template's entry rows define which parameters exist and in what order; grid rows are
        // created in this same order, which propertyChanged relies on when it reads a template row
        // by grid index.
        DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(paramNumber);
        DynamicObjectCollection entryentity = entityLoad.getDynamicObjectCollection("entryentity");
        // 根据不同请求类型，存储参数名称和值
        Map<String, String> number2name = new HashMap<>(2);
        Map<String, Object> number2value = new HashMap<>(2);
        if (srcParam != null) {
            try {
                // A display name is resolved only for parameters that have a stored value; for
                // example a stored 100 on a row with request type 0 loads record 100 from the
                // entity named by the row's object type number and shows its name.
                for (DynamicObject dynamicObject : entryentity) {
                    String paramNum = dynamicObject.getString("paramnumber");
                    Object paramValue = srcParam.get(paramNum);
                    if (paramValue == null) {
                        continue;
                    }
                    DynamicObject objectType = dynamicObject.getDynamicObject("objecttype");
                    String datarequest = objectType == null ? "" : objectType.getString("number");
                    String value2name = null;
                    String requestType = dynamicObject.getString("requesttype");
                    if ("0".equals(requestType)) { // 基础资料
                        value2name = getValueWithJczl(datarequest, paramValue);
                    } else if ("1".equals(requestType)) { // 接口
                        // Type 1 values must parse as a long, so a non-numeric stored value throws
                        // here.
                        value2name = getValueWithInterface(datarequest, Long.parseLong(paramValue.toString()));
                    } else if ("2".equalsIgnoreCase(requestType)) {// 动态单据
                        value2name = paramValue.toString();
                    }
                    number2name.put(paramNum, value2name);
                    number2value.put(paramNum, paramValue);
                }
            } catch (RuntimeException exception) {
                // Any runtime failure while resolving names, such as a number that will not parse,
                // stops the load before any grid row is created, so the dialog opens with an empty
                // grid.
                getView().showErrorNotification(ResManager.loadKDString("初始化失败", "FAFSrcParamSettingFormPlugin_1",
                        "fi-pa-formplugin", new Object[0]));
                return;
            }
        }
        int index = 0;
        // One grid row is made per template row and filled by the same index.
        model.batchCreateNewEntryRow("entryentity", entryentity.size());
        for (DynamicObject dynamicObject : entryentity) {
            String paramNum = dynamicObject.getString("paramnumber");
            model.setValue("name", dynamicObject.getString("paramname"), index);
            model.setValue("number", paramNum, index);
            model.setValue("datatype", getDataType(dynamicObject.getString("datatype")), index);
            model.setValue("isnecessary", dynamicObject.getBoolean("isinput") ? "1" : "0", index);
            // Without a stored value the cell shows the template's operatename text instead of a
            // name.
            model.setValue("paramvalue", number2name.getOrDefault(paramNum, dynamicObject.getString("operatename")),
                    index);
            // param holds the raw stored value, or null when none was stored; save returns this
            // value rather than the shown text.
            model.setValue("param", number2value.get(paramNum), index);
            DynamicObject objectType = dynamicObject.getDynamicObject("objecttype");
            String datarequest = objectType == null ? "" : objectType.getString("number");
            model.setValue("datarequest", datarequest, index);
            model.setValue("relynumber", dynamicObject.getString("relyparamnumber"), index); // 依赖字段number
            model.setValue("requesttype", dynamicObject.getString("requesttype"), index); // 数据请求方式
            model.setValue("filter", dynamicObject.getString("filter"), index); // 过滤条件
            model.setValue("formid", dynamicObject.getString("formid"), index); // 表单标识
            model.setValue("caption", dynamicObject.getString("caption"), index); // 表单名称
            // Both cells are locked, so the value changes only through the hyperlink pickers and
            // the required flag stays as the template set it.
            getView().setEnable(Boolean.FALSE, index, new String[] {"isnecessary", "paramvalue"});
            index++;
        }
    }

    /**
     * Maps the template's option value to its localized label; for example 3 gives the integer
     * label, and a code outside 0 to 6 gives an empty string.
     */
    private String getDataType(String dataTypeValue) {
        switch (dataTypeValue) {// 表单选项值转换为显示名称
            case ("0"):
                return ResManager.loadKDString("日期", "PASrcParamSettingFormPlugin_5", "fi-pa-formplugin", new Object[0]);
            case ("1"):
                return ResManager.loadKDString("基础资料", "PASrcParamSettingFormPlugin_6", "fi-pa-formplugin",
                        new Object[0]);
            case ("2"):
                return ResManager.loadKDString("浮点数", "PASrcParamSettingFormPlugin_7", "fi-pa-formplugin",
                        new Object[0]);
            case ("3"):
                return ResManager.loadKDString("整数", "PASrcParamSettingFormPlugin_8", "fi-pa-formplugin",
                        new Object[0]);
            case ("4"):
                return ResManager.loadKDString("布尔型", "PASrcParamSettingFormPlugin_9", "fi-pa-formplugin",
                        new Object[0]);

            case ("5"):
                return ResManager.loadKDString("字符串", "PASrcParamSettingFormPlugin_10", "fi-pa-formplugin",
                        new Object[0]);
            case ("6"):
                return ResManager.loadKDString("文件上传", "PASrcParamSettingFormPlugin_11", "fi-pa-formplugin",
                        new Object[0]);
            default:
                return "";
        }

    }

    /**
     * 获取依赖的接口的值，暂未实现
     * 
     * @param datarequest 数据请求对象
     */
    private String getValueWithInterface(String datarequest, Long paramvalue) {
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("param".equals(name)) {
            // Only the first change in the set is used to find the row whose param changed.
            int curIdx = e.getChangeSet()[0].getRowIndex();
            String number = (String) model.getValue("number", curIdx);
            int rowCount = model.getEntryRowCount("entryentity");
            // The template is loaded again on every param change to get the placeholder text for
            // cleared rows.
            JSONObject params = (JSONObject) getView().getFormShowParameter().getCustomParam("F7PARAM");
            String paramNumber = params.getString("paramNumber");
            DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(paramNumber);
            DynamicObjectCollection entryentity = entityLoad.getDynamicObjectCollection("entryentity");
            // Every row whose relynumber names the changed row loses its param and gets the
            // template placeholder back; entryentity.get(i) assumes grid row i is template row i,
            // as dataSourceInit creates them.
            for (int i = 0; i < rowCount; i++) {
                String relyNumber = (String) model.getValue("relynumber", i);
                if (StringUtils.isNotEmpty(relyNumber) && number.equals(relyNumber)) { // 级联清空
                    model.setValue("param", null, i);
                    model.setValue("paramvalue", entryentity.get(i).getString("operatename"), i);
                }
            }
        }
    }

    /**
     * 获取依赖的基础资料的值
     * 
     */
    private String getValueWithJczl(String datarequest, Object... paramValue) {
        // Loads the record by primary key from the entity named datarequest and returns its name;
        // only the first vararg is read.
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(paramValue[0], datarequest);
        return dynamicObject.getString("name");
    }

    /**
     * 按数据请求类型打开选择界面
     * 
     * @param requestTpye 数据请求类型
     * @param filter 过滤条件
     * @param datarequest 主数据实体
     * @param relynumber 依赖对象number值
     */
    private void getDataSetWithMethod(String requestTpye, String filter, String datarequest, String relynumber,
            String formId, String caption, String paramNumber, String param) {
        // The dependency is checked before anything opens: if row B relies on row A and A has no
        // param, the tip asks to select A first and no picker opens.
        IDataMapEntry<Boolean, DynamicObject> relyEntry = checkAndGetRelyValue(relynumber);
        Boolean rely = relyEntry.getKey();
        DynamicObject relyDynamicObject = relyEntry.getValue();
        if (rely && !StringUtils.isNotEmpty(relyDynamicObject.getString("param"))) {// 依赖项,但参数值为空
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("请先选择%s", "PASrcParamSettingFormPlugin_0", "fi-pa-formplugin", new Object[0]),
                    relyDynamicObject.getString("name")));
            return;
        }
        // 0 基础资料 1 接口 2 动态单据
        if ("0".equals(requestTpye)) {
            this.openjczlF7(datarequest, filter, relyEntry);
        } else if ("1".equals(requestTpye)) {
            this.openf7withInteface(datarequest, relyEntry);
        } else if ("2".equals(requestTpye)) {
            this.openDynForm(paramNumber, formId, caption, relyEntry, param);
        }
    }

    /**
     * 打开动态表单
     * 
     * @param paramNumber
     * @param formId
     * @param caption
     * @param relyEntry
     * @param param
     */
    private void openDynForm(String paramNumber, String formId, String caption,
            IDataMapEntry<Boolean, DynamicObject> relyEntry, String param) {
        // The dynamic form gets the parent row's param as customDependOn only when this row has a
        // dependency, and always gets this row's current param as customEcho.
        FormShowParameter formShowParameter = new FormShowParameter();
        Boolean rely = relyEntry.getKey();
        if (rely) {
            DynamicObject value = relyEntry.getValue();
            formShowParameter.setCustomParam("customDependOn", value.getString("param"));
        }
        formShowParameter.setCustomParam("customEcho", param);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id is shared with the base data list, so the form must close with a
        // ListSelectedRowCollection for closedCallBack to read.
        CloseCallBack closeCallBack =
                new CloseCallBack(this, "bcm_cslscheme_f7callback");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 接口方式打开F7列表，暂未实现
     * 
     * @param datarequest
     * @param relyEntry
     */
    private void openf7withInteface(String datarequest, IDataMapEntry<Boolean, DynamicObject> relyEntry) {
    }

    /**
     * 打开基础资料的F7列表
     * 
     * @param datarequest 数据模型实体名称
     * @param filter 过滤条件
     * @param relyEntry 依赖项
     */
    private void openjczlF7(String datarequest, String filter,
            IDataMapEntry<Boolean, DynamicObject> relyEntry) {
        // Without a dependency both filter arguments stay null; with one, the list is limited to
        // records whose field named by the row's filter equals the parent's param, for example
        // parent param 100 gives the value set {100}.
        Boolean rely = relyEntry.getKey();
        String filterName = null;
        Collection<Long> filterCollections = null;
        if (rely) {// 存在依赖项
            filterName = filter; // 过滤字段名
            DynamicObject value = relyEntry.getValue();
            long paramfilter = value.getLong("param");// 依赖项的param值
            filterCollections = Collections.singleton(paramfilter);// 过滤值 param
        }
        BaseDataUtil.openF7List(this, datarequest, "bcm_cslscheme_f7callback", filterName,
                filterCollections, Collections.singletonMap("custom", "fsa"));
    }

    /**
     * 获取依赖项
     * 
     * @param relynumber
     * @return
     */
    private IDataMapEntry<Boolean, DynamicObject> checkAndGetRelyValue(String relynumber) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(relynumber)) {
            return new IDataMapEntry<>(Boolean.FALSE, null);
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        // Searches the current grid rows, not the template, so it sees the parent's latest param;
        // the first row whose number matches is taken.
        Optional<DynamicObject> paramnumber = entryentity.stream().filter(p -> p.getString("number").equals(relynumber))
                .findFirst();
        DynamicObject dynamicObject = paramnumber.get();
        return new IDataMapEntry<>(Boolean.TRUE, dynamicObject);
    }

    /**
     * 保存并返回数据
     */
    private void save() {
        IDataModel model = this.getModel();
        IFormView view = getView();
        // Rows are checked in grid order, and the first failure shows a tip and returns, so
        // nothing reaches the parent until every row passes.
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        Map<String, Object> returnData = new HashMap<>();
        for (DynamicObject dynamicObject : entryentity) {
            String isNecessary = dynamicObject.getString("isnecessary");
            String number = dynamicObject.getString("number");
            Object paramObjectValue = dynamicObject.get("paramvalue");
            // 组合参数可以输入和选择，数据源字段只能选择
            if (!DATA_SOURCE.equals(getPageCache().get("pageType"))) {
                try {
                    // For example, length -1 stops with the non-negative tip, while abc throws and
                    // is reported only when the row is required.
                    if (number.equals("length")) {// 对于字段长度参数，要求非负整数
                        int paramValue = Integer.parseInt((String) paramObjectValue);
                        if (paramValue < 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("字段长度的参数值应为大于等于0的整数",
                                    "PASrcParamSettingFormPlugin_2", "fi-pa-formplugin", new Object[0]));
                            return;
                        }
                    }
                    returnData.put(dynamicObject.getString("number"), paramObjectValue);
                } catch (NumberFormatException e) {
                    // A parse failure on an optional row leaves that number out of the map and
                    // moves on to the next row.
                    if ("1".equals(isNecessary)) {
                        this.getView().showTipNotification(ResManager.loadKDString("参数值应为整数，请重新输入",
                                "PASrcParamSettingFormPlugin_3", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                }
            } else {
                // In data source mode the id in param is returned as a Long, and the shown text is
                // added under number plus name; for example number org with param 100 and text
                // Head Office gives org to 100 and orgname to Head Office.
                String value = (String) dynamicObject.get("param");
                // 数据源字段返回id和名称用于显示
                returnData.put(number, StringUtils.isNotEmpty(value) ? Long.parseLong(value) : null);
                if (StringUtils.isNotEmpty(value)) {
                    returnData.put(number + "name", paramObjectValue);
                }

            }
            // The required check runs after the row's value is put in the map; data source rows
            // are judged by param and COMBINATION_PARAM rows by paramvalue, so rows in any other
            // mode never fail here.
            if ("1".equals(isNecessary) && ((DATA_SOURCE.equals(getPageCache().get("pageType"))
                    && StringUtils.isBlank(dynamicObject.get("param")))
                    || ("COMBINATION_PARAM".equals(getPageCache().get("pageType"))
                            && StringUtils.isBlank(paramObjectValue)))) {
                String name = dynamicObject.getString("name");
                getView().showTipNotification(String.format(ResManager.loadKDString("请先选择%s",
                        "PASrcParamSettingFormPlugin_0", "fi-pa-formplugin", new Object[0]), name));
                return;
            }

        }
        // The map is sent to the parent only after all rows pass, and then the dialog closes.
        view.returnDataToParent(returnData);
        view.close();
    }
}
