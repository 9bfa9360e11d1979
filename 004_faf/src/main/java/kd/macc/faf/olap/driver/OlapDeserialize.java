/*
 * Turns JSON text returned by OLAP services into typed objects, wrapping any parse failure in a
 * KDBizException whose message carries the offending input. The map helper deserializes each value
 * with JSONUtils.cast, passes it through a transform and keeps the input keys; the public map
 * method uses the identity transform. The list method uses SerializationUtils.fromJsonString for
 * each element instead.
 */
package kd.macc.faf.olap.driver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;

public class OlapDeserialize {

	/**
	 * The checked IOException is rethrown unchecked, so the map loop below needs no try block of
	 * its own.
	 */
	private static <T> T deserialize(String jsonStr, Class<T> tClass) {
		try {
			return JSONUtils.cast(jsonStr, tClass, true);
		} catch (IOException e) {
			throw new KDBizException(e,
					new ErrorCode("", "反序列化异常：" + e.getMessage() + ": jsonStr=" + jsonStr));
		}
	}
	
	/**
	 * A failure in any element aborts the whole list, and the error message includes the entire
	 * input list.
	 */
	public static <T> List<T> deserializeToList(List<String> jsonList, Class<T> tClass) {
		try {
			return jsonList.stream()
					.map(p -> SerializationUtils.fromJsonString(p, tClass))
					.collect(Collectors.toList());
		} catch (Exception e) {
			throw new KDBizException(e,
					new ErrorCode("", "反序列化异常：" + e.getMessage() + ": jsonStr=" + jsonList));
		}
	}

	public static <T> Map<String, T> deserializeOlapServerDimemsionMetaInfoMap(Map<String, String> jsonStrMap,
			Class<T> classz) {
		return deserializeOlapServerDimemsionMetaInfoMap(jsonStrMap, classz, t -> t);
	}

	private static <T, K, R> Map<K, R> deserializeOlapServerDimemsionMetaInfoMap(Map<K, String> jsonStrMap,
			Class<T> classz, Function<T, R> dataHander) {
		// Null or empty input yields an empty map, not null, so callers can iterate the result
		// without a null check.
		if (jsonStrMap == null || jsonStrMap.isEmpty()) {
			return new HashMap<>(0);
		} else {
			// LinkedHashMap keeps the input's iteration order, so keys a then b come out as a then
			// b.
			Map<K, R> result = new LinkedHashMap<>(jsonStrMap.size());
			Iterator<Entry<K, String>> it = jsonStrMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<K, String> en = it.next();
				T deserialize = deserialize(en.getValue(), classz);
				result.put(en.getKey(), dataHander.apply(deserialize));
			}
			return result;
		}
	}
}
