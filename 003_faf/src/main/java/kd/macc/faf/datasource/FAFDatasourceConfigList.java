/*
 * Guards the data source list's delete operation by cancelling it when any selected row is a
 * preset (system) data source. A tip names the preset data sources that blocked the delete.
 */
package kd.macc.faf.datasource;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;

/**
 * 数据源配置列表插件
 */
public class FAFDatasourceConfigList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        ListSelectedRowCollection listSelectedData = args.getListSelectedData();

        // Only the delete operation is checked, and any other operation passes through.
        if ("delete".equals(operateKey)) {
            if (isSystemExistValidation(listSelectedData)) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验所选数据中是否包含预置数据源
     */
    private boolean isSystemExistValidation(ListSelectedRowCollection selectedRows) {
        // The helper takes the selected primary keys and returns names or numbers of those that
        // are preset. A non-empty result blocks the whole delete, even for the rows that are not
        // preset.
        List<String> isSystemDataSourceNameNumberList = FAFDataSourceConfigHelper.filterIsSystemDataSourceNameNumberListAmountPrimaryKeys(selectedRows.getPrimaryKeyValues());
        if (!CollectionUtils.isEmpty(isSystemDataSourceNameNumberList)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("预置数据源 %s 不能被删除",
                    "FAFDatasourceConfigList_0", "macc-faf-formplugin"), String.join(",", isSystemDataSourceNameNumberList)));
            // Returning true makes the caller cancel the operation.
            return true;
        }
        return false;
    }

}
