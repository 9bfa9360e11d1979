/*
 * Gives RequestFactoryBuilder a new BcmOlapRequest and an empty BcmOlapRequestParam on every call.
 */
package kd.macc.faf.olap.driver.bcm;

import kd.macc.faf.olap.driver.RequestAbstractFactory;

public class BcmRequestFactory implements RequestAbstractFactory<BcmOlapRequest> {
	@Override
	public BcmOlapRequest createRequest() {
		return new BcmOlapRequest();
	}
	@Override
	public BcmOlapRequestParam  createOlapRequestParam() {
		return  new BcmOlapRequestParam();
	}
}
