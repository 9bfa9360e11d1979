/*
 * Merges one group key's stored summary row with the detail rows added since. Each detail row is
 * emitted tagged with its summary id, followed by one summary row. The first row on the summary
 * side supplies the id and key columns; when that side is empty, a new id is generated and the
 * keys come from the first detail row. Summary measures are the sums over detail rows only,
 * written from startMeasureIndex in ordinary-measure order. An appended Long summaryid column
 * holds the summary id on detail rows, and on the summary row it holds 1 for a new summary or 0
 * for an existing one.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

/**
 * 明细已汇总的数据和本次增加的数据进行汇总
 *
 */
public class SummaryCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final RowMeta newRowMeta;

    private final List<String> omNumbers;

    private final int startMeasureIndex;

    private final int isnew_index;

    public SummaryCoGroupFunction(RowMeta rowMeta, FAFSummaryDataDTO dto){
        this.rowMeta = rowMeta;
        this.omNumbers = dto.getOrdinaryMeasureNumbers();

        String[] fieldNames = rowMeta.getFieldNames();
        DataType[] dataTypes = rowMeta.getDataTypes();
        fieldNames = Arrays.copyOf(fieldNames,fieldNames.length + 1);
        dataTypes = Arrays.copyOf(dataTypes,dataTypes.length + 1);
        fieldNames[fieldNames.length - 1] = "summaryid";
        dataTypes[dataTypes.length - 1] = DataType.LongType;
        isnew_index = fieldNames.length - 1;
        this.newRowMeta = new RowMeta(fieldNames, dataTypes);
        int size = dto.getCalculateMeasureNumbers().size();
        startMeasureIndex = rowMeta.getFieldCount() - this.omNumbers.size() - size; //key字段
    }

    @Override
    public void coGroup(Iterable<RowX> iter_sum, Iterable<RowX> iter_account, Collector collector) {
        RowX collectRowX = new RowX(newRowMeta.getFieldCount());
        boolean isAdd = false;
        //汇总数据
        Long summaryId;
        Iterator<RowX> sum = iter_sum.iterator();
        // Only the first summary row is read; any further rows on this side are ignored.
        if(sum.hasNext()){
            RowX next = sum.next();
            summaryId = next.getLong(0);
            collectRowX.set(isnew_index,0L);
            for(int i = 1;i < startMeasureIndex;i++){
                collectRowX.set(i,next.get(i));
            }
        }else{
            isAdd = true;
            summaryId = DB.genGlobalLongId();
            collectRowX.set(isnew_index,1L);
        }
        collectRowX.set(0,summaryId);

        //明细数据
        BigDecimal[] bigDecimals = new BigDecimal[omNumbers.size()];
        Arrays.fill(bigDecimals,BigDecimal.ZERO);
        RowX initRow = null;
        for(RowX row:iter_account){
            //明细数据
            if(initRow == null){
                initRow = row;
            }
            RowX detailRow = new RowX(newRowMeta.getFieldCount());
            for (int i = 0; i < row.size(); i++) {
                detailRow.set(i,row.get(i));
            }
            // Detail rows keep their input collectstatus, which lets the caller separate them from
            // the summary row marked 1 below.
            detailRow.set(isnew_index,summaryId);
            collector.collect(detailRow);

            for(int i = 0;i < omNumbers.size();i++){
                BigDecimal bigDecimal = row.getBigDecimal(rowMeta.getFieldIndex(omNumbers.get(i)));
                if(bigDecimal != null){
                    bigDecimals[i] = bigDecimals[i].add(bigDecimal);
                }
            }
        }

        //汇总数据
        if(isAdd && initRow != null){
            for(int i = 1;i < startMeasureIndex;i++){
                collectRowX.set(i,initRow.get(i));
            }
        }

        // If a summary exists but no detail rows arrived, every ordinary measure is written as
        // zero.
        for(int i = 0;i < bigDecimals.length;i++){
            collectRowX.set(startMeasureIndex + i,bigDecimals[i]);
        }

        collectRowX.set(newRowMeta.getFieldIndex("operationstatus"),0L);
        collectRowX.set(newRowMeta.getFieldIndex("collectstatus"),1L);
        collector.collect(collectRowX);
    }

    public RowMeta getResultRowMeta(){
        return this.newRowMeta;
    }

}
