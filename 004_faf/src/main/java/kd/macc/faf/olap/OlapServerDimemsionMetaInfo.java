/*
 * Describes an OLAP dimension: its entity name, the source field it maps to, its members grouped
 * under string keys, and a set of limited member codes. It extends the flat array form of
 * OlapServerBaseMetaInfo with four more slots, 3 to 6, for seven in all. When read back from an
 * array, the member map arrives as text parsed into a JSON object, and each entry's value becomes
 * a list of OlapServerDimMemberMetaInfo. The limited members may arrive either as a JSON array
 * string or as a collection.
 */
package kd.macc.faf.olap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description 多维数据库的维度及维度成员的元数据对象
 */
public class OlapServerDimemsionMetaInfo extends OlapServerBaseMetaInfo {

	private static final long serialVersionUID = -8587656821365432066L;

	@JSONField(serialize = false)
	@JsonIgnore
	protected String dimEntityName;

	@JSONField(serialize = false)
	@JsonIgnore
	protected String fieldMapped; // 源字段名称

	@JSONField(serialize = false)
	@JsonIgnore
	protected Map<String, List<OlapServerDimMemberMetaInfo>> dimMembers = new LinkedHashMap<String, List<OlapServerDimMemberMetaInfo>>(
			10);

	@JSONField(serialize = false)
	@JsonIgnore
	private Set<String> limitedMembers; // 受限成员编码

	public OlapServerDimemsionMetaInfo() {
		// Chains through the five-argument constructor with a null collection, so limitedMembers
		// starts as an empty set rather than null.
		this(null, null, null, null, null);
	}

	public OlapServerDimemsionMetaInfo(Long id, String number, String name, String dimEntityName, String fieldMapped,
			Collection<String> limitedMembers) {
		super(id, number, name);
		this.dimEntityName = dimEntityName;
		this.fieldMapped = fieldMapped;
		// The caller's elements are added to a new LinkedHashSet, so later changes to the caller's
		// collection do not reach this object; a null collection gives an empty set.
		this.limitedMembers = new LinkedHashSet<String>(10);
		if (limitedMembers != null) {
			this.limitedMembers.addAll(limitedMembers);
		}
	}

	public OlapServerDimemsionMetaInfo(Long id, String number, String name, String dimEntityName, String fieldMapped) {
		this(id, number, name, dimEntityName, fieldMapped, null);
	}

	@Override
	public String toString() {
		return "OlapServerDimemsionMetaInfo{" + "id=" + id + ", number='" + number + '\'' + ", name='" + name + '\''
				+ ", dimEntityName='" + dimEntityName + '\'' + ", fieldMapped='" + fieldMapped + '\'' + ", dimMembers="
				+ dimMembers + ", limitedMembers=" + limitedMembers + '}';
	}

	public List<OlapServerDimMemberMetaInfo> getDimMemberByNumber(String memberNumber) {
		// Returns null when no list is stored under the given key.
		return dimMembers.get(memberNumber);
	}

	@Override
	@JSONField(serialize = false)
	@JsonIgnore
	protected int getArraySize() {
		// Base slots 0 to 2, plus dimEntityName, fieldMapped, dimMembers and limitedMembers in
		// slots 3 to 6.
		return super.getArraySize() + 4;
	}

	@Override
	protected Object[] appendSerializedArray(Object[] targetArray) {
		super.appendSerializedArray(targetArray);
		int index = super.getArraySize();
		targetArray[index++] = dimEntityName;
		targetArray[index++] = fieldMapped;
		// The map and the set are placed into the array as the live objects held by this instance,
		// not copies.
		targetArray[index++] = dimMembers;
		targetArray[index] = limitedMembers;
		return targetArray;
	}

	@Override
	protected void updateValueArray(Object[] v) {
		super.updateValueArray(v);
		int index = super.getArraySize();
		dimEntityName = getString(v, index++);
		fieldMapped = getString(v, index++);
		// Slot 5 is parsed from its toString() as a JSON object, so it must be non-null. The
		// inherited parseMapValue fills the new map, keeping each key unchanged and passing each
		// value through parseDimMemberMetaInfo.
		JSONObject jsonObject = JSON.parseObject(v[index++].toString());

		this.dimMembers = new HashMap<>(10);
		parseMapValue(jsonObject, this.dimMembers, k -> k, (k, o) -> parseDimMemberMetaInfo(k, o));

		// A JSON array string replaces limitedMembers only when it parses to a non-empty array. A
		// collection is copied into a HashSet. Any other value, including null, leaves the current
		// set as it is.
		if (v[index] instanceof String) {
			JSONArray jsonArray = JSON.parseArray(v[index].toString());
			if (jsonArray != null && !jsonArray.isEmpty()) {
				this.limitedMembers = new LinkedHashSet<>(jsonArray.size());
				this.limitedMembers.addAll(jsonArray.toJavaList(String.class));
			}
		} else if (v[index] instanceof Collection) {
			this.limitedMembers = new HashSet<>((Collection<? extends String>) v[index]);
		}
	}

	protected List<OlapServerDimMemberMetaInfo> parseDimMemberMetaInfo(String key, Object srcObject) {
		// Converts the raw value with the inherited toJSONArray, then re-parses it as a list of
		// member objects, one for each array element.
		JSONArray jsonArray = toJSONArray(srcObject);
		List<OlapServerDimMemberMetaInfo> list =  JSONObject.parseArray(jsonArray.toJSONString(),
				OlapServerDimMemberMetaInfo.class);
		return list;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public String getDimEntityName() {
		return dimEntityName;
	}

	public void setDimEntityName(String dimEntityName) {
		this.dimEntityName = dimEntityName;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public String getFieldMapped() {
		return fieldMapped;
	}

	public void setFieldMapped(String fieldMapped) {
		this.fieldMapped = fieldMapped;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public Map<String, List<OlapServerDimMemberMetaInfo>> getDimMembers() {
		return dimMembers;
	}

	public void setDimMembers(Map<String, List<OlapServerDimMemberMetaInfo>> dimMembers) {
		this.dimMembers = dimMembers;
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public Set<String> getLimitedMembers() {
		return limitedMembers;
	}

	public void setLimitedMembers(Set<String> limitedMembers) {
		this.limitedMembers = limitedMembers;
	}
}
