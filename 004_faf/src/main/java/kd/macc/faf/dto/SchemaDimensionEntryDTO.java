/*
 * Serializable container that sorts dimension entry units by field kind: base data and assistant
 * fields are grouped into lists under String keys, while text and date fields are kept as flat
 * lists. It holds no logic; every field starts null and is read or written only through its
 * accessors or by code in the same package.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SchemaDimensionEntryDTO implements Serializable {
	public static final long serialVersionUID = 1L;

	Map<String, List<SchemaDimensionEntryUnitDTO>> baseDataFieldMap;

	Map<String, List<SchemaDimensionEntryUnitDTO>> assistantFieldMap;

	List<SchemaDimensionEntryUnitDTO> textFieldList;

	List<SchemaDimensionEntryUnitDTO> DateFieldList;

	public Map<String, List<SchemaDimensionEntryUnitDTO>> getBaseDataFieldMap() {
		return baseDataFieldMap;
	}

	public void setBaseDataFieldMap(Map<String, List<SchemaDimensionEntryUnitDTO>> baseDataFieldMap) {
		this.baseDataFieldMap = baseDataFieldMap;
	}

	public Map<String, List<SchemaDimensionEntryUnitDTO>> getAssistantFieldMap() {
		return assistantFieldMap;
	}

	public void setAssistantFieldMap(Map<String, List<SchemaDimensionEntryUnitDTO>> assistantFieldMap) {
		this.assistantFieldMap = assistantFieldMap;
	}

	public List<SchemaDimensionEntryUnitDTO> getTextFieldList() {
		return textFieldList;
	}

	public void setTextFieldList(List<SchemaDimensionEntryUnitDTO> textFieldList) {
		this.textFieldList = textFieldList;
	}

	public List<SchemaDimensionEntryUnitDTO> getDateFieldList() {
		return DateFieldList;
	}

	/**
	 * Stores the given list object itself, so later changes made by the caller show through
	 * getDateFieldList.
	 */
	public void setDateFieldList(List<SchemaDimensionEntryUnitDTO> dateFieldList) {
		DateFieldList = dateFieldList;
	}
}
