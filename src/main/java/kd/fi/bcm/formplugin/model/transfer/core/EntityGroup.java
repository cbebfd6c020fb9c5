/*
 * Keeps a static two-way map of replaceable entity pairs and answers whether a given name is one
 * of the replaceable ones. The static block registers each pair only when its first entity exists
 * in metadata. It then snapshots the registered values into the immutable BLOCK_LIST.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class EntityGroup {

    // 主从实体替换表
    public static final BiMap<String, String> ENTITY_REPLACER_LIST = HashBiMap.create();

    // 在替换表填充之后初始化
    protected static final Set<String> BLOCK_LIST;

    static {
        if (EntityPropertyParseHelper.isExist("bcm_adjustcatalog")) {
            // HashBiMap rejects a value already mapped to another key, so each replacement target
            // can appear only once in this map.
            ENTITY_REPLACER_LIST.put("bcm_adjustcatalog", "bcm_templatecatalog");
        }

        if (EntityPropertyParseHelper.isExist("bcm_adjustbiztypeconfig")) {
            ENTITY_REPLACER_LIST.put("bcm_adjustbiztypeconfig", "bcm_checkledgersetting");
        }

        if (EntityPropertyParseHelper.isExist("bcm_adjustbalanceset")) {
            ENTITY_REPLACER_LIST.put("bcm_adjustbalanceset", "bcm_configsetting");
        }

        if (EntityPropertyParseHelper.isExist("bcm_invelimtemplate")) {
            ENTITY_REPLACER_LIST.put("bcm_invelimtemplate", "bcm_invelimtemplatebase");
        }

        // The copy is taken once, so later additions to the public map do not reach BLOCK_LIST.
        BLOCK_LIST = ImmutableSet.copyOf(ENTITY_REPLACER_LIST.values());
    }


    // ---------------------------------------------------------------------------------------------------------------

    /**
     * 获取实体的替换名称
     * @param entityName 实体名称
     * @return 实体替换名称，若没有替换，则是entityName本身
     */
    public static String getEntityReplacer(String entityName) {

        // Looks up by slave name and returns the master name. A name that is not a slave comes
        // back unchanged.
        return ENTITY_REPLACER_LIST.getOrDefault(entityName, entityName);
    }

    /**
     * 判断实体是否能够被替换
     * @param entityName 实体名称
     * @return boolean
     */
    public static boolean isSalveEntity(String entityName) {
        String replacer = getEntityReplacer(entityName);
        // True only for names registered as keys: bcm_adjustcatalog gives true when registered,
        // while bcm_templatecatalog comes back unchanged and gives false.
        return !entityName.equals(replacer);
    }
}
