/*
 * Lets a user type a formula, pick a model and optionally a year and period, run the formula
 * through the remote calculation service, and see the returned value. The year and period pickers
 * are filtered to the chosen model, so the model must be set first, and changing the model clears
 * both. On the calculate button the formula text is compacted and sent under the single key "1"
 * together with the model, year and period numbers. The "v" entry of the matching result is then
 * written into the result field.
 */
package kd.fi.bcm.formplugin.debug;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class CalcFormulaDebugPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_calc");

        // Both pickers share one handler, beforeF7Select, which tells them apart by control key.
        BasedataEdit f7 = this.getControl("year");
        f7.addBeforeF7SelectListener(this);
        f7 = this.getControl("period");
        f7.addBeforeF7SelectListener(this);
    }
    

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();

        if(key.equals("year") || key.equals("period")) {
            // With no model there is no id to filter on, so the picker is blocked with a message
            // instead of opening unfiltered.
            if(this.getModel().getValue("model") == null)
                throw new KDBizException(ResManager.loadKDString("请选择体系","CalcFormulaDebugPlugin_0","fi-bcm-formplugin",new Object[0]));
            
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter>	qFilterList = new ArrayList<QFilter>();
            qFilterList.add(new QFilter("model.id", "=",Long.valueOf(this.getModel().getDataEntity().getDynamicObject("model").getLong("id"))));
            // Only the year picker gets the FY prefix match; the period picker is limited by model
            // alone.
            if(key.equals("year")) {
                qFilterList.add(new QFilter("number", "like","FY%"));
            }
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if("model".equals(e.getProperty().getName())) {
            // Years and periods are filtered by model, so earlier picks are cleared to keep them
            // from pairing with a different model.
            this.getModel().setValue("year", null);
            this.getModel().setValue("period", null);
        }

    }



    @Override
    public void click(EventObject evt) {
        String opkey = ((Control) evt.getSource()).getKey();
        if ("btn_calc".equals(opkey)) {
            String formula = ((CodeEdit) getControl("formulas")).getText();
            if (StringUtils.isEmpty(formula)) {
                throw new KDBizException(ResManager.loadKDString("请填写要计算的公式","CalcFormulaDebugPlugin_1","fi-bcm-formplugin",new Object[0]));
            }
            // Line breaks and every space are stripped before sending, so a formula like "a + b"
            // split over lines is sent as "a+b".
            formula = formula.replaceAll("\\n", "");
            formula = formula.replaceAll("\\r", "");
            formula = formula.replaceAll(" ", "");
            Map<String, String> formulas = MapInitHelper.ofMap("1", formula.trim());
            Map<String, String> args = new HashMap<>();

            DynamicObject model = this.getModel().getDataEntity().getDynamicObject("model");
            DynamicObject year = this.getModel().getDataEntity().getDynamicObject("year");
            DynamicObject period = this.getModel().getDataEntity().getDynamicObject("period");


            // Each argument is added only when its field is filled; a missing year or period is
            // simply left out of the map.
            if( model != null )
                args.put("model", model.getString("shownumber"));
            if( year != null )
                args.put("fy", year.getString("number"));
            if( period != null )
                args.put("period", period.getString("number"));
            Object v = MsServiceHelper.invokeService("fi", "bcm", "CalculateMsService", "calculateFormulas",ObjectSerialUtil.toJson(formulas), ObjectSerialUtil.toJson(args));
            // The reply is parsed as a map from formula key to a map of result entries. A null
            // reply becomes an empty map, so the lookups below yield null and the field shows the
            // text "null".
            Map<String, Map<String, Object>> argsMap = v == null ? new HashMap<>(0) : ObjectSerialUtil.parseObject(v.toString(), Map.class);
            Map<String, Object> formulaResult = argsMap.get("1");
            v = formulaResult == null ? null : formulaResult.get("v");
            this.getModel().setValue("txt_result", v == null ? "null" : v.toString());
            this.getView().updateView("txt_result");

            this.getView().showSuccessNotification(ResManager.loadKDString("计算完成","CalcFormulaDebugPlugin_2","fi-bcm-formplugin",new Object[0]));
        }
    }



}
