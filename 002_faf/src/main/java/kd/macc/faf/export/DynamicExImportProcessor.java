/*
 * Saves imported master data one handler at a time, in the order of exImportList, and deletes what
 * was already saved if a save fails. Handlers put their objects in dynMaps under their own key.
 * executeSave saves each object on its own and stops at the first failed save or exception. It
 * then calls rollback, which deletes the objects of each handler that recorded at least one
 * successful save.
 */
package kd.macc.faf.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @description
 * 按 {@link #exImportList} 的顺序保存导入的主数据，保存失败时回滚已保存的数据
 */
public abstract class DynamicExImportProcessor {
	private static final Log logger = LogFactory.getLog(DynamicExImportProcessor.class);
	/**
	 * Keyed by handler key, each inner map holds that handler's objects to save. Saving follows
	 * the order of exImportList, not the insertion order of this map.
	 */
	protected final Map<String, Map<Object, DynamicObject>> dynMaps = new LinkedHashMap<>();
	/**
	 * @description
	 * 这个必须清单有顺序,有共同关系自己建立
	 * 那个主元素放在后面
	 */
	protected final List<DynamicExImport> exImportList = new ArrayList<>();

	/**
	 * Called once from the base constructor, after pkvalue is set but before any subclass field
	 * initializers run. Implementations must therefore add handlers in save order and must not
	 * rely on their own instance fields.
	 */
	protected abstract void setExImportList(List<DynamicExImport> exImports);

	protected final Object pkvalue;

	public OperationResult  executeSave(){
		for (DynamicExImport exImport : exImportList) {
			try {
				// A handler that is not flagged for import, or that has no map in dynMaps, is
				// skipped.
				if (!exImport.byImport()){
					continue;
				}
				Map<Object, DynamicObject> objectMap = dynMaps.get(exImport.getKey());
				if(objectMap==null){
					continue;
				}
				Collection<DynamicObject> values = objectMap.values();
				for (DynamicObject value : values) {
					OperationResult result = OperationServiceHelper.executeOperate("save", exImport.getEntityName(),
							new DynamicObject[]{value}, OperateOption.create());
					// The OR keeps the flag true once any object of this handler has saved, so
					// rollback still covers this handler even if a later object fails.
					exImport.setImportSuccess(exImport.isImportSuccess() || result.isSuccess());
					if (result.isSuccess()){
						exImport.afterExcueteSave(result.isSuccess(), value);
					}
					if (!result.isSuccess()){
						// Rollback runs first, and the failed result is returned rather than
						// thrown. Its message gets the tip and the object's number appended; for
						// example, tip 维度 and number D01 add "维度D01".
						rollback();
						result.setMessage(result.getMessage()+exImport.getTip()+value.getString("number"));
						return result;
					}
				}
			}catch(Exception ex){
				// Any exception, including one from afterExcueteSave, also rolls back and then
				// surfaces as a KDBizException that names the handler.
				logger.error("import_sys_faf save erro",ex);
				rollback();
				throw new KDBizException(String.format("%1$s:保存数据失败,%2$s",
						exImport.getTip(),ex.getMessage()));
			}
		}
		return new OperationResult();
	}

	protected void rollback(){
		for (DynamicExImport exImport : exImportList) {
			// For each handler that saved at least once, the primary keys of every object in its
			// map are deleted, not only those saved before the failure.
			if (!exImport.byImport() || !exImport.isImportSuccess()){
				continue;
			}
			Map<Object, DynamicObject> objectMap = dynMaps.get(exImport.getKey());
			if(objectMap == null || objectMap.size()<=0){
				continue;
			}
			Object[] objects = objectMap.values().stream().map(DataEntityBase::getPkValue).toArray();
			IDataEntityType dt = EntityMetadataCache.getDataEntityType(exImport.getEntityName());
			DeleteServiceHelper.delete(dt,objects);
		}
	}

	protected final void init(){
		setExImportList(exImportList);
	}
	public DynamicExImportProcessor(Object pkvalue){
		this.pkvalue = pkvalue;
		this.init();
	}
}
