/*
 * Mutable save-result bean filled through setters. Until a caller sets them, the success and
 * failure counts are 0, the interruption flag is false and the message is null.
 */
package kd.macc.faf.dto;

import java.io.Serializable;

/**
 * 引入维度、度量的保存结果，返回给父页面提示
 */
public class ResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 成功条数
     */
    private int success;

    /**
     * 失败条数
     */
    private int failure;

    /**
     * 失败原因
     */
    private String message;

    /**
     * 是否因异常中断
     */
    private boolean exceptionInterrupt;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isExceptionInterrupt() {
        return exceptionInterrupt;
    }

    public void setExceptionInterrupt(boolean exceptionInterrupt) {
        this.exceptionInterrupt = exceptionInterrupt;
    }
}
