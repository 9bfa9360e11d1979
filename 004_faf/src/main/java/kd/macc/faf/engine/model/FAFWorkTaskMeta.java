/*
 * Carries the parameters of one work task: lock key, task and analysis model ids, task type, data
 * scheme, an optional single table, extraction settings and an exception listener. It exposes them
 * through the IWorkTaskTransLog contract, keyed by the transaction log id. Each constructor fills
 * a different subset of fields, and the fields it leaves out keep their default null, zero or
 * false. createOtherSchemeMeta copies a prepared task so it can run against another data scheme.
 */
package kd.macc.faf.engine.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.stream.pipe.IExceptionListener;

public class FAFWorkTaskMeta implements IWorkTaskTransLog<Long>,Cloneable{

    private static final long serialVersionUID = -6751216597898915536L;

    /**
     * No constructor or setter here assigns taskGroupId or transLogId. They stay null unless
     * subclass or same-package code sets them, and getId then returns null.
     */
    protected Long taskGroupId;
    protected Long transLogId;

    //流程线程-锁的资源ID
    protected String lockKey;
    //处理任务组的全局唯一标移
    protected DLock dlock;

    //工作任务Id
    protected Long taskId;
    protected Long analysisModelId;
    protected Long dataSchemeId;
    protected String dataSchemeName;

    protected FAFWorkTaskTypeEnum taskType;
    //执行后的状态
    protected FAFSyncLogStatusEnum logStatus;

    protected boolean needRequestLock;

    //抽取单个表时，有此编号
    protected String tableNumber;
    protected String tableName;

    //抽取单个表时，false或为空，除了明细数据外，还要把汇总层数据也抽取出来。
    //              true，则只抽取明细数据;不对汇总层进行任何处理
    protected boolean onlyDetailTable;

    //抽取参数
    protected DataExtractingDTO dataExtractingDTO;
    //总数
    protected int totalCount;
    //异常处理监听者
    protected IExceptionListener exceptionListener;

    /**
     * Task for a whole data scheme: the table fields, extraction DTO and exception listener stay
     * null.
     */
    public FAFWorkTaskMeta(String lockKey, Long taskId, Long analysisModelId, FAFWorkTaskTypeEnum taskType,boolean needRequestLock,Long dataSchemeId) {
        this.lockKey = lockKey;
        this.taskId = taskId;
        this.analysisModelId = analysisModelId;
        this.taskType = taskType;
        this.needRequestLock = needRequestLock;
        this.dataSchemeId = dataSchemeId;
    }

    /**
     * Task for a single table. It sets the table number and name and sets onlyDetailTable to
     * false; dataSchemeId and dataSchemeName stay null here.
     */
    public FAFWorkTaskMeta(String lockKey, Long taskId, Long analysisModelId, FAFWorkTaskTypeEnum taskType,
                           boolean needRequestLock,String tableNumber, String tableName){
        this.lockKey = lockKey;
        this.taskId = taskId;
        this.analysisModelId = analysisModelId;
        this.taskType = taskType;
        this.needRequestLock = needRequestLock;
        this.tableNumber = tableNumber;
        this.tableName = tableName;
        this.onlyDetailTable = false;
    }

    /**
     * Task for a data scheme with extraction parameters; exceptionListener stays null until
     * setExceptionListener is called.
     */
    public FAFWorkTaskMeta(String lockKey, Long taskId, Long analysisModelId, FAFWorkTaskTypeEnum taskType,
                           boolean needRequestLock,Long dataSchemeId,String dataSchemeName, DataExtractingDTO dataExtractingDTO) {
        this.lockKey = lockKey;
        this.taskId = taskId;
        this.analysisModelId = analysisModelId;
        this.taskType = taskType;
        this.needRequestLock = needRequestLock;
        this.dataSchemeId = dataSchemeId;
        this.dataSchemeName = dataSchemeName;
        this.dataExtractingDTO = dataExtractingDTO;
    }

    /**
     * Same fields as the previous constructor, plus the exception listener.
     */
    public FAFWorkTaskMeta(String lockKey, Long taskId, Long analysisModelId, FAFWorkTaskTypeEnum taskType,
                           boolean needRequestLock,Long dataSchemeId,String dataSchemeName, DataExtractingDTO dataExtractingDTO,
                           IExceptionListener exceptionListener) {
        this.lockKey = lockKey;
        this.taskId = taskId;
        this.analysisModelId = analysisModelId;
        this.dataSchemeId = dataSchemeId;
        this.dataSchemeName =dataSchemeName;
        this.taskType = taskType;
        this.needRequestLock = needRequestLock;
        this.dataExtractingDTO = dataExtractingDTO;
        this.exceptionListener = exceptionListener;
    }
    public Long getTaskGroupId() {
        return taskGroupId;
    }

    public Long getTransLogId() {
        return transLogId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public FAFWorkTaskTypeEnum getTaskType() {
        return taskType;
    }

    public FAFSyncLogStatusEnum getLogStatus() {
        return logStatus;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isOnlyDetailTable() {
        return onlyDetailTable;
    }

    /**
     * No constructor takes this flag, so it must be set after building a single-table task.
     */
    public void setOnlyDetailTable(boolean onlyDetailTable) {
        this.onlyDetailTable = onlyDetailTable;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public Long getDataSchemeId() {
        return dataSchemeId;
    }

    public void setDataSchemeId(Long dataSchemeId) {
        this.dataSchemeId = dataSchemeId;
    }

    public String getDataSchemeName() {
        return dataSchemeName;
    }

    public void setDataSchemeName(String dataSchemeName) {
        this.dataSchemeName = dataSchemeName;
    }

    @Override
    public Long getId() {
        return transLogId;
    }

    @Override
    public String getLockKey() {
        return null;
    }

    @Override
    public boolean isNeedRequestLock() {
        return false;
    }

    @Override
    public DLock getDlock() {
        return null;
    }

    @Override
    public void setDlock(DLock dlock) {

    }

    /**
     * Only setTotalCount assigns this; every constructor leaves it at 0.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public DataExtractingDTO getDataExtractingDTO() {
        return dataExtractingDTO;
    }

    /**
     * Object.clone makes a shallow copy. The new task shares dataExtractingDTO, exceptionListener
     * and dlock with this one, and only the scheme id and name differ. So a change to the shared
     * DTO through either copy is seen by both.
     */
    public FAFWorkTaskMeta createOtherSchemeMeta(Long dataSchemeId, String dataSchemeName) {
        try {
            FAFWorkTaskMeta meta =  (FAFWorkTaskMeta)this.clone();
            meta.setDataSchemeId(dataSchemeId);
            meta.setDataSchemeName(dataSchemeName);
            return meta;
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e,new ErrorCode("", String.format(ResManager.loadKDString("创建任务时 ,PAWorkTaskMeta拷贝。发生异常：%s",
                    "FAFWorkTaskMeta_0", "macc-faf-common", new Object[0]),e.getMessage())));
        }
    }

    public IExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

}
