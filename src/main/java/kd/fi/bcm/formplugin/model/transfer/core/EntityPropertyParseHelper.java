/*
 * Reads entity metadata from the platform cache and turns it into property-name lists for export.
 * These lists are used directly or joined into comma-separated select strings, and entry
 * properties get an "entry." prefix. The same cache also supplies a map of complex properties
 * keyed by their reference-id property. It also answers whether an entity, or an entity plus
 * entry, exists. Every method is static and keeps no state.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 解析或者处理实体动态属性的工具类
 */
public class EntityPropertyParseHelper {
    private EntityPropertyParseHelper() {
    }

    /**
     * Keeps simple properties and multi-select base-data properties that are not marked
     * DB-ignored. It sorts them by ordinal so the column order stays stable from one call to the
     * next.
     */
    public static List<String> listExportProps(DynamicObjectType dynamicObjectType) {
        return dynamicObjectType.getProperties()
                .stream()
                // 基础属性或多选基础资料属性，且非数据层忽略
                .filter(x -> (x instanceof ISimpleProperty || x instanceof MulBasedataProp)
                        && !x.isDbIgnore())
                // 根据 ordinal 升序排序
                .sorted(Comparator.comparingInt(IDataEntityProperty::getOrdinal))
                .map(IMetadata::getName)
                .collect(Collectors.toList());
    }

    /**
     * 可用于select的非数据层忽略的属性列表
     *
     * @param entityName 实体名
     * @return 属性名集合
     */
    public static List<String> listExportProps(String entityName) {
        return listExportProps(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 用于select的参数
     *
     * @param entityName 实体名
     * @return 逗号分隔的属性名
     */
    public static String buildExportedPropsForSelect(String entityName) {
        // Joins names with commas and no spaces, for example "id,number,name".
        return String.join(",", listExportProps(entityName));
    }

    /**
     * Both names are required. A missing entry raises a localized business error that names both
     * the main entity and the entry.
     */
    public static List<String> listEntryExportProps(String mainEntityName, String entryName) {
        boolean expression = StringUtils.isNotEmpty(mainEntityName) && StringUtils.isNotEmpty(entryName);
        if (!expression) {
            throw new IllegalArgumentException();
        }
        EntityType entryEntityType = EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);

        if (Objects.isNull(entryEntityType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("未在实体“%1$s”中找到分录“%2$s”。", "EntityPropertyParseHelper_0", "fi-bcm-formplugin", new Object[0]), mainEntityName, entryName));
        }
        return listExportProps(entryEntityType);
    }

    public static String buildEntryExportedPropsForSelect(String mainEntityName, String entryName) {
        // Each name is prefixed with the entry, for example entry "entryentity" with property
        // "seq" becomes "entryentity.seq", which is the form a select on the main entity needs.
        return listEntryExportProps(mainEntityName, entryName)
                .stream()
                .map(x -> String.format("%s.%s", entryName, x))
                .collect(Collectors.joining(","));
    }

    /**
     * Keyed by each complex property's reference-id property name. Collectors.toMap throws
     * IllegalStateException if two properties share that name.
     */
    public static Map<String, IDataEntityProperty> getReferComplexPropMap(DynamicObjectType dynamicObjectType) {
        return dynamicObjectType.getProperties()
                .stream()
                .filter(IComplexProperty.class::isInstance)
                .collect(Collectors.toMap(x -> ((IComplexProperty) x).getRefIdPropName(), x -> x));
    }

    /**
     * Existence means the metadata lookup did not throw. Any exception counts as "not found".
     */
    public static boolean isExist(String entityName) {
        try {
            EntityMetadataCache.getDataEntityType(entityName);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    public static boolean isExist(EntityName entityName) {
        if (!isExist(entityName.getMainEntityName())) {
            return false;
        }
        // An entry name is only checked when one is set. It must be a key among the main entity's
        // entities.
        if (StringUtils.isNotEmpty(entityName.getEntryName())
                && !EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().containsKey(entityName.getEntryName())) {
            return false;
        }
        return true;
    }
}
