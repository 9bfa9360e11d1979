/*
 * Handler for analysis dimensions (pa_dimension) under the key "dimension:". It selects dimensions
 * whose system equals the handler's primary key value and maps their system field to a system
 * handler. Both validDynamic overrides only delegate to the inherited versions.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

/**
 * 分析维度
 */
public class DynamicExDimension extends DynamicExImport {
	public DynamicExDimension() {
		super();
	}

	public DynamicExDimension(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "dimension:";
	}

	@Override
	public String getTip() {
		return "维度";
	}

	@Override
	public String getEntityName() {
		return "pa_dimension";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("system", "=", getPkvalue());
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		// The mapped handler is created without maps or a primary key value.
		ref.put("system", new DynamicExSystem());
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		return super.validDynamic(importDyn);
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
		return super.validDynamic(importDyn, newDynamic);
	}
}
