/*
 * Edits the "top" setting of an extended data area in a modal form: the top field, a count, and an
 * optional map of display settings for the other columns. The opener supplies its state as
 * serialized custom params: the column entry map, the column codes, the model id, the group
 * number, and optionally a previous setting to prefill. The other-settings map is kept in the page
 * cache under "customcolname" and shown as text in the othersetting field. The nested
 * bcm_extarea_othertotal form replaces that map through closedCallBack. Confirm checks the input,
 * returns a Tuple of top field number, count and map to the parent, and closes.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;

@SuppressWarnings("all")
public class ExtendDataAreaTopSettingPlugin extends AbstractTemplateBasePlugin {

    private static final String TOPFIELDS = "topfields";
    private static final String OTHERSETTING = "othersetting";
    private static final String TOPCOUNT = "topcount";
    private static final String BTN_CONFIRM = "btn-confirm";

    /**
     * 获取当前数据模型里所有的维度
     *
     * @return
     */
    private Map<String, DynaEntityObject> getNumberMap() {
        // Deserializes the opener's map, keyed by column number, on every call. When the param is
        // absent, an empty ordered map is returned, so callers need no null check.
        if (getFormCustomParam("extfieldmap") != null) {
            return (Map<String, DynaEntityObject>) (ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("extfieldmap")));
        }
        return new LinkedHashMap<>(16);
    }

    /**
     * 获取当前的列编码
     *
     * @return
     */
    private List<String> getCols() {
        // Follows the same pattern for the column codes: a missing param yields an empty list
        // rather than null.
        if (getFormCustomParam("cols") == null) {
            return new ArrayList<>(16);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("cols"));
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking othersetting opens the nested settings form, and btn-confirm saves; click()
        // dispatches on these two keys.
        addClickListeners(BTN_CONFIRM, OTHERSETTING);
        BasedataEdit basedataEdit = (BasedataEdit) getControl(TOPFIELDS);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * business query for F7
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // 查询数据模型里开启的拓展字段
        Long modelId = (Long) getFormCustomParam("modelid");
        // Limits the F7 list to enabled fields of this model whose number is among the data-type
        // columns (getCurDataCols with true) and whose parent group matches ExtendsGroupNumber. A
        // missing group number is treated as the empty string.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("enable", QCP.equals, TemplateModel.TplStatus.ENABLE.getStatuValue());
        qFilter.and("number", QCP.in, TemplateExtendModelRefUtil.getCurDataCols(getNumberMap(), getCols(), true));
        qFilter.and("parent.number", QCP.equals, getFormCustomParam("ExtendsGroupNumber", ""));
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getColNumberToName() {
        // Maps each column number to its display name, for ext-field and dimension entries only.
        // Other entry types are skipped, and a repeated number keeps the last name. The result is
        // sent to the nested form.
        Map<String, String> numberToNameMap = new HashMap<>();
        Map<String, DynaEntityObject> map = getNumberMap();
        map.forEach((k, v) -> {
            if ((Object) v instanceof ExtFieldEntry) {
                ExtField extField = ((ExtFieldEntry) (Object) v).getExtField();
                numberToNameMap.put(extField.getNumber(), extField.getName());
            } else if ((Object) v instanceof DimFieldEntry) {
                Dimension dimension = ((DimFieldEntry) (Object) v).getDimension();
                numberToNameMap.put(dimension.getNumber(), dimension.getName());
            }
        });
        return numberToNameMap;
    }

    /**
     * Collects the numbers of entries flagged as necessary or as unique-checked. The nested form
     * receives them as mustinputfields.
     */
    private List<String> getMustInputField() {
        List<String> mustInputFields = new ArrayList<>(16);
        Map<String, DynaEntityObject> map = getNumberMap();
        map.forEach((k, v) -> {
            if ((Object) v instanceof DimFieldEntry) {
                DimFieldEntry dimFieldEntry = (DimFieldEntry) (Object) v;
                if (dimFieldEntry.getIsNecessary() || dimFieldEntry.getUniqueCheck()) {
                    mustInputFields.add(dimFieldEntry.getDimension().getNumber());
                }
            } else if ((Object) v instanceof ExtFieldEntry) {
                ExtFieldEntry extFieldEntry = (ExtFieldEntry) (Object) v;
                if (extFieldEntry.getIsNecessary() || extFieldEntry.getUniqueCheck()) {
                    mustInputFields.add(extFieldEntry.getExtField().getNumber());
                }
            }
        });
        return mustInputFields;
    }

    /**
     * after create new data
     *
     * @param e
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
        // Hides othersetting after initData, including when initData has filled it.
        getView().setVisible(false, new String[]{OTHERSETTING});
    }

    /**
     * init data 初始化数据
     */
    private void initData() {
        // Prefills only when the opener passes exttopsetting: p1 is the top field number, p2 the
        // count and p3 the other-settings map. The top field is set only when that number maps to
        // an ExtFieldEntry. For a dimension entry the field stays empty, but the count and map are
        // still applied.
        if (getFormCustomParam("exttopsetting") != null) {
            Tuple<String, Integer, Map<String, String>> topSetting = (Tuple<String, Integer, Map<String, String>>) (ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("exttopsetting")));
            String topNum = topSetting.p1;
            DynaEntityObject dynaEntityObject = getNumberMap().get(topNum);
            if ((Object) dynaEntityObject instanceof ExtFieldEntry) {
                getModel().setValue(TOPFIELDS, ((ExtFieldEntry) (Object) dynaEntityObject).getExtField().getId());
            }
            getModel().setValue(TOPCOUNT, topSetting.p2);
            dealOtherTotalSetting(topSetting.p3);
        }
    }

    /**
     * click event
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case OTHERSETTING:
                openOtherTotalSetting();
                break;
            case BTN_CONFIRM:
                saveData();
                break;
            default:
                break;
        }
    }

    /**
     * 字段值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (OTHERSETTING.equals(key)) {
            // Clearing the text field also drops the cached map. saveData then returns an empty
            // map.
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().equals("")) {
                getPageCache().remove("customcolname");
            }
        }
    }

    /**
     * 打开其他total设置界面
     */
    private void openOtherTotalSetting() {
        // Other settings depend on a chosen top field, so without one only a tip is shown.
        if (getModel().getValue(TOPFIELDS) == null) {
            getView().showTipNotification(ResManager.loadKDString("请先设置Top字段后再操作。", "ExtendDataAreaTopSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // getCurDataCols with false gives the non-data columns, which are the ones the nested form
        // configures. If there are none, a tip is shown and no form opens.
        List<String> noDataCols = TemplateExtendModelRefUtil.getCurDataCols(getNumberMap(), getCols(), false);
        if (noDataCols.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有非数据类字段，不需要设置。", "ExtendDataAreaTopSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("cols", ObjectSerialUtil.toByteSerialized(noDataCols));
        map.put("colnumbertoname", ObjectSerialUtil.toByteSerialized(getColNumberToName()));
        map.put("mustinputfields", ObjectSerialUtil.toByteSerialized(getMustInputField()));
        // Passes the current map back, as serialized text, so the nested form can show the
        // existing choices. The value is null when nothing has been set yet.
        map.put("customcolname", getPageCache().get("customcolname"));

        getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_extarea_othertotal", ShowType.Modal, "",
                new CloseCallBack(this, OTHERSETTING), "", map));
    }

    /**
     * 弹框回调
     *
     * @param evt
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (OTHERSETTING.equals(actionId)) {
            Object returnData = evt.getReturnData();
            // When the nested form returns nothing, the current settings are kept.
            if (returnData != null) {
                dealOtherTotalSetting((Map<String, String>) returnData);
            }
        }
    }

    /**
     * 其他设置里的界面赋值和缓冲值
     *
     * @param map
     */
    private void dealOtherTotalSetting(Map<String, String> map) {
        // An empty map clears both the text and the cache. Otherwise the text shows
        // map.toString(), and the cache holds the serialized map that saveData and
        // openOtherTotalSetting read.
        if (map.isEmpty()) {
            getModel().setValue(OTHERSETTING, null);
            getPageCache().remove("customcolname");
        } else {
            getModel().setValue(OTHERSETTING, map.toString());
            getPageCache().put("customcolname", ObjectSerialUtil.toByteSerialized(map));
        }
    }

    /**
     * 保存数据
     */
    private void saveData() {
        DynamicObject dyo = (DynamicObject) getModel().getValue(TOPFIELDS);
        if (dyo == null) {
            getView().showTipNotification(ResManager.loadKDString("top设置中top字段不能为空。", "ExtendDataAreaTopSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> cusMap = new HashMap<>(16);
        // With no cached value, an empty map is validated and returned.
        if (getPageCache().get("customcolname") != null) {
            cusMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("customcolname"));
        }
        //检查其他显示设置
        TemplateExtendModelRefUtil.checkOtherShowSetting(getNumberMap(), getCols(), cusMap);

        // The Tuple has the same shape initData reads from exttopsetting: the field number, the
        // count parsed from its string form, then the map.
        getView().returnDataToParent(Tuple.create(dyo.getString("number"), Integer.parseInt(getModel().getValue(TOPCOUNT).toString()), cusMap));
        getView().close();
    }
}
