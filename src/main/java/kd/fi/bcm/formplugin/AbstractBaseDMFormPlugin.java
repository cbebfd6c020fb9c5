package kd.fi.bcm.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.disclosure.util.DmUserSelectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * fidm模型下的基础界面方法
 **/
public class AbstractBaseDMFormPlugin extends AbstractBaseFormPlugin {

    protected static final String REPORTPERM = "reportperm";
 
    public Long getDMModelId() {
        Object id = getDiscModelId();
        return LongUtil.toLong(id);
    }

    Long getDiscModelId() {
        // The model id is shared through the thread cache under "getModelId". Whatever is stored
        // there wins over loadModelId.
        Object model = ThreadCache.get("getModelId");
        if (model != null) {
            return LongUtil.toLong(model);
        }
        long modelid = loadModelId();
        // A zero id is not cached, so later calls in the same thread load it again.
        if (modelid != 0) {
            ThreadCache.put("getModelId", modelid);
        }

        return modelid;
    }

    public DynamicObject getDMModel() {
        Long id = getDiscModelId();
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");

        return dmmodel;
    }

    public DynamicObject getOriginSourceModel() {
        Long id = getDiscModelId();
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
        if (Objects.isNull(dmmodel)) {
            return null;
        }
        // Model types "1" and "3" point to a bcm_model and "2" to an epm_model. Any other type, or
        // no linked model, yields null.
        if (Objects.equals("1", dmmodel.getString("modeltype"))
                || Objects.equals("3", dmmodel.getString("modeltype"))) {
            if (Objects.isNull(dmmodel.get("model"))) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "bcm_model");
        }

        if (Objects.equals("2", dmmodel.getString("modeltype"))) {
            if (Objects.isNull(dmmodel.get("model"))) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "epm_model");
        }

        return null;
    }

    public Long getSourceModelId() {
        DynamicObject discmodel = getOriginSourceModel();
        if (Objects.isNull(discmodel)) {
            // 0 stands for "no source model".
            return 0L;
        }
        return discmodel.getLong("id");
    }

    @Override
    public Long loadModelId() {
        // 绕开加载缓存，直接返回
        if (this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = this.getPlugin().getView().getModel().getValue("model");
            if (model instanceof  DynamicObject){
                return ((DynamicObject) model).getLong("id");
            }
        }

        // 切页面时，或在编辑界面，通过新建，重新new的页面，走如下逻辑
        String modelId = this.getPlugin().getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            modelId = this.getFormCustomParam("dmmodelid") == null ? "" : this.getFormCustomParam("dmmodelid").toString();
        }
        // An empty or "0" id falls back to the user's saved model selection.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            return getUserSelect();
        }
        // A non-numeric cached value makes parseLong throw NumberFormatException.
        return Long.parseLong(modelId);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object id = getDiscModelId();
        // The model field and the page cache are set only for a valid id.
        if (LongUtil.isvalidLong(id)) {
            String modelSign = getModelSign();
            if (StringUtils.isNotEmpty(modelSign) && this.getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey(modelSign)) {
                this.getModel().setValue(modelSign, id);
            }
            this.getPageCache().put("dmmodelid", String.valueOf(this.getDMModelId()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.setCSLSchemeF7Visiable(e);
    }

    @Override
    public boolean isFIDM() {
        return true;
    }

    @Override
    public String getModelNumber() {
        long modelId = this.getModelId();
        // Returns an empty string when there is no model, without touching the database.
        if (modelId == 0L) {
            return "";
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getDiscModelId(), "fidm_model");
        return model.getString("number");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (Objects.equals(getModelSign(), key)) {
            propertyChangedModelUse(Collections.emptyList());
        }
    }

    // 获取当前模型标识，比如bcm,epm（fidm如下） ，其他方式按需重写
    @Override
    public String getCurModelNumber() {
        long modelId = this.getModelId();
        if (modelId == 0L) {
            return "";
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getDiscModelId(), "fidm_model");
        return model.getString("number");
    }

    @Override
    public void checkPerm(String opkey) {
        String[] perm = getPerm(opkey, getPermEntityId());
        if (perm == null) {
            return;
        }
        String appType = ApplicationTypeEnum.FIDM.appnum;
        if (isFAR()) {
            appType = ApplicationTypeEnum.FAR.appnum;
        }
        doCheckPermission(perm[0], perm[1], getDiscModelId(), appType);
    }

    @Override
    public boolean isCurModelAdmin(Long modelId) {
        return MemberPermHelper.isFidmModelAdmin(modelId,getBizAppId());
    }

    protected String checkReportPerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam(REPORTPERM);
        String msg = "";
        //只读
        if ("2".equals(perm)) {
            msg = "readonly";
        } else {
            msg = "";
        }
        return msg;
    }

    protected String checkModulePerm() {

        String msg = "";
        String isModuleOnlyRead = (String) this.getView().getFormShowParameter().getCustomParam("isModelOnlyRead");
        // Only the exact string "true" means read-only.
        if ("true".equals(isModuleOnlyRead)) {
            msg = "readonly";
        }
        return msg;
    }

    protected String checkAnalysisTemplatePerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam("template");
        String msg = "";
        if ("true".equals(perm)) {
            msg = ResManager.loadKDString("当前分析看板为只读权限，无法保存。",
                    "AbstractBaseDMFormPlugin_1", "fi-bcm-formplugin");
        } else {
            msg = "";
        }
        return msg;
    }

    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        String dmmodelId = UserSelectUtil.getF7SelectId(getView(), getModelSign());
        // No model was selected. The field is reset to the model cached for the page, and
        // chooseBackModel records the revert.
        if (dmmodelId == null ) {
            this.getPageCache().put("chooseBackModel", "true");
            this.getModel().setValue(getModelSign(), this.getPageCache().get("dmmodelid"));
        } else {
            // Reselecting the current model changes nothing.
            if (dmmodelId.equals(this.getPageCache().get("dmmodelid"))) {
                return;
            }
            // This must run before getSourceModelId, which reads the thread-cached id. Otherwise
            // the source model of the previous model would be used.
            ThreadCache.put("getModelId", LongUtil.toLong(dmmodelId));
            this.getPageCache().put("dmmodelid", dmmodelId);
            // 有来源模型时，缓存来源模型id
            Long sourceModelId = this.getSourceModelId();
            if (LongUtil.isvalidLong(sourceModelId)) {
                // The source id is stored only when valid, so a previous value stays in the page
                // cache otherwise.
                this.getPageCache().put("KEY_MODEL_ID", sourceModelId.toString());
            }
            this.getPageCache().put("dmmodelid", dmmodelId);
            // Refreshes the cached member permissions for the new model.
            SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(dmmodelId), this.getApplicationType());
            DmUserSelectUtil.savetDmUserSelectModel(this.getView(), dmmodelId);
        }
    }

    // 此处模型标识需子类重写返回。
    @Override
    public String getModelSign() {
        // An empty sign disables the model-field F7 filter and the default model value in
        // afterCreateNewData.
        return "";
    }

    /**
     * 基于模型的F7数据加载过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 模型字段过滤
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(getModelSign()) && this.getControl(getModelSign()) != null) {
            // Same as the base version, but applies the fidm model filter.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getDmModelFilter(getView()));
            // 默认加上模型的过滤条件
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

}
