/*
 * Builds summary rows for one group key. Existing summary rows (collectstatus 1) and detail rows
 * arrive together in the same group. Every detail row is re-emitted tagged with the summary id it
 * belongs to, and then one summary row carrying the summed ordinary measures is emitted. The
 * constructor builds the output layout by appending a Long collectid column to the input layout,
 * and both reduce and getResultRowMeta use that layout. The collectid column has two meanings: on
 * detail rows it holds the summary id, and on the summary row it is 1 when the summary is new and
 * 0 when it already exists.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

public class FAFSummaryGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final RowMeta newRowMeta;

    private final List<String> omNumbers;

    private final Boolean executeCalculte;

    private final int startMeasureIndex;

    private final int collectid_index;

    public FAFSummaryGroupReduceFunction(RowMeta rowMeta, FAFSummaryDataDTO dto){
        this.rowMeta = rowMeta;
        this.omNumbers = dto.getOrdinaryMeasureNumbers();
        this.executeCalculte = dto.getExecuteCalculte();

        String[] fieldNames = rowMeta.getFieldNames();
        DataType[] dataTypes = rowMeta.getDataTypes();
        fieldNames = Arrays.copyOf(fieldNames,fieldNames.length + 1);
        dataTypes = Arrays.copyOf(dataTypes,dataTypes.length + 1);
        fieldNames[fieldNames.length - 1] = "collectid";
        dataTypes[dataTypes.length - 1] = DataType.LongType;
        collectid_index = fieldNames.length - 1;
        this.newRowMeta = new RowMeta(fieldNames, dataTypes);

        int size = dto.getCalculateMeasureNumbers().size();
        // Sums are written starting at this index, so ordinary measures must follow the key
        // columns directly, with calculated measures last; e.g. 12 fields with 3 ordinary and 2
        // calculated measures give 7, so keys are columns 1-6 and sums go to columns 7-9.
        startMeasureIndex = rowMeta.getFieldCount() - this.omNumbers.size() - size; //key字段
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal[] bigDecimals = new BigDecimal[omNumbers.size()];
        Arrays.fill(bigDecimals,BigDecimal.ZERO);
        RowX collectRowX = new RowX(newRowMeta.getFieldCount());

        RowX initRow = null;
        int count = 0;
        boolean haveCollect = false;
        // The fresh id is kept only if no existing summary row appears in the group; each
        // collectstatus 1 row replaces it with its own column 0, so the last such row wins.
        long collectId = DB.genGlobalLongId();
        List<RowX> detailRows = new ArrayList<>();
        for(RowX row:iterable){
            count++;
			Object o = row.get(rowMeta.getFieldIndex("collectstatus"));
            if(initRow == null){
                initRow = row;
            }

            if(o.equals(1L)){
                haveCollect = true;
                initRow = row;
                collectId = initRow.getLong(0);
            }else{
                RowX detailRow = new RowX(newRowMeta.getFieldCount());
                for (int i = 0; i < row.size(); i++) {
                    detailRow.set(i,row.get(i));
                }
                detailRows.add(detailRow);
            }
            // Summary rows are summed too, so an existing total is carried forward; e.g. a stored
            // summary of 10 plus details of 3 and 4 yields 17.
            for(int i = 0;i < omNumbers.size();i++){
                BigDecimal bigDecimal = row.getBigDecimal(rowMeta.getFieldIndex(omNumbers.get(i)));
                if(bigDecimal != null){
                    bigDecimals[i] = bigDecimals[i].add(bigDecimal);
                }
            }
        }

        for (RowX detailRow : detailRows) {
            detailRow.set(collectid_index,collectId);
            collector.collect(detailRow);
        }

        //仅有一条已存在的汇总数据且无需计算时，不再生成汇总行
        if((executeCalculte || count > 1 || !haveCollect) && initRow != null){
            if(!haveCollect){
                collectRowX.set(0,collectId);
                collectRowX.set(collectid_index,1L);
            }else{
                collectRowX.set(0,initRow.get(0));
                collectRowX.set(collectid_index,0L);
            }
            // Column 0 holds the id, so copying starts at 1; key columns come from the existing
            // summary row when there is one, else from the first row, and calculated measure
            // columns stay unset.
            for(int i = 1;i < startMeasureIndex;i++){
                collectRowX.set(i,initRow.get(i));
            }

            for(int i = 0;i < bigDecimals.length;i++){
                collectRowX.set(startMeasureIndex + i,bigDecimals[i]);
            }
            collectRowX.set(newRowMeta.getFieldIndex("operationstatus"),0L);
            collectRowX.set(newRowMeta.getFieldIndex("collectstatus"),1L);
            collector.collect(collectRowX);
        }

    }

    public RowMeta getResultRowMeta(){
        return this.newRowMeta;
    }

}
