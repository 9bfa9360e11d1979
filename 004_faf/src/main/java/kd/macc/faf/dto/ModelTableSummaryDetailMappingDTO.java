/*
 * Serializable holder that ties one summary record in an analysis model to the ids of its detail
 * records, with optional lists of creation dates and timestamps. Instances come either from the
 * no-argument constructor plus setters, or from buildOf, which fills only the three ids and leaves
 * both time lists null until their setters are called.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 模型表与源单关联关系：汇总单
 *
 */
public class ModelTableSummaryDetailMappingDTO implements Serializable {
	public static final long serialVersionUID = 1L;

	private Long anaModelId;
	private Long summaryId;
	private List<Long> detailIds;
	private List<Date> createTimes;
	private List<Long> createTimestamps;

	public ModelTableSummaryDetailMappingDTO() {
	}

	/**
	 * Reachable only through buildOf; it keeps the caller's list object as detailIds instead of
	 * copying it.
	 */
	private ModelTableSummaryDetailMappingDTO(Long anaModelId, Long summaryId, List<Long> detailIds) {
		this.anaModelId = anaModelId;
		this.summaryId = summaryId;
		this.detailIds = detailIds;
	}

	/**
	 * 构建参数
	 *
	 * @param anaModelId 核算模型
	 * @param summaryId  汇总单
	 * @param detailId   明晰单
	 */
	public static ModelTableSummaryDetailMappingDTO buildOf(Long anaModelId, Long summaryId, List<Long> detailId) {
		return new ModelTableSummaryDetailMappingDTO(anaModelId, summaryId, detailId);
	}

	public Long getAnaModelId() {
		return anaModelId;
	}

	public void setAnaModelId(Long anaModelId) {
		this.anaModelId = anaModelId;
	}

	public Long getSummaryId() {
		return summaryId;
	}

	public void setSummaryId(Long summaryId) {
		this.summaryId = summaryId;
	}

	public List<Long> getDetailIds() {
		return detailIds;
	}

	public void setDetailIds(List<Long> detailIds) {
		this.detailIds = detailIds;
	}

	public List<Date> getCreateTimes() {
		return createTimes;
	}

	public void setCreateTimes(List<Date> createTimes) {
		this.createTimes = createTimes;
	}

	/**
	 * Appends to whatever list is currently held, so detailIds must first be set to a modifiable
	 * list; while the list is null this throws NullPointerException.
	 */
	public void addDetailId(Long detailId) {
		this.detailIds.add(detailId);
	}

	public List<Long> getCreateTimestamps() {
		return createTimestamps;
	}

	public void setCreateTimestamps(List<Long> createTimestamps) {
		this.createTimestamps = createTimestamps;
	}
}
