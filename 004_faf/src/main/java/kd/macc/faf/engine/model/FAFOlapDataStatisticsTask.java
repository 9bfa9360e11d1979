package kd.macc.faf.engine.model;

import java.math.BigDecimal;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.model.impl.IDataMapEntry;

/**
 * Builds a FAFOlapDataStatisticsInfo from an OLAP reader. primayDim must have one or two entries,
 * so only the constructor that sets it makes processOlapQueryReader usable.
 */
public class FAFOlapDataStatisticsTask extends IDataAbstractWorkTask<FAFOlapDataStatisticsInfo> {

    protected boolean ignoreMeasureNull;
    IDataMapEntry<String,Integer>[] primayDim;

    public FAFOlapDataStatisticsTask(){
        super(FAFOlapDataStatisticsTask.class.getSimpleName());
    }

    public FAFOlapDataStatisticsTask(boolean ignoreMeasureNull,IDataMapEntry<String,Integer>[] primayDim){
        super(FAFOlapDataStatisticsTask.class.getSimpleName());
        this.ignoreMeasureNull = ignoreMeasureNull;
        this.primayDim = primayDim;
    }

    protected FAFOlapDataStatisticsTask(String taskKey) {
        super(taskKey);
    }

    public FAFOlapDataStatisticsInfo processOlapQueryReader(SelectCommandInfo selectCommandInfo, OlapDataReader dataReader){
        FAFOlapDataStatisticsInfo info = null;
        if(primayDim!=null && primayDim.length==1){
            info = new FAFOlapDataStatisticsInfo(primayDim[0]);
        }else if(primayDim!=null && primayDim.length==2){
            info = new FAFOlapDataStatisticsInfo(primayDim[0],primayDim[1]);
        }else{
            throw new KDBizException("Invalid Parameter on initialize FSAOlapDataStatisticsInfo");
        }

        // One buffer is reused for every row; only the key objects read from it are kept.
        Object[] bufValues, measureValue = new Object[1];
        bufValues = new Object[dataReader.getFieldCount()];

        // The measure is expected in column 0. A row whose measure is rejected is counted as
        // skipped but is still counted in the member combinations.
        while(dataReader.next()){
            dataReader.getValues(bufValues);
            //总记录数
            info.updateTotalCnt();
            //度量维信息统计
            if(!fetchMeasureValue(0, bufValues,measureValue)){
                //忽略空值，并且度量值为空。通常认为是无效数据
                info.updateSkipCnt();
            }
            //维度成员组合统计
            info.updateDimMemberCnt(bufValues);
        }
        info.refreshStatistics();
        return info;
    }

    /**
     * Returns false only when ignoreMeasureNull is set and the value is null or cannot be parsed
     * as a BigDecimal. A parsed value replaces measureValue[0]; for example, "12.5" becomes 12.5.
     */
    protected boolean fetchMeasureValue(int fetchIndex, final Object[] srcRowBuffer, Object[] measureValue){
        //度量维信息统计
        if((measureValue[0] = srcRowBuffer[fetchIndex])==null){
            return ignoreMeasureNull?false:true;
        }else if(!(measureValue[0] instanceof Number)){
            try {
                //不认为是空值, 其他类型，尝试转一次, 不能转就认为是空值
                measureValue[0] = new BigDecimal(measureValue[0].toString());
            } catch (Exception e) {
                return ignoreMeasureNull?false:true;
            }
        }
        return true;
    }

    @Override
    protected FAFOlapDataStatisticsInfo doTaskJob() {
        return null;
    }

}
