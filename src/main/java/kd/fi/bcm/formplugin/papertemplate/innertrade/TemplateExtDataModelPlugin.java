/*
 * Picks the extension data models for an internal-trade template: a merge-node model in every
 * case, plus seller and purchaser models only when the usage parameter is "0". F7 lookups are
 * limited to enabled transaction-group models of the current model, and the merge-node list also
 * hides models already in use. On save, the dialog first rejects empty selections and models whose
 * fields repeat a number. If a previous area start exists and differs from the new one, it asks
 * for confirmation; setDataModel then checks for the INTR_001 field and returns the chosen ids to
 * the parent.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 类说明 内部交易-模板拓展维数据模型设置
 */
public class TemplateExtDataModelPlugin extends AbstractBaseFormPlugin{

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_save");

        BasedataEdit mergeNode = getView().getControl("mergenode");
        BasedataEdit seller = getView().getControl("seller");
        BasedataEdit purchaser = getView().getControl("purchaser");
        mergeNode.addBeforeF7SelectListener(this);
        seller.addBeforeF7SelectListener(this);
        purchaser.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化视图
        long modelId = (long) this.getFormCustomParam("KEY_MODEL_ID");
        // Only a positive model id is kept in the page cache. beforeF7Select still reads the id
        // from the custom parameter.
        if(modelId > 0L){
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        getModel().setValue("mergenode", getFormCustomParam("mergenode"));
        getModel().setValue("seller", getFormCustomParam("seller"));
        getModel().setValue("purchaser", getFormCustomParam("purchaser"));
        // Only the exact string "true" disables saving, and the values are still loaded into the
        // fields.
        if(Objects.equals(getFormCustomParam("noModify"), "true")) {
            // 不可编辑
            getView().setEnable(false, "btn_save");
        }
        // 仅有明细抵消才有销售方和采购方拓展数据模型
        getView().setVisible("0".equals(getFormCustomParam("usage")),"seller","purchaser");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("btn_save".equals(key)) {
            // This throws a KDBizException for an empty model or duplicate field numbers, which
            // ends the click before anything else happens.
            checkModelFields();
            String newAreaPointStart = this.getFormCustomParam("newAreaPointStart").toString();
            String oldAreaPointStart = this.getFormCustomParam("oldAreaPointStart").toString();

            // An empty old start means no area was set yet, so saving goes ahead without asking. A
            // changed start asks first, and saving continues in confirmCallBack.
            if(!StringUtil.isEmptyString(oldAreaPointStart) && !newAreaPointStart.equals(oldAreaPointStart)){
                this.getView().showConfirm(ResManager.loadKDString("已设置字段区域，是否重置当前字段区域？", "TemplateExtDataModelPlugin_1", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset_filed_area", this));
            }else {
                setDataModel();
            }
        }
    }

    /**
     * The merge node is always checked; the seller and then the purchaser are checked only under
     * usage "0".
     */
    private void checkModelFields() {
        DynamicObject mergeNode = (DynamicObject)this.getModel().getValue("mergenode");
        checkUnique(mergeNode, true);

        if("0".equals(getFormCustomParam("usage"))) {
            DynamicObject seller = (DynamicObject) this.getModel().getValue("seller");
            checkUnique(seller, false);
            DynamicObject purchaser = (DynamicObject)this.getModel().getValue("purchaser");
            checkUnique(purchaser, false);
        }
    }

    /**
     * isMerge selects which helper lists the model's fields. Set.add returns false for a number
     * already seen, so each repeated number is collected once: numbers A, B, A, A give {A}.
     */
    private void checkUnique(DynamicObject extModel, boolean isMerge){
        if(extModel == null){
            throw new KDBizException(ResManager.loadKDString("必选数据模型不能为空。", "TemplateExtDataModelPlugin_2", "fi-bcm-formplugin"));
        }
        List<IntrField> fields = null;
        if(isMerge) {
            fields = ExtDimHelper.getTmpFieldInludeBuySelll(extModel.getLong("id"));
        } else {
            fields = ExtDimHelper.getTmpFieldByExtModelId(extModel.getLong("id"));
        }

        Set<String> numberSet = new HashSet<>(16);
        Set<String> dulicates = fields.stream().filter(e -> !numberSet.add(e.getNumber())).map(IntrField::getNumber).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(dulicates)) {
            throw new KDBizException(String.format(ResManager.loadKDString("拓展维模型【%1$s-%2$s】存在重复的字段编码：%3$s，请检查数据。", "TemplateExtDataModelPlugin_4", "fi-bcm-formplugin"),
                    extModel.getString("number"), extModel.getString("name"), dulicates));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        long modelId = (long) this.getFormCustomParam("KEY_MODEL_ID");
        QFBuilder filter = new QFBuilder("model", "=", modelId);
        filter.add("enable", "=", true);
        filter.add("extendsgroup.grouptype", "=", ExtendDimGroupType.TRANSACTION.getIndex());

        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        // 合并方拓展数据模型
        if ("mergenode".equals(source.getKey())){
            Map<Long, DynamicObject> usedExtDataModels = IntrTemplateHelper.queryUsedExtDataModelIds(modelId,getFormCustomParam("group", 0L));
            if (!usedExtDataModels.isEmpty()) {
                filter.add("id", "not in", usedExtDataModels.keySet());
            }
        }
        beforeF7SelectEvent.getCustomQFilters().addAll(filter.toList());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes leaves the dialog open with nothing saved.
        if(MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            setDataModel();
        }
    }

    private void setDataModel() {
        boolean isMergeUsage = "0".equals(getFormCustomParam("usage"));
        DynamicObject mergeNode = (DynamicObject)this.getModel().getValue("mergenode");
        DynamicObject seller = (DynamicObject)this.getModel().getValue("seller");
        DynamicObject purchaser = (DynamicObject)this.getModel().getValue("purchaser");
        // && binds tighter than ||, so under usage "0" all three models are required, and
        // otherwise only the merge node is.
        if(isMergeUsage && (mergeNode == null || seller == null || purchaser == null)
                || !isMergeUsage && mergeNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("必选数据模型不能为空。", "TemplateExtDataModelPlugin_2", "fi-bcm-formplugin"));
            return;
        }

        Map<String, Object> dataModelInfo = new HashMap<>();
        dataModelInfo.put("mergenode", mergeNode.getLong("id"));
        if(isMergeUsage) {
            dataModelInfo.put("seller", seller.getLong("id"));
            dataModelInfo.put("purchaser", purchaser.getLong("id"));
        }

        // 有明细抵消才要判断
        if (isMergeUsage) {
            // The purchaser is checked before the merge node, so when both lack INTR_001 only the
            // purchaser message appears. The seller model is not checked for this field.
            if(!checkBizTypeFieldInDataModel(purchaser.getLong("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("采购方数据模型未包含“INTR_001 业务类型”成员，请先在拓展维中添加该成员到采购方数据模型或重新选择包含该成员的数据模型。",
                        "TemplateExtDataModelPlugin_0", "fi-bcm-formplugin"));
                return;
            }
        }
        if(!checkBizTypeFieldInDataModel(mergeNode.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("合并方数据模型未包含“INTR_001 业务类型”成员，请先在拓展维中添加该成员到合并方数据模型或重新选择包含该成员的数据模型。",
                    "TemplateExtDataModelPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        // The new area start is returned to the parent alongside the model ids.
        dataModelInfo.put("newAreaPointStart", this.getFormCustomParam("newAreaPointStart"));
        this.returnDataToParent(dataModelInfo);
        this.getView().close();
    }

    /**
     * Called with both the purchaser id and the merge-node id despite the parameter name. Returns
     * true when bcm_extmodelfield has a row linking that model to a field numbered INTR_001.
     */
    private boolean checkBizTypeFieldInDataModel(long purchaser) {
        // 校验数据模型是否有“INTR_001 业务类型”字段
        QFilter filter = new QFilter("extmodelid", "=", purchaser).and("extfield.number", "=", "INTR_001");
        return QueryServiceHelper.exists("bcm_extmodelfield", filter.toArray());
    }
}
