// Stand-in for the Kingdee Cosmic platform: the result wrapper of a micro-service call.
package kd.bos.mservice.result;

import java.io.Serializable;

import kd.bos.service.ResultCodeEnum;

public class ServiceResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private ResultCodeEnum code;
    private String message;
    private T data;

    public ServiceResult() {
    }

    public ServiceResult(ResultCodeEnum code) {
        this.code = code;
        this.success = code == ResultCodeEnum.SUCCESS;
    }

    public ResultCodeEnum getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
