/*
 * Pairs the EPM request with the parameter type it expects: each call returns a fresh
 * EpmOlapRequest or an empty EpmOlapRequestParam.
 */
package kd.macc.faf.olap.driver.epm;

import kd.macc.faf.olap.driver.RequestAbstractFactory;

public class EpmRequestFactory implements RequestAbstractFactory<EpmOlapRequest> {

    @Override
    public EpmOlapRequest createRequest() {
        return new EpmOlapRequest();
    }

    @Override
    public EpmOlapRequestParam createOlapRequestParam() {
        return new EpmOlapRequestParam();
    }
}
