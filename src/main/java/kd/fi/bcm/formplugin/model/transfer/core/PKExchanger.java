/*
 * Records how old primary keys map to new ones during a transfer, both per entity and in one
 * global map, and resolves keys in either direction. putAll fills both maps under a lock. getNewPK
 * sends a dependent ("salve") entity to its replacer entity before it looks the key up. When the
 * system property "fi.bcm.modeltransfer.enablepkvalidate" is true, a missing mapping for an entity
 * outside the whitelist raises an error.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 处理主键交换和映射
 */
public class PKExchanger {
    private static final Log LOG = LogFactory.getLog(PKExchanger.class);
    /**
     * 主键校验时忽略的白名单实体
     */
    private static final Set<EntityName> whiteEntityNames = new HashSet<>(Arrays.asList(
            new EntityName("bcm_entitymember")
            , new EntityName("bcm_accountmember")
            , new EntityName("bcm_scenemember")
            , new EntityName("bcm_fymember")
            , new EntityName("bcm_periodmember")
            , new EntityName("bcm_processmember")
            , new EntityName("bcm_currencymember")
            , new EntityName("bcm_audittrialmember")
            , new EntityName("bcm_changetypemember")
            , new EntityName("bcm_intercompanymember")
            , new EntityName("bcm_rulemember")
            , new EntityName("bcm_eb_versionmember")
            , new EntityName("bcm_datasortmember")
            , new EntityName("bcm_rulemembertree")
            , new EntityName("bcm_userdefinedmember")
            , new EntityName("bcm_audittrialmember")
    ));
    /**
     * whether to force PK-Exchanger validate
     */
    private boolean isForcePKExchangerValidate =
            Boolean.parseBoolean(System.getProperty("fi.bcm.modeltransfer.enablepkvalidate", "false"));


    /**
     * Guava BiMaps require unique values as well as unique keys. Putting a new key that is already
     * mapped from a different old key throws IllegalArgumentException.
     */
    private Map<EntityName, BiMap<String, String>> entityPkMap = new HashMap<>(128);
    /**
     * 全局pk 对应关系
     */
    private BiMap<String, String> globalPKMap = HashBiMap.create();

    public void putAll(EntityName entityName, Map<String, String> oldNewPkMap) {
        // Both maps are updated inside one lock, so a concurrent putAll cannot interleave between
        // the two updates.
        synchronized (this) {
            entityPkMap.computeIfAbsent(entityName, k -> HashBiMap.create())
                    .putAll(oldNewPkMap);
            globalPKMap.putAll(oldNewPkMap);
        }
    }

    /**
     * 获取指定实体记录的新主键
     *
     * @param sourceRecordLocator 来源记录定位信息
     * @param entityRestricted    限定实体，缺省为全局范围
     * @param oldPK               旧主键
     * @param isForceNotNull      是否要求非空
     * @return 新主键
     */
    public Object getNewPK(RecordLocator sourceRecordLocator, Optional<EntityName> entityRestricted, String oldPK, boolean isForceNotNull) {
        // An empty key or "0" means "no reference" and is returned as is.
        if (StringUtils.isEmpty(oldPK) || oldPK.equals("0")) {
            return oldPK;
        }
        // Starts as Integer 0. If the restricted entity has no map at all, 0 is returned; if the
        // map lacks the key, null is returned instead.
        Object newPk = 0;
        if (entityRestricted.isPresent()) {
            // 从属实体改用其替代实体查找主键映射
            String mainEntityName = entityRestricted.get().getMainEntityName();
            // A dependent entity's mappings are stored under its replacer. The entry name is kept,
            // so for example "x$e" is looked up as "replacer$e".
            if (EntityGroup.isSalveEntity(mainEntityName)) {
                String replacer = EntityGroup.getEntityReplacer(mainEntityName);
                if (entityRestricted.get().isBillEntry()) {
                    entityRestricted = Optional.of(new EntityName(replacer, entityRestricted.get().getEntryName()));
                } else {
                    entityRestricted = Optional.of(new EntityName(replacer));
                }
            }

            BiMap<String, String> dataMap = entityPkMap.get(entityRestricted.get());
            if (Objects.nonNull(dataMap)) {
                newPk = dataMap.get(oldPK);
            }
        } else {
            newPk = globalPKMap.get(oldPK);
        }
        // Null, an empty string and "0" all count as "no new key".
        boolean isNewPkIneffective = Objects.isNull(newPk) || StringUtils.isEmpty(newPk.toString()) || "0".equals(newPk.toString());
        if (isNewPkIneffective && isForcePKExchangerValidate) {
            // Only an entity-restricted lookup can throw here: a global lookup, or a lookup for a
            // whitelisted entity, just returns the missing value.
            if (entityRestricted.isPresent()
                    && !whiteEntityNames.contains(entityRestricted.get())
            ) {
                throw new IllegalStateException(String.format(
                        ResManager.loadKDString("主键交换逻辑错误，记录 “%1$s ”不存在旧主键“%2$s”对应的新主键。", "PKExchanger_0", "fi-bcm-formplugin", new Object[0]),
                        sourceRecordLocator, oldPK));
            }
        }
        return newPk;
    }

    /**
     * @param entityRestricted 缺省为全局范围
     * @param newPK            新主键
     * @param isForceNotNull   是否要求非空
     * @return 旧主键
     */
    public String getOldPK(Optional<EntityName> entityRestricted, String newPK, boolean isForceNotNull) {
        // Looks up the inverse view of the BiMap. Unlike getNewPK, no replacer substitution
        // happens, so the entity must be the one the pairs were stored under.
        String oldPK = null;
        if (entityRestricted.isPresent()) {
            BiMap<String, String> dataMap = entityPkMap.get(entityRestricted.get());
            if (Objects.nonNull(dataMap)) {
                oldPK = dataMap.inverse().get(newPK);
            }
        } else {
            oldPK = globalPKMap.inverse().get(newPK);
        }
        // The error message shows the Optional itself as the entity.
        if (Objects.isNull(oldPK) && isForceNotNull) {
            throw new IllegalStateException(String.format(
                    ResManager.loadKDString("主键交换逻辑错误，不存在新主键[%1$s] %2$s 对应的旧主键。", "PKExchanger_1", "fi-bcm-formplugin", new Object[0]),
                    entityRestricted, newPK));
        }
        return oldPK;
    }

    /**
     * Returns the live internal map, so changes a caller makes also change later lookups.
     */
    public Map<EntityName, BiMap<String, String>> getEntityPkMap() {
        return entityPkMap;
    }
}
