/*
 * A KDBizException subtype that carries only a message, so model-upgrade errors can be caught
 * apart from other business errors.
 */
package kd.macc.faf.exception;

import kd.bos.exception.KDBizException;

/**
 * 模型升级异常类
 */
public class ModelUpgradeException extends KDBizException{

    private static final long serialVersionUID = 1L;

    public ModelUpgradeException(String message) {
        super(message);
    }

}
