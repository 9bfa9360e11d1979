/*
 * Contract for one block of an asynchronous data stream: its data, an optional byte form, int
 * signals for starting a new page and for flushing, and a last-block flag.
 */
package kd.macc.faf.stream;

/**
 * 异步流数据块接口
 */
public interface IAsyncStreamDataBlock<E> {
    /**
     * 数据
     * @return 数据对象
     */
    E getData();
    /**
     * 数据字节数组
     */
    byte[] getDataBytes();
    
    /**
     * 需要新页面
     */
    int requiredNewPage();

    /**
     * 需要刷新
     */
    int requiredFlush();

    /**
     * 最后块
     */
    boolean isLast();
    
    /**
     * Empty means the data is null, whatever the other signals say.
     */
    default boolean isEmpty() {
        return getData() == null;
    }

}
