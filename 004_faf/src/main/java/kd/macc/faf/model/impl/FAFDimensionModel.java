/*
 * Describes one analysis dimension: its DimensionTypeEnum, the base object it draws members from,
 * and, for accounting periods, the period type id.
 */
package kd.macc.faf.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.enums.DimensionTypeEnum;

public class FAFDimensionModel extends BasePropModel {
	private static final long serialVersionUID = -3205289484341410814L;
	private DimensionTypeEnum dataType;
	private BasePropModel source;
	private long periodType;

	/**
	 * The source field depends on the type: DATABASE and PERIOD read "dimensionsource",
	 * ASSISTANTDATA reads "assistantsource", and other types leave source as an empty
	 * BasePropModel. When that source's number is "bd_period", periodType takes the masterid of
	 * the "group" reference; otherwise it stays 0.
	 */
	@Override
	public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
		super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
		dataType = DimensionTypeEnum.getCode(sourceDynamicObject.getString("dimensiontype"));
		source = new BasePropModel();
		String sourceField = getSourceField();
		if (StringUtils.isNotBlank(sourceField)) {
			source.loadFromDynamicObject(sourceDynamicObject.getDynamicObject(sourceField), fetchBaseValue);
			if ("bd_period".equals(source.getNumber())) {
				// 如果是财务会计的期间，需要处理成会计期间的分录类型
				DynamicObject periodTypeObj = sourceDynamicObject.getDynamicObject("group");
				if (periodTypeObj != null) {
					periodType = periodTypeObj.getLong("masterid");
				}
			}
		}
	}

	private String getSourceField() {
		switch (dataType) {
		case DATABASE:
		case PERIOD:
			return "dimensionsource";
		case ASSISTANTDATA:
			return "assistantsource";
		default:
			return "";
		}
	}

	public void setDataType(DimensionTypeEnum dataType) {
		this.dataType = dataType;
	}

	public void setSource(BasePropModel source) {
		this.source = source;
	}

	public BasePropModel getSource() {
		return source;
	}

	public DimensionTypeEnum getDataType() {
		return dataType;
	}

	/**
	 * Null data gives an empty string; other values are formatted by the dimension type.
	 */
	public String valueToString(Object data) {
		if (data == null) {
			return "";
		}
		return dataType.readData(data);
	}

    public long getPeriodType() {
        return periodType;
    }
}
