package kd.macc.faf.datareview;

/**
 * @Description 数据审查列表 逻辑拓展参数
 */
public class FAFDataReviewParam {

    /**
     * 是否显示原始数字
     */
    public static final boolean showNumber = false;
}
