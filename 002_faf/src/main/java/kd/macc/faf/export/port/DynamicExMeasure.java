/*
 * Handler for analysis measures (pa_measure) under "measure:". It selects those whose system
 * equals the handler's primary key value, ordered by measuretype ascending, and maps system,
 * measure and dimension fields to handlers.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

/**
 * 分析度量
 */
public class DynamicExMeasure extends DynamicExImport {
	public DynamicExMeasure() {
		super();
	}

	public DynamicExMeasure(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "measure:";
	}

	@Override
	public String getTip() {
		return "度量";
	}

	@Override
	public String getEntityName() {
		return "pa_measure";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("system", "=", getPkvalue());
	}

	@Override
	public String orderBy() {
		return "measuretype asc";
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("system", new DynamicExSystem());
		// Unlike the other two entries, this one maps the current instance itself rather than a
		// new handler.
		ref.put("measure", this);//度量引用自身
		ref.put("dimension", new DynamicExDimension());
	}
}
