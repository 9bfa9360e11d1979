/*
 * Exports the data sources that a model's sync schemas use and, on import, checks them against
 * this system. loadData reads the datasource ids of pa_syncdataschema rows whose model is the
 * primary key, then maps each data source number to its type and entity joined by "$". parseImport
 * decodes that map, loads the local data sources with the same numbers and throws on the first
 * missing number or differing value. Only when every entry matches are the loaded records passed
 * to putDynamic.
 */
package kd.macc.faf.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExDatasource extends DynamicExImport {
	public DynamicExDatasource() {
		super();
	}

	public DynamicExDatasource(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue, false);
	}

	@Override
	public String getKey() {
		return "datasource:";
	}

	@Override
	public String getTip() {
		return "数据源";
	}

	@Override
	public String getEntityName() {
		return "pa_datasourceconfig";
	}

	@Override
	protected String getSelect() {
		return "id,number,name,datasource_type,entity_number";
	}

	@Override
	public QFilter getQFilter() {
		return null;
	}

	/**
	 * 收集取数方案引用的数据源
	 *
	 * @return 数据源编码 -> datasourcetype$entityname
	 */
	@Override
	public Object loadData() {
		QFilter qFilter = new QFilter("model", "=", getPkvalue());
		List<Object> idList = new ArrayList<>(4);
		try (DataSet ds = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_syncschema",
				"pa_syncdataschema", "datasource", qFilter.toArray(), null, -1)) {
			for (Row row : ds) {
				idList.add(row.get(0));
			}
		}
		Map<String, String> map = new HashMap<>();
		QFilter qfilter = new QFilter("id", "in", idList);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_datasource",
				getEntityName(), getSelectProperties(), qfilter.toArray(), null, -1)) {
			for (Row row : dataSet) {
				// The map is keyed by number, so a repeated number keeps its last row. A null
				// entity becomes empty, so type X with no entity yields "X$".
				map.put(row.getString("number"),
						row.getString("datasource_type")
								+ "$"
								+ (row.getString("entity_number") == null ? "" : row.getString("entity_number")));
			}
		}
		return map;
	}

	/**
	 * 数据源校验
	 * number:datasourcetype$entityname
	 * @param dynbase64
	 */
	@Override
	public void parseImport(String dynbase64) {
		Map<String, String> map = (Map<String, String>) deSerialize(dynbase64);
		Map<String, String> mapCurr = new LinkedHashMap<>(map.size());
		Set<String> numberset = map.keySet();
		// Matching is by number only; ids are not compared.
		QFilter qfilter = new QFilter("number", "in", numberset);
		DynamicObject[] dyns = BusinessDataServiceHelper.load(getEntityName(), getSelectProperties(), qfilter.toArray(), null);
		for (DynamicObject dyna : dyns) {
			String entity_number = dyna.getString("entity_number.number");
			mapCurr.put(dyna.getString("number"), dyna.getString("datasource_type")+
					"$"+(entity_number==null?"":entity_number));
		}
		logger.info("import datasource:"+map);
		logger.info("current sys datasource:"+mapCurr);

		//校验数据是否存在(number),实体编码(datasourcetype$entityname)对应是否正确
		Set<Map.Entry<String, String>> entries = map.entrySet();
		// Only the exported numbers are checked; local data sources absent from the file are not
		// compared.
		for (Map.Entry<String, String> entry : entries) {
			if(!mapCurr.containsKey(entry.getKey())){
				throw new KDBizException(String.format("当前系统中找不到编码为 %1$s 的数据源，请检查数据源配置。", entry.getKey()));
			}
			// For example, an exported "X$" against a local "X$Y" stops the import here.
			if(!StringUtils.equals(entry.getValue(),mapCurr.get(entry.getKey()))){
				throw new KDBizException(String.format("编码为 %1$s 的数据源,字段\"实体类型\"和\"实体\"与原系统不一致，请检查数据源配置。", entry.getKey()));
			}
		}


		// This loop runs after the whole check, so a failed check leaves nothing registered.
		for (DynamicObject dyna : dyns) {
			this.putDynamic(dyna);
		}
	}
}
