/*
 * Gives cache models a default JSON round trip through SerializationUtils. fromJson rejects null
 * or empty text with a NullPointerException. It then parses into the receiver's runtime class and
 * returns the result, leaving the receiver itself unchanged.
 */
package kd.macc.faf.datasync.olap.model;

import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;

import org.apache.commons.lang3.StringUtils;

public interface ICache {

	/**
	 * 通过对象获取JSON
	 */
    default String toJson() {

        return SerializationUtils.toJsonString(this);
    }

    /**
     * 通过Json获取对象
     */
    default Object fromJson(String json) {

        if (Objects.isNull(json) || StringUtils.isEmpty(json)) {
            throw new NullPointerException("json is null or json is empty");
        }
        return SerializationUtils.fromJsonString(json, this.getClass());
    }
	
}
