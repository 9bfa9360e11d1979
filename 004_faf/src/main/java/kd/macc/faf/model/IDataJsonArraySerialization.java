/*
 * Serializable value object whose content is read and written as an Object array.
 */
package kd.macc.faf.model;

import java.io.Serializable;

/***
 * 数据结构化值对象
 *
 */
public interface IDataJsonArraySerialization extends Serializable {
	Object[] getV();

	void setV(Object[] v);
}
