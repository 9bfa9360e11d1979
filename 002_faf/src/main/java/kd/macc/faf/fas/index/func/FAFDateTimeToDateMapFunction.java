/*
 * Cuts date and timestamp values down to a calendar day so that date dimensions group by day. The
 * constructor marks every field of type Timestamp or Date and declares each of them as DateType in
 * the output meta. map then rewrites the marked values in the same row when the date process asks
 * for it.
 */
package kd.macc.faf.fas.index.func;

import java.time.ZoneId;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.index.model.FAFDateProcess;

/**
 * 将日期时间字段截取为日期（去掉时分秒）, 时间戳字段改为日期类型, 使日期维度按天分组
 */
public class FAFDateTimeToDateMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta newRowMeta;
    private final boolean[] dateFields;
    private final FAFDateProcess dateProcess;

    public FAFDateTimeToDateMapFunction(RowMeta rowMeta, FAFDateProcess dateProcess) {
        super.setSourceRowMeta(rowMeta);
        this.dateProcess = dateProcess;
        Field[] fields = rowMeta.getFields();
        Field[] newFields = new Field[fields.length];
        dateFields = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            newFields[i] = fields[i].copy();
            DataType dataType = fields[i].getDataType();
            // Flagging and retyping depend only on the declared data type and happen whether or
            // not needProcess is true.
            if (DataType.TimestampType.equals(dataType) || DataType.DateType.equals(dataType)) {
                dateFields[i] = true;
                newFields[i].setDataType(DataType.DateType);
            }
        }
        newRowMeta = new RowMeta(newFields);
    }

    @Override
    public RowX map(RowX row) {
        if (!dateProcess.needProcess()) {
            // When no processing is needed, the row is returned as it is, with its time parts
            // intact.
            return row;
        }
        for (int i = 0; i < dateFields.length; i++) {
            // The instanceof test skips null values and any value that is not a Date.
            if (dateFields[i] && row.get(i) instanceof Date) {
                // The input row is changed in place and returned, not copied.
                row.set(i, toDate((Date) row.get(i)));
            }
        }
        return row;
    }

    private Date toDate(Date value) {
        // A java.sql.Date already has no time part, so it is returned unchanged.
        if (value instanceof java.sql.Date) {
            return value;
        }
        // The day is taken in the JVM default time zone, so a value at 23:30 local time stays on
        // that local day.
        return java.sql.Date.valueOf(value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
