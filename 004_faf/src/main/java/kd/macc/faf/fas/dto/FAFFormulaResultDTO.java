/*
 * Carries the result of describing a formula: the raw expression, its translated text, the index's
 * element rows as a DynamicObjectCollection, and a free description. It is a plain serializable
 * bean whose setters store references as given and whose getters return them, with no validation
 * or copying. The collection is therefore shared with the caller, and later changes to it show
 * through getIndexArgs.
 */
package kd.macc.faf.fas.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 封装描述公式
 */
public class FAFFormulaResultDTO implements Serializable {

    public static final long serialVersionUID = 1L;
    /**
     * 公式变量
     */
    private String formulaExpress;
    /**
     * 公式翻译变量
     */
    private String formulaExpressTranslationDesc;

    /**
     * 指标构成要素
     */
    private DynamicObjectCollection indexArgs;

    /**
     * 描述
     */
    private String desc;


    public String getFormulaExpressTranslationDesc() {
        return formulaExpressTranslationDesc;
    }

    public void setFormulaExpressTranslationDesc(String formulaExpressTranslationDesc) {
        this.formulaExpressTranslationDesc = formulaExpressTranslationDesc;
    }

    public String getFormulaExpress() {
        return formulaExpress;
    }

    public void setFormulaExpress(String formulaExpress) {
        this.formulaExpress = formulaExpress;
    }

    public DynamicObjectCollection getIndexArgs() {
        return indexArgs;
    }

    public void setIndexArgs(DynamicObjectCollection indexArgs) {
        this.indexArgs = indexArgs;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
