/*
 * Runs, on the first new-data event for each data center in this process, a background scan of
 * analysis models that have a table number, creating the entity table for any model whose table is
 * not yet registered.
 */
package kd.macc.faf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

/**
 * desc: 扫描重建模型插件
 */
public class FAFScanRebuildModelPlugin extends AbstractFormPlugin {
    /**
     * A static map shared by all plugin instances in the process, keyed by data-center account id;
     * a present entry marks that center's scan as already started.
     */
    private static final Map<String, Boolean> centerIdMap = new ConcurrentHashMap<>();

    // 每个数据中心只执行一次：后台重建缺失的分析模型表
    @Override
    public void createNewData(BizDataEventArgs e) {
        // The data-center id is resolved from the current request's account and tenant, so each
        // center is scanned separately.
        String centerId = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId()).getAccountId();
        // Later events for the same center skip the scan; the entry is never removed while the
        // process runs.
        if (centerIdMap.get(centerId) == null) {
            centerIdMap.put(centerId, Boolean.TRUE);
            Runnable runnable = () -> {
                // Models whose table number is a single space are excluded in the query, and empty
                // numbers are filtered out in the loop below.
                QFilter qFilter = new QFilter("tablenumber", "!=", " ");
                DynamicObjectCollection analysisModels = QueryServiceHelper.query("pa_analysismodel", "id,tablenumber,tablename", new QFilter[]{qFilter});
                for (DynamicObject analysisModel : analysisModels) {
                    String tableNumber = analysisModel.getString("tablenumber");
                    if (StringUtils.isNotEmpty(tableNumber)) {
                        // 判断表是否存在，不存在的创建，存在的不管
                        boolean exist = MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(tableNumber));
                        if (!exist) {
                            String tableName = analysisModel.getString("tablename");
                            Long id = analysisModel.getLong("id");
                            FAFTableUtil.createOrDropTable(id, FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName, Boolean.FALSE);
                        }
                    }
                }
            };
            // The scan runs on a platform thread pool under a fixed task name, and createNewData
            // returns without waiting for it.
            ThreadPools.executeOnce("PAScanRebuildModelPlugin", runnable);
        }

    }
}
