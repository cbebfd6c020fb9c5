/*
 * Lets a user page through check reports one at a time and edit each report's note. On creation it
 * queries the reports selected by a serialized filter passed in by the caller. It keeps only those
 * whose formula setting is enabled and caches their ids in the page cache in query order, then
 * shows the report given by the "id" parameter. Toolbar clicks move through that id list, save or
 * quit; when the note has changed, a confirm dialog hands the action to confirmCallBack. Saving
 * merges the note, recomputes the result type, writes both to linked reports in one transaction,
 * then reloads the page.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.FormulaAnalyseUtil;
import kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 校验公式设置集团批注编辑器
 */
public class CheckedNoteEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Page cache key for the JSON list of report ids the user can step through; itemClick refuses
     * every action while it is missing.
     */
    private static final String IDS = "ids";
    /**
     * Page cache key for the id of the report now shown; each loadPage call rewrites it, and its
     * position in the IDS list drives previous and next.
     */
    private static final String CURIDS = "curids";
    /* 菜单 */
    public final static String bar_per = "bar_per";// 上一页；
    public final static String bar_next = "bar_next";// 下一页；
    /**
     * Save and save-and-clear are disabled together when the read-only-org parameter is "true".
     */
    public final static String bar_save = "bar_save";// 保存；
    public final static String bar_saveAndClear = "bar_saveandclear";// 保存并清空；
    public final static String bar_quit = "bar_quit";// 退出；

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so that its item keys reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller passes the filter as a serialized QFilter array string; the sort below (org
        // name ascending, result type descending, then formula number) becomes the navigation
        // order.
        QFilter[] filters = (QFilter[]) ObjectSerialUtil
                .deSerializedBytes((String) this.getFormCustomParam("filter"));
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_chkreport",
                // 校验报告的id、校验报告的组织名称、校验结果类型、校验公式设置的id、公式设置编码
                "id,org.name,chkresulttype,chkformula.id,chkformula.number",
                filters, "org.name asc,chkresulttype desc,chkformula.number");
        // 找出想要的所有校验公式设置的id
        List<Long> chkSettingIds = docs.stream().map(report -> report.getLong("chkformula.id"))
                .collect(Collectors.toList());
        // When no report matches, IDS is never written, so every toolbar click only shows the
        // load-error tip.
        if (CollectionUtils.isNotEmpty(chkSettingIds)) {
            Set<Long> enableSetting = new HashSet<Long>();
            // 找出对应的启用的校验公式
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,status",
                    new QFBuilder("id", "in", chkSettingIds).toArray());
            // Status is compared with the enable index as a string; reports whose setting has any
            // other status are left out of navigation.
            chkSetting.stream()
                    .filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status")))
                    .forEach(set -> enableSetting.add(set.getLong("id")));
            if (CollectionUtils.isNotEmpty(enableSetting)) {
                // 过滤出所有启用的校验公式对应的校验报告
                List<DynamicObject> afterReports = docs.stream()
                        .filter(chk -> enableSetting.contains(chk.getLong("chkformula.id")))
                        .collect(Collectors.toList());
                // 结果报告Id
                List<Long> ids = new ArrayList<>(10);
                for (DynamicObject obj : afterReports) {
                    ids.add(obj.getLong("id"));
                }
                // Stored as JSON because the page cache holds strings; the list keeps the sort
                // order of the query.
                getPageCache().put(IDS, SerializationUtils.toJsonString(ids));
            }
        }
        // The first report shown comes from the "id" parameter and need not be in IDS; then
        // indexOf gives -1, so "previous" reports the first record and "next" loads ids[0].
        if (getFormCustomParam("id") != null) {
            long reportid = (Long) this.getFormCustomParam("id");
            // loadPage throws when the report is gone; the message is shown and the form closes
            // instead of showing stale fields.
            try {
                loadPage(reportid);
            } catch (KDBizException ex) {
                this.getView().showMessage(ex.getMessage());
                this.getView().close();
            }
        }

        // 编辑器界面是包含只读组织
        if ("true".equals(getFormCustomParam("isContainReadOnlyOrg"))) {

            // saveNote checks the same parameter and returns early, so saving is blocked on that
            // path as well.
            this.getView().setEnable(false, bar_save, bar_saveAndClear);

        }
    }

    /**
     * 根据校验报告查询到的id加载界面
     */
    protected void loadPage(long reportid) {
        // Reads through the cache; a null result means the report was deleted, and that is
        // reported as a business error for the caller to handle.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(reportid, "bcm_chkreport");
        if (obj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("报告已经被删除，请刷新列表后重试。", "CheckedNoteEditPlugin_0", "fi-bcm-formplugin"));
        }
        // 初始化界面所有元素
        getModel().setValue("chkresulttype", obj.getString("chkresulttype"));
        getModel().setValue("number", obj.getString("chkformula.number"));
        getModel().setValue("name", obj.getString("chkformula.name"));

        // 查询校验公式setobj
        DynamicObject setobj = BusinessDataServiceHelper.loadSingle(obj.getString("chkformula.id"),
                "bcm_chkformulasetting");

        // Each side stays empty when its template is blank, so the formula field may show only the
        // operator or nothing.
        String left = "";
        String right = "";
        // 左模板转换
        if (StringUtils.isNotEmpty(setobj.getString("lformulatemp"))) {
            // Converts the stored left template using the report's model id and the flag 1; the
            // right side below is converted the same way.
            left = ChkFormulaServiceHelper.tranFormulas(setobj.getString("lformulatemp"), obj.getLong("model.id"),
                    1);
        }
        // 右模板转换
        if (StringUtils.isNotEmpty(setobj.getString("rformulatemp"))) {
            right = ChkFormulaServiceHelper.tranFormulas(setobj.getString("rformulatemp"), obj.getLong("model.id"),
                    1);
        }

        // 获取运算符
        if (CHKTypeEnum.getCHKTypeEnumByIndex(setobj.getInt("comparetype")) != null) {
            // When comparetype maps to a CHKTypeEnum, its name is put between the sides, e.g. left
            // "A", name "X", right "B" gives "AXB"; otherwise the two sides are simply joined.
            getModel().setValue("formula",
                    left + CHKTypeEnum.getCHKTypeEnumByIndex(setobj.getInt("comparetype")).getName() + right);
        } else {
            getModel().setValue("formula", left + right);
        }
        // 取左右结果集（其中包含的报表名称及提示）
        Map<String, String> resultmap = FormulaAnalyseUtil.packFormulaResult(obj.getString("resultmap"));
        // 结果集中没有左右式结果时，由完整公式和结果值生成
        // 左式的结果
        if (resultmap.get("left") == null) {
            // The result map has no left text, so the display is rebuilt from the full left
            // formula and the stored left value through addBracket.
            String leftF = obj.getString("fulllformula");
            getModel().setValue("leftresult", addBracket(obj.getString("leftresult"), leftF));
        } else {
            getModel().setValue("leftresult", resultmap.get("left"));
        }
        // 右式的结果
        if (resultmap.get("right") == null) {
            String rightF = obj.getString("fullrformula");
            getModel().setValue("rightresult", addBracket(obj.getString("rightresult"), rightF));
        } else {
            getModel().setValue("rightresult", resultmap.get("right"));
        }

        // Values are shown in quantile-grouped form without trailing zeros.
        getModel().setValue("result", NumberQuantileValueUtil.change2QuantileValueNoEndZero(obj.getString("calcresultexpr")));
        getModel().setValue("allowamount",
                NumberQuantileValueUtil.change2QuantileValueNoEndZero(obj.getString("chkformula.allowamount")));
        getModel().setValue("note", obj.getString("note"));
        // Setting the note in code marks it changed; clearing the flag stops navigation from
        // treating a fresh load as an unsaved edit.
        getControl("note").getModel().setDataChanged(false);
        // Records the shown report for itemClick and confirmCallBack, and puts the report and
        // setting into the thread cache under "chkreport" and "chkset".
        getPageCache().put(CURIDS, String.valueOf(reportid));
        ThreadCache.put("chkreport", obj);
        ThreadCache.put("chkset", setobj);
    }

    /**
     * Returns the result unchanged for an empty or text-only formula. Otherwise the model splits
     * the formula into placeholder keys and values, and each key in the abstract formula is
     * replaced by its formatted value.
     */
    private String addBracket(String result, String formula) {
        if (StringUtils.isEmpty(formula)) {
            return result;
        }
        if (ChkCheckServiceHelper.isText(formula)) {
            return result;
        }
        ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
        mapFormulaModel.init();
        String abstractF = mapFormulaModel.getAbstractFormula();
        // 对带负号的值加上()
        for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
            String key = entry.getKey();
            StringBuilder formulaExpressinSb = new StringBuilder();
            String value = (String) mapFormulaModel.get(key);
            // Negative values are wrapped in parentheses so they read apart from the operators
            // around them, e.g. a placeholder valued -5 becomes "(" + formatted -5 + ")".
            if (NumberUtils.isNegativeNumber(value)) {
                formulaExpressinSb.append("(");
                formulaExpressinSb.append(NumberQuantileValueUtil.change2QuantileValue(value));
                formulaExpressinSb.append(")");
            } else {
                formulaExpressinSb.append(NumberQuantileValueUtil.change2QuantileValue(value));
            }
            abstractF = abstractF.replace(key, formulaExpressinSb);
        }
        return abstractF;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 报告id集合
        if (getPageCache().get(IDS) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("报告数据加载异常，可能已被删除，请刷新列表后重试。",
                    "CheckedNoteEditPlugin_9", "fi-bcm-formplugin"));
            return;
        }
        List<Long> ids = SerializationUtils.fromJsonString(getPageCache().get(IDS), List.class);
        // 当前界面id
        long id = SerializationUtils.fromJsonString(getPageCache().get(CURIDS), Long.class);
        // Index of the current report in the list; -1 when the shown report is not in it.
        int index = ids.indexOf(id);

        switch (itemKey) {
            case bar_per:
                // 判断是否能够上一页
                if (index > 0) {
                    /* 判断当前批注是否改变 */
                    if (this.getControl("note").getModel().getDataChanged()) {
                        // With unsaved edits the move is deferred: the confirm callback id names
                        // the action, and confirmCallBack completes it.
                        this.getView().showConfirm(ResManager.loadKDString("当前批注已改变，是否需要保存？",
                                        "CheckedNoteEditPlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("perOrSave"));
                        return;
                    } else {
                        id = ids.get(index - 1);
                        loadPage(id);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已经到达第一条。",
                            "CheckedNoteEditPlugin_1", "fi-bcm-formplugin"));
                }
                break;
            case bar_next:
                // Bounds check for "next": with three ids, index 2 is the last one and only gets
                // the tip.
                if (index < ids.size() - 1) {
                    if (this.getControl("note").getModel().getDataChanged()) {
                        this.getView().showConfirm(ResManager.loadKDString("当前批注已改变，是否需要保存？",
                                        "CheckedNoteEditPlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("nextOrSave"));
                        return;
                    } else {
                        id = ids.get(index + 1);
                        loadPage(id);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已经到达最后一条。",
                            "CheckedNoteEditPlugin_2", "fi-bcm-formplugin"));
                }
                break;
            case bar_save:
                // Save passes false and save-and-clear passes true; the flag decides how
                // appendNote merges the notes and whether the forced-pass empty-note check
                // applies.
                saveNote(id, false);
                break;
            case bar_saveAndClear:
                saveNote(id, true);
                break;
            case bar_quit:
                // Quit closes at once unless the note changed, in which case the confirm callback
                // decides.
                if (this.getControl("note").getModel().getDataChanged()) {
                    this.getView().showConfirm(ResManager.loadKDString("当前批注已改变，是否需要保存？",
                                    "CheckedNoteEditPlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("quitOrSave"));
                    return;
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    private void saveNote(long id, boolean isOverwrite) {
        // Read-only organisations never save, even if this is reached other than through the
        // disabled buttons.
        if ("true".equals(getFormCustomParam("isContainReadOnlyOrg"))) {
            return;
        }
        // 批注内容
        String note = getModel().getValue("note").toString();
        // The text typed into "newnote" is merged with the existing note below.
        String newNote = getModel().getValue("newnote").toString();
        // 校验编码
        getModel().getValue("number").toString();
        // 获取校验报告
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_chkreport");
        // 强制通过的报告，覆盖保存时批注不能为空
        if (ChkResultTypeEnum.FORCEPASS.getIndex() == obj.getInt("chkresulttype")) {
            // A forced-pass report may not end up with an empty note, but this is checked only for
            // save-and-clear.
            if (StringUtils.isEmpty(note) && isOverwrite) {
                this.getView().showTipNotification(ResManager.loadKDString("强制通过的报告，批注不能为空。",
                        "CheckedNoteEditPlugin_6", "fi-bcm-formplugin"));
                return;
            }
        }
        // 合并批注
        note = ChkCheckReportListHelper.appendNote(note, newNote, isOverwrite);
        obj.set("note", note);
        String left = obj.getString("fulllformula");
        String right = obj.getString("fullrformula");
        // The recomputed type lives only on this in-memory copy; saveLinkReport loads the report
        // again by its own keys and formulas, so the stored record changes there.
        setChkResultType(note, obj);
        // Each side is parsed into dimension-combination strings; a parse failure throws a
        // business error before the transaction starts.
        List<String> list = getDimCom(left);
        list.addAll(getDimCom(right));
        // 修改所有的报告的批注
        try (TXHandle tx = TX.required()) {
            try {
                // 关联的报告
                saveLinkReport(obj);
                this.dealChkStatus(obj);
            } catch (Throwable e) {
                tx.markRollback();
                log.error("save chkformulasetting note error :", e);
                throw new KDBizException(e.getMessage());
            }
        }
        // The operation log is written only after the transaction succeeded.
        this.writeLog(ResManager.loadKDString("修改批注", "CheckedNoteEditPlugin_8", "fi-bcm-formplugin"),
                String.format(ResManager.loadKDString("%1$s %2$s 修改批注成功",
                                "CheckedNoteEditPlugin_7", "fi-bcm-formplugin"),
                        obj.get("chkformula.number"), obj.get("chkformula.name")));

        // Reloads so the merged note is shown, then empties the input and clears the changed flag
        // so the next move does not prompt.
        loadPage(id);
        getModel().setValue("newnote", "");
        getControl("note").getModel().setDataChanged(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "CheckedNoteEditPlugin_4", "fi-bcm-formplugin"));
    }

    /**
     * 修改批注后，处理检查状态
     */
    private void dealChkStatus(DynamicObject obj) {
        // Check status is refreshed only when the formula's effect type is NoteAndReport.
        CHKCheckEffectEnum ce = CHKCheckEffectEnum
                .getCHKCheckEffectByIndex(obj.getString("chkformula.chkeffecttype"));
        if (CHKCheckEffectEnum.NoteAndReport == ce) {
            long senceId = obj.getLong("scenario.id");
            long yearId = obj.getLong("year.id");
            long periodId = obj.getLong("period.id");
            // The scheme id comes from the form parameters; see getCslschemeId for the default.
            long cslschemeId = getCslschemeId();
            ChkCheckStatusHelper.dealChkStsAfterChangeReport(getModelId(), senceId, yearId, periodId, cslschemeId,
                    new DynamicObject[]{obj});
        }
    }

    private Long getCslschemeId() {
        // A missing "cslschemeId" parameter yields 0.
        return getFormCustomParam("cslschemeId") == null ? Long.valueOf(0L)
                : LongUtil.toLong(getFormCustomParam("cslschemeId"));
    }

    /**
     * Acts only for the NoteAndReport effect type: a non-empty note forces PASS, and an empty note
     * restores the type the stored calculation gives.
     */
    private void setChkResultType(String note, DynamicObject obj) {
        CHKCheckEffectEnum ce = CHKCheckEffectEnum
                .getCHKCheckEffectByIndex(obj.getString("chkformula.chkeffecttype"));
        if (CHKCheckEffectEnum.NoteAndReport == ce) {
            if (StringUtils.isEmpty(note)) {
                BigDecimal allowAmount = obj.getBigDecimal("chkformula.allowamount");
                // With no calculated expression, the stored left result is read as a boolean text,
                // and only "true" passes.
                if (StringUtils.isEmpty(obj.getString("calcresultexpr"))) {
                    // 结果为true表示通过
                    if ("true".equals(obj.getString("leftresult"))) {
                        obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                    } else {
                        obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                    }
                } else {

                    CHKTypeEnum compareType = CHKTypeEnum.getCHKTypeEnumByIndex(obj.getInt("chkformula.comparetype"));
                    BigDecimal calcresult = obj.getBigDecimal("calcresultexpr");
                    // requireNonNull throws NullPointerException when the comparetype index maps
                    // to no enum value.
                    switch (Objects.requireNonNull(compareType)) {
                        case EQUAL:
                            // EQUAL passes within the tolerance by absolute value: result -3 with
                            // allowance 5 gives 3 ≤ 5, PASS; result 7 gives UNPASS.
                            if (calcresult.abs().compareTo(allowAmount.abs()) > 0) {
                                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                            } else {
                                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                            }
                            break;
                        case NOT_EQUALS: {
                            // The other comparisons test the result against zero and ignore the
                            // allowance, e.g. LESS_THAN passes only for a negative result.
                            if (calcresult.compareTo(BigDecimal.ZERO) != 0) {
                                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                            } else {
                                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                            }
                            break;
                        }
                        case LESS_THAN: {
                            if (calcresult.compareTo(BigDecimal.ZERO) < 0) {
                                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                            } else {
                                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                            }
                            break;
                        }
                        case LESS_EQUALS: {
                            if (calcresult.compareTo(BigDecimal.ZERO) <= 0) {
                                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                            } else {
                                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                            }
                            break;
                        }
                        case LARGE_THAN: {
                            if (calcresult.compareTo(BigDecimal.ZERO) > 0) {
                                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                            } else {
                                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                            }
                            break;
                        }

                        case LARGE_EQUALS: {
                            if (calcresult.compareTo(BigDecimal.ZERO) >= 0) {
                                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                            } else {
                                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                // 有批注 设置为通过
                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
            }
        }
    }

    /**
     * 保存关联报告 相同公式定义的本条报告的批注及状态也相应的改变
     */
    private void saveLinkReport(DynamicObject obj) {
        // Linked reports share model, formula setting, org, year, scenario, period and currency
        // with the edited report.
        QFilter qm = QFilter.of(
                "model = ? and chkformula = ? and org =? and year =? and scenario =? and period=? and currency=?",
                obj.getLong("model.id"), obj.getLong("chkformula.id"), obj.getLong("org.id"),
                obj.getLong("year.id"), obj.getLong("scenario.id"), obj.getLong("period.id"),
                obj.getLong("currency.id"));
        // Only the fields needed to set the note and recompute the result type are loaded.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
                "id,note,chkresulttype,fulllformula,fullrformula,chkformula.chkeffecttype,chkformula.comparetype,calcresultexpr,leftresult,chkformula.allowamount", new QFilter[]{qm});
        List<DynamicObject> edit = new ArrayList<>();
        if (objs != null) {
            String comleft = obj.getString("fulllformula");
            String comright = obj.getString("fullrformula");
            // 左右公式相同，则为关联报告
            for (DynamicObject chk : objs) {
                String left = chk.getString("fulllformula");
                String right = chk.getString("fullrformula");
                // A report counts as linked only when both full formulas match exactly; the edited
                // report itself matches and so is saved here.
                if (comleft.equals(left) && comright.equals(right)) {
                    edit.add(chk);
                }
            }
        }
        if (!edit.isEmpty()) {
            String note = obj.getString("note");
            edit.forEach(e -> {
                e.set("note", note);
                // Every linked report gets the same note and has its type recomputed from its own
                // stored results.
                setChkResultType(note, e);
            });
            // All linked reports are saved in a single call inside the caller's transaction.
            SaveServiceHelper.save(edit.toArray(new DynamicObject[0]));
        }
    }

    private List<String> getDimCom(String formula) {

        // An empty formula gives an empty list without parsing.
        if (StringUtils.isEmpty(formula)) {
            return new ArrayList<>(1);
        }
        List<String> list = new ArrayList<>(10);
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            // 解析公式表达式
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // A parse with no function list yields no combinations.
        if (pair.p2 == null) {
            return list;
        }

        Map<String, String> map = new HashMap<>(16);
        for (IFormula f : pair.p2) {
            // Only V functions contribute; each parameter is read as "shortnumber.member".
            if ("V".equalsIgnoreCase(f.getName())) {
                for (int i = 0; i < f.getParamList().size(); i++) {
                    ParamItem pi = f.getParamList().get(i);
                    String shortnumber = pi.toString().split("\\.")[0];
                    // Parameters whose prefix is "@TMP" are skipped and take no dimension lookup.
                    if (shortnumber.equals("@TMP")) {
                        continue;
                    }
                    String member = pi.toString().split("\\.")[1];
                    // Looks up the dimension number for the short number within the current model,
                    // one query per parameter.
                    DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number",
                            new QFilter[]{new QFilter("model", "=", getModelId()),
                                    new QFilter("shortnumber", "=", shortnumber)});
                    map.put(dim.getString("number"), member);
                }
                // The dimension-to-member map is turned into one combination string for each V
                // function.
                DimensionCombination dimCombination = new DimensionCombination(getModelId());
                dimCombination.putAll(map);
                list.add(dimCombination.getDimensionCombineStr());
            }
        }
        return list;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Reads the same cached state as itemClick to rebuild the pending move.
        long id = SerializationUtils.fromJsonString(getPageCache().get(CURIDS), Long.class);
        List<Long> ids = SerializationUtils.fromJsonString(getPageCache().get(IDS), List.class);
        int index = ids.indexOf(id);
        // Yes only saves and leaves the current report shown; No drops the edit and runs the
        // deferred move or quit.
        if ("perOrSave".equals(callBackId) || "nextOrSave".equals(callBackId) || "quitOrSave".equals(callBackId)) {
            if (MessageBoxResult.Yes == mbce.getResult()) {
                saveNote(id, false);
            } else {
                if ("perOrSave".equals(callBackId)) {
                    // itemClick showed this dialog only after checking the bounds, so index-1 and
                    // index+1 are in range here.
                    id = ids.get(index - 1);
                    loadPage(id);
                } else {
                    if ("nextOrSave".equals(callBackId)) {
                        id = ids.get(index + 1);
                        loadPage(id);
                    } else {
                        this.getView().close();
                    }
                }
            }
        }
    }
}
