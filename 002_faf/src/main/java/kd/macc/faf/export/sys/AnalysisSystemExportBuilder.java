/*
 * Exports one analysis system as text. The constructor reads the system's number and name to form
 * a file name. build then asks every inherited handler for its exported string and joins the
 * non-empty ones in list order, each followed by CRLF.
 */
package kd.macc.faf.export.sys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.export.DynamicExImportProcessor;
import kd.macc.faf.export.IDataExImport;

@SuppressWarnings("unchecked")
public class AnalysisSystemExportBuilder extends AnalysisSystemExImportProcessor {
	private static final Log logger = LogFactory.getLog(DynamicExImportProcessor.class);

	private final StringBuilder sb;
	private final String filename;

	public AnalysisSystemExportBuilder(Object pkValue) {
		super(pkValue);
		DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_anasystemsetting",
				"number,name");
		// E.g. number "S01" and name "Sales" give "S01-Sales", and getExportFileName then yields
		// "export_sys-S01-Sales.dts".
		this.filename = system.getString("number") + "-" + system.getString("name");
		this.sb = new StringBuilder();
	}

	public String build() {
		for (IDataExImport exImport : exImportList) {
			try {
				String toBase64 = exImport.exportToString();
				if (StringUtils.isNotEmpty(toBase64)) {
					sb.append(toBase64).append("\r\n");
				}
			} catch (Exception ex) {
				logger.error("export erro", ex);
				// The first failing handler stops the export; the cause is logged and its message
				// is carried in a KDBizException.
				throw new KDBizException(String.format("导出体系发生错误%s", ex.getMessage()));
			}
		}
		String toString = sb.toString();
		return toString;
	}

	public String getExportFileName() {
		return "export_sys-" + filename + ".dts";
	}

}
