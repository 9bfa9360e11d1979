/*
 * Supplies the ordered list of eleven export/import handlers for one analysis system. Each handler
 * is built with the inherited dynMaps and pkvalue, so all of them share one map and one key.
 * Subclasses then run the handlers in this order, either to write text or to read it back.
 */
package kd.macc.faf.export.sys;

import java.util.List;

import kd.macc.faf.export.DynamicExImport;
import kd.macc.faf.export.DynamicExImportProcessor;
import kd.macc.faf.export.port.DynamicExDatasource;
import kd.macc.faf.export.port.DynamicExDimension;
import kd.macc.faf.export.port.DynamicExMappingShip;
import kd.macc.faf.export.port.DynamicExMeasure;
import kd.macc.faf.export.port.DynamicExModel;
import kd.macc.faf.export.port.DynamicExSchema;
import kd.macc.faf.export.port.DynamicExSystem;
import kd.macc.faf.export.port.DynamicExmappingBCMdimension;
import kd.macc.faf.export.port.DynamicExmappingBCMmeasure;
import kd.macc.faf.export.port.DynamicExmappingEPMdimension;
import kd.macc.faf.export.port.DynamicExmappingEPMmeasure;

@SuppressWarnings("unchecked")
public class AnalysisSystemExImportProcessor extends DynamicExImportProcessor {

	public AnalysisSystemExImportProcessor(Object pkvalue) {
		super(pkvalue);
	}

	@Override
	protected void setExImportList(List<DynamicExImport> list) {
		// A handler's position here is the position of its data in an export file, because the
		// import parser hands line i to handler i. Reordering or inserting entries changes which
		// line each handler reads.
		list.add(new DynamicExDatasource(dynMaps, pkvalue));
		list.add(new DynamicExSystem(dynMaps, pkvalue));
		list.add(new DynamicExDimension(dynMaps, pkvalue));
		list.add(new DynamicExMeasure(dynMaps, pkvalue));
		list.add(new DynamicExMappingShip(dynMaps, pkvalue));
		list.add(new DynamicExModel(dynMaps, pkvalue));
		list.add(new DynamicExSchema(dynMaps, pkvalue));
		list.add(new DynamicExmappingBCMdimension(dynMaps, pkvalue));
		list.add(new DynamicExmappingBCMmeasure(dynMaps, pkvalue));
		list.add(new DynamicExmappingEPMdimension(dynMaps, pkvalue));
		list.add(new DynamicExmappingEPMmeasure(dynMaps, pkvalue));

	}
}
