/*
 * Form plugin that edits a multidimensional data source. The user picks a data source type, then a
 * parameter set in a popup, then a dimension and its members on each row of a filter entry.
 * closedCallBack stores the popup's parameter map as JSON in paramsrc_tag and a comma-joined name
 * summary in paramsrcname; afterBindData rebuilds that summary from the stored JSON. The dimension
 * and member pickers need paramsrc_tag and act on the entry's current row. propertyChanged clears
 * dependent values when an upstream field changes: the type clears the parameters and rows, the
 * parameters clear the rows, and a dimension clears its members.
 */
package kd.macc.faf.datasource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequest;
import kd.macc.faf.param.FAFDimensionSingleSelect;
import kd.macc.faf.param.FAFF7Return;
import kd.macc.faf.param.FAFF7Util;
import kd.macc.faf.param.FAFMemberSelect;
import kd.macc.faf.param.FAFParamTemplateHelper;

/**
 * 多维数据源配置表单插件
 */
public class FAFDatasourceConfigEditOlap extends AbstractFormPlugin {

    private final static String FIELD_DATASOURCE_TYPE = "datasource_type";//数据源类型
    private final static String FIELD_DIMENSIONVAL = "dimensionval";//成员显示值


    /**
     * Keys of the parameter map handed to the parameter popup in openParamSrc.
     */
    public final static String PAGETYPE = "pageType";
    public final static String PARAMNUMBER = "paramNumber";
    /**
     * Hidden field holding the parameter values as JSON keyed by parameter number; paramsrcname
     * only shows their names.
     */
    public static final String PARAMSRC_TAG = "paramsrc_tag";
    public static final String PARAMSRCNAME = "paramsrcname";

    private final static String FIELD_DIMENSION = "dimensionfield";//维度字段
    private final static String FIELD_DIMENSIONTEXT = "dimensiontext";//成员
    /**
     * Full JSON list of selected members, kept untruncated because dimensiontext is cut to 255
     * characters; openMemberF7 reads it to preselect members.
     */
    private final static String FIELD_DIMENSIONTEXT_TAG = "dimensiontext_tag";//成员
    private final static String ENTRY_FILTER = "entryentity";//维度配置分录
    /**
     * Action ids that closedCallBack matches on; the dimension picker uses the literal "dimreturn"
     * instead of a constant.
     */
    private static final String ACTIONID_PARAMSRC = "paramsrcselected";
    private static final String ACTIONID_MEBER = "memberSelected";

    /**
     * Shown by the toolbar check and by both pickers when paramsrc_tag is empty.
     */
    private final String notifyParamEmpty = ResManager.loadKDString("请先进行参数设置", "FAFDatasourceConfigEditOlap_1", "macc-faf-formplugin");

    @Override
    public void registerListener(EventObject e) {

        // Clicks on these three fields are routed through click().
        addClickListeners(new String[]{
                PARAMSRCNAME,
                FIELD_DIMENSIONVAL,
                FIELD_DIMENSION
        });

        // Items of this toolbar reach beforeItemClick.
        addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The display name is recomputed from the stored parameter JSON on every bind.
        initParamSrcName();
    }

    /**
     * For each template row of the current type, reads the value stored under its paramnumber,
     * loads the object of the row's objecttype by that id from cache and takes its name. Blank
     * names are dropped, the rest joined by commas and cut to 1024 characters. Example: two rows
     * whose objects load with names A and B give "A,B"; if the second object is not found, only
     * "A" remains.
     */
    private void initParamSrcName() {
        String dataSrcType = (String) getModel().getValue(FIELD_DATASOURCE_TYPE);
        String param = (String) getModel().getValue(PARAMSRC_TAG);
        DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(dataSrcType);
        if (StringUtils.isNotBlank(param) && entityLoad != null) {
            Map<String, Object> paramMap = JSON.parseObject(param, new TypeReference<Map<String, Object>>() {
            });
            DynamicObjectCollection entryEntity = entityLoad.getDynamicObjectCollection("entryentity");
            String paramSrcName = entryEntity.stream().map(entry -> {
                String paramNum = entry.getString("paramnumber");
                DynamicObject objectType = entry.getDynamicObject("objecttype");
                Object pkId = paramMap.get(paramNum);
                if (objectType != null && pkId != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkId, objectType.getString("number"));
                    if (dynamicObject != null) {
                        return dynamicObject.getString("name");
                    }
                }
                return "";
            }).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
            getModel().setValue(PARAMSRCNAME, (paramSrcName.length() > 1024) ? paramSrcName.substring(0, 1024) : paramSrcName);
            // Filling the display value must not mark a freshly loaded form as modified.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Cancels only the advconbaritemap item, and only while no parameters are set.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        if ("advconbaritemap".equals(itemKey)) {
            Object param = getModel().getValue(PARAMSRC_TAG);
            if (ObjectUtils.isEmpty(param)) {
                getView().showTipNotification(notifyParamEmpty);
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void click(EventObject evt) {

        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // Keys other than the three registered ones fall through without action.
        switch (key) {
            case PARAMSRCNAME:
                openParamSrc();
                break;

            case FIELD_DIMENSION:
                openDimensionF7();
                break;
            case FIELD_DIMENSIONVAL:
                openMemberF7();
                break;
        }
    }

    private void openDimensionF7() {
        String param = (String) getModel().getValue(PARAMSRC_TAG);
        if (ObjectUtils.isEmpty(param)) {
            getView().showTipNotification(notifyParamEmpty);
            return;
        }
        // All row-level values below are read from and written to the entry's current row.
        int i = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
        Long dimensionid = (Long) getModel().getValue("dimensionid", i);
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_FILTER);
        // Collects the dimension ids of the rows whose id differs from the current row's, so the
        // picker gets the dimensions already used elsewhere. Example: rows with ids 5, 7 and 9
        // while the current row holds 7 give {5, 9}.
        Set<Long> existDimId = new HashSet<>(entryentity.size());
        for (DynamicObject dynamicObject : entryentity) {
            long dimId = dynamicObject.getLong("dimensionid");
            if (dimId != dimensionid) {
                existDimId.add(dimId);
            }
        }
        String datasourceType = (String) getModel().getValue(FIELD_DATASOURCE_TYPE);
        OlapFromServiceEnum anEnum = OlapFromServiceEnum.getEnum(datasourceType);
        // The chosen dimension comes back in closedCallBack under the action "dimreturn".
        FAFDimensionSingleSelect.openF7(this, anEnum, param, existDimId, "dimreturn");
    }

    private void openMemberF7() {
        String param = (String) getModel().getValue(PARAMSRC_TAG);
        if (ObjectUtils.isEmpty(param)) {
            getView().showTipNotification(notifyParamEmpty);
            return;
        }
        int i = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
        String dimensionNumber = (String) getModel().getValue("dimensionnum", i);
        // Members can only be listed once the row has a dimension number.
        if (StringUtils.isBlank(dimensionNumber)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度字段", "FAFDatasourceConfigEditOlap_2", "macc-faf-formplugin"));
            return;
        }
        String dimensionName = (String) getModel().getValue(FIELD_DIMENSION, i);
        String dimensionText = (String) getModel().getValue(FIELD_DIMENSIONTEXT_TAG, i);
        // Previously chosen members become the picker's preselection; selectIds stays null when
        // there are none.
        List<FAFF7Return> datas = JSON.parseObject(dimensionText, new TypeReference<List<FAFF7Return>>() {
        });
        Set<Long> selectIds = null;
        if (!CollectionUtils.isEmpty(datas)) {
            selectIds = datas.stream().map(FAFF7Return::getId).collect(Collectors.toSet());
        }
        String datasource_type = (String) getModel().getValue(FIELD_DATASOURCE_TYPE);
        // Throws when the data source type maps to no OLAP service.
        OlapFromServiceEnum olapFromServiceEnum = Objects.requireNonNull(OlapFromServiceEnum.getEnum(datasource_type));
        // The request is built from the stored parameter JSON and narrowed to the row's dimension.
        OlapRequestParam olapRequestParam = ParamBuilder.getParam(olapFromServiceEnum, param);
        olapRequestParam.setDimNumber(dimensionNumber);
        FAFMemberSelect.openF7(this, olapFromServiceEnum, dimensionName, olapRequestParam, ACTIONID_MEBER, selectIds);
    }

    /**
     * Needs a data source type and a parameter template for it; without a template it returns
     * silently. The popup receives the current parameter JSON so it can show the existing values,
     * and its result is handled under ACTIONID_PARAMSRC.
     */
    private void openParamSrc() {

        IDataModel model = getModel();

        String dataSrcType = (String) model.getValue(FIELD_DATASOURCE_TYPE);

        if (StringUtils.isBlank(dataSrcType)) {
            getView().showMessage(ResManager.loadKDString("请先选择数据源类型", "FAFDatasourceConfigEditOlap_3", "macc-faf-formplugin"));
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put(PAGETYPE, "DATASOURCE_FIELD");
        params.put(PARAMSRC_TAG, model.getValue(PARAMSRC_TAG));
        params.put(PARAMNUMBER, dataSrcType);
        DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(dataSrcType);
        if (entityLoad == null) {
            return;
        }

        FAFF7Util f7 = new FAFF7Util(this, ResManager.loadKDString("参数设置", "FAFDatasourceConfigEditOlap_4", "macc-faf-formplugin"), ACTIONID_PARAMSRC, params);
        f7.open("pa_srcparam_setting");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            case FIELD_DATASOURCE_TYPE:
                // Parameters and filter rows depend on the type, so all of them are cleared when
                // it changes.
                getModel().setValue(PARAMSRCNAME, null);
                getModel().setValue("paramsrc", null);
                getModel().setValue(PARAMSRC_TAG, null);
                getModel().deleteEntryData(ENTRY_FILTER);

                //BCM 和EPM 数据配置 参数名称必填，实体编码选填
                DataSourceTypeEnum anEnum = DataSourceTypeEnum.getEnum((String) newValue);
                // entity_number is only switched to optional here; the other branch leaves its
                // setting unchanged.
                if (anEnum == DataSourceTypeEnum.BCM || anEnum == DataSourceTypeEnum.EPM) {
                    TextEdit edit = this.getControl(PARAMSRCNAME);
                    edit.setMustInput(true);
                    BasedataEdit entity_number = this.getControl("entity_number");
                    entity_number.setMustInput(false);
                }else {
                    TextEdit edit = this.getControl(PARAMSRCNAME);
                    edit.setMustInput(false);
                }
                break;

            case PARAMSRCNAME:
                // Any change of the parameter name, including clearing it, removes all filter
                // rows; clearing it also drops the hidden parameter values.
                getModel().deleteEntryData(ENTRY_FILTER);
                if (StringUtils.isBlank((String) newValue)) {
                    getModel().setValue("paramsrc", null);
                    getModel().setValue(PARAMSRC_TAG, null);
                }
                break;

            case FIELD_DIMENSION:
                int i = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // The id and number are cleared only on blanking, because a picked dimension sets
                // them itself in the dimreturn callback; the members are cleared in every case.
                if (StringUtils.isBlank((String) newValue)) {
                    getModel().setValue("dimensionid", null, i);
                    getModel().setValue("dimensionnum", null, i);
                }
                getModel().setValue(FIELD_DIMENSIONVAL, null, i);
                getModel().setValue(FIELD_DIMENSIONTEXT, null, i);
                break;

            case FIELD_DIMENSIONVAL:
                i = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // Blanking the member display also drops both member JSON fields.
                if (StringUtils.isBlank((String) newValue)) {
                    getModel().setValue(FIELD_DIMENSIONTEXT, null, i);
                    getModel().setValue(FIELD_DIMENSIONTEXT_TAG, null, i);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        Object returnObj = e.getReturnData();

        // A popup closed without returning data leaves the form unchanged for every action.
        if (returnObj == null) {
            return;
        }

        switch (actionId) {
            case ACTIONID_PARAMSRC:

                Map returnData = (Map) returnObj;
                String dataSrcType = (String) model.getValue(FIELD_DATASOURCE_TYPE);

                StringBuilder strB = new StringBuilder();

                //按规则拼装参数名称并回填
                DynamicObject entityLoad = FAFParamTemplateHelper.getParamDynamic(dataSrcType);
                if (entityLoad != null) {
                    DynamicObjectCollection entryEntity = entityLoad.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        for (DynamicObject entry : entryEntity) {
                            String paramNumber = entry.getString("paramnumber");
                            // Each template row's display name is read from the key formed by its
                            // paramnumber plus "name"; for a paramnumber "org" the key is
                            // "orgname". Names are comma-joined in template order and blank ones
                            // skipped.
                            String name = (String) returnData.get(paramNumber + "name");
                            if (StringUtils.isNotBlank(name)) {
                                if (strB.length() == 0) {
                                    strB.append(name);
                                } else {
                                    strB.append(',');
                                    strB.append(name);
                                }
                            }
                        }
                    }
                }
                // For BCM the model number derived from the returned "system" id is added to the
                // map under "cube" before the map is serialized.
                if (DataSourceTypeEnum.BCM == DataSourceTypeEnum.getEnum(dataSrcType)) {
                    BcmOlapRequest bcmOlapRequest = new BcmOlapRequest();
                    String cube = bcmOlapRequest.getModelNumber((Long) returnData.get("system"));
                    returnData.put("cube", cube);
                }
                String paramSrc = SerializationUtils.toJsonString(returnData);
                model.setValue(PARAMSRC_TAG, paramSrc);
                // The display is cut to 1024 characters; the JSON in paramsrc_tag is kept whole.
                model.setValue(PARAMSRCNAME, (strB.length() > 1024) ? strB.substring(0, 1024) : strB);
                break;

            case ACTIONID_MEBER:
                // An empty result or an empty JSON array keeps the current members.
                if (ObjectUtils.isEmpty(returnObj) || "[]".equals(returnObj)) {
                    return;
                }
                int filterEntryIndex = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                List<FAFF7Return> datas = JSON.parseObject(returnObj.toString(), new TypeReference<List<FAFF7Return>>() {
                });
                StringBuilder name = new StringBuilder();
                datas.forEach(dto -> {
                    name.append(dto.getName()).append(",");
                });
                // Each name gets a trailing comma and the last one is removed; names X and Y give
                // "X,Y,", then "X,Y".
                String bcmModel = name.substring(0, name.length() - 1);
                String text = JSON.toJSONString(datas);
                // Display names are cut to 1024 characters, dimensiontext to 255, while
                // dimensiontext_tag keeps the complete JSON.
                getModel().setValue(FIELD_DIMENSIONVAL, (bcmModel.length() > 1024) ? bcmModel.substring(0, 1024) : bcmModel, filterEntryIndex);
                getModel().setValue(FIELD_DIMENSIONTEXT, text.length() > 255 ? text.substring(0, 255) : text, filterEntryIndex);
                getModel().setValue(FIELD_DIMENSIONTEXT_TAG, text, filterEntryIndex);
                break;

            case "dimreturn":
                int i = getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // The dimension picker returns one FAFF7Return whose name, id and number fill the
                // current row.
                FAFF7Return faff7Return = (FAFF7Return) returnObj;
                getModel().setValue(FIELD_DIMENSION, faff7Return.getName(), i);
                getModel().setValue("dimensionid", faff7Return.getId(), i);
                getModel().setValue("dimensionnum", faff7Return.getNumber(), i);
                break;
        }
    }
}
