/*
 * Lists the detail data of one analysis model, identified by the custom parameters
 * "analysis_model" and "analysis_system", and lets the user view that data or delete rows. A
 * delete is wrapped in a distributed lock named after the model's detail entity. beforeDoOperation
 * acquires the lock and, from the rows about to be deleted, builds summaryDataDTO with their
 * organizations and periods or date range. afterDoOperation then either runs the incremental
 * summary with that lock or force-unlocks it. summaryDataDTO is the state shared between the two
 * hooks. The page also records its id in the parent page cache on creation and removes it before
 * closing.
 */
package kd.macc.faf.system;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.datareview.FAFDataReview2Plugin;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.summary.FAFSummaryDataDTO;
import kd.macc.faf.summary.SummaryIncreaseDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 描述：分析模型动态实体数据列表插件
 *
 */
public class FAFDynamicBuildMetaListPlugin extends AbstractListPlugin {

    public static final Log log = LogFactory.getLog(FAFDynamicBuildMetaListPlugin.class);
    /**
     * Assigned in beforeDoOperation only while the lock is held, and read in afterDoOperation to
     * choose between running the summary and releasing the lock.
     */
    private FAFSummaryDataDTO summaryDataDTO;

    @Override
    public void registerListener(final EventObject e) {
        this.addItemClickListeners(new String[]{"viewdata", "delete"});
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final IFormView view = this.getView();
        final IFormView parentView = view.getParentView();
        if (parentView != null) {
            // The parent can locate this page through "importPageId" while it is open;
            // beforeClosed removes the entry again.
            parentView.getPageCache().put("importPageId", view.getPageId()); // 将当前页面id记录到父页面缓存
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        final String itemKey = evt.getItemKey();
        final FormShowParameter fsp = this.getView().getFormShowParameter();
        final Object analysisSystem = fsp.getCustomParam("analysis_system");
        final Object analysisModel = fsp.getCustomParam("analysis_model");
        // 查看分析模型数据
        if ("viewdata".equals(itemKey)) {
            // Both parameters are required, and they are parsed from their string form, so they
            // may arrive as numbers or numeric strings.
            if (analysisSystem != null && analysisModel != null) {
                final Long analysisSystemId = Long.parseLong(analysisSystem.toString());
                final Long analysisModelId = Long.parseLong(analysisModel.toString());
                FAFDataReview2Plugin.openF7(this, null, analysisSystemId, analysisModelId, null, null);
            }
        }
        // 删除前先传参
        else if ("delete".equals(itemKey)) {
            // Without a model id the delete is never invoked.
            if (analysisModel != null) {
                // 传参到删除之前的操作里面
                final OperateOption operateOption = OperateOption.create();
                final String analysisModelStr = String.valueOf(analysisModel);
                operateOption.setVariableValue("analysismodel", analysisModelStr);
                // 获取属性选中的行的值
                final ListSelectedRowCollection selectedRowsCol = this.getSelectedRows();
                for (final ListSelectedRow selectedRow : selectedRowsCol) {
                    operateOption.setVariableValue(String.valueOf(selectedRow.getPrimaryKeyValue()), String.valueOf(selectedRow.getRowKey()));
                }
                this.getView().invokeOperation("delete", operateOption);
            }
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        final IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().remove("importPageId");
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        final String keyName = ((FormOperate) e.getSource()).getOperateKey();
        // 此处判断指的是删除后台操作，之后会走到afterDoOperation()中
        if ("delete".equals(keyName)) {

            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // With no selected rows no lock is taken and the operation goes ahead untouched.
            if (selectedRows.size() > 0) {

                final IFormView view = this.getView();
                final Object analysisModelId = view.getFormShowParameter().getCustomParam("analysis_model");
                // The model's table number gives the detail entity number, which serves both as
                // the lock name and as the entity that is queried.
                final DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                final String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
                DLock dLock = null;
                boolean tryLock = false;
                try {
                    dLock = DLockHelper.create(entityNumber);
                    // The lock attempt is time-bounded. A held lock means another task is
                    // processing this model's data, so the delete is cancelled with a tip instead
                    // of waiting.
                    if (dLock != null && dLock.tryLock(1000)) {
                        // This flag tells the catch block whether this call owns the lock and must
                        // release it.
                        tryLock = true;
                        log.info(String.format("FAFDynamicBuildMetaListPlugin before delete data, lock : %s", dLock));
                        // 获取需要删除的ids
                        final Set<Long> needDeleteIdSet = new HashSet<>(selectedRows.size());
                        selectedRows.forEach(selectedRow -> needDeleteIdSet.add(Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue()))));
                        // 根据ids获取需要重计算的数据
                        this.summaryDataDTO = buildSummaryDtoBeforeDelete(analysisModelObj, needDeleteIdSet);
                        // A null summary means none of the selected ids were found, or the period
                        // dimension gave no usable time type. The delete is then cancelled and the
                        // lock released at once. Otherwise the lock stays held across the delete
                        // for afterDoOperation to use or release.
                        if (this.summaryDataDTO == null) {
                            e.setCancel(true);
                            log.info("FAFDynamicBuildMetaListPlugin before delete data, algoX summary calculate Failed to build summaryDataDTO");
                            DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
                        }
                    } else {
                        e.setCancel(true);
                        // 无法拿到锁，视为其他任务正在对模型的数据进行处理，此处阻止删除；提示用户稍后进行删除
                        view.showTipNotification(ResManager.loadKDString("当前分析模型正在进行其他任务的数据处理，目前无法删除数据，请稍后再试。",
                                "FAFDynamicBuildMetaListPlugin_0", "macc-faf-formplugin", new Object[0]));
                    }
                } catch (Exception ex) {
                    // Any failure cancels the delete; the lock is force-released only if this call
                    // acquired it.
                    e.setCancel(true);
                    log.error(String.format("FAFDynamicBuildMetaListPlugin before delete data error, lock : %s, tryLock : %s", dLock, tryLock), ex);
                    if (dLock != null && tryLock) {
                        DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        final OperationResult operationResult = e.getOperationResult();
        final Object source = e.getSource();
        // 点击删除之后执行以下动作：
        if (source instanceof Delete) {
            final Object analysisModelId = this.getView().getFormShowParameter().getCustomParam("analysis_model");
            final DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel", "tablenumber");
            final String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
            try {
                // A new handle for the same lock name is created and passed to summaryIncrease.
                final DLock dLock = DLockHelper.create(entityNumber);
                // The summary runs only when the delete succeeded and beforeDoOperation produced a
                // summary; in every other case the lock is force-released.
                if (operationResult.isSuccess() && this.summaryDataDTO != null) {
                    // 数据删除成功，执行算X汇总计算
                    log.info("FAFDynamicBuildMetaListPlugin after delete data successful, algoX summary calculate begin");
                    // The helper is created with the current time in milliseconds as a string.
                    final SummaryIncreaseDataHelper summaryIncreaseDataHelper = new SummaryIncreaseDataHelper(String.valueOf(System.currentTimeMillis()));
                    summaryIncreaseDataHelper.summaryIncrease(this.summaryDataDTO, dLock, entityNumber);
                } else {
                    log.info(String.format("FAFDynamicBuildMetaListPlugin after delete data failed, release lock : %s, operationResult : %s, summaryDataDTO : %s",
                            dLock, operationResult.isSuccess(), this.summaryDataDTO));
                    // 数据删除失败，进行锁的释放
                    DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
                }
            } catch (Exception ex) {
                // On any exception the lock is force-released so the model is not left locked.
                log.error("FAFDynamicBuildMetaListPlugin after delete data error", ex);
                // 异常后直接释放锁
                DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
            }
        }
    }

    /**
     * Finds the organization field and the period field among the model's dimensions, then reads
     * those fields for the rows about to be deleted. A period source of bd_period or
     * pa_analysisperiod gives period mode, which collects distinct org and period ids. A period
     * dimension without a source and of date type gives date mode, which collects orgs and the
     * earliest and latest dates. For example, rows dated days 3, 1 and 5 give a range of day 1 to
     * day 5. Returns null when no rows match or no time type was found.
     */
    private FAFSummaryDataDTO buildSummaryDtoBeforeDelete(final DynamicObject analysisModelObj, final Set<Long> needDeleteIdSet) {
        String orgField = "";
        String periodField = "";
        TimeTypeEnum timeTypeEnum = null;
        final String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
        // 判断组织和期间
        final DynamicObjectCollection dimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        for (final DynamicObject dimensionRow : dimensionCol) {
            // The scan stops once the org field, the period field and the time type are all known.
            if (StringUtils.isNotEmpty(orgField) && StringUtils.isNotEmpty(periodField) && timeTypeEnum != null) {
                break;
            }
            final DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            if (dimension != null) {
                final String field = dimension.getString("number");
                // necessity_dim marks which dimension is the organization and which is the period.
                final String necessityDim = dimensionRow.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    orgField = field;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    periodField = field;
                    final DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
                    if (dimensionSource != null) {
                        final String sourceType = dimensionSource.getString("number");
                        if ("bd_period".equals(sourceType) || "pa_analysisperiod".equals(sourceType)) {
                            timeTypeEnum = TimeTypeEnum.PERIOD;
                        }
                    } else {
                        if (DimensionTypeEnum.DATE.getCodeString().equals(dimension.getString("dimensiontype"))) {
                            timeTypeEnum = TimeTypeEnum.DATE;
                        }
                    }
                }
            }
        }
        final QFilter idFilter = new QFilter("id", "in", needDeleteIdSet);
        final DynamicObjectCollection successImportData = QueryServiceHelper.query(entityNumber, orgField + "," + periodField, idFilter.toArray());
        // Null here makes beforeDoOperation cancel the delete and release the lock.
        if (successImportData == null || successImportData.isEmpty()) {
            return null;
        } else {
            // Sets remove duplicates, so many deleted rows of the same org and period yield one
            // entry each.
            final Set<Long> orgIdSet = new HashSet<>(needDeleteIdSet.size());
            FAFSummaryDataDTO summaryData = null;
            if (TimeTypeEnum.PERIOD == timeTypeEnum) {
                // 按照期间收集
                final Set<Long> periodIdSet = new HashSet<>(needDeleteIdSet.size());
                for (final DynamicObject importData : successImportData) {
                    orgIdSet.add(importData.getLong(orgField));
                    periodIdSet.add(importData.getLong(periodField));
                }
                summaryData = new FAFSummaryDataDTO(analysisModelObj, orgIdSet.toArray(), periodIdSet.toArray(),
                        String.valueOf(TimeTypeEnum.PERIOD.getCode()), null, null);
            } else if (TimeTypeEnum.DATE == timeTypeEnum) {
                // 按照日期收集
                Date startDate = null;
                Date endDate = null;
                for (final DynamicObject importData : successImportData) {
                    orgIdSet.add(importData.getLong(orgField));
                    final Date currentDate = importData.getDate(periodField);
                    // Each date widens the range only when it falls before the current start or
                    // after the current end.
                    if (startDate == null || currentDate.before(startDate)) {
                        startDate = currentDate;
                    }
                    if (endDate == null || currentDate.after(endDate)) {
                        endDate = currentDate;
                    }
                }
                summaryData = new FAFSummaryDataDTO(analysisModelObj, orgIdSet.toArray(), null,
                        String.valueOf(TimeTypeEnum.DATE.getCode()), startDate, endDate);
            }
            // Stays null when the time type is neither period nor date, even if rows were found.
            return summaryData;
        }
    }

}
