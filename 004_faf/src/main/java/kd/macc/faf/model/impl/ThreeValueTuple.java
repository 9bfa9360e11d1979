package kd.macc.faf.model.impl;

/**
 * 三元组：键值对(key, value)之外，在键与值之间再带一个元素 element，按 (key, element, value) 构造
 * <br/>如子任务信息 [子任务, 是否需要等待之前的任务完成, 子任务结果是否异步处理]，
 * 拆分的过滤条件 [过滤条件, 当前位置, 结尾位置]
 *
 * @param <K> 键类型
 * @param <E> 元素类型
 * @param <V> 值类型
 */
public class ThreeValueTuple<K, E, V> extends IDataMapEntry<K, V> {

    private static final long serialVersionUID = -6185043930476421187L;

    protected E element;

    public ThreeValueTuple(K key, E element, V value) {
        super(key, value);
        this.element = element;
    }

    public E getElement() {
        return element;
    }

    public void setElement(E element) {
        this.element = element;
    }
}
