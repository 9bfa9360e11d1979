/*
 * Handler for analysis models (pa_analysismodel) under "model:". It selects those whose
 * analysis_system equals the handler's primary key value and maps system, measure and dimension
 * fields to handlers.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExModel extends DynamicExImport {
	public DynamicExModel() {
		super();
	}

	public DynamicExModel(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "model:";
	}

	@Override
	public String getTip() {
		return "分析模型";
	}

	@Override
	public String getEntityName() {
		return "pa_analysismodel";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("analysis_system", "=", getPkvalue());
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("analysis_system", new DynamicExSystem());
		ref.put("measure", new DynamicExMeasure());
		ref.put("dimension", new DynamicExDimension());
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		// Before the inherited checks, tablenumber and tablename are cleared and version is set to
		// a single space, so none of those source values is kept.
		importDyn.set("tablenumber","");
		importDyn.set("tablename","");
		importDyn.set("version"," ");
		return super.validDynamic(importDyn);
	}

	@Override
	public void afterExcueteSave(boolean success, DynamicObject value) {
	}
}
