/*
 * Drives a dialog where the user picks the source and target currencies and a conversion scope for
 * a report currency conversion, then returns that choice to the calling form. The model, scenario,
 * year, period and organization ids come in as form custom parameters and are read again and again
 * through getQueryParam. Before binding, the organization's entity currency and parent currency
 * are preset, and the source field is locked when automatic conversion applies. Changing the scope
 * re-derives the source currency. Pressing OK runs three checks in order; only if all pass is a
 * ReportConvertParam returned and the view closed, and otherwise the check's message is shown as a
 * tip.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * description: 报表折算币别选择页面插件
 *
 */
public class ReportConvertPlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle{

    /**
     * These names serve both as custom parameter names and as keys of the map built by
     * getQueryParam; model_id also names a page cache entry written in afterCreateNewData.
     */
    private static final String model_id = "KEY_MODEL_ID";
    private static final String scene_id = "bcm_scenemembertree";
    private static final String year_id = "bcm_fymembertree";
    private static final String period_id = "bcm_periodmembertree";
    private static final String org_id = "bcm_entitymembertree";
    /**
     * The two currency F7 fields that initialize registers as single-member pickers over the
     * model's currency dimension.
     */
    private static final List<String> keys = Lists.newArrayList("sourcecurrency", "targetcurrency");
    /**
     * Page cache key for the organization's entity currency number, written in setModelValue and
     * read by checkCurrencyValueNotEmpty.
     */
    private static final String CUR_EC = "cur_ec";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Long> param = getQueryParam();

        // 当前组织节点
        Long modelId = param.get(model_id);
        Long orgId = param.get(org_id);
        // The organization's tree node is wrapped in a SimpleVo so getAutoConvert can decide
        // whether conversion is automatic for this org in the given scene, year and period.
        IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelId, orgId);

        boolean isautoconvert = ExchangeQueryHelper.getAutoConvert(param.get(model_id), param.get(scene_id),
                                                                    param.get(year_id), param.get(period_id), SimpleVo.newOne(enode));
        setModelValue(isautoconvert, param);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btn_ok");
        long modelId = getQueryParam().get(model_id);
        // The currency dimension id is kept in the page cache, so the bcm_dimension query runs
        // only when the cache has no entry yet.
        String currencyDimId = getPageCache().get("currencyDimId");
        if (currencyDimId == null){
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", DimTypesEnum.CURRENCY.getNumber());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",
                    "id,number,name,dseq,membermodel", new QFilter[]{filter1,filter2});
            currencyDimId = dimObj.getString("id");
            getPageCache().put("currencyDimId",currencyDimId);
        }
        // Restricts both currency fields to members of this model's currency dimension, with this
        // plugin as the handler for selection events.
        SingleMemberF7Util.cacheSingleMemberF7ByModelId(this.getView(), this.getModel(), modelId, Long.parseLong(currencyDimId), keys, this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelId = getQueryParam().get(model_id);
        getPageCache().put(model_id, String.valueOf(modelId));
        SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, getApplicationType());
        // An optional message from the caller, shown for 5000 ms.
        if (this.getFormCustomParam("tip") != null) {
            this.getView().showTipNotification((String)this.getFormCustomParam("tip"), 5000);
        }
        // The org scope panels stay hidden unless the caller passes the flag as true.
        boolean isShowOrgScope = false;
        if(this.getFormCustomParam("isShowOrgScope") != null){
            isShowOrgScope = (Boolean)this.getFormCustomParam("isShowOrgScope");
        }
        showOrgScope(isShowOrgScope);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "sourcecurrency":
            case "targetcurrency":
                // Only the first entry of the change set is read.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                propertyChangedDimUse(key, newValue);
                break;
            case "cvtscope":
                String scope = (String) e.getChangeSet()[0].getNewValue();
                // For a scope that is not single-org, the source is forced to the model's EC
                // member and locked, and the break inside this branch skips the auto-convert
                // evaluation below.
                if(!ConvertServiceHelper.isSingleOrgConvert(scope)){
                    IDNumberTreeNode ecCurNode = MemberReader.findCurrencyMemberByNum(
                            MemberReader.findModelNumberById(getModelId()),
                            "EC");
                    if(ecCurNode != IDNumberTreeNode.NotFoundTreeNode){
                        setValueOnModel("sourcecurrency",ecCurNode.getId());
                        this.getView().setEnable(false, "sourcecurrency");
                    }
                    break;
                }
                // For a single-org scope, the source becomes the currency member whose number
                // equals the org's own currency; if either the org or that member is not found,
                // the source keeps its current value.
                IDNumberTreeNode currentOrgNode = getCurrentOrgNode();
                if(currentOrgNode != IDNumberTreeNode.NotFoundTreeNode){
                    IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(
                            MemberReader.findModelNumberById(getModelId()),
                            currentOrgNode.getCurrency());
                    if(ecNode != IDNumberTreeNode.NotFoundTreeNode){
                        setValueOnModel("sourcecurrency", ecNode.getId());
                    }
                }
                // The source stays editable only when the org's conversion is not automatic,
                // matching the rule applied in setModelValue.
                Map<String, Long> param = getQueryParam();
                boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(
                        param.get(model_id), param.get(scene_id),
                        param.get(year_id), param.get(period_id), SimpleVo.newOne(currentOrgNode));
                this.getView().setEnable(!isAutoConvert, "sourcecurrency");
                break;
            default:
        }
    }

    private void setModelValue(boolean isautoconvert, Map<String, Long> param) {
        setValueOnModel("isautoconvert", isautoconvert);
        // The conversion path is always preset to 2.
        setValueOnModel("convertpath", 2);
        Long orgId = param.get(org_id);
        Long yearId = param.get(year_id);
        Long periodId = param.get(period_id);

        // If the org has an entity currency for this year and period, it becomes the source and
        // its number is cached under CUR_EC for the later target check; otherwise the source stays
        // empty and CUR_EC is not written.
        DynamicObject ecobj = OrgCurrencyServiceHelper
                .getCurrencyDynByIdThrow(orgId, yearId, periodId);
        if (Objects.nonNull(ecobj)) {
            setValueOnModel("sourcecurrency", ecobj.getLong("id"));
            this.getPageCache().put(CUR_EC, ecobj.getString("number"));
        }

        // The parent currency, when found, is preselected as the target.
        DynamicObject pcobj = OrgCurrencyServiceHelper
                .getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
        if (Objects.nonNull(pcobj)) {
            setValueOnModel("targetcurrency", pcobj.getLong("id"));
        }

        // Automatic conversion locks only the source; the target is editable in both branches.
        if (isautoconvert) {
            this.getView().setEnable(false, new String[]{"sourcecurrency"});
            this.getView().setEnable(true, new String[]{"targetcurrency"});
        } else {
            this.getView().setEnable(true, new String[]{"sourcecurrency", "targetcurrency"});
        }
    }


    /**
     * Builds a two-element path, source at index 0 and target at index 1. Both fields must be
     * filled, because getCurrencyIdAndNumberByKey reads them without a null check; click runs this
     * only after the checks pass.
     */
    private ReportConvertParam getCurrentConvertPath() {
        List<Pair<Long, String>> path = new ArrayList<>(2);
        path.add(getCurrencyIdAndNumberByKey("sourcecurrency"));
        path.add(getCurrencyIdAndNumberByKey("targetcurrency"));
        String cvtScope = (String)getModel().getValue("cvtscope");
        return new ReportConvertParam(path,cvtScope);
    }

    /**
     * 检查折算前折算后币别是否都设置了
     *
     */
    private void checkCurrencyValueNotEmpty() {
        DynamicObject source = (DynamicObject)getModel().getValue("sourcecurrency");
        DynamicObject target = (DynamicObject)getModel().getValue("targetcurrency");
        if (source == null || target == null) {
            throw new KDBizException(ResManager.loadKDString("存在未设置的币别。", "ReportConvertPlugin_0", "fi-bcm-formplugin"));
        }

        // 折算前币别须为明细币别，不能为PC、DC、OC，单组织折算时也不能为EC
        String sourceCurNumber = source.getString("number");
        // The scope is needed because EC is a valid source only for a non-single-org conversion.
        String targetCurNumber = target.getString("number");
        String cvtScope = (String)getModel().getValue("cvtscope");
        boolean isSingleOrgCvt = ConvertServiceHelper.isSingleOrgConvert(cvtScope);
        // Example: a source of EC passes under a multi-org scope (the value propertyChanged sets)
        // but is rejected under a single-org scope; a non-leaf source or PC, DC or OC is always
        // rejected.
        if (!source.getBoolean("isleaf") || (isSingleOrgCvt && "EC".equals(sourceCurNumber)) || "PC".equals(sourceCurNumber) || "DC".equals(sourceCurNumber) || "OC".equals(sourceCurNumber)) {
            throw new KDBizException(ResManager.loadKDString("折算前币别，请选择具体币别。", "ReportConvertPlugin_6", "fi-bcm-formplugin"));
        }

        // 折算后币别须为明细币别，不能为EC、PC、DC、OC，单组织折算时不能为当前组织本位币
        if (!target.getBoolean("isleaf") || "EC".equals(targetCurNumber) || "PC".equals(targetCurNumber) || "DC".equals(targetCurNumber) || "OC".equals(targetCurNumber)) {
            throw new KDBizException(ResManager.loadKDString("折算后币别，请选择具体币别。", "ReportConvertPlugin_7", "fi-bcm-formplugin"));
        }
        // The target is compared with the cached entity currency number; when nothing was cached,
        // get yields null and a non-null target number never equals it, so this check passes.
        if(isSingleOrgCvt && Objects.equals(targetCurNumber, this.getPageCache().get(CUR_EC))){
            throw new KDBizException(ResManager.loadKDString("折算后币别不允许为当前组织本位币。", "ReportConvertPlugin_5", "fi-bcm-formplugin"));
        }
    }

    /**
     * 检查折算前后币别不能相同
     *
     */
    private void checkCurrencyIsNotSame() {
        // Compares by id. Both fields are already known to be filled, because click calls this
        // only after checkCurrencyValueNotEmpty.
        if (getCurrencyIdFromModel("sourcecurrency").equals(getCurrencyIdFromModel("targetcurrency"))) {
            throw new KDBizException(ResManager.loadKDString("折算前后币别相同，不执行折算，如需折算，请检查并修改折算币别。", "ReportConvertPlugin_2", "fi-bcm-formplugin"));
        }
    }

    private Long getCurrencyIdFromModel(String f7Key) {
        Object o = getModel().getValue(f7Key);
        // An empty field yields 0.
        return o != null ? ((DynamicObject)o).getLong("id") : 0L;
    }

    /**
     * Precondition: the field holds a value.
     */
    private Pair<Long, String> getCurrencyIdAndNumberByKey(String key) {
        DynamicObject curr = (DynamicObject) getModel().getValue(key);
        return Pair.onePair(curr.getLong("id"), curr.getString("number"));
    }

    /**
     * A new map is built on every call; any parameter the caller did not pass becomes a null
     * entry, so callers that unbox into long need that parameter present.
     */
    private Map<String, Long> getQueryParam() {
        Map<String, Long> map = new HashMap<>();
        map.put(model_id, (Long)getFormCustomParam(model_id));
        map.put(scene_id, (Long)getFormCustomParam(scene_id));
        map.put(year_id, (Long)getFormCustomParam(year_id));
        map.put(period_id, (Long)getFormCustomParam(period_id));
        map.put(org_id, (Long)getFormCustomParam(org_id));
        return map;
    }

    private IDNumberTreeNode getCurrentOrgNode() {
        long modelId = getQueryParam().get(model_id);
        long orgId = getQueryParam().get(org_id);
        return MemberReader.findEntityMemberById(modelId, orgId);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String itemkey = control.getKey();
        // The checks run in this order, and the first KDBizException stops the rest. Its message
        // is shown as a tip and the dialog stays open.
        if ("btn_ok".equals(itemkey)) {
            try {
                checkCurrencyValueNotEmpty();
                checkCurrencyIsNotSame();
                checkPCMergeStatus();
                // The parent form receives the path and scope only when every check has passed.
                this.getView().returnDataToParent(getCurrentConvertPath());
                this.getView().close();
            } catch (KDBizException e) {
                getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * No extra filtering is applied to the currency pickers.
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {

    }

    private void checkPCMergeStatus() {
        long modelId = getQueryParam().get(model_id);
        long orgId = getQueryParam().get(org_id);
        // These literals equal the values of scene_id, year_id and period_id, so they read the
        // same map entries.
        long sceneId = getQueryParam().get("bcm_scenemembertree");
        long yearId = getQueryParam().get("bcm_fymembertree");
        long periodId = getQueryParam().get("bcm_periodmembertree");
        DynamicObject targetCurrencyDy = (DynamicObject)getModel().getValue("targetcurrency");
        String targetCurrencyNumber = targetCurrencyDy.getString("number");
        // A null status means no merge status was found for the target currency. Only a submitted
        // PC flow blocks the conversion.
        McStatus status = McStatus.getMcStatusByCurrencyNumber(modelId, orgId, sceneId, yearId, periodId, targetCurrencyNumber);
        if (status!=null && status.getPcFlow().isSubmit()) {
            throw new KDBizException(ResManager.loadKDString("当前折算币在智能合并的折算币流程状态为已提交，不允许折算。", "ReportConvertPlugin_3", "fi-bcm-formplugin"));
        }
    }

    private void showOrgScope(boolean isShowOrgScope){
        IDNumberTreeNode currentOrgNode = getCurrentOrgNode();
        // The two panels show only when the caller asked for them and the current org is not a
        // leaf.
        getView().setVisible(isShowOrgScope && !currentOrgNode.isLeaf(),new String[]{"flexpanelap5","flexpanelap6"});
    }
}
