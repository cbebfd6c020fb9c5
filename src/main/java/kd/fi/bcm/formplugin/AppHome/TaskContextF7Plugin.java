/*
 * Backs the task context card, where the user picks model, scenario, year, period and entity
 * through single-member F7 selectors. On open it restores remembered selections and sets captions
 * from the model's dimension titles. On each change it first runs propertyChangedByDim, which
 * rechecks the chosen entity against the merge structure and saves a complete selection. It then
 * relabels captions if the model changed, and finally pushes the change to the merge monitor,
 * status count, task progress, progress list and back-rank cards.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

public class TaskContextF7Plugin extends AbstractBaseListPlugin {

    private static final List<String> _DIM_KEYS = MergeMonitorPlugin._DIM_KEYS;
    private static final List<String> _NO_LEAF_KEYS = MergeMonitorPlugin._NO_LEAF_KEYS;
    /**
     * These four fields receive model-specific captions, and they are the keys passed on when the
     * model changes.
     */
    private static final List<String> ALL_KEYS = Arrays.asList("scenario", "year", "period", "entity");

    @Override
    public void initialize() {
        // 维度F7展示方式设置
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Keys in _DIM_KEYS open leaf-type selectors, and keys in _NO_LEAF_KEYS open common-type
        // selectors.
        super.asMapF7toType(_DIM_KEYS, SingleF7TypeEnum.LEAF, map);
        super.asMapF7toType(_NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        super.initSingleMemberF7(map);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 刷新本层级信息
        refreshBillByUserSelect(_DIM_KEYS, true);
        // Non-leaf selections are restored only once a model value exists.
        if (null != this.getValue("model")) {
            // 刷新非本级信息
            refreshBillByUserSelect(_NO_LEAF_KEYS, false);
        }
        // Captions are set after selections are restored, so they use the restored model.
        setF7DimName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // propertyChangedByDim itself calls super.propertyChanged, so the base handler runs twice
        // for each change.
        propertyChangedByDim(e); // 维度信息变化
        if ("model".equals(e.getProperty().getName())) { // 体系信息变化
            setF7DimName(); // 刷新维度名称
        }
        // 刷新关联卡片
        TaskCardHelper.refreshRelaCard(this.getView(), "bcm_card_mergemonitor",
                Collections.singletonList(Pair.onePair(e.getProperty().getName(), e.getChangeSet()[0].getNewValue())));
        // The remaining cards are refreshed from the change event, each filtered by its own
        // plugin's ALL_DIM_INFO dimension list.
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_mergestatuscount", MergeStatusCountPlugin.ALL_DIM_INFO);
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_taskprogress", TaskProgressPlugin.ALL_DIM_INFO);
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_taskprogresslist", TaskProgressPlugin.ALL_DIM_INFO);
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_mergebackrank", MergeBackRankPlugin.ALL_DIM_INFO);
    }

    private void propertyChangedByDim(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A non-null value that is not a DynamicObject skips all dimension handling and saves
        // nothing; a null value continues.
        if (e.getChangeSet()[0].getNewValue() != null && !(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {
            return;
        }
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        // Reselecting a member with the same id does nothing.
        if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
            return;
        }
        // These are read after the change is applied, so they already hold the new value.
        Long modelId = getCtrlId("model");
        Long sceneId = getCtrlId("scenario");
        Long yearId = getCtrlId("year");
        Long periodId = getCtrlId("period");
        String modelNumber = getCtrlNumber("model");
        String yearNumber = getCtrlNumber("year");
        DynamicObjectCollection dynColl = new DynamicObjectCollection();
        // Passes a fresh ArrayList copy of the four keys instead of the fixed-size shared list.
        if ("model".equals(propName)) {
            propertyChangedModelUse(new ArrayList<>(ALL_KEYS));
        } else if (!"entity".equals(propName) && _DIM_KEYS.contains(propName)) {
            Boolean isSureReturn = super.propertyChangedDimUse(propName,
                    newValue,
                    false,
                    false);
            // Only an explicit FALSE from the base helper stops here; null or TRUE continues.
            if (Boolean.FALSE.equals(isSureReturn)) {
                return;
            }
            // With any of the four context ids missing, the entity cannot be checked and is
            // cleared.
            if (modelId == null || sceneId == null || yearId == null || periodId == null) {
                this.getModel().setValue("entity", null);
                return;
            }
            if ("scenario".equals(propName)) {
                IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
                // The versioning controls are shown only when the scenario member's isversioned
                // property is TRUE.
                this.getView().setVisible(Boolean.TRUE.equals(sceneNode.getProperty("isversioned")), "versioned", "cancelversioned", "scenename");
            }
            DynamicObject entityOld = getCtrl("entity");
            if (entityOld == null) {
                this.getModel().setValue("entity", null);
                return;
            }
            // The current entity is wrapped in a collection so the merge-structure filter can drop
            // it if it is absent for this scenario, year and period.
            dynColl.add(entityOld);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, dynColl);
            // An emptied collection means the remembered entity no longer fits, so it is cleared
            // after a tip.
            if (CollectionUtils.isEmpty(dynColl)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重选择组织成员。", "MergeControlListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("entity", null);
                return;
            }
            /* 获取不参与合并的单位 */
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(dynColl, this.getModelId(), sceneId, yearId, periodId);
            if (CollectionUtils.isNotEmpty(noMerge)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s,在此期间不参与合并。", "MergeControlListPlugin_4", "fi-bcm-formplugin"),
                                noMerge.get(0).getString("name"))
                );
                // The second clause can hold only when the first already does, so the entity is
                // cleared exactly when CM030 is false; when CM030 is true, the tip is shown and
                // the entity kept.
                if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM030") ||
                        (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM030") && !ConfigServiceHelper.getNonLeafOfCM030(this.getModelId()))) {
                    this.getModel().setValue("entity", null);
                    return;
                }

            }
        }
        // Reached after model changes, entity changes, cleared values and dimension changes that
        // pass the checks above.
        saveUserSelect();
    }

    private DynamicObject getCtrl(String ctl) {
        return (DynamicObject) this.getModel().getValue(ctl);
    }

    private Long getCtrlId(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        return obj != null ? obj.getLong("id") : null;
    }

    private String getCtrlNumber(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        return obj != null ? obj.getString("number") : null;
    }

    /**
     * 保存用户维度
     */
    private void saveUserSelect() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        String entityId = UserSelectUtil.getF7SelectId(this.getView(), "entity");
        // Nothing is saved unless all five selections are non-blank.
        if (StringUtils.isBlank(modelId) || StringUtils.isBlank(sceneId) ||
                StringUtils.isBlank(yearId) || StringUtils.isBlank(periodId) || StringUtils.isBlank(entityId)) {
            return;
        }
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(this.getView()));
        userModel.setModel(modelId);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        // The current request user is recorded as the modifier.
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        UserSelectUtil.savetUserSelect(userModel);
    }

    /**
     * 设置维度名称
     */
    private void setF7DimName() {
        Long modelId = getModelId();
        // Each caption comes from the dimension title configured under the current model.
        for (String dimKey : ALL_KEYS) {
            ((BasedataEditSingleMemberF7) this.getControl(dimKey)).setCaption(new LocaleString(TaskCardHelper.getDimTitle(modelId, dimKey)));
        }
    }

    // 组织F7的自定义参数
    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Only the entity selector receives custom data; every other key gets null.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = this.getCtrl("year");
            // Period comes as a String id from the remembered-selection utility, while year and
            // scenario are read from the form model.
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
            DynamicObject scenarioDy = this.getCtrl("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            // Keys are added only for values that are present, but the share, rate-class and
            // fuzzy-search flags are always set.
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return null;
    }
}
