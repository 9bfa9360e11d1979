package kd.macc.faf.enums;

/**
 * 枚举的通用接口
 */
public interface FAFCodeEnum {


    /**
     * 枚举接口获取Code字符串形式
     *
     * @return String code
     */
    String getCode();

    /**
     * 扩展是否相等方法：字符串按code比较，其它按枚举本身比较
     *
     * @param code code字符串或枚举
     * @return boolean result
     */
    default boolean eq(Object code) {
        // A string is compared against the code, so DATABASE.eq("1") is true. Anything else
        // compares the enum itself, so eq(1) with an Integer, or eq(null), is false.
        if (code instanceof String) {
            return getCode().equals(code);
        }
        return this.equals(code);
    }


}
