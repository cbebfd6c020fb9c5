package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * These dimension fields share one change branch and are reset together when the model
     * changes.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(new String[]{"scenario", "year", "period", "currency",
            "entity"});
    private boolean withoutOrgTree = false;

    private void treeNodeClick(String selectedNodeId) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(selectedNodeId)) {
            // A "1" = 0 filter matches no row, so an empty node id shows an empty list.
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        String treeviewId = getPageCache().get("treeEntity");
        // Without member permission on the clicked org, the list is emptied and the click is not
        // recorded.
        if ("treeview_entity".equals(treeviewId) && !isOrgMemberHavePerm(selectedNodeId)) {
            doRefreshBillList(new QFilter("1", "=", 0));
            getView().showTipNotification(ResManager
                    .loadKDString("您没有当前操作对应的成员权限，请重新选择。", "ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ("treeview_entity".equals(treeviewId)) {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            List<String> selectnodes = new ArrayList<>();
            if (getPageCache().get("selectorgs") != null) {
                selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            }
            // Removing before adding keeps each id once and moves the latest click to the end of
            // the list.
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
            // The selection is recorded even when the entity tree is not cached, but nothing is
            // refreshed in that case.
            if (orgTreeModel == null) {
                return;
            }
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
            // An unknown node or the root node resets all status counts to zero; processing
            // continues after that.
            if (orgNode == null || orgNode.getParent() == null) {
                setAllLabelZero();
            }
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
            String identification = (String) getView().getEntityId();
            setBtnVisableBySelectOrg(orgNode, identification);
            getPageCache().put("entityselectedNodeId", selectedNodeId);

        } else if ("treeview_template".equals(treeviewId)) {
            getPageCache().put("templateselectedNodeId", selectedNodeId);
        } else {
            getPageCache().put("ctselectedNodeId", selectedNodeId);
        }
        treeNodeClickCache(selectedNodeId, treeviewId);
        refreshTreeAndBillList(getF7id(null));
    }

    /**
     * 选择组织时按钮动态设置可见/不可见
     *
     * @param orgNode
     * @param identification
     */

    private void setBtnVisableBySelectOrg(OrgTreeNode orgNode, String identification) {
        if ("bcm_report_list".equals(identification) && orgNode != null) {
            // 是否是末级节点
            if (orgNode.getChildSize() <= 0) {
                getView().setVisible(false, new String[]{"btn_report_merge"});
                getView().setEnable(false, new String[]{"onekeymerge"});
                getView().setEnable(true, new String[]{"btn_rpadataimport"});

            } else {
                getView().setVisible(true, new String[]{"btn_report_merge"});
                getView().setEnable(true, new String[]{"onekeymerge"});
                getView().setEnable(true, new String[]{"btn_rpadataimport"});
            }
        }
    }

    /**
     * Only the template tree reads its own selection. Any other treeEntity value, including none,
     * returns the entity selection. This may be null when nothing has been clicked.
     */
    public String getSelectTreeNodeId() {

        String treeviewId = getPageCache().get("treeEntity");
        String selectTreeNodeId = "";
        if ("treeview_template".equals(treeviewId)) {
            selectTreeNodeId = getPageCache().get("templateselectedNodeId");

        } else {
            selectTreeNodeId = getPageCache().get("entityselectedNodeId");
        }
        return selectTreeNodeId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        List<String> otherDim = null;
        // With no org tree, entity is chosen as a field, so it becomes one of the required
        // dimensions.
        if (withoutOrgTree) {
            otherDim = Lists.newArrayList(new String[]{"model","scenario", "year", "period", "currency", "entity"});
        } else {
            otherDim = Lists.newArrayList(new String[]{"model","scenario", "year", "period", "currency"});
        }
        String propertyName = e.getProperty().getName();
        // The parameter is the stack depth to log. A value that is not a number throws
        // NumberFormatException and ends the handler.
        String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(param)) {
            int level = Integer.parseInt(param);
            log.info("propertyChanged_threadTrace:\npropertyName:" + propertyName + ",\nnewdata:"
                    + e.getChangeSet()[0].getNewValue() + ",\nolddata:" + e.getChangeSet()[0].getOldValue() + "\n"
                    + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
        }
        /**
         * 体系变更
         */
        if ("model".equals(propertyName)) {
            // Caches are cleared before the new value is read, so they are cleared even when the
            // model is set to empty.
            clearValuePageCacheWhenModelChange();

            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // The new model id goes into the thread cache before dealCurrencyF7 and the later
                // steps run in this same call.
                ThreadCache.put("getModelId", newValue.getLong("id"));

                // Without a default currency the handler stops here. The trees have not been
                // cleared yet and the list is not refreshed.
                if (!dealCurrencyF7()) {
                    getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                initCslschemeValue(newValue.getString("id"), false);

                TreeView tree = getControl("treeview_entity");
                tree.deleteAllNodes();
                tree = isCycleTablesView() ? getControl("treeview_cycletables") : getControl("treeview_template");
                tree.deleteAllNodes();
                // After a model change the entity tab is always the selected tab.
                getPageCache().put("tabSelected", "tabpageap_entity");
                String currentTab = "tabpageap_entity";
                refreshNoSelectedTabTreeCache(currentTab);
                if (checkDimOfUserSelected(false)) {
                    Tab tab = getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);

                    if (getPageCache().get("searchValue") != null && !"".equals(getPageCache().get("searchValue"))) {
                        searchMember(getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                        getPageCache().remove("noData");
                    }

                }
            } else {
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // A member that belongs to a different model than the current one is cleared again.
            // The reset runs inside beginInit/endInit so it is not handled as a new change.
            // propertyChangedDimUse above has already run for it.
            if (this.getModel().getValue("model") != null && newValue != null
                    && newValue.getDataEntityType().getProperties().containsKey("model")
                    && newValue.getDynamicObject("model").getLong("id") != getModelId()) {
                this.getModel().beginInit();
                this.getModel().setValue(propertyName, null);
                this.getModel().endInit();
                return;
            }
            setCslValueOfByScenarioKey(propertyName);

            if (!isSureReturn) {
                return;
            }

            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed dimension is passed on its own as newValue, so it is taken out of
                // the list of the other dimensions.
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }

            // For an entity change, the map built from the other dimensions is replaced by the
            // current F7 values.
            if ("entity".equals(propertyName)) {
                dimensionMap = getF7id(null);
            }
            refreshTree(null);
            /** 年和期间变化，需要刷新已有维度字段 **/
            if (("year".equals(propertyName) || "period".equals(propertyName)) && this.getModel().getValue("model") != null
                    && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
                String currentTab = getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
            }
            // Control falls through to the dimension check below. A full map refreshes the list a
            // second time with dimensionMap; a null one empties it.
            refreshBillList(getF7id(null));
            setAllCheckbox(true);
            setCheckbox("box_all", true);
        } else if ("screenlist".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            if (null == newValue) {
                return;
            }
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if (!isSureReturn) {
                return;
            }
            treeNodeClick(getSelectTreeNodeId());
            return;

        } else if (!"box_unweave".equals(propertyName) && !"box_weaving".equals(propertyName) && !"box_complete".equals(propertyName) && !"box_commit".equals(propertyName) && !"box_back".equals(propertyName)) {
            if ("box_all".equals(propertyName)) {
                boolean value = (boolean) getModel().getValue("box_all");
                // Inside beginInit/endInit, setting the five boxes does not re-enter this handler
                // for each box.
                this.getModel().beginInit();
                setAllCheckbox(value);
                this.getModel().endInit();

                dimensionMap = getCurrentFilterParam(otherDim);
            } else if ("cslscheme".equals(propertyName)) {
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                saveUserChangedCslscheme(newValue);

                // Without an org tree, entity is an ordinary field tied to the scheme, so a scheme
                // change clears it.
                if (withoutOrgTree) {
                    this.getModel().setValue("entity", null);
                }
                // A cleared scheme leaves dimensionMap null, which empties the list below.
                if (newValue != null) {
                    refreshTree(null);
                    refreshBillList(getF7id(null));
                    return;
                }

            }
        } else {
            // box_all is ticked only when all five status boxes are ticked.
            boolean value = ((boolean) getModel().getValue("box_unweave")) && ((boolean) getModel().getValue("box_weaving"))
                    && ((boolean) getModel().getValue("box_complete")) && ((boolean) getModel().getValue("box_commit"))
                    && ((boolean) getModel().getValue("box_back"));
            this.getModel().beginInit();
            setCheckbox("box_all", value);
            this.getModel().endInit();

            dimensionMap = getCurrentFilterParam(otherDim);
        }


        // 没有维度值时,不允许查询
        if (dimensionMap == null || dimensionMap.size() == 0) {
            if ("combofield_ct".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                getPageCache().put("showcttype", newValue);
                refreshBillList(getF7id(null));
                return;
            }
            if ("combofield".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                String oldValue = (String) changeSet[0].getOldValue();
                // The previous scope is stored before the confirmation is shown.
                getPageCache().put("oldValue", oldValue);
                if ("alllevel".equals(newValue)) {
                    checkmodel();
                    getView().showConfirm(
                            ResManager.loadKDString("启用包含所有下级的选项可能会等待较长时间，确定启用？",
                                    "ReportListPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("allsubordinate_comfirm", this));
                } else if ("directlevel".equals(newValue)) {
                    checkmodel();
                    getView().showConfirm(
                            ResManager.loadKDString("启用包含直接下级的选项可能会等待较长时间，确定启用？",
                                    "ReportListPlugin_8", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("directLevel_comfirm", this));

                } else if ("allleaf".equals(newValue)) {
                    checkmodel();
                    getView().showConfirm(
                            ResManager.loadKDString("启用包含所有末级的选项可能会等待较长时间，确定启用？",
                                    "ReportListPlugin_85", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("allleaf_comfirm", this));

                } else if ("me".equals(newValue)) {
                    // The "me" scope refreshes at once without asking.
                    refreshTreeAndBillList(getF7id(null));
                }
            }else if ("showorgtype".equals(propertyName)) {
                String showType = (String) getModel().getValue("showorgtype");
                getPageCache().put("showorgtype", showType);
                refreshTree(null);
            }else if("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)){
                String showType = (String) e.getChangeSet()[0].getNewValue();
                getPageCache().put(propertyName, showType);
                refreshTree(null);
            }
            else {
                // This is the fallback for a dimension, scheme or status change that left a
                // required value empty. It applies a filter that matches no row, zeroes the status
                // counts and still refreshes the user task tab.
                BillList billList = (BillList) getView().getControl("billlistap");
                billList.setFilter(new QFilter("1", "=", 0));
                billList.refresh();
                setAllLabelZero();
                String orgScope = (String) this.getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), getTabInfo("orgTabInfo").name,getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null),isShowCTStatus(),orgScope);
            }
            return;
        }

        refreshBillList(dimensionMap);
    }

    /**
     * This only reacts to scenario. The scheme is cleared when it is not among the schemes built
     * for this model and scenario. The reset is not wrapped in beginInit, so it arrives here again
     * as a cslscheme change.
     */
    protected void setCslValueOfByScenarioKey(String key) {
        if (!"scenario".equals(key))
            return;
        Object cslDy = this.getModel().getValue("cslscheme");
        Object scene = this.getModel().getValue(key);
        if (!(cslDy instanceof DynamicObject) || !(scene instanceof DynamicObject))
            return;

        long sceId = ((DynamicObject) scene).getLong("id");
        long modelId = getModelId();
        List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
        if (!cslIds.contains(((DynamicObject) cslDy).getLong("id"))) {
            this.getModel().setValue("cslscheme", null);
        }

    }

    private void clearValuePageCacheWhenModelChange() {
        getPageCache().remove("permMap");
        getPageCache().remove("distributemap");
        getPageCache().remove("selectorgs");
        getPageCache().remove("cache_treetemplate");
        getPageCache().remove("cache_treeentity");
        getPageCache().remove("tempTabInfo");
        getPageCache().remove("orgTabInfo");
        getPageCache().remove("cache_treecycletables");
        getPageCache().remove("ctTabInfo");
        getPageCache().remove("showorgtype");
        getPageCache().remove("entityselectedNodeId");

        // The defaults are written as initialization; updateView runs after endInit so the
        // controls show them.
        this.getModel().beginInit();
        this.getModel().setValue("combofield", "me");
        this.getModel().setValue("showorgtype", Integer.valueOf(4));
        Label orgLabel = (Label) getView().getControl("orglabel");
        orgLabel.setText("");
        this.getModel().endInit();
        getView().updateView("combofield");
        getView().updateView("showorgtype");
        getView().updateView("flexpanelap24");

        clearScreenlist();

        // A new list is passed so the static set itself is never handed out.
        propertyChangedModelUse(new ArrayList<>(dimKeys));
    }

    private void clearScreenlist() {
        this.getModel().beginInit();
        this.getModel().setValue("screenlist", null);
        this.getModel().endInit();
        getView().updateView("screenlist");
    }

    /**
     * Only the entity, template and cycle tables tabs change anything. The entity tab enables
     * onekeymerge; the other two disable it.
     */
    private void refreshTabInfo(String currentTab) {
        if ("tabpageap_entity".equals(currentTab)) {
            Label orgLabel = (Label) getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112",  "fi-bcm-formplugin", new Object[0]);
                orgLabel.setText((isCycleTablesView()?ctMessage:tempMessage)+ getTabInfo(isCycleTablesView()? "ctTabInfo" : "tempTabInfo").name);
            }
            getPageCache().put("treeEntity", "treeview_entity");
            getView().setEnable(true, new String[]{"onekeymerge"});
        } else if("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab)){
            Label orgLabel = (Label)getView().getControl(isCycleTablesView() ? "orglabel_ctview" : "orglabel");
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113",
                        "fi-bcm-formplugin", new Object[0]), getTabInfo("orgTabInfo").name));
            }
            getPageCache().put("treeEntity",isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
            getView().setEnable(false,new String[] { "onekeymerge" });
        }
    }

    private void setAllCheckbox(boolean value) {
        // Checkbox keys are "box_" plus the status number. setCheckbox skips keys the form has no
        // property for.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }

    }

    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(key);
        if (iDataEntityProperty != null) {
            getModel().setValue(key, Boolean.valueOf(value));
            getView().updateView(key);
        }
    }

    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        setCount("lab_all", 0);
    }

    /**
     * All or nothing: one empty field makes the whole result null. For "period" the map gets
     * periodf7id and bcm_periodmembertree; "year" maps to bcm_fymembertree instead, and "model"
     * adds only modelf7id.
     */
    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }

            map.put(key + "f7id", dynamicObject.getLong("id"));
            if ("year".equals(key)) {
                map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if (!"model".equals(key)) {
                map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            } else if ("version".equals(key)) {
                map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }
        return map;
    }

    /**
     * Like the id variant, this returns null as soon as one field is empty. Values are keyed by
     * the plain field name.
     */
    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }
            map.put(key, dynamicObject.getString(filtField));
        }
        return map;
    }

    /**
     * Ids are keyed by the plain field name; one empty field makes the result null.
     */
    private Map<String, Long> getCurrentFilterParamId(List<String> filters) {
        Map<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }
            map.put(key, dynamicObject.getLong("id"));
        }
        return map;
    }

}
