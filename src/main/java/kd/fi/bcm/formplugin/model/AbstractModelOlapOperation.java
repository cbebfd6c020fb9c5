package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 类描述：模型操作父类
 **/
public class AbstractModelOlapOperation extends AbstractBaseFormPlugin implements DynamicPage {

    protected static final String FROM = "from_";
    protected static final String TO = "to_";
    protected static final String CLEAR = "clear_";
    protected static final String MODELOLAPSCHEME_CACHE = "ModelOlapScheme";
    protected static final Character BR = '\n';
    protected ModelOlapScheme modelOlapScheme;
    private SchemeContext schemeContext;

    private final static String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String FLEXPANELAP1 = "flexpanelap1";
    private static final String DUPLICATE_TIPS = "duplicateTips";
    private final static Set<String> dims = Sets.newHashSet("Entity", "Scenario", "Year", "Period");

    public ModelOlapScheme getModelOlapScheme() {
        if (modelOlapScheme == null) {
            String cacheValue = getPageCache().get(MODELOLAPSCHEME_CACHE);
            if (StringUtils.isEmpty(cacheValue)) {
                // With no cached copy the scheme is built fresh; the second argument is "0" in
                // copy mode and "1" otherwise.
                modelOlapScheme = new ModelOlapScheme(getModelId(), isCopy() ? "0" : "1");
            } else {
                // Reuses the serialized scheme so that selections survive between requests on the
                // same page.
                modelOlapScheme = (ModelOlapScheme) SerializationUtils.deSerializeFromBase64(cacheValue);
            }
        }
        return modelOlapScheme;
    }

    public void cacheModelOlapScheme() {
        // Must be called after any change to the scheme details, or the next request deserializes
        // the old state.
        getPageCache().put(MODELOLAPSCHEME_CACHE, SerializationUtils.serializeToBase64(getModelOlapScheme()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_copy", "btn_clear", "btn_change", "btn_reset", "btn_save", "btn_ok");
    }


    /**
     * 为动态生成的维度文本框注册点击监听
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (StringUtil.isEmptyString(key)) {
            return;
        }
        // Dimension text boxes are created at runtime, so their click listeners are attached here
        // when the framework asks for the control by key.
        if (key.startsWith(FROM) || key.startsWith(TO)||key.startsWith(CLEAR)) {
            Element controller = getPage(getView()).findElementBySign(e.getKey());
            if (controller != null) {
                TextEdit del = (TextEdit) controller.getControl(getView());
                del.addClickListener(this);
                e.setControl(del);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long model = getModelId();
        // A model id of 0 means no model was passed, and the form cannot build any dimension
        // fields.
        if (model == 0) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空，请检查操作。", "AbstractModelOlapOperation_0",
                    FI_BCM_FORMPLUGIN));
        }
        // Building the page first matters, because the later steps set values on fields that only
        // exist once the page is built.
        loadModelOlapViewByModel();
        setVisiable();
        setDefautValue();
    }

    private void setDefautValue() {
        getModel().setValue("model", getModelId());
        Boolean isdatacollect = (Boolean) getView().getFormShowParameter().getCustomParam("isdatacollect");
        if (isdatacollect != null && isdatacollect) {
            initPassValue();
            getView().setVisible(false, new String[]{FLEXPANELAP1, "btn_reset"});
            getView().setVisible(false, new String[]{FLEXPANELAP1, "btn_save"});
            getView().setVisible(false, new String[]{FLEXPANELAP1, "btn_change"});
        }
    }

    protected void initPassValue() {
        // Each entry maps a dimension number to a JSON object whose keys are member ids and whose
        // values are the scope codes.
        Map<String, Map> paramData = (Map<String, Map>) getView().getFormShowParameter().getCustomParam("paramData");
        Boolean isEdit = (Boolean) getView().getFormShowParameter().getCustomParam("isEdit");
        if (paramData != null) {
            try {
                // Replaces any scheme loaded so far, so only the passed-in dimensions end up in
                // detail "2".
                modelOlapScheme = new ModelOlapScheme(getModelId(), "1");
                paramData.forEach((key, value) -> {
                    JSONObject dimemJson = (JSONObject) value;
                    Dimension dimension = getSchemeContext().getDimensionByNumber(key);
                    Map<Long, Integer> memMap = new HashMap<Long, Integer>(dimemJson.size());
                    for (Map.Entry<String, Object> s : dimemJson.entrySet()) {
                        Long memberID = Long.valueOf(s.getKey());
                        Integer scope = (Integer) s.getValue();
                        memMap.put(memberID, scope);
                    }
                    DimensionScope dimensionScope = new DimensionScope(String.valueOf(getModelId()), dimension, memMap);
                    getSchemeDetails().get("2").put(dimension, dimensionScope);

                    List<Map<String, String>> members = dimensionScope.getdimMembers();
                    String source = dimensionScope.toString();
                    // Each member name in the display text gets its number appended, e.g. "North"
                    // with number "N01" becomes "North(N01)".
                    source = appendMemberNumbers(source, members);
                    this.setValue(CLEAR + key.toLowerCase(Locale.ENGLISH), source);

                    // The field is locked only when isEdit is given and false; a missing isEdit
                    // leaves it editable.
                    if (isEdit != null && !isEdit) {
                        setEnable(CLEAR + key.toLowerCase(Locale.ENGLISH));
                    }
                });

                // The cache is written only after every entry succeeded; on any failure a tip is
                // shown and the cached scheme stays as it was.
                cacheModelOlapScheme();
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("查询条件带入失败。", "AbstractModelOlapOperation_1",
                        FI_BCM_FORMPLUGIN));
            }

        }
    }


    private static String appendMemberNumbers(String source, List<Map<String, String>> members) {
        List<Map<String, String>> sorted = new ArrayList<>(members);
        sorted.sort((a, b) -> b.get("name").length() - a.get("name").length());
        for (int i = 0; i < sorted.size(); i++) {
            source = source.replace(sorted.get(i).get("name"), "\u0000" + (char) (0xE000 + i) + "\u0000");
        }
        for (int i = 0; i < sorted.size(); i++) {
            Map<String, String> member = sorted.get(i);
            source = source.replace("\u0000" + (char) (0xE000 + i) + "\u0000",
                    member.get("name") + "(" + member.get("number") + ")");
        }
        return source;
    }

    private void setVisiable() {
        getView().setVisible(isCopy(), new String[]{"flexpanelap2", "btn_copy"});
        getView().setVisible(!isCopy(), new String[]{FLEXPANELAP1, "btn_clear"});
    }

    private void setEnable(String dimNumber) {
        getView().setEnable(false, new String[]{dimNumber});
    }


    /**
     * 维度值被清空时同步清除对应的维度范围
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        // Only a cleared value is handled here; a non-empty value is set through the F7 callback
        // path.
        if (StringUtil.isEmptyString((String) changeData.getNewValue())) {
            Dimension dimension = getDimensionByFieldKey(key);
            if (isCopy()) {
                String fromKey = FROM + dimension.getNumber().toLowerCase(Locale.ENGLISH);
                String toKey = TO + dimension.getNumber().toLowerCase(Locale.ENGLISH);
                setDimensionRange(fromKey, null);
                setDimensionRange(toKey, null);
                // In copy mode both sides are cleared together and re-enabled, since a range on
                // one side can be borrowed by the other (see getDimensionRange).
                getView().setEnable(true, new String[]{toKey, fromKey});
            } else {
                setDimensionRange(CLEAR + dimension.getNumber().toLowerCase(Locale.ENGLISH), null);
            }
            cacheModelOlapScheme();
        }
    }

    private void loadModelOlapViewByModel() {
        Page page = createArea(getModelOlapScheme().getSchemeContext());
        cacheModelOlapScheme();
        setPage(getView(), page);
        page.updatePage(getView());
    }

    private Page createArea(SchemeContext schemeContext) {
        Page page = new Page();
        if (isCopy()) {
            Area areafrom = new Area("from");
            Area areato = new Area("to");
            for (Dimension dimension : schemeContext.getDimensions()) {
                // Field keys follow prefix plus lower-case dimension number, e.g. "from_entity";
                // getDimensionByFieldKey relies on the part after the first underscore.
                TextEditElement fromElement = new TextEditElement(dimension.getName(), FROM + dimension.getNumber().toLowerCase(Locale.ENGLISH), "entity");
                fromElement.setEditStyle(1);
                areafrom.addElement(fromElement);
                TextEditElement toElement = new TextEditElement(dimension.getName(), TO + dimension.getNumber().toLowerCase(Locale.ENGLISH), "entity");
                toElement.setEditStyle(1);
                areato.addElement(toElement);
            }
            page.addArea(areafrom);
            page.addArea(areato);
        }else {
            Area areaclear = new Area("clear");
            for (Dimension dimension : schemeContext.getDimensions()) {
                TextEditElement fromElement = new TextEditElement(dimension.getName(), CLEAR + dimension.getNumber().toLowerCase(Locale.ENGLISH), "entity");
                fromElement.setEditStyle(1);
                // Entity, Scenario, Year and Period are required in clear mode.
                if (dims.contains(dimension.getNumber())) {
                    fromElement.setMustInput(true);
                }
                fromElement.setLabelWidth(new LocaleString("30%"));
                areaclear.addElement(fromElement);
            }
            page.addArea(areaclear);
        }
        return page;
    }

    public SchemeContext getSchemeContext() {
        if (schemeContext == null) {
            schemeContext = getModelOlapScheme().getSchemeContext();
        }
        return schemeContext;
    }

    protected Map<String, Map<Dimension, DimensionScope>> getSchemeDetails() {
        return getModelOlapScheme().getSchemeDetails();
    }

    /**
     * 设置维度选择范围
     */
    protected void setDimensionRange(String key, DimensionScope dimensionScope) {
        setDimensionRange(key, dimensionScope, true);
    }

    /**
     * 设置维度选择范围（维度成员标记number）
     */
    protected void setDimensionRangeContainNumber(String key, DimensionScope dimensionScope){
        Dimension dimension = getDimensionByFieldKey(key);
        // Always writes to detail "2", whatever the operation mode.
        String type = "2";
        if (dimensionScope == null) {
            getSchemeDetails().get(type).remove(dimension);
            setValue(key, null);
        } else {
            // An empty scope still triggers a tip but is stored anyway.
            if (dimensionScope.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("不能选择空范围。", "AbstractModelOlapOperation_2",
                        FI_BCM_FORMPLUGIN));
            }
            getSchemeDetails().get(type).put(dimension, dimensionScope);
            String source = dimensionScope.toString();
            List<Map<String, String>> members = dimensionScope.getdimMembers();
            for (Map<String, String> member : members) {
                source = source.replace(member.get("name"), member.get("name") + "(" + member.get("number") +
                        ")");
            }
            setValue(key, source);
        }
    }


    /**
     * 设置维度选择范围
     */
    protected void setDimensionRange(String key, DimensionScope dimensionScope, boolean intoCache) {
        Dimension dimension = getDimensionByFieldKey(key);
        // Detail keys: "0" for the from side and "1" for the to side in copy mode, and "2" in
        // clear mode.
        String type = isCopy() ? (key.startsWith(FROM) ? "0" : "1") : "2";
        if (dimensionScope == null) {
            getSchemeDetails().get(type).remove(dimension);
            setValue(key, null);
        } else {
            if (dimensionScope.isEmpty()) {
                // ThreadCache limits the empty-range tip to once per thread, so several dimensions
                // set in one request do not repeat it.
                if(ThreadCache.get(DUPLICATE_TIPS) == null){
                    getView().showTipNotification(ResManager.loadKDString("不能选择空范围。", "AbstractModelOlapOperation_2",
                            FI_BCM_FORMPLUGIN));
                    ThreadCache.put(DUPLICATE_TIPS, "yes");
                }
            }
            // With intoCache false the field still shows the text, but the dimension is dropped
            // from the scheme.
            if (intoCache) {
                getSchemeDetails().get(type).put(dimension, dimensionScope);
            }else{
                getSchemeDetails().get(type).remove(dimension);
            }
            setValue(key, dimensionScope.toString());
        }
    }

    /**
     * 获取维度选择范围
     */
    protected DimensionScope getDimensionRange(String fieldKey) {
        Dimension dimension = getDimensionByFieldKey(fieldKey);
        DimensionScope ds = null;
        if (isCopy()) {
            boolean isfrom = fieldKey.startsWith(FROM);
            ds = getSchemeDetails().get(isfrom ? "0" : "1").get(dimension);
            DimensionScope otherDs = getSchemeDetails().get(isfrom ? "1" : "0").get(dimension);
            // A side with no own range borrows the other side's range only when that range holds
            // more than one entry.
            if (ds == null && otherDs != null && otherDs.size() > 1) {
                ds = otherDs;
            }
        } else {
            ds = getSchemeDetails().get("2").get(dimension);
        }
        return ds;
    }

    protected Dimension getDimensionByFieldKey(String fieldKey) {
        // Takes the segment between the first and second underscore, e.g. "clear_entity" gives
        // "entity"; a key without an underscore throws.
        return getSchemeContext().getDimensionByNumber(fieldKey.split("\\_")[1]);
    }

    protected void resetForm() {
        // Dropping the cached copy makes loadModelOlapViewByModel rebuild an empty scheme.
        getPageCache().remove(MODELOLAPSCHEME_CACHE);
        loadModelOlapViewByModel();
        getSchemeContext().getDimensions().stream().forEach(dim -> {
                    if (isCopy()) {
                        setValue(FROM + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                        setValue(TO + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                    }else{
                        setValue(CLEAR + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                    }
                }
        );
    }

    protected boolean isCopy() {
        // Unboxing throws if "operationStatus" was not passed; true means copy mode.
        return (Boolean) getView().getFormShowParameter().getCustomParam("operationStatus");
    }

    @Override
    public long getModelId() {
        // Unboxing throws if "model" was not passed.
        return ((Long) getView().getFormShowParameter().getCustomParam("model")).longValue();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtil.isEmptyString(key)) {
            return;
        }
        if (key.startsWith(FROM) || key.startsWith(TO)||key.startsWith(CLEAR)) {
            Dimension dimension = getDimensionByFieldKey(key);

            // The cache entry keyed by the dimension number carries the current selection into the
            // F7 form; it is removed first so a stale selection is not shown.
            getPageCache().remove(dimension.getNumber());
            FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(getPageCache(), getModelId(), dimension.getNumber(), dimension.getName());

            DimensionScope dimensionScope = getDimensionRange(key);
            if (dimensionScope != null) {
                getPageCache().put(dimension.getNumber(), SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
            }
            assert para != null;
            para.setCustomParam("sign", dimension.getNumber());
            para.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
            // The field key is the callback id, so the close handler knows which field to fill.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            para.setCloseCallBack(closeCallBack);
            getView().showForm(para);
        }
    }

}
