/*
 * Reads the model id, dimension id and entity name from the current import context, and builds the
 * comma-separated field list used to query members of a dimension entity. The field list starts
 * from every field in the entity's metadata. It then adds sub-entry fields for the account and
 * entity member trees.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

public class PersistentHelper {
    /**
     * 模型ID
     */
    public static long getModelId(){
        return ImportContextHolder.getImportContext().getImportModel().getLong("id");
    }

    /**
     * 维度ID
     */
    public static long getDimensionId(){
        // The import dimension may be absent, and then 0 is returned instead of failing.
        return Optional.ofNullable(ImportContextHolder.getImportContext().getImportDimension()).map(dim-> dim.getLong("id")).orElse(0L);
    }

    /**
     * 维度对应的实体名称
     */
    public static String getEntityName(){
        return ImportContextHolder.getImportContext().getEntityName();
    }



    public static String selectFields(String entityName, ImportOperateType importOperateType){
        // Works on a copy of the metadata field names, so the removal below leaves the cached
        // metadata unchanged. Set order is not fixed, so the joined field order can vary.
        Set<String> fieldsSet = new HashSet<>(EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet());
        // The copyfrom reference is requested as copyfrom.id, so that only its id is selected.
        fieldsSet.removeIf(field -> "copyfrom".equals(field));
        fieldsSet.add("copyfrom.id");
        String fields = String.join(",", fieldsSet);
        switch (entityName) {
            case "bcm_accountmembertree":
                // The account member tree always adds its dm_entry and bizchangerds entries, each
                // with its seq column.
                fields += ",dm_entry,dm_entry.seq" +
                        ",bizchangerds,bizchangerds.seq";
                break;
            case "bcm_entitymembertree":
                // For the entity member tree, the three change-record entries are added only when
                // the import type is not NEW.
                if(ImportOperateType.NEW != importOperateType) {
                    fields += ",bizchangerds,bizchangerds.seq" +
                            ",currencychangerds,currencychangerds.seq" +
                            ",namechangerds,namechangerds.seq";
                }
                break;
            case "bcm_currencymembertree":
                break;
            case "bcm_changetypemembertree":
                break;
            default:
                break;
        }
        return fields;
    }

    public static String selectFields() {
        // Uses the entity name and import type of the current import context.
        return selectFields(getEntityName(),ImportContextHolder.getImportContext().getImportType());
    }

}
