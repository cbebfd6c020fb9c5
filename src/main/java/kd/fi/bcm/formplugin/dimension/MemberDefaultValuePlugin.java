/*
 * Lets a user keep default members per dimension for one model and one menu page, edited in a grid
 * and stored as bcm_defaultvalue records filtered by the current user. Changing the model or menu
 * reloads the saved rows through refreshEntry, which also fills the dimension combo and keeps a
 * serialized snapshot of the stored rows in the page cache. A member is picked for the selected
 * row through a single-member F7: spreadF7Click opens it, beforeSingleMemberF7Select narrows it,
 * and closedCallBack writes the choice back. Saving diffs the grid against the snapshot into add,
 * update and delete lists, then checks for hidden dimensions and deleted members before persisting
 * and logging. Page cache keys link these steps, and toolbar items also import and export the
 * defaults.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.export.strategy.DimDefaultValueExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * 维度默认值设置
 */
public class MemberDefaultValuePlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle, IAfterEventHandle, BasedataFuzzySearchListener {

    private static final String ENTITY = "entity";

    private static final String MODEL = "model";

    private static final String USEDINMENU = "usedinmenu";

    /**
     * Page cache key for the serialized rows last loaded from the store; compareData diffs the
     * grid against it, so it must be refreshed after every load or save.
     */
    private static final String OLDDATAS = "oldDatas";

    private static final String ENTRYENTITY = "entryentity";

    private static final String HIDEN = "hiden";

    private static final String DIMENSION = "dimension";

    private static final String DEFAULTVALUE = "defaultvalue";

    private static final String DEFAULTVALUEID = "defaultvalueid";

    private static final String DEFAULTNUMBER = "defaultnumber";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * Page cache key for a JSON map from dimension number to name, written by loadDimension and
     * read wherever a log line or tip needs a dimension's display name.
     */
    private static final String DIMENSIONMAP = "dimensionMap";

    /**
     * Field that both filters the stored rows to the current user in getOldData and is stamped on
     * every added, updated or deleted record.
     */
    private static final String MODIFIERFIELD = "modifierld";

    private static final String MODIFYTIME = "modifydate";

    private static final String SCOPE = "scope";

    private static final String SCOPEVALUE = "1";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Page cache flag set while refreshEntry fills rows, so propertyChanged does not treat those
     * programmatic dimension writes as user edits.
     */
    private static final String ISREFRESHENTRY = "isRefreshEntry";

    /**
     * Page cache keys holding the dimension and default value of the row that memberIsDeleted
     * checked last; the failure tips read them back.
     */
    private static final String DIMENSIONNUM = "dimensionnum";

    private static final String DEFAULTVALUENAME = "defaultvaluename";

    /**
     * Dimension numbers that checkDimensionMemIsDelete maps to their member tree entities; any
     * other number falls through to the user-defined tree.
     */
    private static final String ENTITY1 = "Entity";

    private static final String ACCOUNT = "Account";

    private static final String SCENARIO = "Scenario";

    private static final String YEAR = "Year";

    private static final String PERIOD = "Period";

    private static final String PROCESS = "Process";

    private static final String CURRENCY = "Currency";

    private static final String AUDITTRAIL = "AuditTrail";

    private static final String CHANGETYPE = "ChangeType";

    private static final String DATASORT = "DataSort";

    private static final String MULTIGAAP = "MultiGAAP";

    private static final String MYCOMPANY = "MyCompany";

    private static final String INTERNALCOMPANY = "InternalCompany";

    /**
     * Localized page name shown for the bcm_adjustoffset_entry menu, used by both changeLable and
     * pageLog.
     */
    private String getAdjustText() {
        return ResManager.loadKDString("\u8c03\u6574\u62b5\u9500\u5206\u5f55","MemberDefaultValuePlugin_1",FI_BCM_FORMPLUGIN,new Object[0]);
    }

    /**
     * Localized page name shown for the bcm_analyticssolutiondata menu, used by both changeLable
     * and pageLog.
     */
    private String getOlapQueryText() {
        return ResManager.loadKDString( "\u591a\u7ef4\u67e5\u8be2\u5206\u6790", "MemberDefaultValuePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Adds a basedata F7 field to the fieldsetpanelap container for each key listed in the
     * f7MapFields cache entry that the entity type does not yet have, so repeated calls add
     * nothing twice. The entry is split on semicolons; when it is missing or empty, nothing is
     * added.
     */
    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if(StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();

        for (String field : fields) {
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, this.unpackEntityNumber(field), this.getModel(), this.getView());
            }
        }

    }

    /**
     * Strips the text after the last underscore to get the entity number, for example "a_b_c"
     * gives "a_b"; a key with no underscore makes substring throw.
     */
    private String unpackEntityNumber(String f7Key) {
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Takes the model from the user's remembered selection, writes it to the header field and
        // caches its id, then loads the label and grid for that model.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        this.getModel().setValue(this.getModelSign(), modelId);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        changeLable();
        refreshEntry();
        // Cleared here as well, since the flag set inside refreshEntry may still be present when
        // no later property event removed it.
        this.getPageCache().remove(ISREFRESHENTRY);
    }

    /**
     * Rebuilds the grid from the stored rows of the current user for the header model and menu.
     * With no model, only the snapshot is dropped and the grid is left as it is.
     */
    private void refreshEntry() {
        if (this.getModel().getValue(MODEL) == null) {
            this.getView().getPageCache().remove(OLDDATAS);
            return;
        }
        Long modeId = Long.valueOf(((DynamicObject) this.getModel().getValue(MODEL)).getString("id"));
        // Combo items are loaded before rows are filled, so each dimension number written below
        // matches an option.
        this.loadDimension(modeId);
        String useDinMenu = (String) this.getModel().getValue(USEDINMENU);
        // Existing rows are cleared first, so a model or menu switch never mixes rows of two
        // selections.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObject[] oldData = this.getOldData(modeId, useDinMenu);
        if (oldData != null && oldData.length != 0) {
            int count = oldData.length;
            int[] rowIndex = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, count);
            for (int i = 0; i < count; ++i) {
                // Set on every pass because propertyChanged removes the flag after each event it
                // handles, which would let the next row's dimension write trigger dimensionChange
                // and clear its default.
                this.getPageCache().put(ISREFRESHENTRY, "YES");
                DynamicObject oldDataIndex = oldData[i];
                this.getModel().setValue(DIMENSION, oldDataIndex.get(DIMENSION), rowIndex[i]);
                this.getModel().setValue(HIDEN, oldDataIndex.get(HIDEN), rowIndex[i]);
                this.getModel().setValue(DEFAULTVALUE, oldDataIndex.get(DEFAULTVALUE), rowIndex[i]);
                this.getModel().setValue(DEFAULTVALUEID, oldDataIndex.get(DEFAULTVALUEID), rowIndex[i]);
                this.getModel().setValue(DEFAULTNUMBER, oldDataIndex.get(DEFAULTNUMBER), rowIndex[i]);
            }
            DynamicObjectType dynamicObjectType = oldData[0].getDynamicObjectType();
            // The snapshot is taken from the loaded records, not from the grid, so a later compare
            // sees exactly what is stored. The type string is cached beside it.
            this.getView().getPageCache().put(OLDDATAS, DynamicObjectSerializeUtil.serialize(oldData, dynamicObjectType));
            this.getView().getPageCache().put("dynamicObjectType",dynamicObjectType.toString());
        } else {
            // With no stored rows, the snapshot is removed, so compareData treats every grid row
            // as new.
            this.getView().getPageCache().remove(OLDDATAS);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens for F7 opening on the model field, for clicks on the default value field, and
        // for toolbar items.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(MODEL);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners(DEFAULTVALUE);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            String menu = (String) this.getModel().getValue(USEDINMENU);
            this.getView().getPageCache().put("menu", menu);
            Object originalValue = event.getOriginalValue();
            String dimNumber;
            if (originalValue instanceof DynamicObject) {
                DynamicObject orgVal = (DynamicObject) originalValue;
                dimNumber = orgVal.getString(NUMBER);
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                    f7.setCustomFilter(new QFilter("iscaltype", "=", Boolean.FALSE));
                } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
                    BasedataEditSingleMemberF7 currencyF7 = (BasedataEditSingleMemberF7) source;
                } else {
                    String fieldmapped = orgVal.getString("fieldmapped");
                    if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || StringUtils.isNotEmpty(fieldmapped)) {
                        BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                        QFilter dimMapFilter = null;
                        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                            dimMapFilter = new QFilter("isleaf", "=", "1");
                        }
                        // For AuditTrail on the adjust-offset menu, the F7 is limited to the
                        // members that isAudittrialMemberCanShow accepts, computed over the
                        // model's whole AuditTrail tree.
                        if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNumber) && "bcm_adjustoffset_entry".equals(this.getModel().getValue(USEDINMENU))) {
                            String selectField = "id,number,name,parent,level,isleaf,dimension,dseq,longnumber,datasource";
                            QFBuilder qfBuilder = new QFBuilder();
                            qfBuilder.add(new QFilter(MODEL, "=", this.getModelId()));
                            DynamicObjectCollection audittrialMembers = QueryServiceHelper.query("bcm_audittrialmembertree", selectField, qfBuilder.toArray(), "level desc");
                            Map<Long, Integer> dataSourceMap = new HashMap<>(audittrialMembers.size());
                            for (DynamicObject audittrialMember : audittrialMembers) {
                                Long id = audittrialMember.getLong("id");
                                // Only the first record seen for an id is kept; a record without
                                // datasource is stored as null, which the visibility check treats
                                // as not shown.
                                if (dataSourceMap.get(id) == null) {
                                    if (audittrialMember.get("datasource") != null) {
                                        dataSourceMap.put(id, audittrialMember.getInt("datasource"));
                                        continue;
                                    }
                                    dataSourceMap.put(id, null);
                                }
                            }
                            Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(audittrialMembers);
                            Iterator<DynamicObject> permIt = audittrialMembers.iterator();
                            // Removes every member that fails the visibility check, so the set
                            // built next holds only members whose own datasource is 3 or that have
                            // such a member below them.
                            while (permIt.hasNext()) {
                                DynamicObject audittrialMember = permIt.next();
                                boolean flag = isAudittrialMemberCanShow(audittrialMember.getLong("id"), dataSourceMap, relationMap);
                                if (!flag) {
                                    permIt.remove();
                                }
                            }
                            Set<Long> canShowIds = new HashSet<>(audittrialMembers.size());
                            for (DynamicObject member : audittrialMembers) {
                                canShowIds.add(member.getLong("id"));
                            }
                            dimMapFilter = new QFilter("id", "in", canShowIds);
                        }
                        if (dimMapFilter != null) {
                            f7.setCustomFilter(dimMapFilter);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicking the default value field prepares the single-member F7 setup, which maps the
        // entity F7 to non-leaf selection. It then opens the member picker for the first selected
        // row.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (DEFAULTVALUE.equals(key)) {
            this.bindCtrlMapping();
            Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
            this.asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
            this.initSingleMemberF7(map);
            String dimensionID = this.getSelectEntryDimensionNum();
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            // A null here means no row is selected or the selected row has no dimension yet, so
            // the picker is not opened.
            if (dimensionID == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ef4\u5ea6\u3002", "MemberDefaultValuePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            String dimensionNumber = (String) this.getModel().getValue(DIMENSION, rows[0]);
            this.spreadF7Click(rows[0], dimensionNumber);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The "cellF7" action id matches the one given to the F7 in spreadF7Click. Name, id and
        // number are written together, so the three stay consistent for compareData and
        // checkDimensionMemIsDelete.
        if ("cellF7".equals(actionId)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The pick is applied only when exactly one row is selected; otherwise it is
                // dropped.
                if (rows.length == 1) {
                    this.getModel().setValue(DEFAULTVALUE, returnData.getString(NAME), rows[0]);
                    this.getModel().setValue(DEFAULTVALUEID, returnData.getString("id"), rows[0]);
                    this.getModel().setValue(DEFAULTNUMBER, returnData.getString(NUMBER), rows[0]);
                }
            }
        } else if ("bar_import_close".equals(actionId)) {
            // 导入弹框关闭
            refreshEntry();
        }
    }

    /**
     * Recursive test: a member is shown if its datasource is 3, or if any id listed under it in
     * relationMap passes the same test. For example, if P lists A (datasource 1, nothing under it)
     * and B (datasource 3), then B is true, so P is true, and A is false. An id with no datasource
     * 3 and no entry in relationMap returns false.
     */
    private boolean isAudittrialMemberCanShow(Long audittrialMemberid, Map<Long, Integer> dataSourceMap, Map<Long, List<Long>> relationMap) {
        if (dataSourceMap.get(audittrialMemberid) != null && dataSourceMap.get(audittrialMemberid) == 3) {
            return true;
        }
        if (relationMap.get(audittrialMemberid) != null) {
            boolean isCanShow = false;
            for (Long childId : relationMap.get(audittrialMemberid)) {
                long id = childId;
                boolean isChildrenCanShow = isAudittrialMemberCanShow(id, dataSourceMap, relationMap);
                if (isChildrenCanShow) {
                    isCanShow = true;
                    break;
                }
            }
            return isCanShow;
        }
        return false;
    }

    /**
     * Opens a leaf-only single-member F7 for the dimension with the given number in the current
     * model. If that dimension is not found, nothing happens.
     */
    public void spreadF7Click(int row, String number) {
        QFilter numberFilter = new QFilter(NUMBER, "=", number);
        // fieldmapped is loaded because beforeSingleMemberF7Select reads it from the event's
        // original value to decide on a filter.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[]{new QFilter(MODEL, "=", this.getModelId()), numberFilter});
        if (dimObj == null) {
            return;
        }
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);
        f7.setF7title(ResManager.loadKDString("\u6210\u5458\u9009\u62e9", "MemberDefaultValuePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
        f7.setCallBackClassName(this.getClass().getName());
        // A synthetic event carries the dimension record as its original value, so the same
        // filtering applies here as for a normal F7 opening before the picker is clicked.
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
        this.beforeSingleMemberF7Select(evt);
        f7.click();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A model or menu change reloads the grid. A dimension change counts as a user edit only
        // when refreshEntry has not flagged the write.
        if (MODEL.equals(propertyName)) {
            this.refreshEntry();
        } else if (USEDINMENU.equals(propertyName)) {
            this.changeLable();
            this.refreshEntry();
        } else if (DIMENSION.equals(propertyName) && StringUtils.isEmpty(this.getPageCache().get(ISREFRESHENTRY))) {
            this.dimensionChange();
        }
        // Removed after every event, so the flag covers only the single write that follows its
        // setting in refreshEntry.
        this.getPageCache().remove(ISREFRESHENTRY);
    }

    /**
     * 修改标签
     */
    private void changeLable() {
        Label label = (Label) this.getView().getControl("labelap");
        String pagename = "";
        // Any menu other than the two known ones leaves the page name empty in the formatted
        // label.
        if("bcm_adjustoffset_entry".equals(this.getModel().getValue(USEDINMENU))){
            pagename = getAdjustText();
        }else if ("bcm_analyticssolutiondata".equals(this.getModel().getValue(USEDINMENU))){
            pagename = getOlapQueryText();
        }
        StringBuilder text = new StringBuilder();
        text.append(String.format(ResManager.loadKDString("\u8bbe\u7f6e%s\u9ed8\u8ba4\u503c", "MemberDefaultValuePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), new Object[]{pagename}));
        label.setText(text.toString());
    }

    /**
     * 维度更改
     */
    private void dimensionChange() {
        // Rejects a dimension already used in another row by deleting the edited row and moving
        // selection to the row above it. For example, with rows [Entity, Account], setting row 1
        // to Entity deletes row 1 and selects row 0. An accepted change resets the row's hiden
        // flag and clears its default, since a member of the old dimension does not fit the new
        // one.
        String dimensionNumber = this.getSelectEntryDimensionNum();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        // Assumes a selected row; the row being edited is taken as the first selected one.
        int selectedRow = entryGrid.getSelectRows()[0];
        DynamicObject[] entryData = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < entryData.length; ++i) {
            // An empty dimension number is never reported as a duplicate.
            if (i != selectedRow && entryData[i] != null && entryData[i].getString(DIMENSION) != null && entryData[i].getString(DIMENSION).equals(dimensionNumber) && !"".equals(dimensionNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u7684\u7ef4\u5ea6\u6709\u91cd\u590d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "MemberDefaultValuePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
                entryGrid.getEntryState().selectRow(selectedRow - 1);
                this.getModel().deleteEntryRow(ENTRYENTITY, selectedRow);
                return;
            }
        }

        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            int index = selectRows[0];
            this.getModel().setValue(HIDEN, Boolean.FALSE, index);
            this.getModel().setValue(DEFAULTVALUE, null, index);
            this.getModel().setValue(DEFAULTNUMBER, null, index);
            this.getModel().setValue(DEFAULTVALUEID, null, index);
        }
    }

    /**
     * Returns the dimension number of the first selected row, or null when no row is selected or
     * that row has no dimension.
     */
    private String getSelectEntryDimensionNum() {

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length != 0 && this.getModel().getValue(DIMENSION, rows[0]) != null) {
            return (String) this.getModel().getValue(DIMENSION, rows[0]);
        } else {
            return null;
        }
    }


    /**
     * @param modelID 获取维度数据
     */
    private void loadDimension(Long modelID) {
        // Only dimensions not hidden in the model are offered, in dseq order, with the name as
        // label and the number as value.
        QFilter fdimenId = new QFilter("model.id", "=", modelID);
        QFilter qFilter2 = new QFilter("ishide", "=", false);
        QFilter[] filters = {fdimenId, qFilter2};
        DynamicObjectCollection dy = QueryServiceHelper.query("bcm_dimension", "number,name,id,ishide", filters, "dseq");
        ComboEdit comboEdit = (ComboEdit) this.getControl(DIMENSION);
        List<ComboItem> data = new ArrayList<>();
        HashMap<String, String> dimensionMapNow = new HashMap<>(16);
        for (DynamicObject dimension : dy) {
            dimensionMapNow.put(dimension.getString(NUMBER), dimension.getString(NAME));
            data.add(new ComboItem(new LocaleString(dimension.getString(NAME)), dimension.getString(NUMBER)));
        }
        // The cached map holds only these non-hidden dimensions.
        getView().getPageCache().put(DIMENSIONMAP, JSON.toJSONString(dimensionMapNow));
        comboEdit.setComboItems(data);
    }

    /**
     * Loads the stored rows for the model and menu with scope "1", hiden false, and the current
     * user as modifierld, so each user sees and diffs only the rows last modified under their id.
     */
    private DynamicObject[] getOldData(Long modelId, String useDinMenu) {
        QFilter qcf = new QFilter(MODEL, "=", modelId);
        QFilter qcf1 = new QFilter(USEDINMENU, "=", useDinMenu);
        QFilter qcf2 = new QFilter(SCOPE, "=", "1");
        QFilter qcf4 = new QFilter(HIDEN, "=", Boolean.FALSE);
        String selectProperties = "id,model,usedinmenu,scope,permclass,creatorid,modifierld,dimension,hiden,defaultvalue,defaultvalueid,defaultnumber,createdate,modifydate";
        DynamicObject[] oldData = null;
        QFilter qcf3 = new QFilter(MODIFIERFIELD, "=", this.getUserId());
        oldData = BusinessDataServiceHelper.load("bcm_defaultvalue", selectProperties, new QFilter[]{qcf, qcf1, qcf2, qcf3, qcf4});
        return oldData;
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {

    }

    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {

    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();

        if ("bar_close".equals(key)) {
            if (this.getModel().getDataChanged()) {
                this.getView().showConfirm(ResManager.loadKDString("\u6570\u636e\u53d1\u751f\u4e86\u53d8\u5316\uff0c\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f", "ConvertSettingPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("CallBack_bar_close", this));
                evt.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On Yes, a page that fails validation or whose save is refused shows the message and stays
        // open. On No, or after saving, the changed flag is cleared so the close does not prompt again.
        if (messageBoxClosedEvent.getCallBackId().equals("CallBack_bar_close")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.checkPerm("bar_save");

                String checkPageData = this.checkPageData();
                if(StringUtils.isNotEmpty(checkPageData)) {
                    this.getView().showTipNotification(checkPageData);
                    return;
                }
                this.save();
                if (this.getModel().getDataChanged()) {
                    return;
                }
            }
            this.getModel().setDataChanged(false);
            this.getModel().updateCache();
            this.getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            // 保存
            String tip = this.checkPageData();
            if(StringUtils.isEmpty(tip)) {
                this.save();
                Long modelId = Long.valueOf(((DynamicObject) this.getModel().getValue(MODEL)).getString("id"));
                String useDinMenu = (String) this.getModel().getValue(USEDINMENU);
                DynamicObject[] oldData = this.getOldData(modelId, useDinMenu);
                if (oldData != null && oldData.length != 0) {
                    DynamicObjectType dynamicObjectType = oldData[0].getDynamicObjectType();
                    this.getView().getPageCache().put(OLDDATAS, DynamicObjectSerializeUtil.serialize(oldData, dynamicObjectType));
                } else {
                    this.getView().getPageCache().remove(OLDDATAS);
                }
            } else {
                // On failed checks, nothing is saved and only the first problem found is shown.
                this.getView().showTipNotification(tip);
            }
        } else if ("bar_close".equals(key)) {
            // 退出
            String checkPageData = this.checkPageData();
            if(StringUtils.isNotEmpty(checkPageData)) {
                return;
            }
            List<DynamicObject> addNewList = new ArrayList<>();
            List<DynamicObject> updateList = new ArrayList<>();
            List<DynamicObject> deleteList = new ArrayList<>();
            String operationName = ResManager.loadKDString("\u9000\u51fa", "MemberDefaultValuePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
            StringBuilder operationDes = new StringBuilder(operationName);
            StringBuilder changeCon = new StringBuilder();
            this.pageLog(operationDes);
            this.compareData(changeCon, addNewList, updateList, deleteList);
            if (changeCon.length() > 0) {
                operationDes.append(':');
                operationDes.append(changeCon);
            }
            this.writeLog(operationName, operationDes.toString());
        } else if ("bar_export".equals(key)) {
            if (this.getModel().getValue(MODEL) == null || this.getModel().getValue(USEDINMENU) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4f53\u7cfb\u6216\u9002\u7528\u529f\u80fd\u83dc\u5355\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "MemberDefaultValuePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            // 导出
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Every row needs a member id before export, which also keeps
            // checkDimensionMemIsDelete from parsing an empty id.
            if (entryentity.stream().anyMatch(d -> StringUtils.isEmpty(d.getString(DEFAULTVALUEID)))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u6ca1\u6709\u5f55\u5165\u7684\u4fe1\u606f\u3002", "MemberDefaultValuePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            // A false result means a row's member no longer exists; the tip names that row from
            // the cache values memberIsDeleted left behind.
            if (this.checkDimensionMemIsDelete(entryentity, this.getModelId())) {
                this.barExport();
            } else {
                String failTips = String.format(ResManager.loadKDString("\u8981\u5bfc\u51fa\u7684\u6570\u636e\u4e2d\u3010%1$s\u3011\u7684\u9ed8\u8ba4\u503c\u3010%2$s\u3011\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u4fee\u590d\u540e\u518d\u6b21\u64cd\u4f5c", "MemberDefaultValuePlugin_26", FI_BCM_FORMPLUGIN, new Object[0]),
                        this.getPageCache().get(DIMENSIONNUM), this.getPageCache().get(DEFAULTVALUENAME));
                this.getView().showTipNotification(failTips);
            }
        }  else if ("bar_import".equals(key)) {
            // 导入
            String msg = ResManager.loadKDString("\u7ef4\u5ea6\u9ed8\u8ba4\u503c","MemberDefaultValuePlugin_27",FI_BCM_FORMPLUGIN, new Object[0]);
            // Opens the import form with "bar_import_close" as the callback key, so closedCallBack
            // reloads the grid when it closes.
            invokeOperation("bcm_defaultvalue_imp", "kd.fi.bcm.formplugin.dimension.batchimp.defaultValue.DimDefaultValueBatchImport", msg, "bar_import_close");
        }
    }

    /**
     * Exports the stored defaults for the header model and menu through the
     * DimDefaultValueExportStrategy, using the first preset import template found for
     * bcm_defaultvalue_imp. With no template, it shows a tip and stops. A non-empty result URL is
     * sent to the client as a download, and the export is logged.
     */
    private void barExport() {
        DynamicObject modelDy = (DynamicObject) getModel().getValue(MODEL);
        long modelId = modelDy.getLong("id");

        String useDinMenu = (String) getModel().getValue(USEDINMENU);

        QFilter qb = new QFilter("number", "=", "bcm_defaultvalue_imp_IMPT");
        qb.and("bizobject.number", "=", "bcm_defaultvalue_imp");
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9884\u5236\u5bfc\u5165\u6a21\u677f", "MemberDefaultValuePlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            Map<String, Object> outputParams = new HashMap<>();
            outputParams.put("modelId", modelId);
            outputParams.put("useDinMenu", useDinMenu);
            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new DimDefaultValueExportStrategy());
            String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), "bcm_defaultvalue_imp", "bcm_defaultvalue", outputParams);
            if (StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
            }
            this.writeLog(ResManager.loadKDString("\u5bfc\u51fa\u7ef4\u5ea6\u9ed8\u8ba4\u503c\u6210\u529f", "MemberDefaultValuePlugin_24", FI_BCM_FORMPLUGIN, new Object[0]),"bcm_defaultvalue");
        } catch (IOException e) {
            // IOException from the export is rethrown as a KDBizException with the original cause.
            throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
        }
    }

    /**
     * 保存
     */
    private void save() {
        // Builds the add, update and delete lists from the diff and persists them only after two
        // checks pass. The first blocks any change that touches a dimension hidden in the model.
        // The second blocks any added or updated row whose member no longer exists. When the diff
        // is empty, only the log is written.
        List<DynamicObject> addNewList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        List<DynamicObject> deleteList = new ArrayList<>();
        String operationName = ResManager.loadKDString("\u4fdd\u5b58", "MemberDefaultValuePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]);
        StringBuilder operationDes = new StringBuilder(operationName);
        StringBuilder changeCon = new StringBuilder();
        this.pageLog(operationDes);
        this.compareData(changeCon, addNewList, updateList, deleteList);
        if (changeCon.length() > 0) {
            operationDes.append(':');
            operationDes.append(changeCon);
            // Empty typed array used only to turn the lists into DynamicObject arrays.
            DynamicObject[] template = new DynamicObject[0];
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            QFilter fdimenId = new QFilter("model", "=", model.getLong("id"));
            QFilter qFilter2 = new QFilter("ishide", "=", true);
            QFilter[] filters = {fdimenId, qFilter2};
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "number,name,id,ishide", filters, "dseq");
            if (!doc.isEmpty()) {
                for (DynamicObject dy : doc) {
                    String number = dy.getString(NUMBER);
                    // Changes on each hidden dimension are looked for in all three lists; one
                    // match in any list stops the whole save.
                    List<DynamicObject> dol = Arrays.stream(addNewList.toArray(template)).filter(d -> number.equals(d.get(DIMENSION))).collect(Collectors.toList());
                    List<DynamicObject> dol1 = Arrays.stream(updateList.toArray(template)).filter(d -> number.equals(d.get(DIMENSION))).collect(Collectors.toList());
                    List<DynamicObject> dol2 = Arrays.stream(deleteList.toArray(template)).filter(d -> number.equals(d.get(DIMENSION))).collect(Collectors.toList());
                    if (!dol.isEmpty() || !dol1.isEmpty() || !dol2.isEmpty()) {
                        String dimensionMap = getView().getPageCache().get(DIMENSIONMAP);
                        HashMap<String, String> hashMap = JSON.parseObject(dimensionMap, HashMap.class);
                        String dimensionName = hashMap.get(number);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("\u201c%s\u201d\u7ef4\u5ea6\u5df2\u88ab\u9690\u85cf\uff0c\u4e0d\u53ef\u4fdd\u5b58\u3002", "MemberDefaultValuePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]), dimensionName));
                        return;
                    }
                }
            }
            // Deleted rows are not checked, since removing a default for a vanished member needs
            // no member.
            if (!this.checkDimensionMemIsDelete(addNewList, this.getModelId())
                    || !this.checkDimensionMemIsDelete(updateList, this.getModelId())) {
                String failTips = ResManager.loadKDString("\u5df2\u88ab\u5220\u9664\uff0c\u4fdd\u5b58\u5931\u8d25\u3002","MemberDefaultValuePlugin_22",FI_BCM_FORMPLUGIN, new Object[0]);
                this.getView().showTipNotification(this.getPageCache().get(DIMENSIONNUM) + this.getPageCache().get(DEFAULTVALUENAME) + failTips);
                return;
            }
            // Adds, updates and deletes run as three separate calls in this order.
            SaveServiceHelper.save(addNewList.toArray(template));
            SaveServiceHelper.update(updateList.toArray(template));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_defaultvalue"), deleteList.toArray());
            this.writeLog(operationName, operationDes.toString());
        } else {
            this.writeLog(operationName, operationDes.toString());
        }

        // Cleared only here, so a save refused above leaves the close asking to save.
        this.getModel().setDataChanged(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f!", "MemberDefaultValuePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * @param dataList 检查默认值表格里的对应维度是否删除
     * @return 所有默认值成员均存在时返回 true
     */
    private boolean checkDimensionMemIsDelete(List<DynamicObject> dataList, Long modelid) {

        QFilter qcf = new QFilter(MODEL, "=", modelid);

        for (DynamicObject dy : dataList) {
            QFilter qcf1 = new QFilter("id", "=", Long.parseLong(dy.getString(DEFAULTVALUEID)));
            // The dimension number picks the member tree entity; any number not listed here is
            // looked up in bcm_userdefinedmembertree.
            switch (dy.getString(DIMENSION)) {
                case ENTITY1:
                    if (!this.memberIsDeleted("bcm_entitymembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case ACCOUNT:
                    if (!this.memberIsDeleted("bcm_accountmembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case SCENARIO:
                    if (!this.memberIsDeleted("bcm_scenemembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case YEAR:
                    if (!this.memberIsDeleted("bcm_fymembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case PERIOD:
                    if (!this.memberIsDeleted("bcm_periodmembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case PROCESS:
                    if (!this.memberIsDeleted("bcm_processmembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case CURRENCY:
                    if (!this.memberIsDeleted("bcm_currencymembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case AUDITTRAIL:
                    if (!this.memberIsDeleted("bcm_audittrialmembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case CHANGETYPE:
                    if (!this.memberIsDeleted("bcm_changetypemembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case DATASORT:
                    if (!this.memberIsDeleted("bcm_datasortmembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case MULTIGAAP:
                    if (!this.memberIsDeleted("bcm_rulemembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case MYCOMPANY:
                    if (!this.memberIsDeleted("bcm_mycompanymembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                case INTERNALCOMPANY:
                    if (!this.memberIsDeleted("bcm_icmembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
                default:
                    if (!this.memberIsDeleted("bcm_userdefinedmembertree", dy, new QFilter[]{qcf, qcf1})) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Records the row in the page cache before the query, so after a failed check the cache names
     * the failing row. Returns true when a record exists in the entity under the filters, meaning
     * the member is still present, and false when it is gone.
     */
    private boolean memberIsDeleted(String entityName, DynamicObject dy, QFilter[] filters) {
        this.getPageCache().put(DIMENSIONNUM, dy.getString(DIMENSION));
        this.getPageCache().put(DEFAULTVALUENAME, dy.getString(DEFAULTVALUE));
        return QueryServiceHelper.exists(entityName, filters);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭前记住此次选择
        DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
        if (model != null) {
            String modelId = model.getString("id");
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
    }

    /**
     * Appends the formatted page description, built from the model's localized name and the page
     * name chosen by menu, to the given log text. The model field must be set, since its name is
     * read directly.
     */
    private void pageLog(StringBuilder operationDes) {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        String pageName = "";
        if("bcm_adjustoffset_entry".equals(this.getModel().getValue(USEDINMENU))){
            pageName = getAdjustText();
        }else if ("bcm_analyticssolutiondata".equals(this.getModel().getValue(USEDINMENU))){
            pageName = getOlapQueryText();
        }
        String modelName = model.getLocaleString(NAME).getLocaleValue();
        operationDes.append(String.format(ResManager.loadKDString("\u8bbe\u7f6e%1$s%2$s\u9875\u9762\u9ed8\u8ba4\u503c", "MemberDefaultValuePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]),
                modelName, pageName));
    }

    /**
     * @param changeCon
     * @param addNewList
     * @param updateList
     * @param deleteList 更改数据 删除 修改 新增
     */
    private void compareData(StringBuilder changeCon, List<DynamicObject> addNewList, List<DynamicObject> updateList, List<DynamicObject> deleteList) {
        // Matches each snapshot row to the first grid row with the same dimension. Unmatched
        // snapshot rows go to deleteList. Matched rows whose default value text differs go to
        // updateList, carrying the grid's name, id and number. Grid rows left unmatched become
        // additions. For example, snapshot {Entity: E1, Account: A1} against grid {Entity: E2,
        // Currency: C1} deletes Account, updates Entity and adds Currency.
        Long userId = getUserId();
        Date time = TimeServiceHelper.now();
        DynamicObjectType bcmdefaultvalueType = EntityMetadataCache.getDataEntityType("bcm_defaultvalue");
        String oldDatas = this.getView().getPageCache().get(OLDDATAS);
        DynamicObjectCollection entryentityNew = this.getModel().getEntryEntity(ENTRYENTITY);
        // Works on a copy, so matched rows can be removed to leave only new ones without touching
        // the grid itself.
        DynamicObjectCollection clone = (DynamicObjectCollection)entryentityNew.clone();
        // With no snapshot, every grid row falls through to addNew.
        if (oldDatas != null) {
            Object[] entryentityOld = DynamicObjectSerializeUtil.deserialize(oldDatas, bcmdefaultvalueType);
            for (Object item : entryentityOld) {
                DynamicObject dy = (DynamicObject) item;
                String dimension = dy.getString(DIMENSION);
                String dimensionMap = getView().getPageCache().get(DIMENSIONMAP);
                HashMap<String, String> hashMap = JSON.parseObject(dimensionMap, HashMap.class);
                String dimensionName = hashMap.get(dimension);
                Optional<DynamicObject> ownDoL = entryentityNew.stream().filter(d -> dimension.equals(d.get(DIMENSION))).findFirst();
                if (!ownDoL.isPresent()) {

                    changeCon.append(String.format(ResManager.loadKDString("\u5220\u9664%1$s\u7ef4\u5ea6\u7684\u9ed8\u8ba4\u503c\u4e3a%2$s;", "MemberDefaultValuePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]), dimensionName, dy.get(DEFAULTVALUE)));
                    // Deleted and updated records are stamped with the current user and one shared
                    // timestamp before they are listed.
                    dy.set(MODIFIERFIELD, userId);
                    dy.set(MODIFYTIME, time);
                    deleteList.add(dy);
                } else {
                    DynamicObject dimDy = ownDoL.get();
                    // Only the default value text is compared, so a change of id or number under
                    // the same name is not recorded as an update.
                    if (!dy.get(DEFAULTVALUE).equals(dimDy.getString(DEFAULTVALUE))) {
                        changeCon.append(String.format(ResManager.loadKDString("\u4fee\u6539%1$s\u7ef4\u5ea6\u7684\u9ed8\u8ba4\u503c\u4e3a%2$s\uff1b", "MemberDefaultValuePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]), dimensionName, dimDy.get(DEFAULTVALUE)));
                        dy.set(DEFAULTVALUE, dimDy.get(DEFAULTVALUE));
                        dy.set(DEFAULTVALUEID, dimDy.get(DEFAULTVALUEID));
                        dy.set(DEFAULTNUMBER, dimDy.get(DEFAULTNUMBER));
                        dy.set(MODIFIERFIELD, userId);
                        dy.set(MODIFYTIME, time);
                        updateList.add(dy);
                    }
                    if (clone.contains(dimDy)) {
                        clone.remove(dimDy);
                    }
                }
            }
        }
        this.addNew(changeCon, addNewList, clone);
    }

    /**
     * Turns each unmatched grid row into a new bcm_defaultvalue record. The record takes model,
     * menu and scope from the header and dimension, hiden and the three default fields from the
     * row. The current user is stamped as both creator and modifier, and each new record gets a
     * line in the change text.
     */
    private void addNew(StringBuilder changeCon, List<DynamicObject> addNewList, DynamicObjectCollection leaveDys) {
        if (!leaveDys.isEmpty()) {
            for (DynamicObject dynamicObject : leaveDys) {
                String dimension = dynamicObject.getString(DIMENSION);
                String dimensionMap = getView().getPageCache().get(DIMENSIONMAP);
                HashMap<String, String> hashMap = JSON.parseObject(dimensionMap, HashMap.class);
                String dimensionName = hashMap.get(dimension);
                changeCon.append(String.format(ResManager.loadKDString("\u65b0\u589e%1$s\u7ef4\u5ea6\u7684\u9ed8\u8ba4\u503c\u4e3a%2$s\uff1b", "MemberDefaultValuePlugin_19", FI_BCM_FORMPLUGIN, new Object[0]), dimensionName, dynamicObject.get(DEFAULTVALUE)));
                DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("bcm_defaultvalue");
                newData.set(MODEL, this.getModel().getValue(MODEL));
                newData.set(USEDINMENU, this.getModel().getValue(USEDINMENU));
                newData.set(DIMENSION, dynamicObject.getString(DIMENSION));
                newData.set(HIDEN, dynamicObject.getString(HIDEN));
                newData.set(SCOPE, this.getModel().getValue(SCOPE));
                newData.set(DEFAULTVALUE, dynamicObject.getString(DEFAULTVALUE));
                newData.set(DEFAULTVALUEID, dynamicObject.getString(DEFAULTVALUEID));
                newData.set(DEFAULTNUMBER, dynamicObject.getString(DEFAULTNUMBER));
                newData.set("creatorid", this.getUserId());
                newData.set("createdate", TimeServiceHelper.now());
                newData.set(MODIFIERFIELD, this.getUserId());
                newData.set(MODIFYTIME, TimeServiceHelper.now());
                addNewList.add(newData);
            }
        }
    }
    /**
     * Returns null when the page can be saved, otherwise the message of the first failed check.
     * The checks are, in order: header model and menu set, no row missing a dimension or default
     * value, and every row's member still existing. An empty grid passes all three.
     */
    private String checkPageData() {
        String checkRsultmessage = null;
        if(this.getModel().getValue(MODEL) == null || this.getModel().getValue(USEDINMENU) == null) {
            checkRsultmessage =  ResManager.loadKDString("\u4f53\u7cfb\u6216\u9002\u7528\u529f\u80fd\u83dc\u5355\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "MemberDefaultValuePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]);
            return checkRsultmessage;
        }

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        if(!entryentity.isEmpty()) {
            List<DynamicObject> ownDoL = entryentity.stream().filter(d -> StringUtils.isEmpty(d.getString(DIMENSION)) || StringUtils.isEmpty( d.getString(DEFAULTVALUE))).collect(Collectors.toList());
            if(!ownDoL.isEmpty()) {
                checkRsultmessage = ResManager.loadKDString("\u5b58\u5728\u6ca1\u6709\u5f55\u5165\u7684\u4fe1\u606f\u3002", "MemberDefaultValuePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]);
                return checkRsultmessage;
            }
        }
        if(!this.checkDimensionMemIsDelete(entryentity, this.getModelId())) {
            String failTips = ResManager.loadKDString("\u5df2\u88ab\u5220\u9664\uff0c\u4fdd\u5b58\u5931\u8d25\u3002","MemberDefaultValuePlugin_22",FI_BCM_FORMPLUGIN, new Object[0]);
            // The tip names the row that failed, using the values memberIsDeleted cached just
            // before returning false.
            checkRsultmessage = this.getPageCache().get(DIMENSIONNUM) + this.getPageCache().get(DEFAULTVALUENAME) + failTips;
        }
        return checkRsultmessage;
    }

    @Override
    protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>(16);
        List<Object> plugins = new ArrayList<>(10);

        Map<String, Object> plugin = new LinkedHashMap<>(16);
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("rowKey", null);
        plugin.put("modelid", this.getModelId());
        plugins.add(plugin);

        parameter.put("plugins", plugins);

        parameter.putAll(this.getCustomParam2Import());
        showParameter.setCustomParams(parameter);

        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("OperateKey", "donothing");
        showParameter.setCustomParam("fromDimDefaultValue", "DimDefaultValueBatchImport");
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", this.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));

        this.getView().showForm(showParameter);
    }
}
