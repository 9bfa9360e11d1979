/*
 * Drives the analysis system configuration page for the system given in the custom parameter
 * "anaSystemId". On each bind it shows the system's name, number and module range, and the counts
 * of dimensions, measures, analysis models, mapping relationships and sync schemas. It also embeds
 * the list that matches the selected setting tile into the "listflex" container. The selected tile
 * is kept in the page cache under "listPageKey", so a rebind reopens the same list. The page also
 * warns when creating a system from a template failed to create the table, opens the system edit
 * form as a modal, and offers a static helper that lets child forms refresh this page.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;

public class FAFAnalysisSystemConfigEdit extends AbstractFormPlugin {

    /**
     * Maps each clickable tile key to the bill form id of its list. The same keys drive the
     * "<key>_block" highlight styling, so a new tile needs an entry here and a matching block
     * control.
     */
    private static final HashMap<String, String> formIdMap = new HashMap<>();

    static {
        formIdMap.put("dim_setting", "pa_dimension");
        formIdMap.put("metric_setting", "pa_measure");
        formIdMap.put("module_setting", "pa_analysismodel");
        formIdMap.put("mapping_setting", "pa_mappingrelationship");
        formIdMap.put("syncschema_setting", "pa_syncdataschema");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers the five setting tiles and the "edit" button handled in click.
        this.addClickListeners("dim_setting", "metric_setting","module_setting","mapping_setting","syncschema_setting","edit");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Runs on every bind, including after updateView. Building the properties panel last also
        // reloads the embedded list.
        this.processReturnCreateSystemByTemplate();
        this.initAnaSystemBasePanel();
        this.initMulPropertiesPanel();
    }

    @SuppressWarnings("unchecked")
    private void processReturnCreateSystemByTemplate(){
        Map<String,String> returnData = (Map<String,String>) this.getView().getFormShowParameter()
                .getCustomParam("returnData");

        // The prompt appears when returnData is present and its "createTabelFlag" is anything
        // other than "true", including missing. Without returnData the page opens normally.
        if(returnData != null && !"true".equals(returnData.get("createTabelFlag"))){
            // The button captions are keyed by MessageBoxResult values, so No reads "handle later"
            // and Yes reads "go now".
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("稍后处理",
                    "FAFAnalysisSystemConfigEdit_0", "macc-faf-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立即前往",
                    "FAFAnalysisSystemConfigEdit_1", "macc-faf-formplugin", new Object[0]));
            this.getView().showConfirm(null,
                    ResManager.loadKDString("分析模型自动创建数据表失败，请前往分析模型手工重试。", "FAFAnalysisSystemConfigEdit_2",
                            "macc-faf-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("createTabelfailure"),btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if("createTabelfailure".equals(event.getCallBackId())){
            MessageBoxResult result = event.getResult();
            // The results are compared by their int values; only Yes opens the model, and No just
            // closes the box.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {

                //打开分析模型界面
                Map<String,Object> returnData = (Map<String,Object>) this.getView().getFormShowParameter()
                        .getCustomParam("returnData");
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("pa_analysismodel");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The id goes through String.valueOf, so a numeric or a text value both parse; for
                // example, "1001" gives 1001L.
                fsp.setPkId(Long.valueOf(String.valueOf(returnData.get("modelId"))));
                this.getView().showForm(fsp);
            }
        }
    }

    private void initAnaSystemBasePanel() {
        DynamicObject currentAnaSystem = FAFAnasystemSettingHelper.getAnasystemSettingById(this.getCurrentAnaSystemId());
        Label name = this.getControl("name");
        name.setText(currentAnaSystem.getString("name"));
        Label number = this.getControl("number");
        number.setText(currentAnaSystem.getString("number"));
        Label moduleRange = this.getControl("modulerange");
        // Module range is optional; when it is absent the label keeps its default text.
        if (currentAnaSystem.getDynamicObject("modulerange") != null) {
            moduleRange.setText(currentAnaSystem.getDynamicObject("modulerange").getString("name"));
        }
        //根据启用状态隐藏对应按钮
        this.getView().setVisible(Boolean.FALSE, currentAnaSystem.getBoolean("enable") ? "unable" : "enable");
    }

    private void initMulPropertiesPanel() {
        // The counts are keyed by the same form ids as the formIdMap values. A missing key yields
        // a null Integer, and String.valueOf then shows the text "null".
        Map<String, Integer> anaSystemEachPropertyCount = FAFAnasystemSettingHelper.getAnaSystemEachPropertyCount(this.getCurrentAnaSystemId());

        Label dimNumber = this.getControl("label_dim_number");
        dimNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_dimension")));

        Label metricNumber = this.getControl("label_metric_number");
        metricNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_measure")));

        Label moduleNumber = this.getControl("label_module_number");
        moduleNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_analysismodel")));

        Label mappingNumber = this.getControl("label_mapping_number");
        mappingNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_mappingrelationship")));

        Label syncSchemaNumber = this.getControl("label_syncSchema_number");
        syncSchemaNumber.setText(String.valueOf(anaSystemEachPropertyCount.get("pa_syncdataschema")));
        this.showEachListPageByKey();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("dim_setting".equals(key) || "metric_setting".equals(key)||"module_setting".equals(key)||"mapping_setting".equals(key)||"syncschema_setting".equals(key)) {
            // The key is cached before the list is shown, so a later rebind, for example after the
            // edit form returns, keeps this tile selected.
            this.getPageCache().put("listPageKey", key);
            this.showEachListPageByKey();
        } else if ("edit".equals(key)){
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(this.getCurrentAnaSystemId());
            billShowParameter.setFormId("pa_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "anaSystemEdit" is matched in closedCallBack to decide whether to
            // refresh.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            this.getView().showForm(billShowParameter);
        }
    }

    private void showEachListPageByKey(){
        String listPageKey = this.getPageCache().get("listPageKey");
        // Falls back to the dimension list when nothing is cached, as on first open.
        listPageKey = StringUtils.isEmpty(listPageKey)? "dim_setting" : listPageKey;
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formIdMap.get(listPageKey));
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("listflex");
        // FAFAnalysisModelList reads this parameter to filter its rows and to preset the system on
        // new bills.
        showParameter.setCustomParam("anaSystemId",this.getCurrentAnaSystemId());
        // Only the analysis model list gets an explicit caption.
        if ("module_setting".equals(listPageKey)){
            showParameter.setCaption(ResManager.loadKDString("分析模型", "FAFAnalysisSystemConfigEdit_3", "macc-faf-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
        addPageKeyClickStyle(listPageKey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String returnData = (String) closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Only the return value "1" triggers a refresh. updateView re-runs beforeBindData, which
        // reloads the base info, the counts and the cached list.
        if("anaSystemEdit".equals(actionId) && "1".equals(returnData)){
            this.getView().updateView();

        }
    }

    /**
     * Colours the selected tile with "themeColor" and every other tile "transparent". An unknown
     * key leaves all five tiles transparent.
     */
    private void addPageKeyClickStyle(String listPageKey) {
        for (String key : formIdMap.keySet()) {
            Map<String, Object> blockStyle = new HashMap<>();
            if (key.equals(listPageKey)) {
                blockStyle.put("bc", "themeColor");
            } else {
                blockStyle.put("bc", "transparent");
            }
            this.getView().updateControlMetadata(key + "_block", blockStyle);
        }
    }

    private Long getCurrentAnaSystemId() {
        return Long.valueOf(this.getView().getFormShowParameter().getCustomParam("anaSystemId").toString());
    }

    /**
     * Walks two levels up: the saved bill's parent is the embedded list, and that list's parent
     * must be "pa_anasystemconfig". Forms from apps other than "pa" or "faf" are ignored.
     */
    public static void refreshParentPageAfterSave(IFormView sourceView) {
        // 适用保存操作后刷新父级列表
        String[] permAppIds = {"pa", "faf"};
        if (ArrayUtils.contains(permAppIds, sourceView.getFormShowParameter().getAppId())) {
            IFormView listView = sourceView.getParentView();
            if(listView != null){
                IFormView anaSystemConfigView = listView.getParentView();
                if(anaSystemConfigView != null && "pa_anasystemconfig".equals(anaSystemConfigView.getEntityId())){
                    anaSystemConfigView.updateView();
                    // Sends the parent's refresh through the saving form's response, the same way
                    // FAFAnalysisModelList does after a delete.
                    sourceView.sendFormAction(anaSystemConfigView);
                }
            }
        }
    }
}
