/*
 * Serializable record linking a source trace number to one model table entry within an analysis
 * model, together with the primary key of the related entity and a creation time. buildOf fills
 * the four identifiers in one call and leaves createTime null until setCreateTime is used; the
 * public no-argument constructor leaves every field null for setter-based filling.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 源与模型表关联对象DTO
 *
 */
public class SourceToModelTableMappingDTO implements Serializable {
	public static final long serialVersionUID = 1L;

	private Long anaModelId;
	private Long modelTableId;
	private String sourceNumber;
	private Long entityPrimaryKey;
	private Date createTime;

	public SourceToModelTableMappingDTO() {
	}

	/**
	 * Reachable only through buildOf, which passes all four arguments through unchanged.
	 */
	private SourceToModelTableMappingDTO(Long anaModelId, Long modelTableId, String sourceNumber, Long entityPrimaryKey) {
		this.anaModelId = anaModelId;
		this.modelTableId = modelTableId;
		this.sourceNumber = sourceNumber;
		this.entityPrimaryKey = entityPrimaryKey;
	}

	/**
	 * 构建参数
	 *
	 * @param anaModelId   核算模型
	 * @param modelTableId 模型对象
	 * @param sourceNumber 源追溯码
	 */
	public static SourceToModelTableMappingDTO buildOf(Long anaModelId, Long modelTableId, String sourceNumber, Long entityPrimaryKey) {
		// entityPrimaryKey, absent from the parameter list above, is stored as given alongside the
		// other three.
		return new SourceToModelTableMappingDTO(anaModelId, modelTableId, sourceNumber, entityPrimaryKey);
	}

	public Long getAnaModelId() {
		return anaModelId;
	}

	public void setAnaModelId(Long anaModelId) {
		this.anaModelId = anaModelId;
	}

	public Long getModelTableId() {
		return modelTableId;
	}

	public void setModelTableId(Long modelTableId) {
		this.modelTableId = modelTableId;
	}

	public String getSourceNumber() {
		return sourceNumber;
	}

	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}

	public Long getEntityPrimaryKey() {
		return entityPrimaryKey;
	}

	public void setEntityPrimaryKey(Long entityPrimaryKey) {
		this.entityPrimaryKey = entityPrimaryKey;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
