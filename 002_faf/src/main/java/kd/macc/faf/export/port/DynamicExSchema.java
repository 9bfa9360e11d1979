/*
 * Handler for data-fetch schemas (pa_syncdataschema) under "schema:". It selects those whose model
 * equals the handler's primary key value and maps six reference fields to their handlers.
 */
package kd.macc.faf.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicExImport;

public class DynamicExSchema extends DynamicExImport {
	public DynamicExSchema() {
		super();
	}

	public DynamicExSchema(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "schema:";
	}

	@Override
	public String getTip() {
		return "取数方案";
	}

	@Override
	public String getEntityName() {
		return "pa_syncdataschema";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("model", "=", getPkvalue());
	}



	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		// A schema's model field maps to the system handler; analysismodel is the field that maps
		// to the model handler.
		ref.put("model", new DynamicExSystem());
		ref.put("analysismodel", new DynamicExModel());
		ref.put("dimension", new DynamicExDimension());
		ref.put("measure", new DynamicExMeasure());
		ref.put("mappingrelationship", new DynamicExMappingShip());
		ref.put("datasource", new DynamicExDatasource());
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		// An imported schema is kept only when its data source number is a key in the map stored
		// under "datasource:"; for example, number DS01 is kept only if DS01 is present. Otherwise
		// null is returned, and the inherited validation is never called.
		DynamicObject val = importDyn.getDynamicObject("datasource");
		DynamicExImport ref = getRef().get("datasource");
		if (val != null && ref != null) {
			Map<Object, DynamicObject> objectMap = dynaMaps.get(ref.getKey());
			boolean containsKey = objectMap.containsKey(val.getString("number"));
			if (containsKey) {
				return importDyn;
			}
		}
		return null;
	}
}
