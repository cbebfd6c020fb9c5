/*
 * Drives a spreadsheet page for editing the member and combination mappings of one integration
 * scheme. afterCreateNewData loads the scheme and builds the tree of dimension mappings. A tree
 * click goes through treeNodeClickDo, which checks for unsaved edits, and then changeNode, which
 * builds a MemAndComVO for the chosen mapping and has the sheet handler rebuild the spread. State
 * that must outlive a request sits in the page cache: the last tab, tree and node, the serialized
 * VO and the serialized spread model. A "change" user object on sheet 0 serves as the dirty flag.
 * Saving takes two requests: doSave asks the client for the spread JSON, and the client then calls
 * back into actionSave.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.intergration.export.DimMappingExportFactory;
import kd.fi.bcm.formplugin.intergration.export.IDimMapMemberExport;
import kd.fi.bcm.formplugin.intergration.imports.handle.DimMappingMemImportHandle;
import kd.fi.bcm.formplugin.intergration.membermap.handel.AbstractMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.membermap.handel.MapViewManager;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Form plugin behind the member and combination mapping sheet. Most sheet work is delegated to the
 * handler returned by getHahdel. The two instance fields act only as per-request caches: each is
 * rebuilt from the page cache when it is null, because the plugin object does not keep its state
 * between requests.
 */
public class ISDimMemberAndComSettingPlugin extends SpreadBasePlugin implements TreeNodeClickListener, ISpreadModelSupplier {

    /**
     * Watch logger used by changeNode to time VO creation and the spread build.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ISDimMemberAndComSettingPlugin.class);
    private static final String SCHEME = "scheme";
    private static final String TREEVIEW = "treeviewap";
    private static final String TREEVIEW1 = "treeviewap1";
    private static final String COMMEM_SPREAD = "commemspread";
    /**
     * Suffix added to a dimension mapping id to form the formula-tab node id. For example, mapping
     * 123 appears on the formula tab as "123fomula", and changeNode and import/export strip the
     * suffix to get 123 back.
     */
    private static final String TAIL = "fomula";
    private static final String btn_filltarget = "btn_filltarget";
    /**
     * Page cache keys that record the tab, tree and node that were last loaded. confirmCallBack
     * uses them to restore focus after the user declines to leave unsaved edits.
     */
    private static final String CACHE_LASTTAB = "CACHE_LASTTAB";
    private static final String CACHE_LASTTREE = "CACHE_LASTTREE";
    private static final String CACHE_SELECTNODE = "CACHE_SELECTNODE";
    private static final String CACHE_SELECTNODEFORMULA = "CACHE_SELECTNODEFORMULA";
    private static final String CACHE_LASTNODE = "CACHE_LASTNODE";
    /**
     * Page cache key under which geneMemVO stores the serialized MemAndComVO, so that later
     * requests can recover it through getMemAndComVO.
     */
    private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";
    /**
     * Close-callback id for the name rule dialog; the dialog's result is routed to saveIniRule.
     */
    private static final String NAMERULE="nameRule";
    /**
     * Lazily restored from the "KEY_SPREAD_MODEL" page cache entry by getSpreadManager, and
     * replaced through cacheSpreadModel.
     */
    private SpreadManager spreadManager;
    private MemAndComVO memandcomvo;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        DynamicObject scheme = (DynamicObject) this.getView().getModel().getValue(SCHEME);
        // Nothing below can be wired without a scheme, so the form closes at once. The parent
        // view, when there is one, shows the error.
        if(scheme == null){
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            if(parentView != null){
                parentView.showErrorNotification(ResManager.loadKDString("方案已被删除", "ISDimMemberAndComSettingPlugin_0", "fi-bcm-formplugin"));
                // Sends the parent's pending action so the notification still reaches the client,
                // even though this form is closing.
                view.sendFormAction(parentView);
            }
            view.close();
            return;
        }
        addItemClickListeners("toolbarap", "groupbar");
        TreeView tree = this.getControl("treeviewap");
        // Both trees route to the same handler, so clicks on either tab go through the same
        // unsaved-edit check and node-loading logic.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                ISDimMemberAndComSettingPlugin.this.treeNodeClickDo(evt);
            }
        });
        TreeView tree1 = this.getControl("treeviewap1");
        tree1.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                ISDimMemberAndComSettingPlugin.this.treeNodeClickDo(evt);
            }
        });

        Tab subTab = this.getControl("tabap");
        // Switching tabs rebuilds the tree of the newly active tab, because getCurrentTree reads
        // the current tab. initTree then simulates a click on that tree's focus node, which loads
        // its sheet.
        subTab.addTabSelectListener(tabEvent -> {
            DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue(SCHEME);
            initTree(schemeDyn);
        });

        initSpreadListener();

    }

    /**
     * Registers spread events. Cell selection shows the cell's value in the status bar. Column
     * adds and removes, row adds and row removes each set the "change" flag on sheet 0, which
     * treeNodeClickDo, beforeClosed and import later test. Value updates are passed straight to
     * the sheet handler.
     */
    private void initSpreadListener() {
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            // Reads sheet 0 at the top-left of the current selection. A null value shows as an
            // empty string rather than "null".
            Cell cell = getSpreadManager().getBook().getSheet(0).getCell(getSpreadSelector().getStartRow(),
                    getSpreadSelector().getStartCol());
            StatusBarModel statusBarModel = new StatusBarModel();
            if (cell.getValue() != null) {
                statusBarModel.setCellNameStr(cell.getValue() + "");
            } else {
                statusBarModel.setCellNameStr("");
            }

            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);
        });

        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // A removal that touches one of the preset rows is refused as a whole. The sheet is
            // then not marked as changed.
            if (checkIsPreInsert(excuteinfo)) {
                return;
            }
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            getHahdel().beforeUpdateMulValue(e);
        });

        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            getHahdel().afterUpdataValue(e);
        });

    }

    /**
     * Rows 0 and 1 are the preset rows. Returns true and shows a tip when the operation data
     * contains either index. For example, removing rows [1, 5] is refused, while removing [2, 5]
     * returns false and proceeds.
     */
    private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
        Integer[] preRow = new Integer[] {0, 1};
        if (excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])) {
            getView().showTipNotification(ResManager.loadKDString("包含预置的行列不能删除。", "ISDimMemberAndComSettingPlugin_26", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public String getSpreadKey() {
        return COMMEM_SPREAD;
    }

    public void treeNodeClickDo(TreeNodeEvent evt) {
        // Clicking the node that is already loaded does nothing. On the first build the cached
        // last node is null, so initTree's simulated click always loads a node.
        String lastNode = this.getPageCache().get(CACHE_LASTNODE);
        String nodeId = (String) evt.getNodeId();
        if (!nodeId.equals(lastNode)) {
            // With unsaved edits, the target node is parked under "nodeId" and the user chooses
            // Yes, No or Cancel through the "change" callback. The tree already shows the new node
            // at this point, so confirmCallBack must refocus the old one for Yes and Cancel.
            if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
                this.getPageCache().put("nodeId", nodeId);
            } else {
                changeNode(nodeId);
            }
        }
    }

    private void changeNode(String nodeId) {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("请等待", "ISDimMemberAndComSettingPlugin_2", "fi-bcm-formplugin")));
        // Formula nodes are recognised by the suffix. For example, "123fomula" gives selectId 123
        // and shows the formula setting button only for the EASACC source, while "123" gives 123
        // and hides that button.
        boolean isFomula = nodeId.contains(TAIL);
        long selectId;
        if (isFomula) {
            selectId = Long.parseLong(nodeId.substring(0, nodeId.length() - TAIL.length()));
            this.getView().setVisible(isFromEASACC(), "btn_formulasetting");
        } else {
            selectId = Long.parseLong(nodeId);
            this.getView().setVisible(false, "btn_formulasetting");
        }

        // The root node "0" has no mapping, so no VO or spread is built for it. The cache keys
        // below are still updated.
        if (selectId != 0) {
            log.startWatch();
            memandcomvo = geneMemVO(selectId, isFomula);
            log.warn("dimMemberAndCom: create memandcomvo");
            // Type M mappings show the two auto-match buttons and hide template matching and the
            // group bar; every other type does the reverse. The source checks that follow can only
            // hide further buttons, and import and export end up hidden whatever the branch.
            if (memandcomvo != null && memandcomvo.getType() == MemAndComVO.VOEnum.M) {
                this.getView().setVisible(false, "btn_matchtmp", "groupbar");
                this.getView().setVisible(true, "btn_automatchng", "btn_automatchnumber");

            } else {
                this.getView().setVisible(true, "btn_matchtmp", "groupbar");
                this.getView().setVisible(false, "btn_automatchng", "btn_automatchnumber");
            }

            if (supportFuzzyMatch()) {
                this.getView().setVisible(false, "btn_automatchng", "btn_automatchnumber", "btn_import", "btn_export", btn_filltarget, "btn_matchtmp");
            }

            if (isFromJQ()) {
                this.getView().setVisible(false, "btn_import", "btn_export", "btn_automatchng", "btn_automatchnumber");
            }
            if (isFromNGBGModel()) {
                this.getView().setVisible(false, "btn_automatchng", "btn_automatchnumber", "btn_import", "btn_export", "btn_namerule", "btn_matchtmp", "btn_formulasetting");
            }
            this.getView().setVisible(false,"btn_import", "btn_export");

            getHahdel().buildSpread();
            log.warn("dimMemberAndCom: buildSpread");
        }
        // The selected node is remembered per tab. The last tab, tree and node are what
        // confirmCallBack later uses to put focus back when the user stays on the unsaved node.
        if (!isFormulaTab()) {
            this.getPageCache().put(CACHE_SELECTNODE, nodeId);
        } else {
            this.getPageCache().put(CACHE_SELECTNODEFORMULA, nodeId);
        }
        this.getPageCache().put(CACHE_LASTTAB, isFormulaTab() ? "tabpageap1" : "tabpageap");
        this.getPageCache().put(CACHE_LASTTREE, getCurrentTree().getKey());
        this.getPageCache().put(CACHE_LASTNODE, nodeId);
        this.getView().hideLoading();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        switch (callBackId) {
            case "change":
                // Yes keeps the user on the edited node: it reactivates the old tab and node and
                // saves, and the clicked node is not loaded afterwards.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    Tab subTab = this.getControl("tabap");
                    subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
                    TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
                    // Builds a node from the cached id under root "0", only so that focus returns
                    // to the previously loaded node without rebuilding the tree.
                    tree.focusNode(new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                    doSave();
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // No discards the edits by loading the node parked by treeNodeClickDo. Any
                    // other answer only restores focus.
                    changeNode(this.getPageCache().get("nodeId"));
                } else {
                    Tab subTab = this.getControl("tabap");
                    subTab.activeTab(this.getPageCache().get(CACHE_LASTTAB));
                    TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                }
                break;
            case "close":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    TreeView tree = this.getControl(this.getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), ""));
                    // Saving does not close the form. The user has to close again once the save
                    // has gone through.
                    doSave();
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // Clears the dirty flag first, so the close below is not cancelled again by
                    // beforeClosed.
                    getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
                    this.getView().close();
                }
                break;
            case "refreshSpreadData":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // Uses the "nodeid" key (lower case) written by beforeItemClick for the
                    // refresh button, which is a different key from the "nodeId" parked by tree
                    // clicks.
                    String nodeid = this.getPageCache().get("nodeid");
                    changeNode(nodeid);
                }
                break;
        }
    }

    /**
     * generate memandcomvo and cache it
     */
    private MemAndComVO geneMemVO(Long selectId, boolean isFomula) {
        // Type M is left unchanged. For other types, a formula-tab node becomes C3, and a main-tab
        // node becomes C2 when the scheme context reports an NG source; otherwise the generated
        // type stays.
        MemAndComVO generateMemAndComVO = MappingService.generateMemAndComVO(selectId);
        if (generateMemAndComVO != null && generateMemAndComVO.getType() != MemAndComVO.VOEnum.M) {
            if (isFomula) {
                generateMemAndComVO.setType(MemAndComVO.VOEnum.C3);
            } else {
                MappingContext context = getMappingContext();
                if (context != null && context.isSrcNg()) {
                    generateMemAndComVO.setType(MemAndComVO.VOEnum.C2);
                }
            }
        }
        // Cached right away so that the auto-match actions, which run in later requests, can
        // recover the VO after the field has been lost.
        this.getPageCache().put(CACHE_MEMANDCOMVO, toByteSerialized(generateMemAndComVO));
        return generateMemAndComVO;
    }

    /**
     * Returns null when the form has no scheme. Callers pass the value through to the sheet
     * handler as is.
     */
    private MappingContext getMappingContext() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        MappingContext context = null;
        if (scheme != null) {
            context = new MappingContext(scheme);
        }
        return context;
    }

    /**
     * get memandcomvo
     */
    public MemAndComVO getMemAndComVO() {
        // Looks in the field first, then in the serialized copy in the page cache. It returns null
        // when no mapping node has been loaded yet, and the auto-match actions then quietly do
        // nothing.
        if (memandcomvo != null) {
            return memandcomvo;
        }

        String serial = this.getPageCache().get(CACHE_MEMANDCOMVO);
        if (StringUtils.isNotEmpty(serial)) {
            memandcomvo = (MemAndComVO) deSerializedBytes(serial);
            return memandcomvo;
        }
        return null;
    }

    /**
     * whether the integration source supports fuzzy match
     */
    public boolean supportFuzzyMatch() {
        // True only for the listed source numbers, one of which comes from the DI product enum.
        // changeNode and afterCreateNewData use it to hide matching and import/export buttons.
        return isFromSrc("MIDLIB") || isFromSrc("NGACC") || isFromSrc("NGBGMODEL") || isFromSrc("NGCMMODEL")
                || isFromSrc("NGFRMODEL") || isFromSrc("XEXTEND") || isFromSrc("EASACC")
                || isFromSrc(IntegrateProductEnum.DIProduct.getNumber()) || isFromSrc("NGACC-C");
    }

    private boolean isFromJQ() {
        return isFromSrc("JQ") || isFromSrc("JQONLINE");
    }

    private boolean isFromNGBGModel() {
        return isFromSrc("NGBGMODEL");
    }

    private boolean isFromEASACC() {
        return isFromSrc("EASACC");
    }

    /**
     * Compares the number of the scheme's "issrc" reference with srcNum. It expects both the
     * scheme and its issrc to be set, since neither is null-checked.
     */
    public boolean isFromSrc(String srcNum) {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
        DynamicObject issrc = scheme.getDynamicObject("issrc");
        return srcNum.equals(issrc.getString("number"));
    }

    public DynamicObject getScheme() {
        return (DynamicObject) this.getModel().getValue(SCHEME);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The scheme id arrives as the custom parameter "scheme". Without it the page stays empty
        // and no tree is built.
        Object schemeId = formShowParameter.getCustomParam("scheme");
        if (schemeId != null) {
            this.getModel().setValue(SCHEME, schemeId);
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
            // Sets the model and builds the tree, which also loads the first node. The button
            // hiding below therefore runs after changeNode and overrides what it set for that
            // node, for example btn_formulasetting.
            schemeChanged(scheme);
            // Shows the version number with one decimal. For example, 2 becomes "V2.0" and 1.5
            // becomes "V1.5".
            this.getModel().setValue("versionnum", String.format("V%.1f", scheme.getBigDecimal("versionnumber").floatValue()));
            this.getView().setVisible(false, "btn_namerule");
            if (this.supportFuzzyMatch()) {
                this.getView().setVisible(false, "btn_automatchng");
                this.getView().setVisible(false, "btn_automatchnumber");
                this.getView().setVisible(false, "btn_matchtmp");
                this.getView().setVisible(false, "bar_addrow");
            } else if (isFromJQ()) {
                this.getView().setVisible(false, "btn_automatchng");
                this.getView().setVisible(false, "btn_automatchnumber");
                this.getView().setVisible(false, btn_filltarget);
            }

            this.getView().setVisible(false, "btn_formulasetting");
            this.getView().setVisible(false, "btn_import", "btn_export");
        }
    }

    /**
     * Copies the scheme's model id into the "model" field and builds the tree. A null scheme only
     * clears the model.
     */
    private void schemeChanged(DynamicObject scheme) {
        if (scheme != null) {
            DynamicObject Model = scheme.getDynamicObject("model");
            if (Model != null) {
                getModel().setValue("model", Model.get("id"));
            }
            initTree(scheme);
        } else {
            getModel().setValue("model", "");
        }
    }

    private void initTree(DynamicObject scheme) {
        // The root has id "0" and is hidden. Every mapping node hangs directly under it, so the
        // root id doubles as the "no mapping selected" marker.
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("维度映射", "ISDimMemberAndComSettingPlugin_5", "fi-bcm-formplugin"));
        root.setParentid("");
        root.setIsOpened(true);
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            children = new ArrayList<TreeNode>();
            root.setChildren(children);
        }

        MappingContext context = new MappingContext(scheme);
        MappingService service = new MappingService(context);
        DynamicObject[] dimMappings = service.querySimpleDimmapping();
        String groupId = null;
        String groupName = null;

        for (DynamicObject dim : dimMappings) {
            String dimType = dim.getString("mappedtype");
            // Only mapped types "1" and "4" appear, and only on the main tab. The last type "4"
            // mapping is remembered for the formula node. For example, with mappings 11 (type 1),
            // 12 (type 4) and 13 (type 2), the main tab lists 11 and 12, and the formula tab lists
            // "12fomula".
            if ("1".equals(dimType) || "4".equals(dimType)) {
                TreeNode temp = new TreeNode();
                temp.setId(dim.getString("id"));
                // Only the first dash becomes an arrow, so a name like "A-B-C" shows as "A<-B-C".
                String text = dim.getString("name").replaceFirst("-", "<-");
                temp.setText(text);
                temp.setParentid(root.getId());
                if (!isFormulaTab()) {
                    children.add(temp);
                }
                if ("4".equals(dimType)) {
                    groupId = dim.getString("id");
                    groupName = dim.getString("name");
                }
            }
        }

        // The formula tab holds at most one node, and only when the source supports expressions
        // and a type "4" mapping exists. Otherwise the tab is empty and focus falls back to the
        // root.
        if (context.getSource().hasExpr() && isFormulaTab()) {
            if (groupId != null && groupName != null) {
                TreeNode formula = new TreeNode();
                formula.setId(groupId + TAIL);
                formula.setText(String.format(ResManager.loadKDString("%s（取数公式）", "ISDimMemberAndComSettingPlugin_6", "fi-bcm-formplugin"), groupName));
                formula.setParentid(root.getId());
                children.add(formula);
            }
        }

        // Without source expressions the formula tab page is hidden altogether.
        if (!context.getSource().hasExpr()) {
            this.getView().setVisible(false, "tabpageap1");
        }

        TreeView tree = getCurrentTree();
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.setRootVisible(false);
        // 优先定位上次节点
        TreeNode focusNode = (children.size() > 0 ? children.get(0) : root);
        // On the main tab, the node selected before a rebuild is refocused in preference to the
        // first child. The simulated click below then reloads it only if it differs from the
        // cached last node.
        if (!isFormulaTab() && this.getPageCache().get(CACHE_SELECTNODE) != null) {
            focusNode = new TreeNode(root.getId(), this.getPageCache().get(CACHE_SELECTNODE), "");
        }
        tree.focusNode(focusNode);
        treeNodeClickDo(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));

    }

    public SpreadManager getSpreadManager() {
        // Restores from the page cache when possible. Otherwise it creates an empty manager and
        // caches it at once, so every later request sees the same model.
        if (spreadManager == null) {
            String serial = this.getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(serial)) {
                spreadManager = JsonSerializerUtil.toSpreadManager(serial);
            } else {
                spreadManager = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "ISDimMemberAndComSettingPlugin_7", "fi-bcm-formplugin"), null);
                this.getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSeria(spreadManager));
            }

        }
        return spreadManager;
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        spreadManager = spread;
        this.getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSeria(spread));
    }

    public String getSpreadModelSeria(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Import is allowed only while the scheme's status is "0". Otherwise the click is
            // cancelled before itemClick runs.
            case "btn_import":
                DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
                String status = scheme.getString("status");
                if (!"0".equals(status)) {
                    getView().showTipNotification(ResManager.loadKDString("方案状态为启用，不允许导入。", "ISDimMemberAndComSettingPlugin_8", "fi-bcm-formplugin"));
                    evt.setCancel(true);
                }
                break;
            case "btn_refresh":
                // Stores the first selected node of the main tree for the refresh confirm. It
                // expects at least one node to be selected.
                TreeView tree = this.getControl("treeviewap");
                List<String> selectedNodeId = tree.getTreeState().getSelectedNodeId();
                this.getPageCache().put("nodeid", selectedNodeId.get(0));
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "transformdebug":
                transformdebug();
                break;
            case "bar_save":
                doSave();
                break;
            case "btn_automatchng":
                autoMatchNG();
                break;
            case "btn_automatchnumber":
                autoMatchNumber();
                break;
            case btn_filltarget:
                fillTargetMember();
                break;
            case "btn_matchtmp":
                showTmp();
                break;
            case "btn_formulasetting":
                this.showFormulaSettingPage();
                break;
            case "btn_import":
                // Import needs a concrete mapping node and a clean sheet, since the import would
                // work against unsaved rows.
                if (isDetailedDimMapping()) {
                    if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                        getView().showTipNotification(ResManager.loadKDString("当前设置未保存。",
                                "ISDimMemberAndComSettingPlugin_27", "fi-bcm-formplugin"));
                        return;
                    }
                    importDimMemberSetting();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择一个具体的维度映射",
                            "ISDimMemberAndComSettingPlugin_30", "fi-bcm-formplugin"));
                }

                break;
            case "btn_export":
                if (isDetailedDimMapping()) {
                    exportDimMemberSetting();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择一个具体的维度映射",
                            "ISDimMemberAndComSettingPlugin_30", "fi-bcm-formplugin"));
                }
                break;
            case "btn_refresh":
                checkChange();
                break;
            case "btn_namerule":
                openNameRule();
                break;
            default:
                getHahdel().itemClick(itemKey);
                break;
        }
    }
    private void checkChange() {
        // Any pending rows, or a KDBizException while collecting them, count as edits; the
        // placeholder object only makes the size non-zero so the confirm still appears. With no
        // edits the last node is reloaded straight away.
        List<DynamicObject> need2Save = new ArrayList<>(10);
        try {
            need2Save = getHahdel().collectDynamicObjects();
        } catch (KDBizException e) {
            need2Save.add(new DynamicObject());
        }
        if (need2Save.size() > 0) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？",
                            "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("refreshSpreadData", this));
        } else {
            String nodeId = this.getPageCache().get(CACHE_LASTNODE);
            changeNode(nodeId);
        }
    }
    private void openNameRule() {
        // Opens the name rule dialog modally, preselected with the scheme's saved rule values in
        // "ordernum" order. When none are saved, two default codes are preselected. The result
        // comes back through the NAMERULE close callback.
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_isinienamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, NAMERULE);
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        List<String> selectList=new LinkedList<>();

        Long schemeid = ((DynamicObject)  this.getModel().getValue(SCHEME)).getLong("id");
        QFilter pf=new QFilter("scheme","=",schemeid);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[]{pf},"ordernum asc");
        if(load.length>0) {
            for (int i = 0; i < load.length; i++) {
                DynamicObject dynamicObject = load[i];
                selectList.add(dynamicObject.getString("value"));
            }
        }else {
            selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
            selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
        }
        params.put("defaultruleselect",selectList );
        fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin"));
        fp.setCustomParams(params);
        this.getView().showForm(fp);
    }
    private boolean isDetailedDimMapping() {
        // True when the main tree's focus is anything but the root "0". It always reads the main
        // tree, even when the formula tab is active.
        TreeView treeView = (TreeView) this.getControl(TREEVIEW);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        return !"0".equals(focusNodeId);
    }
    private void exportDimMemberSetting() {
        Long schemeId = (Long) ((DynamicObject) this.getModel().getValue(SCHEME)).getPkValue();
        TreeView tree = (TreeView) this.getControl(TREEVIEW);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        
        String dimMappingId = focusNodeId;
        String selectField = "id,name,number,seq,mappedtype,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,"
                + "isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimtype";
        // Strips the formula suffix to get the numeric mapping id. The exporter factory still
        // receives the unstripped focus node id.
        if (dimMappingId.endsWith("fomula")) {
            dimMappingId = dimMappingId.replace("fomula", "");
        }
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(dimMappingId));
        DynamicObject dimMapping = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", selectField, qFilter.toArray());
        IDimMapMemberExport exportInstance = DimMappingExportFactory.getDimMappingExportInstance(dimMapping.getString("mappedtype"), focusNodeId);
        
        //导出
        XSSFWorkbook workBook = new XSSFWorkbook();
        // Builds a one-sheet workbook in this order: header from the mapping's dimensions, the
        // rows of this scheme and mapping, column sizing, then sending the file to the client.
        String sheetName = exportInstance.getSheetName(dimMapping);
        XSSFSheet sheet = workBook.createSheet(sheetName);
        exportInstance.buildSheetHead(workBook, sheet, dimMapping);
        exportInstance.writeData(schemeId, Long.valueOf(dimMappingId), sheet);
        exportInstance.setAutoSizeColumn(sheet);
        exportInstance.export(workBook, getClientViewProxy());
    }
    private void importDimMemberSetting() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        // Stops early when the scheme's source and target combination cannot be imported.
        boolean supportImport = DimMappingMemImportHandle.isSupportImport(scheme);
        if (!supportImport) {
            getView().showTipNotification(ResManager.loadKDString("当前集成源和集成目标的方案暂不支持导入", "ISDimMemberAndComSettingPlugin_31", "fi-bcm-formplugin"));
            return;
        }
        TreeView tree = (TreeView) this.getControl(TREEVIEW);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        String dimMappingId = focusNodeId;
        String selectField = "id,name,number,seq,mappedtype,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,"
                + "isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimtype";
        if (dimMappingId.endsWith("fomula")) {
            dimMappingId = dimMappingId.replace("fomula", "");
        }
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(dimMappingId));
        DynamicObject dimMapping = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", selectField, qFilter.toArray());

        Long schemeId = scheme.getLong("id");
        // The "model" field is expected to hold a reference at this point; afterCreateNewData
        // fills it from the scheme.
        Long modelId = ((DynamicObject) this.getValue("model")).getLong("id");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimmemberimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", ResManager.loadKDString("维度成员及组合设置", "ISDimMemberAndComSettingPlugin_22", "fi-bcm-formplugin"));
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("model", modelId);
        // The mapping and the scheme travel serialized as custom parameters, together with the raw
        // focus node id, to the modal import start form.
        showParameter.setCustomParam("dimMapping", toByteSerialized(dimMapping));
        showParameter.setCustomParam("scheme", toByteSerialized(scheme));
        showParameter.setCustomParam("focusNodeId", focusNodeId);
        getView().showForm(showParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // An unsaved sheet cancels the close and asks Yes, No or Cancel through the "close"
        // callback. Only after No clears the flag does a second close go through.
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));
        }
    }

    private void showFormulaSettingPage() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("bcm_isformulasetting");
        //绑定当前方案
        DynamicObject setting = QueryServiceHelper.queryOne("bcm_isformulasetting", "id", QFilter.of("scheme = ?", scheme.getPkValue()).toArray());
        if (setting != null) {
            bsp.setPkId(setting.getLong("id"));
        } else {
            bsp.setCustomParam("scheme", scheme.getPkValue());
        }
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(bsp);
    }

    private void showTmp() {
        // Lists templates of the current model. The chosen row comes back through the
        // "automatchtmp" close callback, which passes its primary key to autoMatchTmp.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_templatef7", false);
        lsp.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "automatchtmp");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    private void autoMatchNumber() {
        // The auto-match actions all need a loaded VO and silently do nothing before any mapping
        // node has been loaded.
        MemAndComVO memAndComVO = getMemAndComVO();
        if (memAndComVO == null) {
            return;
        }
        MappingContext mappingContext = getMappingContext();
        getHahdel().autoMatchNumber(memAndComVO, mappingContext);
    }

    private void autoMatchNG() {
        MemAndComVO memAndComVO = getMemAndComVO();
        if (memAndComVO == null) {
            return;
        }
        MappingContext mappingContext = getMappingContext();
        getHahdel().autoMatchNG(memAndComVO, mappingContext);
    }

    private void autoMatchTmp(Object tmpid) {
        MemAndComVO memAndComVO = getMemAndComVO();
        if (memAndComVO == null) {
            return;
        }
        MappingContext mappingContext = getMappingContext();
        getHahdel().autoMatchTMP(memAndComVO, mappingContext, tmpid);
    }

    private void fillTargetMember() {
        MemAndComVO memAndComVO = getMemAndComVO();
        if (memAndComVO == null) {
            return;
        }
        MappingContext mappingContext = getMappingContext();
        getHahdel().fillTargetMember(memAndComVO, mappingContext);
    }

    private void doSave() {
        // Requires the form's scheme to have its dimension mapping confirmed ("enable"). The
        // status is then reloaded from the database so that a scheme enabled elsewhere is refused
        // too.
        boolean enable = ((DynamicObject) getModel().getValue("scheme")).getBoolean("enable");
        if (!enable) {
            getView().showTipNotification(ResManager.loadKDString("请先确认维度映射。", "ISDimMemberAndComSettingPlugin_23", "fi-bcm-formplugin"));
            return;
        }
        Long schemeid = ((DynamicObject) getModel().getValue("scheme")).getLong("id");
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "status", new QFilter[] {
                new QFilter("id", "=", schemeid) });
        if (schemeDyn.getBoolean("status")) {
            getView().showTipNotification(ResManager.loadKDString("方案状态为启用，不允许修改。", "ISDimMemberAndComSettingPlugin_24", "fi-bcm-formplugin"));
            return;
        }
        // The handler checks and updates the sheet first. The client is then asked for the spread
        // JSON and sends it back to actionSave, so the actual save happens in a later request.
        getHahdel().checkAndUpdate();
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), COMMEM_SPREAD, params);
    }

    public void actionSave(String spreadJson) {
        // The handler persists the spread JSON. The scheme is then reloaded with only id, modifier
        // and modifytime, and is stamped with the current user and time rather than the form's
        // copy being saved.
        getHahdel().actionSave(spreadJson);
        DynamicObject dataEntity = getModel().getDataEntity(true);

        DynamicObject scheme = dataEntity.getDynamicObject("scheme");
        scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, modifier, modifytime",
                QFilter.of("id = ?", scheme.getLong("id")).toArray());
        scheme.set("modifier", RequestContext.get().getUserId());
        scheme.set("modifytime", new Date());

        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    private AbstractMemMapSheetHandel getHahdel() {
        // The handler is looked up on every call, keyed by this plugin and the spread key, rather
        // than kept in a field.
        return MapViewManager.getViewHandel(this, COMMEM_SPREAD);
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Routes close callbacks: cell F7 selections go to the handler, a template pick starts
        // template matching with the first selected row, and the name rule dialog's result is
        // saved.
        if ("cellf7callback".equals(key)) {
            getHahdel().closedCallBack(closedCallBackEvent);
        } else if ("automatchtmp".equals(key)) {
            if (closedCallBackEvent.getReturnData() != null) {
                Object tmpId = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0)
                        .getPrimaryKeyValue();
                autoMatchTmp(tmpId);
            }
        }else if (NAMERULE.equals(key)) {
            Long schemeId = ((DynamicObject) getModel().getValue("scheme")).getLong("id");
            this.saveIniRule(closedCallBackEvent.getReturnData(),schemeId);
        }
    }
    private void saveIniRule(Object returnData ,long schemeId ) {
        // A null result leaves the stored rules untouched. Otherwise, inside a new transaction,
        // all of the scheme's rules are deleted and one row is inserted per returned value, in
        // order.
        if(returnData==null) {
            return;
        }
        QFilter qf=new QFilter("scheme","=",schemeId);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("bcm_iniruledata",new QFilter[] {qf});
                DynamicObject saveData=null;
                // Each value becomes a row of type "1" whose ordernum is its index, with the same
                // user and timestamp on every row. For example, ["A", "B"] yields ordernum 0 and
                // 1, and an empty list just clears the rules.
                List<String> dataList=(List)returnData;
                DynamicObject[] doArr=new DynamicObject[dataList.size()];
                long userId = Long.parseLong(RequestContext.get().getUserId());
                java.util.Date date = new Date();
                for (int i = 0; i < dataList.size(); i++) {
                    saveData=BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
                    saveData.set("scheme", schemeId);
                    saveData.set("type", "1");
                    saveData.set("value", dataList.get(i));
                    saveData.set("ordernum", i);
                    saveData.set("creater",userId);
                    saveData.set("createdate",date);
                    saveData.set("modifier",userId);
                    saveData.set("modifydate",date);
                    doArr[i]=saveData;
                }
                SaveServiceHelper.save(doArr);
            }catch(Exception e) {
                // Any failure rolls back the delete as well, so the old rules survive. The error
                // is then rethrown as a KDBizException.
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }


    @Override
    public void spreadF7Click(int row, int col) {
        // The base class handles the click first, then the sheet handler opens the cell's F7
        // selection.
        super.spreadF7Click(row, col);
        getHahdel().spreadF7Click(row, col);
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Lookup and fill-back of F7 cells are left entirely to the sheet handler.
        getHahdel().spreadF7LookUpData(args);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs args) {
        getHahdel().setSpreadF7Item(args);
    }

    @Override
    public SpreadManager getSpreadModel() {
        return this.getSpreadManager();
    }

    @Override
    public void showFormulaPanel(int row, int col) {
        // The formula wizard is never opened here; only a tip is shown.
        getView().showTipNotification(ResManager.loadKDString("暂不支持公式向导。", "ISDimMemberAndComSettingPlugin_25", "fi-bcm-formplugin"));
    }

    private void transformdebug() {
        // Opens the transform debug list as a standard list form in a new main tab.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bcm_transformdebug");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }
    private boolean isFormulaTab() {
        // "tabpageap1" is the formula tab. The tree built, the node cache used and the tab saved
        // by changeNode all depend on this check.
        Tab subTab = (Tab) this.getControl("tabap");
        return "tabpageap1".equals(subTab.getCurrentTab());
    }

    private TreeView getCurrentTree() {
        // Picks the tree that belongs to the active tab, so initTree and changeNode work on
        // whichever tree is visible.
        String control = "";
        if (isFormulaTab()) {
            control = "treeviewap1";
        } else {
            control = "treeviewap";
        }

        return this.getControl(control);
    }
}
