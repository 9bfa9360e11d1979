/*
 * Imports an analysis system from an uploaded text file. The file is read from the temp file cache
 * as UTF-8 lines, and each line is passed to the handler at the same index in the inherited list.
 */
package kd.macc.faf.export.sys;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.export.DynamicExImport;

import org.apache.commons.io.IOUtils;

public class AnalysisSystemImportParser extends AnalysisSystemExImportProcessor {
	private static final Log logger = LogFactory.getLog(AnalysisSystemImportParser.class);

	public AnalysisSystemImportParser(String url) {
		// Handlers receive a newly generated global id as their key, not an id read from the file.
		super(DB.genGlobalLongId());
		List<String> strings = parseTemplateFile(url);
		logger.info(String.valueOf(strings));
		validImportText(strings);
		for (int i = 0; i < exImportList.size(); i++) {
			// Surplus lines are ignored, and handlers past the last line get no importString call.
			if (strings.size() > i) {
				DynamicExImport exImport = exImportList.get(i);
				exImport.importString(strings.get(i));
			}
		}
	}

	private void validImportText(List<String> texts) {
	}

	@SuppressWarnings("all")
	private List<String> parseTemplateFile(String url) {
		InputStream in = null;
		try {
			// 从临时文件缓存中读取文件流
			TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			in = tempFileCache.getInputStream(url);
			return IOUtils.readLines(in, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any read failure is logged and replaced by a KDBizException asking the user to
			// choose the file again; closeQuietly runs even when the stream was never opened.
			logger.info("parseTemplateFile erro", e);
			throw new KDBizException("解析文件发生错误,请重新选择");
		} finally {
			IOUtils.closeQuietly(in);
		}

	}

}
