/*
 * Orders rows by the Integer in one column; if either value is not an Integer, the pair compares
 * as equal, so such rows get no defined order relative to others.
 */
package kd.macc.faf.summary;

import java.util.Comparator;

import kd.bos.algox.RowX;

/**
 * 排序比较器类（按指定列的整数值排序）
 * 
 */
public class SortComparator implements Comparator<RowX>  {

    private final int orderIndex;

    public SortComparator(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    @Override
    public int compare(RowX o1, RowX o2) {
        Object oo1 = o1.get(orderIndex);
        Object oo2 = o2.get(orderIndex);
        if (oo1 instanceof Integer && oo2 instanceof Integer){
            return ((Integer) oo1).compareTo((Integer) oo2);
        }else{
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (this == obj);
    }
}
