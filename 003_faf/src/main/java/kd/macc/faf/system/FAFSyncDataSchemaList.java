/*
 * Backs the sync-data-scheme list, opened with an optional "anaSystemId" custom parameter. When
 * that id is present and non-zero, the list, the analysis-model combo filter and the opened bills
 * are all tied to it. After a successful delete, preview and log rows tied to each deleted scheme
 * are removed too. The parent page is refreshed only when it is the analysis-system configuration
 * page.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.helper.FAFTableDataHelper;

/**
 * <p> 同步数据方案列表插件 </p>
 */
public class FAFSyncDataSchemaList extends AbstractListPlugin {

    /**
     * Set in filterContainerInit when a system id is present; it receives the analysis-model combo
     * items.
     */
    private CommonFilterColumn analysisModelNameFilter;

    public void setFilter(SetFilterEvent e) {
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        // A missing or zero system id leaves the list unfiltered.
        if (anaSystemId != null && 0 != anaSystemId) {
            QFilter filter = new QFilter("model", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Bills opened from this list inherit the system id, so they know which analysis system
        // they belong to.
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && 0 != anaSystemId) {
            // 打开单据时传递所属的分析体系信息
            e.getParameter().setCustomParam("anaSystemId", anaSystemId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Clean-up runs only for the delete operation and only when it succeeded as a whole.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            // 获取父页面以便刷新
            IFormView anaSystemConfigView = this.getView().getParentView();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Each deleted scheme id drives two deletes, of pa_taskpreview rows and of pa_tasklog
            // rows whose syncdatascheme matches it.
            for (Object successPkId : successPkIds) {
                QFilter[] qFilters = new QFilter[]{new QFilter("syncdatascheme", "=", successPkId)};
                // 删除预览数据
                FAFTableDataHelper.delete("pa_taskpreview", qFilters);
                // 删除日志数据
                FAFTableDataHelper.delete("pa_tasklog", qFilters);
            }
            // The parent is refreshed only when it is the pa_anasystemconfig page; its update is
            // sent through this view.
            if (anaSystemConfigView != null && "pa_anasystemconfig".equals(anaSystemConfigView.getEntityId())) {
                anaSystemConfigView.updateView();
                this.getView().sendFormAction(anaSystemConfigView);
            }
        }
    }

    /**
     * 过滤控件构建时初始化控件数据
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 自定义过滤字段值都缺省过滤体系信息
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && 0 != anaSystemId) {
            QFilter filter = new QFilter("model", "=", anaSystemId);
            // The helper returns value sets keyed by field; the "analysismodel" set holds
            // "id,name" strings for schemes in this system.
            Map<String, LinkedHashSet<String>> modelMap = FAFSyncDataSchemeHelper.
                    queryCommonFilter(filter.toArray());
            LinkedHashSet<String> analysisModelList = modelMap.get("analysismodel");
            // The combo items go on the model-name column of the common filter.
            analysisModelNameFilter = (CommonFilterColumn) args.getFilterColumn("analysismodel.name");
            this.setItemList(analysisModelList, analysisModelNameFilter);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("analysismodel.id".equals(fieldName) || "analysismodel.name".equals(fieldName)) {
            Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
            QFilter modelFilter = new QFilter("model", "=", anaSystemId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            Map<String, LinkedHashSet<String>> modelMap = FAFSyncDataSchemeHelper.
                    queryCommonFilter(modelFilter.toArray());
            // Only the id part before the first comma is kept. For example, "1001,Sales" gives
            // 1001.
            List<Long> modelIds = modelMap.get("analysismodel").stream().
                    map(str -> Long.parseLong(str.split(",")[0])).collect(Collectors.toList());
            // The model picker is limited to models used by this system's schemes that are also
            // enabled ("1").
            args.getQfilters().add(new QFilter("id", "in", modelIds).and(enableFilter));
        }
    }

    /**
     * 设置分析模型下拉列表
     *
     * @param valueList 数据值
     */
    private void setItemList(LinkedHashSet<String> valueList, CommonFilterColumn anaModelName) {
        // With no model values, the column keeps whatever combo items it already had.
        if (valueList != null) {
            List<ComboItem> itemList = new ArrayList<>();
            for (String idAndName : valueList) {
                ComboItem item = new ComboItem();
                // Each "id,name" string becomes one item. For example, "1001,Sales" gives value
                // "1001" and caption "Sales".
                String[] values = idAndName.split(",");
                item.setValue(values[0]);
                item.setCaption(new LocaleString(values[1]));
                itemList.add(item);
            }
            anaModelName.setComboItems(itemList);
        }
    }
}
