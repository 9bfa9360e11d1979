/*
 * Checks an analysis model before it is saved, one data entity at a time. validateEntry checks the
 * dimension and measure entries: the organisation, period and account necessity rows must be
 * present and bound to suitable sources, and rows whose measure has measuretype "2" must refer to
 * a measure and a dimension already on the model. validateSystemSource then uses two helper scans
 * that reduce each entry to one source type plus ids, and queries mapping rows to compare import
 * models and to find imported dimensions used on both sides. Every problem goes through
 * addErrorMessage, so one save can collect several messages.
 */
package kd.macc.faf.system.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMeasureHelper;

import org.apache.commons.lang3.ArrayUtils;

public class FAFAnalysisModelSaveValidator extends AbstractValidator {

	private static final String BOS_ORG = "bos_org";
	private static final String PA_ACCOUNT = "pa_account";
	private static final String BD_ACCOUNTVIEW = "bd_accountview";
	/**
	 * Either source number is accepted for the "时间/期间" row; only the first, bd_period, also
	 * triggers the period type check at the end of validateEntry.
	 */
	private static final String[] BD_PERIOD = { "bd_period", "pa_analysisperiod" };

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			// Both checks run on every entity even when the first one reports errors, so messages
			// from both can appear for the same save.
			this.validateEntry(dataEntity);
			this.validateSystemSource(dataEntity);
		}
	}

	private void validateEntry(ExtendedDataEntity dataEntity) {
		DynamicObjectCollection dimensionEntry = (DynamicObjectCollection) dataEntity
				.getValue("dimension_entry");
		// Holds the primary keys of every dimension row and of every measure row whose measuretype
		// is not "2"; the second measure pass looks up referenced ids in this single set, so
		// dimension and measure keys share it.
		Set<Long> dimeAndMeasureSet = new HashSet<>(10);

		// periodIndex and subjectIndex keep the 1-based row of the period and account rows, so the
		// type errors raised after the measure checks can still cite the right row.
		Integer periodIndex = null;
		Integer subjectIndex = null;
		boolean verifyPeriodType = false;
		boolean accountTypeNess = false;
		if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
			int rowIndex = 1;
			// The three flags start true and are cleared when a row with that necessity is found;
			// any flag still true after the loop yields a "missing" error.
			boolean entityNess = true; // 组织
			boolean periodNess = true; // 时间/期间
			boolean subjectNess = true;// 会计科目
			for (DynamicObject dimEntry : dimensionEntry) {
				String necessityDim = dimEntry.getString("necessity_dim");
				DynamicObject dim = dimEntry.getDynamicObject("dimension");
				dimeAndMeasureSet.add((Long) dim.getPkValue());
				if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
					if (!BOS_ORG.equals(dim.getString("dimensionsource.number"))) {
						this.addErrorMessage(dataEntity,
								String.format(
										ResManager
												.loadKDString(
														"第%d行维度分录：模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。",
														"FAFAnalysisModelSaveValidator_0", "macc-faf-opplugin"),
										rowIndex));
					}
					entityNess = false;
				} else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
					// Recorded here and reset to null below when the source is rejected, so a
					// rejected row does not also get the period type error.
					periodIndex = rowIndex;
					// 期间存放分析期间
					String dimensionsourceNumber = dim.getString("dimensionsource.number");
					String dimensionType = dim.getString("dimensiontype");
					if (!ArrayUtils.contains(BD_PERIOD, dimensionsourceNumber)
							&& DimensionTypeEnum.DATE != DimensionTypeEnum.getCode(dimensionType)) {
						this.addErrorMessage(dataEntity,
								String.format(
										ResManager
												.loadKDString(
														"第%d行维度分录：模型必要维度“时间/期间”对应的维度所绑定的维度来源必须是会计期间/分析期间或时间维度，请重新选择。",
														"FAFAnalysisModelSaveValidator_1", "macc-faf-opplugin"),
										rowIndex));
						periodIndex = null;
					} else if (DimensionTypeEnum.DATE == DimensionTypeEnum.getCode(dimensionType)) {
						subjectNess = false;
					}

					// 分组为空，且来源是bd_period
					verifyPeriodType = BD_PERIOD[0].equals(dimensionsourceNumber) && dim.get("group") == null;

					periodNess = false;
				} else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
					subjectIndex = rowIndex;
					subjectNess = false;
					// 来源+类型（维度-分组方案为空）
					String dimEntityNumber = dim.getString("dimensionsource.number");
					// Once any account row with an accountview or pa_account source and no group
					// sets this, it stays true, and the final error cites subjectIndex, which is
					// the last account row.
					if ((BD_ACCOUNTVIEW.equals(dimEntityNumber) && dim.get("group") == null)
							|| (PA_ACCOUNT.equals(dimEntityNumber) && dim.get("group") == null)) {
						accountTypeNess = true;
					}
				}
				rowIndex++;
			}
			// These "missing" checks run only inside the non-empty branch, so an entry with no
			// rows gets none of them.
			if (entityNess) {
				this.addErrorMessage(dataEntity,
						ResManager
										.loadKDString("请在维度分录中选择：模型必要维度“组织”。",
												"FAFAnalysisModelSaveValidator_2", "macc-faf-opplugin"));
			}
			if (periodNess) {
				this.addErrorMessage(dataEntity,
						ResManager
										.loadKDString("请在维度分录中选择：模型必要维度“时间/期间”。",
												"FAFAnalysisModelSaveValidator_3", "macc-faf-opplugin"));
			}
			if (subjectNess) {
				this.addErrorMessage(dataEntity,
						ResManager
										.loadKDString("请在维度分录中选择：模型必要维度“会计科目”。",
												"FAFAnalysisModelSaveValidator_4", "macc-faf-opplugin"));
			}
		}

		DynamicObjectCollection measureEntry = (DynamicObjectCollection) dataEntity
				.getValue("measure_entry");
		if (measureEntry != null && !measureEntry.isEmpty()) {
			// The first pass only fills the lookup set. It must finish before the second pass so
			// that a measuretype "2" row can refer to a measure listed below it.
			for (DynamicObject meaEntry : measureEntry) {
				DynamicObject measure = meaEntry.getDynamicObject("measure");

				if ("2".equals(measure.getString("measuretype"))) {
					continue;
				}
				dimeAndMeasureSet.add((Long) measure.getPkValue());
			}

			int rowIndex = 1;
			for (DynamicObject meaEntry : measureEntry) {
				String tip = null;
				DynamicObject measure = meaEntry.getDynamicObject("measure");
				if ("2".equals(measure.getString("measuretype"))) {
					DynamicObject measureCal = measure.getDynamicObject("measure");
					DynamicObject dimensionCal = measure.getDynamicObject("dimension");

					// Both references are looked up in the shared set: if both are absent the tip
					// asks for both, if only the dimension is absent it asks for the dimension,
					// and if only the measure is absent it asks for the measure. For example, a
					// referenced measure on the measure entry with a dimension not on the
					// dimension entry gives the "聚合维度" tip.
					if (measureCal != null && dimensionCal != null) {
						if (!dimeAndMeasureSet.contains((Long) measureCal.getPkValue())
								&& !dimeAndMeasureSet.contains((Long) dimensionCal.getPkValue())) {
							tip = ResManager.loadKDString("聚合维度和计算度量添加到维度分录和度量分录中",
									"FAFAnalysisModelSaveValidator_5", "macc-faf-opplugin");
						} else if ((!dimeAndMeasureSet.contains((Long) dimensionCal.getPkValue())
								&& dimeAndMeasureSet.contains((Long) measureCal.getPkValue()))) {
							tip = ResManager.loadKDString("聚合维度添加到维度分录中",
									"FAFAnalysisModelSaveValidator_6", "macc-faf-opplugin");
						} else if (!dimeAndMeasureSet.contains((Long) measureCal.getPkValue())) {
							tip = ResManager.loadKDString("计算度量添加到度量分录中",
									"FAFAnalysisModelSaveValidator_7", "macc-faf-opplugin");
						}

						if (StringUtils.isNotEmpty(tip)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString(
											"第%d行度量分录：请将该计算型度量中的%s。",
											"FAFAnalysisModelSaveValidator_8", "macc-faf-opplugin"), rowIndex, tip));
						}
					} else {
						// A row lacking either reference gets this error instead of the membership
						// check.
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString(
										"第%d行度量分录：计算型维度的聚合维度和计算度量不能为空。",
										"FAFAnalysisModelSaveValidator_9", "macc-faf-opplugin"), rowIndex));
					}
				}
				rowIndex++;
			}
		}
		// Raised only when the period row was accepted and its source is bd_period with no group;
		// for example, such a row at row 2 produces a message citing row 2.
		if (verifyPeriodType && periodIndex != null) {
			this.addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString(
							"第%d行维度分录：模型必要维度“时间/期间”对应的维度必须设置类型字段为：期间类型。",
							"FAFAnalysisModelSaveValidator_10", "macc-faf-opplugin"),
							periodIndex));
		}
		if (accountTypeNess && subjectIndex != null) {
			this.addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString(
							"第%d行维度分录：模型必要维度“会计科目”对应的维度必须设置类型字段为：科目表。",
							"FAFAnalysisModelSaveValidator_11", "macc-faf-opplugin"),
							subjectIndex));
		}
	}

	private void validateSystemSource(ExtendedDataEntity dataEntity) {
		// 已选维度/度量对应多个来源体系，不能保存
		Tuple<ImportSystemSourceTypeEnum, List<Object>> importDimensionInfo = getImportDimensionEntryInfo(dataEntity);
		Tuple<ImportSystemSourceTypeEnum, List<Object>> importMeasureInfo = getImportMeasureEntryInfo(dataEntity);
		// Each helper returns null when its entry has only NEW rows, or when it mixes source types
		// (after adding its own error), so types are compared here only when both sides are
		// present and uniform.
		if (importDimensionInfo != null && importMeasureInfo != null
				&& importDimensionInfo.item1 != importMeasureInfo.item1) {
			// 不用导入和导入形成的维度度量不能同时存在
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
							"FAFAnalysisModelSaveValidator_16", "macc-faf-opplugin"));
		}

		// Zero means no single import model was found for that side, either because no mapping
		// rows came back or because they named several models; the later model comparison then
		// skips that side.
		long importDimensionModelId = 0;
		long importMeasureModelId = 0;
		DynamicObjectCollection dimensionMappings = null;
		if (importDimensionInfo != null) {
			dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds((List) importDimensionInfo.item2,
					importDimensionInfo.item1);
			if (!CollectionUtils.isEmpty(dimensionMappings)) {
				Set<Long> dimensionModelIds = dimensionMappings.stream()
						.map(mapping -> mapping.getLong("immodel")).collect(Collectors.toSet());
				if (dimensionModelIds.size() > 1) {
					// 不用导入和导入形成的维度度量不能同时存在
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
									"FAFAnalysisModelSaveValidator_16", "macc-faf-opplugin"));
				} else {
					// The set has exactly one element here, so the loop just takes it.
					for (Long dimensionModelId : dimensionModelIds) {
						importDimensionModelId = dimensionModelId;
					}
				}
			}
		}

		DynamicObjectCollection measureMappings = null;
		if (importMeasureInfo != null) {
			measureMappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds((List) importMeasureInfo.item2,
					importMeasureInfo.item1);
			if (!CollectionUtils.isEmpty(measureMappings)) {
				Set<Long> measureModelIds = measureMappings.stream()
						.map(mapping -> mapping.getLong("immodel")).collect(Collectors.toSet());
				if (measureModelIds.size() > 1) {
					// 不用导入和导入形成的维度度量不能同时存在
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
									"FAFAnalysisModelSaveValidator_16", "macc-faf-opplugin"));
				} else {
					for (Long dimensionModelId : measureModelIds) {
						importMeasureModelId = dimensionModelId;
					}
				}
			}
		}

		// For example, dimension mappings that all name model 7 and measure mappings that all name
		// model 9 give this error; if either side is 0, nothing is compared.
		if (importDimensionModelId != 0 && importMeasureModelId != 0
				&& importDimensionModelId != importMeasureModelId) {
			// 不用导入和导入形成的维度度量不能同时存在
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
							"FAFAnalysisModelSaveValidator_16", "macc-faf-opplugin"));
		}

		// 导入的维度不能同时存在度量和维度中
		Set<Long> dimensionEntryImportDimensionIdSet = new HashSet<>(16);
		// A side without import info leaves its set empty, so the intersection below is empty and
		// no message follows.
		if (dimensionMappings != null) {
			dimensionEntryImportDimensionIdSet = dimensionMappings.stream()
					.map(mapping -> mapping.getLong("imdimension")).collect(Collectors.toSet());
		}
		Set<Long> measureEntryImportDimensionIdSet = new HashSet<>(16);
		if (measureMappings != null) {
			measureEntryImportDimensionIdSet = measureMappings.stream()
					.map(mapping -> mapping.getLong("entryimdimension")).collect(Collectors.toSet());
		}
		// retainAll reduces the dimension-side set to the imported dimension ids that also appear
		// as entryimdimension on the measure mappings.
		dimensionEntryImportDimensionIdSet.retainAll(measureEntryImportDimensionIdSet);
		if (dimensionEntryImportDimensionIdSet.size() > 0 && dimensionMappings != null) {
			// One message is added per matching mapping row and named by imdimname, so a dimension
			// with several mapping rows can be reported more than once.
			for (DynamicObject dimensionMapping : dimensionMappings) {
				if (dimensionEntryImportDimensionIdSet.contains(dimensionMapping.getLong("imdimension"))) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString(
											"维度%s不允许在同一分析模型的维度和度量中存在，请重新选择。",
											"FAFAnalysisModelSaveValidator_17", "macc-faf-opplugin"),
							dimensionMapping.getString("imdimname")));
				}
			}
		}
	}

	/**
	 * Scans dimension_entry and returns the shared system source type of all non-NEW dimensions
	 * with their primary keys, or null when every row is NEW. At the first row whose type differs
	 * from the first non-NEW type, it adds the multiple-sources error and returns null, so
	 * validateSystemSource skips the dimension side. Example: types NEW, A, A give (A, ids of rows
	 * 2 and 3); NEW, A, B give the error and null.
	 */
	private Tuple<ImportSystemSourceTypeEnum, List<Object>> getImportDimensionEntryInfo(
			ExtendedDataEntity dataEntity) {
		DynamicObjectCollection dimensionEntry = (DynamicObjectCollection) dataEntity
				.getValue("dimension_entry");
		ImportSystemSourceTypeEnum existImportDimensionSystemSourceType = null;
		List<Object> importDimensionIds = new ArrayList<>(16);
		for (DynamicObject dynamicObject : dimensionEntry) {
			DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
			ImportSystemSourceTypeEnum dimensionSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(
					dimension.getString("systemsource"));
			if (dimensionSystemSourceTypeEnum != ImportSystemSourceTypeEnum.NEW) {
				if (existImportDimensionSystemSourceType == null) {
					existImportDimensionSystemSourceType = dimensionSystemSourceTypeEnum;
				} else {
					if (dimensionSystemSourceTypeEnum != existImportDimensionSystemSourceType) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
								"FAFAnalysisModelSaveValidator_16", "macc-faf-opplugin"));
						return null;
					}
				}
				// Only non-NEW rows add ids, so the mapping query sees imported dimensions only.
				importDimensionIds.add(dimension.getPkValue());
			}
		}
		if (existImportDimensionSystemSourceType != null) {
			return new Tuple<>(existImportDimensionSystemSourceType, importDimensionIds);
		} else {
			return null;
		}
	}

	/**
	 * Performs the same scan over measure_entry and its measure field, including adding the error
	 * and returning null when two non-NEW source types meet, so validateSystemSource then treats
	 * the measure side as absent.
	 */
	private Tuple<ImportSystemSourceTypeEnum, List<Object>> getImportMeasureEntryInfo(
			ExtendedDataEntity dataEntity) {
		DynamicObjectCollection measureEntry = (DynamicObjectCollection) dataEntity
				.getValue("measure_entry");
		ImportSystemSourceTypeEnum existImportMeasureSystemSourceType = null;
		List<Object> ImportMeasureIds = new ArrayList<>(16);
		for (DynamicObject dynamicObject : measureEntry) {
			DynamicObject measure = dynamicObject.getDynamicObject("measure");
			ImportSystemSourceTypeEnum measureSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(
					measure.getString("systemsource"));
			if (measureSystemSourceTypeEnum != ImportSystemSourceTypeEnum.NEW) {
				if (existImportMeasureSystemSourceType == null) {
					existImportMeasureSystemSourceType = measureSystemSourceTypeEnum;
				} else {
					if (measureSystemSourceTypeEnum != existImportMeasureSystemSourceType) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("已选维度/度量对应多个来源体系，请重新选择。",
								"FAFAnalysisModelSaveValidator_16", "macc-faf-opplugin"));
						return null;
					}
				}
				ImportMeasureIds.add(measure.getPkValue());
			}
		}
		if (existImportMeasureSystemSourceType != null) {
			return new Tuple<>(existImportMeasureSystemSourceType, ImportMeasureIds);
		} else {
			return null;
		}
	}
}
