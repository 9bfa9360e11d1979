/*
 * Guards the report item tree list. Creating an item is blocked unless a usable category node is
 * selected in the tree, and deleting is blocked for items that other report items still reference.
 * When the list is opened from the pa_reportdefinition form, the tree is limited to the group ids
 * passed in the reportItemTypeIdSet custom parameter. In that case a btnok click or a list
 * hyperlink click is also checked: the chosen items must map to a single dimension that matches
 * existReportItemDimensionId. A mismatch cancels the event and asks for confirmation, and a Yes
 * answer runs the returndata operation.
 */
package kd.macc.faf.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.report.validate.FAFReportItemValidate;

/**
 * @Description: 报表项目-list页面插件
 */
public class FAFReportItemListPlugin extends AbstractTreeListPlugin {


    /**
     * Only the first selected tree node is checked; if the treeview control is absent, no check
     * runs and creation goes ahead.
     */
    private void beforeNewValidate(BeforeDoOperationEventArgs args) {
        TreeView treeview = this.getControl("treeview");
        if (treeview != null) {
            List<Map<String, Object>> accTypeId = treeview.getTreeState().getSelectedNodes();
            if(accTypeId.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表项目类别","FAFReportItemListPlugin_0", "macc-faf-formplugin"));
                args.setCancel(true);
            } else {
                Map<String, Object> objectMap = accTypeId.get(0);
                // 根节点不能作为报表项目类别
                if (objectMap == null || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(objectMap.get("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择报表项目类别","FAFReportItemListPlugin_0",  "macc-faf-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok routes its clicks to beforeClick, where the dimension check can cancel
        // them.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the new and delete operation keys are intercepted; every other operation passes
        // without checks.
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if (keyName.equals("new")) {
            beforeNewValidate(args);
        } else if (keyName.equals("delete")) {
            beforeDeleteValidate(args);
        }
    }

    /**
     * @Description: 校验被报表项目引用
     */
    private void beforeDeleteValidate(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Set<Long> ids = new HashSet<>(listSelectedData.size());
        Set<String> numbers = new HashSet<>(listSelectedData.size());
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            // Primary keys are cast straight to Long, so the list's keys must be Long values; both
            // the ids and the numbers go to the dependency check.
            Long primaryKeyValue = (Long)listSelectedDatum.getPrimaryKeyValue();
            ids.add(primaryKeyValue);
            String number = listSelectedDatum.getNumber();
            numbers.add(number);
        }
        Set<String> dependNames = FAFReportItemValidate.checkBeDepend(ids, numbers);
        if (!dependNames.isEmpty()) {
            // Each referencing name is quoted and joined with commas, so names A and B give
            // "A","B".
            String join = dependNames.stream().map(p -> "\"" + p + "\"").collect(Collectors.joining(","));
            // Up to five names whose joined text is at most 80 characters fit in a short tip;
            // longer lists go to a message box with the names as detail text, and in both cases
            // the delete is cancelled.
            if (dependNames.size() <= 5 && join.length() <= 80) {
                String message =  String.format(ResManager.loadKDString("已被报表项目%s所引用，不允许删除", "FAFReportItemListPlugin_2", "macc-faf-formplugin"), join);
                this.getView().showTipNotification(message);
            } else {
                String message = ResManager.loadKDString("已被以下报表项目所引用,不允许删除", "FAFReportItemListPlugin_1",  "macc-faf-formplugin");
                this.getView().showMessage(message, join, MessageTypes.Default);
            }
            args.setCancel(true);
        }
    }

    /**
     * 树初始化事件
     *
     * @param e EventObject
     */
    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);

        // 从表单个性化参数中获取报表项目分组过滤参数，并设置到树控件过滤中
        IFormView parentView = getView().getParentView();
        // The filter applies only when the list is shown inside pa_reportdefinition; an absent or
        // empty reportItemTypeIdSet leaves the tree unfiltered.
        if (parentView != null && "pa_reportdefinition".equals(parentView.getEntityId())) {
            // 从表单个性化参数中获取报表项目分组过滤参数
            String reportItemTypeIdSetJson = (String)this.getView().getFormShowParameter().getCustomParam("reportItemTypeIdSet");
            if (reportItemTypeIdSetJson != null && !reportItemTypeIdSetJson.isEmpty()) {
                // The JSON is read as a set of Long group ids, so [1,2] becomes {1,2}, and the
                // tree then shows only nodes with those ids.
                Set<Long> reportItemTypeIdSet = JSON.parseObject(reportItemTypeIdSetJson, new TypeReference<Set<Long>>() {});

                // 将报表项目分组过滤参数设置到树控件过滤中
                this.getTreeModel().getTreeFilter().add(new QFilter("id", "in", reportItemTypeIdSet));
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Button)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Passing the click event with a null link argument tells the shared check which event
            // to cancel.
            this.checkBeforeAddReportItem(evt, null);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Hyperlink clicks run the same check with the link args, so opening a row can be
        // cancelled as well.
        this.checkBeforeAddReportItem(null, args);
    }

    /**
     * @Description: 选中报表项目逻辑校验
     */
    private void checkBeforeAddReportItem(BeforeClickEvent beforeClickEvent, HyperLinkClickArgs hyperLinkClickArgs) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Outside pa_reportdefinition the selection is not checked at all.
        if (parentView == null || !"pa_reportdefinition".equals(parentView.getEntityId())) {
            return;
        }
        // 报表项目可能存在多个关联维度，选择多个报表项目时，进行报表项目多个关联维度校验
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows == null) {
            return;
        }
        // 获取选择的报表项目id，并查询成DynamicObject
        Set<Long> idSet = new HashSet<>(selectedRows.size());
        // Keys pass through String to Long, so any key whose text is a number is accepted.
        selectedRows.forEach(p -> idSet.add(Long.valueOf(String.valueOf(p.getPrimaryKeyValue()))));
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection reportItemArr = QueryServiceHelper.query("pa_reportitem",
                "id,number,name," + "group", filter.toArray());
        if (reportItemArr == null) {
            return;
        }
        // 获取选择报表项目的报表项目分组，并查询成报表项目分组对象
        Set<Long> reportTypeSet = new HashSet<>(reportItemArr.size());
        for (DynamicObject reportItemObj : reportItemArr) {
            // Duplicate groups collapse in the set, so each group is loaded only once.
            reportTypeSet.add((Long) reportItemObj.get("group"));
        }
        // 校验选择报表项目关联维度是否正确
        Set<Long> relationDimensionIdSet = new HashSet<>(1);
        QFilter reportTypeFilter = new QFilter("id", "in", reportTypeSet);
        DynamicObject[] reportItemTypeArr = BusinessDataServiceHelper.load("pa_reportitemtype",
                "id,number,name," + "dimension", reportTypeFilter.toArray());
        if (reportItemTypeArr != null) {
            for (DynamicObject reportItemTypeObj : reportItemTypeArr) {
                relationDimensionIdSet.add((Long) reportItemTypeObj.get("dimension" + "_id"));
            }
        }
        // 报表项目关联多个维度
        if (relationDimensionIdSet.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("报表项目存在多个关联维度，请重新选择报表项目。", "FAFReportItemListPlugin_3", "macc-faf-formplugin"));
            if (beforeClickEvent != null) {
                beforeClickEvent.setCancel(true);
            } else if (hyperLinkClickArgs != null) {
                hyperLinkClickArgs.setCancel(true);
            }
            return;
        }
        // 和已选择项目的报表项目分类关联维度进行比较
        Long existReportItemDimensionId = (Long) view.getFormShowParameter().getCustomParam("existReportItemDimensionId");
        if (existReportItemDimensionId == null || relationDimensionIdSet.isEmpty()) {
            return;
        }
        // 已选择报表项目关联维度和当前选择报表项目关联维度不一致时，提示是否清空已选择项目
        if (!relationDimensionIdSet.contains(existReportItemDimensionId)) {
            view.showConfirm(ResManager.loadKDString("当前所选报表项目与已选报表项目关联的维度不同，是否清空已选报表项目？", "FAFReportItemListPlugin_4", "macc-faf-formplugin"),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmClearOldReportItem", this));
            if (beforeClickEvent != null) {
                beforeClickEvent.setCancel(true);
            } else if (hyperLinkClickArgs != null) {
                hyperLinkClickArgs.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // Only the callback registered by checkBeforeAddReportItem is handled; Yes runs
        // returndata, while No leaves the view unchanged.
        if ("confirmClearOldReportItem".equals(actionId)) {
            if (MessageBoxResult.Yes == messageBoxResult) {
                this.getView().invokeOperation("returndata");
            }
        }
    }
}
