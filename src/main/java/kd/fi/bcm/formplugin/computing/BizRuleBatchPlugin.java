/*
 * Applies one set of changes to many business rules at once, using the rule ids passed in the form
 * parameter "select_ids" when the OK button is clicked. Chosen scenarios replace each rule's
 * "scatalog" entries on loaded "bcm_bizruleentity" objects. Chosen periods are written as separate
 * "bcm_bizrulescope" rows for each rule. A non-blank priority overwrites each rule's priority, and
 * then the form closes. The scenario and period pickers are limited to leaf members of the current
 * model by beforeF7Select, which this plugin registers for both fields.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class BizRuleBatchPlugin  extends AbstractBaseFormPlugin  {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is handled in click, and the two basedata fields get beforeF7Select so
        // their pick lists can be filtered.
        this.addClickListeners("bar_ok");
        BasedataEdit scenarios = this.getControl("scenarios");
        scenarios.addBeforeF7SelectListener(this);
        BasedataEdit periods = this.getControl("periods");
        periods.addBeforeF7SelectListener(this);
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);

        final String key = ((Control)evt.getSource()).getKey();
        if("bar_ok".equals(key)){
            // 执行批量修改操作

            List<Long> bizRuleIds = (List<Long>)this.getFormCustomParam("select_ids");
            // Assumes "select_ids" holds a non-null list of Long; the same id filter is reused for
            // the scenario load and the priority load.
            QFilter filter = new QFilter("id" , QCP.in, bizRuleIds.toArray());


            // 场景
            DynamicObjectCollection scenarios = (DynamicObjectCollection) this.getModel().getValue("scenarios");

            // 批量修改场景
            if(scenarios != null && !scenarios.isEmpty()){
                // Each rule's scenarios are emptied and saved first, then refilled and saved
                // again, so the stored result holds only the scenarios chosen here.
                DynamicObject[] rules = BusinessDataServiceHelper.load("bcm_bizruleentity", "id, scatalog", new QFilter[]{filter});
                // 清空原场景
                for(DynamicObject rule : rules){
                    rule.getDynamicObjectCollection("scatalog").clear();
                }
                SaveServiceHelper.save(rules);

                // 设置新场景
                for(DynamicObject rule : rules){
                    for(DynamicObject scenario: scenarios){
                        DynamicObjectCollection ruleScenarios = rule.getDynamicObjectCollection("scatalog");
                        // Each added row is built from the collection's own element type and
                        // copies both the basedata object and its id column from the picked
                        // scenario.
                        DynamicObject object = new DynamicObject(ruleScenarios.getDynamicObjectType());
                        object.set("fbasedataid", scenario.get("fbasedataid"));
                        object.set("fbasedataid_id", scenario.get("fbasedataid_id"));
                        ruleScenarios.add(object);
                    }
                }
                SaveServiceHelper.save(rules);
            }

            // 批量修改期间维
            DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("periods");
            // Period-dimension scope rows of all selected rules are deleted whether or not periods
            // were chosen, so leaving the field empty removes the period scope from those rules.
            QFilter filter2 = new QFilter("bizrule" , QCP.in, bizRuleIds.toArray());
            filter2.and(new QFilter("dimension", "=", BizRuleUtil.getPeriodDimensionId(getModelId())));
            DeleteServiceHelper.delete("bcm_bizrulescope", new QFilter[]{filter2});

            if(periods != null && !periods.isEmpty()){
                for(Long bizRuleId: bizRuleIds){
                    // There is one array and one save per rule; for example, 3 rules and 2 periods
                    // give three saves of 2 scope rows each.
                    DynamicObject[] periodDynaObjs = new DynamicObject[periods.size()];
                    for(int i = 0; i < periods.size(); i ++){
                        periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescope");
                        periodDynaObjs[i].set("bizrule", bizRuleId);
                        periodDynaObjs[i].set("dimension", BizRuleUtil.getPeriodDimensionId(getModelId()));
                        // The member is the id of the picked period basedata.
                        periodDynaObjs[i].set("member", periods.get(i).getDynamicObject("fbasedataid").get("id") );
                        periodDynaObjs[i].set("scope", RangeEnum.VALUE_10.getValue());
                    }
                    SaveServiceHelper.save(periodDynaObjs);
                }
            }

            // 批量修改执行顺序
            String priority = (String) this.getModel().getValue("priority");
            // A null or empty priority leaves the existing priorities unchanged.
            if(priority != null && !priority.isEmpty()){
                DynamicObject[] rules = BusinessDataServiceHelper.load("bcm_bizruleentity", "id, priority", new QFilter[]{filter});
                for(DynamicObject rule : rules){
                    rule.set("priority", priority);
                }
                SaveServiceHelper.save(rules);
            }

            // The form closes without returning data to its parent.
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name =  beforeF7SelectEvent.getProperty().getName();
        long modelId = getModelId();
        // Both pickers show only leaf members of the current model.
        QFilter filter = new QFilter("model", "=",modelId);
        filter.and( new QFilter("isleaf", "=",true));
        if("scenarios".equals(name)) {
            ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The scenario picker is switched to single-select.
            param.setMultiSelect(false);
            param.getListFilterParameter().setFilter(filter);
        }else if("periods".equals(name)){
            // Periods also exclude members numbered CurrentPeriod and LastPeriod, and the period
            // picker keeps its own multi-select setting.
            filter.and( new QFilter("number", "not in",new String[]{"CurrentPeriod","LastPeriod"}));
            ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        }
    }
}
