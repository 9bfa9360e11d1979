// Stand-in for the Kingdee Cosmic platform: result codes of a micro-service call.
package kd.bos.service;

public enum ResultCodeEnum {
    SUCCESS, ERROR
}
