/*
 * Fills the permission column of each row on a list page. A row gets the manage value when its id
 * is in the current user's limited model set, or when the user is flagged as a manager and the
 * list entity is "bcm_model". Every other row gets the use value.
 */
package kd.fi.bcm.formplugin.model;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermControlEnum;

/**
 * 分页数字权限自定义处理（UI端跟数据库无关）
 */
public class ListDataProviderExt extends ListDataProvider {

    private static final String PERMCONTROL = "permcontrol";
    public static final String ISMANAGER = "ISMANAGER";

    /**
     * 模型分页查询 添加管理权限列
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection doc = super.getData(start, limit);
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        RequestContext tx = RequestContext.get();
        long userId = Long.parseLong(tx.getUserId());
        // The cache key is the user id followed by "ISMANAGER"; a missing entry counts as not a
        // manager.
        Boolean isManager = (Boolean) AppCacheServiceHelper.get(userId + ISMANAGER);
        if (isManager == null) {
            isManager = false;
        }
        for (DynamicObject dd : doc) {
            // If a row's type has no permission property, the page is returned at once and no
            // later row is touched.
            if (!dd.getDataEntityType().getProperties().containsKey(PERMCONTROL)) {
                return doc;
            }
            if (modelIds.contains(dd.getLong("id")) || (isManager && "bcm_model".equals(this.getEntityType().toString()))) {
                dd.set(PERMCONTROL, PermControlEnum.MANAGE.getName());
                continue;
            }
            dd.set(PERMCONTROL, PermControlEnum.USE.getName());
        }
        return doc;
    }
}
