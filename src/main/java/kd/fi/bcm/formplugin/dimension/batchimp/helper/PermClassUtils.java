/*
 * Attaches a model's permission class to an imported entity record. The permission class is looked
 * up by number in BatchImportReadOnlyCache. The entity's existing permission-class link is reused
 * if found, otherwise a new bcm_permclass_entity object is built. The returned object is not saved
 * here; the caller must persist it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermClassUtils {

	/**
	 * Excel导入添加权限类
	 * 
	 * @param entityName
	 * @param entityId
	 * @param modelId
	 * @param number
	 */
	public static DynamicObject addPermClassForExcelInput(String entityName, Long entityId, Object modelId, String number) {
		// 检查是否存在该权限类
		DynamicObject modelNumberClassEntity=null;
		// For bcm_structofextend the number arrives as JSON text, so its "number" key is pulled
		// out first; both branches then look up the class the same way, and modelId must be a Long
		// for the cast.
		if("bcm_structofextend".equals(entityName)) {
			number=SilentJSONUtils.cast(number, LinkedHashMap.class).get("number").toString();
            modelNumberClassEntity = BatchImportReadOnlyCache.getPermClass(number, (Long) modelId);
        }else {
        	modelNumberClassEntity = BatchImportReadOnlyCache.getPermClass(number, (Long) modelId);
        }
		if (modelNumberClassEntity != null) {
			// 查找该对象是否已经有权限类
			DynamicObject alreadyPermClass = BatchImportReadOnlyCache.getPermissionClassEntity(entityName,modelId,entityId);
			// An existing link only has its permclass replaced, keeping its entity name, model and
			// id as they were.
			if (alreadyPermClass != null) {
				alreadyPermClass.set("permclass", modelNumberClassEntity);
				return alreadyPermClass;
			} else {
				DynamicObject newPermClass = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
				newPermClass.set("entityname", entityName);
				newPermClass.set("permclass", modelNumberClassEntity);
				newPermClass.set("model", modelId);
				newPermClass.set("entityid", entityId);
				return newPermClass;
			}
		}
		// Null means the model has no permission class with that number, so nothing is attached.
		return null;
	}

}
