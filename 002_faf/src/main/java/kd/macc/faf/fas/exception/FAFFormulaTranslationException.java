/*
 * Business exception that carries only a message, for failures while parsing, checking or
 * translating an index formula.
 */
package kd.macc.faf.fas.exception;

import kd.bos.exception.KDBizException;

/**
 * 指标公式转换（解析、校验、翻译）失败
 */
public class FAFFormulaTranslationException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public FAFFormulaTranslationException(String message) {
        super(message);
    }
}
