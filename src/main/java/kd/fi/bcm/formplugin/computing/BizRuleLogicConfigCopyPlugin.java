/*
 * Edits a business rule of the copy kind, whose six context-dimension pickers select only leaf
 * members. When opened with a bizruleconfig parameter holding a copysource string of "dim@member"
 * pairs separated by commas, each pair is resolved to a member and written into the first row of
 * the copy-source fields. On save, the members chosen in that row are collected into a copy-source
 * component, stored as script in copysource and combined with the condition and scope into the
 * copy function's logic_js. Releasing the page triggers a refresh of the parent view.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentCopySource;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionCopy;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

public class BizRuleLogicConfigCopyPlugin extends BizRuleLogicConfigBasePlugin {

    /**
     * Field keys are the dimension numbers in lower case, the same form used to address the fields
     * in afterCreateNewData and customSaveAction.
     */
    private final static List<String> f7keys = Arrays.asList(
        DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH),
        DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH),
        DimTypesEnum.YEAR.getNumber().toLowerCase(Locale.ENGLISH),
        DimTypesEnum.PERIOD.getNumber().toLowerCase(Locale.ENGLISH),
        DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
        DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH)
        );

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Every picker key is mapped to the leaf type before initSingleMemberF7 sets the pickers
        // up.
        asMapF7toType(f7keys,SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject bizruleconfig = (JSONObject) getFormCustomParam("bizruleconfig");
        // Without a bizruleconfig parameter or a copysource value the copy-source fields are left
        // empty.
        if(bizruleconfig==null){
            return;
        }
        String copysource = bizruleconfig.getString("copysource");
        if (StringUtils.isEmpty(copysource)) {
            return;
        }
        // For example "d1@m1,d2@m2" gives two pairs; an entry such as "d3" or "a@b@c" does not
        // split into exactly two parts and is skipped.
        String[] split = copysource.split(",");
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        for (String s : split) {
            String[] pair = s.split("@");
            if(pair.length!=2){
                continue;
            }
            String dim = pair[0];
            String member = pair[1];

            // The dimension token is resolved to its dimension number within this model, and the
            // lower-cased number is the field key to fill.
            String dimNumber = DimTypesEnum.getDimNumber(dim,getModelId());
            String lowercaseDim = dimNumber.toLowerCase(Locale.ENGLISH);

            // An entity member containing "_" is matched by its full string against parent_son
            // numbers: for "P_C_1", splitting with limit 2 gives "C_1" to look up, then "P_C_1" is
            // compared with the main node first and then with its share nodes.
            if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && member.contains("_")){
                String realMember = member.split("_", 2)[1];
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, realMember);
                // 先匹配主节点，否则在共享节点中查找
                if(node.getParent_SonNumber().equals(member)){
                    getModel().setValue(lowercaseDim, node.getId(), 0);
                }else{
                    List<IDNumberTreeNode> shareNodes = node.getShareNodes();
                    // The loop does not stop at a match, so if several share nodes match, the last
                    // one is the value left in the field.
                    for (IDNumberTreeNode shareNode : shareNodes) {
                        if(shareNode.getParent_SonNumber().equals(member)){
                            getModel().setValue(lowercaseDim, shareNode.getId(), 0);
                        }
                    }

                }

            }else{
                // Other dimensions, and entity members without "_", are looked up directly by
                // number.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, member);
                getModel().setValue(lowercaseDim, node.getId(), 0);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId){
            case "closeBeforeSave":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    String msg = BizRuleUtil.validBizRuleNumber(this.getModel().getValue("logic_number").toString() );
                    if(!StringUtils.isEmpty(msg)){
                        this.getView().showTipNotification(msg);
                        return;
                    }
                    if (checkNull()) {
                        btnSave();
                    }
                } else {
                    this.getView().close();
                }

                break;
        }
    }

    @Override
    protected boolean customSaveAction(DynamicObject entity, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope) {
        boolean success = super.customSaveAction(entity, bizRuleFunctionIfCondition, bizRuleFunctionScope);
        if(!success){
            return false;
        }

        BizRuleComponentCopySource bizRuleCopySource = new BizRuleComponentCopySource(new LinkedHashMap<>(16));

        // These stay empty unless the copy-source row holds a process and an entity; they feed the
        // related-process check after the loop.
        String processNumber = "";
        Long entityId = null;

        // 复制源中各上下文维度的成员
        DynamicObject copysourceDy = getModel().getEntryRowEntity("entryentity11", 0);
        for (DimTypesEnum contextDimension : BizRuleConstant.CONTEXT_DIMENSIONS) {
            DynamicObject dy = (DynamicObject) copysourceDy.get(contextDimension.getNumber().toLowerCase(Locale.ENGLISH));
            // Dimensions left empty in the row are not added to the copy source.
            if (dy != null) {
                String number = dy.getString("number");
                bizRuleCopySource.add(contextDimension.getShortNumber(), number);

                if (contextDimension == DimTypesEnum.PROCESS) {
                    processNumber = number;
                }
                if(contextDimension == DimTypesEnum.ENTITY){
                    entityId = dy.getLong("id");
                }
            }
        }

        // For a related process with an entity selected, an extra entity entry holding that
        // entity's virtual entity is added after the one added in the loop.
        if (OrgRelaProcessMembPool.isRelaProcess(processNumber)&& entityId!=null) {
            bizRuleCopySource.add(DimTypesEnum.ENTITY.getShortNumber(), MemberReader.findEntityMemberById(getModelId(), entityId).getVirtualEntity());
        }

        // The same copy-source component is stored as script here and also passed to the copy
        // function below.
        entity.set("copysource", bizRuleCopySource.generateJsScript());

        BizRuleComponent bizRuleFunctionCopy = new BizRuleFunctionCopy(
                entity.getString("logic_log"),
                entity.getString("logic_name"),
                entity.getString("logic_number"),
                bizRuleFunctionIfCondition,
                bizRuleFunctionScope,
                bizRuleCopySource);
        entity.set("logic_js", bizRuleFunctionCopy.generateJsScript());
        return true;
    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releasing this page invokes the parent view's refresh operation.
        this.getView().getParentView().invokeOperation("refresh");
    }
}
