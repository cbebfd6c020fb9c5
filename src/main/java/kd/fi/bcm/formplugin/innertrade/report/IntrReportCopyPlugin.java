/*
 * Dialog that asks for a target fiscal year and period to copy to and returns their ids to the
 * caller. The model and scenario come from the opener's parameters. On OK, the chosen ids are
 * checked against the source year and period ids, also passed by the opener, to reject copying
 * onto the same year and period.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @description 内部交易复制插件
 */
public class IntrReportCopyPlugin extends AbstractBaseFormPlugin {

    /**
     * Both pickers are limited to leaf members through initSingleMemberF7 in initialize.
     */
    private static final List<String> dimKeys = Arrays.asList("year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //参数初始化
        FormShowParameter params = getView().getFormShowParameter();
        IDataModel dataModel = getModel();
        // Model and scenario are copied from the opener's parameters, while year and period are
        // left for the user to choose.
        dataModel.setValue("model", params.getCustomParam("model"));
        dataModel.setValue("scenario", params.getCustomParam("scenario"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            IDataModel model = getModel();
            // Year and period must be picked, or the user is asked for them. The form must carry
            // Long "year" and "period" parameters, since they are unboxed without null checks.
            DynamicObject yearDyn = (DynamicObject) model.getValue("year");
            DynamicObject periodDyn = (DynamicObject) model.getValue("period");
            FormShowParameter params = getView().getFormShowParameter();
            IFormView view = getView();
            if (yearDyn == null || periodDyn == null) {
                view.showTipNotification(ResManager.loadKDString("请选择目标财年和期间。", "IntrReportCopyPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The copy is rejected only when both ids match the source. A target in the same year
            // but another period passes: for example, source year 5 period 7 with target year 5
            // period 8.
            if (yearDyn.getLong("id") == ((Long) params.getCustomParam("year")).longValue() &&
                    periodDyn.getLong("id") == ((Long) params.getCustomParam("period")).longValue()) {
                view.showTipNotification(ResManager.loadKDString("目标财年期间不能与源财年期间一致。", "MergeStructCopyPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            Map<String, Object> returnData = new HashMap<>();
            // The ids are returned as strings under yearId and periodId, both to the parent and as
            // return data.
            returnData.put("yearId", yearDyn.getString("id"));
            returnData.put("periodId", periodDyn.getString("id"));

            view.returnDataToParent(returnData);
            view.setReturnData(returnData);
            view.close();
        }
    }
}
