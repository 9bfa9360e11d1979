/*
 * Describes one dimension member, adding parent, long number, order, level, leaf flag, storage
 * type and aggregation operator to the inherited id, number and name. Its flat array form extends
 * the base one: the base fills slots 0 to 2 and this class fills slots 3 to 9, for ten slots in
 * all. appendSerializedArray and updateValueArray must walk the fields in the same order, because
 * each value is found by its position alone.
 */
package kd.macc.faf.olap;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * @Description 维度成员的元数据对象
 */
public class OlapServerDimMemberMetaInfo extends OlapServerBaseMetaInfo {

	private static final long serialVersionUID = -7051884047846810665L;

	@JSONField(serialize = false)
	@JsonIgnore
	protected Long parent;

	@JSONField(serialize = false)
	@JsonIgnore
	protected String longNumber;

	@JSONField(serialize = false)
	@JsonIgnore
	protected int seq;

	@JSONField(serialize = false)
	@JsonIgnore
	protected int level;

	@JSONField(serialize = false)
	protected String aggoprt;

	@JSONField(serialize = false)
	protected String storageType;
	@JSONField(serialize = false)
	@JsonIgnore
	protected boolean isLeaf;

	public OlapServerDimMemberMetaInfo() {
	}

	/**
	 * Leaves parent, longNumber, storageType and aggoprt null and seq at 0.
	 */
	public OlapServerDimMemberMetaInfo(Long id, String number, String name, int level, boolean isLeaf) {
		super(id, number, name);
		this.level = level;
		this.isLeaf = isLeaf;

	}

	public OlapServerDimMemberMetaInfo(Long id, String number, String name, int level, boolean isLeaf, int seq, Long parent,
									   String longNumber, String storagetype, String aggoprt) {
		super(id, number, name);
		this.parent = parent;
		this.longNumber = longNumber;
		this.seq = seq;
		this.level = level;
		this.isLeaf = isLeaf;
		this.storageType = storagetype;
		this.aggoprt = aggoprt;

	}

	@Override
	public String toString() {
		return "OlapServerDimMemberMetaInfo{" + "id=" + id + ", number='" + number + '\'' + ", name='" + name + '\''
				+ ", level=" + level + ", isLeaf=" + isLeaf + ", storagetype=" + storageType + ", aggoprt=" + aggoprt + '}';
	}

	@Override
	@JSONField(serialize = false)
	@JsonIgnore
	protected int getArraySize() {
		// Three base slots plus seven member slots, 10 in total; the array passed to
		// appendSerializedArray must be at least this long.
		return super.getArraySize() + 7;
	}

	@Override
	protected Object[] appendSerializedArray(Object[] targetArray) {
		super.appendSerializedArray(targetArray);
		// Starting from the base class's size (3), rather than this class's own, places the member
		// fields right after id, number and name: parent at slot 3 through aggoprt at slot 9.
		int index = super.getArraySize();
		targetArray[index++] = parent;
		targetArray[index++] = longNumber;
		targetArray[index++] = seq;
		targetArray[index++] = level;
		targetArray[index++] = isLeaf;
		targetArray[index++] = storageType;
		targetArray[index] = aggoprt;
		return targetArray;
	}

	@Override
	protected void updateValueArray(Object[] v) {
		super.updateValueArray(v);
		// Reads back in the same order that appendSerializedArray writes. Adding a field means
		// adding it at the same position in both methods and raising getArraySize.
		int index = super.getArraySize();
		this.parent = getLong(v, index++);
		this.longNumber = getString(v, index++);
		this.seq = getInteger(v, index++);
		this.level = getInteger(v, index++);
		this.isLeaf = getBoolean(v, index++);
		this.storageType = getString(v, index++);
		this.aggoprt = getString(v, index);
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public boolean isLeaf() {
		return isLeaf;
	}

	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getAggoprt() {
		return aggoprt;
	}

	public void setAggoprt(String aggoprt) {
		this.aggoprt = aggoprt;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

}
