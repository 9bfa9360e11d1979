/*
 * Publishes this class's own private helper methods as functions of a formula (KScript) engine
 * through IFormulaFunctions. The constructor reflects over the declared methods once and stores
 * each qualifying method in an insertion-ordered map, keyed by its lowercased name. evalFunction
 * later looks a name up in that map and invokes the stored Method on this instance with the
 * script's argument list. The registered functions cover list membership, date parsing, checks of
 * a date against today, yesterday, tomorrow and this, last or next week or month, day differences,
 * and six-way comparisons of dates and of decimals.
 */
package kd.macc.faf.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.formula.platform.api.FuncInfo;
import kd.bos.formula.platform.api.IFormulaFunctions;
import kd.bos.kscript.KScriptException;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

/**
 * @Description: 基础功能性公式函数
 */
public class FAFFormulaFunctions implements IFormulaFunctions {
	/**
	 * 自定义函数类型声明
	 */
	private static class FAFFuncInfo extends FuncInfo {
		/**
		 * Reflective handle of the private implementation that evalFunction invokes for this
		 * function name.
		 */
		private Method method;

		FAFFuncInfo(String name, String caption, String formula, String category, String desc, Method meth) {
			super(name, caption, formula, category, desc);
			method = meth;
		}

		Method getMethod() {
			return method;
		}
	}

	/**
	 * 存放function
	 */
	private Map<String, FAFFuncInfo> funcInfo = new LinkedHashMap<>();

	/**
	 * 构造函数，扫描本类方法加入到表达式引擎
	 */
	public FAFFormulaFunctions() {
		// getClass() gives the runtime class, so an instance of a subclass would register only the
		// methods that subclass itself declares, not the private ones here.
		Method[] methods = this.getClass().getDeclaredMethods();

		for (Method method : methods) {
			// Modifiers must equal exactly 2 (Modifier.PRIVATE), so a private method that is also
			// static, final or synchronized is skipped. That is why convert2Date, formatToString
			// and formatToBigDecimal (static), checkDate (three parameters) and getDateFormat
			// (returns DateFormat) never become script functions.
			int modifiers = method.getModifiers();
			int parameterCount = method.getParameterCount();
			Class<?> returnType = method.getReturnType();

			// 函数为 private，参数为单个List，返回值Object的函数扩展KScript的方法
			if (modifiers == 2 && parameterCount == 1 && returnType == Object.class) {
				// The parameter must be exactly List; a method declared with ArrayList or
				// Collection is not registered.
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == 1 && parameterTypes[0] == List.class) {
					// Keys are lowercased for case-insensitive lookup while the FuncInfo keeps the
					// declared name, so two methods differing only in case collide and the later
					// one scanned wins. Caption, formula and description are stored empty, and the
					// category is fixed to OTHER.
					funcInfo.put(method.getName().toLowerCase(),
							new FAFFuncInfo(method.getName(), "", "", "OTHER", "", method));
				}
			}
		}
	}

	/** int | bool existFunction( string functionName ) 判断某函数是否存在 */
	public boolean existFunction(String funcName) {
		// A null name answers false rather than throwing; the lookup lowercases, so isToday,
		// ISTODAY and istoday all count as existing.
		if (funcName == null)
			return false;

		return funcInfo.containsKey(funcName.toLowerCase());
	}

	/** string[] getAllFuncNames() 取得所有函数名称 */
	public String[] getAllFuncNames() {
		// The names come back lowercased and in scan order, since they are the map's keys.
		return funcInfo.keySet().toArray(new String[0]);
	}

	public String getFuncCategory(String funcName) {
		// Unlike existFunction and evalFunction, this lookup uses the name as given, so only the
		// lowercase form finds the entry; any other spelling, or null, yields null.
		if (funcName != null && funcInfo.containsKey(funcName)) {
			return funcInfo.get(funcName).getFuncCatetory();
		}
		return null;
	}

	/** string getFuncDesc() 取函数描述 */
	public String getFuncDesc(String funcName) {
		// Same case-sensitive lookup as getFuncCategory; registered entries were built with an
		// empty description, so a hit returns an empty string.
		if (funcName != null && funcInfo.containsKey(funcName)) {
			return funcInfo.get(funcName).getFuncDesc();
		}
		return null;
	}

	/** string getFuncCaption() 取函数标题 */
	public String getFuncCaption(String funcName) {
		// Same case-sensitive lookup; the constructor stored an empty caption.
		if (funcName != null && funcInfo.containsKey(funcName)) {
			return funcInfo.get(funcName).getFuncCaption();
		}
		return null;
	}

	/** string getFuncFormula() 取函数公式 */
	public String getFuncFormula(String funcName) {
		// Same case-sensitive lookup; the constructor stored an empty formula.
		if (funcName != null && funcInfo.containsKey(funcName)) {
			return funcInfo.get(funcName).getFuncFormula();
		}
		return null;
	}

	/** string getParaFormId() 取函数基础资料ID */
	public String getParaFormId(String funcName) {
		// Same case-sensitive lookup; the value is whatever FuncInfo holds, since the constructor
		// passes no form id.
		if (funcName != null && funcInfo.containsKey(funcName)) {
			return funcInfo.get(funcName).getParaFormId();
		}
		return null;
	}

	/**
	 * 处理执行函数的入口，为该类内函数评估计算
	 */
	public Object evalFunction(String funcName, List list) throws KScriptException {
		// A null or unknown name is reported as a KScriptException, the same type the caller gets
		// for failures inside a function.
		if (funcName == null) {
			throw new KScriptException("funcName is null");
		}
		// Lowercasing matches the keys built by the constructor, so evalFunction("IsToday", args)
		// runs isToday.
		FAFFuncInfo funcInfo = this.funcInfo.get(funcName.toLowerCase());
		if (funcInfo == null) {
			throw new KScriptException(String.format("%s function not found!", funcName));
		}

		try {
			Method method = funcInfo.getMethod();
			// The script's argument list is passed unchanged as the single parameter; each
			// function checks its own argument count and types.
			return method.invoke(this, list);
		} catch (Exception ex) {
			// Every failure is rewrapped, including a KScriptException raised inside the function.
			// Reflection delivers that exception inside an InvocationTargetException, so the
			// message is the wrapper's toString and the original error sits further down the cause
			// chain.
			throw new KScriptException(ex.toString(), ex);
		}
	}

	// 以下为函数实现，非静态，用 private

	private Object newArray(List param) {
		// Returns the argument list itself, so newArray(a, b) yields a list a script can pass as
		// arrayIn's second argument.
		return param;
	}

	private Object arrayIn(List param) throws KScriptException {
		if (param.size() != 2) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);// LocaleString
		// A localized value is turned into its string form so it can equal a plain string entry in
		// the checked list; other values are compared as they are.
		o = o instanceof OrmLocaleValue ? o.toString() : o;
		Object checkList = param.get(1);
		if (checkList instanceof List) {
			// Membership uses List.contains, i.e. equals, so types must match: the integer 1 does
			// not equal the string "1". For example, arrayIn("a", newArray("a", "b")) returns
			// true.
			return ((List<?>) checkList).contains(o);
		} else {
			throw new KScriptException("parameters error");
		}
	}

	private DateFormat getDateFormat() {
		return KDDateFormatUtils.getDateFormat();
	}

	private DateFormat getDateTimeFormat() {
		return KDDateFormatUtils.getDateTimeFormat();
	}

	private Object parseDate(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		// String.valueOf turns a Date or number into its toString text and null into "null".
		// Anything the platform date format cannot parse makes the function return null instead of
		// raising an error.
		String dateStr = String.valueOf(param.get(0));
		try {
			return getDateFormat().parse(dateStr);
		} catch (Throwable ignore) {
		}
		return null;
	}

	private Object parseDateTime(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		// Same as parseDate but uses the platform date-time format; unparseable input gives null.
		String dateStr = String.valueOf(param.get(0));
		try {
			return getDateTimeFormat().parse(dateStr);
		} catch (Throwable ignore) {
		}
		return null;
	}

	private Object isToday(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		DateFormat dateFormat = getDateFormat();
		// Both sides are rendered through the same date format and compared as text, so the time
		// of day is ignored and any moment on today's date matches.
		String checkDate = dateFormat.format(KDDateUtils.today());
		String paramDate = "";
		if (o instanceof Date) {
			// 日期
			paramDate = dateFormat.format((Date) o);
		} else {
			try {
				// Non-Date values are parsed and re-formatted to normalize them. If parsing fails,
				// paramDate stays empty, which cannot equal a formatted date, so the result is
				// false.
				paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
			} catch (Throwable ignore) {
			}
		}
		return checkDate.equals(paramDate);
	}

	private Object isYesterday(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		DateFormat dateFormat = getDateFormat();
		// Yesterday is today shifted by -1 day through KDDateUtils; the comparison then follows
		// isToday.
		String checkDate = dateFormat.format(KDDateUtils.addDays(KDDateUtils.today(), -1));
		String paramDate = "";
		if (o instanceof Date) {
			// 日期
			paramDate = dateFormat.format((Date) o);
		} else {
			try {
				paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
			} catch (Throwable ignore) {
			}
		}
		return checkDate.equals(paramDate);
	}

	private Object isTomorrow(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		DateFormat dateFormat = getDateFormat();
		// Shifts today by +1 day for tomorrow; otherwise identical to isToday.
		String checkDate = dateFormat.format(KDDateUtils.addDays(KDDateUtils.today(), 1));
		String paramDate = "";
		if (o instanceof Date) {
			// 日期
			paramDate = dateFormat.format((Date) o);
		} else {
			try {
				paramDate = dateFormat.format(dateFormat.parse(String.valueOf(o)));
			} catch (Throwable ignore) {
			}
		}
		return checkDate.equals(paramDate);
	}

	/**
	 * Shared range test for the week and month functions; it is not registered itself because it
	 * takes three parameters.
	 */
	private Object checkDate(Object o, Date startDate, Date endDate) {
		DateFormat dateFormat = getDateFormat();
		Date paramDate = null;
		if (o instanceof Date) {
			// 日期
			paramDate = (Date) o;
		} else {
			// Non-Date values are parsed with the platform date format; on failure paramDate stays
			// null and the result is FALSE.
			try {
				paramDate = dateFormat.parse(String.valueOf(o));
			} catch (Throwable ignore) {
			}
		}
		if (paramDate == null) {
			return Boolean.FALSE;
		}
		// Half-open range, compared in milliseconds: the start is inclusive and the end exclusive,
		// so a value exactly equal to endDate is outside. A Date argument keeps its time of day
		// here, unlike isToday.
		return startDate.getTime() <= paramDate.getTime() && paramDate.getTime() < endDate.getTime();
	}

	private Object isThisWeek(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		// Offset 0 selects the current week; isLastWeek and isNextWeek pass -1 and 1, and the
		// month functions use the same offsets with month bounds.
		Date startDate = KDDateUtils.getTheWeekStart(0);
		Date endDate = KDDateUtils.getTheWeekEnd(0);
		return checkDate(o, startDate, endDate);
	}

	private Object isLastWeek(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		Date startDate = KDDateUtils.getTheWeekStart(-1);
		Date endDate = KDDateUtils.getTheWeekEnd(-1);
		return checkDate(o, startDate, endDate);
	}

	private Object isThisMonth(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		Date startDate = KDDateUtils.getTheMonthStart(0);
		Date endDate = KDDateUtils.getTheMonthEnd(0);
		return checkDate(o, startDate, endDate);
	}

	private Object isLastMonth(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		Date startDate = KDDateUtils.getTheMonthStart(-1);
		Date endDate = KDDateUtils.getTheMonthEnd(-1);
		return checkDate(o, startDate, endDate);
	}

	private Object isNextWeek(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		Date startDate = KDDateUtils.getTheWeekStart(1);
		Date endDate = KDDateUtils.getTheWeekEnd(1);
		return checkDate(o, startDate, endDate);
	}

	private Object isNextMonth(List param) throws KScriptException {
		if (param.size() != 1) {
			throw new KScriptException("parameters error");
		}
		Object o = param.get(0);
		Date startDate = KDDateUtils.getTheMonthStart(1);
		Date endDate = KDDateUtils.getTheMonthEnd(1);
		return checkDate(o, startDate, endDate);
	}

	private Object dateDiff(List param) throws KScriptException {
		// Exactly two arguments are required. A null first or second value is not an error and
		// yields null, while any type other than String or Date is rejected.
		if (param == null) {
			throw new KScriptException("parameters error");
		} else if (param.size() < 2) {
			throw new KScriptException("parameters error");
		} else if (param.size() > 2) {
			throw new KScriptException("parameters error");
		} else if (param.get(0) == null || param.get(1) == null) {
			return null;
		} else if (!(param.get(0) instanceof String || param.get(0) instanceof Date)
				|| !(param.get(1) instanceof String || param.get(1) instanceof Date)) {
			throw new KScriptException("parameter value is error");
		} else {
			Date date1 = null;
			if (param.get(0) instanceof Date) {
				date1 = (Date) param.get(0);
			} else {
				// Strings go through convert2Date, which tries the platform date-time format and
				// then yyyyMMdd. A string that neither accepts becomes null and leads to the
				// parameters error below.
				date1 = convert2Date((String) param.get(0));
			}
			Date date2 = null;
			if (param.get(1) instanceof Date) {
				date2 = (Date) param.get(1);
			} else {
				date2 = convert2Date((String) param.get(1));
			}

			if (date1 == null || date2 == null) {
				throw new KScriptException("parameters error");
			} else {
				// Computes date1 minus date2 in milliseconds, converts it to whole days with
				// truncation toward zero and returns a Long. For example, 36 hours gives 1 and
				// minus 36 hours gives -1, so a later first date gives a positive count.
				return TimeUnit.DAYS.convert(date1.getTime() - date2.getTime(), TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * 比较日期参数1、2大小<br/>
	 * （等于、大于、小于、不等于、大于等于、小于等于）。 <br/>
	 * 参数3：string类型，是["==",">","<","!=",">=","<="]中的一种。<br/>
	 * 返回值：bool, 条件成立返回true,条件不成立返回false.
	 */
	private Object compareDate(List param) throws KScriptException {
		if (param == null) {
			throw new KScriptException("parameters is null");
		} else if (param.size() != 3) {
			throw new KScriptException("parameters count must be 3");
		} else if (param.get(0) == null || param.get(1) == null || param.get(2) == null) {
			// Any null argument, including the operator, gives null rather than false.
			return null;
		} else {
			// 比较方式
			String compareFlag = (String) param.get(2);
			// The operator must be one of six literal strings; anything else reaches the exception
			// at the end, so the switch below always hits a case.
			if (compareFlag.equals("==") || compareFlag.equals(">") || compareFlag.equals("<") || compareFlag.equals("!=")
					|| compareFlag.equals(">=") || compareFlag.equals("<=")) {
				// Both dates become text and are ordered lexicographically: a Date becomes
				// yyyyMMdd and a string loses its dashes and slashes. So a yyyy-MM-dd string and a
				// Date on the same day compare equal. The text order follows date order only when
				// both sides are zero-padded year, month and day of the same length.
				String param1 = formatToString(param.get(0));
				String param2 = formatToString(param.get(1));
				// 按格式化后的字符串比较
				int compareResult = param1.compareTo(param2);
				boolean result = false;
				switch (compareFlag) {
				case "==":
					// 等于
					result = compareResult == 0;
					break;
				case ">":
					// 大于
					result = compareResult > 0;
					break;
				case "<":
					result = compareResult < 0;
					break;
				case "!=":
					result = compareResult != 0;
					break;
				case ">=":
					result = compareResult >= 0;
					break;
				case "<=":
					result = compareResult <= 0;
					break;
				}
				return result;
			} else {
				throw new KScriptException("No 3 parameter is not a comparison operator.");
			}
		}
	}

	/**
	 * 比较Decimal参数1、2大小<br/>
	 * （等于、大于、小于、不等于、大于等于、小于等于）。 <br/>
	 * 参数3：string类型，是["==",">","<","!=",">=","<="]中的一种。<br/>
	 * 返回值：bool, 条件成立返回true,条件不成立返回false.
	 */
	private Object compareBigDecimal(List param) throws KScriptException {
		if (param == null) {
			throw new KScriptException("parameters is null");
		} else if (param.size() != 3) {
			throw new KScriptException("parameters count must be 3");
		} else if (param.get(0) == null || param.get(1) == null || param.get(2) == null) {
			return null;
		} else {
			String compareFlag = (String) param.get(2);
			if (compareFlag.equals("==") || compareFlag.equals(">") || compareFlag.equals("<") || compareFlag.equals("!=")
					|| compareFlag.equals(">=") || compareFlag.equals("<=")) {
				// Values are converted by formatToBigDecimal; text that is not a number makes the
				// BigDecimal constructor throw NumberFormatException, which evalFunction rewraps.
				BigDecimal param1 = formatToBigDecimal(param.get(0));
				BigDecimal param2 = formatToBigDecimal(param.get(1));

				// compareTo ignores scale, so 1.0 and 1.00 are equal under == here, although
				// BigDecimal.equals would call them different.
				int compareResult = param1.compareTo(param2);
				boolean result = false;
				switch (compareFlag) {
				case "==":
					result = compareResult == 0;
					break;
				case ">":
					result = compareResult > 0;
					break;
				case "<":
					result = compareResult < 0;
					break;
				case "!=":
					result = compareResult != 0;
					break;
				case ">=":
					result = compareResult >= 0;
					break;
				case "<=":
					result = compareResult <= 0;
					break;
				}
				return result;
			} else {
				throw new KScriptException("No 3 parameter is not a comparison operator.");
			}
		}
	}

	/**
	 * 日期字符串转时间
	 *
	 * @param dateStr 日期字符串
	 */
	private static Date convert2Date(String dateStr) {
		Date date1 = null;
		try {
			// First tries the platform date-time format. On ParseException it retries the compact
			// yyyyMMdd pattern, and it returns null when both fail.
			date1 = KDDateFormatUtils.getDateTimeFormat().parse(dateStr);
		} catch (ParseException ignore) {
			// A new SimpleDateFormat is created per call, so no formatter state is shared between
			// threads.
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
			try {
				date1 = dateformat.parse(dateStr);
			} catch (ParseException ignore2) {
			}
		}
		return date1;
	}

	/**
	 * 格式化为字符串
	 *
	 * @param dateParam 时间或时间字符串
	 */
	private static String formatToString(Object dateParam) {
		if (dateParam instanceof java.util.Date) {
			// Same compact yyyyMMdd pattern as convert2Date's fallback, so Date values line up
			// with strings stripped of dashes and slashes.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			return simpleDateFormat.format(dateParam);
		} else if (dateParam instanceof String) {
			// The regex removes every '-' and '/', so yyyy-MM-dd and yyyy/MM/dd both become
			// yyyyMMdd; other characters, such as spaces or a time part, are kept.
			String strDate = (String) dateParam;
			// 特殊处理，统一去掉短横斜杠
			strDate = strDate.replaceAll("\\-|/", "");
			return strDate;
		}
		// Any other type falls back to toString; both callers have already returned null for null
		// arguments.
		return dateParam.toString();
	}

	/**
	 * 格式化为BigDecimal
	 *
	 * @param param 数值或数值字符串
	 */
	private static BigDecimal formatToBigDecimal(Object param) {
		if (param instanceof BigDecimal) {
			return ((BigDecimal) param);
		} else if (param instanceof String) {
			return new BigDecimal((String) param);
		}
		// Non-BigDecimal, non-String values are parsed from their toString. For example, the
		// Integer 5 gives 5, and the Double 0.1 gives 0.1 from its shortest decimal text rather
		// than its exact binary value.
		return new BigDecimal(param.toString());
	}

}
