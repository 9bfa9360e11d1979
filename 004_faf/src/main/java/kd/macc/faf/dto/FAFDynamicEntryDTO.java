/*
 * Holds what is needed to render a dynamic entry grid: tree and sequence-number flags, the bound
 * entry key, a column descriptor table, row data, a style map and a parent-child row map. Only
 * setData does more than store. It converts Long cells in marked columns to Date, and that step
 * depends on columns having been set first.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 动态分录数据传递对象
 */
public class FAFDynamicEntryDTO implements Serializable {


    private static final long serialVersionUID = 7596943019820881257L;

    /**
     * 是否树形分录
     */
    private boolean treeEntry;
    /**
     * 是否显示顺序号
     */
    private boolean showSeq;
    /**
     * 绑定数据分录的key
     */
    private String entryKey;

    /**
     * columns数据
     */
    private String[][] columns;
    /**
     * RowData
     */
    private Object[][] data;
    /**
     * 数据样式
     */
    private Map<String, String> dataStyle;
    /**
     * 树形父子节点映射
     */
    private Map<Integer, Integer> supSonMap;

    public FAFDynamicEntryDTO() {
    }

    /**
     * Stores data as given, so the Long-to-Date conversion in setData does not run on this path.
     */
    public FAFDynamicEntryDTO(boolean treeEntry, boolean showSeq, String entryKey, String[][] columns,
                              Object[][] data, Map<String, String> dataStyle, Map<Integer, Integer> supSonMap) {
        this.treeEntry = treeEntry;
        this.showSeq = showSeq;
        this.entryKey = entryKey;
        this.columns = columns;
        this.data = data;
        this.dataStyle = dataStyle;
        this.supSonMap = supSonMap;
    }

    public boolean isTreeEntry() {
        return treeEntry;
    }

    public void setTreeEntry(boolean treeEntry) {
        this.treeEntry = treeEntry;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String[][] getColumns() {
        return columns;
    }

    public void setColumns(String[][] columns) {
        this.columns = columns;
    }

    public Object[][] getData() {
        return data;
    }

    /**
     * With columns or data null, data is stored unchanged; otherwise the passed array is changed
     * in place, so the caller's array also holds the Date values.
     */
    public void setData(Object[][] data) {
        // 类型为"4"的列中的Long值转换为日期
        if (columns != null && data != null) {
            List<Integer> list = new ArrayList<>(8);
            // Collects the indexes of columns whose first descriptor cell equals "4"; each index
            // is also the cell position inside every data row.
            for (int i = 0; i < columns.length; i++) {
                if (("4").equals(columns[i][0])) {
                    list.add(i);
                }
            }
            for (int i = 0; i < data.length; i++) {
                for (Integer integer : list) {
                    // A Long is read as epoch milliseconds, so 0L becomes the epoch start; nulls
                    // and values of other types are left as they are.
                    if (data[i][integer] instanceof Long) {
                        data[i][integer] = new Date((Long) data[i][integer]);
                    }
                }
            }
        }
        this.data = data;
    }

    public Map<String, String> getDataStyle() {
        return dataStyle;
    }

    public void setDataStyle(Map<String, String> dataStyle) {
        this.dataStyle = dataStyle;
    }

    public Map<Integer, Integer> getSupSonMap() {
        return supSonMap;
    }

    public void setSupSonMap(Map<Integer, Integer> supSonMap) {
        this.supSonMap = supSonMap;
    }

}
