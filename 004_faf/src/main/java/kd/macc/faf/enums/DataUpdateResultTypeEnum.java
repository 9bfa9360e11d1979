/*
 * Outcome of a data update: Skip -1, New 0, Merged 1; there is no code lookup.
 */
package kd.macc.faf.enums;

public enum DataUpdateResultTypeEnum {
    Skip(-1), New(0), Merged(1);

    DataUpdateResultTypeEnum(int code) {
        this.code = code;
    }

    int code;

    public int getCode() {
        return this.code;
    }


}
