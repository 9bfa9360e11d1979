/*
 * Turns each result row into an array of display values, in the field order of the result meta.
 * Calculated measures always show "-", ordinary measures get thousand separators and four
 * decimals, dates are formatted with seconds, and other values go through String.valueOf. Both
 * maps are used only for their keys.
 */
package kd.macc.faf.datareview.function;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.faf.util.IDataDateUtil;

/**
 * 处理过程：结果行转为展示文本，普通度量按千分位四位小数格式化，计算度量显示“-”，日期转为yyyy-MM-dd HH:mm:ss
 */
public class DataFormatMapFunc extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;

    private final Map<String, Integer> ordMeasureMap;

    private final Map<String, Integer> calMeasureMap;

    public DataFormatMapFunc(RowMeta resultRowMeta, Map<String, Integer> ordMeasureMap, Map<String, Integer> calMeasureMap) {
        this.resultRowMeta = resultRowMeta;
        this.ordMeasureMap = ordMeasureMap;
        this.calMeasureMap = calMeasureMap;
    }

    @Override
    public Object[] map(Row row) {
        // A new formatter is built for each row; for example, 1234567.5 shows as 1,234,567.5000.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.0000");
        String[] fieldNames = resultRowMeta.getFieldNames();
        Object[] values = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            // This check comes before the null check, so a calculated measure shows "-" even when
            // its value is null.
            if (calMeasureMap.containsKey(fieldName)) {
                // 计算度量不展示
                values[i] = "-";
                continue;
            }
            Object value = row.get(fieldName);
            if (value == null) {
                // Null values stay null in the output rather than becoming empty text.
                continue;
            }
            if (ordMeasureMap.containsKey(fieldName)) {
                // The value is read again as BigDecimal so that the format applies to a numeric
                // value.
                values[i] = decimalFormat.format(row.getBigDecimal(fieldName));
            } else if (value instanceof Date) {
                values[i] = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
            } else {
                // Every other non-null value, such as a number outside the measure maps or a
                // string, is shown through String.valueOf.
                values[i] = String.valueOf(value);
            }
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
