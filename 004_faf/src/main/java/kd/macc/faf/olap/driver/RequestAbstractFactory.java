/*
 * Pairs a request object with an empty parameter object of its source.
 */
package kd.macc.faf.olap.driver;

public interface RequestAbstractFactory<T extends OlapRequest> {
	T createRequest();
	OlapRequestParam createOlapRequestParam();
}
