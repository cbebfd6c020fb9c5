/*
 * Backs a modal grid where each field of a trade-elimination template gets a formula, a formula
 * description, an execution order and, for some fields, a merge flag. The caller passes the field
 * entries as a serialized string in the "paperTemplateField" custom parameter, and packageData
 * turns them into grid rows, locking fixed fields and dimension-referenced fields. Edits come back
 * through child forms: the formula editor and the import form both report through closedCallBack,
 * and changing the merge flag may ask for confirmation before clearing a formula. On confirm,
 * getPaperTemplateFieldEntries lays the grid values over a fresh copy of the passed entries and
 * returns them to the parent with the modified flag. The modified flag and the set of dimension
 * rows live in the page cache, so they persist between server round trips of this page.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 交易抵销模板编辑-公式设置
 *
 */
public class FormulaListEditPlugin extends AbstractBaseFormPlugin implements SubPage, DynamicPage {

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String KEY_FORMULA = "formula";
    private static final String KEY_FORMULANAME = "formula_name";
    private static final String KEY_FORMULA_DES = "formulades";
    private static final String KEY_NAME = "name";

    /**
     * 是否合并-成员字段
     */
    private static final String KEY_IS_MERGE = "ismerge";

    private static final String BTN_CONFIRM = "confirm";

    /**
     * Page-cache key for the modified flag; the same key names the flag in the map returned to the
     * parent.
     */
    private static final String IS_MODIFY = "is_modify";

    /**
     * Page-cache key for a JSON set of grid row indices whose fields reference a dimension;
     * packageData writes it and lockCurrentRowFormulaEdit reads it.
     */
    public static final String DIM_INDEX_SET = "DIM_INDEX_SET";

    @Override
    public void beforeBindData(EventObject e) {
        // Rebuilds the grid from the passed entries on every bind; the modified flag is reset
        // afterwards so that loading the rows does not count as a user edit.
        super.beforeBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        entryEntity.clear();
        // The parameter holds the serialized entry list as a string; the cast assumes it
        // deserializes to a List of PaperTemplateFieldEntry.
        List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("paperTemplateField"));
        packageData(fieldList);
        this.setModified(false);
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // formula_name is a clickable cell that opens the formula editor; the toolbar items handle
        // export and import.
        this.addClickListeners(KEY_FORMULANAME, BTN_CONFIRM);
        this.addItemClickListeners("toolbarap", "btn_export", "btn_import");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The editor works on the first selected row only; with no selection nothing opens.
        if (Objects.equals(key, KEY_FORMULANAME)) {

            int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
            if (ArrayUtils.isEmpty(selectRows)) {
                return;
            }
            int selectRow = selectRows[0];
            String formula = (String) this.getModel().getValue(KEY_FORMULA, selectRow);
            Long fieldId = (Long) this.getModel().getValue("id", selectRow);
            String formulaName = (String) this.getModel().getValue(KEY_FORMULANAME, selectRow);
            String fieldName = (String) this.getModel().getValue("fieldname", selectRow);
            FormShowParameter formShowParameter = new FormShowParameter();
            // The caption is the localized title with the field's display name filled into the %s
            // placeholder.
            formShowParameter.setCaption(String.format(ResManager.loadKDString("交易抵销公式编辑-%s", "FormulaListEditPlugin_3", "fi-bcm-formplugin", new Object[0]), fieldName));
            formShowParameter.setFormId("bcm_intrformula");
            // The editor receives the model id, the row's current formula and name, the template
            // and field ids, and the same dimension and usage parameters this form got.
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdFromParam());
            formShowParameter.setCustomParam(KEY_FORMULA, formula);
            formShowParameter.setCustomParam(KEY_FORMULANAME, formulaName);
            formShowParameter.setCustomParam("templateid", this.getFormCustomParam("templateid"));
            formShowParameter.setCustomParam("fieldId", fieldId);
            // 交易方维度
            formShowParameter.setCustomParam("seller", this.getFormCustomParam("seller"));
            // 往来方维度
            formShowParameter.setCustomParam("purchaser", this.getFormCustomParam("purchaser"));
            // 扩展模型维度
            formShowParameter.setCustomParam("mergenode", this.getFormCustomParam("mergenode"));
            // 用途
            formShowParameter.setCustomParam("usage", this.getFormCustomParam("usage"));

            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id is "formula_name", which closedCallBack uses both to match the event
            // and as the property to write the returned name into.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(formShowParameter);
        } else if (Objects.equals(key, BTN_CONFIRM)) {
            Map<String, Object> returnData = new HashMap<>(16);

            // 先转换，再返回
            List<PaperTemplateFieldEntry> fieldList = this.getPaperTemplateFieldEntries();
            // The parent reads the updated entries under "formula" and the edit state under
            // is_modify.
            returnData.put("formula", fieldList);

            returnData.put(IS_MODIFY, this.isModified());
            // The map is serialized to a string before returning, matching how the entries arrived
            // in the custom parameter.
            this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(returnData));
            this.getView().close();
        }
    }

    /**
     * Starts from a fresh deserialized copy of the passed entries on each call, so the grid is the
     * only place where pending edits live; import and export both go through here to pick them up.
     */
    private List<PaperTemplateFieldEntry> getPaperTemplateFieldEntries() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam(
                "paperTemplateField"));
        // Grid rows are keyed by field id. If two rows share an id, the later row wins. A template
        // field with no matching row is skipped and keeps its stored values.
        Map<Long, DynamicObject> entityMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getLong("id"),
                Function.identity(), (o1, o2) -> o2));
        for (PaperTemplateFieldEntry field : fieldList) {
            Long id = field.getFieldId();
            DynamicObject entity = entityMap.get(id);
            if (entity == null) {
                continue;
            }
            // Execution order, formula id, name, description and merge flag are the only values
            // copied back; all other entry properties keep what the caller passed.
            field.setExecuteSeq(entity.getInt("executeseq"));
            field.setFormula(entity.getString(KEY_FORMULA));
            field.setFormulaName(entity.getString(KEY_FORMULANAME));
            field.setFormulaDes(entity.getString(KEY_FORMULA_DES));
            field.setIsMerge(entity.getBoolean(KEY_IS_MERGE));
        }
        return fieldList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every branch acts on the first selected row; when no row is selected the method returns
        // before the modified flag is touched.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            return;
        }
        int selectRow = selectRows[0];
        if (Objects.equals(propName, KEY_FORMULANAME)) {
            // 公式如果被消掉了，同时要清掉公式id
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // Only a blank name triggers the clear; a non-blank name set here leaves the formula
            // id as it is.
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue(KEY_FORMULA, null, selectRow);
                this.setModified(true);
            }
        } else if (Objects.equals(propName, KEY_IS_MERGE)) {
            // Checking the merge flag conflicts with a formula, so any formula value other than
            // the empty string, including null, asks the user first; an empty formula is locked at
            // once.
            boolean isMerge = (Boolean) e.getChangeSet()[0].getNewValue();
            if (isMerge) {
                Object value = this.getModel().getValue(KEY_FORMULA, selectRow);
                if (!"".equals(value)) {
                    this.getView().showConfirm(ResManager.loadKDString("设置合并成员将清除已设置的公式。", "FormulaListEditPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("clear_formula", this));
                } else {
                    this.lockCurrentRowFormulaEdit(true);
                    this.setModified(true);
                }
            } else {
                // Unchecking merge re-enables the formula name cell, except on dimension rows,
                // which lockCurrentRowFormulaEdit keeps locked.
                this.lockCurrentRowFormulaEdit(false);
                this.setModified(true);
            }
        } else {
            // Any other property change, such as execution order or description, just marks the
            // page modified.
            this.setModified(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        // Answers the merge confirmation: Yes clears and locks the formula, any other answer
        // unchecks the merge flag again on the selected row.
        if ("clear_formula".equals(key)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.clearCurrentRowFormula();
                this.lockCurrentRowFormulaEdit(true);
                this.setModified(true);
            } else {
                this.setCurrentRowMerge(false);
            }
        }
    }

    /**
     * Clears both the formula id and its display name so the row has no half-set formula.
     */
    private void clearCurrentRowFormula() {
        int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            return;
        }
        int selectRow = selectRows[0];
        this.getModel().setValue(KEY_FORMULA, null, selectRow);
        this.getModel().setValue(KEY_FORMULANAME, null, selectRow);
    }

    private void setCurrentRowMerge(boolean isMerge) {
        int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            return;
        }
        int selectRow = selectRows[0];
        this.getModel().setValue(KEY_IS_MERGE, isMerge, selectRow);
    }

    /**
     * Enables or disables the formula name cell of the selected row; rows listed in DIM_INDEX_SET
     * are skipped so they stay locked whatever the merge flag says.
     */
    private void lockCurrentRowFormulaEdit(boolean isLock) {
        int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            return;
        }
        int selectRow = selectRows[0];
        String dimIndexSetString = this.getPageCache().get(DIM_INDEX_SET);
        // 如果属于维度字段，不能编辑公式
        if (StringUtils.isNotBlank(dimIndexSetString)) {
            Set<Integer> dimIndexSet = SerializationUtils.fromJsonString(dimIndexSetString, Set.class);
            if (dimIndexSet.contains(selectRow)) {
                return;
            }
        }
        // setEnable takes the opposite of the lock flag: locking true disables the cell.
        this.getView().setEnable(!isLock, selectRow, KEY_FORMULANAME);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (Objects.equals(actionId, KEY_FORMULANAME)) {
            int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
            // Unlike the other handlers this checks the length directly; with no selected row the
            // editor's result is dropped.
            if (selectRows.length < 1) {
                return;
            }
            int selectRow = selectRows[0];
            Map<String, String> returnData = (HashMap<String, String>) evt.getReturnData();
            // A null return means the editor closed without a choice, so the row keeps its
            // formula.
            if (Objects.nonNull(returnData)) {
                // The editor returns the display name under "name" and the formula id under
                // "formula".
                this.getModel().setValue(actionId, returnData.get(KEY_NAME), selectRow);
                this.getModel().setValue(KEY_FORMULA, returnData.get(KEY_FORMULA), selectRow);
                this.setModified(true);
            }
        } else if (Objects.equals(actionId, "intrformulaimport_close")) {
            // 导入公式列表事件
            List<Map<String, Object>> result = (List<Map<String, Object>>) evt.getReturnData();
            // A null or empty import result leaves the grid untouched.
            if (result != null && result.size() > 0) {
                // 返回更新后的公式数据
                List<PaperTemplateFieldEntry> fieldList = this.updateFieldListByImportData(result);
                // 刷新到公式列表页面
                packageData(fieldList);
                this.setModified(true);
            }
        }
    }

    /**
     * 根据导入的数据更新公式设置列表中的数据
     */
    private List<PaperTemplateFieldEntry> updateFieldListByImportData(List<Map<String, Object>> result) {
        // Starting from the grid-merged entries keeps rows that the import does not mention
        // exactly as the user last edited them.
        List<PaperTemplateFieldEntry> fieldList = this.getPaperTemplateFieldEntries();

        List<IntrField> extFieldInfo = ExtDimHelper.getTmpFieldByExtModelId((Long) this.getFormCustomParam("mergenode"));
        // Extension fields are indexed by number; on a duplicate number the first field wins.
        Map<String, IntrField> extFieldMap = extFieldInfo.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v, (v1, v2) -> v1));

        // Imported rows are indexed by "modelfield.number"; if the same number appears twice, the
        // first row wins.
        Map<String, Map<String, Object>> importDataMap = result.stream().collect(Collectors.toMap(k -> (String)k.get("modelfield.number"), v -> v, (v1, v2) -> v1));
        importDataMap.forEach((fieldNum, v) -> {
            // An imported number with no extension field, or whose reference id matches no
            // template entry, is skipped silently; the merge flag is never changed by import.
            IntrField intrField = extFieldMap.get(fieldNum);
            if (intrField != null) {
                Optional<PaperTemplateFieldEntry> fieldEntry = fieldList.stream().filter(e -> e.getFieldId().equals(intrField.getExtFieldRefId())).findAny();
                fieldEntry.ifPresent(field -> {
                    int seq = 1;
                    // The order goes through its string form: a missing key gives "1", a null
                    // value gives "null", which is not a number and leaves seq at 1, and "2.7"
                    // becomes BigDecimal 2.7, truncated to 2.
                    String executeseq = v.getOrDefault("executeseq", "1") + "";
                    if (!StringUtils.isEmpty(executeseq) && NumberUtils.isNumber(executeseq)) {
                        seq = new BigDecimal(executeseq).intValue();
                    }
                    field.setExecuteSeq(seq);
                    // Missing formula, name or description values become empty strings, so
                    // importing a row without a formula clears that field's formula.
                    field.setFormula(getStringValue(v.get("formula")));
                    field.setFormulaName(getStringValue(v.get("formulaname")));
                    field.setFormulaDes(getStringValue(v.get("formuladesc")));
                });
            }
        });
        return fieldList;
    }

    /**
     * Turns null into an empty string and any non-string value into its toString form.
     */
    private String getStringValue(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof String) {
            return (String)o;
        } else {
            return o.toString();
        }
    }

    public long getModelIdFromParam() {
        // Unboxing the parameter means it must be present; a missing value throws
        // NullPointerException.
        return (Long) getFormCustomParam("KEY_MODEL_ID");
    }


    private void packageData(List<PaperTemplateFieldEntry> fieldList) {
        // Clears the grid, then creates one row per entry, so row i matches fieldList index i.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // 只有“并表”用途才显示是否合并
        boolean isMergeUsage = "0".equals(getFormCustomParam("usage"));

        // 扩展模型节点下的字段
        List<IntrField> extFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(
                (Long) getFormCustomParam("mergenode"));

        // Indexed by the extension field's reference id, which is the same id that template
        // entries carry as their field id.
        Map<Long, IntrField> fieldMap = new HashMap<>(extFieldInfo.size());
        // 只读字段
        Set<Long> lockFieldId = new HashSet<>(2);
        // 公式只读字段
        Set<Long> lockFormulaFieldId = new HashSet<>(16);
        // Stays 0 when the extension model has no INTR_001 field.
        long bizTypeMemberId = 0;
        // One pass sorts extension fields: INTR_000 and INTR_001 become fully read-only, INTR_001
        // also marks the business type member, and dimension-referenced fields lose formula entry.
        for (IntrField field : extFieldInfo) {
            fieldMap.put(field.getExtFieldRefId(), field);
            if ("INTR_001".equals(field.getNumber()) || "INTR_000".equals(field.getNumber())) {
                lockFieldId.add(field.getExtFieldRefId());
            }
            if ("INTR_001".equals(field.getNumber())) {
                bizTypeMemberId = field.getExtFieldRefId();
            }
            // 引用类型为维度的字段不支持输入公式
            if ("dim".equals(field.getExtFieldRefType())) {
                lockFormulaFieldId.add(field.getExtFieldRefId());
            }
        }
        Set<Long> commonFieldId = this.getCommonFieldId();
        // 锁定字段的行
        List<Integer> lockIndex = new ArrayList<>(10);
        // 锁定公式的行
        Set<Integer> lockFormulaIndex = new HashSet<>(16);

        // Rows are created in one batch before values are set, and the values are written between
        // beginInit and endInit.
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, fieldList.size());


        this.getModel().beginInit();
        for (int i = 0; i < fieldList.size(); i++) {
            PaperTemplateFieldEntry templateField = fieldList.get(i);
            long extModelFieldId = templateField.getFieldId();

            if (extModelFieldId == bizTypeMemberId) {
                // Forcing merge on the entry itself means the later merge branch clears its
                // formula and locks the name cell.
                templateField.setIsMerge(true); // 业务类型成员：合并，不能设置公式
            }

            IntrField extModelField = fieldMap.get(extModelFieldId);
            // An entry with no matching extension field is skipped, so the row created for it
            // stays blank.
            if (extModelField == null) {
                continue;
            }
            String fieldName = extModelField.getName();
            this.getModel().setValue("id", extModelFieldId, rows[i]);

            // Locked and dimension fields always show execution order 1 whatever order is stored.
            if (lockFieldId.contains(extModelFieldId) || lockFormulaFieldId.contains(extModelFieldId)) {
                // 只读字段顺序设置为1
                this.getModel().setValue("executeseq", 1, rows[i]);
            } else {
                this.getModel().setValue("executeseq", templateField.getExecuteSeq(), rows[i]);
            }

            this.getModel().setValue("fieldnumber", extModelField.getNumber(), rows[i]);
            this.getModel().setValue("fieldname", fieldName, rows[i]);

            if (lockFormulaFieldId.contains(extModelFieldId)) {
                lockFormulaIndex.add(i);
            }

            if (lockFieldId.contains(extModelFieldId)) {
                lockIndex.add(i);
            } else {
                // 固定字段INTR_000、INTR_001不带出公式
                this.getModel().setValue(KEY_FORMULA, templateField.getFormula(), rows[i]);
                this.getModel().setValue(KEY_FORMULANAME, templateField.getFormulaName(), rows[i]);
            }
            // The description is copied for every matched field, fixed ones included.
            this.getModel().setValue(KEY_FORMULA_DES, templateField.getFormulaDes(), rows[i]);

            // The merge flag applies only to fields shared by the purchaser and merge node models;
            // it is editable unless the field is fixed, and a checked flag blanks the formula and
            // locks its name cell.
            if (commonFieldId.contains(extModelFieldId)) {
                this.getModel().setValue(KEY_IS_MERGE, templateField.isMerge(), rows[i]);
                this.getView().setEnable(!lockFieldId.contains(extModelFieldId), i, KEY_IS_MERGE);
                if (templateField.isMerge()) {
                    // 若设置了合并，则取消公式设置
                    this.getView().setEnable(false, i, KEY_FORMULANAME);
                    this.getModel().setValue(KEY_FORMULA, "", rows[i]);
                    this.getModel().setValue(KEY_FORMULANAME, "", rows[i]);
                }
            } else {
                // Fields outside the shared set can never be marked as merged in this grid.
                this.getView().setEnable(false, i, KEY_IS_MERGE);
            }
        }
        // Fixed rows lose editing of merge flag, formula name and order together, after the loop
        // so nothing in the loop re-enables them.
        lockIndex.forEach(i -> this.getView().setEnable(false, i, KEY_IS_MERGE, KEY_FORMULANAME, "executeseq"));
        // 是否合并字段可见性控制
        this.getView().setVisible(isMergeUsage, "ismerge");

        // 维度字段设置不能编辑公式
        // 行号存入页面缓存，切换是否合并时据此保持公式不可编辑
        if (CollectionUtils.isNotEmpty(lockFormulaIndex)) {
            // Dimension rows are also cleared of any formula, overriding values set in the loop.
            this.getPageCache().put(DIM_INDEX_SET, SerializationUtils.toJsonString(lockFormulaIndex));
            lockFormulaIndex.forEach(index -> {
                this.getView().setEnable(false, index, KEY_FORMULANAME, "executeseq");
                this.getModel().setValue(KEY_FORMULA, "", index);
                this.getModel().setValue(KEY_FORMULANAME, "", index);
            });
        }

        // Ends the init block and refreshes the grid so the bulk changes appear at once.
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    private void setModified(boolean isModified) {
        // Stored in the page cache through the base class so the flag survives across requests of
        // this page.
        cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    private boolean isModified() {
        return isTrueFlagInCache(IS_MODIFY);
    }

    /**
     * 获取往来方和合并节点共有的字段id
     */
    private Set<Long> getCommonFieldId() {
        // Returns the reference ids, in the merge node model, of fields whose numbers also exist
        // in the purchaser model; a missing parameter or an Integer 0 gives an empty set.
        Object purchaser = this.getFormCustomParam("purchaser");
        Object mergeNode = this.getFormCustomParam("mergenode");
        if (purchaser == null || mergeNode == null
                || (purchaser instanceof Integer && Objects.equals(0, purchaser))
                || (mergeNode instanceof Integer && Objects.equals(0, mergeNode))) {
            return new HashSet<>(1);
        }
        List<IntrField> purchaserFileds = ExtDimHelper.getTmpFieldByExtModelId((Long) purchaser);
        List<IntrField> mergeFileds = ExtDimHelper.getTmpFieldByExtModelId((Long) mergeNode);
        Set<String> purchaserFiledIds = purchaserFileds.stream().map(IntrField::getNumber).collect(Collectors.toSet());
        // Matching is by number; for example purchaser numbers {A, B} and merge node fields {B, C}
        // give just B's reference id from the merge node model.
        return mergeFileds.stream()
                .filter(e -> purchaserFiledIds.contains(e.getNumber()))
                .map(IntrField::getExtFieldRefId)
                .collect(Collectors.toSet());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Export writes the grid-merged entries together with the extension field details and
        // starts a browser download of the returned URL; an empty URL does nothing.
        if ("btn_export".equals(evt.getItemKey())) {
            List<PaperTemplateFieldEntry> fieldEntries = this.getPaperTemplateFieldEntries();
            List<IntrField> extFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(
                    (Long) getFormCustomParam("mergenode"));
            try {
                String url = IntrFromulaExportHelper.export(fieldEntries, extFieldInfo);
                if (StringUtils.isNotEmpty(url)) {
                    this.getClientViewProxy().addAction("download", url);
                }
            } catch (IOException e) {
                // An IOException is logged and its message is shown to the user; the page stays
                // open.
                log.error("export error", e);
                this.getView().showErrorNotification(e.getMessage());
            }
        } else if ("btn_import".equals(evt.getItemKey())) {
            // 初始化导入界面
            FormShowParameter showParameter = new FormShowParameter();
            // The import form gets the same dimension and usage parameters; its result comes back
            // to closedCallBack under "intrformulaimport_close".
            showParameter.setFormId("bcm_intrformulaimport");
            // 交易方维度
            showParameter.setCustomParam("seller", this.getFormCustomParam("seller"));
            // 往来方维度
            showParameter.setCustomParam("purchaser", this.getFormCustomParam("purchaser"));
            // 扩展模型维度
            showParameter.setCustomParam("mergenode", this.getFormCustomParam("mergenode"));
            // 用途
            showParameter.setCustomParam("usage", this.getFormCustomParam("usage"));

            // The model id here comes from the base class getModelId, not from the KEY_MODEL_ID
            // parameter used for the formula editor.
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "intrformulaimport_close"));

            this.getView().showForm(showParameter);
        }

    }
}
