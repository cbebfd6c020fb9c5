/*
 * Dimension dialog for the guide menu. On creation it loads its filter fields from the parent's
 * filter map and caches the model id. It then overwrites model, org view, scenario, currency, year
 * and period with the user's remembered selection for the current application. On confirm, if
 * GuidePageUtils.getFilterMap yields null it names the empty fields and stays open. Otherwise it
 * saves the selection as the new memory and returns the map to the parent, or null when every
 * filter matches the map it was opened with, and closes.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 向导菜单总界面插件
 */

public class GuideMenuInitializePlugin extends GuideBasePlugin {
    /**
     * Maps model field keys to display labels for the "please select" warning. The keys must match
     * the field names read with getValue. The backing HashMap does not keep insertion order, so
     * the order of names in the message can differ from the order here.
     */
    public static final Map<String, String> map = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("model", ResManager.loadKDString("体系", "GuideMenuInitializePlugin_1", "fi-bcm-formplugin", new Object[0]));
        put("scenario", DimEntityNumEnum.SCENARIO.getName());
        put("year", DimEntityNumEnum.YEAR.getName());
        put("period", DimEntityNumEnum.PERIOD.getName());
        put("currency", DimEntityNumEnum.CURRENCY.getName());
        put("cslscheme", ResManager.loadKDString("组织视图", "GuideMenuInitializePlugin_2", "fi-bcm-formplugin", new Object[0]));
    }});

    @Override
    public boolean isReportF7() {
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        GuidePageUtils.loadFilterMapF7(this.getView(), this.getFilterMap(), false);
        // Read before buildUserSelect overwrites "model", so the cache holds the model id as
        // loaded from the parent's filter map.
        getPageCache().put("KEY_MODEL_ID", getValue("model_id").toString());
        buildUserSelect();
        getView().setVisible(true, new String[]{"cslscheme"});
    }


    /**
     * 选择记忆，从记忆表中读取数据
     */
    private void buildUserSelect() {
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        // The remembered selection is scoped to the current user and the application found from
        // the view. Each stored id is a string and is turned into a Long before being set on its
        // field.
        UserSelectModel userSelect = UserSelectServiceHelper.getUserSelect(RequestContext.get().getUid(), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);
        getModel().setValue("model", LongUtil.toLong(userSelect.getModel()));
        getModel().setValue("cslscheme", LongUtil.toLong(userSelect.getCslScheme()));
        getModel().setValue("scenario", LongUtil.toLong(userSelect.getScene()));
        getModel().setValue("currency", LongUtil.toLong(userSelect.getCurrency()));
        getModel().setValue("year", LongUtil.toLong(userSelect.getYear()));
        getModel().setValue("period", LongUtil.toLong(userSelect.getPeriod()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm");
    }

    @Override
    protected void click(String key) {
        if (StringUtil.equals(key, "btn_confirm")) {
            //获取原始页面维度
            Map<String, Long> filterMapOld = (Map<String, Long>) getView().getFormShowParameter().getCustomParam("filterMap");
            //获取赋值后页面维度
            Map<String, Long> filterMapNew = GuidePageUtils.getFilterMap(getView(), true);
            // For example, if scenario and year are empty, their two labels are joined with "、"
            // and put into the localized "请选择%s。" text.
            if (filterMapNew == null) {
                StringJoiner joiner = new StringJoiner("、");
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (Objects.isNull(getView().getModel().getValue(entry.getKey())))
                        joiner.add(entry.getValue());
                }

                getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s。", "GuideMenuInitializePlugin_0", "fi-bcm-formplugin", new Object[0]), joiner.toString()));
                return;
            }
            // The memory is saved before the comparison below, so it is refreshed even when
            // nothing changed.
            SaveCacheToUser(filterMapNew);
            if (filterMapOld != null) {
                boolean equalAll = true;
                for (String filter : filters) {
                    // Values are compared as concatenated strings, so two nulls match ("null"
                    // equals "null") and Longs match by value; an old year of 5 and a new year of
                    // 5 both give "5".
                    equalAll = equalAll && StringUtil.equals(filterMapOld.get(filter) + "", filterMapNew.get(filter) + "");
                }
                if (equalAll) {
                    // A null return tells the parent that the dimensions did not change.
                    filterMapNew = null;
                }
            }
            //将新的维度信息返回父页面
            getView().returnDataToParent(filterMapNew);
            getView().close();
        }
    }

    /**
     * Needs non-null entries for model, scenario, currency, period, year and cslscheme, or
     * toString throws a NullPointerException. The record is stamped with the current user id as
     * modifier and with onlyModel false.
     */
    private void SaveCacheToUser(Map<String, Long> filterMap) {
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setModel(filterMap.get("model").toString());
        userSelectModel.setScene(filterMap.get("scenario").toString());
        userSelectModel.setCurrency(filterMap.get("currency").toString());
        userSelectModel.setPeriod(filterMap.get("period").toString());
        userSelectModel.setYear(filterMap.get("year").toString());
        userSelectModel.setCslScheme(filterMap.get("cslscheme").toString());
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setApplication(application);
        userSelectModel.setOnlyModel(false);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }
}
