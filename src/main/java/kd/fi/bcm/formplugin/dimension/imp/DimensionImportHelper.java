/*
 * Holds entity-number constants for import sources and builds three sorted sets of BaseDataSource
 * from every DefinedImpSourceEnum value once, at class load. The values staff and accountbank go
 * to the extension set, every other value goes to the default set, and the combined set receives
 * both. Lookups by entity number or by index scan the combined set and return the first match, or
 * null when none matches. The getters hand out the shared static sets themselves.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.TreeSet;

import kd.fi.bcm.common.enums.DefinedImpSourceEnum;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

public class DimensionImportHelper {

    /**
     * 管控维度
     */
    public static final String ASSISTANT_DATA = "bos_assistantdata_detail";

    /**
     * 客户
     */
    public static final String BD_CUSTOMER = "bd_customer";

    /**
     * 供应商
     */
    public static final String BD_SUPPLIER = "bd_supplier";

    /**
     * 物料
     */
    public static final String BD_MATERIAL = "bd_material";

    /**
     * 业务往来单位
     */
    public static final String BD_BIZ_PARTNER = "bd_bizpartner";

    /**
     * 币种基础资料
     */
    public static final String BD_CURRENCY = "bd_currency";

    /**
     * 组织机构
     */
    public static final String BOS_ORG = "bos_org";

    /**
     * 会计科目
     */
    public static final String BD_ACCOUNT_VIEW = "bd_accountview";


    /**
     * 需要根据组织来进行过滤的基础资料
     */
    public static Set<String> ORG_FILTER = Sets.newHashSet(BD_MATERIAL, BD_CUSTOMER, BD_SUPPLIER);

    /**
     * 应用集成相关的基础数据
     */
    public static final Set<String> IC_SOURCE = Sets.newHashSet(BD_CUSTOMER, BD_SUPPLIER,
            BD_BIZ_PARTNER);

    /**
     * TreeSet orders elements by BaseDataSource's comparison and keeps only one of any two that
     * compare equal, so the set sizes depend on that comparison.
     */
    private static final Set<BaseDataSource> sourceList = new TreeSet<>();
    private static final Set<BaseDataSource> defaultSourceList = new TreeSet<>();
    private static final Set<BaseDataSource> extSourceList = new TreeSet<>();

    static {
        for (DefinedImpSourceEnum t : DefinedImpSourceEnum.values()) {
            if (DefinedImpSourceEnum.staff != t && DefinedImpSourceEnum.accountbank != t) {
                defaultSourceList
                        .add(new BaseDataSource(t.getIndex(), t.getName(), t.getEntityNum(), t.getGroupEntityNum()));
            } else {
                extSourceList
                        .add(new BaseDataSource(t.getIndex(), t.getName(), t.getEntityNum(), t.getGroupEntityNum()));
            }
        }
        sourceList.addAll(defaultSourceList);
        sourceList.addAll(extSourceList);
    }

    public static Set<BaseDataSource> getAllBaseDataSource () {
        return sourceList;
    }

    public static Set<BaseDataSource> getDefaultSource () {
        return defaultSourceList;
    }

    public static Set<BaseDataSource> getExtSource () {
        return extSourceList;
    }


    /**
     * Returns the index of the first source with this entity number, or null when no source
     * matches.
     */
    public static String getIndex (String entityNum) {
        BaseDataSource baseDataSource = getAllBaseDataSource().stream()
                .filter(f -> f.getEntityNum().equals(entityNum)).findFirst()
                .orElse(null);
        if (baseDataSource != null) {
            return baseDataSource.getIndex();
        }
        return null;
    }

    /**
     * Matches on index with equals, so a null index finds nothing and returns null.
     */
    public static BaseDataSource getSourceByIndex (String index) {
        BaseDataSource baseDataSource = getAllBaseDataSource().stream()
                .filter(f -> f.getIndex().equals(index)).findFirst()
                .orElse(null);
        if (baseDataSource != null) {
            return baseDataSource;
        }
        return null;
    }

    /**
     * True only for material, customer and supplier, the sources that need an organisation filter.
     */
    public static boolean isOrgFilter (String source) {
        return ORG_FILTER.contains(source);
    }

    public static boolean isAssistantData (String source) {
        return ASSISTANT_DATA.equals(source);
    }

}
