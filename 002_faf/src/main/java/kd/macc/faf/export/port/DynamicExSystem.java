/*
 * Handler for analysis system settings (pa_anasystemsetting) under "system:". Unlike the other
 * handlers, it selects the record whose own id equals the handler's primary key value. Its
 * getSelect and validDynamic overrides only delegate.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExSystem extends DynamicExImport {
	public DynamicExSystem() {
		super();
	}

	public DynamicExSystem(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "system:";
	}

	@Override
	public String getTip() {
		return "分析体系";
	}

	@Override
	public String getEntityName() {
		return "pa_anasystemsetting";
	}

	@Override
	protected String getSelect() {
		return super.getSelect();
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("id", "=", getPkvalue());
	}


	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		return super.validDynamic(importDyn);
	}
}
