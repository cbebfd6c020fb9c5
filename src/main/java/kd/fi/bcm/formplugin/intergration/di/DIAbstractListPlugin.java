/*
 * Supplies a base for data integration list pages that restores the user's last saved selections
 * when the page opens. getSchemeId reads the scheme from the view's scheme property, if the view
 * has one, and keeps any nonzero result in the thread cache so later calls in the same thread skip
 * the model lookup. refreshBillByUserSelect picks a model and loads the saved user selection for
 * it. It writes back the stored scheme and each dimension member that still exists, is permitted
 * and meets the leaf rule, and copies each of those members into the page cache. Property-change
 * handling is passed on to DIUserSelectUtil.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public abstract class DIAbstractListPlugin extends AbstractBaseListPlugin {

    //方案控件
    protected long getSchemeId() {
        // The key is fixed, so every call made in the same thread shares one cached value, and a
        // cached nonzero id is returned without reading the model again.
        Long schemeId = (Long) ThreadCache.get("getSchemeId");
        if (schemeId != null)
            return schemeId;
        Optional<IDataEntityProperty> schemeProp = DIUserSelectUtil.getSchemeProp(getView());
        if (schemeProp.isPresent()) {
            DynamicObject scheme = (DynamicObject) getModel().getValue(schemeProp.get().getName());
            schemeId = scheme == null ? 0L : scheme.getLong("id");
        }
        // schemeId is still null when the view has no scheme property. That case and an empty
        // scheme field both end as 0, and only a real id is put in the cache, so 0 is re-read on
        // each call.
        if (schemeId == null) {
            schemeId = 0L;
        } else {
            if (schemeId != 0) {
                ThreadCache.put("getSchemeId", schemeId);
            }
        }
        return schemeId;
    }

    @Override
    protected void refreshBillByUserSelect(List<String> dimKeys,
                                           Boolean isOnlyLeaf) {
        // When the guide page handles the refresh, nothing below runs.
        if(GuidePageUtils.refreshBillByUserSelect4List(dimKeys,getView())){
            return;
        }
        // isInitF7BySelected is inherited; when it is false, the saved selection is not applied.
        if(!isInitF7BySelected)
            return;
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        if (StringUtils.isEmpty(modelId)) {
            // With no usable model, the cached model id is cleared, the user is told, and no
            // dimension is restored.
            getPageCache().put("KEY_MODEL_ID", null);
            getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);
            ApplicationTypeEnum application = this.getApplicationType();
            SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(modelId), application);
            // Each dimension key asks for three fields: the dimension, its membermodel and the
            // key's isleaf flag. For example, two keys give six field names, which are used to
            // build the query and later in the permission check.
            List<String> dimensions = new ArrayList(10);
            Iterator iterator = dimKeys.iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                dimensions.add(UserSelectUtil.getDimensionByKey(key));
                dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                dimensions.add(key + ".isleaf");
            }

            String selectFields = UserSelectUtil.buildOtherSelectFileds(dimensions);
            if(DIUserSelectUtil.isHasScheme(this.getView())) {
                selectFields += ",config";
            }
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
            // Saved selections are applied only when they belong to the model just chosen.
            if (userSelect != null && modelId.equals(userSelect.getString("model"))) {
                // Every setValue below runs between this beginInit and the endInit after the loop.
                this.getModel().beginInit();
                if(DIUserSelectUtil.isHasScheme(this.getView())) {
                    String name = DIUserSelectUtil.getSchemeProp(this.getView()).get().getName();
                    String config = userSelect.getString("config");
                    if(StringUtils.isNotEmpty(config)) {
                        // config is JSON whose scheme entry holds the saved scheme id; when that
                        // entry is absent, the scheme field is left as it is.
                        JSONObject jsonObject = JSONObject.parseObject(config);
                        Long schemeId = jsonObject.getLong("scheme");
                        if(schemeId != null) {
                            this.getView().getModel().setValue(name,schemeId);
                        }
                    }
                }
                Iterator keyIterator = dimKeys.iterator();

                while(keyIterator.hasNext()) {
                    String key = (String)keyIterator.next();

                    try {
                        Long dimensionId = userSelect.getLong(key);
                        // A stored id of 0 means no member was saved for this key.
                        if (dimensionId == 0L) {
                            continue;
                        }

                        SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                        // A saved member is skipped when it no longer exists in this model's
                        // member tree.
                        if (!QueryServiceHelper.exists(dim.getMemberTreefrom(), QFilter.of("model = ? and id = ?", new Object[]{Long.valueOf(modelId), dimensionId}).toArray())) {
                            continue;
                        }

                        Map<Long, Integer> permissionMap = SingleMemberF7Util.getAndCacheDimPrem(this.getPageCache(), key, userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"), userSelect.getLong(UserSelectUtil.getDimensionByKey(key)), modelId);
                        // A member is skipped when the permission map marks it NOPERM, or when
                        // isOnlyLeaf is true and the saved member is not a leaf.
                        if (permissionMap.get(dimensionId) != null && PermEnum.NOPERM.getValue() == permissionMap.get(dimensionId) || isOnlyLeaf && !userSelect.getBoolean(key + ".isleaf")) {
                            continue;
                        }

                        this.getModel().setValue(key, dimensionId);
                        // The page cache keeps the id as a string under the same key.
                        this.getPageCache().put(key, String.valueOf(dimensionId));
                    } catch (Exception e) {
                        // A failure on one key is logged, and the loop goes on to the next key.
                        log.error(String.format("Model %1$s userSelect get dim %2$s error", modelId, key));
                    }
                }
                this.getModel().endInit();
            }
        }
    }

    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        DIUserSelectUtil.propertyChangedModelUse(getView(), dimKeys);
    }

    protected void propertyChangedUse(String key, DynamicObject newValue, Boolean isOnlyLeaf, Boolean hasCurrency) {
        DIUserSelectUtil.propertyChangedUse(getView(), key, newValue, isOnlyLeaf, hasCurrency);
    }
}
