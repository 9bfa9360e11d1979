/*
 * Drives the upgrade-record list. The "upgrade" button opens the model selection dialog modally,
 * with a close callback pointing back to this plugin. When the dialog closes with action id
 * "model_upgrade_select", its return value is the system-id-to-model-ids map. That map goes
 * through the upgrade pre-processing and is then submitted as a background upgrade task. The list
 * is refreshed only after both calls succeed.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.asynctask.model.BackGroupUpgradeTaskCreator;
import kd.macc.faf.exception.ModelUpgradeException;
import kd.macc.faf.helper.ModelUpgradeHelper;

/**
 * <p>升级分录列表插件</p>
 */
public class FAFModelUpgradeRecordListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("upgrade");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("upgrade".equals(itemKey)) {
            // 打开模型升级页
            FAFModelUpgradeSelectFormPlugin.openBy(this.getView(), this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // This id has to match the one openBy places on the close callback; other callbacks fall
        // through untouched.
        if ("model_upgrade_select".equals(actionId)) {
            // The dialog returns this map from its OK button. It is keyed by system id, each key
            // mapping to the chosen model ids.
            Map<Long, List<Long>> toUpgradeSystemModelsMap = (Map<Long, List<Long>>) closedCallBackEvent.getReturnData();
            // A null or empty result, for example when the dialog is closed without OK, skips both
            // upgrade calls.
            if (!CollectionUtils.isEmpty(toUpgradeSystemModelsMap)) {
                try {
                    // 模型升级前置处理
                    ModelUpgradeHelper.preExecuteUpgradeModel(toUpgradeSystemModelsMap);
                    // 提交后台任务执行模型升级
                    BackGroupUpgradeTaskCreator.createBackGroundModelUpgradeTask(this.getView(), toUpgradeSystemModelsMap);
                    // Refreshing after submission makes the newly queued upgrades show up in the
                    // list.
                    this.getView().invokeOperation("refresh");
                } catch (ModelUpgradeException modelUpgradeException) {
                    // A ModelUpgradeException from pre-processing or submission becomes a tip
                    // asking the user to choose other models; no task refresh follows.
                    getView().showTipNotification(
                            "所选模型升级状态存在【新增】或【进行中】的模型，请重新选择模型进行升级。");
                } catch (Exception exception) {
                    // Other failures are rethrown with the cause's message when present, otherwise
                    // with the exception's own message.
                    throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
                }
            }
        }
    }

}
