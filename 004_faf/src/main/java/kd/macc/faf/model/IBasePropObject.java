package kd.macc.faf.model;

import java.io.Serializable;

/***
 * 包含基本属性(id,number,name)的对象
 * 
 *
 * @param <KEY>
 *            对象id类型
 */
public interface IBasePropObject<KEY> extends Serializable {

	/***
	 * 获取id属性值
	 * 
	 * @return
	 */
	KEY getId();

	/***
	 * 获取number属性值
	 * 
	 * @return
	 */
	String getNumber();

	/***
	 * 获取name属性值
	 * 
	 * @return
	 */
	String getName();
}
