/*
 * Drives the edit form for a chart-analysis helper plan. It fills the analysis-dimension dropdown
 * from the model's dimensions and lets the user pick range members in a modal selector, delete or
 * reorder them, preview the expanded detail members and choose an alert rule in another modal
 * form. Modal results return through closedCallBack, keyed by the action ids "multiF7",
 * "moveDetailPage" and "alertPage". Saving checks permission, then required input, then code/name
 * uniqueness, and writes the plan and its permission class in one transaction. The page cache
 * holds shared state: the dimension id-to-order map, a snapshot of field values for change
 * detection, and a flag raised whenever the range entry is edited.
 */
package kd.fi.bcm.formplugin.analysishelper;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 图表分析辅助表维护-编辑界面
 */
public class AnaysisHelperEditPlugin extends AbstractBaseFormPlugin implements IBillPlugin, RowClickEventListener {
    private static final String NUMBER = "number"; // 编码
    private static final String NAME = "name"; // 名称
    private static final String ANALYSISTYPE = "analysistype"; // 分析类型
    private static final String ANALYSISDIM = "anaysisdim"; // 分析维度
    /**
     * Page cache key for the JSON map from dimension id to dseq. initDimCombolEdit writes it and
     * showMulTiF7 reads it, so the dropdown must be initialised before the member selector can
     * open.
     */
    private static final String DIMMAPINFO = "dimmapinfo";
    private static final String RANGEMEMBERENTRY = "anaysisdimrange"; // 分析成员范围
    private static final String SHOWPREDIMMEMBER = "showpredimmember"; // 仅显示当前成员前
    private static final String SERIESLIMIT = "serieslimit"; // 系列数量限制
    private static final String ALERTNUM = "alertnum"; // 预警规则
    /**
     * Caps the rows written to the detail preview entry, however many members the range expands
     * to.
     */
    private static final int DETIALENTRYMAXSHOW = 200; // 多分组维度可展示的维度成员个数
    /**
     * Caps the total rows of the range entry when members come back from the selector; rows
     * already present count toward it.
     */
    private static final int DETIALENTRYMAX = 200;// 最多可选维成员个数
    private static final String PERMCLASS = "permclass";
    private static final String DESCRIPTION = "descriprion";
    private static final String ISSHOWDIMLIST = "isshowdimlist";
    private static final String ISCOMWITHDIMLIST = "iscomwithdimlist";
    /**
     * Page cache flag set to "true" by every add, delete, move or rebuild of the range entry;
     * isDataChange reports a change while it is set, and a successful save removes it.
     */
    private static final String ISADDRANGEENYRY = "isaddrangeentry";
    /**
     * Page cache key for the JSON snapshot that cacheModelData writes and isDataChange compares
     * against.
     */
    private static final String DATAPAGECACHE = "dataPageCache";
    /**
     * Written on save and put into the snapshot when the analysis type is not a comparison,
     * because those fields are hidden and cleared for that type.
     */
    private static final String PROPORTION_ANALYSISMEMBER_NUM = "12"; // 占比仅显示当前成员前默认值
    private static final String PROPORTION_SERIES_NUM = "3"; // 占比系列默认值

    @Override
    public void registerListener(EventObject e) {
        // The three toolbars all route to itemClick, which dispatches on the item key.
        addItemClickListeners("tbmain", "advcontoolbarap", "advcontoolbarap1");
        EntryGrid dimRangeGrid = this.getControl("anaysisdimrange");
        dimRangeGrid.addRowClickListener(this);
        // A click on the alert text field reaches click(), which opens the alert settings form.
        TextEdit alert = this.getView().getControl("alertname");
        alert.addClickListener(this);
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        // The permission class picker is limited to the model passed in the "model" custom
        // parameter.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getView().getControl("permclass"), modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Data binding sets field values, so the dirty flag is reset here so that binding alone
        // does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new plan still needs the dimension dropdown, because the "add" button and showMulTiF7
        // read the dimension map it caches.
        initDimCombolEdit();
        setShowDimListEnable(Boolean.FALSE);
        initButton(Boolean.FALSE);
        this.getView().setVisible(Boolean.FALSE, "advconap1");
        this.getView().setEnable(Boolean.FALSE, "ispreset");
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Must run before initRangeMember and the member selector, which both split the selected
        // dimension value and read the cached map.
        initDimCombolEdit();// 初始化维度下拉,让切换维度时可以正常联动
        initRangeMember(); // 初始化范围成员
        initButton(Boolean.TRUE);
        initAlertNum();
        this.getView().setVisible(Boolean.FALSE, "advconap1");
        this.getView().setEnable(Boolean.FALSE, "ispreset"); // 是否是预设方案都设置为false
        // Resets the dirty flag after the setValue calls made by initRangeMember and initAlertNum,
        // so loading does not mark the form modified.
        this.getModel().setDataChanged(false);
        checkIsPreset();
        // The snapshot is taken after all load-time initialisation, so the loaded values become
        // the baseline that isDataChange compares against.
        cacheModelData();
        //根据分析类型校验做联动变化
        if (this.getModel().getValue("analysistype") != null) {
            // isCompared is false only for analysis type "2", which disables the blink option and
            // hides and clears the member-count and series fields.
            this.getView().setEnable(isCompared(), "isbling");
            setSeriesLimitAndDitail(isCompared());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class toolbar handling runs only when the form was opened with type "edit"; the
        // switch below runs in every case.
        if ("edit".equals(this.getView().getFormShowParameter().getCustomParam("type"))) {
            super.itemClick(evt);
        }
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "add":
                // String.valueOf turns an unset value into the text "null", so the check below
                // also compares against that text.
                String dimType = String.valueOf(this.getModel().getValue(ANALYSISDIM));
                if (StringUtil.isEmptyString(dimType) || StringUtil.equals("null", dimType)) {
                    getView().showTipNotification(ResManager.loadKDString("分析维度不能为空。", "AnaysisHelperEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                showMulTiF7();
                break;
            case "bar_save":
                //校验“操作”权限
                String perm = checkPerm();
                if (!StringUtil.isEmptyString(perm)) {
                    getView().showTipNotification(perm);
                    return;
                }
                String msg = checkMustInput();
                if (!StringUtil.isEmptyString(msg)) {
                    getView().showTipNotification(msg);
                    return;
                }
                if (isPlanValid()) {
                    saveAnalysisHelper();
                } else {
                    // 编码或名称已存在
                    getView().showTipNotification(ResManager.loadKDString("编码或名称已存在。", "AnalysisHelperAlertSettingPlugin_12", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "delete":
                deleteEntryRow();
                break;
            case "moveup":
                entryRowMoveUp();
                break;
            case "movedown":
                entryRowMovedown();
                break;
            case "movepage":
                openMovePage();
                break;
            case "preview":
                // The member limit is required only for comparison types; for type "2" it is
                // hidden and cleared, and initDetailMember falls back to 12.
                if ((this.getModel().getValue("showpredimmember") == null) && isCompared()){
                    getView().showTipNotification(ResManager.loadKDString("请先设置\"仅显示当前成员前\"。",
                            "AnaysisHelperEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                String dimInfo = String.valueOf(this.getModel().getValue(ANALYSISDIM));
                // Both checks are needed because String.valueOf(null) yields the non-empty text
                // "null".
                if (this.getModel().getValue(ANALYSISDIM) == null || StringUtil.isEmptyString(dimInfo)) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置\"分析维度\"。", "AnaysisHelperEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Rebuilds the detail entry from the current range rows, then shows the hidden
                // preview panel.
                initDetailMember();
                this.getView().setVisible(Boolean.TRUE, "advconap1");
                break;
            case "close":
                this.getView().setVisible(Boolean.FALSE, "advconap1");
                break;
            case "bar_close":
                // When the fields match the snapshot and the range flag is not set, the dirty flag
                // is cleared so that closing does not treat the form as modified.
                if (!this.isDataChange()) {
                    this.getModel().setDataChanged(false);
                }
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The member selector returns a map; rows are added only when its "okbtn" entry is the
        // text "true" and the "doc" collection holds at least one row.
        if (StringUtil.equals("multiF7", evt.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData != null && "true".equals(returnData.get("okbtn"))) {
                DynamicObjectCollection dimRange = (DynamicObjectCollection) returnData.get("doc");
                if (dimRange == null || dimRange.size() == 0) {
                    return;
                }
                addAllDimEntryEntity(dimRange);
            }
        } else if (StringUtil.equals("moveDetailPage", evt.getActionId())) {
            // The sort form returns the range rows in their new order, and rebuildPage replaces
            // the whole entry with them.
            List<Pair<Long, String>> returnData = (List<Pair<Long, String>>) evt.getReturnData();
            if (returnData != null) {
                rebuildPage(returnData);
            }
        } else if (StringUtil.equals("alertPage", evt.getActionId())) {
            Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
            // displayResult is the readable text shown in alertname, and saveResult is the stored
            // rule kept in alertnum.
            if (returnData != null && returnData.size() != 0) {
                String saveResult = returnData.get("saveResult");
                String displayResult = returnData.get("displayResult");
                this.getModel().setValue("alertname", displayResult);
                this.getModel().setValue("alertnum", saveResult);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            // Range and detail members belong to the previous dimension, so both entries are
            // emptied when the dimension changes.
            case ANALYSISDIM:
                clearEntryEntity();
                break;
            case ISCOMWITHDIMLIST:
                // The checkbox value is compared as text; when it is not "true", the show-list
                // option is also forced off and locked.
                String iscomwithdimlist = String.valueOf(this.getModel().getValue(ISCOMWITHDIMLIST));
                if (StringUtil.equals("true", iscomwithdimlist)) {
                    setShowDimListEnable(Boolean.TRUE);
                } else {
                    this.getModel().setValue(ISSHOWDIMLIST, false);
                    setShowDimListEnable(Boolean.FALSE);
                }
                break;
            case "analysistype":
                String analysistype = String.valueOf(this.getModel().getValue("analysistype"));
                // Type "2" forces the dimension-list option on and locks it, turns blinking off,
                // and hides and clears the member-count and series fields; any other type unlocks
                // them again.
                if (StringUtil.equals("2", analysistype)) {
                    this.getModel().setValue(ISCOMWITHDIMLIST, true);
                    this.getView().setEnable(Boolean.FALSE, "iscomwithdimlist");
                    setBlingMember(false);
                    setSeriesLimitAndDitail(false);
                } else {
                    this.getView().setEnable(Boolean.TRUE, "iscomwithdimlist");
                    setBlingMember(true);
                    setSeriesLimitAndDitail(true);
                }
                // The alert form receives the analysis type, so a rule chosen under the old type
                // is cleared whenever the type changes.
                this.getModel().setValue("alertname", "");
                this.getModel().setValue(ALERTNUM, "");
                break;
            case "alertname":
                //如果名称字段被清空，预警规则也随之被清空
                String alertName = String.valueOf(this.getModel().getValue("alertname"));
                // A blank display name leaves the stored rule without a label, so alertnum is
                // cleared with it.
                if (StringUtil.isEmptyString(alertName)) {
                    this.getModel().setValue(ALERTNUM, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first failing message, or an empty string when every check passes; itemClick
     * shows the text and stops the save when it is not empty.
     */
    private String checkMustInput() {
        String msg = "";
        String number = String.valueOf(getModel().getValue(NUMBER));
        if (StringUtil.isEmptyString(number)) {
            msg = ResManager.loadKDString("编码不能为空。", "AnaysisHelperEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }
        String name = String.valueOf(getModel().getValue(NAME));
        if (StringUtil.isEmptyString(name)) {
            msg = ResManager.loadKDString("名称不能为空。", "AnaysisHelperEditPlugin_2", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }
        if (this.getModel().getValue(ANALYSISTYPE) == null) {
            msg = ResManager.loadKDString("分析类型不能为空。", "AnaysisHelperEditPlugin_3", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }

        String dimType = String.valueOf(this.getModel().getValue(ANALYSISDIM));
        if (StringUtil.isEmptyString(dimType)) {
            msg = ResManager.loadKDString("分析维度不能为空。", "AnaysisHelperEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }

        String isShowDimPre = String.valueOf(this.getModel().getValue(SHOWPREDIMMEMBER));
        // The member limit and the series limit are required only when isCompared is true, that is
        // for any analysis type other than "2".
        if (StringUtil.isEmptyString(isShowDimPre) && isCompared()) {
            msg = ResManager.loadKDString("\"仅显示当前成员前\"不能为空。", "AnaysisHelperEditPlugin_5", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }
        String seriesLimit = String.valueOf(this.getModel().getValue("serieslimit"));
        if (StringUtil.isEmptyString(seriesLimit) && isCompared()) {
            msg = ResManager.loadKDString("\"系列数量限制\"不能为空。", "AnaysisHelperEditPlugin_6", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }

        // At least one range row must exist before saving.
        DynamicObjectCollection analysisMemberData = this.getModel().getEntryEntity(RANGEMEMBERENTRY);
        if (analysisMemberData == null || analysisMemberData.size() == 0) {
            msg = ResManager.loadKDString("分析维成员范围不能为空。", "AnaysisHelperEditPlugin_12", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }
        // 编码输入信息校验 编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。
        Matcher matcherNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$").matcher(number);
        // The pattern accepts one or more ASCII letters, digits, dots or hyphens, and the extra
        // tests reject a leading dot or hyphen and consecutive dots. For example "A1.2-b" passes,
        // while "1..2", ".a" and "-a" all fail.
        if (!matcherNumber.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            msg = ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。"
                    , "DiscTemplateEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }
        // The format message is the only one not returned early; it falls through to this return.
        return msg;
    }

    @Override
    public void click(EventObject evt) {
        // Only the alertname control registers a click listener in registerListener, so no other
        // key is expected here.
        String opkey = ((Control) evt.getSource()).getKey();
        switch (opkey) {
            case "alertname":
                //选择分析类型后可点输入框弹出设置界面
                if (this.getModel().getValue("analysistype") == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择分析类型。", "AnalysisHelperAlertSettingPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                openAlertChoosePage();
                break;
            default:
                break;
        }
    }

    /**
     * 打开预警设置界面
     */
    private void openAlertChoosePage() {
        // An unset rule is passed as the text "null" because of String.valueOf; the type lets the
        // alert form offer rules that fit it.
        String alertValue = String.valueOf(this.getModel().getValue("alertnum"));
        String analysisType = String.valueOf(this.getModel().getValue("analysistype"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bcm_alertfilter_entry");
        formShowParameter.setCustomParam("alertnum", alertValue);
        formShowParameter.setCustomParam("analysistype", analysisType);
        // The result returns to closedCallBack under the "alertPage" action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "alertPage");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验编码/名称是否存在
     */
    private boolean isPlanValid() {
        DynamicObject analysisDy = getModel().getDataEntity();
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        //判断编码/名称是否存在
        QFilter qFilter = new QFilter("model", "=", modelId).and(
                new QFilter(NUMBER, "=", analysisDy.getString(NUMBER)).or(new QFilter(NAME, "=", analysisDy.getString(NAME))));
        // The filter matches rows of the same model whose number or name equals the entered one.
        // For a new plan any match at all means a clash.
        if (isAdd()) {
            boolean exists = QueryServiceHelper.exists("bcm_analysishelper", new QFilter[]{qFilter});
            if (exists) {
                return false;
            }
        } else {
            // 更改编码或名称，查询的记录有可能等于2，一条是更改前的，一条是更改后的，编号或名称相同后查询出了2条记录
            List<Long> ids = QueryServiceHelper.query("bcm_analysishelper", "id", new QFilter[]{qFilter})
                    .stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
            // Distinct ids matching the number or name. Two or more means another plan holds one
            // of the values; for example, editing plan 5 with a number used by plan 7 returns {5,
            // 7} and fails. One id passes only if it is this plan's own id, and none passes.
            if (ids.size() >= 2) {
                return false;
            } else if (ids.size() == 1) {
                if (ids.get(0).longValue() == analysisDy.getLong("id")) {
                    return true;
                } else {
                    return false;
                }

            }
        }
        return true;
    }

    private boolean isAdd() {
        DynamicObject analysisDy = getModel().getDataEntity();
        // An empty or zero id means the entity has not been saved yet.
        if (StringUtil.isEmptyString(analysisDy.getString("id")) || analysisDy.getLong("id") == 0L) {
            return true;
        }
        return false;
    }

    private void saveAnalysisHelper() {
        // TX.required joins or opens a transaction; any Throwable inside is logged as a failed
        // save, marks the transaction for rollback and is rethrown as a KDBizException carrying
        // the error text.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject analysisDy = getModel().getDataEntity();
                Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
                analysisDy.set("model", modelId);
                // 新增的时候设置分析辅助表速查目录 和 数据状态
                if (StringUtil.isEmptyString(analysisDy.getString("id")) || analysisDy.getLong("id") == 0L) {
                    analysisDy.set("status", "0");
                    analysisDy.set("templatecatalog", this.getView().getFormShowParameter().getCustomParam("template"));
                }
                // 占比分析类型时保存辅助表数据给个初始值
                if (!isCompared()) {
                    // For type "2" these fields were cleared in the form, so the fixed defaults 12
                    // and 3 are written instead.
                    analysisDy.set(SHOWPREDIMMEMBER, Integer.parseInt(PROPORTION_ANALYSISMEMBER_NUM));
                    analysisDy.set(SERIESLIMIT, Integer.parseInt(PROPORTION_SERIES_NUM));
                }
                // 写入分析维度的范围成员
                analysisDy.set("anaysisdimrange", this.getModel().getEntryEntity("anaysisdimrange"));
                SaveServiceHelper.save(new DynamicObject[]{analysisDy});
                // The success tip is shown only after the permission class is saved as well.
                PermClassEntityHelper.savePermClass(analysisDy);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnaysisHelperEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
                //保存完成后重置“分析范围”界面元素状态
                getView().getPageCache().remove("isaddrangeentry");
                //保存成功后重新缓存当前数据
                cacheModelData();
                writeLog(true);
            } catch (Throwable e) {
                writeLog(false);
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Opens the modal member selector for the chosen dimension, whose result returns to
     * closedCallBack under "multiF7".
     */
    private void showMulTiF7() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_multiplememberf7b_per");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("model"));
        // The dimension id is the part of the combo value before "/".
        para.setCustomParam("dimensionid", String.valueOf(this.getModel().getValue(ANALYSISDIM)).split("/")[0]);
        Long dimensionid = LongUtil.toLong(String.valueOf(this.getModel().getValue(ANALYSISDIM)).split("/")[0]);
        // The dimension is loaded only to put its localized name into the caption.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionid, "bcm_dimension");
        String pageName =
                String.format(ResManager.loadKDString("%s-成员选择", "AnaysisHelperEditPlugin_13", "fi-bcm-formplugin", new Object[0]),
                        dimension.getLocaleString(NAME).getLocaleValue());
        para.setCaption(pageName);
        // The dseq looked up here comes from the map that initDimCombolEdit cached; it is passed
        // as the "dimension" parameter.
        Map<String, String> diminfo = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(DIMMAPINFO), Map.class);
        String desq = diminfo.get(String.valueOf(this.getModel().getValue(ANALYSISDIM)).split("/")[0]);
        para.setCustomParam("dimension", desq);
        para.setCustomParam("cvtCurrencySet", "true");

        CloseCallBack closeCallBack = new CloseCallBack(this, "multiF7");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);

    }

    /**
     * 加载界面的时候就初始化下拉数据
     */
    private void initDimCombolEdit() {
        // Loads the model's dimensions sorted by dseq. Each combo item shows the dimension name,
        // and its value is the id and the memberform joined by "/"; for example, dimension id 1001
        // gets the value "1001/" followed by its memberform.
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        String dimSelectField = "id,name,dseq,memberform";
        QFilter dimFilter = new QFilter("model", "=", modelId);
        DynamicObject[] dimCollection = BusinessDataServiceHelper.load("bcm_dimension",
                dimSelectField, new QFilter[]{dimFilter}, "dseq");

        ComboEdit dimComboEdit = (ComboEdit) this.getControl("anaysisdim");
        List<ComboItem> fieldData = new ArrayList<>(16);
        //缓存维度id和维度序号的关系
        Map<String, String> dimMap = new HashMap<>(dimCollection.length);
        for (DynamicObject dim : dimCollection) {
            StringBuilder dimInfo = new StringBuilder(dim.getString("id"));
            dimInfo.append("/");
            dimInfo.append(dim.getString("memberform"));
            ComboItem comboItem = new ComboItem(new LocaleString(dim.getString("name")), dimInfo.toString());
            fieldData.add(comboItem);
            dimMap.put(dim.getString("id"), dim.getString("dseq"));
        }
        // The items are rebuilt on every call, replacing any earlier list.
        dimComboEdit.setComboItems(fieldData);
        this.getPageCache().put(DIMMAPINFO, SerializationUtils.toJsonString(dimMap));
    }

    /**
     * 获取维度成员，并复制到分析范围中。
     *
     * @param dimRange 过滤范围对象集合数据实体
     */
    private void addAllDimEntryEntity(DynamicObjectCollection dimRange) {
        // 复制前的分录数据
        DynamicObjectCollection curDy = this.getModel().getEntryEntity(RANGEMEMBERENTRY);
        // Starts the count from the rows already present, so the 200-row cap covers old and new
        // rows together.
        int curSize = curDy.size();
        // Keys have the form value_range, for example "123_10", so the same member chosen with
        // another range type is still added as a separate row.
        Set<String> curRangeList = new HashSet<>(curDy.size());
        for (DynamicObject cd : curDy) {
            StringBuilder dimRangeValue = new StringBuilder(cd.getString("dimrangevalue"));
            dimRangeValue.append("_");
            dimRangeValue.append(cd.getString("dimrange"));
            curRangeList.add(dimRangeValue.toString());
        }

        String dimInfo = String.valueOf(this.getModel().getValue(ANALYSISDIM));
        String dimEntity = "";
        //判断分析维度 例如：0nvpwg/pncj44_m16w14
        if (StringUtils.isNotEmpty(dimInfo)) {
            // Stores the part after "/" as each row's member entity, or an empty string when the
            // value does not split into exactly two parts.
            dimEntity = dimInfo.split("/").length == 2 ? dimInfo.split("/")[1] : "";
        }

        for (DynamicObject dim : dimRange) {
            // Stops once the entry reaches DETIALENTRYMAX rows. For example, with 195 existing
            // rows and 10 new selections, only the first 5 selections not already present are
            // added.
            if (curSize < DETIALENTRYMAX) {
                StringBuilder dimRangeValue = new StringBuilder(dim.getString("mid1"));
                dimRangeValue.append("_");
                dimRangeValue.append(dim.getString("filltypevalue1"));
                // 跳过已存在的范围成员
                if (!curRangeList.contains(dimRangeValue.toString())) {
                    int index = this.getModel().createNewEntryRow(RANGEMEMBERENTRY);
                    this.getModel().setValue("dimrange", dim.getString("filltypevalue1"), index);
                    this.getModel().setValue("dimrangevalue", dim.getString("mid1"), index);
                    this.getModel().setValue("dimname", new LocaleString(dim.getString("mname1")), index);
                    this.getModel().setValue("dimnumber", dim.getString("mnum1"), index);
                    this.getModel().setValue("dimentity", dimEntity, index);
                    curSize++;
                }
            } else {
                break;
            }
        }
        // Marks the range as changed even when every returned row was skipped.
        this.getView().getPageCache().put(ISADDRANGEENYRY, "true");
    }


    private void deleteEntryRow() {
        EntryGrid reportNameEntry = (EntryGrid) getView().getControl("anaysisdimrange");
        // Only the first selected row is deleted.
        if (reportNameEntry.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            int row = reportNameEntry.getSelectRows()[0];
            this.getModel().deleteEntryRow(RANGEMEMBERENTRY, row);
            this.getView().getPageCache().put(ISADDRANGEENYRY, "true");
        }
        // The detail preview is cleared in both branches, so it has to be rebuilt with "preview"
        // after any delete attempt.
        this.getModel().deleteEntryData("anaysismember");
    }

    /**
     * 改变分析维度时，清空分析范围和明细
     */
    private void clearEntryEntity() {
        this.getModel().deleteEntryData(RANGEMEMBERENTRY);
        this.getModel().deleteEntryData("anaysismember");
    }

    /**
     * 初始化范围成员，需要根据id获取和分析维度范围一致
     */
    private void initRangeMember() {
        // Refreshes number and name on each stored range row from the current member data, so
        // renamed members show their current values.
        DynamicObjectCollection rangeDyn = this.getModel().getEntryEntity(RANGEMEMBERENTRY);
        Set<Long> memberIdSet = new HashSet<>(rangeDyn.size());
        for (DynamicObject dimRange : rangeDyn) {
            String dimRangeValue = dimRange.getString("dimrangevalue");
            memberIdSet.add(LongUtil.toLong(dimRangeValue));
        }
        String dimInfo = String.valueOf(this.getModel().getValue(ANALYSISDIM));
        // The member entity is the part of the dimension value after "/"; only number and name are
        // loaded, keyed by id.
        Map<Object, DynamicObject> memberMapSet = BusinessDataServiceHelper.loadFromCache(dimInfo.split("/")[1], "number,name", new QFilter[]{new QFilter("id", "in", memberIdSet)});
        // index advances for every row, so a row whose member is missing keeps the following names
        // on their own rows.
        int index = 0;
        for (DynamicObject dimRange : rangeDyn) {
            String dimRangeValue = dimRange.getString("dimrangevalue");
            // Only the part of the stored value before "_" is used as the member id.
            if (memberMapSet.containsKey(LongUtil.toLong(dimRangeValue.split("_")[0]))) {
                DynamicObject memberRangeDy = memberMapSet.get(LongUtil.toLong(dimRangeValue.split("_")[0]));
                String name = memberRangeDy.getString(NAME);
                String number = memberRangeDy.getString(NUMBER);
                this.getModel().setValue("dimnumber", number, index);
                this.getModel().setValue("dimname", name, index);
            }
            index++;
        }
    }

    /**
     * 根据范围成员查询明细成员并加载到“明细”里。
     */
    private void initDetailMember() {
        // Expands each range row into member ids, orders the first maxMember of them by row and by
        // dimension order, appends the rest unordered, and writes up to DETIALENTRYMAXSHOW rows to
        // the preview.
        this.getModel().deleteEntryData("anaysismember");
        // An unset member limit falls back to 12.
        int maxMember = this.getModel().getValue(SHOWPREDIMMEMBER) == null ? 12 : (int) this.getModel().getValue(SHOWPREDIMMEMBER);
        String dimInfo = String.valueOf(this.getModel().getValue(ANALYSISDIM));
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("model");
        String entityName = dimInfo.split("/")[1];
        DynamicObjectCollection memberDys = this.getModel().getEntryEntity(RANGEMEMBERENTRY);
        // 以防有重复数据
        Set<Long> memberIds = new HashSet<>(memberDys.size()); //所有分析成员
        int index = 0;
        Map<Integer, Set<Long>> indexSortMap = new HashMap<>(16);  //成员按照维度成员范围分行缓存id
        Set<Long> repeatMemberids = new HashSet<>(16); //重复数据的缓存集合
        for (DynamicObject memberDy : memberDys) {
            int range = Integer.parseInt(memberDy.getString("dimrange"));
            Long memberId = LongUtil.toLong(memberDy.getString("dimrangevalue"));
            Set<Long> curMemeberIds = new HashSet<>(16);  //当前成员id集合
            // A row with range 10 contributes only its own member; every other range is expanded
            // through QueryMemberDetailsHelper.
            if (range == 10) {
                curMemeberIds.add(memberId);
            } else {
                curMemeberIds.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, memberId, range, modelId, DetailTypeEnum.OTHERS));
            }
            // 去重
            curMemeberIds.removeAll(repeatMemberids);
            repeatMemberids.addAll(curMemeberIds);
            //只缓存上限个数量的范围成员展开id
            if (memberIds.size() < maxMember) {
                if (indexSortMap.get(index) != null) {
                    indexSortMap.get(index).addAll(curMemeberIds);
                } else {
                    indexSortMap.put(index, curMemeberIds);
                }
            }
            // Every expanded id is kept in memberIds, including those beyond the limit; they form
            // the second, unordered part of the preview.
            memberIds.addAll(curMemeberIds);
            index++;
        }
        // 维度成员按照维度成员顺去序排列
        List<Long> finalDyList = new ArrayList<>(maxMember);
        List<Long> sortMemberIds = AnalysisPageServiceHelper.sortDimMembers(LongUtil.toLong(modelId), entityName, memberIds);

        // Walks the rows in range order. A row with several ids adds them in dimension order until
        // maxMember is reached; a single-id row is appended whole unless the limit is already met.
        // Example with maxMember 12: row 0 is a single member A and row 1 expands to 15 ids, so A
        // comes first, then the first 11 of row 1 in sort order, and the loop stops.
        for (int desq = 0; desq < indexSortMap.size(); desq++) {
            Set<Long> curDesqMemberIds = indexSortMap.get(desq);
            if (curDesqMemberIds.size() != 1) {
                for (Long memberId : sortMemberIds) {
                    if (curDesqMemberIds.contains(memberId)) {
                        if (finalDyList.size() < maxMember) {
                            finalDyList.add(memberId);
                        } else {
                            break;
                        }
                    }
                }
            } else {
                if (finalDyList.size() >= maxMember) {
                    break;
                }
                finalDyList.addAll(curDesqMemberIds);
            }
        }
        // 查询所有成员记录赋值回去
        QFBuilder memberFilter = new QFBuilder();
        memberFilter.add(new QFilter("model", "=", LongUtil.toLong(modelId)));
        memberFilter.add(new QFilter("id", "in", finalDyList));
        Map<Object, DynamicObject> curMemberDynMap =
                BusinessDataServiceHelper.loadFromCache(entityName, memberFilter.toArray());
        //重组动态集合顺序查询后排序问题
        DynamicObjectCollection curMemberDyn = new DynamicObjectCollection();
        // The cache load returns an unordered map, so the rows are rebuilt in finalDyList order.
        for (Long curId : finalDyList) {
            curMemberDyn.add(curMemberDynMap.get(curId));
        }
        //  第一波 初始化维成员展示结束
        memberIds.removeAll(finalDyList);
        // 第二波 剩下的memberIds 全部塞进去 都没有序号
        DynamicObjectCollection dys =
                QueryServiceHelper.query(entityName, "id,name,number", new QFilter[]{new QFilter("id", "in", memberIds)});
        //添加 1. 第一波超 maxMember维成员  2. 第二：都没有序号的维成员
        curMemberDyn.addAll(dys);
        if (curMemberDyn.size() == 0) {
            return;
        }
        // The entry gets at most DETIALENTRYMAXSHOW rows, and the loop below stops at the same
        // bound.
        int entryRow = curMemberDyn.size();
        if (curMemberDyn.size() > DETIALENTRYMAXSHOW) {
            entryRow = DETIALENTRYMAXSHOW;
        }
        this.getModel().batchCreateNewEntryRow("anaysismember", entryRow);
        int rowindex = 0;
        for (DynamicObject dy : curMemberDyn) {
            //如果超过，直接结束循环。
            if (rowindex >= DETIALENTRYMAXSHOW) {
                return;
            }
            this.getModel().setValue("detailmember", dy.getString(NAME), rowindex);
            this.getModel().setValue("detailmembernumber", dy.getString(NUMBER), rowindex);
            rowindex++;
        }
    }

    // 分析维成员 上移按钮
    private void entryRowMoveUp() {
        EntryGrid reportNameEntry = (EntryGrid) getView().getControl(RANGEMEMBERENTRY);
        if (reportNameEntry.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Only the first selected row moves; the first row cannot move up.
        int row = reportNameEntry.getSelectRows()[0];
        if (row != 0) {
            this.getModel().moveEntryRowUp(RANGEMEMBERENTRY, row);
            this.getView().getPageCache().put(ISADDRANGEENYRY, "true");
            // The grid is refreshed before the moved row is reselected at its new index, row - 1,
            // so the selection follows the moved row.
            this.getView().updateView(RANGEMEMBERENTRY);
            reportNameEntry.selectRows(row - 1);
        } else {
            getView().showTipNotification(ResManager.loadKDString("该行已经是第一行，不能上移。", "DiscTemplateEditPlugin_18",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    // 分析维成员 下移按钮
    private void entryRowMovedown() {
        EntryGrid reportNameEntry = (EntryGrid) getView().getControl(RANGEMEMBERENTRY);
        if (reportNameEntry.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行。", "DiscTemplateEditPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int row = reportNameEntry.getSelectRows()[0];
        int rowCount = this.getModel().getEntryRowCount(RANGEMEMBERENTRY);
        // The row moves down only when it is not the last row; afterwards it is reselected at row
        // + 1.
        if (rowCount - 1 > row) {
            this.getModel().moveEntryRowDown(RANGEMEMBERENTRY, row);
            this.getView().getPageCache().put(ISADDRANGEENYRY, "true");
            this.getView().updateView(RANGEMEMBERENTRY);
            reportNameEntry.selectRows(row + 1);
        } else {
            getView().showTipNotification(ResManager.loadKDString("该行已经是最后一行，不能下移。", "DiscTemplateEditPlugin_19",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    // 打开分析范围排序界面
    private void openMovePage() {
        // Sends the range rows to the sort form as pairs of a key "value_range" and a display text
        // "number | name"; rebuildPage splits both formats apart again.
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        DynamicObjectCollection detailMember = this.getModel().getEntryEntity(RANGEMEMBERENTRY);
        // 格式： rangeValue_range 实体值 number | name
        List<Pair<String, String>> detailMemberList =
                detailMember.stream().map(
                        mem -> Pair.onePair(mem.getString("dimrangevalue") + "_" + mem.getString("dimrange"),
                                mem.getString("dimnumber") + " | " + mem.getString("dimname"))
                ).collect(Collectors.toList());

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bcm_analysis_membermove");
        // The pairs are serialized to JSON because custom parameters are passed as strings.
        formShowParameter.setCustomParam("entry", SerializationUtils.toJsonString(detailMemberList));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "moveDetailPage");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 重新构造分析范围
     *
     * @param returnData -- 排序界面返回的数据
     *                   第一个值是 rangeValue_dimrange
     *                   第二个值是 number | name
     */
    private void rebuildPage(List<Pair<Long, String>> returnData) {
        // Replaces the whole range entry with the returned order. For example, the pair ("123_10",
        // "A01 | Cash") becomes dimrangevalue 123, dimrange 10, dimnumber A01 and dimname Cash.
        this.getModel().deleteEntryData(RANGEMEMBERENTRY);
        this.getModel().batchCreateNewEntryRow(RANGEMEMBERENTRY, returnData.size());
        String dimInfo = String.valueOf(this.getModel().getValue(ANALYSISDIM));
        // The member entity is recomputed from the current dimension value, as in
        // addAllDimEntryEntity.
        String dimEntity = StringUtils.isNotEmpty(dimInfo) && dimInfo.split("/").length == 2 ? dimInfo.split("/")[1] : "";
        int rowindex = 0;
        for (Pair<Long, String> data : returnData) {
            String nameInfo = String.valueOf(data.p1);
            this.getModel().setValue("dimentity", dimEntity, rowindex);
            this.getModel().setValue("dimrange", nameInfo.split("_")[1], rowindex);
            // The regex escapes the pipe so that the split happens on the literal " | " separator
            // written by openMovePage.
            this.getModel().setValue("dimname", data.p2.split(" \\| ")[1], rowindex);
            this.getModel().setValue("dimnumber", data.p2.split(" \\| ")[0], rowindex);
            this.getModel().setValue("dimrangevalue", nameInfo.split("_")[0], rowindex);
            rowindex++;
        }
        this.getView().getPageCache().put(ISADDRANGEENYRY, "true");

    }

    private void setShowDimListEnable(Boolean enable) {
        this.getView().setEnable(enable, ISSHOWDIMLIST);
    }

    /**
     * 编辑/新增界面的按钮状态初始化。
     */
    private void initButton(Boolean isEdit) {
        // In edit mode, the show-list option stays locked unless the dimension-list option is on,
        // the dimension-list option is locked for type "2", and preset plans cannot be saved; in
        // new mode only the show-list option is locked.
        if (isEdit && !Boolean.parseBoolean(String.valueOf(this.getModel().getValue(ISCOMWITHDIMLIST)))) {
            setShowDimListEnable(Boolean.FALSE);
        }
        if (isEdit && StringUtil.equals("2", String.valueOf(this.getModel().getValue("analysistype")))) {
            this.getView().setEnable(Boolean.FALSE, "iscomwithdimlist");
        }
        // 新增界面禁用是否显示维度列表
        if (!isEdit) {
            setShowDimListEnable(Boolean.FALSE);
        }
        if (isEdit && Boolean.parseBoolean(String.valueOf(this.getModel().getValue("ispreset")))) {
            this.getView().setEnable(Boolean.FALSE, "bar_save");
        }
    }

    // 预警提示信息展示
    private void initAlertNum() {
        //如果界面有预警,先解析预警信息，然后展示最终预警
        String alertNum = String.valueOf(this.getModel().getValue("alertnum"));
        if (!StringUtil.isEmptyString(alertNum)) {
            String[] alertNumStr = alertNum.split(";");
            StringBuilder disPlayAlert = new StringBuilder();
            for (String alertNums : alertNumStr) {
                String alertCondition = "";
                // 判断是哪种预警类型
                if (alertNums.contains(">")) {
                    alertCondition = ">";
                } else if (alertNums.contains("<")) {
                    alertCondition = "<";
                } else if (alertNums.contains(":")) {
                    alertCondition = ":";
                } else if (alertNums.contains("!")) {
                    alertCondition = "!";
                } else if (alertNums.contains("=")) {
                    alertCondition = "=";
                }
                // The operator is used as a split regex, and none of the five characters has a
                // special meaning there. Each condition becomes its mapped left part, the mapped
                // operator, the raw right part, a space and the mapped separator; for example
                // "x>10" yields mapped(x), mapped(">"), "10", " ", mapped(";").
                String[] alertSplit = alertNums.split(alertCondition);
                disPlayAlert.append(AnalysisPageServiceHelper.mapAlertValue(alertSplit[0]));
                disPlayAlert.append(AnalysisPageServiceHelper.mapAlertValue(alertCondition));
                disPlayAlert.append(alertSplit[1]);
                disPlayAlert.append(' ');
                disPlayAlert.append(AnalysisPageServiceHelper.mapAlertValue(";"));
            }
            this.getModel().setValue("alertname", disPlayAlert.toString());
        }
    }

    private void checkIsPreset() {
        String ispreset = String.valueOf(this.getModel().getValue("ispreset"));
        // Preset plans get their base info, settings panels and range buttons disabled; initButton
        // also disables saving for them.
        if (StringUtil.equals("true", ispreset)) {
            this.getView().setEnable(Boolean.FALSE, "baseinfo", "flexpanelap4", "flexpanelap7",
                    "add", "delete", "moveup", "movedown", "movepage", "flexpanelap2", "flexpanelap3");
        }
    }

    /**
     * 校验当前用户对方案的保存权限，无权限时返回提示信息
     */
    private String checkPerm() {
        // Returns an empty string when saving is allowed, otherwise the no-permission message. The
        // tree list arrives as JSON in the "treelist" custom parameter.
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("treelist"), List.class);
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("template");
        String openType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        String msg = "";
        // 新增方案不校验权限
        if (StringUtil.equals("addnew", openType)) {
            return msg;
        }
        Set<String> nodeIds = new HashSet<>(16);
        nodeIds.add(nodeId);
        if (treeList == null || treeList.size() == 0) {
            return msg;
        }
        // A read-only catalog node blocks the save before any member permission is checked.
        boolean isCataLogOnlyRead = AnalysisPageServiceHelper.isNodeReadOnly(nodeIds, treeList, modelId, getUserId());
        if (isCataLogOnlyRead) {
            msg = ResManager.loadKDString("当前方案没有读写权限，无法保存。", "AnaysisHelperEditPlugin_11", "fi-bcm-formplugin", new Object[0]);
        } else {
            List<Long> noPermIds = new ArrayList<>(16);
            // A user with root permission on the model may always save once the node check passes.
            boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            if (adminUserBol) {
                return msg;
            } else {
                // Plan ids listed under the keys "2" and "1" of the permission map are both
                // treated as lacking permission.
                ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_analysishelper", String.valueOf(modelId), String.valueOf(getUserId()));
                noPermIds.addAll(permMap.get("2"));
                noPermIds.addAll(permMap.get("1"));
            }
            // The check fails only when the current plan's id is one of those ids.
            Long id = LongUtil.toLong(this.getModel().getValue("id"));
            if (noPermIds.contains(id)) {
                msg = ResManager.loadKDString("当前方案没有读写权限，无法保存。", "AnaysisHelperEditPlugin_11", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return msg;
    }

    /**
     * 缓存当前界面数据，用于判断界面数据是否变化
     */
    private void cacheModelData() {
        // Every tracked key is put first with null, so fields that are unset are still recorded
        // and compared later.
        Map<String, String> checkData = new HashMap<>(16);
        checkData.put(NUMBER, null);
        checkData.put(NAME, null);
        checkData.put(PERMCLASS, null);
        checkData.put(DESCRIPTION, null);
        checkData.put(ANALYSISTYPE, null);
        checkData.put(ISCOMWITHDIMLIST, null);
        checkData.put(ISSHOWDIMLIST, null);
        checkData.put(SHOWPREDIMMEMBER, null);
        checkData.put(SERIESLIMIT, null);
        checkData.put(ALERTNUM, null);
        checkData.put(ANALYSISDIM, null);

        if (getModel().getValue(NUMBER) != null) {
            String number = String.valueOf(getModel().getValue(NUMBER));
            checkData.put(NUMBER, number);
        }
        if (getModel().getValue(NAME) != null) {
            // Name and description are stored as their locale value in the current language, and
            // the permission class as its id, which are the same forms isDataChange reads.
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue(NAME);
            checkData.put(NAME, name.getLocaleValue());
        }
        if (getModel().getValue(PERMCLASS) != null) {
            String permclassId = ((DynamicObject) getModel().getValue(PERMCLASS)).getString("id");
            checkData.put(PERMCLASS, permclassId);
        }
        if (getModel().getValue(DESCRIPTION) != null) {
            OrmLocaleValue descriprion = (OrmLocaleValue) getModel().getValue(DESCRIPTION);
            checkData.put(DESCRIPTION, descriprion.getLocaleValue());
        }
        if (getModel().getValue(ANALYSISTYPE) != null) {
            String analysisType = String.valueOf(getModel().getValue(ANALYSISTYPE));
            checkData.put(ANALYSISTYPE, analysisType);
        }
        if (getModel().getValue(ISCOMWITHDIMLIST) != null) {
            String iscomwithdimlist = String.valueOf(getModel().getValue(ISCOMWITHDIMLIST));
            checkData.put(ISCOMWITHDIMLIST, iscomwithdimlist);
        }
        if (getModel().getValue(ISSHOWDIMLIST) != null) {
            String isShowDimList = String.valueOf(getModel().getValue(ISSHOWDIMLIST));
            checkData.put(ISSHOWDIMLIST, isShowDimList);
        }
        //占比分析类型且值为空时填默认值
        if (getModel().getValue(SHOWPREDIMMEMBER) != null) {
            String showpredimmember = String.valueOf(getModel().getValue(SHOWPREDIMMEMBER));
            checkData.put(SHOWPREDIMMEMBER, showpredimmember);
        } else if (!isCompared()) {
            checkData.put(SHOWPREDIMMEMBER, PROPORTION_ANALYSISMEMBER_NUM);
        }
        if (getModel().getValue(SERIESLIMIT) != null) {
            String serieslimit = String.valueOf(getModel().getValue(SERIESLIMIT));
            checkData.put(SERIESLIMIT, serieslimit);
        } else if (!isCompared()) {
            checkData.put(SERIESLIMIT, PROPORTION_SERIES_NUM);
        }
        if (getModel().getValue(ALERTNUM) != null) {
            String alertnum = String.valueOf(getModel().getValue(ALERTNUM));
            checkData.put(ALERTNUM, alertnum);
        }
        if (getModel().getValue(ANALYSISDIM) != null) {
            String analysisDim = String.valueOf(getModel().getValue(ANALYSISDIM));
            checkData.put(ANALYSISDIM, analysisDim);
        }
        String dataStr = SerializationUtils.toJsonString(checkData);
        getView().getPageCache().put(DATAPAGECACHE, dataStr);
    }

    /**
     * 检查界面数据是否变化，进行提示保存
     */
    private boolean isDataChange() {
        // Without a snapshot the form is treated as unchanged.
        String dataStr = getView().getPageCache().get(DATAPAGECACHE);
        if (dataStr != null) {
            Map<String, String> checkData = (Map<String, String>) SerializationUtils.fromJsonString(dataStr, Map.class);
            for (Map.Entry<String, String> data : checkData.entrySet()) {
                // A field that is now empty counts as changed only if the snapshot had a value,
                // except the member and series limits, whose snapshot may hold defaults while the
                // form holds null for type "2".
                if (getModel().getValue(data.getKey()) == null) {
                    if (data.getValue() != null && !SHOWPREDIMMEMBER.equals(data.getKey()) && !SERIESLIMIT.equals(data.getKey())) {
                        return true;
                    }
                    continue;
                }
                String curValue = "";
                // Name and description are compared by locale value, the permission class by id,
                // and every other field by its String.valueOf text.
                if (!NAME.equals(data.getKey()) && !DESCRIPTION.equals(data.getKey())) {
                    if (PERMCLASS.equals(data.getKey())) {
                        curValue = ((DynamicObject) getModel().getValue(data.getKey())).getString("id");
                    } else {
                        curValue = String.valueOf(getModel().getValue(data.getKey()));
                    }
                } else {
                    curValue = ((OrmLocaleValue) getModel().getValue(data.getKey())).getLocaleValue();
                }
                if (Objects.nonNull(curValue) && !curValue.equals(data.getValue())) {
                    return true;
                }
            }
            //分析范围有变化
            if ("true".equals(getView().getPageCache().get(ISADDRANGEENYRY))) {
                return true;
            }
        }
        return false;
    }

    private void writeLog(boolean isSuccess) {
        String number = "";
        String name = "";
        // "edit" opens record a modify operation, and every other open type records an add.
        String openType = (String) this.getView().getFormShowParameter().getCustomParam("type");
        String optionName = "";
        String optionSuccess = "";
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if (getModel().getValue(NUMBER) != null) {
            number = String.valueOf(getModel().getValue(NUMBER));
        }
        if (getModel().getValue(NAME) != null) {
            name = String.valueOf(getModel().getValue(NAME));
        }
        if ("edit".equals(openType)) {
            optionName = ResManager.loadKDString("修改分析方案", "AnaysisHelperEditPlugin_14", "fi-bcm-formplugin", new Object[0]);
        } else {
            optionName = ResManager.loadKDString("新增分析方案", "AnaysisHelperEditPlugin_15", "fi-bcm-formplugin", new Object[0]);
        }
        if (isSuccess) {
            optionSuccess = ResManager.loadKDString("保存成功", "AdjustShareGlobalSettingPlugin_6", "fi-bcm-formplugin", new Object[0]);
        } else {
            optionSuccess = ResManager.loadKDString("保存失败", "InvrelationSearchSetPlugin_8", "fi-bcm-formplugin", new Object[0]);

        }
        // The log description is the number and the name followed by the success or failure text.
        String optionDescrioprion = number + ";" + name + " " + optionSuccess;
        OperationLogUtil.writeOperationLog(optionName, optionDescrioprion, modelId, "bcm_analysishelper");
    }

    private void setBlingMember(boolean flag) {
        // Stores "1" or "0" as well as toggling the control, so turning the option off also clears
        // any value it held.
        this.getView().setEnable(flag, "isbling");
        this.getModel().setValue("isbling", flag ? "1" : "0");
    }

    private void setSeriesLimitAndDitail(boolean flag) {
        // The show-list option is only enabled or disabled here, while the two limit fields are
        // also shown or hidden.
        this.getView().setEnable(flag, SHOWPREDIMMEMBER);
        this.getView().setEnable(flag, SERIESLIMIT);
        this.getView().setEnable(flag, ISSHOWDIMLIST);
        this.getView().setVisible(flag, SHOWPREDIMMEMBER);
        this.getView().setVisible(flag, SERIESLIMIT);
        if (!flag) {
            // Clearing the limits here is why saveAnalysisHelper writes defaults and why
            // isDataChange ignores them when they become null.
            this.getModel().setValue(SHOWPREDIMMEMBER, null);
            this.getModel().setValue(SERIESLIMIT, null);
        }
    }

    /**
     * 判断是否对比
     */
    private boolean isCompared() {
        // Any value other than "2", including an unset type read as "null", counts as a
        // comparison.
        if (StringUtils.equals("2", String.valueOf(this.getModel().getValue("analysistype")))) {
            return false;
        }
        return true;
    }

}
