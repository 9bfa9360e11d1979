/*
 * Builds the Cartesian product of several lists by recursing one list per layer.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 笛卡尔积工具
 */
public class CartesianUtil {

    /**
     * 递归求多个列表的笛卡尔积，每个组合按列表顺序各取一个元素
     *
     * @param sourceList 参与组合的列表
     * @param resultList 结果，每个元素是一个组合
     * @param layer      当前处理的列表下标，从0开始
     * @param current    当前已选的元素
     */
    public static <T> void descartes(List<List<T>> sourceList, List<List<T>> resultList, int layer, List<T> current) {
        // Start with layer 0 and an empty, non-null current list. For example, [[a,b],[1,2]]
        // yields [a,1], [a,2], [b,1], [b,2].
        if (sourceList == null || sourceList.isEmpty()) {
            return;
        }
        List<T> layerList = sourceList.get(layer);
        if (layerList == null || layerList.isEmpty()) {
            // 任一列表为空时没有组合
            return;
        }
        boolean lastLayer = layer == sourceList.size() - 1;
        for (T item : layerList) {
            // Each item gets its own copy of current, so sibling branches never share a list and
            // every result is independent.
            List<T> next = new ArrayList<>(current);
            next.add(item);
            if (lastLayer) {
                resultList.add(next);
            } else {
                descartes(sourceList, resultList, layer + 1, next);
            }
        }
    }
}
