/*
 * Splits one OLAP query into smaller queries whose expected record counts stay near limitCount,
 * and hands them out through the Iterator of OlapSQLBuilder. startSplitTask reads the starting
 * member-combination statistics. Groups that fit go straight to a concurrent task queue, and
 * oversized groups are put into an asynchronous pipe whose worker threads call accept on this
 * object. accept counts the next dimension in splitDimNumbers and splits again with the narrowed
 * filters, so splitting recurses until groups fit or no dimension is left. A count of groups still
 * being split, plus a shared monitor, lets next wait until a task arrives or splitting ends.
 */
package kd.macc.faf.olap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsInfo;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.stream.IAsyncStreamDataBlock;
import kd.macc.faf.stream.pipe.AsyncStreamPipe;

/**
 * <h1>Olap 联机查询多维度查询拆分构造器</H1>
 * <p>
 * 提供Olap多维查询场景分组拆分查询的工具支持
 * </p>
 *
 */
public class OlapMultipleSplitSQLBuilder extends OlapSQLBuilder implements Iterator<OlapSQLBuilder>,Consumer<IAsyncStreamDataBlock<OlapMultipleSplitSQLBuilder.SplitOlapDimGroupInfo>> {

    private static final long serialVersionUID = -8153890751443360418L;

    private static final Log logger = LogFactory.getLog(OlapMultipleSplitSQLBuilder.class);

    /**
     * Starting statistics, consumed once by startSplitTask; later rounds use the statistics
     * produced inside accept.
     */
    private FAFOlapDataStatisticsInfo srcOlapDataStatistic;


    /**
     * 任务拆分管道管理器
     */
    protected AsyncStreamPipe<SplitOlapDimGroupInfo> splitTaskPipe;

    /**
     * 分组拆分维度集合
     */
    protected List<String> splitDimNumbers;

    /**
     * 是否存在双维度查询
     */
    protected boolean hasSecondaryDim;

    /**
     * 每组查询的最大数据量
     */
    protected int limitCount;

    /**
     * 需要处理的拆分任务队列
     */
    protected ConcurrentLinkedQueue<SplitOlapDimGroupInfo> subTaskInfoList;

    /**
     * Used only as the monitor that next waits on and addToProcessTaskQueue notifies; it holds no
     * count.
     */
    protected Object waitingTaskCnt ;

    /** 完整的任务数量(含待完成及已完成的任务数量) */
    protected int totalSubTaskCnt = 0;

    /**
     * 待拆分成员的数量
     */
    protected AtomicInteger waitingSplitMemberCnt;

    /**
     * 数据批次基数系数(根据每批的查询数据条数)
     */
    protected int batchCoefficient = 10;
    
    /**
     * <p>
     * 内部结构类：维度成员组拆分信息(内部使用)
     * </p>
     * 
     */
    static class SplitOlapDimGroupInfo {
        /**
         * Dimension numbers of the statistics that produced this group: index 0 is the main
         * dimension, index 1 the secondary one or null.
         */
        protected String[] dimInfo;
        /**
         * Filters gathered over all earlier split rounds plus this group's own members, without
         * the builder's base filters.
         */
        protected Map<String, Set<String>> dimFilters;
        /**
         * Expected record count, the summed statistics counts of the members batched into this
         * group.
         */
        protected int dimCombCnt;

        public SplitOlapDimGroupInfo(String[] dimInfo, Map<String, Set<String>> dimFilters) {
            // A group made this way reports an expected count of 0.
            this(dimInfo, dimFilters, 0);
        }

        public SplitOlapDimGroupInfo(String[] dimInfo, Map<String, Set<String>> dimFilters, int expectRecCnt) {
            this.dimInfo = dimInfo;
            this.dimFilters = dimFilters;
            this.dimCombCnt = expectRecCnt;
        }
        
        @Override
        public String toString() {
        	StringBuilder buf = new StringBuilder();
        	buf.append(" (DimComboCnt=" + dimCombCnt);
        	for (Entry <String,Set<String>> en : dimFilters.entrySet()) {
        		buf.append(String.format("\t[%s]: %s\n" , en.getKey(),en.getValue()));
        	}
        	return buf.toString();
        }
        
        public String[] getDimInfo() {
            return dimInfo;
        }

        public Map<String, Set<String>> getDimFilters() {
            return dimFilters;
        }

        public int getDimCombCnt() {
            return dimCombCnt;
        }
    }

    /**
     * <b>功能描述</B>
     * <p>
     * (仅内部及特殊用途使用)Olap查询构造器构造函数
     * </p>
     *
     * @param cubeCatalog    Olap数据库编码
     * @param fullDimFilterMap 包含全维度的过滤条件
     * @param ignoreMeasureNull 是否忽略度量都为空的记录
     * @param srcOlapDataStatistic 原始维度成员组合统计信息
     * @param limitCount  每组查询限制的最大数量
     * @param splitDimNumbers  待分组的维度数组(维度号)
     * @param dataSourceTypeEnum 数据来源类型
     */
    public OlapMultipleSplitSQLBuilder(String cubeCatalog ,Map<String, Set<String>> fullDimFilterMap, boolean ignoreMeasureNull,
    		FAFOlapDataStatisticsInfo srcOlapDataStatistic,int limitCount, List<String> splitDimNumbers, OlapFromServiceEnum dataSourceTypeEnum ) {
        super(cubeCatalog ,dataSourceTypeEnum);
        this.dimFilters = fullDimFilterMap;
        this.ignoreMeasureNull = ignoreMeasureNull;
        this.srcOlapDataStatistic = srcOlapDataStatistic;
        // Only the initial flag is kept here; each later round reads the flag from its own
        // statistics object.
        hasSecondaryDim = srcOlapDataStatistic.isHasSecondaryDim();
        this.limitCount = limitCount;
        this.splitDimNumbers = splitDimNumbers;
        subTaskInfoList = new ConcurrentLinkedQueue<SplitOlapDimGroupInfo>();
        waitingTaskCnt = new Object();
        waitingSplitMemberCnt = new AtomicInteger(0);
        // The pipe is sized to the work-task manager's maximum thread count and attached to this
        // object, so worker threads deliver each queued group to accept.
        splitTaskPipe = new AsyncStreamPipe<SplitOlapDimGroupInfo>(IDataWorkTaskManager.getInstance().getMaxThreadCnt());
        splitTaskPipe.attach(this);
        logger.info(String.format("IDataWorkTaskStatusConsumer Started! [%s]",this.getClass().getName()));
    }
    
    
    /**
     * 开始拆分任务
     */
    public void startSplitTask() {
    	// 拆分任务(拆分后的结果存放到splitTaskPipe的队列中等待处理)
    	splitSubTaskAndWaitingDimEx(srcOlapDataStatistic,null);
    }
    

    /**
     * 
     * <b>功能描述</B>
     * <p>
     * 批量处理拆分的OLAPDIM分组
     * </p>
     */
    protected void batchProcessSplitOlapDimGroupInfo(final Map<Object, List<Entry<Object, Integer>>> srcStatisticMap,boolean hasSecondaryDim ,final int batchGroupSize,final BiConsumer<Entry<Set<String>,Set<String>>,Integer> processBatchFunc) {
    	Set<String> mainfilterSet = null;
    	
    	// Greedy packing: members join the current batch while the summed count stays within
    	// batchGroupSize. The first member that would overflow closes the batch, which goes to
    	// processBatchFunc with its sum, and it then starts the next batch. One member larger than
    	// the limit still forms a batch of its own.
    	int currentBatchCnt = 0;
    	if (hasSecondaryDim) {
    		// Each map key is a main member, sent as a singleton set, and its list holds secondary
    		// members with counts, so batches never mix main members. Example with size 100 and
    		// counts 60, 30, 50: {60,30} is sent as 90, and 50 is sent alone at the end.
    		for (Entry<Object, List<Entry<Object, Integer>>> en : srcStatisticMap.entrySet()) {
    			currentBatchCnt = 0;
    			Set<String> splitFilterSet = new HashSet<String>(10);
    			mainfilterSet = Collections.singleton(en.getKey().toString());
    			for (Entry<Object, Integer> dimFilterEntry : en.getValue()) {
            		if (currentBatchCnt + dimFilterEntry.getValue() <= batchGroupSize) {
            			splitFilterSet.add(dimFilterEntry.getKey().toString());
            			currentBatchCnt += dimFilterEntry.getValue();
            			continue;
                	}
            			
            		// The check covers the first member already exceeding the size, when no batch
            		// is open yet.
            		if (!splitFilterSet.isEmpty()) {
            			processBatchFunc.accept(new IDataMapEntry<Set<String>, Set<String>>(mainfilterSet, splitFilterSet) ,currentBatchCnt);
            			splitFilterSet = new HashSet<String>(10);
            		}
            			
            		splitFilterSet.add(dimFilterEntry.getKey().toString());
            		currentBatchCnt = dimFilterEntry.getValue();
            	}
        		//处理剩余不足  batchGroupSize待处理数量
            	if (!splitFilterSet.isEmpty()) {
            		processBatchFunc.accept(new IDataMapEntry<Set<String>, Set<String>>(mainfilterSet, splitFilterSet),currentBatchCnt );
            	}
    		}
    	}else {
    		// Without a secondary dimension only the first entry of each list is read, and main
    		// members from different keys share batches; the secondary set passed on is null.
    		mainfilterSet = new HashSet<String>(10);
    		for (Entry<Object, List<Entry<Object, Integer>>> en : srcStatisticMap.entrySet()) {
    			Entry<Object, Integer> dimEntry = en.getValue().get(0);
        		if (currentBatchCnt + dimEntry.getValue() <= batchGroupSize) {
        			mainfilterSet.add(dimEntry.getKey().toString());
        			currentBatchCnt += dimEntry.getValue();
        			continue;
            	}
        		if (!mainfilterSet.isEmpty()) {
        			processBatchFunc.accept(new IDataMapEntry<Set<String>, Set<String>>(mainfilterSet, null),currentBatchCnt );
        			mainfilterSet = new HashSet<String>(10);
        		}
        			
        		mainfilterSet.add(dimEntry.getKey().toString());
        		currentBatchCnt = dimEntry.getValue();
        	}
    		//处理剩余不足  batchGroupSize待处理数量
    		if (!mainfilterSet.isEmpty()) {
    			processBatchFunc.accept(new IDataMapEntry<Set<String>, Set<String>>(mainfilterSet, null),currentBatchCnt);
    		}
    	}
    }


	/**
	 * <b>功能描述</B>
	 * <p>
	 * 将查询任务提交到待处理的列表中
	 * </p>
	 *
	 * @param taskQueryInfo 拆分后的任务信息
	 */
	protected void addToProcessTaskQueue(SplitOlapDimGroupInfo taskQueryInfo) {
		// The group is queued before the notify, so a thread woken in next finds it already
		// present.
		subTaskInfoList.add(taskQueryInfo);
		//通知所有待处理的任务队列已有新的子任务加入
		synchronized (waitingTaskCnt) {
			// Counts every group ever queued, including ones already returned by next.
			totalSubTaskCnt++;
			waitingTaskCnt.notifyAll();
		}
	}

    @Override
    public void accept(IAsyncStreamDataBlock<SplitOlapDimGroupInfo> dataBlock) {
        // A block without data carries no group and only releases one pending count.
        if (dataBlock.getData() == null) {
            // 分组查询提交待完成
            waitingSplitMemberCnt.decrementAndGet();
            return ;
        }

        SplitOlapDimGroupInfo splitDimInfo = dataBlock.getData();
        String[] dimInfo = splitDimInfo.getDimInfo();
        Map<String, Set<String>> historySplitDimFilters = splitDimInfo.getDimFilters();
        // Base filters are copied and overlaid with the group's filters, so the statistics query
        // is limited to this group and this.dimFilters stays unchanged.
        Map<String, Set<String>> queryDimFilters = new HashMap<String, Set<String>>(this.dimFilters);
        queryDimFilters.putAll(historySplitDimFilters);
        // The dimension split last is the secondary one when present, and the next split dimension
        // follows it in splitDimNumbers.
        String mainDimNumber = dimInfo[1] != null ? dimInfo[1] : dimInfo[0];
        try {
            // If the dimension is not in the list, indexOf gives -1 and the split continues with
            // the first entry.
            int splitDimIndex = splitDimNumbers.indexOf(mainDimNumber)+1;
            if (splitDimIndex >= splitDimNumbers.size()) {
                // 已无可继续拆分的维度，直接加入待处理任务队列
                addToProcessTaskQueue(splitDimInfo);
                return ;
            }
            String splitDimNumber = splitDimNumbers.get(splitDimIndex);

            FAFOlapDataStatisticsInfo newDimComboStatisticInfo;
            try {
                // Counts the current dimension against the next split dimension, so the new groups
                // pair current members with members of the new dimension.
                newDimComboStatisticInfo = KdOlapServerHelper.queryDimMemComboStatistics(cubeCatalog, mainDimNumber,
                        splitDimNumber, queryDimFilters, this.ignoreMeasureNull,dataSourceTypeEnum);
            } catch (RuntimeException e) {
                // 统计失败时整组查询，避免丢失数据
                logger.error("拆分维度统计失败：", e.getMessage(), e);
                // The group is queued unchanged, so its query may return more than limitCount
                // records.
                addToProcessTaskQueue(splitDimInfo);
                return ;
            }
            queryDimFilters = null;
            // Only the group's own filters go on as history; the base filters are merged again
            // when next builds the query.
            splitSubTaskAndWaitingDimEx( newDimComboStatisticInfo,historySplitDimFilters);
        } finally {
            // Runs on every path, including the early returns, so each group taken from the pipe
            // releases the count added when it was batched.
            waitingSplitMemberCnt.decrementAndGet();
        }
    }


    protected boolean isSplitTaskCompleted(){
        // Splitting counts as done when no group is waiting to be split and the pipe holds no
        // queued block.
        boolean result = waitingSplitMemberCnt.get() <=0 && (splitTaskPipe == null || splitTaskPipe.isEmpty());
        if(result){
            // The first call that sees completion closes the running pipe and drops the
            // references; once the pipe is null, the result stays true.
            if(splitTaskPipe != null && splitTaskPipe.isRunning()){
                try {
                    splitTaskPipe.close();
                    splitDimNumbers = null;
                    splitTaskPipe = null;
                } catch (InterruptedException ignored) {
                }
            }
        }
        return result;
    }

    @Override
    public void close(){
        // Stops the pipe and discards groups that next has not yet returned.
        try {
            if(splitTaskPipe!=null) {
                splitTaskPipe.close(true);
                splitTaskPipe = null;
            }
            splitDimNumbers = null;
            subTaskInfoList.clear();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public boolean hasNext() {
        // Can be true while no group is ready yet, because splitting may still add some; next then
        // waits.
        return (!subTaskInfoList.isEmpty() || !isSplitTaskCompleted());
    }

    @Override
    public OlapSQLBuilder next() {
        while (hasNext()){
            if(!subTaskInfoList.isEmpty()){
                SplitOlapDimGroupInfo dimGroupInfo = subTaskInfoList.remove();
                Map<String, Set<String>> cloneDimFilter = new HashMap<String, Set<String>>(dimFilters);
                cloneDimFilter.putAll(dimGroupInfo.getDimFilters());
                // Each builder gets a copy of the base filters overlaid with the group's filters,
                // and the group's expected record count.
                return new OlapSQLBuilder(cubeCatalog, cloneDimFilter, ignoreMeasureNull, selectDimensionMap, dimGroupInfo.getDimCombCnt(),dataSourceTypeEnum);
            }else {
            	//等待子线程完成
            	synchronized (waitingTaskCnt) {
					try {
						// The wait is capped at 5 seconds so completion is rechecked, since
						// finishing a split sends no notify.
						waitingTaskCnt.wait(5000);
					} catch (InterruptedException e) {
					}
				}
            }
        }
        // Reached only after all queued groups are returned and splitting has finished.
        return null;
    }

    /**
     *
     * <b>功能描述</B>
     * <p>
     * 按统计信息拆分任务：需再拆分的成员组提交到拆分管道，其余直接加入待处理任务队列
     * </p>
     *
     * @param olapDataStatisticsInfo 维度成员组合统计信息
     * @param oldDimFilters 上一级拆分的维度过滤条件
     */
    private void splitSubTaskAndWaitingDimEx(FAFOlapDataStatisticsInfo olapDataStatisticsInfo,Map<String, Set<String>> oldDimFilters) {
        boolean hasSecondDim = olapDataStatisticsInfo.isHasSecondaryDim();
        // Index 1 holds member groups that still need splitting at this limit, and index 0 those
        // that fit.
        Map<Object, List<Entry<Object, Integer>>>[] sortedDimMemberStatistics = olapDataStatisticsInfo.getSortedDimMemberStatistics(limitCount);

        String[] dimNumberInfo = olapDataStatisticsInfo.getDimNumbers();
        //存储的每批最大的记录条数
        int batchGroupSize = limitCount*batchCoefficient;
        Map<Object, List<Entry<Object, Integer>>> bufMap;
        List<SplitOlapDimGroupInfo> dimGroupInfoBufList = new LinkedList<>();
        //第一组需要再拆分的集合
        if (!(bufMap = sortedDimMemberStatistics[1]).isEmpty()) {
            batchProcessSplitOlapDimGroupInfo(bufMap,hasSecondDim,batchGroupSize,(filterSets, recCnt)-> {
                // Incremented before the group reaches the pipe, so isSplitTaskCompleted cannot
                // report completion while it waits there.
                waitingSplitMemberCnt.incrementAndGet();
                dimGroupInfoBufList.add(createOlapDimGroupInfo(oldDimFilters, hasSecondDim, dimNumberInfo, filterSets.getKey(), filterSets.getValue(), recCnt));
            });
            //将生成的拆分任务放入的流管道中等待消费者进行处理
            try {
                // All batches of this round are put into the pipe together, after batching ends.
                this.splitTaskPipe.putToQueue(dimGroupInfoBufList);
            } catch (InterruptedException e) {
                logger.error("待拆分子任务提交管道流失败：",e.getMessage(),e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }

        if (!(bufMap = sortedDimMemberStatistics[0]).isEmpty()) {
            // Fitting groups are packed to limitCount and queued directly as final query tasks.
            batchProcessSplitOlapDimGroupInfo(bufMap,hasSecondDim,limitCount,((filterSets, recCnt) -> {
                addToProcessTaskQueue(createOlapDimGroupInfo(oldDimFilters, hasSecondDim, dimNumberInfo, filterSets.getKey(), filterSets.getValue(), recCnt));
            }));
        }

        olapDataStatisticsInfo = null;
    }

    private SplitOlapDimGroupInfo createOlapDimGroupInfo(Map<String, Set<String>> oldDimFilters, boolean hasSecondaryDim,String[] dimNumberInfo , Set<String> mainSplitMembers, Set<String> splitDimMembers, int expectRecCnt){
        // A deep copy, so sibling groups built from the same history never share filter sets.
        Map<String, Set<String>> changeDimFilters = cloneMap(oldDimFilters);
        // Main members replace the earlier filter on the same dimension, narrowing it to this
        // group.
        changeDimFilters.put(dimNumberInfo[0], mainSplitMembers);
        // Without a secondary dimension the null second set is not stored.
        if(hasSecondaryDim){
            changeDimFilters.put(dimNumberInfo[1], splitDimMembers);
        }
        return new SplitOlapDimGroupInfo(dimNumberInfo, changeDimFilters, expectRecCnt );
    }


    private Map<String, Set<String>> cloneMap(Map<String, Set<String>> oldMap){
        // Null or empty history gives a new mutable map, so the caller can still add this round's
        // filters.
        if(oldMap!=null && !oldMap.isEmpty()){
            Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>(oldMap.size());
            for (Entry<String, Set<String>> en : oldMap.entrySet()) {
                resultMap.put(en.getKey(), new HashSet<>(en.getValue()));
            }
            return resultMap;
        }
        return new HashMap<String, Set<String>>(10);
    }
    
	@Override
	public int getTotalSubTaskCnt() {
		// Grows while splitting continues, so it is final only after hasNext returns false.
		return totalSubTaskCnt ;
	}
	
	
	/**
	 * 使用的维度成员范围集合
	 */
	protected Map<String, Set<String>> usedDimMemberMap;
	
	/**
	 * 
	 * <b>功能描述：设置Olap查询使用的维度成员集合范围</B>
	 * 
	 * @param usedDimMemberMap
	 */
	public void  setUsedDimMemberMap(Map<String, Set<String>> usedDimMemberMap) {
		// The map is stored as given, not copied.
		this.usedDimMemberMap = usedDimMemberMap;
	}
	
	
	/**
	 * 
	 * <b>功能描述：获取Olap查询使用的维度成员集合范围</B>
	 */
	public Map<String, Set<String>>  getUsedDimMemberMap() {
		// Returns the reference last set, or null if none was set.
		return  usedDimMemberMap;
	}

}
