/*
 * Turns an analysis model record into an ordered column layout for report queries. The layout
 * starts with three fixed columns (id, collect status, data status). Each base data, period or
 * assistant dimension then adds a name column, plus a number column when numbers are requested;
 * every other dimension adds a single column; one column per measure comes last. Alongside the
 * list it keeps a map from column alias to a "path as alias" select expression, which
 * getSelectFields2String uses so that aliases in query results match the column numbers. The
 * position where measures start is recorded so callers can find measure cells by index.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.util.AnalysisModelUtil;

import org.apache.commons.lang3.StringUtils;

public class FAFReportAnalysisModel {

	/**
	 * Detail entity number built from the model's tablenumber; summaryTableNumber holds the
	 * summary entity number built from the same value.
	 */
	private String tableNumber;

	private String summaryTableNumber;

	/**
	 * Measures in model entry order; the same objects are appended at the end of columnNumbers.
	 */
	private List<Measure> measureList;

	/**
	 * Ordered output columns; each number is the alias a query result row carries for that column.
	 */
	private List<Field> columnNumbers;

	/**
	 * Column alias to select expression, e.g. "report_org_name" to "costcenter.name as
	 * report_org_name"; columns with no entry here are selected by their own number.
	 */
	private Map<String, String> sqlColumnsMap;

	/**
	 * Position of the first measure in columnNumbers, equal to the count of fixed and dimension
	 * columns.
	 */
	private int measureNumberIndex = 0;

	/**
	 * Fills every field from the model record. Throws KDBizException when the model has no
	 * tablenumber or when the detail entity number built from it does not pass the metadata check.
	 */
	private void init(DynamicObject analysisModel, boolean needNumber) {

		String tableNumber = analysisModel.getString("tablenumber");
		if (StringUtils.isEmpty(tableNumber)) {
			throw new KDBizException(ResManager.loadKDString("请先为该模型创建数据表", "FAFReportAnalysisModel_0",
					"macc-faf-formplugin"));
		}
		this.tableNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
		this.summaryTableNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);

		if (!MetadataDao.checkNumber(this.tableNumber)) {
			throw new KDBizException(ResManager.loadKDString("请先为该模型创建数据表", "FAFReportAnalysisModel_0",
					"macc-faf-formplugin"));
		}
		columnNumbers = new ArrayList<>(16);

		DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
		DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
		sqlColumnsMap = new HashMap<>(4);
		columnNumbers.add(new Field(
				ResManager.loadKDString("主键", "FAFReportAnalysisModel_1", "macc-faf-formplugin"), "id"));
		columnNumbers.add(new Field(
				ResManager.loadKDString("汇总状态", "FAFReportAnalysisModel_2", "macc-faf-formplugin"),
				"collectstatus"));
		columnNumbers.add(new Field(
				ResManager.loadKDString("数据状态", "FAFReportAnalysisModel_3", "macc-faf-formplugin"),
				"datastatus"));
		for (DynamicObject dimensionRow : dimensionEntry) {
			DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
			DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
			String number = dimension.getString("number");

			// The display name is the zh_CN text of the dimension's localized name, whatever the
			// current user language.
			String name = ((OrmLocaleValue) dimension.get("name")).get("zh_CN");

			String columnNumber = null;

			String necessityDim = dimensionRow.getString("necessity_dim");
			DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(necessityDim);
			// Base data, period and assistant dimensions reference other entities, so they are
			// selected through a path to a property of that entity rather than as plain values.
			if (dimensionType == DimensionTypeEnum.DATABASE || dimensionType == DimensionTypeEnum.PERIOD
					|| dimensionType == DimensionTypeEnum.ASSISTANTDATA) {
				// Necessity dimensions get fixed alias roots: an organization dimension numbered
				// costcenter becomes report_org_name. Other dimensions use their own number as the
				// root.
				if (necessityEnum == DimensionNecessityEnum.ORG) {
					columnNumber = "report_org";
				} else if (necessityEnum == DimensionNecessityEnum.PERIOD) {
					columnNumber = "report_period";
				} else if (necessityEnum == DimensionNecessityEnum.ACCOUNT) {
					columnNumber = "report_account";
				}
				if (columnNumber == null) {
					columnNumber = number;
				}

				// When the source entity has no usable name property, the id is selected under the
				// name alias instead, e.g. "costcenter.id as report_org_name".
				boolean hasName = checkDataEntityProperties(dimensionType, dimension, (propertyName) -> {
					return "name".equals(propertyName);
				});
				String nameProperity = "name";
				if (!hasName) {
					nameProperity = "id";
				}

				String nameSuffix = number + "." + nameProperity;
				String columnNumberName = columnNumber + "_name";
				sqlColumnsMap.put(columnNumberName, nameSuffix + " as " + columnNumberName);

				columnNumbers.add(new Dimension(name, columnNumberName, dimensionType, dimensionRow));

				// The number column directly follows its name column and is labelled with the
				// dimension name plus a localized suffix.
				if (needNumber) {
					boolean hasNumber = checkDataEntityProperties(dimensionType, dimension, (propertyName) -> {
						return "number".equals(propertyName);
					});
					String numberProperity = "number";
					if (!hasNumber) {
						numberProperity = "id";
					}

					String numberSuffix = number + "." + numberProperity;
					String columnNumberNumber = columnNumber + "_number";
					sqlColumnsMap.put(columnNumberNumber, numberSuffix + " as " + columnNumberNumber);

					columnNumbers.add(new Dimension(
							name
									+ new LocaleString(ResManager.loadKDString("编码", "FAFReportAnalysisModel_4",
											"macc-faf-formplugin")).toString(),
							columnNumberNumber, dimensionType, dimensionRow));
				}
			} else {
				// A date dimension with any necessity is exposed as report_daterange. Other
				// non-reference dimensions keep their number and get no map entry, so they are
				// selected as they are.
				if (dimensionType == DimensionTypeEnum.DATE && necessityEnum != null) {
					columnNumber = "report_daterange";
					sqlColumnsMap.put(columnNumber, number + " as " + columnNumber);
				} else {
					columnNumber = number;
				}

				columnNumbers.add(new Dimension(name, columnNumber, dimensionType, dimensionRow));
			}

		}

		measureList = new ArrayList<>(measureEntry.size());
		// Measure indexes continue after the fixed and dimension columns: with 3 fixed and 4
		// dimension columns, the first measure gets index 7 and the next gets 8.
		this.measureNumberIndex = columnNumbers.size();
		int measureIndex = this.measureNumberIndex;
		for (DynamicObject measureRow : measureEntry) {
			DynamicObject measureDy = measureRow.getDynamicObject("measure");
			String number = measureDy.getString("number");
			String name = measureDy.getString("name");
			String measuretype = measureDy.getString("measuretype");
			Measure measure = new Measure(name, number, measureIndex++, measuretype);
			measureList.add(measure);

		}
		columnNumbers.addAll(measureList);
	}

	/**
	 * Decides whether a property matched by the predicate can be selected. Only base data and
	 * period dimensions are checked, against the entity named by dimensionsource; every other type
	 * returns true. A match counts only when its alias is non-empty, and no match returns false.
	 */
	private boolean checkDataEntityProperties(DimensionTypeEnum dimensionType, DynamicObject dimension,
			Function<String, Boolean> function) {
		if (DimensionTypeEnum.DATABASE != dimensionType && DimensionTypeEnum.PERIOD != dimensionType) {
			return true;
		}

		MainEntityType dataEntityType = EntityMetadataCache
				.getDataEntityType(dimension.getDynamicObject("dimensionsource").getString("number"));

		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		Optional<IDataEntityProperty> any = properties.stream().filter(p -> {
			return function.apply(p.getName());
		}).findAny();

		if (!any.isPresent()) {
			return false;
		}

		IDataEntityProperty iDataEntityProperty = any.get();

		return !StringUtils.isEmpty(iDataEntityProperty.getAlias());
	}

	private void init(Long modelId, boolean needNumber) {
		// Loads the model record from the cache under the pa_analysismodel entity before building
		// the columns.
		DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
		this.init(analysisModel, needNumber);
	}

	public FAFReportAnalysisModel(Long modelId, boolean needNumber) {
		this.init(modelId, needNumber);
	}

	public FAFReportAnalysisModel(DynamicObject analysisModel, boolean needNumber) {
		this.init(analysisModel, needNumber);
	}

	public String getTableNumber() {
		return tableNumber;
	}

	public String getSummaryTableNumber() {
		return summaryTableNumber;
	}

	/**
	 * Joins each column, in column order, as its mapped select expression or else its bare number.
	 * A comma is added before every item and the leading one is dropped by substring(1); null is
	 * returned only when there are no columns.
	 */
	public String getSelectFields2String() {
		StringBuilder sbd = new StringBuilder();
		for (Field column : columnNumbers) {
			sbd.append(',');
			String columnSql;
			if (sqlColumnsMap != null && (columnSql = sqlColumnsMap.get(column.getNumber())) != null) {
				sbd.append(columnSql);
			} else {
				sbd.append(column.getNumber());
			}
		}
		return sbd.length() > 0 ? sbd.substring(1) : null;
	}

	/**
	 * Returns column aliases, not select expressions, in column order, followed by any extra names
	 * passed in.
	 */
	public String[] getSelectFields(String... exNum) {

		List<String> list = this.getSelectFields2List().stream().map(Field::getNumber).collect(Collectors.toList());

		if (exNum != null && exNum.length > 0) {
			list.addAll(Arrays.asList(exNum));
		}

		return list.toArray(new String[0]);
	}

	/**
	 * Returns the internal list itself, so changes made by callers alter the model's columns.
	 */
	public List<Field> getSelectFields2List() {
		return columnNumbers;
	}

	/**
	 * Each measure is selected under a _clq suffix, e.g. "amount as amount_clq";
	 * getSelectMeasureField returns the matching aliases in the same order.
	 */
	public String getSelectMeasureFieldString() {
		return measureList.stream().map(p -> {
			return p.getNumber() + " as " + p.getNumber() + "_clq";
		}).collect(Collectors.joining(","));
	}

	public String[] getSelectMeasureField() {
		return measureList.stream().map(p -> {
			return p.getNumber() + "_clq";
		}).toArray(String[]::new);
	}

	public List<Measure> getMeasureList() {
		return measureList;
	}

	/**
	 * Same list instance as getSelectFields2List.
	 */
	public List<Field> getColumnNumbers() {
		return columnNumbers;
	}

	public int getMeasureNumberIndex() {
		return this.measureNumberIndex;
	}

	/**
	 * Column descriptor holding a display name and a number, the number being the alias a result
	 * row carries. index is assigned only by Measure and stays 0 for other fields.
	 */
	public static class Field {
		String name;
		String number;
		int index;

		public Field(String name, String number) {
			this.name = name;
			this.number = number;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}
	}

	/**
	 * Measure column; measuretype keeps the raw text read from the measure record.
	 */
	public static class Measure extends Field {

		String measuretype;

		public Measure(String name, String number, int index, String measuretype) {
			super(name, number);
			this.measuretype = measuretype;
			this.index = index;
		}

		public String getMeasuretype() {
			return measuretype;
		}

		public void setMeasuretype(String measuretype) {
			this.measuretype = measuretype;
		}

	}

	/**
	 * Dimension column. For DENUMS dimensions, entry lists the enum options as title/value fields
	 * read from the dimension's entryentityenums; for every other type it stays an empty list.
	 */
	public static class Dimension extends Field {

		DimensionTypeEnum dimensionTypeEnum;

		List<Field> entry = Collections.emptyList();

		public Dimension(String name, String number, DimensionTypeEnum dimensionTypeEnum,
				DynamicObject dynamicObject) {
			super(name, number);
			this.dimensionTypeEnum = dimensionTypeEnum;

			if (this.dimensionTypeEnum == DimensionTypeEnum.DENUMS) {
				DynamicObjectCollection entryentityenums = dynamicObject.getDynamicObject("dimension")
						.getDynamicObjectCollection("entryentityenums");
				entry = entryentityenums.stream().map(p -> {
					return new Field(p.getString("title"), p.getString("value"));
				}).collect(Collectors.toList());
			}
		}
	}
}
