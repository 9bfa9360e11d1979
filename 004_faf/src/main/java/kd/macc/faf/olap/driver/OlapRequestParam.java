/*
 * Holds the common lookup keys passed to an OlapRequest: module id, dimension entity name,
 * dimension id and dimension number. Subclasses add source-specific fields.
 */
package kd.macc.faf.olap.driver;

public class OlapRequestParam {
	/**
	 * 模块id
	 */
	Long moduleId;
	/**
	 * 维度entity名称
	 */
	String dimensionEntityName;
	/**
	 * 维度id
	 */
	Long dimId;
	/**
	 * 维度number
	 */
	String dimNumber;

	public OlapRequestParam() {
	}

	/**
	 * This constructor leaves dimNumber null; set it separately where a request needs it, as
	 * BcmOlapRequest.loadDimension does.
	 */
	public OlapRequestParam(Long moduleId, String dimensionEntityName, Long dimId) {
		this.moduleId = moduleId;
		this.dimensionEntityName = dimensionEntityName;
		this.dimId = dimId;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

	public String getDimensionEntityName() {
		return dimensionEntityName;
	}

	public void setDimensionEntityName(String dimensionEntityName) {
		this.dimensionEntityName = dimensionEntityName;
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}
	
	
}
