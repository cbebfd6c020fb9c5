/*
 * Edits, per consolidation model, the rows of bcm_annualaccount that drive loss carry-over. Each
 * grid row keeps a serialized LossCarryScheme in the hidden "scheme" column, alongside display
 * text for before-dimension scopes, "after" target members and the apply entity/scene scopes.
 * Column clicks open pickers tagged with callback ids such as "MulTiF7|row|key|number", and
 * closedCallBack parses those ids to update both the visible cell and the serialized scheme of
 * that row. Saving deletes every stored record for the model and writes the rows back in grid
 * order, and unsaved edits block export and prompt before a refresh or close.
 */
package kd.fi.bcm.formplugin.invest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.report.AbjustExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvAnnualAccountPlugin extends AbstractBaseFormPlugin {
    /**
     * Grid key shared by every method here; all row indexes passed around are positions in this
     * entry entity.
     */
    protected String ctl_entryentity = "entryentity";

    /**
     * Callback ids of the two save-first confirm dialogs, matched in confirmCallBack to decide
     * whether a refresh or a close follows the save.
     */
    private static final String CONFIRM_SAVE_THAN_REFRESH = "confirm_save_than_refresh";
    private static final String CONFIRM_SAVE_THAN_CLOSE = "confirm_save_than_close";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvAnnualAccountPlugin.class);

    @Override
    public long getModelId() {
        // Reads the model from the form value "model_id"; a missing value makes toString or
        // parseLong throw, so every dimension lookup below depends on it being set.
        return Long.parseLong(getValue("model_id").toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each loss-carry dimension has two clickable columns, its mapped field (before scope) and
        // the same key with "after" appended (target member); both route to click(String).
        LossCarryScheme.getLossCarryDimCtx(getModelId()).getDimensions().forEach(p ->
                addClickListeners(p.getFieldmapped(), p.getFieldmapped().concat("after")));
        addClickListeners("btn_save", "applyentity", "applyscene");
        addItemClickListeners("advcontoolbarap", "toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies the model passed by the opener into the form before the sequence repair and the
        // reload, which both read getModelId().
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("model"));
        // Repairs stored sequence numbers before refresh reads the configuration.
        updateNoSeqData();

        EntryGrid entryGrid = getControl(ctl_entryentity);
        // Hides every grid column first, then shows only the fixed columns and the columns of
        // dimensions this model uses, so unused dimension fields stay hidden.
        getView().setVisible(Boolean.FALSE, entryGrid.getFieldEdits().stream().map(FieldEdit::getFieldKey).toArray(String[]::new));
        getView().setVisible(Boolean.TRUE, new String[]{"isopen", "applyentity", "applyscene"});

        // Both columns of a dimension get its name as header, so the before and after columns
        // share a caption.
        for (Dimension dim : LossCarryScheme.getDimensions(getModelId())) {
            entryGrid.setColumnProperty(dim.getFieldmapped(), "header", new LocaleString(dim.getName()));
            entryGrid.setColumnProperty(dim.getFieldmapped() + "after", "header", new LocaleString(dim.getName()));
            getView().setVisible(Boolean.TRUE, new String[]{dim.getFieldmapped(), dim.getFieldmapped() + "after"});
        }
        // Fills the grid from stored configuration.
        refresh();

        // Clears the change flag raised by loading, so closing or refreshing right after opening
        // does not ask to save.
        getModel().setDataChanged(false);
        getModel().updateCache();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Cancels the close and lets the confirm callback decide; CONFIRM_SAVE_THAN_CLOSE closes
        // only after a successful save or a "No".
        if (getModel().getDataChanged()) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("内容已变更，是否保存修改", "InvAnnualAccountPlugin_9", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CONFIRM_SAVE_THAN_CLOSE, this));
        }
    }

    /**
     * 升级处理分录序号
     */
    private void updateNoSeqData() {
        // Sequence is treated as broken when more than one record of the model has dseq 1 or any
        // has dseq 0; otherwise nothing is written.
        QFilter model = new QFilter("model", "=", getModelId());
        QFilter noseq = new QFilter("dseq", "=", 1);
        QFilter noseq2 = new QFilter("dseq", "=", 0);
        DynamicObject count = QueryServiceHelper.queryOne("bcm_annualaccount", "count(*) as count", new QFilter[]{model, noseq});
        // Example: records with dseq 1, 1, 2 give count 2, so all three are renumbered 1, 2, 3 in
        // the order load returns them.
        if (count.getInt("count") > 1 || QueryServiceHelper.exists("bcm_annualaccount", new QFilter[]{model, noseq2})) {
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_annualaccount", "dseq",
                    new QFilter[]{model});

            // Numbering restarts at 1 for the whole model, not only for the duplicated records.
            int seq = 1;
            for (DynamicObject dy: dys) {
                dy.set("dseq", seq++);
            }
            SaveServiceHelper.update(dys);
            // Clears the cached schemes so later reads see the new sequence.
            AdjustEntryConfig.get().clearLossCarrySchemeCache(getModelId());
        }
    }

    protected void refresh() {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ctl_entryentity);
        // Rows are rebuilt from scratch; any unsaved grid edits are lost here.
        dynamicObjects.clear();
        List<LossCarryScheme> lossCarrySchemes = AdjustmentServiceHelper.getOverYearCopyConfig(getModelId());
        // With no stored schemes the grid is left empty.
        if (lossCarrySchemes == null || lossCarrySchemes.size() == 0) {
            return ;
        }
        for (LossCarryScheme lossCarryScheme : lossCarrySchemes) {
            DynamicObject currentRow = dynamicObjects.addNew();
            currentRow.set("isopen", lossCarryScheme.isOpen());
            // Null scopes are skipped, so those cells stay blank rather than showing text for an
            // empty scope.
            lossCarryScheme.getSchemeDetails().forEach((dim, dimscope) -> {
                if (dimscope != null) {
                    currentRow.set(((Dimension) dim).getFieldmapped(), ((DimensionScope) dimscope).toString());
                }
            });
            Map<Dimension, DynamicObject> afterDimInfo = lossCarryScheme.getAfterDimenSopeInfo();
            for (Map.Entry<Dimension, DynamicObject> dim : afterDimInfo.entrySet()) {
                String context = null;
                DynamicObject dy = dim.getValue();
                if (dy != null) {
                    // After-members are shown as "number_name", the same format closedCallBack
                    // writes after an AfterF7 pick; a null member writes null into the cell.
                    context = String.format("%s_%s", dy.getString("number"), dy.getString("name"));
                }
                currentRow.set(dim.getKey().getFieldmapped() + "after", context);
            }
            if (lossCarryScheme.getApplyEntityScope() != null) {
                currentRow.set("applyentity", lossCarryScheme.getApplyEntityScope().getApplyString());
            }
            if (lossCarryScheme.getApplySceneScope() != null) {
                currentRow.set("applyscene", lossCarryScheme.getApplySceneScope().getApplyString());
            }
            // The full scheme is serialized into the row so later edits and saves start from it
            // rather than from the display text.
            currentRow.set("scheme", ObjectSerialUtil.toByteSerialized(lossCarryScheme));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        click(evt.getItemKey());
    }

    public void click(final String key) {
        // Keys are matched in order: buttons first, then any key ending in "after", then
        // before-dimension fields, then keys starting with "apply"; a dimension field ending in
        // "after" would take the after branch.
        if ("btn_save".equals(key)) {
            saveData();
        } else if ("btn_import".equals(key)) {
            // The callback id "IMPORT_ANNUALACCOUNT" is what closedCallBack matches to reload the
            // grid after the import form closes.
            invokeOperation("bcm_annaccount_import", "kd.fi.bcm.formplugin.adjust.report.InvAnnualAccountImportPlugin",
                    ResManager.loadKDString("损益结转设置", "InvAnnualAccountPlugin_1", "fi-bcm-formplugin", new Object[0]), "IMPORT_ANNUALACCOUNT");
        } else if ("btn_export".equals(key)) {
            // Export reads stored data, so it is refused while the grid has unsaved edits.
            if (getModel().getDataChanged()) {
                getView().showTipNotification(ResManager.loadKDString("内容已变更，请保存后重试", "InvAnnualAccountPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            EntryGrid billList = (EntryGrid) getControl("entryentity");
            // Selected grid indexes are zero-based; selectRow2Seq shifts them to the one-based
            // sequence numbers that saveData writes.
            int[] selectRows = billList.getSelectRows();
            try {
                String url = AbjustExportUtil.exportAnnualAccSetting(getBizAppId(), getModelId(), selectRow2Seq(selectRows));

                if (StringUtils.isNotEmpty(url)) {
                    // Download and log happen only when the export produced a non-empty URL; an
                    // IOException is logged and shown instead.
                    this.getClientViewProxy().addAction("download", url);
                    this.writeLog(
                        ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", new Object[0]),
                        ResManager.loadKDString("导出成功", "RptAdjustdListPlugin_22", "fi-bcm-formplugin", new Object[0]));
                }
            } catch (IOException e) {
                logger.error(e);
                getView().showErrorNotification(e.getMessage());
            }
        } else if ("btn_refresh".equals(key)) {
            if (getModel().getDataChanged()) {
                getView().showConfirm(ResManager.loadKDString("内容已变更，是否保存修改", "InvAnnualAccountPlugin_9", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CONFIRM_SAVE_THAN_REFRESH, this));
            } else {
                // With no pending edits the refresh operation runs without prompting.
                getView().invokeOperation("refresh");
            }
        } else if (key.endsWith("after")) {
            // 结转后
            Dimension dimension = getDimensionByNumber(key.substring(0, key.lastIndexOf("after")));
            // An unknown dimension field leaves the click without effect.
            if (dimension == null) {
                return ;
            }
            EntryGrid entryGrid = getControl(ctl_entryentity);
            // Opens a single-select list of the dimension's member entity, sorted by number.
            ListShowParameter lsp = ShowFormHelper.createShowListForm(dimension.getEntity(), false);
            lsp.getListFilterParameter().setOrderBy("number");
            QFilter modelFilter = new QFilter("model", "=", getModelId());
            // Custom dimensions share one member entity, so they are narrowed by dimension id;
            // system dimensions are narrowed by key, the account only to loss-carry accounts.
            if (!dimension.isIssys()) {
                modelFilter.and("dimension.id", "=", dimension.getId());
            } else {
                // 系统维度：科目只取损益结转科目
                if ("accountafter".equals(key)) {
                    modelFilter.and("islosscarry", "=", true);
                }
            }
            // Audit trail targets are limited to members whose data source is entry adjustment.
            if ("audittrailafter".equals(key)) {
                modelFilter.and("datasource", "=", DataSourceEnum.ENTRYADJUSTMENT.getOIndex());
            }
            // Only leaf members can be chosen as carry-over targets.
            modelFilter.and("isleaf", "=", "1");
            lsp.getListFilterParameter().setQFilters(Collections.singletonList(modelFilter));

            lsp.setCaption(dimension.getName());
            // The callback id carries the mapped field and the first selected row, so the result
            // is written to the row that was active when the list opened.
            CloseCallBack closeCallBack = new CloseCallBack(this,
                    String.format("AfterF7|%s|%s", dimension.getFieldmapped(), entryGrid.getSelectRows()[0]));
            lsp.setCloseCallBack(closeCallBack);
            getView().showForm(lsp);
        } else if (LossCarryScheme.getLossCarryDimCtx(getModelId()).getFieldMap().containsKey(key)) {
            // 维度范围设置
            Dimension dimension = getDimensionByNumber(key);
            String number = dimension.getNumber();
            // The first selected row is the row whose scope is being edited.
            int currentRow = ((EntryGrid) getControl(ctl_entryentity)).getSelectRows()[0];
            DynamicObject currentRowData = getModel().getEntryEntity(ctl_entryentity).get(currentRow);
            FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(getPageCache(), getModelId(), number, null);
            // 上次的设置
            DimensionScope dimensionScope = getDimenScope(currentRowData, key);
            if (dimensionScope != null) {
                // The previous members of this row are put in the page cache under the dimension
                // number; closedCallBack removes the entry on every MulTiF7 return.
                getPageCache().put(number, SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
            }
            if (para != null) {
                para.setCustomParam("sign", number);
                // Callback id "MulTiF7|row|field|number": closedCallBack reads row from position
                // 1, field from 2 and the cache key from 3.
                CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s|%s|%s|%s", "MulTiF7", currentRow, key, number));
                para.setCloseCallBack(closeCallBack);
                getView().showForm(para);
            }
        } else if (key.startsWith("apply")) {
            // 维度范围设置
            int currentRow = ((EntryGrid) getControl(ctl_entryentity)).getSelectRows()[0];
            DynamicObject currentRowData = getModel().getEntryEntity(ctl_entryentity).get(currentRow);
            DimensionScope dimensionScope = getDimenScope(currentRowData, key);

            FormShowParameter formShowParameter = new FormShowParameter();
            // "applyscene" opens the scenario multi-select form; any other apply key opens the
            // entity picker.
            formShowParameter.setFormId("applyscene".equals(key) ? "bcm_templatemutiscenceset" : "bcm_applyentity_f7");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());
            // Prior members are passed as maps of id, scope and isexcept, the same keys
            // closedCallBack reads from the returned items.
            List<Map<String, Object>> items = new ArrayList<>(16);
            if (dimensionScope != null) {
                dimensionScope.getDimensionMembers().forEach(memberScop -> {
                    items.add(MapInitHelper.ofMap("id", memberScop.getId(), "scope", memberScop.getScope(), "isexcept", memberScop.getApplyType() + ""));
                });
            }
            formShowParameter.setCustomParam("selecteditems", toByteSerialized(items));
            // The last part, "Scenario" or "Entity", is lowercased in closedCallBack to find the
            // dimension for the new scope.
            formShowParameter.setCloseCallBack(
                    new CloseCallBack(this, String.format("%s|%s|%s|%s", "apply", currentRow, key, "applyscene".equals(key) ? "Scenario" : "Entity")));
            getView().showForm(formShowParameter);
        }
    }

    private int[] selectRow2Seq(int[] selectRows) {

        // Example: selected rows {0, 2} become {1, 3}; an empty selection is passed through
        // unchanged.
        if (selectRows.length > 0) {
            return Arrays.stream(selectRows).map(a -> a + 1).toArray();
        }
        return selectRows;
    }

    protected void saveData() {
        // Blank rows are removed first so they are neither checked for duplicates nor saved.
        deleteBlankRows();
        // On a duplicate, nothing is deleted or saved and the change flag stays set, which
        // confirmCallBack uses to stop the pending refresh or close.
        if (checkRepeatDimComb()) {
            DynamicObjectCollection dys = getModel().getEntryEntity(ctl_entryentity);

            // Existing records of the model are removed so the grid fully replaces them, including
            // rows the user deleted.
            DeleteServiceHelper.delete("bcm_annualaccount",
                    new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId()))});
            List<DynamicObject> annaccounts = new ArrayList<>(16);
            // Each row's scheme gets its grid position as sequence (row 0 → 1) and the current
            // isopen value before conversion to a record.
            for (int i = 0; i < dys.size(); i++) {
                LossCarryScheme loss = getLossCarryScheme(i);
                loss.setSeq(i + 1);
                loss.setOpen((Boolean) getModel().getValue("isopen", i));
                annaccounts.add(loss.toDy());
            }
            // All rows are written in one save call.
            SaveServiceHelper.save(annaccounts.toArray(new DynamicObject[0]));

            // Clears cached schemes so other readers load the saved configuration.
            AdjustEntryConfig.get().clearLossCarrySchemeCache(getModelId());

            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InvAnnualAccountPlugin_0", "fi-bcm-formplugin", new Object[0]));
            // Resetting the flag is what confirmCallBack checks to know the save succeeded.
            getModel().setDataChanged(false);
            this.writeLog(
                    ResManager.loadKDString("结转", "InvAnnualAccountPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("结转成功", "InvAnnualAccountPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }

    }

    protected boolean checkRepeatDimComb() {
        DynamicObjectCollection dcs = getModel().getEntryEntity(ctl_entryentity);
        // Compares each pair of rows once: for row i, k runs so the partner is i + k + 1, up to
        // the last row.
        for (int i = 0; i < dcs.size(); i++) {
            // Example with three rows: pairs (0,1), (0,2), (1,2); a match on (0,2) reports rows 1
            // and 3.
            for (int k = 0; k < dcs.size() - 1 - i; k++) {
                DynamicObject rowData1 = dcs.get(i);
                DynamicObject rowData2 = dcs.get(i + k + 1);
                if (checkRowDataEqual(rowData1, rowData2)) {
                    getView().showErrorNotification(String
                            .format(ResManager.loadKDString("第%1$s行和第%2$s行存在相同的分录结转前维度组合。", "InvAnnualAccountPlugin_5", "fi-bcm-formplugin", new Object[0]), i + 1, i + 1 + k + 1));
                    return false;
                }
            }
        }

        return true;
    }

    protected boolean checkRowDataEqual(DynamicObject rowData1, DynamicObject rowData2) {
        // Only two open rows can conflict; if either row is closed the pair is never a duplicate.
        if (rowData1.getBoolean("isopen") && rowData2.getBoolean("isopen")) {
            // Entity and Scenario scopes come from the apply columns; other dimensions use their
            // own field scope, and all dimensions must match for a duplicate.
            return LossCarryScheme.getLossCarryDimCtx(getModelId()).getDimensions().stream().allMatch((dimension) -> {
                String key = ("Entity".equals(dimension.getNumber())) ? "applyentity"
                        : ("Scenario".equals(dimension.getNumber()) ? "applyscene" : dimension.getFieldmapped());
                DimensionScope r1Ds = getDimenScope(rowData1, key);
                DimensionScope r2Ds = getDimenScope(rowData2, key);
                // If either row has no scope for a dimension, that dimension counts as matching;
                // only two differing non-null scopes make the rows distinct.
                if (r1Ds != null && r2Ds != null) {
                    if (!r1Ds.equals(r2Ds)) {
                        return false;
                    }
                }

                return true;
            });
        }
        // Reached when at least one row is closed.
        return false;
    }

    private void deleteBlankRows() {
        DynamicObjectCollection dcs = getModel().getEntryEntity(ctl_entryentity);
        if (dcs.isEmpty()) {
            return;
        }
        // These columns are skipped when judging blankness, so a row with only isopen or a stored
        // scheme and no visible values is removed.
        List<String> noCheckColmun = Arrays.asList("isopen", "id", "seq", "scheme");
        DataEntityPropertyCollection properties = dcs.get(0).getDataEntityType().getProperties();
        List<Integer> nullRow = new ArrayList<>(10);
        for (int rowIndex = 0; rowIndex < dcs.size(); rowIndex++) {
            int finalRowIndex = rowIndex;
            // A row is blank when every other property is null, empty or has an empty string form.
            boolean blankRow = !properties.stream()
                .filter(property -> !noCheckColmun.contains(property.getName()))
                .anyMatch(property -> {
                    final Object value = getModel().getValue(property.getName(), finalRowIndex);
                    return !ObjectUtils.isEmpty(value) && !StringUtil.isEmptyString(value.toString());
                });
            if (blankRow) {
                nullRow.add(rowIndex);
            }
        }
        // Indexes are collected during the scan and deleted in one call, so deleting rows does not
        // shift positions still being checked.
        if(nullRow.size()>0){
            int[] rowIndexs = new int[nullRow.size()];
            for (int i=0;i<nullRow.size();i++){
                rowIndexs[i] = nullRow.get(i);
            }
            getModel().deleteEntryRows(ctl_entryentity, rowIndexs);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Control clicks and toolbar item clicks share click(String), keyed by the control key.
        click(((Control) evt.getSource()).getKey());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returndata = closedCallBackEvent.getReturnData();
        if (action.startsWith("MulTiF7")) {
            // Remove the preselection cache entry put there when the picker was opened, also when
            // the picker is cancelled.
            getPageCache().remove(action.split("\\|")[3]);
        }
        // A null return from the picker leaves the row unchanged; a non-empty result builds a new
        // scope.
        if (action.startsWith("MulTiF7") && returndata != null) {
            // 多F7返回
            String[] actions = action.split("\\|");
            int row = Integer.parseInt(actions[1]);
            String keyNum = actions[2];
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) returndata;
            DimensionScope dimensionScope = null;
            String dimensionstr = null;
            Dimension dim = getDimensionByNumber(keyNum);
            // An empty selection keeps scope and text null, so the cell and the stored scope for
            // this dimension are cleared.
            if (!dynamicObjects.isEmpty()) {
                dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, dynamicObjects);
                dimensionstr = dimensionScope.toString();
            }

            // The display text and the serialized scheme are updated together so the two stay in
            // step.
            getModel().setValue(keyNum, dimensionstr, row);
            changeLossCarryScheme(keyNum, dimensionScope, row);
        } else if (action.startsWith("AfterF7")) {
            // 结转后列表返回
            ListSelectedRowCollection selectedRows = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
            // The return data is null when the list is closed without choosing; then nothing
            // changes.
            String[] actions = action.split("\\|");
            String keyNum = actions[1];
            String row = actions[2];
            // Only the first selected member is used as the carry-over target.
            if (selectedRows != null) {
                ListSelectedRow selectedRow = selectedRows.get(0);
                Object pkid = selectedRow.getPrimaryKeyValue();
                // The scheme stores the member by primary key; the cell shows "number_name",
                // matching refresh.
                changeLossCarryScheme(keyNum + "after", pkid, Integer.parseInt(row));
                getModel().setValue(keyNum + "after",
                        String.format("%s_%s", selectedRow.getNumber(), selectedRow.getName()), Integer.parseInt(row));
            }
        } else if ("IMPORT_ANNUALACCOUNT".equals(action)) {
            refresh();
        } else if (action.startsWith("apply") && closedCallBackEvent.getReturnData() != null) {
            String[] actions = action.split("\\|");
            int row = Integer.parseInt(actions[1]);
            String keyNum = actions[2];
            String dimNum = actions[3];
            // The last callback part "Scenario" or "Entity" is lowercased to look up the dimension
            // by field.
            Dimension dim = getDimensionByNumber(dimNum.toLowerCase());
            DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), dim);
            // The picker returns serialized bytes as text; after deserializing, the "items" list
            // holds maps with id, scope and isexcept.
            Map<String, Object> returnMap = (Map<String, Object>) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            Object items = returnMap.get("items");
            if (items instanceof List) {
                List<Map<String, Object>> datas = (List) items;
                // With no items the scope stays empty but non-null and still replaces the row's
                // previous apply scope.
                if (datas.size() > 0) {
                    for (Map<String, Object> m : datas) {
                        dimensionScope.addDimeMemRange(LongUtil.toLong(m.get("id")),
                                Integer.parseInt(m.get("scope").toString()), Integer.parseInt(m.get("isexcept").toString()));
                    }
                }
            }
            // The scope is set directly on the row's scheme, since changeLossCarryScheme only
            // clears apply scopes.
            LossCarryScheme lossCarryScheme = getLossCarryScheme(row);
            if (keyNum.equals("applyscene")) {
                lossCarryScheme.setApplySceneScope(dimensionScope);
            } else {
                lossCarryScheme.setApplyEntityScope(dimensionScope);
            }
            // Both the display string and the re-serialized scheme are written back to the same
            // row.
            getModel().setValue(keyNum, dimensionScope.getApplyString(), row);
            getModel().setValue("scheme", ObjectSerialUtil.toByteSerialized(lossCarryScheme), row);

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case CONFIRM_SAVE_THAN_REFRESH:
                if (result == MessageBoxResult.Yes) {
                    saveData();
                    if (getModel().getDataChanged()) {
                        break;
                    }
                }
                // The refresh runs after a successful save or when the user chose not to save.
                // On "No", unsaved edits are dropped.
                getView().invokeOperation("refresh");
                break;
            case CONFIRM_SAVE_THAN_CLOSE:
                // A failed save leaves the change flag set, so the form stays open.
                if (result == MessageBoxResult.Yes) {
                    saveData();
                    if (getModel().getDataChanged()) {
                        break;
                    }
                }
                // Clearing the flag keeps beforeClosed from asking again; on "No" unsaved edits
                // are discarded with the close.
                getModel().setDataChanged(false);
                getView().close();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // Only the first change in the set is examined.
        Object newvalue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();
        // Only clearing a cell changes the scheme: the matching scope or target is set to null so
        // it no longer comes back on save or reload.
        if (ObjectUtils.isEmpty(newvalue)) {
            changeLossCarryScheme(key, null, row);
        }
    }

    private LossCarryScheme getLossCarryScheme(int index) {
        // A row with no stored scheme, such as a newly added one, gets a fresh scheme for the
        // current model.
        Object lcs = getModel().getValue("scheme", index);
        if (ObjectUtils.isEmpty(lcs)) {
            return new LossCarryScheme(getModelId());
        }

        // The result is rebuilt from the stored text, so edits to it last only once it is
        // serialized back into "scheme", as changeLossCarryScheme and the apply callback do.
        return (LossCarryScheme) ObjectSerialUtil.deSerializedBytes(lcs.toString());
    }

    private DimensionScope getDimenScope(DynamicObject dy, String keynumber) {
        // Returns null when the row has no stored scheme.
        String ds = dy.getString("scheme");
        if (StringUtils.isNotEmpty(ds)) {
            LossCarryScheme lossCarryScheme = (LossCarryScheme) ObjectSerialUtil.deSerializedBytes(ds);
            // Apply keys map to the apply scopes; any other key is resolved to its dimension and
            // looked up in the scheme details.
            if ("applyentity".equals(keynumber)) {
                return lossCarryScheme.getApplyEntityScope();
            } else if ("applyscene".equals(keynumber)) {
                return lossCarryScheme.getApplySceneScope();
            }
            // A dimension with no entry in the details also yields null.
            return (DimensionScope) lossCarryScheme.getSchemeDetails().get(getDimensionByNumber(keynumber));
        }

        return null;
    }

    protected Dimension getDimensionByNumber(String keyNumber) {
        return LossCarryScheme.getLossCarryDimCtx(getModelId()).getDimensionByField(keyNumber);
    }

    private void changeLossCarryScheme(String key, Object value, int index) {
        LossCarryScheme lossCarryScheme = getLossCarryScheme(index);
        // For "after" keys the value is the picked member's primary key, or null to clear the
        // target.
        if (key.endsWith("after")) {
            Dimension dimension = getDimensionByNumber(key.substring(0, key.lastIndexOf("after")));
            if (value != null) {
                // A new record of the dimension's entity holding only the id stands for the target
                // member inside the scheme.
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
                dy.set("id", value);
                lossCarryScheme.getAfterDimenSopeInfo().put(dimension, dy);
            } else {
                // The dimension stays in the map with a null target, which refresh shows as an
                // empty cell.
                lossCarryScheme.getAfterDimenSopeInfo().put(dimension, null);
            }
        } else {
            // For apply keys the value is ignored and the scope is always cleared.
            if ("applyscene".equals(key)) {
                lossCarryScheme.setApplySceneScope(null);
            } else if ("applyentity".equals(key)) {
                lossCarryScheme.setApplyEntityScope(null);
            } else {
                Dimension dimension = getDimensionByNumber(key);
                // For before-dimension fields the value is stored as given, either a
                // DimensionScope or null.
                lossCarryScheme.getSchemeDetails().put(dimension, value);
            }
        }
        // Writes the updated scheme back, so later reads of the row see the change.
        getModel().setValue("scheme", ObjectSerialUtil.toByteSerialized(lossCarryScheme), index);
    }

}
