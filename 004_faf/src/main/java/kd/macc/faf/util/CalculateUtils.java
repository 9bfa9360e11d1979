/*
 * Evaluates arithmetic formulas written with bracketed element numbers, such as "[x]+[y]", against
 * one or more sets of variable values and returns one result per set. depend2Independent inlines
 * every reference to another formula number, so that each formula reads only variables; calculate
 * then rewrites "[x]" to the engine variable "Ax" and runs the formula on every cached map. Inside
 * the class, keys carry an "A" prefix in both the data caches and the formula maps, and the prefix
 * is removed again on output. setIfNullFunction can supply missing variables on demand, which are
 * then added to every cached map.
 */
package kd.macc.faf.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.util.Tuple2;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 属性计算工具。
 * 		1> 减少 IO。外部传入计算时所需的所有变量。
 * 		2> 避免重复计算。一次性计算多个公式。带缓存，避免重复计算。
 * 		3> 方便获取中间变量。公式的任意一个元素都可以作为属性值获取。
 * 		4> 参数控制计算精度。{@link Float} {@link Double}
 *
 * */
public class CalculateUtils <T extends Number> {

	private static final Log logger = LogFactory.getLog(CalculateUtils.class);

	/**
	 * The lazy group stops at the nearest "]", so "[a]+[b]" yields "a" and "b" as separate
	 * matches.
	 */
	public static final Pattern ELEMENT_PATTERN = Pattern.compile("\\[(.*?)\\]");

	/**
	 * 结果数据缓存
	 * */
	List<Map<String,T>> dataCacheLists;

	/**
	 * Receives an "A"-prefixed number that has no value; while it is null, parseElement rejects
	 * unknown elements with KDBizException.
	 */
	private Function<String, T> ifNullFunction = null;

	/**
	 * 结果数据缓存
	 * */
	Map<String,T> dataCache;
	/**
	 * 公式元素编号对应公式值。包括公式编号对应公式值和变量编号对应变量值。
	 * <BR>key - 包括公式编号和变量编号
	 * <BR>value - 包括公式值和变量值
	 * */
	Map<String,String> numberCalcformulars;

	/**
	 * 公式编号对应中间公式值。中间公式是公式值中{@link #ELEMENT_PATTERN} 捕获的元素。
	 * */
	Map<String,String> legitimateCalcformulars;

	/**
	 * 已解析过的编号
	 * */
	private Set<String> hasParsedNumber = new HashSet<>();

	/**
	 * 构造函数。初始化计算公式带结果的数据缓存。
	 * @param map 计算公式带结果的数据。
	 * 				{@code Map<Format :: 计算公式编号, Value :: 结果数据列表(长度和top相等)>}
	 * @param top 需要计算的量纲。
	 * */
	public CalculateUtils(Map<String,T[]> map, int top) {
		// Builds one map for each index 0..top-1 from the i-th value of every array, so each array
		// needs at least top entries. Example: {"x":[1,2]} with top 2 gives {Ax=1} and {Ax=2}.
		// dataCache ends on the last map, and that is the map parseElement checks for variables.
		// An empty map leaves dataCacheLists null, so calculate(String) throws.
		if(!map.isEmpty()){
			dataCacheLists = new ArrayList<>(top);
			for (int i = 0; i < top; i++) {
				// A capacity of size/0.75+1 keeps the map from resizing while it is filled.
				Map<String, T> cacheMap = new HashMap<>((int)(map.size()/0.75F)+1);
				for (Entry<String, T[]> entry : map.entrySet()) {
					String key = entry.getKey();
					T value = entry.getValue()[i];
					cacheMap.put("A" + key, value);
				}
				dataCache = cacheMap;
				dataCacheLists.add(cacheMap);
			}
		}
	}

	/**
	 * 构造函数。初始化计算公式带结果的数据缓存。
	 * @param sources 计算公式带结果的数据。
	 * 				{@code Map<Format :: 计算公式编号, Value :: 结果数据>}.
	 * */
	@SuppressWarnings("unchecked")
	public CalculateUtils(Map<String, T> ...sources) {
		// One cache map per source, in argument order; with no arguments both caches stay null.
		if(sources.length > 0){
			dataCacheLists = new ArrayList<>(sources.length);
			for (Map<String, T> source : sources) {
				Map<String, T> cacheMap = new HashMap<>((int)(source.size()/0.75F)+1);
				for (Entry<String, T> entry : source.entrySet()) {
					String key = entry.getKey();
					T value = entry.getValue();
					cacheMap.put("A" + key, value);
				}
				dataCache = cacheMap;
				dataCacheLists.add(cacheMap);
			}
		}
	}

	/**
	 * 计算公式。用于测试单个公式的计算正确性。
	 * @param calcformular 标准公式
	 * @return List 结果列表
	 * */
	public List<T> calculate(String calcformular) {
		if(StringUtils.isEmpty(calcformular) || CollectionUtils.isEmpty(dataCacheLists)){
			logger.error("calcformular is null or dataCacheLists is empty");
			throw new KDBizException("calcformular is null or dataCacheLists is empty");
		}
		// Drops whitespace and turns "[x]" into "Ax", so that "[x] + [y]" becomes "Ax+Ay", which
		// matches the A-prefixed cache keys.
		String[] split = calcformular.split("\\s+");
		StringBuilder sb    = new StringBuilder();
		for (int i = 0; i < split.length; i++) {
			String str = split[i].replaceAll("\\s+", "");
			str = str.replaceAll("\\[", "A");
			str = str.replaceAll("]", "");
			sb.append(str);
		}
		List<T> returnList = new ArrayList<>(dataCacheLists.size());
		String strCalcformular = sb.toString();
		for (Map<String, T> map : dataCacheLists) {
			T ts ;
			Object obj = null;
			try {
				// Each data set is run separately. A non-numeric or failed result is logged and
				// stored as null, so the list keeps exactly one entry per set, in order.
				obj = FormulaEngine.runFormula(strCalcformular, map);
				if(obj instanceof Number) {
					ts = (T) obj;
				}else{
					logger.error(String.format("计算公式缺少值。calcformular=%s,data=%s,return=%s"
							,strCalcformular
							,JSONObject.toJSONString(map)
							,obj==null ? "null" : obj.toString()));
					ts = null;
				}
			} catch (RunFormulaException e) {
				logger.error(String.format("计算公式缺少值。calcformular=%s,data=%s,return=%s"
						,strCalcformular
						,JSONObject.toJSONString(map)
						,obj==null ? "null" : obj.toString()));
				ts = null;
			} catch (Exception e) {
				logger.error(String.format("公式计算异常。calcformular=%s,data=%s"
						,strCalcformular
						,JSONObject.toJSONString(map)),e);
				ts = null;
			}
			returnList.add(ts);
		}
		return returnList;
	}

	/**
	 * 计算公式。测试全部公式的正确性。
	 * @param map 计算公式集合{@code Map<编号,计算公式>}
	 * @return List 计算结果集合,键值对<计算公式对应的编号,计算结果>
	 * */
	public List<Tuple2<String,List<T>>> calculate(Map<String, String> map) {
		// Each pair holds the formula number without its "A" prefix. Formulas that failed to
		// resolve are left out, and the order follows HashMap iteration.
		Map<String, String> cacheCalculates = depend2Independent(map);
		List<Tuple2<String,List<T>>> list = new ArrayList<>(cacheCalculates.size());
		for (Entry<String, String> entry : cacheCalculates.entrySet()) {
				list.add(new Tuple2<>(entry.getKey(),calculate(entry.getValue())));
		}
		return list;
	}

	/**
	 * 依赖值 转换成 独立值。解决计算公式复杂化、公式依赖导致计算时间过长的问题。公式依赖超过自身。
	 * 记录计算公式的计算中间值。包括被依赖的计算公式和计算公式集合中的公式值。注意中间值类型为转换为独立值后的计算公式。
	 * @param map 画面传过来的计算公式
	 * @return 转换为独立值的 计算公式集合
	 * */
	public Map<String, String> depend2Independent(Map<String, String> map) {
		// 原始公式编号关联公式
		numberCalcformulars = calculateMapKeySetA(map);
		// 经过解析后得到的合法公式。
		legitimateCalcformulars = new HashMap<>((int)(map.size()/0.75F)+1);
		// Clears the numbers visited in an earlier run so they are not mistaken for circular
		// references.
		hasParsedNumber.clear();
		// 解析出公式的合法性
		for (Entry<String, String> entry : numberCalcformulars.entrySet()) {
			String number = entry.getKey();
			try {
				// A formula that was already inlined as a dependency of an earlier one is taken
				// from legitimateCalcformulars without being parsed again.
				String calcformular = parseCalcformular(number);
				legitimateCalcformulars.put(number, calcformular);
			}catch (KDBizException kdBizException) {
				// A circular or undefined reference drops only this formula; the loop goes on with
				// the others.
				logger.error(kdBizException.getMessage());
			}
		}
		// Removes the "A" prefix again before the map is returned.
		return calculateMapKeyRemoveA(legitimateCalcformulars);
	}

	/**
	 * 对计算公式的key+“A”
	 * */
	private Map<String, String> calculateMapKeySetA(Map<String, String> map) {
		// For example, key "f1" becomes "Af1".
		return mapKeyOpera(map,k -> "A" + k);
	}

	/**
	 * 对计算公式的key裁剪，去除 “A”
	 * */
	private Map<String, String> calculateMapKeyRemoveA(Map<String, String> map) {
		// Drops only the first character, which is the "A" added by calculateMapKeySetA.
		return mapKeyOpera(map,k -> k.substring(1));
	}

	/**
	 * If two keys map to the same new key, the entry that comes later in iteration wins.
	 */
	private Map<String, String> mapKeyOpera(Map<String, String> map, Function<String,String> function){
		Map<String, String> cacheMap = new HashMap<>((int)(map.size()/0.75F)+1);
		for (Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			String apply = function.apply(key);
			cacheMap.put(apply, value);
		}
		return cacheMap;
	}

	/**
	 * 解析公式。公式不合法时抛出异常
	 * @return 返回合法的计算公式
	 * */
	private String parseCalcformular(String number) {
		// Marks the number as visited before descending into it, so a reference back to it from
		// its own dependencies is detected as circular.
		hasParsedNumber.add(number);
		String calcformulars = numberCalcformulars.get(number);
		String numberFormula = legitimateCalcformulars.get(number);
		return numberFormula != null ? numberFormula : parseElement(calcformulars);
	}

	/**
	 * 解析公式中的元素，捕获公式元素。
	 * @return 依赖值 转换成 独立值。就值公式中的元素都是合法。
	 * */
	private String parseElement(String calcformular) {
		// Resolves each bracketed element in this order: formula already resolved, variable
		// present in dataCache, formula not yet resolved (resolved recursively), and finally a
		// value from ifNullFunction. Example: with variable x, f1="[x]*2" and f2="[f1]+1", f2
		// becomes "([x]*2)+1". Only the last data set's map is checked for variables, and a
		// variable whose value there is null counts as missing.
		Matcher m = ELEMENT_PATTERN.matcher(calcformular);
		while (m.find()) {
			boolean isNeedParentheses = true;
			// 需要被替换的字符串。捕获的元素包括在中括号中。
			String needToReplaceStr = m.group(0);
			// 捕获的元素。
			String calcformularElement = m.group(1);
			String number = "A" + calcformularElement.trim();
			String numberCalcformular = "";
			String numberFormula = legitimateCalcformulars.get(number);
			if (numberFormula != null) {
				// 已经解析完成的公式
				numberCalcformular = numberFormula;
			} else if (dataCache != null && dataCache.get(number)!=null) {
				// 本来就是公式变量
				numberCalcformular = "[" + number.substring(1) + "]";
				// Variables keep their brackets and need no parentheses because each is a single
				// operand.
				isNeedParentheses = false;
			} else if (numberCalcformulars.get(number) != null) {
				// 待解析公式。计算公式中的依赖的元素同样转换为独立化元素。
				if (hasParsedNumber.contains(number)) {
					// 循环依赖
					throw new KDBizException("unresolved number : " + number);
				}
				// The resolved dependency is cached, so later references reuse it without parsing
				// it again.
				numberCalcformular = parseCalcformular(number);
				legitimateCalcformulars.put(number, numberCalcformular);
			} else {
				// 无缓存或未注册取值事件时直接抛异常
				if(dataCache == null || ifNullFunction == null){
					// Without a data cache or a value supplier, an unknown element aborts this
					// formula.
					throw new KDBizException("the "+number+" is not defined");
				}
				// 注入属性，添加到缓存列表中
				T value = ifNullFunction.apply(number);
				// The supplied value goes into dataCache and into every data set, so later
				// formulas and calculate see the same value in every set.
				dataCache.put(number, value);
				for (Map<String, T> dataCacheList : dataCacheLists) {
					if(dataCacheList != null) {
						dataCacheList.put(number, value);
					}
				}
				isNeedParentheses = false;
				// 本来就是公式变量
				numberCalcformular = "[" + number.substring(1) + "]";
			}
			// 需要加括号的情况:1> 公式元素是公式编号;2> 无论是公式编号还是变量编号，只要目标中包括运算符均应加上括号
			if (isNeedParentheses){
				// Wraps inlined formulas to keep operator precedence; for example, f="[a]+[b]"
				// used in "[f]*2" gives "([a]+[b])*2".
				numberCalcformular = "(" + numberCalcformular + ")";
			}
			// replace substitutes every copy of the same bracketed text, so later matches of that
			// element find nothing left to replace.
			calcformular = calcformular.replace(needToReplaceStr, numberCalcformular);
		}
		return calcformular;
	}

	/**
	 * 对计算公式单纯的进行格式化，即对能够识别的公式增加一个[]
	 *
	 * @param formula 原公式
	 * @param formatFunctiion 格式化方法
	 * @return 格式化后的公式
	 */
	public static String format(String formula,Function<String,String> formatFunctiion){
		// Splits on operators, parentheses and whitespace to find the operands, then walks the
		// formula from left to right. Each operand is wrapped by formatFunctiion, and everything
		// up to and including the wrapped operand is moved to the result so it cannot match again.
		// Example: "a+b*a" gives "[a]+[b]*[a]". Operands are passed to replaceFirst as regular
		// expressions.
		StringBuilder newCaculation = new StringBuilder();
		String[] split = formula.trim().split("[+\\-\\*/\\(\\)\\s]+");
		// 只记录新公式，当重复时，取第一个重复的公式后的部分
		for (int i = 0; i < split.length; i++) {
			String forulaItem = split[i];
			// A formula that starts with an operator or parenthesis yields an empty first token,
			// which is skipped.
			if("".equals(forulaItem)){
				continue;
			}
			String newNumber = formatFunctiion.apply(forulaItem);
			String afterReplace = formula.replaceFirst(forulaItem, newNumber);
			int index = afterReplace.indexOf(newNumber) + newNumber.length();
			newCaculation.append(afterReplace.substring(0,index));
			formula = afterReplace.substring(index);
		}
		// Appends whatever follows the last operand, such as a closing parenthesis.
		if(formula.length()>0){
			newCaculation.append(formula);
		}
		return newCaculation.toString();
	}

	/**
	 * Numbers are wrapped as well: "x*(y+1)" gives "[x]*([y]+[1])".
	 */
	public static String format (String formula){
		return format(formula,forulaItem-> "[" + forulaItem + "]");
	}

	/**
	 * 对公式中的关键词进行格式化
	 */
	public static String formulaItemFormat(String item) {
		return formulaItemFormat(item, false);
	}

	/**
	 * 对公式中的关键词进行格式化
	 *
	 * @param isEscape 是否转义
	 */
	public static String formulaItemFormat(String item, boolean isEscape) {
		// Replaces each symbol with a digit or letter followed by "_". Underscores are doubled
		// first so they cannot be confused with an encoded symbol; for example, "a-b.c" gives
		// "a_bG_c". With isEscape, minus, slash, star, parentheses, plus and whitespace are
		// encoded only when preceded by a backslash, which is consumed along with them. Any
		// backslash still present near the end becomes "R_".
		String escape = "";
		String escape1 = "";
		if (isEscape) {
			escape = "\\\\(?<=\\\\)";
			escape1 = "(?=(?:3_|8_|9_|0_|B_|S_)(?!_))";
		}
		String str = item.replaceAll("_", "__").replaceAll(escape + "-", "_")
				.replaceAll("!", "1_").replaceAll("@", "2_").replaceAll(escape + "/", "3_")
				.replaceAll("\\$", "4_").replaceAll("%", "5_").replaceAll("\\^", "6_")
				.replaceAll("&", "7_").replaceAll(escape + "\\*", "8_").replaceAll(escape + "\\(", "9_")
				.replaceAll(escape + "\\)", "0_").replaceAll("=", "A_").replaceAll(escape + "\\+", "B_")
				.replaceAll("\\{", "C_").replaceAll("}", "D_").replaceAll("\\[", "E_").replaceAll("]", "F_")
				.replaceAll("\\.", "G_").replaceAll(";", "H_").replaceAll("\\\"", "I_").replaceAll("<", "J_")
				.replaceAll(">", "K_").replaceAll("\\?", "L_").replaceAll(",", "M_").replaceAll("'", "N_")
				.replaceAll("~", "O_").replaceAll("`", "P_").replaceAll(":", "Q_").replaceAll(escape + "\\s", "S_")
				.replaceAll("\\|", "T_").replaceAll("\\\\\\\\" + escape1, isEscape ? "R_" : "\\\\\\\\")
				.replaceAll("\\\\", "R_").replaceAll("#", "U_");
		return str;
	}

	/**
	 * 注册公式中找不到值的处理事件
	 */
	public void setIfNullFunction(Function<String, T> ifNullFunction) {
		// Set this before depend2Independent so unknown elements can be filled in; the function
		// receives the "A"-prefixed number.
		this.ifNullFunction = ifNullFunction;
	}
}
