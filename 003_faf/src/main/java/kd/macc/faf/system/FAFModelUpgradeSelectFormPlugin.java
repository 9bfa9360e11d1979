/*
 * Runs the modal dialog where the user pairs each analysis system with the models to upgrade, one
 * entry row per system. Both F7 pickers are narrowed before they open. The system picker offers
 * only systems that have upgradable models and are not already in the entry. The model picker
 * offers only the upgradable models of the focused row's system. On OK, the rows are checked and
 * turned into a system-id-to-model-ids map, which goes back to the caller through the close
 * callback opened by openBy.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.helper.ModelUpgradeHelper;

/**
 * <p>模型升级选择器</p>
 */
public class FAFModelUpgradeSelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key of the entry whose rows each carry a system and a multi-select list of models.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plugin listens for the OK click and for the F7 events of both pickers;
        // beforeF7Select tells them apart by field name.
        addClickListeners("btnok");
        BasedataEdit system = (BasedataEdit) this.getControl("system");
        system.addBeforeF7SelectListener(this);
        MulBasedataEdit model = (MulBasedataEdit) this.getControl("model");
        model.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Validation runs before anything is returned; on the first invalid row the dialog
            // stays open.
            if (validateEmpty()) {
                Map<Long, List<Long>> systemIdToModelIdsMap = buildReturnData();
                // The data has to be handed to the parent before close, so the parent's close
                // callback receives this map as its return data.
                this.getView().returnDataToParent(systemIdToModelIdsMap);
                this.getView().close();
            }
        }
    }

    /**
     * 构建返回数据
     */
    private HashMap<Long, List<Long>> buildReturnData() {
        // Each row adds one entry keyed by its system id. If two rows hold the same system id, the
        // later row's model list replaces the earlier one.
        HashMap<Long, List<Long>> systemIdToModelIdsMap = new HashMap<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject entry : entryEntity) {
            long systemId = entry.getLong("system_id");
            // Each element of the multi-select "model" collection holds the chosen model under
            // fbasedataid; its id is collected in row order.
            List<Long> modelIds = entry.getDynamicObjectCollection("model").stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            systemIdToModelIdsMap.put(systemId, modelIds);
        }
        return systemIdToModelIdsMap;
    }

    /**
     * 表体存在即非空校验
     */
    private boolean validateEmpty() {
        // Rows are checked in order and the first gap is reported with a 1-based row number. A
        // missing system in the row at index 0, for example, is reported as row 1.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            getView().showTipNotification("升级分录不允许为空。");
            return false;
        } else {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                if (entry.getDynamicObject("system") == null) {
                    getView().showTipNotification(String.format(
                            "第%s行分录明细中,分析体系不能为空。",
                            i + 1));
                    return false;
                }
                // The model check runs only after the system check has passed for the same row.
                if (CollectionUtils.isEmpty(entry.getDynamicObjectCollection("model"))) {
                    getView().showTipNotification(String.format(
                            "第%s行分录明细中,分析模型不能为空。",
                            i + 1));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        switch (fieldKey) {
            case "system":
                // 过滤出待升级模型的体系
                Map<Long, List<Long>> currentToUpgradeModelIds = ModelUpgradeHelper.getCurrentEnableUpgradeModelIds();
                // When there is nothing to upgrade, no custom filter is added.
                if (!CollectionUtils.isEmpty(currentToUpgradeModelIds)) {
                    Set<Long> upgradeSystemIds = new HashSet<>(currentToUpgradeModelIds.keySet());
                    // 移除分录中选择过的
                    Set<Long> selectedSystemIds = entryEntity.stream().map(entry -> entry.getLong("system_id")).collect(Collectors.toSet());
                    upgradeSystemIds.removeAll(selectedSystemIds);
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", upgradeSystemIds));
                }
                break;
            case "model":
                EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
                // The model picker belongs to the focused row, so the system is read from that
                // same row.
                int focusRow = entryGrid.getEntryState().getFocusRow();
                Long systemId = (Long) this.getModel().getValue("system_id", focusRow);
                // A row with no system chosen reads as 0 here. The picker is cancelled before any
                // model query runs.
                if (0 == systemId) {
                    getView().showTipNotification("请先选择分析体系。");
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The upgradable-model map is fetched again here, and only that system's model ids
                // are offered.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", ModelUpgradeHelper.getCurrentEnableUpgradeModelIds().get(systemId)));
                break;
            default:
                break;
        }
    }

    /**
     * <p>打开模型升级选择页</p>
     */
    public static void openBy(IFormView formView, IFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("faf_modelupgradeselect");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "model_upgrade_select" goes back to formPlugin on close; the list plugin
        // matches on that id to start the upgrade.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "model_upgrade_select"));
        formView.showForm(formShowParameter);
    }

}
