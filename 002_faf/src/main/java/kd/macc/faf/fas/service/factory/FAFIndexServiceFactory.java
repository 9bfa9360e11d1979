/*
 * Picks the index calculation service from a system parameter: the AlgoX-based implementation when
 * that engine is enabled, otherwise the Algo-based one, with a new instance created on every call.
 */
package kd.macc.faf.fas.service.factory;

import kd.bos.exception.KDException;
import kd.macc.faf.common.FAFSystemParamHelper;
import kd.macc.faf.fas.service.ICalculateService;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoCalculateServiceImpl;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;

public class FAFIndexServiceFactory {

    public static ICalculateService getCalculateService() throws KDException {
        // 判断启用的计算引擎
        if (FAFSystemParamHelper.useAlgoX()) {
            return new FAFIndexAlgoxCalculateServiceImpl();
        } else {
            return new FAFIndexAlgoCalculateServiceImpl();
        }
    }

}
