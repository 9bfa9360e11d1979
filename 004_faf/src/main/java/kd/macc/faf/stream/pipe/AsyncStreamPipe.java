/*
 * Fans data blocks out from producer threads to a set number of consumer tasks running on
 * IDataWorkTaskManager. Producers call putToQueue, which appends to a shared lock-free queue and
 * wakes consumers waiting on the queue's monitor. Each consumer polls blocks and hands them to one
 * Consumer function until the status leaves the running states. attach must run before any data is
 * consumed. close drains the queue, or discards it when forced, then sets the status to stopping
 * and waits on every submitted task.
 */
package kd.macc.faf.stream.pipe;

import java.io.Closeable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.stream.IAsyncStreamDataBlock;
import kd.macc.faf.stream.SimpleAsyncStreamDataBlock;

/**
 * 基于异步-多线程方式实现的流数据管道。
 * <p>数据经管道由消费者线程进行并发消费</p>
 * @param <E>
 */
public class AsyncStreamPipe<E> {

    private final static Log logger = LogFactory.getLog(AsyncStreamPipe.class);

    /**
     * Lifecycle codes held in pipeStatus: attach moves the status from 0 to 1 to 2, and close
     * moves it from 2 to 3 to 0. isRunning accepts 1 or 2, and isStopped accepts 0 or 3.
     */
    public final static int PIPE_NOT_RUNNING = 0;
    public final static int PIPE_STARTING = 1;
    public final static int PIPE_RUNNING = 2;
    public final static int PIPE_STOPPING = 3;

    /**
     * 数据缓冲池（线程安全）
     */
    protected ConcurrentLinkedQueue<IAsyncStreamDataBlock<E>> dataQueue = new ConcurrentLinkedQueue<>();
    /**
     * 数据消费者函数
     */
    protected Consumer<IAsyncStreamDataBlock<E>> dataConsumer;
    /**
     * 管道运行状态
     */
    protected AtomicInteger pipeStatus = new AtomicInteger(0);
    /**
     * 当前存活的消费者数量
     */
    protected AtomicInteger activeConsumerCnt = new AtomicInteger(0);
    /**
     * 异常监听器
     */
    protected IExceptionListener exceptionListener;

    /**
     * 消费线程数量
     */
    protected int consumerThreadCnt;

    /**
     * Futures of the consumer tasks submitted by attach; close calls get on each of them to wait
     * for the consume loops to return.
     */
    protected List<Future> consumerThreadRefs;

    /**
     * 构建一条流式处理管道
     * @param consumerThreadCnt 消费线程数量
     */
    public AsyncStreamPipe(int consumerThreadCnt) {
        this.consumerThreadCnt = consumerThreadCnt;
        this.consumerThreadRefs = new LinkedList<>();
    }

    /**
     * 构建一条流式处理管道(默认以单线程消费数据)
     */
    public AsyncStreamPipe() {
        this(1);
    }

    /**
     * 构造一条流式处理管道并同时进行消费者启动和与管道挂载
     * @param consumerThreadCnt 消费线程数量
     * @param consumer 消费者函数
     */
    public AsyncStreamPipe(int consumerThreadCnt, Consumer<IAsyncStreamDataBlock<E>> consumer){
        this(consumerThreadCnt);
        attach(consumer);
    }

    /**
     * 进行消费者挂接并启动该消费线程
     * @param consumer 消费者
     */
    public final void attach(Consumer<IAsyncStreamDataBlock<E>> consumer) {
        // Re-attaching a running pipe first drains it through close(), so the old consumers exit
        // before new ones start; an interrupt during that wait is ignored and start-up goes on.
        if (isRunning()) {
            try {
                close();
            } catch (InterruptedException e) {
            }
        }
        // STARTING already counts as running, so the tasks submitted below do not drop out of
        // their loop before RUNNING is set.
        updatePipeStatus(PIPE_STARTING);
        dataConsumer = consumer;

        for (int i = 0; i < consumerThreadCnt; i++) {
            // Each of the consumerThreadCnt tasks runs its own doDataConsume loop over the same
            // queue; with a count of 0 or less no task is submitted.
            consumerThreadRefs.add(IDataWorkTaskManager.getInstance().submit(() -> doDataConsume(consumer), true));
        }
        updatePipeStatus(PIPE_RUNNING);
    }

    protected void updatePipeStatus(int statusCode) {
        pipeStatus.set(statusCode);
    }

    /**
     * 管道是否已经结束
     */
    public boolean isStopped() {
        int status = pipeStatus.get();
        return status == PIPE_NOT_RUNNING || status == PIPE_STOPPING;
    }

    /**
     * 管道是否正在运行中
     */
    public boolean isRunning() {
        int status = pipeStatus.get();
        return status == PIPE_RUNNING || status == PIPE_STARTING;
    }

    /**
     * 对接收到的数据缓存进行消费操作（默认由一个线程执行）
     */
    protected int doDataConsume(Consumer<IAsyncStreamDataBlock<E>> consumer) {
        // The live-consumer count is raised and its monitor notified, so any thread waiting on
        // activeConsumerCnt sees the consumer start; the same happens on exit below.
        activeConsumerCnt.incrementAndGet();
        synchronized(activeConsumerCnt) {
            activeConsumerCnt.notifyAll();
        }

        IAsyncStreamDataBlock<E> dataBlock;
        while (isRunning()) {
            try {
                // poll removes a block atomically, so with several consumers each block goes to
                // exactly one of them.
                if ((dataBlock = dataQueue.poll()) != null) {
                    // When this poll emptied the queue, a close() waiting for the drain is woken
                    // before the block is processed. close may then set STOPPING while this block
                    // is still inside accept; the task finishes the block before its loop sees the
                    // new status.
                    if (dataQueue.isEmpty()) {
                        synchronized(dataQueue) {
                            //唤醒等待队列清空的close方法
                            dataQueue.notifyAll();
                        }
                    }
                    consumer.accept(dataBlock);
                } else {
                    synchronized(dataQueue) {
                        // The 5000 ms timeout makes an idle consumer recheck isRunning at least
                        // every five seconds, since close does not notify the queue after setting
                        // STOPPING.
                        dataQueue.wait(5000);
                    }
                }
            } catch (Exception ex) {
                // A failing block is logged and reported to the listener, and the loop keeps
                // consuming; the boolean returned by onError is not used here.
                logger.error(ex.getMessage(), ex);
                if (exceptionListener != null) {
                    exceptionListener.onError(ex);
                }
            }
        }
        // Returns the number of consumers still alive after this one leaves.
        int result = activeConsumerCnt.decrementAndGet();
        synchronized(activeConsumerCnt) {
            activeConsumerCnt.notifyAll();
        }
        return result;
    }

    /**
     * Closes src if present and swallows any exception its close throws.
     */
    protected static void closeClosable(Closeable src) {
        if (src != null) {
            try {
                src.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does nothing unless the pipe is starting or running. With force false the caller blocks
     * until consumers have taken every queued block; with force true the unconsumed blocks are
     * dropped.
     */
    public void close(boolean force) throws InterruptedException {
        if (isRunning()) {
            if (force) {
                dataQueue.clear();
            } else {
                // Loops because a wake-up or the 5000 ms timeout does not prove the queue is
                // empty; blocks put in the meantime keep the caller waiting.
                while (!dataQueue.isEmpty()) {
                    synchronized(dataQueue) {
                        dataQueue.wait(5000);
                    }
                }
            }
            // Setting STOPPING ends each consume loop at its next status check. get then waits for
            // those tasks, ignoring interruption and task failure, before the status returns to
            // NOT_RUNNING.
            updatePipeStatus(PIPE_STOPPING);
            for (Future future : consumerThreadRefs) {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                }
            }
            updatePipeStatus(PIPE_NOT_RUNNING);
        }
    }

    /**
     * Graceful close, which waits for the queue to drain.
     */
    public void close() throws InterruptedException {
        close(false);
    }

    /**
     * 将集合中的数据逐笔放入管道队列
     */
    public void putToQueue(Collection<E> srcDatas) throws InterruptedException {
        for (E src : srcDatas) {
            putToQueue(src);
        }
    }

    /**
     * 将单笔数据放入管道队列
     */
    public void putToQueue(E srcData) throws InterruptedException {
        putToQueue(new SimpleAsyncStreamDataBlock<>(srcData));
    }

    /**
     * 将单笔数据放入管道队列,并做相关指示
     */
    public void putToQueue(E srcData, int requiredNewPage, int requiredFlush, boolean last) throws InterruptedException {
        putToQueue(new SimpleAsyncStreamDataBlock<>(srcData, requiredNewPage, requiredFlush, last));
    }

    /**
     * 将单笔数据放入管道队列
     */
    public void putToQueue(IAsyncStreamDataBlock<E> srcData) throws InterruptedException {
        // The block is queued before the notify, so a woken consumer's poll can find it; notifyAll
        // wakes every waiting consumer, and those that find nothing wait again.
        dataQueue.offer(srcData);
        synchronized(dataQueue) {
            dataQueue.notifyAll();
        }
    }

    public IAsyncStreamDataBlock<E> peekFromQueue() {
        return dataQueue.peek();
    }

    public int queueSize() {
        // size on a ConcurrentLinkedQueue walks the whole queue, so it costs time linear in its
        // length and is only a snapshot while other threads run.
        return dataQueue.size();
    }

    public boolean isEmpty() {
        return dataQueue.isEmpty();
    }

    public IExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public Consumer<IAsyncStreamDataBlock<E>> getDataConsumer() {
        return dataConsumer;
    }

    public int getConsumerThreadCnt() {
        return consumerThreadCnt;
    }

    /**
     * Takes effect only on the next attach, which reads the count when submitting tasks.
     */
    public void setConsumerThreadCnt(int consumerThreadCnt) {
        this.consumerThreadCnt = consumerThreadCnt;
    }

    public int getActiveConsumerCnt() {
        return activeConsumerCnt.get();
    }

    /**
     * Only changes what getDataConsumer returns; running tasks keep the consumer that was passed
     * to attach.
     */
    public void setDataConsumer(Consumer<IAsyncStreamDataBlock<E>> dataConsumer) {
        this.dataConsumer = dataConsumer;
    }

    public int getPipeStatus() {
        return pipeStatus.get();
    }
}
