/*
 * Backs the upgrade-record form, where the user retries or cancels model upgrades for the rows
 * picked in the entry grid. Both actions read the system id from the header and one model id from
 * each selected row. Retry runs the upgrade pre-processing step and then submits a background
 * upgrade task. Cancel asks the helper for a success flag and a message. After a successful
 * cancel, this page and its parent page are both refreshed.
 */
package kd.macc.faf.system;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.asynctask.model.BackGroupUpgradeTaskCreator;
import kd.macc.faf.exception.ModelUpgradeException;
import kd.macc.faf.helper.ModelUpgradeHelper;

/**
 * <p>模型升级分录表插件</p>
 */
public class FAFModelUpgradeRecordFormEdit extends AbstractFormPlugin {
    /**
     * Key of the entry grid that holds one model per row; retry and cancel both read their
     * selection from it.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks only reach itemClick once this listener is registered; the two item keys
        // are told apart there.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("cancelupgrade".equals(itemKey)) {
            cancelUpgrade();
        } else if ("retry".equals(itemKey)) {
            retryUpgrade();
        }
    }

    /**
     * 重试更新
     */
    private void retryUpgrade() {
        // 获取分录选中行信息
        int[] selectedRows = ((EntryGrid) getControl(ENTRY_ENTITY)).getEntryState().getSelectedRows();
        // With no row selected, the user gets a tip and nothing is sent to the helper or the task
        // creator.
        if (ArrayUtils.isEmpty(selectedRows)) {
            getView().showTipNotification("请选择需要重试的模型升级分录数据。");
            return;
        }
        // The system id is read from the header without a row index, so every selected model is
        // filed under this one system.
        Long systemId = (Long) this.getModel().getValue("anasystem_id");
        // Each selected row index is mapped to that row's anamodel_id. For example, rows {0, 2}
        // give a list of two model ids in selection order.
        List<Long> modelIds = Arrays.stream(selectedRows).boxed().map(index -> (Long) this.getModel().getValue("anamodel_id", index)).collect(Collectors.toList());
        Map<Long, List<Long>> retryModelSystemMap = new HashMap<>();
        // The map has a single key, but it uses the same system-to-models shape the list page
        // passes to the same two calls.
        retryModelSystemMap.put(systemId, modelIds);
        try {
            // 模型升级前置处理
            ModelUpgradeHelper.preExecuteUpgradeModel(retryModelSystemMap);
            // 提交后台任务执行模型升级
            BackGroupUpgradeTaskCreator.createBackGroundModelUpgradeTask(this.getView(), retryModelSystemMap);
            // The success tip and refresh run only when neither the pre-processing nor the task
            // submission threw.
            this.getView().showSuccessNotification("重试成功");
            this.getView().invokeOperation("refresh");
        } catch (ModelUpgradeException modelUpgradeException) {
            // A ModelUpgradeException from either call is shown as a tip and not rethrown, so the
            // page stays open and unchanged.
            getView().showTipNotification("仅允许对升级状态为【失败】或【已取消】的旧版本模型任务进行重试。");
        } catch (Exception exception) {
            // Any other failure is rethrown as a business exception. It carries the cause's
            // message when there is a cause, otherwise the exception's own message.
            throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        }
    }

    /**
     * 取消升级
     */
    private void cancelUpgrade() {
        // 获取分录选中行信息
        int[] selectedRows = ((EntryGrid) getControl(ENTRY_ENTITY)).getEntryState().getSelectedRows();
        if (ArrayUtils.isEmpty(selectedRows)) {
            getView().showTipNotification("请选择需要取消的模型升级分录数据。");
            return;
        }
        Long systemId = (Long) this.getModel().getValue("anasystem_id");
        // Model ids are collected the same way as in retry, one per selected row.
        List<Long> modelIds = Arrays.stream(selectedRows).boxed().map(index -> (Long) this.getModel().getValue("anamodel_id", index)).collect(Collectors.toList());
        try {
            Tuple<Boolean, String> isSucceed = ModelUpgradeHelper.cancelModelUpgrade(systemId, modelIds);
            // item1 reports whether the cancel went through; on failure, item2 holds the text
            // shown to the user.
            if (isSucceed.item1) {
                // 取消成功
                getView().showSuccessNotification("取消升级成功");
                getView().invokeOperation("refresh");
                // The parent page is refreshed only after a successful cancel.
                refreshParentView();
            } else {
                getView().showTipNotification(isSucceed.item2);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    /**
     * 刷新父页面信息
     */
    private void refreshParentView() {
        // The parent is looked up by the page id stored in this form's show parameters; when it is
        // not found, nothing is refreshed.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            parentView.updateView();
            // The parent's refreshed state is sent through this view, so it reaches the client
            // together with this page's response.
            getView().sendFormAction(parentView);
        }
    }
}
