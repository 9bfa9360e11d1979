/*
 * Handler for mapping relationships (pa_mappingrelationship) under "mappingrelationship:". It
 * selects those whose anasystem equals the handler's primary key value, leaves out the entryentity
 * property, and maps the system and both dimension fields to handlers.
 */
package kd.macc.faf.export.port;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExMappingShip extends DynamicExImport {
	public DynamicExMappingShip() {
		super();
	}

	public DynamicExMappingShip(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "mappingrelationship:";
	}

	@Override
	public String getTip() {
		return "映射关系";
	}

	@Override
	public String getEntityName() {
		return "pa_mappingrelationship";
	}

	@Override
	protected void fillExcludeProperties(Set<String> excludeSet) {
		excludeSet.add("entryentity");
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("anasystem", "=", getPkvalue());
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("anasystem", new DynamicExSystem());
		// The source and target dimension fields each get their own dimension handler instance.
		ref.put("sourcedim", new DynamicExDimension());
		ref.put("targetdim", new DynamicExDimension());
	}
}
