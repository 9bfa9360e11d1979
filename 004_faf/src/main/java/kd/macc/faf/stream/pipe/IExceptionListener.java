/*
 * Callback that AsyncStreamPipe consumers call with each exception caught while consuming.
 */
package kd.macc.faf.stream.pipe;

public interface IExceptionListener {

    /**
     * 处理管道流异常
     */
    boolean onError(Throwable ex);
}
