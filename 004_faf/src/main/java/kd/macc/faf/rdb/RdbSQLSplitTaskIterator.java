/*
 * Hands out pre-split query filter groups one task at a time. createNextQFilterIterator clones
 * this iterator and gives the copy the tuple at the current qFilterIndex, then advances the index.
 * A copy holding a tuple yields it once through next, which copies the tuple's value into its
 * element, so the following hasNext sees them equal and stops. hasNext, next and close all act on
 * the assigned tuple field, and close sends a copy back to the index-based check.
 */
package kd.macc.faf.rdb;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.model.impl.ThreeValueTuple;

public class RdbSQLSplitTaskIterator extends RdbSQLInfo implements Iterator<ThreeValueTuple<QFilter[], Integer, Integer>>, Cloneable {
    protected List<ThreeValueTuple<QFilter[], Integer, Integer>> splitQFilters;
    protected ThreeValueTuple<QFilter[], Integer, Integer> qFiltersTuple;
    /**
     * Position in splitQFilters of the next tuple to hand out; getAndAdd in
     * createNextQFilterIterator reads and advances it in one atomic step.
     */
    protected AtomicInteger qFilterIndex;
    protected String subEntryFields; //子分录字段名,用于解析单据的子分录 子单据
    protected String[] orgAndPeriodTargetNumber;//报表的组织维度和期间维度 查询顺序 如{orgTargetNumber,periodTargetNumber}
    // 批次数,总数
    protected Integer batchCount;
    protected Integer totalCount;

    public RdbSQLSplitTaskIterator(String RouteKey, String entityNumber,
                                   String selectFields, QFilter[] qFilters,
                                   List<ThreeValueTuple<QFilter[], Integer, Integer>> splitQFilters,
                                   String[] targetNumber,Integer batchCount,Integer totalCount) {
        super(RouteKey, entityNumber, selectFields, qFilters);
        this.splitQFilters=splitQFilters;
        this.qFilterIndex=new AtomicInteger(0);
        this.orgAndPeriodTargetNumber=targetNumber;
        this.batchCount=batchCount;
        this.totalCount=totalCount;
    }

    /**
     * With no tuple assigned, false once the index has reached the list size; with a tuple, false
     * when its value equals its element, which next always makes true.
     */
    @Override
    public synchronized boolean hasNext() {
        // 无初始值，但拆分的过滤条件列表已经为空
        if((qFiltersTuple==null&&splitQFilters.size()<=qFilterIndex.get())
                // 有初始值但是初始值就是结尾值
                ||(qFiltersTuple!=null&&qFiltersTuple.getValue().equals(qFiltersTuple.getElement()))){
            return false;
        }
        return true;
    }

    /**
     * 1.移步，由子任务校验next的结尾条件 2.返回过滤条件
     */
    @Override
    public synchronized ThreeValueTuple<QFilter[],Integer, Integer> next() {
        // Needs a tuple assigned through createNextQFilterIterator or setqFiltersTuple; with none,
        // this dereference throws NullPointerException.
        qFiltersTuple.setElement(qFiltersTuple.getValue());
        return qFiltersTuple;
    }

    public RdbSQLSplitTaskIterator createNextQFilterIterator(){
        try {
            RdbSQLSplitTaskIterator that = (RdbSQLSplitTaskIterator)this.clone();
            // Throws IndexOutOfBoundsException when the index is already at or past the list size,
            // so check hasNext first; the index is advanced before the get fails.
            ThreeValueTuple<QFilter[],Integer, Integer> splitQFilter = splitQFilters.get(qFilterIndex.getAndAdd(1));
            that.setqFiltersTuple(splitQFilter);
            return that;
        } catch (CloneNotSupportedException e) {
            // A clone failure is rethrown as a KDBizException carrying the original message.
            throw new KDBizException(e,new ErrorCode("", String.format(ResManager.loadKDString("数据抽取中 ,RdbSQLSplitTaskIterator拷贝。发生异常：%s", "RdbSQLSplitTaskIterator_0", "macc-faf-common", new Object[0]), e.getMessage())), new Object[0]);
        }
    }

    /**
     * Either null argument returns the other array itself; e.g. a of length 2 and b of length 3
     * give a new array of 5, with b at positions 2 to 4.
     */
    public static QFilter[] concat(QFilter[] a, QFilter[] b) {
        if(a==null){
            return b;
        }
        if(b==null){
            return a;
        }
        QFilter[] c= Arrays.copyOf(a, a.length+b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Afterwards hasNext falls back to comparing qFilterIndex with the list size.
     */
    public void close() {
        qFiltersTuple=null;
    }

    public String[] getOrgAndPeriodTargetNumber() {
        return orgAndPeriodTargetNumber;
    }

    public String getSubEntryFields() {
        return subEntryFields;
    }

    public void setSubEntryFields(String subEntryFields) {
        this.subEntryFields = subEntryFields;
    }

    public void setqFiltersTuple(ThreeValueTuple<QFilter[], Integer, Integer> qFiltersTuple) {
        this.qFiltersTuple = qFiltersTuple;
    }

    public ThreeValueTuple<QFilter[], Integer, Integer> getQFiltersTuple() {
        return qFiltersTuple;
    }

    public Integer getBatchCount() {
        return batchCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }
}
