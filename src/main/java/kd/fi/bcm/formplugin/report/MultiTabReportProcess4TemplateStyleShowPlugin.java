/*
 * Shows report templates read-only in a multi-tab report form, with a tree of templates on the
 * left. Choosing a node, either by a user click, a programmatic click or a "changeTmp" message,
 * goes through changeTemplate, which builds a ReportPostmanByTemplateStyleView and hands it to the
 * view's plugins to open a report tab; afterLoadReport then locks the sheet and toolbar.
 * Double-clicking a locked cell builds formula text from the cell's dimension members and sends it
 * to the partner page. The page cache holds the serialized tree ("treemodel"), the search hits and
 * cursor ("templist", "tempfocus") and the per-template F7 selections ("rptUserSelectManager").
 * The first treeNodeClick, marked by the "isinit" cache key, opens every template passed in the
 * "temp" custom parameter.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.RptTabInfoUserSelectManager;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplateStyleView;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.tree.chk.ChkTreeBuilder;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Listens to the left template tree through TreeNodeClickListener, and uses SubPage's sendMsg and
 * dealMsg to exchange CommandParam messages with the page that hosts it.
 */
public class MultiTabReportProcess4TemplateStyleShowPlugin
        extends AbstractMultiReportPlugin
        implements TreeNodeClickListener, SubPage {
    private static final String TREEVIEW_TMP = "treeview_tmp";
    private static final String TREEMODEL = "treemodel";
    private static final String SEARCH_LIST_TEMP = "templist";
    private static final String TREEFOCUS_TEMP = "tempfocus";
    private static final String RPTUSERSELECTMANAGER = "rptUserSelectManager";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    /**
     * Maps a template id or tab key to a map from F7 property key to the selected member id, or
     * null when the field is empty. It is a deserialized copy of the "rptUserSelectManager" cache
     * entry, so initRPTUserSelectManager must run before it is read, and every change must be
     * written back to the cache.
     */
    private RptTabInfoUserSelectManager rptUserSelectManager;

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A mocked create-new-data pass skips building the tree and selecting a template.
        if (isMockCreateNewData()) {
            return;
        }
        TreeModel<AbstractTreeNode<Object>> treemodel = this.initLeftTree();
        List<String> tempIds = new ArrayList<>();
        if (treemodel != null) {
            treemodel.getDict().keySet().forEach(p -> tempIds.add(p));
        }
        // "temp" is either a Long holding a single template id or a String holding a serialized
        // List of MultiTemplateModel.
        Object tmpid = getFormCustomParam("temp");
        List<MultiTemplateModel> objects = new ArrayList<>();
        if ((tmpid instanceof String)) {
            objects = (List) deSerializedBytes(tmpid.toString());
        }
        TreeView tree = (TreeView) getView().getControl("treeview_tmp");
        // Ids of 1 or less are ignored. For example, tmpid 1 selects nothing, and changeTemplate
        // also rejects the id "1".
        if ((tmpid instanceof Long)) {
            if (Long.parseLong(tmpid.toString()) > 1L) {
                tree.focusNode(new TreeNode("0", String.valueOf(tmpid), ""));
                // The listener is added before the programmatic click so that the click is handled
                // by this plugin's treeNodeClick.
                tree.addTreeNodeClickListener(this);
                tree.treeNodeClick("0", String.valueOf(tmpid));
            }
        } else if ((tmpid != null) && (!objects.isEmpty())) {
            // The tree is picked from the ids collected from the tree model's dictionary. If
            // initLeftTree returned null, that list is empty, so findFirstId falls back to the
            // first template in the list.
            String selectNodeId = findFirstId(objects, tempIds);
            // getRightTemplateId also opens every tree template that has the same number, so it
            // does more than look up the node to focus.
            String rightTemplateId = getRightTemplateId(treemodel, selectNodeId);
            if (rightTemplateId != null) {
                tree.focusNode(new TreeNode("0", rightTemplateId, ""));
            }
            tree.addTreeNodeClickListener(this);
            tree.treeNodeClick("0", String.valueOf(selectNodeId));
        }
    }

    /**
     * Returns the first template id from the list that is a key in the tree. When none matches it
     * returns the first list element's id. Example: templates [5, 9] with "9" in the tree gives
     * "9"; with neither in the tree it gives "5". The list must not be empty, because the fallback
     * reads element 0. Both callers check this.
     */
    private String findFirstId(List<MultiTemplateModel> objects, List<String> ids) {
        for (MultiTemplateModel object : objects) {
            String currentId = String.valueOf(object.getTempId());
            if (ids.contains(currentId)) {
                return currentId;
            }
        }
        return String.valueOf(objects.get(0).getTempId());
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The search-before and search-next buttons are handled in click, and template search by
        // name is handled by the listener that addSerchCtrlListener adds.
        addClickListeners("searchbefore", "searchnext");
        TreeView tempTreeView = (TreeView) getControl("treeview_tmp");
        tempTreeView.addTreeNodeClickListener(this);
        addSerchCtrlListener();
    }

    protected void initSpreadListener() {
        // The status bar is updated on cell selection only while a report tab is current, because
        // it depends on that tab's data.
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            if (getCurrentReportTabInfo() != null) {
                setReportStausBar(e);
            }
        });
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // 维度成员选择框的值修改时，同步页面维并缓存
        String key = e.getProperty().getName();
        // Keys that start with "bcm_" and do not end with "_id" are the dimension-member F7
        // fields. The new member is wrapped in its dimension and pushed into the spread filter as
        // a page dimension. The spread model is then recached so that later requests see the
        // change.
        if ((key.startsWith("bcm_")) && (!key.endsWith("_id"))) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();

            if (member != null) {
                IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
                IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
                dim.addMember(m);
                getSpreadModel().getFilter().changePageDim(dim);

                cacheSpreadModel();
            }

        }

        // Changing the template display type "showtmptype" rebuilds the tree. Any other field
        // change is recorded in the current template's saved F7 selections. That branch also loads
        // rptUserSelectManager, which the year and period branch below relies on.
        if (!key.equals("showtmptype")) {
            initRPTUserSelectManager();
            cacheF7UserSelect(e);
            getPageCache().put("rptUserSelectManager", ObjectSerialUtil.toByteSerialized(rptUserSelectManager));
        } else {
            initLeftTree();
        }
        // A year or period change may map the current template to a different versioned template.
        // Nothing happens until both year and period are set.
        if (("bcm_periodmembertree".equals(key)) || ("bcm_fymembertree".equals(key))) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (member != null) {
                Object yearDataEntity = getModel().getValue("bcm_fymembertree");
                Object periodDataEntity = getModel().getValue("bcm_periodmembertree");
                if ((yearDataEntity == null) || (periodDataEntity == null)) {
                    return;
                }
                long yearId = ((DynamicObject) yearDataEntity).getLong("id");
                long periodId = ((DynamicObject) periodDataEntity).getLong("id");
                long modelId = getModelId();
                long templateId = getTemplateId();
                Map<Long, Long> rightTplMap = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, Sets.newHashSet(new Long[]{Long.valueOf(templateId)}));
                if (rightTplMap == null) {
                    return;
                }
                Long newTemplateId = rightTplMap.get(templateId);
                // Example: template 100 with the chosen year and period resolves to 120. The F7
                // selections saved for "100" are copied under "120", the tab's template model is
                // swapped and the schema is reloaded. A result of 100 or of 0 or less leaves
                // everything as it is.
                if ((newTemplateId.longValue() <= 0L) || (newTemplateId.longValue() == templateId)) {
                    return;
                }
                Map<String, Object> f7key = this.rptUserSelectManager.get(String.valueOf(templateId));
                this.rptUserSelectManager.add(String.valueOf(newTemplateId), f7key);
                getPageCache().put("rptUserSelectManager", ObjectSerialUtil.toByteSerialized(rptUserSelectManager));
                TemplateModel templateModel = TemplateUtil.getTempModel(newTemplateId);
                getCurrentTabModel().setTemplateModel(templateModel);
                reloadReportSchema();
            }
        }
    }

    /**
     * Updates only keys already present in the current template's saved map. A missing map or an
     * unknown key leaves the manager unchanged. An emptied field is stored as null, and otherwise
     * the new member's id is stored.
     */
    private void cacheF7UserSelect(PropertyChangedArgs e) {
        Map<String, Object> f7key = this.rptUserSelectManager.get(String.valueOf(getTemplateId()));
        if (f7key == null) {
            return;
        }
        String f7Key = e.getProperty().getName();
        if (!f7key.containsKey(f7Key)) {
            return;
        }
        if (Objects.isNull(getModel().getValue(f7Key))) {
            f7key.put(f7Key, null);
        } else {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            f7key.put(f7Key, member.getLong("id"));
        }
        this.rptUserSelectManager.add(String.valueOf(getTemplateId()), f7key);
    }

    /**
     * Handles a double-click on a locked cell in one of two ways. A data-domain cell yields V(...)
     * formula text that is sent as "addFormula". A cell in an extended-data area yields a
     * parameter map that is sent as "addExtendFormula". Any other cell sends nothing.
     */
    public void doubleClickLockedCell(int row, int col) {
        Cell cell = getEffectiveSheet().getCell(row, col);
        StringBuilder formula = new StringBuilder();
        // The prefix names the current template, so the text can be sent both with and without the
        // template reference.
        StringBuilder formula_withtmp = new StringBuilder("V(\"").append("@TMP").append('.').append(getTemplateModel().getNumber()).append("\",");
        StringBuilder formula_notmp = new StringBuilder("V(");
        if (cell.isMdDataDomain()) {
            List<IDimMember> members = new ArrayList<>(10);
            for (IDimMember mem : cell.getMemberFromUserObject()) {
                members.add(mem);
            }
            // Viewpoint and page members are added only when their F7 has a value, and their
            // number is replaced by the selected member's number. Entity members are never added
            // from these domains.
            for (IDimMember mem : getSpreadModel().getFilter().getViewPointDomain().getAllMembers()) {
                if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber()))
                    continue;
                DynamicObject obj = (DynamicObject) getModel().getValue(sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(mem.getDimension().getNumber()), mem.getDimension().getNumber()));

                if (obj != null) {
                    mem.setNumber(obj.getString("number"));
                    members.add(mem);
                }
            }
            for (IDimMember mem : getSpreadModel().getFilter().getPageDomain().getAllMembers()) {
                if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())) {
                    continue;
                }

                DynamicObject obj = (DynamicObject) getModel().getValue(sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(mem.getDimension().getNumber()), mem.getDimension().getNumber()));

                if (obj != null) {
                    mem.setNumber(obj.getString("number"));
                    members.add(mem);
                }
            }
            // Each member except entity and currency becomes "short<link>number", quoted and
            // followed by a comma. Example with link ".": members A/Acc1 and P/P01 give
            // "A.Acc1","P.P01", which becomes V("A.Acc1","P.P01") and
            // V("@TMP.T001","A.Acc1","P.P01") for template T001.
            for (IDimMember mem : members) {
                if ((!DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())) && (!DimTypesEnum.CURRENCY.getNumber().equals(mem.getDimension().getNumber()))) {
                    // The dimension's short number is read from bcm_dimension, filtered by this
                    // model and the dimension number.
                    DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "shortnumber", new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("number", "=", mem.getDimension().getNumber())});
                    formula.append('"');
                    formula.append(dim.getString("shortnumber"));
                    appendLinkSymbol(formula);


                    // When the parent page is bcm_convertdiffmainpage, the audit-trail member is
                    // kept only if it is EntityInput or TraDif, and otherwise it is replaced by
                    // EntityInput. When the parent is bcm_checkedmainpage, it is always ATTotal.
                    if ((DimTypesEnum.AUDITTRIAL.getNumber().equals(mem.getDimension().getNumber())) && (getView().getFormShowParameter().getParentFormId().equals("bcm_convertdiffmainpage")))
                    {
                        if ((mem.getNumber().equals("EntityInput")) || (mem.getNumber().equals("TraDif")))
                            formula.append(mem.getNumber());
                        else {
                            formula.append("EntityInput");
                        }
                    } else if ((DimTypesEnum.AUDITTRIAL.getNumber().equals(mem.getDimension().getNumber())) && ("bcm_checkedmainpage".equals(getView().getFormShowParameter().getParentFormId())))


                        formula.append("ATTotal");
                    else {
                        formula.append(mem.getNumber());
                    }
                    formula.append('"');

                    formula.append(',');
                }
            }
            // Drops the trailing comma left by the last member before closing the call.
            formula.deleteCharAt(formula.length() - 1);
            formula.append(')');
            formula_withtmp.append(formula);
            formula_notmp.append(formula);
            sendMsg(getView(), new CommandParam(null, null, "addFormula", formula_notmp, formula_withtmp, getTemplateModel().getNumber()));
            return;
        }

        // Cells outside the data domain are checked for an extended-data area. A cell with no
        // position info or no extend info sends nothing.
        SpreadManager spreadManager = getSpreadModel();
        PositionInfo posInfo = spreadManager.getInAreaPositionByRow(row, col);
        if ((posInfo != null) && (posInfo.getExtendInfo() != null)) {
            String extendsModel = posInfo.getExtendInfo().getExtModelNumber();

            Collection<String> extendsMdFields = spreadManager.getExtFloatDimInfo(posInfo).values();
            String extendsField = (String) spreadManager.getExtHeadInfo(posInfo).get(col);
            ExtFieldMappedService extFieldMappedService = new ExtFieldMappedService(getModelId(), posInfo.getExtendInfo().getExtGroup());
            String fieldMapped = extFieldMappedService.getColsFieldMapped(new String[]{extendsField}).get(extendsField);

            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("template", getTemplateModel().getNumber());
            paramMap.put("templatename", getTemplateModel().getName());
            paramMap.put("extendsmodel", extendsModel);
            // The header field is passed only when its mapped column name starts with "numext".
            if ((fieldMapped != null) && (fieldMapped.startsWith("numext"))) {
                paramMap.put("extendsfield", extendsField);
            }

            paramMap.put("extendsmdfield", extendsMdFields);
            // The audit trail is always sent as the id of the ATTotal member of this model.
            paramMap.put("audittrail", MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal").getId());
            sendMsg(getView(), new CommandParam(null, null, "addExtendFormula", paramMap));
        }
    }

    /**
     * Appends "@" between the dimension short number and the member number when the parent form is
     * bcm_bizrulelogicalcal (ignoring case), and "." otherwise.
     */
    private void appendLinkSymbol(StringBuilder formula) {
        IFormView parentView = getView().getParentView();
        if ((parentView != null) && ("bcm_bizrulelogicalcal".equalsIgnoreCase(parentView.getFormShowParameter().getFormId())))
            formula.append("@");
        else
            formula.append(".");
    }

    /**
     * Overrides the base refresh with a no-op, so a refresh request changes nothing in this view.
     */
    protected void refreshReport() {
    }

    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.TEMPLATE;
    }

    /**
     * Reports false for report-style display, while isTemplateStyleShow reports true.
     */
    protected boolean isReportStyleShow() {
        return false;
    }

    protected void afterInitPage() {
        super.afterInitPage();
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        // These fixed F7 fields are cleared after page init, together with audit trail when the
        // parent entity is bcm_bizrulelogicalcal.
        List<String> excludeProps = Lists.newArrayList(new String[]{"bcm_entitymembertree", "bcm_periodmembertree", "bcm_fymembertree", "bcm_processmembertree", "bcm_scenemembertree", "bcm_currencymembertree"});

        if ((getView().getParentView() != null) && ("bcm_bizrulelogicalcal".equals(getView().getParentView().getEntityId()))) {
            excludeProps.add("bcm_audittrialmembertree");
        }

        excludeProps.forEach(e -> {
            // A field is kept when it exists on the model and some viewpoint dimension of the
            // template has it as its member entity number. Example: a template with a period
            // viewpoint whose member entity is bcm_periodmembertree keeps that field's value, and
            // the other listed fields are set to null.
            if ((props.containsKey(e)) && (!getTemplateModel().getViewPointDimensionEntries().stream().anyMatch(p -> p.getDimension().getMemberEntityNumber().equals(e)))) {
                getModel().getDataEntity().set(e, null);
            }
        });
        // Caching comes after the clearing, so the cached spread model matches the cleared fields.
        // Entity and currency fields are then hidden.
        cacheSpreadModel();
        hideControl();
    }

    protected void afterLoadReport() {
        // Every loaded report is made read-only. The sheet is locked first, and then every toolbar
        // item.
        lockWholeSheet();
        lockToolMenu();
    }

    private void lockToolMenu() {
        // Builds one entry per toolbar item name, each with the lock flag set to 1, and sends them
        // to the "report" spread control in a single call.
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        for (SpreadProperties.ToolbarItemNamesEnum itemNamesEnum : SpreadProperties.ToolbarItemNamesEnum.values()) {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), itemNamesEnum, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Integer.valueOf(1)));
        }

        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
    }

    private void lockWholeSheet() {
        // Locks only the sheet returned by getEffectiveSheet, by its name.
        SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
    }

    protected void loadReport() {
        super.loadReport();
    }

    private void hideControl() {
        // Hides a field only if it exists on the model, so forms without it are left alone.
        Predicate<String> testControl = t -> getModel().getProperty(t) != null;

        if (testControl.test("bcm_entitymembertree")) {
            getView().setVisible(false, new String[]{"bcm_entitymembertree"});
        }

        if (testControl.test("bcm_currencymembertree"))
            getView().setVisible(false, new String[]{"bcm_currencymembertree"});
    }

    /**
     * Returns null, without touching the tree control, when the show parameter has no
     * "KEY_MODEL_ID". Otherwise it builds the template tree for the current "showtmptype", renders
     * it into the control and caches it under "treemodel", where treeNodeClick, searchMember,
     * click and dealMsg read it back. The root node gets focus.
     */
    private TreeModel<AbstractTreeNode<Object>> initLeftTree() {
        if (getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID") == null) {
            return null;
        }
        long modelId = ((Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")).longValue();
        String showType = (String) getModel().getValue("showtmptype");
        TemplateTreeNode root = ChkTreeBuilder.getTempTree(modelId, showType, false);
        TreeView tree = (TreeView) getView().getControl("treeview_tmp");
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel((ITreeNode) root);
        treemodel.buildEntryTree(tree);
        getPageCache().put("treemodel", ObjectSerialUtil.toByteSerialized(treemodel));
        tree.focusNode(new TreeNode("0", root.getId(), root.getName()));
        return treemodel;
    }

    /**
     * Opens the template behind a tree node. The first call per page consumes the "temp"
     * parameter. Later calls open only template nodes other than the one already shown.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        TreeModel<AbstractTreeNode<Object>> treemodel = (TreeModel) ObjectSerialUtil.deSerializedBytes(getPageCache().get("treemodel"));
        try {
            // "isinit" is set before any template opens, so only this first click replays the
            // "temp" template list.
            if (getPageCache().get("isinit") == null) {
                Object tmpid = getFormCustomParam("temp");
                getPageCache().put("isinit", "1");
                List<MultiTemplateModel> objects = new ArrayList<>();
                if ((tmpid instanceof String)) {
                    objects = (List) deSerializedBytes(tmpid.toString());
                    // An empty or unreadable list falls back to opening just the clicked node.
                    if ((objects == null) || (objects.isEmpty())) {
                        changeTemplate(selectedNodeId);
                        return;
                    }
                    // Walks the list from its end and opens each template other than the clicked
                    // one, mapped through getRightTemplateId. The clicked template is opened last.
                    for (int i = objects.size() - 1; i >= 0; i--) {
                        if (!selectedNodeId.equals(objects.get(i).getTempId().toString())) {
                            String rightTemplateId = getRightTemplateId(treemodel, objects.get(i).getTempId().toString());
                            changeTemplate(rightTemplateId);
                        }
                    }
                    String rightTemplateId = getRightTemplateId(treemodel, selectedNodeId);
                    changeTemplate(rightTemplateId);
                } else {
                    changeTemplate(selectedNodeId);
                }
            } else {
                // Ids not in the cached tree are ignored, and so are folder nodes, which are
                // TemplateTreeNodes whose isIstemplate is false.
                AbstractTreeNode<Object> objectAbstractTreeNode = (AbstractTreeNode) treemodel.searchByNodeId(selectedNodeId);
                if (objectAbstractTreeNode == null) {
                    return;
                }
                if ((objectAbstractTreeNode instanceof TemplateTreeNode) && (!((TemplateTreeNode) objectAbstractTreeNode).isIstemplate())) {
                    return;
                }
                TemplateTreeNode selectNode = (TemplateTreeNode) objectAbstractTreeNode;
                // By this point the node is a template, so this skips only a click on the template
                // already shown while a report tab is selected.
                if (((!selectNode.isIstemplate()) || (getReportTabInfoManager().getCurrSelectReportTabInfo() != null)) && (String.valueOf(getTemplateId()).equals(selectNode.getId())))
                    return;
                changeTemplate(selectedNodeId);
            }
        } catch (KDBizException e) {
            // Only the error asking to select a specific task causes a retry of opening the
            // clicked node. Any other KDBizException ends the click without action.
            if (e.getMessage().equals(ResManager.loadKDString("执行此操作需选择具体任务，请选择具体任务后重试。", "MultiTabReportProcess4TemplateStyleShowPlugin_0", "fi-bcm-formplugin", new Object[0])))
                changeTemplate(selectedNodeId);
        }
    }

    /**
     * Looks up the number of the given template from the cache and returns null if it is not
     * found. Every tree node with the same number is opened through changeTemplate, and the id of
     * the last one found is returned. If no node matches, the given id is returned unchanged.
     * Example: id "500" with number T01 and tree node "520" also numbered T01 opens 520 and
     * returns "520".
     */
    private String getRightTemplateId(TreeModel<AbstractTreeNode<Object>> treemodel, String templateId) {
        DynamicObject originalTemplate = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(templateId), "bcm_templateentity", "number");
        if (originalTemplate != null) {
            String number = originalTemplate.getString("number");
            Recorder<String> exist = new Recorder(null);
            if (treemodel != null) {
                // Every node in the tree dictionary is cast to TemplateTreeNode.
                treemodel.getDict().values().forEach(t -> {
                    TemplateTreeNode ttn = (TemplateTreeNode) t;
                    if (number.equals(ttn.getNumber())) {
                        changeTemplate(ttn.getId());
                        exist.setRecord(ttn.getId());
                    }
                });
            }
            if (exist.getRecord() != null) {
                return exist.getRecord();
            }
            return templateId;
        }
        return null;
    }

    /**
     * Opens a template as a new report tab. It does nothing when the "temp" parameter is absent,
     * the id is null or "1", or no bcm_templateentity row has that id.
     */
    private void changeTemplate(String temlateId) {
        Predicate<String> isNull = t -> getFormCustomParam(t) == null;
        if ((isNull.test("temp")) || (temlateId == null) || (temlateId.equals("1")))
            return;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", temlateId);
        if (!QueryServiceHelper.exists("bcm_templateentity", temlateId))
            return;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(temlateId, "bcm_templateentity");
        if (dynamicObject == null) {
            return;
        }
        TemplateModel template = new TemplateModel();

        template.loadDynaObj2Model(dynamicObject);
        FormViewPluginProxy pluginProxy = getView().getService(FormViewPluginProxy.class);
        // The postman carries the model id and the template id. Every plugin on this view that
        // implements IIncreaseReportTab receives the same postman to add the tab.
        AbstractReportPostman pm = new ReportPostmanByTemplateStyleView(getFormCustomParam("KEY_MODEL_ID"), Long.valueOf(template.getId()));
        pluginProxy.getPlugIns().forEach(e -> {
            if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
            }
        });
        // Pushes the template's stored spread JSON into the "report" control after the tab has
        // been added.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", template.getRptSpreadJson());
    }

    private void addSerchCtrlListener() {
        Search templatesearchap = (Search) getControl("templatesearchap");
        templatesearchap.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent event) {
                // A blank search clears the previous hit list, so the prev and next buttons ask
                // for a new search.
                if ((event.getText() == null) || ("".equals(event.getText()))) {
                    MultiTabReportProcess4TemplateStyleShowPlugin.this.getPageCache().put("templist", null);
                    MultiTabReportProcess4TemplateStyleShowPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    MultiTabReportProcess4TemplateStyleShowPlugin.this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false);
                }
            }
        });
    }

    /**
     * Matches node names against the text ignoring case, including folder nodes, over every node
     * in the queue that ReportListPlugin.getQueue returns. Hits are cached as a JSON list under
     * "templist", with the cursor "tempfocus" reset to 0. The first hit is focused and clicked,
     * and each of its ancestors is expanded up to the root. Example: a hit under folder F under
     * root R expands F, then R, and stops because R has no parent.
     */
    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>();
        TreeView treeView = (TreeView) getControl("treeview_tmp");
        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), "treemodel");
        if (treeModel == null) {
            return;
        }

        ITreeNode<Object> root = treeModel.getRoot();
        Queue<ITreeNode<Object>> queue = ReportListPlugin.getQueue(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            if (node.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                list.add(node.getId());
            }
        }
        if (!list.isEmpty()) {
            getPageCache().put("templist", SerializationUtils.toJsonString(list));
            getPageCache().put("tempfocus", "0");
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            for (; parentId != null; parentId = treeModel.searchByNodeId(temp).getParent().getId()) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultiTabReportProcess4TemplateStyleShowPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Moves through the cached search hits. The cursor in "tempfocus" starts at 0 when absent, and
     * at least one search must have been run first.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (("searchbefore".equals(key)) || ("searchnext".equals(key))) {
            int rowCount = 0;
            TreeView treeView = (TreeView) getControl("treeview_tmp");
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), "treemodel");
            String rowcache = getPageCache().get("templist");
            String count = getPageCache().get("tempfocus");
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            if (rowcache == null) {
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "MultiTabReportProcess4TemplateStyleShowPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The list holds node ids parsed from JSON. String.valueOf below turns each element
            // back into a node id string.
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            if ("searchbefore".equals(key)) {
                // The cursor stops at both ends with a tip. Example: with 3 hits and the cursor at
                // 1, "next" moves to 2 and saves it. Another "next" shows the last-item tip and
                // leaves the cursor at 2.
                if (0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultiTabReportProcess4TemplateStyleShowPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else if ("searchnext".equals(key)) {
                if (rowList.size() - 1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultiTabReportProcess4TemplateStyleShowPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }

            String focusnode = String.valueOf(rowList.get(rowCount));
            if (("searchbefore".equals(key)) || ("searchnext".equals(key))) {
                getPageCache().put("tempfocus", String.valueOf(rowCount));
            }
            // Focuses and clicks the hit, then expands its ancestors up to the root, as
            // searchMember does.
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            for (; parentId != null; parentId = treeModel.searchByNodeId(temp).getParent().getId()) {
                temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                }
            }
        }
    }

    public void initialize() {
        super.initialize();
    }

    /**
     * On tab selection, restores the F7 values saved for the current template, then records the
     * page and viewpoint F7 values under the tab key and writes the manager back to the cache.
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        String tabKey = evt.getTabKey();
        Map<String, Object> f7Maps = new HashMap<>();
        initRPTUserSelectManager();
        Map<String, Object> f7key = this.rptUserSelectManager.get(String.valueOf(getTemplateId()));
        if (f7key != null) {
            for (Map.Entry<String, Object> entry : f7key.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue() != null) {
                    String entity = key;
                    // The member entity is the key up to its last underscore, if that underscore
                    // comes after index 3. Example: "bcm_yy_zz" loads from "bcm_yy", while
                    // "bcm_abc", whose only underscore is at index 3, loads from the whole key.
                    int index = key.lastIndexOf('_');
                    if (index > 3) {
                        entity = key.substring(0, index);
                    }
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(entry.getValue(), entity);
                    // The value is set between beginInit and endInit, so it is applied as
                    // initialization rather than as a user edit. Every saved key is refreshed on
                    // screen, even when its value is null.
                    getModel().beginInit();
                    getModel().setValue(key, dy);
                    getModel().endInit();
                }
                getView().updateView(key);
            }
        }
        // Snapshots every page and viewpoint dimension F7 of the current tab's template. An empty
        // field is stored as null, and otherwise the member id is stored.
        for (PageDimensionEntry pageDimensionEntry : getCurrentTabModel().getTemplateModel().getPageDimensionEntries()) {
            String dimNumber = pageDimensionEntry.getDimension().getNumber();
            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
            String f7Key = sugarF7Key(entity, dimNumber);
            if (Objects.isNull(getModel().getValue(f7Key))) {
                f7Maps.put(f7Key, null);
            } else {
                f7Maps.put(f7Key, ((DynamicObject) getModel().getValue(f7Key)).getLong("id"));
            }
        }
        for (ViewPointDimensionEntry viewPointDimensionEntry : getCurrentTabModel().getTemplateModel().getViewPointDimensionEntries()) {
            String dimNumber = viewPointDimensionEntry.getDimension().getNumber();
            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
            String f7Key = sugarF7Key(entity, dimNumber);
            if (Objects.isNull(getModel().getValue(f7Key))) {
                f7Maps.put(f7Key, null);
            } else {
                f7Maps.put(f7Key, ((DynamicObject) getModel().getValue(f7Key)).getLong("id"));
            }
        }
        this.rptUserSelectManager.add(tabKey, f7Maps);
        getPageCache().put("rptUserSelectManager", ObjectSerialUtil.toByteSerialized(this.rptUserSelectManager));
    }

    protected void switchTab(String targTabKey) {
        super.switchTab(targTabKey);
    }

    /**
     * Loads the manager from the page cache, or starts an empty one when nothing has been cached
     * yet.
     */
    private void initRPTUserSelectManager() {
        String serial = getPageCache().get("rptUserSelectManager");
        if (StringUtil.isEmptyString(serial))
            this.rptUserSelectManager = new RptTabInfoUserSelectManager();
        else
            this.rptUserSelectManager = (RptTabInfoUserSelectManager) ObjectSerialUtil.deSerializedBytes(getPageCache().get("rptUserSelectManager"));
    }

    /**
     * Handles "changeTmp" messages. The first parameter must be a ChkFormulaModel, and the tree
     * must already be cached. Each of its templates gets its own report tab first, and then the
     * first template found in the tree is focused and clicked as in afterCreateNewData. The sheet
     * is locked again after the click, and an empty template list does nothing.
     */
    public void dealMsg(CommandParam com) {
        if ("changeTmp".equals(com.getOperation())) {
            TreeModel<AbstractTreeNode<Object>> treemodel = (TreeModel) ObjectSerialUtil.deSerializedBytes(getPageCache().get("treemodel"));
            List<String> tempIds = new ArrayList<>(treemodel.getDict().keySet());

            ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
            List<MultiTemplateModel> objects = model.getMultiTemplate();
            TreeView tree = (TreeView) getView().getControl("treeview_tmp");

            if (!objects.isEmpty()) {
                for (MultiTemplateModel m : objects) {
                    AbstractReportPostman pm = new ReportPostmanByTemplateStyleView(getFormCustomParam("KEY_MODEL_ID"), m.getTempId());
                    increaseReportTab(pm);
                }
                String selectNodeId = findFirstId(objects, tempIds);
                String rightTemplateId = getRightTemplateId(treemodel, selectNodeId);
                if (rightTemplateId != null) {
                    tree.focusNode(new TreeNode("0", rightTemplateId, ""));
                }
                tree.addTreeNodeClickListener(this);
                tree.treeNodeClick("0", String.valueOf(selectNodeId));
                lockWholeSheet();
            }
        }
    }

    /**
     * Fixed answers to base-class hooks: not PC, never modified, a currency scale of 2, no period
     * member ids, and entities allowed.
     */
    protected boolean isPC() {
        return false;
    }

    protected boolean isModified() {
        return false;
    }

    protected int getCurrencyScale() {
        return 2;
    }

    protected Set<Long> getPeriodMemberIds() {
        return new HashSet<>();
    }

    protected boolean noEntity() {
        return false;
    }

    public boolean isTemplateStyleShow() {
        return true;
    }
}
