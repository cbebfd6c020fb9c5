// Stand-in for the host platform: a plug-in of the import of a form's data.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public interface IImportPlugin {
    default void init(Map<String, Object> importParams) {
    }

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    /** Imports one row; the ids it saved. The default imports nothing: plug-ins do the saving. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return new ArrayList<>();
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }

    default boolean deleteRepeatData(Map<String, Object> data) {
        return false;
    }

    default BillEntityType getImportMainEntityType(String billFormId) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(billFormId);
        return t instanceof BillEntityType ? (BillEntityType) t : null;
    }

    default BillEntityType getImportMainEntityType(String billFormId, DynamicObject templateData) {
        return getImportMainEntityType(billFormId);
    }
}
