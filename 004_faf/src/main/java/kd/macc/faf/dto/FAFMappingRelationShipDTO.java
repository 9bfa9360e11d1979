/*
 * Serializable holder of a mapping data set: row count, source and target dimension descriptors,
 * and one list of data maps per side. getAllDimNumbers derives a single array of field numbers,
 * source first then target. The fields are package-private, so classes in kd.macc.faf.dto can also
 * reach them directly.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FAFMappingRelationShipDTO implements Serializable {

	public static final long serialVersionUID = 1;
	/**
	 * 数据集的行数
	 */
	int rowCount = 0;
	
	/**
	 * 源维度字段
	 */
	List<FAFMappingDimensionDTO> sourceDimensionDTOs;
	
	/**
	 * 目标维度字段
	 */
	List<FAFMappingDimensionDTO> targetDimensionDTOs;
	
	/**
	 * 源维度字段数据对应的Map列表	
	 */
	List<Map<String, Object>> sourceDimensionDataMapList;
	
	/**
	 * 目标维度字段数据对应的Map列表	
	 */
	List<Map<String, Object>> targetDimensionDataMapList;

	/**
	 * Both dimension lists must be set. With source field numbers a and b and target c, the result
	 * is [a, b, c]; duplicates are kept and an empty list adds nothing.
	 */
	public String[] getAllDimNumbers(){
		String[] sourceDimNumberArr = getSourceDimensionDTOs().stream().map(FAFMappingDimensionDTO::getFieldNumber).collect(Collectors.toList()).toArray(new String[0]);
		String[] targetDimNumberArr = getTargetDimensionDTOs().stream().map(FAFMappingDimensionDTO::getFieldNumber).collect(Collectors.toList()).toArray(new String[0]);
		
		// Sized to the sum of both lengths; the target block starts right after the last source
		// number.
		String[] dimArr = new String[sourceDimNumberArr.length + targetDimNumberArr.length];
		System.arraycopy(sourceDimNumberArr, 0, dimArr, 0, sourceDimNumberArr.length);
		System.arraycopy(targetDimNumberArr, 0, dimArr, sourceDimNumberArr.length, targetDimNumberArr.length);
		return dimArr;
	}
	
	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public List<FAFMappingDimensionDTO> getSourceDimensionDTOs() {
		return sourceDimensionDTOs;
	}

	public void setSourceDimensionDTOs(List<FAFMappingDimensionDTO> sourceDimensionDTOs) {
		this.sourceDimensionDTOs = sourceDimensionDTOs;
	}

	public List<FAFMappingDimensionDTO> getTargetDimensionDTOs() {
		return targetDimensionDTOs;
	}

	public void setTargetDimensionDTOs(List<FAFMappingDimensionDTO> targetDimensionDTOs) {
		this.targetDimensionDTOs = targetDimensionDTOs;
	}

	public List<Map<String, Object>> getSourceDimensionDataMapList() {
		return sourceDimensionDataMapList;
	}

	public void setSourceDimensionDataMapList(List<Map<String, Object>> sourceDimensionDataMapList) {
		this.sourceDimensionDataMapList = sourceDimensionDataMapList;
	}

	public List<Map<String, Object>> getTargetDimensionDataMapList() {
		return targetDimensionDataMapList;
	}

	public void setTargetDimensionDataMapList(List<Map<String, Object>> targetDimensionDataMapList) {
		this.targetDimensionDataMapList = targetDimensionDataMapList;
	}
	
}
