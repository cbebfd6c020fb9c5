/*
 * Dialog plugin that collects the inputs for a stage action and returns them to the form that
 * opened it. The opener passes stageaction, modelId and forcecommit as custom parameters.
 * afterCreateNewData uses stageaction to either fill or hide the step selector and to show or hide
 * the flexecpc panel. Clicking btn_ok packs the step, opinion, includeson, ecpccommit value and
 * action into a map, returns it to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.flow;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description : 流程操作界面
 * 
 */
public class FlowStepSelectFormPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // stageaction is read again in click; a null or unknown action matches none of the codes,
        // so the step selector and flexecpc both end up hidden.
        String action = (String) this.getView().getFormShowParameter().getCustomParam("stageaction");

        if (StageOpTypeEnum.APPR.getCode().equals(action)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("flowstep");
            // 设置模板值域
            List<ComboItem> data = new ArrayList(16);

            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");

            DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);

            for (DynamicObject step : flowSteps) {
                // Each item shows the step name and carries the step id as a string, which click
                // reads back as the flowstep value.
                data.add(new ComboItem(new LocaleString(step.getString("name")), step.getString("id")));
            }
            comboEdit.setComboItems(data);
        } else {
            // For any other action the selector and its panel are hidden, so click does not
            // require a step.
            this.getView().setVisible(false, new String[] {"flowstep"});
            this.getView().setVisible(false, new String[] {"flexpanelap3"});
        }

        // flexecpc is shown only for COMMIT and BACK, independently of the branch above.
        this.getView().setVisible(
                StageOpTypeEnum.COMMIT.getCode().equals(action) || StageOpTypeEnum.BACK.getCode().equals(action),
                new String[] {"flexecpc"});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, Object> resultMap = new HashMap(10);
        String step = (String) this.getModel().getValue("flowstep");
        String opinion = (String) this.getModel().getValue("opinion");
        String includeson = (String) this.getModel().getValue("includeson");
        String isEc = (String) this.getModel().getValue("ecpccommit");
        String action = (String) this.getView().getFormShowParameter().getCustomParam("stageaction");
        // Only APPR needs a step; for other actions step may be null and is returned as such.
        if (StageOpTypeEnum.APPR.getCode().equals(action) && StringUtil.isEmptyString(step)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择审批环节", "FlowStepSelectFormPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        resultMap.put("stepid", step);
        resultMap.put("opinion", opinion);
        resultMap.put("includeson", includeson);
        resultMap.put("stageoptype", action);
        resultMap.put("isEc", isEc);

        Boolean forceCommit = (Boolean) this.getView().getFormShowParameter().getCustomParam("forcecommit");

        // A missing or null forcecommit parameter becomes false.
        resultMap.put("forcecommit", Boolean.TRUE.equals(forceCommit));
        this.getView().returnDataToParent(resultMap);

        this.getView().close();

    }
}
