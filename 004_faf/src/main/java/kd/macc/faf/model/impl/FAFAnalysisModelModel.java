/*
 * Assembles an analysis model from a DynamicObject: its dimensions, split into fixed and other
 * groups; its measures, grouped by measure type code; and the names of the model's data and detail
 * entities. Dimension and measure rows only supply ids. The full records are fetched in bulk
 * through FAFDimensionHelper and FAFMeasureHelper and wrapped as FAFDimensionModel and
 * FAFMeasureModel. Dimensions are loaded first because each calculation measure is linked to its
 * dimension by looking up the id among the dimensions already added. The organization and period
 * dimensions are also kept as separate fields.
 */
package kd.macc.faf.model.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFAnalysisModelModel extends BasePropModel {

	private static final long serialVersionUID = 2736669290109976384L;
	/**
	 * 固定维度类型，赋值1
	 */
	private static final int DIMENSION_TYPE_FIX = 1;
	/**
	 * 其他维度类型，赋值2
	 */
	private static final int DIMENSION_TYPE_OTHER = 2;

	/**
	 * Keyed by DIMENSION_TYPE_FIX or DIMENSION_TYPE_OTHER. It is created lazily by addDim, so it
	 * is null until a dimension is added.
	 */
	private Map<Integer, List<FAFDimensionModel>> dimensionMap;
	/**
	 * Keyed by MeasureTypeEnum code; created lazily by addMeasure.
	 */
	private Map<Integer, List<FAFMeasureModel>> measureMap;
	private String modelEntity;
	private FAFDimensionModel orgDim;
	private FAFDimensionModel periodDim;

	@Override
	public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
		super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);

		DynamicObjectCollection dimensionEntry = sourceDynamicObject.getDynamicObjectCollection("dimension_entry");
		DynamicObjectCollection measureEntry = sourceDynamicObject.getDynamicObjectCollection("measure_entry");
		// Holds the numbers of dimensions whose row has any necessity code. Classification later
		// matches the loaded records against these numbers rather than ids.
		Set<String> necessityDimSet = new HashSet<>(3);
		Object[] dimensionIds = new Object[dimensionEntry.size()];
		Object[] measureIds = new Object[measureEntry.size()];
		// Empty strings keep the org and period checks below from matching when no row carries
		// that necessity code.
		String orgNumber = "";
		String periodNumber = "";
		int i = 0;
		for (DynamicObject entry : dimensionEntry) {
			String necessityDim = entry.getString("necessity_dim");
			DynamicObject dimension = entry.getDynamicObject("dimension");
			dimensionIds[i] = dimension.getPkValue();
			if (StringUtils.isNotBlank(necessityDim)) {
				String dimNumber = dimension.getString("number");
				necessityDimSet.add(dimNumber);
				if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
					orgNumber = dimNumber;
				} else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
					periodNumber = dimNumber;
				}
			}
			i++;
		}
		i = 0;
		for (DynamicObject entry : measureEntry) {
			DynamicObject measure = entry.getDynamicObject("measure");
			measureIds[i] = measure.getPkValue();
			i++;
		}
		DynamicObject[] dimensionCols = FAFDimensionHelper.loadDimension(dimensionIds);
		for (DynamicObject dim : dimensionCols) {
			String number = dim.getString("number");
			FAFDimensionModel dimensionModel = new FAFDimensionModel();
			dimensionModel.loadFromDynamicObject(dim, true);
			// A fixed dimension becomes orgDim or periodDim when its number equals the one
			// recorded for that necessity code.
			if (necessityDimSet.contains(number)) {
				// 固定维度
				addFixDim(dimensionModel);
				if (orgNumber.equals(number)) {
					orgDim = dimensionModel;
				} else if (periodNumber.equals(number)) {
					periodDim = dimensionModel;
				}
			} else {
				// 其他维度
				addOtherDim(dimensionModel);
			}
		}
		DynamicObject[] measureCols = FAFMeasureHelper.loadMeasure(measureIds);
		for (DynamicObject measure : measureCols) {
			FAFMeasureModel measureModel = new FAFMeasureModel();
			measureModel.loadFromDynamicObject(measure, true);
			MeasureTypeEnum measureType = measureModel.getMeasureType();
			// Only calculation measures point to a dimension. getDim returns null if that
			// dimension is not among this model's dimensions, and the measure then gets no
			// dimension.
			if (MeasureTypeEnum.CALCULATION == measureType) {
				DynamicObject dimensionObject = measure.getDynamicObject("dimension");
				FAFDimensionModel dimensionModel = getDim(dimensionObject.getPkValue());
				measureModel.setDimension(dimensionModel);
			}
			addMeasure(measureType.getCode(), measureModel);
		}

		String tableNumber = sourceDynamicObject.getString("tablenumber");
		this.modelEntity = AnalysisModelUtil.buildEntityNumber(tableNumber);
	}

	public String getModelEntity() {
		return modelEntity;
	}

	/**
	 * For example, a model entity of "x" gives "x_d".
	 */
	public String getDetailEntityNumber() {
		return modelEntity + "_d";
	}

	public List<FAFDimensionModel> getOtherDim() {
		return dimensionMap.get(DIMENSION_TYPE_OTHER);
	}

	public List<FAFDimensionModel> getFixDim() {
		return dimensionMap.get(DIMENSION_TYPE_FIX);
	}

	/**
	 * Other dimensions come first, then fixed ones; a group with no entries is skipped. Needs
	 * dimensionMap to exist.
	 */
	public List<FAFDimensionModel> getAllDim() {
		List<FAFDimensionModel> list = new ArrayList<>(2);
		List<FAFDimensionModel> otherList = dimensionMap.get(DIMENSION_TYPE_OTHER);
		if (otherList != null) {
			list.addAll(otherList);
		}
		List<FAFDimensionModel> fixList = dimensionMap.get(DIMENSION_TYPE_FIX);
		if (fixList != null) {
			list.addAll(fixList);
		}
		return list;
	}

	/**
	 * Compares ids with equals, so the argument must be non-null and of the same type as the
	 * stored ids. Returns the first match, or null.
	 */
	public FAFDimensionModel getDim(Object id) {
		for (List<FAFDimensionModel> list : dimensionMap.values()) {
			for (FAFDimensionModel model : list) {
				if (id.equals(model.getId())) {
					return model;
				}
			}
		}
		return null;
	}

	public void addFixDim(FAFDimensionModel dimension) {
		addDim(DIMENSION_TYPE_FIX, dimension);
	}

	public void addOtherDim(FAFDimensionModel dimension) {
		addDim(DIMENSION_TYPE_OTHER, dimension);
	}

	public void addDim(Integer dimensionType, FAFDimensionModel dimension) {
		if (dimensionMap == null) {
			dimensionMap = new HashMap<>(2);
		}
		List<FAFDimensionModel> list = dimensionMap.get(dimensionType);
		if (list == null) {
			list = new ArrayList<>(2);
			dimensionMap.put(dimensionType, list);
		}
		list.add(dimension);
	}

	public void addMeasure(Integer measureType, FAFMeasureModel measure) {
		if (measureMap == null) {
			measureMap = new HashMap<>(2);
		}
		List<FAFMeasureModel> list = measureMap.get(measureType);
		if (list == null) {
			list = new ArrayList<>(2);
			measureMap.put(measureType, list);
		}
		list.add(measure);
	}

	/**
	 * Both measure getters need measureMap to exist and return null when no measure of that type
	 * was added.
	 */
	public List<FAFMeasureModel> getCalMeasure() {
		return measureMap.get(MeasureTypeEnum.CALCULATION.getCode());
	}

	public List<FAFMeasureModel> getOrdinaryMeasure() {
		return measureMap.get(MeasureTypeEnum.ORDINARY.getCode());
	}

	public FAFMeasureModel findOrdinaryMeasure(String number) {
		return findMeasureByNumber(MeasureTypeEnum.ORDINARY, number);
	}

	public FAFMeasureModel findCalMeasure(String number) {
		return findMeasureByNumber(MeasureTypeEnum.CALCULATION, number);
	}

	/**
	 * Unlike the getters above, this tolerates a missing measureMap; number must be non-null.
	 */
	public FAFMeasureModel findMeasureByNumber(MeasureTypeEnum type, String number) {
		List<FAFMeasureModel> list = measureMap == null ? null : measureMap.get(type.getCode());
		if (list == null) {
			return null;
		}
		for (FAFMeasureModel measure : list) {
			if (number.equals(measure.getNumber())) {
				return measure;
			}
		}
		return null;
	}

	/**
	 * Always holds two elements, organization first and period second; either may be null when the
	 * model has no such dimension.
	 */
	public List<FAFDimensionModel> getIndexDimList() {
		List<FAFDimensionModel> indexDimList = new ArrayList<>(2);
		indexDimList.add(orgDim);
		indexDimList.add(periodDim);
		return indexDimList;
	}

	public FAFDimensionModel getOrgDim() {
		return orgDim;
	}

	public FAFDimensionModel getPeriodDim() {
		return periodDim;
	}
}
