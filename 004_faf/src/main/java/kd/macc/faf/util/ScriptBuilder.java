/*
 * Turns a FilterCondition's rows into one boolean script expression over the bill's fields and
 * returns it in a ValueAndDesc. buildScript walks the rows in order. For each row it resolves the
 * field and compare type through cached lookups, then sends the row to the constant, manual-input
 * or list-input generator. The pieces are joined with && or || by the previous row's logic and
 * wrapped in the row's brackets. The manual-input path first runs checkInputValue, which checks
 * the raw values by field type code and turns them into script literals, then fills a template
 * chosen by that type code. The instance holds one condition and caches resolved fields and entity
 * types across calls.
 */
package kd.macc.faf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.IFilterValueSetter;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

public class ScriptBuilder {

	/**
	 * Double quote that checkInputValue puts around string literals and between the items of a
	 * non-numeric IN list.
	 */
	private static String marks = "\"";
	
	/**
	 * The condition whose rows buildScript converts; set once by the constructor.
	 */
	private FilterCondition filterCondition;
	/**
	 * Entity type used for field lookups when a row names no entity number, and the root that
	 * findProperties always walks from.
	 */
	private MainEntityType billEntityType;

	/**
	 * Reads a row's raw values for getFieldValue.
	 */
	private IFilterValueSetter filterValueSetter = new DefaultFilterValueSetter();

	/**
	 * Resolved fields keyed by field name alone, so a later row with the same field name reuses
	 * the first result whatever its entity number.
	 */
	private Map<String, FilterField> allFilterFields = new HashMap<String, FilterField>();
	//缓存已处理的实体类型
	private Map<String, MainEntityType> cachedDataTypes = new HashMap<String, MainEntityType>();

	/**
	 * Result holder carrying a single generated script string; buildScript and each generator
	 * return their output through it.
	 */
	public static class ValueAndDesc {
		/**
		 * 值
		 */
		private String value = null;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
		
	}

	/**
	 * 
	 * 功能描述:构造函数
	 * 
	 * @param billType 单据实体类型
	 * @param filterCondition 需要解析的条件
	 */
	public ScriptBuilder(MainEntityType billType, FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
		billEntityType = billType;
	}

	/**
	 * 
	 * 功能描述: 根据字段名称获取字段
	 * 
	 * @param fieldName 字段名称
	 * 
	 * @return FilterField 查询字段信息
	 */
	private FilterField getFilterField(String fieldName, String entityNumber) {
		// A cache hit returns before the entity number is looked at.
		FilterField filterField = allFilterFields.get(fieldName);
		if (filterField != null) {
			return filterField;
		}
		
		// With no entity number the field is resolved against the bill's own type; otherwise the
		// named type is loaded from EntityMetadataCache on first use and kept in cachedDataTypes.
		MainEntityType fieldEntityType = billEntityType;
		if (StringUtils.isNotEmpty(entityNumber)) {
			if (cachedDataTypes.get(entityNumber) == null) {
				fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
				cachedDataTypes.put(entityNumber, fieldEntityType);
			}
			else {
				fieldEntityType = cachedDataTypes.get(entityNumber);
			}
		}
		filterField = getFilterField(fieldEntityType, fieldName);
		if (filterField == null) { // 如果找不到对应字段，需要抛错
			throw new KDBizException(BosErrorCode.fieldNotExist, new Object[] { billEntityType.getName(), fieldName });
		}
		// Only successful lookups are cached, so a missing field throws again on every call.
		allFilterFields.put(fieldName, filterField);
		return filterField;
	}

	/**
	 * 
	 * 功能描述:根据字段名称获取变量名称
	 * 
	 * @param filterField 字段信息
	 * 
	 * @return 变量名称
	 */
	private String getFilterFieldScriptVarName(FilterField filterField) {
		return filterField.getFullFieldName();
	}

	private FilterField getFilterField(MainEntityType dataType, String fieldName) {
		return FilterField.create(dataType, fieldName);
	}

	/**
	 * 
	 * 功能描述:判断是否为数值类型
	 * 
	 * @param fieldType 字段类型
	 * 
	 * @return true 是数值类型，false 非数值类型
	 */
	private boolean isNumberField(int fieldType) {
		// Type codes treated as numbers: their values go into scripts unquoted, and their IN lists
		// are built from bare items.
		return fieldType == -7 || fieldType == -5 || fieldType == 3 || fieldType == 6 || fieldType == 4 || fieldType == 2 || fieldType == 7 || fieldType == 5
				|| fieldType == -6 || fieldType == 8;
	}

	/**
	 * 
	 * 功能描述: 获取比较方式
	 * 
	 * @param filterField 字段
	 * 
	 * @param compare 比较符
	 * 
	 * @return 比较方式类型
	 */
	private CompareType getCompareType(FilterField filterField, String compare) {
		// Three-step fallback: the row's compare id, then the field's default compare id, then the
		// field's first compare type; the last step throws if the field has no compare types at
		// all.
		CompareType CompareType = filterField.getCompareType(compare);
		if (CompareType == null) {
			CompareType = filterField.getCompareType(filterField.getDefaultCompareTypeId());
		}
		if (CompareType == null) {
			CompareType = filterField.getCompareTypes().get(0);
		}
		return CompareType;
	}

	/**
	 * 
	 * 功能描述:判断是否是静态常量
	 * 
	 * @param compareType 比较符
	 * 
	 * @return true 是常量，false 非常量
	 */
	private boolean isCompareConstValue(CompareType compareType) {
		// A compare type counts as constant when it needs no input, names a class, or is
		// TODAYBEFORE/TODAYAFTER; buildScript sends such rows to getConstValue instead of the
		// input-control switch.
		if (!compareType.isNeedInput())
			return true;
		if (StringUtils.isNotBlank(compareType.getClassName()))
			return true;
		String compareValue = compareType.getValue();
		return "TODAYBEFORE".equalsIgnoreCase(compareValue) || "TODAYAFTER".equalsIgnoreCase(compareValue);
	}

	/**
	 * 
	 * 功能描述：构造过滤条件
	 * 
	 * @return 过滤条件对象
	 */
	public ValueAndDesc buildScript() {

		// Running balance of open brackets; checkBracket updates it row by row and it must be back
		// to zero after the loop.
		int countOfBracket = 0;
		StringBuilder script = new StringBuilder();
		StringBuilder scriptDesc = new StringBuilder();
		// The last row that produced script; its logic decides the operator placed before the next
		// row, and it stays null until a row produces script.
		SimpleFilterRow lastFilterRow = null;
		//判断握取到的字段是否有误
		for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
			
			// The field lookup runs before the blank-name check, so an unknown field throws even
			// on a row that would be skipped.
			FilterField filterField = getFilterField(filterRow.getFieldName(), filterRow.getEntityNumber());
			CompareType compareType = getCompareType(filterField, filterRow.getCompareType());

			if (StringUtils.isBlank(filterField.getFieldName()))
				continue;

			// By operator precedence this reads (values non-empty and first value non-blank) or no
			// input needed; rows failing both are dropped before their brackets are counted.
			if (filterRow.getValue().size() != 0 && !StringUtils.isBlank((Object) filterRow.getValue().get(0)) || !compareType.isNeedInput()) {
				
				// 检查括号数量是否合法
				countOfBracket = checkBracket(countOfBracket, filterRow);

				String rowScript = null;
				String rowScriptDesc = null;
				
				// 检测填写的值是系统变量还是输入的字符串
				if (isCompareConstValue(compareType)) {
					ValueAndDesc result = getConstValue(filterRow, filterField, compareType);
					rowScript = result.getValue();

				}
				else {
					// Any input control type other than 0 or 1 leaves rowScript null, so the row
					// is skipped by the empty check below even though its brackets were already
					// counted.
					switch (compareType.getInputCtlType()) {
					case 0: // 手工输入值
						ValueAndDesc result = getManuInputFilterString(filterRow, filterField, compareType);
						rowScript = result.getValue();
						break;
					case 1: // 列表(单选或多选)
						result = getComboxFilterString(filterRow, filterField, compareType);
						rowScript = result.getValue();
						break;
					default:
						break;
					}
				}

				if (StringUtils.isEmpty(rowScript)) { // 生成脚本失败时，跳过当行的脚本生成
					continue;
				}

				// 逻辑运算符为空时默认按 AND 连接
				if (lastFilterRow != null) {
					// The operator comes from the previous row's logic, not the current one: '1'
					// gives ||, and '0' or blank gives &&.
					String logic = lastFilterRow.getLogic().trim().toUpperCase();
					String logicDesc = "";
					// 设置逻辑操作类型
					if ("1".equals(logic)) {// Or
						logic = " || ";
						logicDesc = " OR ";
					}
					else if ("0".equals(logic)) {// And
						logic = " && ";
						logicDesc = " AND ";
					}
					if (StringUtils.isBlank(logic)) {
						logic = " && ";
						logicDesc = " AND ";
					}
					
					script.append(logic);
					scriptDesc.append(logicDesc);
				}
				// Updated only for rows that produced script, so a skipped row's logic is never
				// used.
				lastFilterRow = filterRow;

				// Example: a row a > 1 with logic '1', then a row b < 2 with brackets ( and ),
				// gives a > 1 || (b < 2).
				script.append(filterRow.getLeftBracket()).append(rowScript).append(filterRow.getRightBracket());
				scriptDesc.append(filterRow.getLeftBracket()).append(rowScriptDesc).append(filterRow.getRightBracket());
			}
		}
		// Catches unclosed left brackets; checkBracket only catches surplus right brackets as they
		// occur.
		if (countOfBracket != 0) {
			throw new KDException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置！", "ScriptBuilder_0", "macc-faf-common"));
		}
		
		ValueAndDesc valueAndDesc = new ValueAndDesc();
		// Only the script is returned; an empty string means no row produced script.
		valueAndDesc.setValue(script.toString());
		return valueAndDesc;
	}

	/**
	 * 
	 * 功能描述:校验括号正确性
	 * 
	 * @param countOfBracket 左括号数量(不包含小括号)
	 * 
	 * @param row 当前的行数据
	 * 
	 * @return 返回左括号数量
	 */
	private int checkBracket(int countOfBracket, SimpleFilterRow row) {

		if (StringUtils.isNotBlank(row.getLeftBracket())) {
			// Each non-space character of the bracket text counts as one bracket, so (( adds 2.
			countOfBracket += row.getLeftBracket().replace(" ", "").length();
		}
		if (StringUtils.isNotBlank(row.getRightBracket())) {
			countOfBracket -= row.getRightBracket().replace(" ", "").length();
		}
		// Example: rows with left ((, then right ), then right )) give 2, 1, then -1, which throws
		// on the third row.
		if (countOfBracket < 0) {
			throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("左括号与右括号不匹配，请重新设置！", "ScriptBuilder_0", "macc-faf-common") });
		}
		return countOfBracket;
	}

	/**
	 * 
	 * 功能描述:获取当前行的数据
	 * 
	 * @param simpleFilterRow 条件行数据
	 * 
	 * @return 当前行的数据
	 */
	private List<String> getFieldValue(SimpleFilterRow simpleFilterRow) {
		// Values come from the value setter rather than straight from the row's value list.
		List<Object> fieldValue = filterValueSetter.getFieldValue(simpleFilterRow);
	
		List<String> rtn = new ArrayList<String>(fieldValue.size());
		for (Object obj : fieldValue) {
			// Nulls are kept in place so positions still match the row's values; callers that trim
			// an entry fail on a null one.
			if (obj == null) {
				rtn.add((null));
				continue;
			}
			rtn.add(obj.toString());
		}
		return rtn;
	}

	/**
	 * 获取系统变量类型比较符的表达式
	 */
	private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType) {
		// Only the first value matters; an empty list leaves value empty.
		List<String> fieldValue = getFieldValue(filterRow);
	
		String value="";
		// 截取字符串的第一个值
		if (fieldValue.size() > 0) {
			value=fieldValue.get(0);
		}
		ValueAndDesc scripts;
		
		// Example: 3 passes and becomes 3; 1.5, or 3 with surrounding spaces, passes the trimmed
		// pattern check but fails Integer.parseInt, leaving 0.
		if (StringUtils.isNotBlank(value) && isNumeric(value,false)) {
			int val=0;
			try {
				val = Integer.parseInt(value);
			}
			catch (Exception err) {
			}
			scripts = getConstValue(filterRow, filterField, compareType,val);
		}
		else {
			// Without a numeric value the TODAY-relative compare types are rejected here; any
			// other compare type goes on with 0.
			String compareValue = compareType.getValue().toUpperCase();
			if (compareValue.equals("TODAYBEFORE") || compareValue.equals("TODAYAFTER") || compareValue.equals("TODAYIN")) {
				throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common")});
			}
			else {
				scripts = getConstValue(filterRow, filterField, compareType,0);
			}
		}
		
		return scripts;
	}
	
	/**
	 * 获取值类型的筛选条件
	 */
	private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType,int constantValue) {
		// Each compare value in group 5 maps to a one-argument script function on the field;
		// THISWEEK on field f gives isThisWeek(f).
		if (compareType.getGroupId() == 5) {// 年月类型的比较符
			String script="";
			String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
			String compareValue = compareType.getValue().toUpperCase();
			switch (compareValue) {
			case "TODAY":
				script = String.format("isToday(%s)", fieldScriptVarName);
				break;
			case "YESTERDAY":
				script = String.format("isYesterday(%s)", fieldScriptVarName);
				break;
			case "TOMORROW":
				script = String.format("isTomorrow(%s)", fieldScriptVarName);
				break;
			case "THISWEEK":
				script = String.format("isThisWeek(%s)", fieldScriptVarName);
				break;
			case "LASTWEEK":
				script = String.format("isLastWeek(%s)", fieldScriptVarName);
				break;
			case "THISMONTH":
				script = String.format("isThisMonth(%s)", fieldScriptVarName);
				break;
			case "LASTMONTH":
				script = String.format("isLastMonth(%s)", fieldScriptVarName);
				break;
			case "NEXTWEEK":
				script = String.format("isNextWeek(%s)", fieldScriptVarName);
				break;
			case "NEXTMONTH":
				script = String.format("isNextMonth(%s)", fieldScriptVarName);
				break;
			default:
			    break;
			}
			if (!StringUtils.isEmpty(script)) {
				ValueAndDesc valueAndDesc = new ValueAndDesc();
				valueAndDesc.setValue(script);
				return valueAndDesc;
			}
		} 
		else {
			String script="";
			String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
			String compareValue = compareType.getValue().toUpperCase();
			
			// Outside group 5 only the null checks produce script: ISNULL on field f gives f ==
			// null.
			if ("ISNULL".equals(compareValue)) {
				script = String.format("%s == null", fieldScriptVarName);
			}
			else if ("NOTISNULL".equals(compareValue)) {
				script = String.format("%s != null", fieldScriptVarName);
			}

			if (!StringUtils.isEmpty(script)) {
				ValueAndDesc valueAndDesc = new ValueAndDesc();
				valueAndDesc.setValue(script);
				return valueAndDesc;
			}
		}

		// Any compare value without a case above ends here, with its uppercased value in the
		// message.
		throw new KDException(BosErrorCode.filterSqlBuilder,
				new Object[] { String.format(ResManager.loadKDString("无法解析变量的值:%s", "ScriptBuilder_2", "macc-faf-common"), compareType.getValue().toUpperCase()) });
	}

	/**
	 * 
	 * 功能描述: 获取手工输入的过滤表达式
	 * 
	 * @param filterRow
	 *            过滤项行
	 * 
	 * @param filterField
	 *            字段信息
	 * 
	 * @param compareType
	 *            使用的比较方式
	 * 
	 * @return 过滤限制表达式
	 */
	private ValueAndDesc getManuInputFilterString(SimpleFilterRow filterRow, FilterField filterField,
			CompareType compareType) {
		// Values are checked and turned into literals first, so the templates below insert value
		// unchanged.
		List<String> fieldValue = getFieldValue(filterRow);
		// 得到输入的值
		ValueAndDesc values = checkInputValue(filterField, compareType, fieldValue);
		String value = values.getValue();
		// 拼解析的公式
		String fieldScriptVarName = getFilterFieldScriptVarName(filterField);
		String operateStr = compareType.getOperate();
		int fieldType = filterField.getFieldType();
		
		// The filter's = and <> become the script's == and !=; checkInputValue and the date
		// helpers accept both spellings.
		if ("=".equals(operateStr)) {
			operateStr = "==";
		}
		else if ("<>".equalsIgnoreCase(operateStr)) {
			operateStr = "!=";
		}
		
		String script;// 定义返回

		// Example: numeric field amount with > and input 100 gives amount > 100; with IN and
		// inputs 1 and 2 it gives arrayIn(amount, newArray(1,2)).
		if (isNumberField(fieldType)) {
			if ("IN".equals(operateStr)) {
				script = String.format("arrayIn(%s, %s)", fieldScriptVarName, value);
			}
			else if ("NOT IN".equals(operateStr)) {
				script = String.format("!arrayIn(%s, %s)", fieldScriptVarName, value);
			}
			else {
				script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
			}
		}
		// 日期处理
		else if (fieldType == 91) {
			// Date fields delegate to getDateFilterString, which splits the comma-joined bounds
			// that checkInputDate built.
			script = getDateFilterString(operateStr, fieldScriptVarName, value);
		}
		// 时间处理 f7 日期时间
		else if (fieldType == 92 || fieldType == 93) {
			script = getTimeFilterString(operateStr, fieldScriptVarName, value);
		}
		else {
			// Other types use the quoted literal from checkInputValue; LIKE becomes contains, so
			// input ab on field f gives f.contains("ab").
			if ("IN".equals(operateStr)) {
				script = String.format("arrayIn(%s, %s)", fieldScriptVarName, value);
			}
			else if (operateStr.equalsIgnoreCase("NOT IN")) {
				script = String.format("!arrayIn(%s, %s)", fieldScriptVarName, value);
			}
			else if (operateStr.equalsIgnoreCase("like")) {
				script = String.format("%s.contains(%s)", fieldScriptVarName, value);
			}
			else if (operateStr.equalsIgnoreCase("not like")) {
				script = String.format("!(%s.contains(%s))", fieldScriptVarName, value);
			}
			else if (operateStr.equals("=")) {
				script = String.format("%s == %s", fieldScriptVarName, value);
			}
			else {
				script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
			}
		}

		ValueAndDesc valueAndDesc = new ValueAndDesc();
		valueAndDesc.setValue(script);
		return valueAndDesc;
	}

	/**
	 * 
	 * 功能描述: 获取用户自定义列表单选或多选的过滤表达式
	 * 
	 * @param filterRow
	 *            过滤项行
	 * 
	 * @param filterField
	 *            字段信息
	 * 
	 * @param compareType
	 *            使用的比较方式
	 * 
	 * @return 过滤限制表达式
	 */
	private ValueAndDesc getComboxFilterString(SimpleFilterRow filterRow, FilterField filterField,
			CompareType compareType) {
		// 得到字段值
		List<String> fieldValue = getFieldValue(filterRow);
		// A list control needs a non-blank first value; an empty list fails at get(0) before this
		// check.
		String value = fieldValue.get(0);
		if (StringUtils.isBlank(value)) {
			throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common")});
		}
		
		// The last property on the field's path decides whether the values are treated as
		// booleans.
		List<DynamicProperty> props = findProperties(filterField.getFieldName());
		DynamicProperty fieldProp = props.get(props.size() - 1);

		// 拼解析的公式
		int fieldType = filterField.getFieldType();
		String operateStr = compareType.getOperate();
		if ("=".equals(operateStr)) {
			operateStr = "==";
		}
		else if ("<>".equalsIgnoreCase(operateStr)) {
			operateStr = "!=";
		}
		String fieldScriptVarName = getFilterFieldScriptVarName(filterField);

		String script; // 定义返回变量
		// Numeric values are checked, throwing if not numeric, and inserted unquoted.
		if (isNumberField(fieldType)) {
			isNumeric(value, true);
			script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
		}
		else if (compareType.isFieldCompare()) {
			// For a field-to-field compare the value is inserted as it stands, without quotes.
			script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
		}
		else {
			// Boolean fields: list values are read as integers and written as script booleans.
			if (fieldProp instanceof BooleanProp) {
				if ("IN".equalsIgnoreCase(operateStr) || "NOT IN".equalsIgnoreCase(operateStr)) {
					StringBuilder builder = new StringBuilder();
					for (String rowValue : fieldValue) {
						if (StringUtils.isBlank(rowValue)) {
							throw new KDException(BosErrorCode.filterSqlBuilder,
									new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common")});
						}
						if (builder.length() > 0) {
							builder.append(',');
						}
						// 1 becomes true and any other integer false, so inputs 1 and 0 under IN
						// give arrayIn(f, newArray(true,false)); a value that is not an integer
						// makes Integer.valueOf throw NumberFormatException.
						builder.append(Integer.valueOf(rowValue.trim()).compareTo(1) == 0 ? "true" : "false");
					}
					String joined = builder.toString();
					script = String.format("arrayIn(%s, newArray(%s))", fieldScriptVarName, joined);
					// NOT IN is the same array test negated with a leading !.
					if ("NOT IN".equalsIgnoreCase(operateStr)) {
						script = "!" + script;
					}
				}
				else {
					script = String.format("%s %s %s", fieldScriptVarName, operateStr,
							Integer.valueOf(value.trim()).compareTo(1) == 0 ? "true" : "false");
				}
			}
			else {
				// 其他类型，按字符串处理
				if ("IN".equalsIgnoreCase(operateStr) || "NOT IN".equalsIgnoreCase(operateStr)) {
					
					// Each value is escaped, then joined with "," inside outer quotes: inputs a
					// and b give arrayIn(f, newArray("a","b")); these values are not trimmed.
					List<String> quotedValues = new ArrayList<String>(fieldValue.size());
					for (String rowValue : fieldValue) {
						quotedValues.add(escapeScriptString(rowValue));
					}
					script = String.format("arrayIn(%s, newArray(\"%s\"))", fieldScriptVarName, StringUtils.join(quotedValues.toArray(), "\",\""));
					if ("NOT IN".equalsIgnoreCase(operateStr)) {
						script = "!" + script;
					}
					
				}
				else {
					// A single value is trimmed, then escaped, before quoting.
					script = String.format("%s %s \"%s\"", fieldScriptVarName, operateStr, escapeScriptString(value.trim()));
				}
			}
		}
		ValueAndDesc valueAndDesc = new ValueAndDesc();
		valueAndDesc.setValue(script);
		return valueAndDesc;
	}

	/**
	 * 
	 * 功能描述:根据字段路径抓取对应字段属性
	 * 
	 * @param path 字段路径
	 * 
	 * @return 对应字段属性
	 */
	private List<DynamicProperty> findProperties(String path) {
		List<DynamicProperty> props = new ArrayList<DynamicProperty>();
		// Walks the dotted path: an entry property moves into its row type, a basedata property
		// into its referenced type, and any other property ends the walk after being added.
		String[] keys = path.split("\\.");
		// The walk starts from the constructor's bill type, not from a row's entity number.
		EntityType billEntityType = this.billEntityType;
		for (String key : keys) {
			DynamicProperty prop = (DynamicProperty) billEntityType.findProperty(key);
			// A segment named id that is not a declared property resolves to the entity's primary
			// key.
			if ((prop == null) && ("id".equalsIgnoreCase(key))) {
				prop = (DynamicProperty) billEntityType.getPrimaryKey();
			}
			if (prop == null) {
				break;
			}
			props.add(prop);
			if ((prop instanceof EntryProp)) {
				billEntityType = (EntityType) ((EntryProp) prop).getItemType();
			}
			else if ((prop instanceof BasedataProp)) {
				billEntityType = (EntityType) ((BasedataProp) prop).getComplexType();
			}
			else {
				break;
			}
		}
		// Example: entry.material.number resolves to three properties and passes; if a plain
		// property or an unknown key comes before the last segment, fewer properties than segments
		// are found and this throws.
		if (props.size() < keys.length) {
			throw new KDException(String.format(ResManager.loadKDString("变量%s解析失败，在单据上找不到", "ScriptBuilder_3", "macc-faf-common"), path));
		}
		return props;
	}

	/**
	 * 
	 * 功能描述: 日期过滤表达式处理
	 * 
	 * @param operateStr 比较操作符
	 * 
	 * @param fieldName 字段名称
	 * 
	 * @param sValue 值
	 * 
	 * @return 日期表达式
	 */
	private String getDateFilterString(String operateStr, String fieldName, String sValue) {
		String script = "";
		// sValue is the literal list from checkInputDate: one quoted value, or two joined by a
		// comma for =, != and between.
		String[] values = sValue.split(",");
		String dateScriptFormat= "parseDate(%s)";
		// = on a date covers the whole day: with bounds <day> 00:00:00 and <day> 23:59:59 it gives
		// f >= parseDate(begin) && f <= parseDate(end).
		if (operateStr.equals("=") || operateStr.equals("==")) {
			String beginTime = String.format(dateScriptFormat, values[0]);
			String endTime = String.format(dateScriptFormat, values[1]);
			script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
		}
		else if (operateStr.equals("!=") || operateStr.equals("<>")) {
			String beginTime = String.format(dateScriptFormat, values[0]);
			String endTime = String.format(dateScriptFormat, values[1]);
			// != is the outside of that day range, wrapped in parentheses so it stays one term
			// when joined with && or ||.
			script = String.format("(%s < %s || %s > %s) ", fieldName, beginTime, fieldName, endTime);
		}
		else if (operateStr.equals("<")) {
			String beginTime = String.format(dateScriptFormat, values[0]);
			script = String.format("%s < %s ", fieldName, beginTime);
		}
		else if (operateStr.equals("<=")) {
			String endTime = String.format(dateScriptFormat, values[0]);
			script = String.format("%s <= %s ", fieldName, endTime);
		}
		else if (operateStr.equals(">")) {
			String endTime = String.format(dateScriptFormat, values[0]);
			script = String.format("%s > %s ", fieldName, endTime);
		}
		else if (operateStr.equals(">=")) {
			String beginTime = String.format(dateScriptFormat, values[0]);
			script = String.format("%s >= %s ", fieldName, beginTime);
		}
		else if (operateStr.equals("between")) {
			String beginTime = String.format(dateScriptFormat, values[0]);
			String endTime = String.format(dateScriptFormat, values[1]);
			script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
		}
		else {
			// Any other operator uses only the first bound.
			String time = String.format(dateScriptFormat, values[0]);
			script = String.format("%s %s %s ", fieldName, operateStr, time);
		}
		return script;
	}

	/**
	 * 
	 * 功能描述: 时间过滤表达式处理
	 * 
	 * @param operateStr 比较操作符
	 * 
	 * @param fieldName 字段名称
	 * 
	 * @param sValue 值
	 * 
	 * @return 日期表达式
	 */
	private String getTimeFilterString(String operateStr, String fieldName, String sValue) {
		
		String scriptDateTimeFormat = "parseDateTime(%s)";
		String script;
		// Only between is matched here, trimmed and case-insensitively; for it sValue holds two
		// quoted bounds from checkInputDateTime.
		if (operateStr.trim().toLowerCase(Locale.ENGLISH).equals("between")) {
			String[] times = sValue.split(",");
			String beginTime = String.format(scriptDateTimeFormat, times[0]);
			String endTime = String.format(scriptDateTimeFormat, times[1]);
			script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
		}
		else {
			// Every other operator wraps the whole literal in one parseDateTime call.
			String time = String.format(scriptDateTimeFormat, sValue);
			script = String.format("%s %s %s", fieldName, operateStr, time);
		}
		return script;
	}

	private static String escapeScriptString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for each quote would be doubled as well. Input a"b\ becomes a\"b\\, and null stays
		// null.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Every part is optional, so +, - or . alone match; isNumeric rejects the empty string before
	 * matching. Exponents such as 1e5 do not match.
	 */
	private static Pattern NUMERIC_PATTERN = Pattern.compile("^[+-]?\\d*[.]?\\d*$");

	/**
	 * Positive integers without a leading zero: 12 matches, 0 and 012 do not.
	 */
	private static Pattern UNIT_PATTERN = Pattern.compile("^[1-9]\\d*$");

	/**
	 * Optional sign, then digits; a lone + or - also matches.
	 */
	private static Pattern INT_PATTERN = Pattern.compile("^[+-]?\\d*$");

	/**
	 * 24-hour H:m:s with one- or two-digit parts: 9:5:0 and 23:59:59 match, 24:00:00 does not.
	 */
	private static Pattern TIME_PATTERN = Pattern.compile("^((20|21|22|23|[0-1]?\\d):[0-5]?\\d:[0-5]?\\d)$");


	/**
	 * 
	 * 功能描述: 验证字符串是否是数字
	 * 
	 * @param value 校验的值
	 * 
	 * @param bThrowErr 如果不是数字，是否抛出异常
	 * 
	 * @return true 是数字，false 非数字
	 */
	private boolean isNumeric(String value, boolean bThrowErr) {
		boolean isOk = true;
		if (StringUtils.isEmpty(value))
			isOk = false;
		if (isOk) {
			// The value is trimmed only for matching; callers keep their untrimmed text.
			Matcher matcher = NUMERIC_PATTERN.matcher(value.trim());
			isOk = matcher.matches();
		}

		// Here an empty value also throws when bThrowErr is set, unlike isUint, isInt and
		// isTimeString.
		if (bThrowErr) {
			if (!isOk) {
				throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common") });
			}
		}
		return isOk;
	}

	
	/**
	 * 
	 * 功能描述: 验证字符串是否是无符号int
	 * 
	 * @param value 校验的值
	 * @param bThrowErr 如果不是数字，是否抛出异常
	 * 
	 * @return true 是数字，false 非数字
	 */
	private boolean isUint(String value, boolean bThrowErr) {
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if (isOk) {
			Matcher matcher = UNIT_PATTERN.matcher(value.trim());
			isOk = matcher.matches();

			// The throw sits inside the non-empty branch, so an empty value returns false without
			// throwing even when bThrowErr is true.
			if (bThrowErr) {
				if (!isOk) {
					throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值，请输入正整数", "ScriptBuilder_4", "macc-faf-common") });
				}
			}
		}

		return isOk;
	}
	
	/**
	 * 
	 * 功能描述: 验证字符串是否是有符号int
	 * 
	 * @param value 校验的值
	 * @param bThrowErr 如果不是数字，是否抛出异常
	 * 
	 * @return true 是数字，false 非数字
	 */
	private boolean isInt(String value, boolean bThrowErr) {
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if (isOk) {
			Matcher matcher = INT_PATTERN.matcher(value.trim());
			isOk = matcher.matches();

			// As in isUint, an empty value returns false without throwing.
			if (bThrowErr) {
				if (!isOk) {
					throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值，请输入正整数", "ScriptBuilder_4", "macc-faf-common") });
				}
			}
		}

		return isOk;
	}

	
	/**
	 * 
	 * 功能描述: 验证字符串是否是时间
	 * 
	 * @param value 校验的值
	 * @param bThrowErr 如果不是时间，是否抛出异常
	 * 
	 * @return true 是时间，false 非时间
	 */
	private boolean isTimeString(String value, boolean bThrowErr) {
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}
		if (isOk) {
			Matcher matcher = TIME_PATTERN.matcher(value.trim());
			isOk = matcher.matches();

			// As in isUint, an empty value returns false without throwing.
			if (bThrowErr) {
				if (!isOk) {
					throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值，请输入日期", "ScriptBuilder_5", "macc-faf-common") });
				}
			}
		}

		return isOk;
	}

	/**
	 * 
	 * 功能描述:判断是否为日期+时间类型
	 * 
	 * @param value 输入的值
	 * @param bThrowErr 是否抛出错误
	 * 
	 * @return true 为日期+时间，false并非日期+时间
	 */
	private boolean isDateTimeString(String value, boolean bThrowErr) {

		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}

		if (isOk) {
			// A new SimpleDateFormat is lenient by default, so out-of-range parts such as month 13
			// roll over instead of failing, and parse(String) accepts trailing text after a full
			// match.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");

			try {
				simpleDateFormat.parse(value);
				isOk = true;
			} catch (ParseException e) {
				// 解析错误
				isOk = false;
			}
		}
		if (bThrowErr) {
			if (!isOk) {
				throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25 10:30:30", "ScriptBuilder_6", "macc-faf-common") });
			}
		}
		return isOk;
	}

	/**
	 * 
	 * 功能描述:判断是否为日期
	 * 
	 * @param value 输入的值
	 * 
	 * @param bThrowErr 是否抛出错误
	 * 
	 * @return true 为日期，false并非日期
	 */
	private boolean isDateString(String value, boolean bThrowErr) {
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}

		if (isOk) {
			// Same lenient parse with a date-only pattern; text after the date is ignored by
			// parse.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
			try {
				simpleDateFormat.parse(value);
				isOk = true;
			} catch (ParseException e) {
				// 解析错误
				isOk = false;
			}
		}
		if (bThrowErr) {
			if (!isOk) {
				throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25", "ScriptBuilder_7", "macc-faf-common") });
			}
		}
		return isOk;
	}

	/**
	 * 
	 * 功能描述:判断是否为空字符串
	 * 
	 * @param value 判断值
	 * 
	 * @param bThrowErr 是否抛出异常
	 * 
	 * @return true 非空, false空字符串
	 */
	private boolean checkIsEmpty(String value, boolean bThrowErr) {
		boolean isOk = true;
		if (StringUtils.isEmpty(value)) {
			isOk = false;
		}

		if (bThrowErr) {
			if (!isOk) {
				throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common") });
			}
		}
		return isOk;
	}

	/**
	 * 
	 * 功能描述:日期类型输入且为系统变量值情况下的校验
	 * 
	 * @param valueList 输入的日期
	 * 
	 * @param index 数组中的下标
	 * 
	 * @param compareType 比较类型
	 * 
	 * @return 校验后的输入值
	 */
	private String checkInputDate(List<String> valueList, int index, CompareType compareType) {
		String compareValue = compareType.getValue().toUpperCase();
		// Only the text before the first space is kept, so a date-time input is cut to its date
		// part.
		String value = valueList.get(index).trim().split(" ")[0];
		String strtmp = value;
		// 如果是系统变量，值必须为数字
		if (compareValue.equals("TODAYBEFORE") || compareValue.equals("TODAYAFTER")) {
			// For these compare types the value must be a number and is returned quoted as it is.
			isNumeric(value, true);
			strtmp = value;
		}
		else {
			// isDateString throws on bad input, so getDateByString below does not return null
			// here.
			isDateString(value, true);
			// 得到日期类型
			Date date = getDateByString(value);
		
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			Calendar maxCalendar = new GregorianCalendar();
			maxCalendar.setTime(MinSystemDateTime);
			// Calendar field 1 is YEAR; any year before 1900 is rejected.
			if (calendar.get(1) < maxCalendar.get(1)) {// 比较年份
				throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common") });
			}
			else {
				String operateStr = compareType.getOperate();
				// = and != need the whole day, so both ends are returned as two quoted strings
				// joined by a comma for getDateFilterString to split.
				if (operateStr.equals("=") || operateStr.equals("==")) {
					String beginTime = value + " 00:00:00";
					String endTime = value + " 23:59:59";
					return "\"" + escapeScriptString(beginTime) + "\",\"" + escapeScriptString(endTime) + "\"";
				}
				else if (operateStr.equals("!=") || operateStr.equals("<>")) {
					String beginTime = value + " 00:00:00";
					String endTime = value + " 23:59:59";
					return "\"" + escapeScriptString(beginTime) + "\",\"" + escapeScriptString(endTime) + "\"";
				}
				else if (operateStr.equals("<")) {
					// < means before the day starts, <= and > compare against the day's last
					// second, and >= against its first, so each bound treats the day as a whole.
					strtmp = value + " 00:00:00";
				}
				else if (operateStr.equals("<=")) {
					strtmp = value + " 23:59:59";
				}
				else if (operateStr.equals(">")) {
					strtmp = value + " 23:59:59";
				}
				else if (operateStr.equals(">=")) {
					strtmp = value + " 00:00:00";
				}
				else if (operateStr.equals("between")) {
					// For between, index 0 is the lower bound at the start of its day and index 1
					// the upper bound at the end of its day.
					if (index == 0) {
						strtmp = value + " 00:00:00";
					}
					else {
						strtmp = value + " 23:59:59";
					}
				}
				else {
					strtmp = value + " 00:00:00";
				}
			}
		}
		return "\"" + escapeScriptString(strtmp) + "\"";
	}

	/**
	 * 
	 * 功能描述:时间类型输入且为系统变量值情况下的校验
	 * 
	 * @param valueList 输入的时间
	 * 
	 * @param index 数组中的下标
	 * 
	 * @param compareType 比较类型
	 * 
	 * @return 校验后的输入值
	 */
	private String checkInputDateTime(List<String> valueList, int index, CompareType compareType) {
		String value = valueList.get(index).trim();
		isDateTimeString(value, true);
		// 已校验为固定格式，可以通过SimpleDateFormat进行解析
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
		Date dateTime = null;
		try {
			dateTime = simpleDateFormat.parse(value);
		} catch (ParseException e) {
			throw new KDException(e, BosErrorCode.filterSqlBuilder,
					new Object[] { ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999/12/25", "ScriptBuilder_8", "macc-faf-common") });
		}

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(dateTime);
		
		Calendar maxCalendar = new GregorianCalendar();
		maxCalendar.setTime(MinSystemDateTime);
		if (calendar.get(1) < maxCalendar.get(1)) {// 比较年份
			throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common") });

		}
		else {
			// Formatting back with the same pattern normalizes the text: leading zeros drop (month
			// 05 becomes 5, minute 03 becomes 3) and lenient roll-over is applied.
			value = simpleDateFormat.format(dateTime);
		}
		return "\"" + value + "\"";
	}

	/**
	 * 
	 * 功能描述:日期类型转化为Date类型
	 * 
	 * @param v 输入的日期
	 * 
	 * @return 对应的Date类型的对象
	 */
	private Date getDateByString(String v) {
		// Returns null when the text does not parse; checkInputDate checks the format first.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
		Date date = null;
		try {
			date = simpleDateFormat.parse(v);
		} catch (ParseException e) {
			// 解析失败时返回 null
		}
		return date;
	}

	/**
	 * 
	 * 功能描述:最小日期，用于校验
	 */
	private final static Date MinSystemDateTime;
	static {
		// Month 0 is January; the time of day stays at the current time, but the checks read only
		// the year.
		Calendar calendar = Calendar.getInstance();
		calendar.set(1900, 0, 1);
		MinSystemDateTime = calendar.getTime();
	}

	/**
	 * 
	 * 功能描述:用户输入值校验
	 * 
	 * @param filterField 查询字段信息
	 * 
	 * @param compareType 比较方式
	 * 
	 * @param fieldValue 输入的值列表
	 * 
	 * @return 输入项的简单校验表达式
	 */
	private ValueAndDesc checkInputValue(FilterField filterField, CompareType compareType, List<String> fieldValue) {
		// For single-value operators only the first value is checked; an empty list leaves it
		// empty.
		String value="";
		// 截取字符串的第一个值
		if (fieldValue.size() > 0) {
			value=fieldValue.get(0);
		}
		
		// 比较操作符
		String operateStr = compareType.getOperate().trim();
		String strtmp = null;
		// 字段类型
		int fieldType = filterField.getFieldType();
		if (operateStr.equals("=") || operateStr.equals("==") || operateStr.equals("!=") || operateStr.equals("<>")
				|| operateStr.equals("<=") || operateStr.equals("<") || operateStr.equals(">=") || operateStr.equals(">")) {
			// Numeric groups are checked and inserted unquoted; each check throws on bad input
			// rather than returning false, except for the empty-value cases noted on isInt and
			// isUint.
			if (fieldType == 3 || fieldType == 6 || fieldType == 2 || fieldType == 7 || fieldType == 8) { // 浮点数
				value = value.trim();
				isNumeric(value, true);
				strtmp = value;
			}
			else if (fieldType == -5 || fieldType == 4 || fieldType == 5) { // 整数
				value = value.trim();
				isInt(value, true);
				strtmp = value;
			}
			else if (fieldType == -6) {
				value = value.trim();
				isUint(value, true);
				strtmp = value;
			}
			else if (fieldType == 91) { // 日期
				strtmp = checkInputDate(fieldValue, 0, compareType);
			}
			else if (fieldType == 92 || fieldType == 93) { // 日期+时间
				strtmp = checkInputDateTime(fieldValue, 0, compareType);
			}
			else if (fieldType == -7) {
				checkIsEmpty(value, true);
				strtmp = value;
			}
			else { // 其他类型当作字符串处理
				// 去掉首尾引号，避免末尾引号被转义成字符串内容
				if (value.endsWith("'") || value.endsWith("\"")) {
					// At most one quote is removed from each end and the two need not match, so
					// 'ab" becomes ab.
					value = value.substring(0, value.length() - 1);
				}
				if (value.startsWith("'") || value.startsWith("\"")) {
					value = value.substring(1);
				}
				// Escaping runs after the strip, and single quotes are escaped afterwards, so
				// input it's becomes "it\'s".
				value = escapeScriptString(value);
				value = value.replace("'", "\\'");
				strtmp = marks + value + marks;
			}
		}
		else if (operateStr.equalsIgnoreCase("IN") || operateStr.equalsIgnoreCase("NOT IN")) { // IN比较符
			// Numeric IN items are each checked (an empty item throws) and joined bare: 1 and 2
			// give newArray(1,2).
			if (isNumberField(fieldType)) { // 数字类型
				for (String item : fieldValue) {
					isNumeric(item, true);
				}
				value= String.join(",", fieldValue);
				strtmp = "newArray(" + value + ")";
			}
			else {
				List<String> quotedValues = new ArrayList<String>(fieldValue.size());
				for (String item : fieldValue) {
					quotedValues.add(escapeScriptString(item));
				}
				// Other IN items are escaped and joined with "," inside outer quotes: a and b give
				// newArray("a","b").
				value= String.join(marks+","+marks, quotedValues);
				strtmp = "newArray(" + marks + value + marks + ")"; // 多个输入项，以 ',' 分割
			}
		}
		else if (operateStr.equalsIgnoreCase("BETWEEN")) { // BETWEEN比较符
			// Only date and date-time fields fill the two bounds, from the first two values; the
			// comma-joined pair is what the date and time templates split.
			String value1 = null;
			String value2 = null;
			if (fieldType == 91) { // 日期
				checkIsEmpty(value, true);
				value1 = checkInputDate(fieldValue, 0, compareType);
				value2 = checkInputDate(fieldValue, 1, compareType);

			}
			else if (fieldType == 92 || fieldType == 93) { // 时间
				checkIsEmpty(value, true);
				value1 = checkInputDateTime(fieldValue, 0, compareType);
				value2 = checkInputDateTime(fieldValue, 1, compareType);
			}
			strtmp = value1 + "," + value2; // 用','分割时间类型的开始和结束时间
		}
		else if (operateStr.equalsIgnoreCase("LIKE") || operateStr.equalsIgnoreCase("NOT LIKE")) { // LIKE比较符
			// LIKE keeps the first value untrimmed and with its quotes, only escaping it.
			strtmp = "\"" + escapeScriptString(value) + "\""; // 其他值无效了， 作为字符串
		}
		else {
			// Any operator not listed above is rejected here.
			throw new KDException(BosErrorCode.filterSqlBuilder, new Object[] { ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-faf-common") });
		}
		
		ValueAndDesc valueAndDesc = new ValueAndDesc();
		valueAndDesc.setValue(strtmp);
		return valueAndDesc;
	}
}
