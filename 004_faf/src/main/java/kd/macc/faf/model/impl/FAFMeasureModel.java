/*
 * Describes one measure: its type, the aggregation for calculation measures, the situation type,
 * the referenced measure object and a comma-separated dimension attribute list. The dimension link
 * is not loaded here. FAFAnalysisModelModel sets it through setDimension for calculation measures
 * after its dimensions are built.
 */
package kd.macc.faf.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.AggregationTypeEnum;
import kd.macc.faf.enums.FAFSituationTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;

public class FAFMeasureModel extends BasePropModel {

    private MeasureTypeEnum measureType;
    private AggregationTypeEnum aggregationType;
    private BasePropModel measure;
    /**
     * Filled only through setDimension.
     */
    private FAFDimensionModel dimension;
    private String dimensionattr;
    private FAFSituationTypeEnum situationType;


    /**
     * "measuretype", and for calculation measures "aggregationtype", must hold integer text, since
     * Integer.valueOf throws NumberFormatException on blank or non-numeric values. aggregationType
     * is left untouched for other types, so it is null on a fresh instance.
     */
    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
        measureType = MeasureTypeEnum.getEnum(Integer.valueOf(sourceDynamicObject.getString("measuretype")));
        if (MeasureTypeEnum.CALCULATION == measureType) {
            aggregationType = AggregationTypeEnum.getEnum(Integer.valueOf(sourceDynamicObject.getString("aggregationtype")));
        }
        situationType = FAFSituationTypeEnum.getEnum(sourceDynamicObject.getString("situationtype"));
        measure = new BasePropModel();
        measure.loadFromDynamicObject(sourceDynamicObject.getDynamicObject("measure"), fetchBaseValue);
        dimensionattr = sourceDynamicObject.getString("dimensionattrnb");
    }

    public MeasureTypeEnum getMeasureType() {
        return measureType;
    }

    public AggregationTypeEnum getAggregationType() {
        return aggregationType;
    }

    public FAFDimensionModel getDimension() {
        return dimension;
    }

    public String getDimensionattr() {
        return dimensionattr;
    }

    /**
     * Splits on commas, so "a,b" gives ["a","b"]; empty or missing text gives null rather than an
     * empty array.
     */
    public String[] getDimensionattrs() {
    	return StringUtils.isEmpty(dimensionattr) ? null : dimensionattr.split(",");
    }
    
    public BasePropModel getMeasure() {
        return measure;
    }

    public void setMeasureType(MeasureTypeEnum measureType) {
        this.measureType = measureType;
    }

    public void setAggregationType(AggregationTypeEnum aggregationType) {
        this.aggregationType = aggregationType;
    }

    public void setMeasure(BasePropModel measure) {
        this.measure = measure;
    }

    public void setDimension(FAFDimensionModel dimension) {
        this.dimension = dimension;
    }

    public void setDimensionattr(String dimensionattr) {
        this.dimensionattr = dimensionattr;
    }

	public FAFSituationTypeEnum getSituationType() {
		return situationType;
	}

	public void setSituationType(FAFSituationTypeEnum situationType) {
		this.situationType = situationType;
	}

    
}
