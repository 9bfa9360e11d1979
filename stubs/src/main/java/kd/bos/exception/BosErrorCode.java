// Stand-in for the Kingdee Cosmic platform: the platform's own error codes.
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "{0}");
    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "{0}");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "{0}");

    private BosErrorCode() {
    }
}
