/*
 * Runs one model summary as an AlgoX job. Detail rows of the requested periods are grouped by
 * dimension and merged with existing summary rows of any periods added for formula calculation.
 * The result is optionally joined to bd_period for period formulas, then written back as inserts,
 * updates and detail status updates. Column lists, filters and SQL come from FAFSummaryDataDTO.
 * The outcome is stored in the distributed cache under FAF| plus the task id, and the optional
 * lock is released on the empty-input return and in both commit callbacks.
 */
package kd.macc.faf.summary;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.algox.FAFAlgoX;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.dto.DataExtractingDTO;

/**
 * <h1>分析盈利能力模型汇总助手</h1>
 */
public class FAFSummaryDataHelper {

    private static final Log logger = LogFactory.getLog(FAFSummaryDataHelper.class);
    /**
     * 任务id
     */
    private String taskId;
    /**
     * 分布式缓存
     */
    protected DistributeCache cache;

    public FAFSummaryDataHelper(String taskId) {
        this.taskId = taskId;
        this.cache = DistributeCache.getCache(IDataCacheModule.FAF);
    }

    /**
     * <h2>根据源实体与平台api筛选条件构建 OrmInput 集合</h2>
     *
     * @param dto      分析盈利能力模型收集汇总传参DTO
     * @param original 是否原始的汇总日期
     * @return OrmInput
     */
    private static OrmInput[] getOrmInputs(FAFSummaryDataDTO dto, boolean original) {
        // true reads the detail entity for the requested periods; false reads the model entity for
        // the periods the expansion added. A null filter list means no period to read and becomes
        // an empty array.
        List<QFilter[]> qFiltersList = dto.getQFiltersList(original);
        if (qFiltersList == null) {
            return new OrmInput[0];
        }
        String entityName = original ? dto.getdetailEntityName() : dto.getEntityName();
        OrmInput[] ormInputs = new OrmInput[qFiltersList.size()];
        for (int i = 0; i < qFiltersList.size(); i++) {
            // One input per org batch, all with the same select list.
            ormInputs[i] = new OrmInput("pa.summaryAndCalculate", entityName, dto.getSelectFields(), qFiltersList.get(i));
        }
        return ormInputs;
    }

    /**
     * <h2>汇总入口</h2>
     *
     * @param model    模型数据实体
     * @param extraDTO 分析盈利能力模型数据抽取信息DTO
     * @param dLock    分布式锁
     */
    public void summary(DynamicObject model, DataExtractingDTO extraDTO, DLock dLock) {
        // Calculation stays enabled here because the DTO's flag defaults to TRUE.
        FAFSummaryDataDTO dto = new FAFSummaryDataDTO(model, extraDTO.getOrgIds(), extraDTO.getPeriodIds(),
                extraDTO.getTimeType(), extraDTO.getStartDate(), extraDTO.getEndDate());
        summary(dto, dLock);
    }

    /**
     * <h2>汇总&公式计算</h2>
     *
     * @param dto   分析盈利能力模型汇总传参DTO
     * @param dLock 分布式锁
     */
    public void summary(FAFSummaryDataDTO dto, DLock dLock) {
        // jobsession
        JobSession session = AlgoX.createSession("pa_summary_calculate", ResManager.loadKDString("盈利能力分析汇总与计算", "FAFSummaryDataHelper_0", "macc-faf-business", new Object[0]));
        // 1.读取明细表数据
        OrmInput[] ormInputs = getOrmInputs(dto, true);

        // With no detail input the job is skipped, but the lock is still released and success is
        // recorded for the task.
        if (ormInputs.length == 0) {
            if (dLock != null) {
                dLock.unlock();
            }
            cache.put("FAF|" + taskId, "summarySuccess");
            return;
        }
        DataSetX dataSetX = session.fromInput(ormInputs);
        RowMeta rowMeta = dataSetX.getRowMeta();
        // 2. 基于组字段分组计算 DataSetx.groupby(dimensions).reduce()
        DataSetX dsxGroupReduce = dataSetX.groupBy(dto.getFields_dimension())
                .reduceGroup(new FAFSummaryGroupReduceFunction(rowMeta, dto));
        // Existing summary rows are read only for periods added by processPeriods, not for the
        // requested ones.
        OrmInput[] summaryOrmInputs = getOrmInputs(dto, false);
        // 3.1 读取汇总表中已有数据,加入collectid字段后合并
        if (summaryOrmInputs.length > 0) {
            DataSetX summaryDataSetx = session.fromInput(summaryOrmInputs);
            // 已有汇总数据的collectid置为0,走更新
            summaryDataSetx = summaryDataSetx.addFields(new Field[]{new Field("collectid", DataType.LongType)}, new Object[]{0L});
            // collectid 0 sends these rows down the update path below, and the added column lets
            // them union with the grouped rows.
            dsxGroupReduce = dsxGroupReduce.union(summaryDataSetx);
        }
        // 3.2 过滤出汇总行
        DataSetX dsxSum = dsxGroupReduce.filter("collectstatus = 1");
        // 4.有可以参与计算的公式,关联会计期间实体进行计算
        if (dto.needCaculate()) {
            // Each summary row gets the bd_period number, year and quarter. Rows are then
            // regrouped with the period column replaced by periodyear, and the calculation reduce
            // receives both row layouts.
            FAFSummaryCalculateDTO calculateDTO = dto.buildCalculateDTO();
            // 可计算公式参与计算的度量
            FAFJoinLinkInfo leftJoin = calculateDTO.getLink();
            OrmInput leftOrmInput = FAFAlgoX.createOrmInput(leftJoin);
            DataSetX dsXLeft = session.fromInput(leftOrmInput);
            // 关联期间之后按维度分组,期间字段替换为关联期间的分组字段
            JoinDataSetX joinDataSetX = dsxSum.leftJoin(dsXLeft).
                    on(leftJoin.getLeftField(), leftJoin.getRightField()).
                    withFunc(new FAFJoinLinkFunction(dsxSum.getRowMeta(), leftJoin));
            dsxSum = joinDataSetX.groupBy(replaceGrouperFields(dto.getFields_dimension(), leftJoin))
                    .reduceGroup(new FAFSummaryCalculateGroupReduceFunction(dsxSum.getRowMeta(), joinDataSetX.getRowMeta(), calculateDTO));
        }
        // 将汇总id与执行状态回写至收集明细表中
        DataSetX dsxDetail = dsxGroupReduce.filter("collectstatus = 0");
        // Detail rows are those the grouping marks with collectstatus 0; the statement takes
        // collectid, then id, matching the select below.
        FAFSQLBuilder refUpdateSummarySQL = dto.getUpdateDetailSummarySQL();
        DbOutput updateDetail = new DbOutput("fias", refUpdateSummarySQL.toUpdateSQL(), refUpdateSummarySQL.getRowMeta());
        dsxDetail.select(new String[]{"collectid", "id"}).output(updateDetail);

        // 原表信息sql方式insert/update
        // 过滤掉无需收集的字段
        DataSetX dsXfilterInsert = dsxSum.filter("collectid = 1").removeFields(new String[]{"collectid", "operationstatus", "collectstatus"});
        // Summary rows with collectid 1 are new and get inserted; a creation timestamp taken now
        // is appended when the entity has createtime.
        if (dto.isHaveTime()) {
            dsXfilterInsert = dsXfilterInsert.addFields(new Field[]{new Field("fcreatetime", DataType.TimestampType)}, new Object[]{new Date()});
        }
        DbOutput insertOutput = new DbOutput("fias", dto.getInsertSQL(), dsXfilterInsert.getRowMeta());
        dsXfilterInsert.output(insertOutput);
        // Rows with collectid 0, including those read from the summary table, update their
        // measures by id.
        DataSetX dsXfilterUpdate = dsxSum.filter("collectid = 0").select(dto.getUpdateSelectRows());
        DbOutput updateOutput = new DbOutput("fias", dto.getUpdateSQL(), dsXfilterUpdate.getRowMeta());
        dsXfilterUpdate.output(updateOutput);
        // 5.更新缓存并释放执行锁
        session.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
            @Override
            public void onFinished() {
                // Outputs run only when the session commits, so the lock release and the status
                // write happen in these callbacks.
                if (dLock != null) {
                    dLock.unlock();
                }
                cache.put("FAF|" + taskId, "summarySuccess");
            }

            @Override
            public void onFailed(Exception e) {
                if (dLock != null) {
                    dLock.unlock();
                }
                logger.error("pa.algox.summay.onFailed", e);
                // Stores the cause's message when there is one, otherwise the exception's own.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                cache.put("FAF|" + taskId, "error:" + cause.getMessage());
                // Deletes every model row of the run's orgs and periods or date range.
                FAFSummaryDataHelper.rollbackSummary(dto);
            }
        });
    }

    /**
     * <h2>回滚汇总</h2>
     *
     * @param dto 分析盈利能力模型汇总传参DTO
     */
    public static void rollbackSummary(FAFSummaryDataDTO dto) {
        // Runs the delete from getRollbackExcuteDBs directly on its route, outside any job
        // session.
        FAFExecuteDB excuteDB = dto.getRollbackExcuteDBs();
        if (excuteDB != null) {
            DB.execute(excuteDB.getDbRoute(), excuteDB.getSql(), excuteDB.getParams());
        }
    }

    private static String[] replaceGrouperFields(String[] fields_dimension, FAFJoinLinkInfo leftJoin) {
        // Example: dimensions org, period and product, with period as the left field, become org,
        // periodyear and product; order is kept.
        return Arrays.stream(fields_dimension).flatMap(field -> {
            if (field.equals(leftJoin.getLeftField())) {
                return Stream.of(leftJoin.getReplaceGroupField());
            } else {
                return Stream.of(field);
            }
        }).toArray(String[]::new);
    }

    /**
     * <h2>删除模型数据</h2>
     *
     * @param dto 分析盈利能力模型汇总传参DTO
     */
    public void deleteModelData(FAFSummaryDataDTO dto) {
        // Same delete as rollbackSummary, used to clear the model's data for the run's orgs and
        // periods.
        FAFExecuteDB excuteDB = dto.getRollbackExcuteDBs();
        if (excuteDB != null) {
            DB.execute(excuteDB.getDbRoute(), excuteDB.getSql(), excuteDB.getParams());
        }
    }

}
