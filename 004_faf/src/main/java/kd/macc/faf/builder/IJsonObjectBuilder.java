/*
 * Declares how a JSON string is turned into an object of a given class, with optional fastjson
 * parser features.
 */
package kd.macc.faf.builder;

import com.alibaba.fastjson.parser.Feature;

public interface IJsonObjectBuilder {

    /**
     * 解析json串，转换成对象
     */
    public <T> T parseJsonString(String str, Class<T> clazz, Feature... features);
}
