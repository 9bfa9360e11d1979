package kd.macc.faf.olap;

import java.io.Serializable;

/**
 * 列值转换器：按类别索引把源行的列值转换为目标对象(如写入的实体属性)
 *
 * @param <S> 源数据类型(如源行的值数组)
 * @param <R> 转换结果类型
 */
public interface IColumnValueConverter<S, R> extends Serializable {

    /**
     * 按类别索引转换
     *
     * @param index        类别索引
     * @param srcValue     源数据
     * @param controlParam 控制参数
     * @return 转换结果，找不到时为null
     */
    R convert(int index, S srcValue, Object... controlParam);

    /**
     * 指定类别参与转换的源字段个数
     */
    int getCategoryCnt(int index);

    /**
     * 按默认类别(0)转换
     */
    default R defaultConvert(S srcValue) {
        return convert(0, srcValue);
    }
}
