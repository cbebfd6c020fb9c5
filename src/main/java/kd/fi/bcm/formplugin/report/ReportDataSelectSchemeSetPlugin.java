/*
 * Edits a model's report data selection schemes in an entry grid. Opening the form or switching
 * tabs loads the scheme for the current type into the page cache. It then queries the model's
 * dimensions to label and show the grid columns, caches those dimensions serialized under
 * "dimensions", and refills the grid from the cached "all0310" scheme group. Saving removes blank
 * rows, checks required fields and unique names, replaces the cached group with the grid rows and
 * persists it. The type field and these two page-cache entries are the shared state, so the scheme
 * and dimensions must be cached before refresh or any F7 lookup reads them.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportDataSelectSchemeSetPlugin extends AbstractBaseFormPlugin implements TabSelectListener {
    protected String ctl_entryentity = "entryentity";
    private static final String PROCESS = "process";
    private static final String AUDIT_TRAIL = "audittrail";
    private static final String CURRENCY = "currency";
    private static final String NUMBER = "number";
    private static final String IS_SYS = "issys";
    private static final String MODEL = "model";
    private static final String CURRENT_TABKEY = "currentTabKey";
    private static final String INTERNALCOMPANY = "internalcompany";
    /**
     * These are the F7 base-data fields that registerListener hooks. Keys with no control on the
     * form are skipped in addBeforeF7SelectListener.
     */
    private static final List<String> staticKeysString = Arrays.asList(CURRENCY, PROCESS, AUDIT_TRAIL, "datatype", "multigaap", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6",INTERNALCOMPANY);
    /**
     * Scheme type passed to ReportDataSchemeUtil. tabSelected sets it to "1", "2" or "3" for the
     * report, search and adjust tabs, and it starts as "1".
     */
    private String type = "1";

    @Override
    public void registerListener(EventObject e) {
        addBeforeF7SelectListener(staticKeysString.toArray(new String[]{}));
        Tab tab = this.getControl("tabap1");
        tab.addTabSelectListener(this);
        addClickListeners("btn_save");
        addItemClickListeners("advcontoolbarap");
    }

    /**
     * Switches off batch fill and multi-select, so each F7 picks exactly one member for one row.
     */
    protected void addBeforeF7SelectListener(String... idenitiys) {
        for (String idenitiy : idenitiys) {
            BasedataEdit edit = getControl(idenitiy);
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
                edit.setF7BatchFill(false);
                edit.setF7MultipleSelect(false);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_save".equals(key)) {
            // Blank rows are removed first, so they cannot fail the required-field check in
            // saveData.
            deleteBlankRows();
            // saveData throws KDBizException when a check fails, so the notification, the
            // dirty-flag reset and the operation log are reached only after a save that succeeds.
            saveData();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InvAnnualAccountPlugin_0", "fi-bcm-formplugin"));
            this.getModel().setDataChanged(false);
            OperationLogUtil.writeOperationLog(this.getView().getParentView(), OpItemEnum.MEMBERSET.getName() + OpItemEnum.SAVE.getName(), OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName(), getModelId());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_delete":
                EntryGrid entryGrid = this.getControl(ctl_entryentity);
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    // Throwing aborts the delete and shows the message, so nothing is removed when
                    // no row is selected.
                    throw new KDBizException(ResManager.loadKDString("请至少选中一行。", "ReportDataSelectSchemeSetPlugin_0", "fi-bcm-formplugin"));
                }
                this.getModel().deleteEntryRows(ctl_entryentity, selectRows);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A new entry row is appended, so its index is size - 1. It gets a code-rule number and
        // issys "0", which keeps its number editable in propertyChanged.
        if (afterDoOperationEventArgs.getSource() instanceof NewEntry) {
            DynamicObjectCollection dy = this.getModel().getEntryEntity(ctl_entryentity);
            this.getModel().setValue(NUMBER, CodeRuleUtil.getCodeRuleNumber("bcm_rptadjust", "createtime"), dy.size() - 1);
            this.getModel().setValue(IS_SYS, "0", dy.size() - 1);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every lookup drops members whose storagetype is "3" and is limited to the current model.
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        String entity = DimEntityNumEnum.getEntieyNumByNumber(key);
        QFilter storageTypeFilter = new QFilter("storagetype", "!=", "3");
        // For fields backed by the user-defined member tree, the list is also limited to the
        // dimension whose fieldmapped equals the field key, for example key "dim2" selects the
        // dimension mapped to "dim2".
        if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", getModelId());
            qfBuilder.and("dimension", "=", getDimensionByNumber(key).getId());
            qfBuilder.add(storageTypeFilter);
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qfBuilder.toList(), null));
            return;
        }
        QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(modelFilter);
        qFilterList.add(storageTypeFilter);
        ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, null));

    }

    protected Dimension getDimensionByNumber(String keyNumber) {
        Map<Long, Dimension> dimensionMap = getDimesnionMap();
        // This is a linear scan over the cached map. If no cached dimension is mapped to the key
        // (for instance before buildEntryView has run), get() throws NoSuchElementException.
        Long dimensionid = dimensionMap.keySet().stream().filter(id -> dimensionMap.get(id).getFieldmapped().equals(keyNumber)).findFirst().get();
        return dimensionMap.get(dimensionid);
    }

    protected Map<Long, Dimension> getDimesnionMap() {
        // Reads the map that buildEntryView serialized. A missing entry gives a new empty map, not
        // an error.
        String cache = getPageCache().get("dimensions");
        if (StringUtils.isNotEmpty(cache)) {
            return (Map<Long, Dimension>) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return new HashMap<>();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model custom parameter must be present and numeric. A missing one fails on toString,
        // and non-digits make parseLong throw NumberFormatException.
        long modelid = Long.parseLong(getView().getFormShowParameter().getCustomParam(MODEL).toString());
        getModel().setValue(MODEL, modelid);
        SchemeContext schemeContext = new SchemeContext(modelid, getFormCustomParam("template"));
        ReportDataSelectScheme rdds = ReportDataSchemeUtil.getReportDataSelectScheme(schemeContext, this.type);
        // The scheme is cached before buildEntryView, because refresh inside it reads the scheme
        // back from the page cache.
        rdds.cacheReportDataSelectScheme(getPageCache());
        buildEntryView();
        getView().setVisible(false, new String[]{"tabap"});
        getView().setVisible(isCM(), new String[]{"adjust"});
    }


    private void buildEntryView() {
        // Hides the optional dimension columns first. The loop below shows again only those that a
        // queried dimension is mapped to, together with their "after" twins.
        getView().setVisible(Boolean.FALSE, new String[]{DimTypesEnum.DATATYPE.getNumber().toLowerCase(Locale.ENGLISH),
                DimTypesEnum.MULTIGAAP.getNumber().toLowerCase(Locale.ENGLISH), "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"});
        getPageCache().put(CURRENT_TABKEY, "singleec");
        getModel().setValue(MODEL, getView().getFormShowParameter().getCustomParam(MODEL));
        // Fetches the model's non-system dimensions, plus the system ones whose numbers
        // TemplateUtil lists for report data.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
                "id,issysdimension,name,number,fieldmapped,shortnumber", new QFilter[]{
                        new QFilter(MODEL, "=", getModelId()),
                        new QFilter("issysdimension", "=", false).or(NUMBER, "in", TemplateUtil.getReportDataDimNums(getModelId()))
                });

        EntryGrid entryGrid = this.getControl(ctl_entryentity);
        Map<Long, Dimension> dimensionMap = new HashMap<>();
        dimensions.forEach(dimension -> {
            Dimension dimensionDy = new Dimension(dimension);
            // System dimensions keep their designed headers; custom ones get the dimension name on
            // both the before and "after" columns.
            if (!dimensionDy.isIssys()) {
                entryGrid.setColumnProperty(dimensionDy.getFieldmapped(), "header", new LocaleString(dimensionDy.getName()));
                entryGrid.setColumnProperty(dimensionDy.getFieldmapped() + "after", "header", new LocaleString(dimensionDy.getName()));
            }
            getView().setVisible(Boolean.TRUE, new String[]{dimensionDy.getFieldmapped(), dimensionDy.getFieldmapped() + "after"});
            dimensionMap.put(dimensionDy.getId(), dimensionDy);
        });
        // Overwrites the previous map, so after a tab switch F7 filters and refresh use this
        // model's current dimensions.
        getPageCache().put("dimensions", ObjectSerialUtil.toByteSerialized(dimensionMap));
        refresh();
        // Rebuilding the grid is not a user edit, so the dirty flag is cleared and the model state
        // is written back to the cache.
        getModel().setDataChanged(false);
        getModel().updateCache();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // An unknown tab key leaves type unchanged, but tabChange still runs and reloads that
        // type.
        switch (tabKey) {
            case "report":
                this.type = "1";
                break;
            case "search":
                this.type = "2";
                break;
            case "adjust":
                this.type = "3";
                break;
        }
        tabChange();
    }

    /**
     * Unsaved grid edits are lost here: only saveData copies the grid into the cached scheme, and
     * refresh clears the entry before refilling it.
     */
    private void tabChange() {
        SchemeContext sctx = new SchemeContext(getModelId(), getFormCustomParam("template"));
        ReportDataSchemeUtil.getReportDataSelectScheme(sctx, type).cacheReportDataSelectScheme(getPageCache());
        buildEntryView();
        getView().setVisible(false, new String[]{"tabap"});
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first row of the added batch is tagged with the scheme type.
        getModel().setValue("schemetype", getSchemesType(), e.getRowDataEntities()[0].getRowIndex());
    }

    /**
     * Removing the "all0310" group and then adding every grid row gives replace semantics, so rows
     * deleted in the grid also leave the cached scheme.
     */
    private ReportDataSelectScheme updateRDataSelectSchemes() {
        ReportDataSelectScheme rdds = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        rdds.getRDataSelectSchemes().remove(getSchemesType());
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ctl_entryentity);
        rdds.addAllRDataSelectSchemes(dynamicObjects);
        rdds.cacheReportDataSelectScheme(getPageCache());
        return rdds;
    }

    /**
     * One fixed group key is used on every tab; the type field is what tells the schemes apart
     * when they are loaded.
     */
    private String getSchemesType() {
        return "all0310";
    }


    private void deleteBlankRows() {
        List<Integer> nullRow = new ArrayList<>(10);
        // A row counts as blank when none of these four fields holds a non-empty string. For
        // example, a row with only a currency filled in is removed.
        Set<String> keys = new HashSet<>(Arrays.asList("number", "name", "process", "audittrail"));
        DynamicObjectCollection dcs = getModel().getEntryEntity(ctl_entryentity);
        for (int rowIndex = 0; rowIndex < dcs.size(); rowIndex++) {
            boolean deleteFlag = true;
            // Row 0 supplies the property list, which is the same for every row of the entry. With
            // no rows the loop body never runs, so get(0) is not reached.
            for (IDataEntityProperty property : dcs.get(0).getDataEntityType().getProperties()) {
                if (keys.contains(property.getName()) && getModel().getValue(property.getName(), rowIndex) != null &&
                        !StringUtil.isEmptyString(getModel().getValue(property.getName(), rowIndex).toString())) {
                    deleteFlag = false;
                }
            }
            if (deleteFlag) {
                nullRow.add(rowIndex);
            }
        }
        if (!nullRow.isEmpty()) {
            int[] rowIndexs = new int[nullRow.size()];
            for (int i = 0; i < nullRow.size(); i++) {
                rowIndexs[i] = nullRow.get(i);
            }
            // Indexes are collected first and deleted in one call, so deleting does not shift rows
            // still being checked.
            getModel().deleteEntryRows(ctl_entryentity, rowIndexs);
        }
        getModel().updateCache();
    }

    protected void refresh() {
        // Together with the next two lines, this leaves the entry with no rows before the cached
        // scheme rows are added.
        getModel().deleteEntryData(ctl_entryentity);
        getModel().createNewEntryRow(ctl_entryentity);
        getModel().deleteEntryRow(ctl_entryentity, 0);

        Map<Long, Dimension> dimensionMap = getDimesnionMap();
        ReportDataSelectScheme rdds = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        String schemesType = getSchemesType();
        getModel().setDataChanged(false);
        getModel().beginInit();
        List<AbstractScheme> abstractSchemes = (List) rdds.getRDataSelectSchemes().get(schemesType);
        if (abstractSchemes != null) {
            abstractSchemes.forEach(rdss -> {
                int row = getModel().createNewEntryRow(ctl_entryentity);
                getModel().setValue(IS_SYS, rdss.isIssys() ? "1" : "0", row);
                getModel().setValue("name", rdss.getName(), row);
                getModel().setValue(NUMBER, rdss.getNumber(), row);
                getModel().setValue("schemetype", schemesType, row);

                // Each detail key is a dimension number matched case-insensitively, and the value
                // goes into that dimension's mapped column. For example, detail "PROCESS" fills
                // the column of the dimension numbered "process". A detail whose dimension is not
                // in the cached map makes get() throw.
                rdss.getSchemeDetails().forEach((dimensionnumber, value) -> getModel().setValue(dimensionMap.values().stream().filter(p -> p.getNumber().equalsIgnoreCase(dimensionnumber.toString().toLowerCase(Locale.ENGLISH))).findFirst().get().getFieldmapped(), value, row));
            });
        }
        getModel().endInit();
        getView().updateView(ctl_entryentity);
    }

    protected void saveData() {
        DynamicObjectCollection dys = getModel().getEntryEntity(ctl_entryentity);
        boolean isOk = false;
        // Name, number and process are always required; audit trail is required too only when
        // isExistAuditTrailDimension() is true. isOk is true when at least one row lacks a
        // required value.
        if (isExistAuditTrailDimension()) {
            isOk = dys.stream().anyMatch(dy -> ObjectUtils.isEmpty(dy.get("name")) || ObjectUtils.isEmpty(dy.get(NUMBER)) || ObjectUtils.isEmpty(dy.get(PROCESS)) || ObjectUtils.isEmpty(dy.get(AUDIT_TRAIL)));
        } else {
            isOk = dys.stream().anyMatch(dy -> ObjectUtils.isEmpty(dy.get("name")) || ObjectUtils.isEmpty(dy.get(NUMBER)) || ObjectUtils.isEmpty(dy.get(PROCESS)));
        }
        if (isOk) {
            if (isExistAuditTrailDimension()) {
                throw new KDBizException(ResManager.loadKDString("名称，过程，审计线索为必填项，请检查是否存在必录项未填。", "ReportDataSelectSchemeSetPlugin_1", "fi-bcm-formplugin"));
            }
            throw new KDBizException(ResManager.loadKDString("名称，过程为必填项，请检查是否存在必录项未填。", "ReportDataSelectSchemeSetPlugin_2", "fi-bcm-formplugin"));
        }

        ArrayList<String> rdsNameList = new ArrayList<String>();
        for (DynamicObject dynamicObject : dys) {
            rdsNameList.add(dynamicObject.getString("name"));
        }
        // Duplicates show up as a size difference: names [A, B, A] give a list of 3 but a set of
        // 2, which is rejected. Empty names were already rejected above.
        Set rdsNameSet = new HashSet(rdsNameList);
        if (rdsNameList.size() != rdsNameSet.size()) {
            throw new KDBizException(ResManager.loadKDString("存在重复的名称，请检查。", "ReportDataSelectSchemeSetPlugin_4", "fi-bcm-formplugin"));
        }

        // Validation has passed, so the cached group is replaced with the grid rows and then
        // persisted.
        ReportDataSelectScheme rdds = updateRDataSelectSchemes();
        rdds.SaveRDataSelectSchemes();
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (NUMBER.equalsIgnoreCase(key)) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            int row = e.getChangeSet()[0].getRowIndex();
            DynamicObject dy = getModel().getEntryEntity(ctl_entryentity).get(row);
            // Only preset rows (issys true) that already had a number are guarded. A new row's
            // first number, or any number on a user row, is accepted.
            if (dy.getBoolean(IS_SYS) && !ObjectUtils.isEmpty(oldValue)) {
                // The old number is restored and the dirty flag cleared before throwing, so the
                // rejected edit leaves the form unchanged and not marked as modified.
                getModel().setValue(NUMBER, oldValue);
                getModel().setDataChanged(false);
                throw new KDBizException(ResManager.loadKDString("预制数据不允许修改编码。", "ReportDataSelectSchemeSetPlugin_3", "fi-bcm-formplugin"));
            }
        }
    }

}
