package kd.fi.bcm.business.dimension.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class CslSchemeServiceHelper {

    public static TreeNode addTreeNode(long arg0, boolean arg1, TreeView arg2, boolean arg3) {
        // TODO behaviour
        return null;
    }

    public static TreeNode addTreeNode2TreeView(long arg0, boolean arg1, TreeView arg2) {
        // TODO behaviour
        return null;
    }

    public static void addTreeNode2TreeView(long arg0, boolean arg1, TreeView arg2, boolean arg3) {
        // TODO behaviour
    }

    public static boolean checkOrgIsRateOrgById(long arg0, Long arg1) {
        // TODO behaviour
        return false;
    }

    public static void filterByPerm(DynamicObjectCollection arg0, long arg1) {
        // TODO behaviour
    }

    public static DynamicObjectCollection filterOrgSetting(Long arg0, Long arg1, Long arg2, Long arg3, DynamicObjectCollection arg4) {
        // TODO behaviour
        return null;
    }

    public static void forceDeleteScheme(List<Long> arg0) {
        // TODO behaviour
    }

    public static QFilter genQueryFilter(QueryOrgParam arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getEntityOrgId(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getTreeAllEntityContainShare(Set<Long> arg0) {
        // TODO behaviour
        return null;
    }

    /* Consolidation schemes are bcm_cslscheme rows of a model; "DefaultScheme" is the report
     * application's scheme and "DefaultRateScheme" the exchange-rate scheme. */
    private static final String CSL_SCHEME = "bcm_cslscheme";
    private static final String DEFAULT_SCHEME = "DefaultScheme";
    private static final String RATE_SCHEME = "DefaultRateScheme";

    private static DynamicObject schemeByNumber(long modelId, String number) {
        return QueryServiceHelper.queryOne(CSL_SCHEME, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** The id of the model's DefaultScheme, or 0. */
    public static long getRptDefaultSchemeId(long modelId) {
        DynamicObject scheme = schemeByNumber(modelId, DEFAULT_SCHEME);
        return scheme == null ? 0L : scheme.getLong("id");
    }

    public static DynamicObject getRateCslScheme(Long modelId) {
        return schemeByNumber(modelId, RATE_SCHEME);
    }

    public static boolean existScheme(Long modelId) {
        return QueryServiceHelper.exists(CSL_SCHEME, new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /** The schemes of the model the current user may not use (no-permission class). */
    public static Set<Long> getNoPermCslSchemeIds(long modelId) {
        return new HashSet<>(PermClassEntityHelper.getPermissionMap(CSL_SCHEME, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId())).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
    }

    /**
     * The schemes of the model that the current user may use.
     * @param includeRateScheme whether the exchange-rate scheme stays in (callers asked to filter
     *        the rate scheme pass false)
     */
    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean includeRateScheme) {
        long model = Long.parseLong(modelId);
        QFilter filter = new QFilter("model", "=", model);
        if (!includeRateScheme) {
            filter.and(new QFilter("number", "!=", RATE_SCHEME));
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(CSL_SCHEME, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        ids.removeAll(getNoPermCslSchemeIds(model));
        return ids;
    }

    public static class QueryOrgParam {
    }
}
