/*
 * Escapes commas in member codes so that several codes can be joined with commas, and restores
 * them.
 */
package kd.macc.faf.report;

/**
 * @desc: 成员编码和名称中的逗号字符处理帮助类
 */
public class FAFMemberCodeUtils {


    /**
     * @desc: 将成员编码转换为不包含逗号的字符串
     * 成员编码中可能存在逗号（如FA1,2,4），多个成员编码用逗号分隔组合后无法区分。
     * 因此先将 "_" 替换为 "__"，再将逗号替换为 "M_"，使编码后的字符串中不存在逗号字符
     */
    public static String encode(String str) {
        return str.replaceAll("_", "__").replaceAll(",", "M_");
    }

    /**
     * Turns M_ into a comma only when the run of underscores after M is odd in length, so AM_B
     * decodes to A,B, while an escaped literal M_ (AM__B) becomes AM_B.
     */
    public static String decode(String str) {
        return str.replaceAll("M(?!(?:__)*(?!_))_", ",").replaceAll("__", "_");
    }
}
