/*
 * Extension hook that decides per row whether data meets a rule; unless overridden, judge accepts
 * every row.
 */
package kd.macc.faf.rdb;

import kd.bos.algo.Row;

/**
 * 供用户继承，用于判断数据是否满足规则
 */
public interface SomeDatasNeasureUnneedCal {
    /** 判断是否符合规则。默认满足
     * @param row
     */
    default boolean judge(Row row){
        return true;
    }
}
