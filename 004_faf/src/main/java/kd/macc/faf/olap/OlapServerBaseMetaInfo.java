/*
 * Holds the id, number and name shared by the OLAP metadata objects and maps them to and from a
 * flat value array through the hooks of BaseMServiceJsonModel. These three fields take array slots
 * 0 to 2, and subclasses write their own fields from this class's getArraySize() onward.
 */
package kd.macc.faf.olap;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * @Description 元数据对象的基类(id,number,name)
 */
public class OlapServerBaseMetaInfo extends BaseMServiceJsonModel {

	private static final long serialVersionUID = -6364793384513876839L;
	@JSONField(serialize = false)
	@JsonIgnore
	protected Long id;

	@JSONField(serialize = false)
	@JsonIgnore
	protected String number;

	@JSONField(serialize = false)
	@JsonIgnore
	protected String name;

	public OlapServerBaseMetaInfo() {
	}

	public OlapServerBaseMetaInfo(Long id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	@Override
	@JSONField(serialize = false)
	@JsonIgnore
	protected int getArraySize() {
		return 3;
	}

	@Override
	protected Object[] appendSerializedArray(Object[] targetArray) {
		// The slot order here must match updateValueArray, which reads id, number and name back
		// from the same positions.
		targetArray[0] = id;
		targetArray[1] = number;
		targetArray[2] = name;
		return targetArray;
	}

	@Override
	protected void updateValueArray(Object[] v) {
		this.id = getLong(v, 0);
		this.number = getString(v, 1);
		this.name = getString(v, 2);

	}

	@JSONField(serialize = false)
	@JsonIgnore
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
