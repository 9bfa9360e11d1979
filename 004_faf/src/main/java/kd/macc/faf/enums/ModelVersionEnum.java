/*
 * Single-constant enum; getCodeStr turns the int code into text, e.g. new_version gives "1", for
 * comparison with the stored version string.
 */
package kd.macc.faf.enums;

/**
 * 分析模型版本（pa_analysismodel.version）
 */
public enum ModelVersionEnum {

    /**
     * 新版本：明细表(_d)与汇总表，旧版本模型升级后也为此版本
     */
    new_version(1);

    private final int code;

    ModelVersionEnum(int code) {
        this.code = code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }
}
