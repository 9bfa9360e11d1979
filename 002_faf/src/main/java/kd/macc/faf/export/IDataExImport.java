/*
 * Turns loaded data into one text line and back: exportToString puts getKey in front of the Base64
 * serialization of loadData's result, and importString accepts only a line that starts with that
 * key, strips the key and hands the rest to parseImport, which can restore the object with
 * deSerialize.
 */
package kd.macc.faf.export;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;

/**
 * 主数据导出导入
 */
public interface IDataExImport {
	/**主数据导出导入关键字*/
	String getKey();
	/**
	 * 导出与导入标识
	 */
	default String getTip(){
		return getKey();
	}


	/** 加载待导出的主数据*/
	Object loadData();

	/**主键数据导出*/
	default String exportToString(){
		Object obj= this.loadData();
		if(obj!=null){
			return this.getKey()+ SerializationUtils.serializeToBase64(obj);
		}
		return this.getKey();
	}

	default void importString(String _dynbase64){
		// A line with any other prefix is ignored without error.
		if(_dynbase64.startsWith(this.getKey())){
			parseImport(_dynbase64.substring(this.getKey().length()));
		}
	}

	/**解析是否可导入*/
	void parseImport(String dynbase64);

	/**导入文件只允许反序列化JDK基础类型与平台、应用的类*/
	default <T> T deSerialize(String dynbase64){
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(dynbase64)))) {
			// The filter must be set before readObject. Classes outside java.lang, java.util and
			// java.math (but not their subpackages) and outside kd and its subpackages are
			// rejected, and the rejection surfaces as the business error below.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.math.*;kd.**;!*"));
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			throw new KDBizException("无法解析引入的文件，请检查文件内容是否被修改过。");
		}
	}

	/**
	 * 如果有引用元素,需要再导入完成后保存到数据库 再回写到数据库中
	 */
	default void afterExcueteSave(boolean success, DynamicObject dynamicObject){}


}
