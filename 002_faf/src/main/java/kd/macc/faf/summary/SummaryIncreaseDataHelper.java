/*
 * Runs an incremental summary as one AlgoX job. Existing summary rows and detail rows are read
 * with the same select fields and filters, co-grouped on the dimension fields through
 * SummaryCoGroupFunction, and split by collectstatus. Summary rows can optionally pass through a
 * left join and a calculation reduce. New summaries are then inserted and existing ones updated,
 * while detail rows get their summary id written back. The entity's distributed lock is
 * force-released when the inputs are empty or when the job finishes or fails, and the finish or
 * failure status is written to the distributed cache under "FAF|" plus the task id.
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
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.algox.FAFAlgoX;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.helper.DLockHelper;

/**
 * 明细数据转汇总数据（增量汇总）
 */
public class SummaryIncreaseDataHelper {

    private static final Log logger = LogFactory.getLog(SummaryIncreaseDataHelper.class);

    private final String taskId;

    protected DistributeCache cache;

    public SummaryIncreaseDataHelper(String taskId){
        this.taskId = taskId;
        this.cache = DistributeCache.getCache(IDataCacheModule.FAF);
    }


    //创建明细数据源
    private static OrmInput[] getOrmInputs(FAFSummaryDataDTO dto){
        // One input is created per filter array, so several filter sets are read into one data
        // set; the summary reader below uses the same filters, so both sides cover the same scope.
        List<QFilter[]> qFiltersList = dto.getQFiltersList(null);
        OrmInput[] ormInputs = new OrmInput[qFiltersList.size()];
        for(int i=0;i<qFiltersList.size();i++){
            ormInputs[i] = new OrmInput("pa.summaryAndCalculate_detail", dto.getdetailEntityName(), dto.getSelectFields(), qFiltersList.get(i));
        }
        return ormInputs;
    }

    //创建汇总数据源
    private static OrmInput[] getSummaryOrmInputs(FAFSummaryDataDTO dto){
        List<QFilter[]> qFiltersList = dto.getQFiltersList(null);
        OrmInput[] ormInputs = new OrmInput[qFiltersList.size()];
        for(int i=0;i<qFiltersList.size();i++){
            ormInputs[i] = new OrmInput("pa.summaryAndCalculate_summary", dto.getEntityName(), dto.getSelectFields(), qFiltersList.get(i));
        }
        return ormInputs;
    }

    public void summaryIncrease(FAFSummaryDataDTO dto,DLock lock,String entityNumber){
        //创建数据源
        OrmInput[] ormInputs = getOrmInputs(dto);
        OrmInput[] summaryOrmInputs = getSummaryOrmInputs(dto);
        // With no filter sets there is nothing to read, so the lock keyed by the entity number is
        // released and no job is started; in this case no status is written to the cache.
        if(ormInputs.length == 0 || summaryOrmInputs.length == 0){
            if(lock != null){
                DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
            }
            return;
        }

        JobSession session = AlgoX.createSession("faf_SummaryAndCalculateIncrease",
                ResManager.loadKDString("盈利能力分析汇总与计算","FAFSummaryDataHelper_0", "macc-faf-business", new Object[0]));

        DataSetX dataSetX = session.fromInput(ormInputs);
        DataSetX dataSetXSummary = session.fromInput(summaryOrmInputs);

        //汇总明细和本次增加的数据
        RowMeta rowMeta = dataSetX.getRowMeta();
        // The summary set is the first co-group side and the detail set the second, matching the
        // iter_sum and iter_account order of SummaryCoGroupFunction; the detail layout serves both
        // because both read the same select fields.
        CoGroupDataSetX coGroupDataSetX = dataSetXSummary.coGroup(dataSetX,new SummaryCoGroupFunction(rowMeta,dto));
        //增加on字段
        String[] dimension = dto.getFields_dimension();
        for(String dim:dimension){
            coGroupDataSetX.on(dim,dim);
        }

        // The co-group output mixes both kinds of rows, and collectstatus 1 marks the summary rows
        // built by the co-group function.
        DataSetX dsxSum = coGroupDataSetX.filter("collectstatus = 1"); //只获取汇总数据

        //执行计算，算出计算指标
        if(dto.needCaculate()){
            FAFSummaryCalculateDTO calculateDTO = dto.buildCalculateDTO(); //计算方案生成对象

            FAFJoinLinkInfo leftJoin = calculateDTO.getLink(); //计算指标关联表

            //设置取外部数据源
            OrmInput leftOrmInput = FAFAlgoX.createOrmInput(leftJoin);

            DataSetX dsXLeft = session.fromInput(leftOrmInput);

            JoinDataSetX joinDataSetX = dsxSum.leftJoin(dsXLeft).on(leftJoin.getLeftField(), leftJoin.getRightField()).withFunc(new FAFJoinLinkFunction(dsxSum.getRowMeta(), leftJoin));
            // Grouping uses the dimension fields with the join's left field swapped for its
            // replacement group field, as built by replaceGrouperFields.
            dsxSum = joinDataSetX.groupBy(replaceGrouperFields(dto.getFields_dimension(), leftJoin)).reduceGroup(new FAFSummaryCalculateGroupReduceFunction(dsxSum.getRowMeta(), joinDataSetX.getRowMeta(), calculateDTO));
        }

        DataSetX dsxDetail = coGroupDataSetX.filter("collectstatus = 0"); //获取明细

        //明细表回写汇总id
        FAFSQLBuilder refUpdateSummarySQL = dto.getUpdateDetailSummarySQL();
        DbOutput updateDetail = new DbOutput("fias",  refUpdateSummarySQL.toUpdateSQL() , refUpdateSummarySQL.getRowMeta());
        // Only the summary id and the detail id are kept for the write-back update.
        dsxDetail = dsxDetail.select(new String[] {"summaryid","id"});
        dsxDetail.output(updateDetail);

        //判断需要insert的数据
        DataSetX dsXfilterInsert = dsxSum.filter("summaryid = 1").removeFields(new String[]{"summaryid","operationstatus","collectstatus"});
        if(dto.isHaveTime()){
            // The Date is created once while the job is built, so every inserted row gets the same
            // creation time.
            dsXfilterInsert = dsXfilterInsert.addFields(new Field[]{new Field("fcreatetime",DataType.TimestampType)},new Object[]{new Date()});
        }

        DbOutput insertOutput = new DbOutput("fias", dto.getInsertSQL(), dsXfilterInsert.getRowMeta());
        dsXfilterInsert.output(insertOutput);

        //判断需要update的数据
        DataSetX dsXfilterUpdate = dsxSum.filter("summaryid = 0").select(dto.getUpdateSelectRows());
        DbOutput updateOutput = new DbOutput("fias", dto.getUpdateSQL(), dsXfilterUpdate.getRowMeta());
        dsXfilterUpdate.output(updateOutput);

        // Runs the job asynchronously with a one-day limit; the lock release and the cache status
        // happen only in these callbacks, after the job ends.
        session.asyncCommit(1,TimeUnit.DAYS,new AlgoXCallBack(){
            @Override
            public void onFinished(){
                if(lock != null){
                    DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
                }
                cache.put("FAF|" + taskId, "summarySuccess");
            }
            @Override
            public void onFailed(Exception e){
                if(lock != null){
                    DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
                }
                logger.error("pa.algox.summay.onFailed", e);
                cache.put("FAF|" + taskId, "error:" + e.getCause().getMessage());

            }
        });
    }

    /**
     * Keeps the dimension order and swaps only the left link field; e.g. dimensions [org, product,
     * period] with left field product and replacement productgroup give [org, productgroup,
     * period].
     */
    private static String[] replaceGrouperFields(String[] fields_dimension, FAFJoinLinkInfo leftJoin) {
        return (String[])Arrays.stream(fields_dimension).flatMap((field) -> {
            return field.equals(leftJoin.getLeftField()) ? Stream.of(leftJoin.getReplaceGroupField()):Stream.of(field);
        }).toArray(String[]::new);
    }
}
