/*
 * Drives the investment relation query page for consolidation. A left tree shows non-leaf
 * organisation members. For the focused node the page shows twenty-five static shareholding grids
 * (entryentity1 to entryentity25), a dynamic stock ratio grid (entryentity100), a one-row merge
 * data source grid (mergeentry) and a merge structure grid (mergestruct). Page state is kept in
 * the page cache, chiefly KEY_MODEL_ID, nodeSelected, the visit list selectorgs, the dirty flag
 * dataChange and pending edits such as changedOrgMerge. Loading runs from afterCreateNewData or a
 * dimension change through refreshTree, initTree and focus into gotoNode and refreshBillList,
 * which clears and refills every grid. Saving validates in itemClick, then saveOp writes static
 * relations, merge data source, merge structure and dynamic ratios in that order; with unsaved
 * edits, node switches, dimension changes, refresh and exit first ask, and confirmCallBack resumes
 * or undoes them.
 */
package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.componet.OrgF7Com;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import org.apache.commons.collections.CollectionUtils;

/**
 * 股权穿透主界面插件
 *
 * 投资关系查询插件
 *
 * 股权关系追溯查询界面插件
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

    /**
     * Property names of the scenario, year and period fields. A change to any of them stores the
     * user's selection, both in propertyChanged and when confirmCallBack reverts a change.
     * initialize gives their F7 lists the LEAF type, and afterCreateNewData restores them from the
     * user's saved selection.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");


	/**
	 * Key of the left organisation tree control. Several methods use the same literal "tree_org"
	 * directly instead of this constant, so both spellings must change together.
	 */
	private static final String ORG_TREE_CONTROL_KEY = "tree_org";

	/**
	 * Page-cache key holding the id of the focused organisation node as a string. Loading, saving,
	 * recalculation, export and the structure grid all read the current organisation from this one
	 * entry.
	 */
	private static final String NODE_SELECTED = "nodeSelected";

	/**
	 * Page-cache key, equal to the form property name, for the tree display type that
	 * buildLeftTree passes to TreeBuilder.getOrgCslTree.
	 */
	private static final String PAGE_CACHE_ORG_TYPE = "showorgtype";

	/**
	 * Entity number passed to the write-permission check in focusNodeWritePerm.
	 */
	private static final String OPERATE_MENDER_ID = "bcm_entitymembertree";

    /**
     * Resumes or undoes the action behind each confirmation dialog, chosen by callback id:
     * treeNodeClickTip after a node click, propertyChangedTip after a dimension change, exitTip,
     * refreshPage and validateTemplationRef. On the node, dimension and refresh paths, continuing
     * first drops the cached edited values and the page dirty flag, so the reload that follows
     * does not prompt again.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Object resultObj = messageBoxClosedEvent.getResult();
        // focus() writes the clicked id into nodeSelected before this dialog opens. Declining must
        // therefore put the previously visited node back and refocus it in the tree.
        if ("treeNodeClickTip".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                //重新选中当前的有效节点
                TreeView tree = (TreeView)this.getControl("tree_org");
                String selectnode = null;
                // The last entry of selectorgs is the most recently visited node, because gotoNode
                // always moves a visited id to the end. Without the list, selectnode stays null.
                if (this.getPageCache().get("selectorgs") != null) {
                    List<String> selects = (List)ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
                    selectnode = selects.get(selects.size() - 1);
                }

                AbstractTreeNode<Object> root = null;
                // The last visited id is wrapped in a bare OrgTreeNode and given to findCacheNode
                // as its search root. The node it returns is focused, and selectnode is written
                // back to nodeSelected.
                root = (AbstractTreeNode)new OrgTreeNode(selectnode, "");
                TreeNode fouRoot = findCacheNode((AbstractTreeNode)root);
                tree.focusNode(fouRoot);
                this.getPageCache().put("nodeSelected", selectnode);
            } else {
                // Confirmed: pending edits are thrown away by clearing the value caches and the
                // dirty flag. gotoNode then loads the node that focus() already stored.
                this.getPageCache().put("valueCacheMap", null);
                this.getPageCache().put("usedInvRuleCacheMap", null);
                this.setDataChanged(false);
                this.gotoNode();
            }
        } else if ("propertyChangedTip".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // ischangeModel was set when the prompt was raised for a model change. In that
                // case the relation panels are reconfigured through initConfig with the cached
                // model id before doDimChange reloads tree and grids for the stored property key.
                if (this.getPageCache().get("ischangeModel") != null) {
                    this.initConfig(this.getModelIdCache());
                }

                this.getPageCache().put("valueCacheMap", null);
                this.getPageCache().put("usedInvRuleCacheMap", null);
                this.getPageCache().put("ischangeModel", null);
                this.setDataChanged(false);
                this.doDimChange(this.getPageCache().get("doDimChangeKey"));
            } else {
                // Declined: the old value serialised by propertyChanged is written back.
                // refillData makes the propertyChanged fired by this setValue return early, so the
                // revert neither prompts again nor reloads. Example: year changed from 2023 to
                // 2024 with unsaved edits; Cancel puts the 2023 id back, and that single event
                // consumes the flag.
                String json = this.getPageCache().get("doDimChangeOldValue");
                String key = this.getPageCache().get("doDimChangeKey");
                DynamicObject dy = (DynamicObject)deSerializedBytes(json);
                this.getPageCache().put("refillData", "1");
                this.getModel().setValue(key, dy.get("id"));
                // Reverting scenario, year or period also stores the user's selection again, so it
                // matches the field once more.
                if (InvRelationSearchPlugin.dimKeys.contains(key)) {
                    this.savetUserSelectWhenOtherChange(key, new UserSelectModel());
                }

                // For a scenario revert, the period snapshot that propertyChanged took before
                // super.propertyChanged ran is restored as well. It is guarded by a fresh
                // refillData flag, and the snapshot is removed afterwards.
                if ("scenario".equals(key)) {
                    String periodCache = this.getPageCache().get("oldPeriodCache");
                    DynamicObject period = (DynamicObject)this.deSerializedBytes(periodCache);
                    this.getPageCache().put("refillData", "1");
                    this.getModel().setValue("period", period.get("id"));
                    this.getPageCache().put("oldPeriodCache", null);
                    this.savetUserSelectWhenOtherChange("period", new UserSelectModel());
                }

                // A reverted cslscheme value is passed to saveUserChangedCslscheme, just as the
                // forward change was in propertyChanged.
                if ("cslscheme".equals(key)) {
                    this.saveUserChangedCslscheme(dy);
                }

                if ("model".equals(key)) {
                    this.propertyChangedModelUse(InvRelationSearchPlugin.dimKeys);
                }
            }
        } else if ("exitTip".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                return;
            }

            this.getView().close();
        } else if ("refreshPage".equals(callBackId) && resultObj == MessageBoxResult.Yes) {
            this.getPageCache().put("valueCacheMap", null);
            this.getPageCache().put("usedInvRuleCacheMap", null);
            this.setDataChanged(false);
            this.refreshPage();
        } else if ("validateTemplationRef".equals(callBackId)) {
            if (resultObj == MessageBoxResult.Yes) {
                this.clearNotRefTemplation();
            }

            this.saveOp();
        }

    }

    /**
     * Handles field edits. Dimension fields (model, scenario, year, period, cslscheme) either
     * apply at once or, with unsaved edits, raise a confirmation. Other fields mark the page
     * dirty, and some also derive dependent values on the same row. The refillData flag suppresses
     * exactly one event, the one caused by a revert in confirmCallBack.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The period is snapshotted before super.propertyChanged handles the scenario. A declined
        // scenario change can then restore both fields.
        if ("scenario".equals(propertyName) && this.getDataChanged()) {
            Object oldValue = this.getValue("period");
            if (oldValue != null) {
                String json = this.toByteSerialized(oldValue);
                this.getPageCache().put("oldPeriodCache", json);
            }
        }

        super.propertyChanged(e);
        // This event was caused by a revert in confirmCallBack: the flag is consumed and nothing
        // else is done.
        if (this.getPageCache().get("refillData") != null) {
            this.getPageCache().put("refillData", null);
        } else if (!"model".equals(propertyName) && !"scenario".equals(propertyName) && !"year".equals(propertyName) && !"period".equals(propertyName) && !"cslscheme".equals(propertyName)) {
            // Switching the tree display type caches the new type and rebuilds the tree for the
            // cached model id.
            if ("showorgtype".equals(propertyName)) {
                String showType = (String)this.getModel().getValue("showorgtype");
                this.getPageCache().put("showorgtype", showType);
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                this.refreshTree(modelId);
            } else if (propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))) {
                this.changeScale(propertyName);
                this.setDataChanged(true);
            } else if (propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed") || propertyName.startsWith("equvscale"))) {
                this.setDataChanged(true);
            } else {
                if (propertyName != null && propertyName.startsWith("shareholder")) {
                    // The suffix after "shareholder" is the grid number: shareholder7 gives 7,
                    // shareholder100 gives 100. The investee on the same row of the same grid is
                    // compared by number, ignoring case, and equal numbers abort the edit with an
                    // exception.
                    int index = Integer.parseInt(propertyName.substring("shareholder".length()));
                    DynamicObject shareholder = (DynamicObject)this.getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
                    DynamicObject investeecompany = (DynamicObject)this.getModel().getValue("investeecompany" + index, e.getChangeSet()[0].getRowIndex());
                    if (shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                        throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    }

                    this.setDataChanged(true);
                } else if (propertyName != null && propertyName.startsWith("investeecompany")) {
                    int index = Integer.parseInt(propertyName.substring("investeecompany".length()));
                    DynamicObject investeecompany = (DynamicObject)this.getModel().getValue(propertyName, e.getChangeSet()[0].getRowIndex());
                    DynamicObject shareholder = (DynamicObject)this.getModel().getValue("shareholder" + index, e.getChangeSet()[0].getRowIndex());
                    if (shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))) {
                        throw new KDBizException(ResManager.loadKDString("投资单位和被投资单位不能相同。", "InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    }

                    this.setDataChanged(true);
                } else {
                    // Template link text only flags the data model's own dirty state, not the page
                    // flag in dataChange. The exit button checks both flags.
                    if (propertyName != null && propertyName.startsWith("linktemptxt")) {
                        this.getModel().setDataChanged(true);
                    } else {
                        // The merge data source is recorded per org in changedOrgMerge for
                        // saveMergeDataSet. mergeentry has a single row, created by loadMergeData,
                        // so row 0 holds the org id.
                        if ("mergedatasource".equals(propertyName)) {
                            Object newMergeSource = e.getChangeSet()[0].getNewValue();
                            DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
                            String orgid = mergeEntryData.getString("orgid");
                            this.cacheOrgMerge(orgid, newMergeSource == null ? null : newMergeSource.toString());
                            this.setDataChanged(true);
                        } else if (!"ismerge".equals(propertyName) && !"mergemethod".equals(propertyName) && !"userdefined1".equals(propertyName) && !"userdefined2".equals(propertyName) && !"userdefined3".equals(propertyName)) {
                            // Choosing a child org on the structure grid fills its name, number,
                            // currency, change type and impact on the same row. Clearing the org
                            // writes the nulls of an empty OrgToStruct. Nothing happens until
                            // scenario, year and period are all set.
                            if ("mergeorg".equals(propertyName)) {
                                DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                                DynamicObject year = (DynamicObject)this.getModel().getValue("year");
                                DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
                                if (Objects.isNull(period) || Objects.isNull(year) || Objects.isNull(scenario)) {
                                    return;
                                }

                                ChangeData[] data = e.getChangeSet();
                                DynamicObject newValue = (DynamicObject)data[0].getNewValue();
                                int rowIndex = data[0].getRowIndex();
                                OrgToStruct orgToStruct = new OrgToStruct();
                                if (Objects.nonNull(newValue)) {
                                    orgToStruct = this.buildOrgToStruct(period, year, scenario, newValue);
                                }

                                IDataModel rowObj = this.getModel();
                                rowObj.setValue("mergeorgname", orgToStruct.getMergeOrgName(), rowIndex);
                                rowObj.setValue("mergeorgnumber", orgToStruct.getMergeOrgNumber(), rowIndex);
                                rowObj.setValue("orgcurrency", orgToStruct.getOrgCurrency(), rowIndex);
                                rowObj.setValue("orgbizchangetype", orgToStruct.getOrgBizChangeType(), rowIndex);
                                rowObj.setValue("orgbizimpact", orgToStruct.getOrgBizImpact(), rowIndex);
                                this.setDataChanged(true);
                            } else if ("confirmopenscale".equals(propertyName) || "confirmsharescale".equals(propertyName)) {
                                Object start = this.getModel().getValue("confirmopenscale", e.getChangeSet()[0].getRowIndex());
                                Object end = this.getModel().getValue("confirmsharescale", e.getChangeSet()[0].getRowIndex());
                                if (start != null && end != null) {
                                    this.getModel().setValue("confirmchangescale", ((BigDecimal)end).subtract((BigDecimal)start), e.getChangeSet()[0].getRowIndex());
                                }
                            }
                        } else {
                            this.setDataChanged(true);
                        }
                    }
                }
            }
        } else {
            // Dimension branch. The dependent dimension fields are refreshed through
            // propertyChangedModelUse with a copy of dimKeys, and the selection is stored, before
            // deciding whether to reload.
            ChangeData[] data = e.getChangeSet();
            DynamicObject oldValue = (DynamicObject)data[0].getOldValue();
            DynamicObject newValue = (DynamicObject)data[0].getNewValue();
            this.propertyChangedModelUse(new ArrayList(InvRelationSearchPlugin.dimKeys));
            if (InvRelationSearchPlugin.dimKeys.contains(propertyName)) {
                this.savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
            }

            if ("cslscheme".equals(propertyName)) {
                this.saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
            }

            // No pending edits, so the change applies now. A new model first reconfigures the
            // relation panels for its id.
            if (!this.getDataChanged()) {
                if ("model".equals(propertyName) && newValue != null) {
                    this.initConfig(String.valueOf(newValue.getLong("id")));
                    this.propertyChangedModelUse(InvRelationSearchPlugin.dimKeys);
                }

                this.doDimChange(propertyName);
            } else if (oldValue != null) {
                String json = this.toByteSerialized(oldValue);
                this.getPageCache().put("doDimChangeKey", propertyName);
                this.getPageCache().put("doDimChangeOldValue", json);
                if ("model".equals(propertyName)) {
                    this.getPageCache().put("ischangeModel", "1");
                }

                this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
            }
        }

    }

    /**
     * Derives display data for an org chosen on the structure grid. It loads the member, finds the
     * first and last day of the current year and period, reads the org's name valid for that year,
     * period and scenario, and hands these to getOrgToStruct. Without both dates it returns an
     * empty OrgToStruct whose fields are all null.
     */
    private OrgToStruct buildOrgToStruct(DynamicObject period, DynamicObject year, DynamicObject scenario, DynamicObject newValue) {
        long id = newValue.getLong("id");
        // The member is loaded with its currency and business change records, which getOrgToStruct
        // walks.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
        String periodNum = period.getString("number");
        String yearNum = year.getString("number");
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(this.getPageCache().get("KEY_MODEL_ID"));
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(period.getLong("id"));
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        if (!Objects.isNull(firstDate) && !Objects.isNull(lastDate)) {
            long scenarioId = scenario.getLong("id");
            String modelNumber = MemberReader.findModelNumberById(this.getModelIdCache());
            // The name map is keyed by member id. A missing entry leaves the name null, and
            // getOrgToStruct then uses the member's own name.
            Map<Long, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriodById(modelNumber, org.getLong("id"), yearNum, periodNum, scenarioId);
            String orgName = orgNameByFYAndPeriod.get(org.getLong("id"));
            return this.getOrgToStruct(yearNum, firstDate, lastDate, orgName, org);
        } else {
            return new OrgToStruct();
        }
    }

    /**
     * Reads or writes pending merge data source edits, kept as JSON in changedOrgMerge. With
     * either argument null it only parses and returns the current map, empty when nothing is
     * cached. With both set, the cache is replaced by a map holding that single org. Any failure
     * returns null, which saveMergeDataSet treats as nothing to save.
     */
    private Map<String, String> cacheOrgMerge(String orgid, String val) {
        String mergeStr = this.getPageCache().get("changedOrgMerge");

        try {
            if (mergeStr == null) {
                mergeStr = "{}";
            }

            Map<String, String> mergeMap = JSONUtils.cast(mergeStr, Map.class);
            if (orgid != null && val != null) {
                mergeMap = new HashMap();
                mergeMap.put(orgid, val);
                this.getPageCache().put("changedOrgMerge", JSONUtils.toString(mergeMap));
            }

            return mergeMap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Page-level dirty flag, kept apart from the data model's own flag. It holds "1" when set and
     * null otherwise; getDataChanged only tests for presence.
     */
    private void setDataChanged(boolean flag) {
        this.getPageCache().put("dataChange", flag ? "1" : null);
    }

    private boolean getDataChanged() {
        return this.getPageCache().get("dataChange") != null;
    }

    /**
     * Applies a dimension change. For a model change it also updates KEY_MODEL_ID, initialises the
     * consolidation scheme and removes the thread-cached getModelId entry, so later lookups in
     * this request see the new model. rebuildList then reloads tree and grids.
     */
    private void doDimChange(String propertyName) {
        String modelId = null;
        if ("model".equals(propertyName)) {
            Object value = this.getModel().getValue("model");
            if (value != null) {
                modelId = ((DynamicObject)value).getString("id");
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                this.initCslschemeValue(modelId, false);
            } else if (value == null) {
                this.getPageCache().put("KEY_MODEL_ID", null);
            }

            ThreadCache.remove("getModelId");
        }

        this.rebuildList();
        String nodeSelected = this.getPageCache().get("nodeSelected");
        if (!StringUtil.isEmptyString(nodeSelected)) {
            // Edit buttons are shown only when the current node is read-write and not read-only.
            if (this.checkOrgMemberIsReadWrite(nodeSelected) && !this.checkOrgMemberIsOnlyRead(nodeSelected)) {
                this.setBtnVisible(true);
            } else {
                this.setBtnVisible(false);
            }
        }

    }

    /**
     * Keeps a minority ratio at 100 minus the confirmed ratio on the first selected row of the
     * matching grid. The grid number comes from the property name:
     * "confirmscale3".split("confirmscale") yields ["", "3"], so entryentity3 is used.
     * confirmscale4 and confirmscale5 are ignored, and nothing happens with no selected row.
     * minconfirmscale edits only set the dirty flag.
     */
    private void changeScale(String propertyName) {
        if (!"confirmscale4".equals(propertyName) && !"confirmscale5".equals(propertyName)) {
            String[] split = null;
            if (propertyName.startsWith("confirmscale")) {
                split = propertyName.split("confirmscale");
            } else if (propertyName.startsWith("minconfirmscale")) {
                split = propertyName.split("minconfirmscale");
            } else {
                if (!"equvscale2".equals(propertyName)) {
                    return;
                }

                split = propertyName.split("equvscale");
            }

            String key = split[1];
            // The grid key is rebuilt from the suffix, so the grid must be named entryentity plus
            // the number carried by the property.
            int[] selectRows = ((EntryGrid)this.getView().getControl("entryentity" + key)).getSelectRows();
            if (selectRows.length == 0) {
                return;
            }

            this.setDataChanged(true);
            BigDecimal value = BigDecimal.ZERO;
            if ("minconfirmscale6".equals(propertyName) || "minconfirmscale7".equals(propertyName) || "minconfirmscale8".equals(propertyName)) {
                return;
            }

            // the minimum scale is kept as the complement of the confirmed scale to 100
            BigDecimal subtract;
            // Example: confirmscale1 set to 70 gives minconfirmscale1 = 30 on that row. The row
            // comes from the grid selection, not from the change set, so the edited row should be
            // the selected one.
            if (propertyName.startsWith("confirmscale")) {
                value = (BigDecimal)this.getModel().getValue("confirmscale" + key, selectRows[0]);
                subtract = (new BigDecimal(100)).subtract(value);
                this.getModel().setValue("minconfirmscale" + key, subtract, selectRows[0]);
            } else if (propertyName.equalsIgnoreCase("equvscale2")) {
                value = (BigDecimal)this.getModel().getValue("equvscale2", selectRows[0]);
                subtract = (new BigDecimal(100)).subtract(value);
                this.getModel().setValue("minconfirmscale2", subtract, selectRows[0]);
            }
        }

    }

    /**
     * Recalculates shareholding relations. With checkCtrlOrgSetting on, it refuses when the
     * selected org has ctrlorg 0. The org set is the selected node, plus every descendant in the
     * cached tree when calcRange is includeSub, passed through dealNoPermOrg and dealPeriodOpen.
     * Failed pre-checks show their messages and return false. Otherwise it calculates, saves a
     * CALCULATE log for the node's base member and shows the result lines.
     */
    private boolean calculateShareRela(boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, boolean checkCtrlOrgSetting) {
        String model = this.getPageCache().get("KEY_MODEL_ID");
        Long scenario = (Long)this.getModel().getValue("scenario_id");
        Long year = (Long)this.getModel().getValue("year_id");
        Long period = (Long)this.getModel().getValue("period_id");
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        // Long.valueOf requires the cached node id to be numeric. The existence query only
        // succeeds when that member's ctrlorg equals 0.
        if (checkCtrlOrgSetting && StringUtils.isNotEmpty(selectedNodeId) && QueryServiceHelper.exists("bcm_entitymembertree", QFilter.of("id = ?", new Object[]{Long.valueOf(selectedNodeId)}).and("ctrlorg", "=", 0L).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未设置控股公司。", "InvRelationSearchPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else {
            // The tree model cached by initTree under cache_treeentity is reused rather than
            // rebuilt. Descendants with an empty id are left out of the org set.
            TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            Set<Long> orgNodes = new HashSet(16);
            orgNodes.add(LongUtil.toLong(selectedNodeId));
            if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
                orgNodes.addAll((Collection)treeModel.seekAllChildren(selectedNodeId, (p) -> {
                    return StringUtils.isNotEmpty(p.getId());
                }).stream().map((t) -> {
                    return LongUtil.toLong(t.getId());
                }).collect(Collectors.toSet()));
            }

            Long modelId = LongUtil.toLong(model);
            // The org set is handed to the service helpers before the calculation config is built.
            InvRelationSearchService.dealNoPermOrg(orgNodes, modelId);
            InvRelationSearchService.dealPeriodOpen(modelId, orgNodes, scenario, year, period);
            InvRelationSearchConfig config = new InvRelationSearchConfig(LongUtil.toLong(model), scenario, year, period, LongUtil.toLong(selectedNodeId));
            InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgNodes);
            // doCheck messages block the calculation and are joined with line breaks into one tip.
            List<String> checkRs = reCalService.doCheck();
            if (!checkRs.isEmpty()) {
                this.getView().showTipNotification(String.join("\n", checkRs));
                return false;
            } else {
                List<String> calculateRs = reCalService.doCalculate();
                Long mergeOrgId = LongUtil.toLong(selectedNodeId);
                // The log context is keyed by the base member of the selected node, the same id
                // that saved relations use.
                InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenario, year, period, MemberReader.findEntityMemberById(modelId, mergeOrgId).getBaseTreeNode().getId());
                InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
                invRelationLogService.logReCalculate(isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, reCalService.isSupportRuleExc());
                invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.CALCULATE);
                this.getView().showSuccessNotification(String.join("\n", calculateRs));
                // With debug logging on, TraceLogUtil also shows the stored trace detail in the
                // view.
                if (WatchLoggerUtil.isDebug()) {
                    TraceLogUtil.showRedisLogDetail(this.getView());
                }

                return true;
            }
        }
    }

    private static final String MODEL = "model";

    private static final String NUMBER = "number";

    private static final String DIMENSION = "dimension";

    private static final String SCENARIO = "scenario";

    private static final String PERIOD = "period";

    private static final String YEAR = "year";

    private static final String MERGEENTRY_ENTITY = "mergeentry";

    private static final String MERGE_FIELD = "mergedatasource";

    private static final String CHANGEDORG_KEY = "changedOrgMerge";

    private static final String TWOSPACE ="  ";

    private static final String PARENT_ORG = "parentOrg";

    /**
     * Change type text that removes an org without saved structure settings from the structure
     * grid and the export. The struct builders compare against the same literal directly.
     */
    private static final String CHECK_TYPE_FOR_DELETE = "处置且已跨财年";

    // 下拉列表的字段分录标识
    private static final String dynentryentity = "entryentity100";

    // 关联模板
    private static final String BTN_LINK_TEMP = "btn_linktemp";

    private static final String ENTRY_ENTITY = "entryentity";

    // 下拉列表-当前点击行标识
    private static final String ENTRY_ENTITY_SELECT_SUFFIX = "linkTempSelectKey";

    // 下拉列表-已勾选行标识
    private static final String ENTRY_ENTITY_SELECT_ROWS = "linkTempSelectRows";

    private static final String DYN_RATIO_ENTITY_SUFFIX = "100";

    // 下拉列表勾选后的回填字段标识
    private static final String LINKTEMP_TXT_PREFIX = "linktemptxt";

    private static final String LINKTEMP_ID_PREFIX = "linktempid";

    // 下拉列表新增勾选数据后的回填字段标识
    private static final String LINK_TEMP_NEW_TXT_PREFIX = "linktempnewtxt";

    private static final String LINK_TEMP_NEW_ID_PREFIX = "linktempnewid";

    /**
     * Number of static relation grids, entryentity1 to entryentity25. Several loops hardcode 25
     * instead, so both must change together.
     */
    private static final int STATIC_RELATION_TYPE_SUM = 25;

    private static final String SYSTEM_TYPE = "fi-bcm-formplugin";

    public static final String VALIDATE_TEMPLATION_REF = "validateTemplationRef";


	/**
	 * Toolbar items that still run while the root node is focused. Every other item in itemClick
	 * requires a real organisation.
	 */
	private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod",
			"bar_invrelation", "set_invrelation", "btn_relationlog", "btn_exit");	

    private static final String MERGESTRUCTIMPORTDATABACK ="mergestructimportdataback";

	/**
	 * Export description inserted into the export log message by writeOperationLogEntry. Each
	 * export path sets it just before exporting, and it keeps its last value afterwards.
	 */
	private String logDesc = "";


	/**
	 * Builds the left tree for the model from permitted non-leaf org members. When none are found
	 * the tree is emptied and the permitted-id cache dropped, so later list filters see no orgs.
	 */
	private void buildLeftTree(Long modelid) {
		DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
		if (rootNodecollection != null && rootNodecollection.size() != 0) {
			String showType = getPageCache().get(PAGE_CACHE_ORG_TYPE);
			AbstractTreeNode<Object> root = null;
			// The display type cached under showorgtype decides how TreeBuilder shapes the tree.
			// The root is then marked open so its first level is visible.
			root = (AbstractTreeNode) TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
			root = (AbstractTreeNode)TreeBuilder.setOpen(root);
			root.SetIsOpened(true);
			initTree(root);
		} else {
			TreeView tree = (TreeView)getControl("tree_org");
			tree.deleteAllNodes();
			getPageCache().remove("delOrgMenberPerm");
		}
	}

	/**
	 * Renders the tree, focuses the node chosen by findCacheNode and caches its id as
	 * nodeSelected. It also expands visited nodes and stores the tree model in the page cache for
	 * calculateShareRela and the recalculate button. A root without children stops after
	 * rendering, leaving nodeSelected and the cached tree unchanged.
	 */
	private void initTree(AbstractTreeNode<Object> root) {
		TreeView tree = (TreeView) getControl(ORG_TREE_CONTROL_KEY);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			treemodel.buildEntryTree(tree);
			if (root.getChildren() == null) {
				return;
			}
			TreeNode selectnode = findCacheNode(root);
			tree.focusNode(selectnode);
			// nodeSelected is updated here, so callers such as rebuildList and afterCreateNewData
			// read the node chosen for the new tree.
			getPageCache().put("nodeSelected", selectnode.getId());
			expandAllSelected(treemodel, tree);
			// The cached tree is what btn_recalculate checks the root against and what
			// calculateShareRela walks for descendants.
			treemodel.ache2page(getPageCache(), "cache_treeentity");
		}
	}

	/**
	 * Chooses which node to focus. A one-shot parentOrg set by the opening page wins outright.
	 * Otherwise the last visited node in selectorgs is used, or failing that the user's saved
	 * organisation. A breadth-first walk then returns the chosen node with its parent id. When
	 * only the root matches, TreeNode("0", root id, root name) is returned.
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		// 先尝试从缓存中读取
		DynamicObject org = this.getParentPageOrg();
		if (org != null) {
			return new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name"));
		}

		String selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), true, false);
		if (this.getPageCache().get("selectorgs") != null) {
			List<String> selects = (List) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
			selectnode = selects.get(selects.size() - 1);
		}
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()), LongUtil.toLong((Object) selectnode));
		// A choice that is not found, is the member numbered Entity, or is absent from this tree
		// falls back to the root's first child, or to the root itself when it has none. Example: a
		// saved org from another model is not found, so the first child is focused.
		if (orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber()) || root.getTreeNode(selectnode, 999) == null) {
			selectnode = CollectionUtil.isEmpty(root.getChildren()) ? root.getId()
					: ((ITreeNode) root.getChildren().get(0)).getId();
		}
		// Breadth-first search, so the chosen node's parent id can be read off the node itself.
		// The returned name is left blank.
		Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
		queue.add(root);
		while(!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			if(selectnode.equals(node.getId()) && !selectnode.equals(root.getId())) {
				return new TreeNode(node.getParent().getId(), node.getId(), "");
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if(children.size() != 0) {
				queue.addAll(children);
			}
		}
		return new TreeNode("0", root.getId(), root.getName());
	}

	/**
	 * Returns the org passed in by the opening page only once. The key is removed on first read,
	 * so later rebuilds use the normal visit history.
	 */
	private DynamicObject getParentPageOrg() {
		String orgid = this.getPageCache().get("parentOrg");
		if (orgid == null) {
			return null;
		}
		getPageCache().remove("parentOrg");
		QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
		return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
	}

	/**
	 * Queries non-leaf org members for the tree and needs model, scenario, year and period to be
	 * set. The result is filtered in place by delOrgMenberPerm, and the remaining ids are cached
	 * under delOrgMenberPerm. That cache is the org list behind getQFilter and getQfBuilder.
	 */
	private DynamicObjectCollection getTreeListORM(Long modelid) {
		if (!checkValue()) {
			return null;
		}
		DynamicObjectCollection doc = null;
		if (getModel().getValue("year") != null && getModel().getValue("period") != null) {
		QFBuilder builder = new QFBuilder();
		// Only members whose isleaf is not true become tree nodes; leaf members appear as grid
		// values, not in the tree.
		builder.add("isleaf", "!=", Boolean.valueOf(true));
			doc = getCustomOrgDynamicObjectCollection(
					modelid, builder);
			if (doc != null) {
				// 过滤有权限的成员数据
				delOrgMenberPerm(doc, modelid);
				// Nothing is cached for an empty permitted result.
				if (doc.size() > 0) {
					this.getPageCache().put("delOrgMenberPerm",
							ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
				}
			} else {
				getPageCache().remove("delOrgMenberPerm");
			}
		} else {
			getPageCache().remove("delOrgMenberPerm");
		}
		return doc;
	}

	public String getModelIdCache() {
		return getPageCache().get("KEY_MODEL_ID");
	}

	private List<String> toList(DynamicObjectCollection docs, String param) {
		List<String> temp = new ArrayList<String>(10);
		for (DynamicObject doc : docs) {
			temp.add(doc.getString(param));
		}
		return temp;
	}

	/**
	 * Expands every node in the visit history plus the current node, skipping the root. The
	 * expanded id is the node's own id, so the node's children become visible.
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		List<String> selects = new ArrayList<String>(10);

		if (getPageCache().get("selectorgs") != null) {
			selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
		}

		if (!StringUtil.isEmptyString(getPageCache().get("nodeSelected"))) {
			selects.add(getPageCache().get("nodeSelected"));
		}

		OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();

		for (String nodeid : selects) {
			OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
			if ((node != null) && (node.getId() != null) && (!node.getId().equals(root.getId()))) {
				String parentid = node.getId();
				treeView.expand(parentid);
			}
		}
	}

	/**
	 * True only when the tree has a focused node and the user holds write permission on it in the
	 * entity dimension. A missing control or focus gives false.
	 */
	private boolean focusNodeWritePerm() {
		long modelId = getModelId();
		long dimensionId = this.queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
		return (boolean) Optional.ofNullable(getControl(ORG_TREE_CONTROL_KEY)).map(TreeView.class::cast)
				.map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong)
				.map(focusNodeId -> PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, OPERATE_MENDER_ID,
						Sets.newHashSet(focusNodeId)))
				.orElseGet(() -> false);
	}

	/**
	 * Checks that the data period of the selected org is open for the current scenario, year and
	 * period. checkDim throws first when any dimension is missing, and a closed period shows a tip
	 * and returns false.
	 */
	private boolean checksNodePeriodOpen() {
		long modelId = getModelId();
		String selectedNodeId = getPageCache().get(NODE_SELECTED);
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(modelId), selectedOrgId);
		this.checkDim();
		DynamicObject scenario = (DynamicObject)getModel().getValue("scenario");
		DynamicObject year = (DynamicObject)getModel().getValue("year");
		DynamicObject period = (DynamicObject)getModel().getValue("period");
		// The status is checked under the datastatus key for the member's number, not its id.
		if (!PeriodSettingHelper.checkPeriodStatus(modelId, node.getNumber(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_9",
					"fi-bcm-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}


	/**
	 * Reads the focus from the tree control rather than nodeSelected, treating no focus as id 0. A
	 * node numbered Entity counts as the root, the same test findCacheNode uses.
	 */
	private boolean selectedIsRoot() {
		long modelId = getModelId();
		long orgId = (long)Optional.ofNullable(this.getView().getControl(ORG_TREE_CONTROL_KEY)).map(TreeView.class::cast)
				.map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong).orElseGet(() -> {
					return 0L;
				});
		IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));
		return "Entity".equals(entityMemberById.getNumber());
	}

	/**
	 * Writes the new-style template link text and id list straight onto a static grid row object,
	 * not through getModel().setValue. fillData uses it while filling rows.
	 */
	private static void setLinkTempNewFields(DynamicObject entryentity, String entryKey, String showTxt, String config,
			String configNumber) {
		entryentity.set("linktempnewtxt" + entryKey, showTxt);
		entryentity.set("linktempnewid" + entryKey, config);
	}

	/**
	 * Same as setLinkTempNewFields for the older link fields.
	 */
	private static void setLinkTempFields(DynamicObject entryentity, String entryKey, String showTxt, String config,
			String configNumber) {
		entryentity.set("linktemptxt" + entryKey, showTxt);
		entryentity.set("linktempid" + entryKey, config);
	}


	/**
	 * Writes template link fields on dynamic ratio row currentRow through the data model.
	 * refreshDynamicStockRadio calls it per row between beginInit and endInit.
	 */
	private void setStockRadioNewLink(int currentRow, String showTxt, String config,
			String configNumber) {
		this.getModel().setValue("linktempnewtxt100", showTxt, currentRow);
		this.getModel().setValue("linktempnewid100", config, currentRow);

	}

	private void setStockRadioLink(int currentRow, String showTxt, String config,
			String configNumber) {
		this.getModel().setValue("linktemptxt100", showTxt, currentRow);
		this.getModel().setValue("linktempid100", config, currentRow);
	}


	/**
	 * Applies the templates picked in the link dialog to every row that was selected when it
	 * opened. openEffectTempConfig cached the row indexes and grid suffix. Suffix "100" with rows
	 * [0, 2] sets linktempnewtxt100 and linktempnewid100 on rows 0 and 2 with the same values.
	 */
	private void applyLinkTempNewToRows(String showTxt, String config, String configNumber) {
		String rows = this.getPageCache().get("linkTempSelectRows");
		int[] selectRows = (int[]) deSerializedBytes(rows);
		String suffix = this.getPageCache().get("linkTempSelectKey");
		String linkTempId = "linktempnewid" + suffix;
		String linkTempTxt = "linktempnewtxt" + suffix;
		// 设置选中的行
		for (int row : selectRows) {
			this.getModel().setValue(linkTempTxt, showTxt, row);
			this.getModel().setValue(linkTempId, config, row);
		}
	}

	/**
	 * Same as applyLinkTempNewToRows for the older fields linktemptxt and linktempid.
	 */
	private void applyLinkTempToRows(String showTxt, String config, String configNumber) {
		String rows = this.getPageCache().get("linkTempSelectRows");
		int[] selectRows = (int[]) deSerializedBytes(rows);
		String suffix = this.getPageCache().get("linkTempSelectKey");
		String linkTempId = "linktempid" + suffix;
		String linkTempTxt = "linktemptxt" + suffix;
		// 设置选中的行
		for(int row : selectRows) {
			this.getModel().setValue(linkTempTxt, showTxt, row);
			this.getModel().setValue(linkTempId, config, row);
		}
	}

	private static void putNumberToName(Map rltNumber2name, String number, ILocaleString name, Boolean isUse) {
		rltNumber2name.put(number, name.getLocaleValue());
	}

	/**
	 * Stores the localised name of a relation type under its number; a repeated number overwrites
	 * the earlier name.
	 */
	private static void putNumberNameForCustom(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
		String s = (String) number2NameMap.put(number, name.getLocaleValue());
	}

	private static void putNumberNameForStatic(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
		String s = (String) number2NameMap.put(number, name.getLocaleValue());
	}


	/**
	 * Builds the detailed export log text from the model show number, scenario, year, period and
	 * the merge node's long number. logDesc and the localised result are appended.
	 */
	private void writeOperationLogEntry(String opName, String result, DynamicObject model, DynamicObject scenario,
			DynamicObject year, DynamicObject period, String selectedNodeId) {
		String f7Msg = String.format(
				ResManager.loadKDString("%1$s体系%2$s情景%3$s财年%4$s期间%5$s合并节点 ", "InvRelationSearchPlugin_33",
						"fi-bcm-formplugin", new Object[0]),
				model.getString("shownumber"), scenario.getString("number"),
				year.getString("number"), period.getString("number"),
                MemberReader.findEntityMemberById(Long.valueOf(model.getLong("id")), LongUtil.toLong((Object) selectedNodeId)).getLongNumber());
		writeLog(opName, f7Msg + logDesc
				+ ResManager.loadKDString(result, "AbstractBaseListPlugin_7", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Sets the caption of panel advconap{number} to the relation type name and shows the panel
	 * only when the type is in use. initConfig calls this for every static relation type of the
	 * model.
	 */
	private void updateAdvConapControl(String number, ILocaleString name, Boolean isUse) {
		Map<String, Object> map = new HashMap<>(2);
		map.put("text",name);
		this.getView().updateControlMetadata("advconap" + number, map);
		this.getView().setVisible(isUse, new String[] { "advconap"+number});
		this.getView().updateView("advconap" + number);
	}

	// 页面钩子函数的封装
	private static class HookFunction {
		/**
		 * Run when scenario, year, period, model or the selected node is missing.
		 */
		private final Runnable checkErrorTipFun;
		/**
		 * Run when the org query returns nothing.
		 */
		private final Runnable nullOrgTipFun;
		// 构建查询合并方子公司过滤条件
		private final BiConsumer<QFBuilder, DynamicObject> allChildFun;
		// 包含下级组织 处理函数
		private final BiFunction<String, List<String>, QFilter> includeChildStructInfoFun;

		/**
		 * Bundles the callbacks that let buildMergeStructInfoDys serve two callers. The structure
		 * export may include all descendants; the on-page structure grid takes direct children
		 * only.
		 */
		private HookFunction(Runnable checkErrorTipFun, Runnable nullOrgTipFun,
				BiConsumer<QFBuilder, DynamicObject> allChildFun,
				BiFunction<String, List<String>, QFilter> includeChildStructInfoFun) {
			this.checkErrorTipFun = checkErrorTipFun;
			this.nullOrgTipFun = nullOrgTipFun;
			this.allChildFun = allChildFun;
			this.includeChildStructInfoFun = includeChildStructInfoFun;
		}

		public Runnable getCheckErrorTipFun() {
			return checkErrorTipFun;
		}

		public Runnable getNullOrgTipFun() {
			return nullOrgTipFun;
		}

		public BiConsumer<QFBuilder, DynamicObject> getAllChildFun() {
			return allChildFun;
		}

		public BiFunction<String, List<String>, QFilter> getIncludeChildStructInfoFun() {
			return includeChildStructInfoFun;
		}
	}


	/**
	 * 权益类方法参数上下文
	 */
	static class BuildResultCtx {
		//体系
		private DynamicObject model;

		//年份
		private DynamicObject year;

		//情景
		private DynamicObject scenario;

		//期间
		private DynamicObject period;

		// 期间开始日期
		private Date firstDate;

		// 期间结束日期
		private Date lastDate;
		//组织节点
		private DynamicObject parent;

		/**
		 * Orgs to render: the version-filtered org list plus expired orgs that still have saved
		 * settings, minus those whose parent the user may not see.
		 */
		private List<DynamicObject> allOrgs;

		/**
		 * Org names valid for the selected year, period and scenario, keyed by org number.
		 */
		private Map<String, String> orgNameByFYAndPeriod;

		/**
		 * Saved structure settings keyed "parentNumber|orgNumber".
		 */
		private Map<String, DynamicObject> mcMap;


		public Date getFirstDate() {
			return firstDate;
		}

		public BuildResultCtx setFirstDate(Date firstDate) {
			this.firstDate = firstDate;
			return this;
		}

		public Date getLastDate() {
			return lastDate;
		}

		public BuildResultCtx setLastDate(Date lastDate) {
			this.lastDate = lastDate;
			return this;
		}

		public BuildResultCtx setModel(DynamicObject model) {
			this.model = model;
			return this;
		}

		public BuildResultCtx setYear(DynamicObject year) {
			this.year = year;
			return this;
		}

		public BuildResultCtx setScenario(DynamicObject scenario) {
			this.scenario = scenario;
			return this;
		}

		public BuildResultCtx setPeriod(DynamicObject period) {
			this.period = period;
			return this;
		}

		public BuildResultCtx setParent(DynamicObject parent) {
			this.parent = parent;
			return this;
		}

		public BuildResultCtx setAllOrgs(List<DynamicObject> allOrgs) {
			this.allOrgs = allOrgs;
			return this;
		}

		public BuildResultCtx setOrgNameByFYAndPeriod(Map<String, String> orgNameByFYAndPeriod) {
			this.orgNameByFYAndPeriod = orgNameByFYAndPeriod;
			return this;
		}

		public BuildResultCtx setMcMap(Map<String, DynamicObject> mcMap) {
			this.mcMap = mcMap;
			return this;
		}

		public DynamicObject getModel() {
			return model;
		}

		public DynamicObject getYear() {
			return year;
		}

		public DynamicObject getScenario() {
			return scenario;
		}

		public DynamicObject getPeriod() {
			return period;
		}

		public DynamicObject getParent() {
			return parent;
		}


		public List<DynamicObject> getAllOrgs() {
			return allOrgs;
		}

		public Map<String, String> getOrgNameByFYAndPeriod() {
			return orgNameByFYAndPeriod;
		}

		public Map<String, DynamicObject> getMcMap() {
			return mcMap;
		}

	}

	/**
	 * 数库内组织方案处理返回对象
	 */
	static class OrgToStruct {
		private String mergeOrgNumber;

		/**
		 * Source org member row; fillMergeStructInfo reads its id for the mergeorg field.
		 */
		private DynamicObject mergeOrg;

		private String mergeOrgName;

		private String orgCurrency;

		/**
		 * Change type text for the period. fillChangeType supplies a default text when no record
		 * produced one.
		 */
		private String orgBizChangeType;

		/**
		 * Impact text taken from the last change record; it may be null.
		 */
		private String orgBizImpact;

		public String getMergeOrgNumber() {
			return mergeOrgNumber;
		}

		public void setMergeOrgNumber(String mergeOrgNumber) {
			this.mergeOrgNumber = mergeOrgNumber;
		}

		public DynamicObject getMergeOrg() {
			return mergeOrg;
		}

		public void setMergeOrg(DynamicObject mergeOrg) {
			this.mergeOrg = mergeOrg;
		}

		public String getMergeOrgName() {
			return mergeOrgName;
		}

		public void setMergeOrgName(String mergeOrgName) {
			this.mergeOrgName = mergeOrgName;
		}

		public String getOrgCurrency() {
			return orgCurrency;
		}

		public void setOrgCurrency(String orgCurrency) {
			this.orgCurrency = orgCurrency;
		}

		public String getOrgBizChangeType() {
			return orgBizChangeType;
		}

		public void setOrgBizChangeType(String orgBizChangeType) {
			this.orgBizChangeType = orgBizChangeType;
		}

		public String getOrgBizImpact() {
			return orgBizImpact;
		}

		public void setOrgBizImpact(String orgBizImpact) {
			this.orgBizImpact = orgBizImpact;
		}
	}

    /**
     * 根据缓存获取单位的基础成员id
     *
     * @param orgId 单位id
     * @return long
     */
    @Override
    public long getEntityBaseMemberId(Object orgId) {
        // Maps an org id to its base member id through the member cache of the cached model.
        // Returns 0 when no model is cached, and the id itself when the member is not found.
        // Saving, loading and logging all pass the node through here.
        String modelStr = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelStr)) {
            return 0l;
        }
        Long modelId = LongUtil.toLong(modelStr);
        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));
        return IDNumberTreeNode.NotFoundTreeNode == orgTreeNode ? LongUtil.toLong(orgId) : orgTreeNode.getBaseTreeNode().getId();
    }

    /**
     * 检查被投资单位下持股比例之和，超过100%时提示
     */
    private void chkInvesteeDataNotice(DynamicObject[] datas) {
        // Warns, without blocking, when the ratios held in one investee exceed 100 in total within
        // a relation type. Rows are grouped by invrelatype, the compared field comes from
        // getChkField, and ratios are summed per investee number. Example: two type 1 rows into C
        // with confirmscale 60 and 50 sum to 110 and add one line naming the type and C.
        StringBuilder msg = new StringBuilder();
        BigDecimal maxpercent = new BigDecimal("100");// 总持股比例
        String errormsg = ResManager
                .loadKDString("“%1$s类型”下，被投资单位“%2$s”持股之和大于100%%，请检查。",
                        "InvRelationSearchPlugin_35", "fi-bcm-formplugin",
                        new Object[0]);
        // 按测算类别分组被投资单位数据
        Map<String, List<DynamicObject>> typeGrpMap = Stream.of(datas).collect(Collectors.groupingBy(t -> {
            return t.getString("invrelatype");
        }));
        // 缓存关联关系类型名称
        Map<String, String> rltNumber2name = new HashMap<>(16);
        // putIfAbsent keeps the first name reported for a type number.
        InvRelationTypeHelper.consumeStaticRelationsType(getModelId(), (TripleConsumer<String, ILocaleString, Boolean>) (number, name, isUse)
                -> rltNumber2name.putIfAbsent(number, name.getLocaleValue()));
        typeGrpMap.forEach((k, v) -> {//分组（关联关系类型）
            String field = getChkField(k);
            // Ratios of rows with the same investee number are merged by addition.
            Map<String, BigDecimal> itemGrpMap = v.stream().collect(Collectors.toMap(
                    t -> t.getString("investeecompany.number"),
                    t -> t.getBigDecimal(field), BigDecimal::add));
            // A type not returned by the configuration falls back to the enum description.
            String typeName = rltNumber2name.getOrDefault(k, InvRelaTypeEnum.valueof(k).getDesc());
            itemGrpMap.entrySet().stream().filter(t -> {
                return maxpercent.compareTo(t.getValue()) < 0;
            }).forEach(t -> {//累计比例之和大于：100
                msg.append(String.format(errormsg, typeName, t.getKey())).append("\n");
            });
        });
        if (msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
        }
    }

    /**
     * 根据测算类别获取检测字段
     *
     * @param type 测算类别
     */
    private String getChkField(String type) {
        // Picks the ratio field compared for a relation type: "2" uses equvscale, "4" and "5" use
        // minconfirmscale, all others confirmscale. The name has no grid suffix because it is read
        // from bcm_invrelation rows.
        String field = "confirmscale";// 股权比例
        if ("2".equals(type)) {
            field = "equvscale";
        }
        if ("4".equals(type) || "5".equals(type)) {
            field = "minconfirmscale";
        }
        return field;
    }

    /**
     * 直接持股关系中，同一被投资单位的持股比例之和不能超过100%。
     */
    private List<String> checkDirectRelas(Collection<DynamicObject> invesmentEntities, String type) {
        // Adds one message per investee whose direct-holding confirmscale values exceed 100 in
        // total; rows without an investee are ignored. The running sum stops at the first row that
        // crosses 100: 40, 35 and 30 reach 105 on the third row. Other relation types return an
        // empty list.
        if (!InvRelaTypeEnum.DirectRelaType.getType().equals(type)) {
            return Collections.emptyList();
        }
        List<String> rs = new ArrayList<>(16);
        // Grid rows are grouped by investee number, read from the field carrying the grid suffix.
        Map<String, List<DynamicObject>> invCompany2dysMap = invesmentEntities.stream()
                .filter(dy -> StringUtils.isNotBlank(dy.getString("investeecompany" + type + ".number")))
                .collect(Collectors.groupingBy(dy -> dy.getString("investeecompany" + type + ".number")));
        invCompany2dysMap.forEach((number, dys) -> {
            BigDecimal sum = new BigDecimal("0");
            for (DynamicObject dy : dys) {
                sum = sum.add(dy.getBigDecimal("confirmscale" + type));
                if (sum.compareTo(new BigDecimal("100")) > 0) {
                    String msg = ResManager.loadKDString("【直接持股】被投资单位%1$s的持股比例之和不能超过100%%。", "InvRelationSearchPlugin_24",
                            "fi-bcm-formplugin", new Object[0]);
                    rs.add(String.format(msg, number));
                    break;
                }
            }
        });
        return rs;
    }

    /**
     * 选择模型和三个维度 检查
     */
    private boolean checkValue() {
        // True only when model, year, scenario and period are all set.
        IDataModel dataModel = this.getModel();
        if (dataModel.getValue("model") == null || dataModel.getValue("year") == null
                || dataModel.getValue("scenario") == null || dataModel.getValue("period") == null) {
            return false;
        }
        return true;
    }

    /**
     * 构建过滤条件表达式  左树
     */
    private QFilter[] getQFilter() {
        // Filters the static relation export to the current model and dimensions, undeleted rows
        // and the permitted orgs cached under delOrgMenberPerm, mapped to storage members. With no
        // cached org list it shows a tip and returns an empty array.
        long modelId = Long.parseLong(getModelIdCache());
        QFilter modelFilter = new QFilter("model", "=", modelId);
        String temp = this.getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25",
                    "fi-bcm-formplugin", new Object[0]));
            return new QFilter[]{};
        }
        @SuppressWarnings("unchecked")
        List<String> delOrgMenberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
        QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
        QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
        QFilter shareholderFilter = new QFilter("isdelete", "=", "0");// 非删除
        Set<Long> newDelOrgMenberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        // The org filter uses storage member ids, not the tree ids that were cached.
        QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
        // 添加测算类别的过滤条件
        Set<String> invRelaTypeSet = InvRelationTypeHelper.getEnableStaticTypeNumbers(modelId);
        // When static types are enabled, only relations of those type numbers are exported.
        if (!invRelaTypeSet.isEmpty()) {
            shareholderFilter.and("invrelatype", "in", invRelaTypeSet);
        }
        return new QFilter[]{modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter, orgUnitFilter};
    }

    /**
     * 组织构建过滤条件QFBuilder
     */
    private QFBuilder getQfBuilder() {
        // Builds the dynamic ratio export filter from the same permitted orgs. Unlike getQFilter,
        // a missing org list throws here.
        String temp = this.getPageCache().get("delOrgMenberPerm");
        if (temp == null) {
            throw new KDBizException(ResManager.loadKDString("组织列表不能为空。", "InvRelationSearchPlugin_25",
                    "fi-bcm-formplugin", new Object[0]));
        }
        @SuppressWarnings("unchecked")
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> newDelOrgMemberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMemberPerm));
        long scenarioId = (long) getModel().getValue("scenario_id");
        long yearId = (long) getModel().getValue("year_id");
        long periodId = (long) getModel().getValue("period_id");
        return InvDynamicStockRatioHelper.qfBuilderQueryEffectiveList(scenarioId, yearId, periodId, newDelOrgMemberPerm);
    }

    /**
     * 按编码查询当前模型下已审核的存储单位id
     */
    private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
        // Maps member ids to ids of members of the current model with the same numbers,
        // storagetype "2" and audited status. It uses two queries, ids to numbers and then numbers
        // to ids, and an empty result at either step gives an empty set. Example: ids {11, 12}
        // with numbers {A, B} return the ids of the audited A and B rows that have storagetype
        // "2".
        Set<Long> newOrgSet = new HashSet<>(selectOrgRanges.size());
        DynamicObject[] load = BusinessDataServiceHelper
                .load("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "in", selectOrgRanges)});
        if (load == null || load.length == 0) {
            return newOrgSet;
        }
        Set<String> newOrgNumSet = new HashSet<>(load.length);
        for (DynamicObject dynamicObject : load) {
            newOrgNumSet.add(dynamicObject.getString("number"));
        }
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("number", "in", newOrgNumSet);
        qFilter.and("storagetype", "=", "2");
        qFilter.and("status", "=", OrgStoreStatusEnum.AUDIT.getValue());
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", new QFilter[]{qFilter});
        if (orgs == null || orgs.length == 0) {
            return newOrgSet;
        }
        for (DynamicObject dynamicObject : orgs) {
            newOrgSet.add(dynamicObject.getLong("id"));
        }
        return newOrgSet;
    }

    /**
     * 重新构建列表 重载树 保留树上当前节点
     */
    private void rebuildList() {
        // Reloads tree and grids while keeping the current node. refreshTree may move the focus,
        // so nodeSelected is read afterwards. Because focus receives the id it just cached, it
        // always reaches gotoNode unless the id is blank.
        this.getPageCache().remove("tempCacheMap");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            String modelid = model.getString("id");
            if (!StringUtils.isEmpty(modelid)) {
                this.refreshTree(modelid);
                String selectedNodeId = this.getPageCache().get("nodeSelected");
                this.focus(selectedNodeId);
            }
        }
        this.setDataChanged(false);
    }

    /**
     * Handles returns from child forms by action id: recalculation options, template picks, period
     * copy, struct and node export choices, and import completions. Imports only rebuild the page;
     * the structure import first clears the structure setting caches.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }
            HashMap<String, Object> radios = (HashMap<String, Object>) returnData;
            // The recalculate form returns string values under staticstock, dynamicstock, calcType
            // and calcRange. A false result writes a failed log and leaves the page unchanged.
            if (!reCalInv(Boolean.parseBoolean(radios.get("staticstock").toString()),
                    Boolean.parseBoolean(radios.get("dynamicstock").toString()),
                    Integer.parseInt(radios.get("calcType").toString()), Integer.parseInt(radios.get("calcRange").toString()))) {
                this.writeOperationLog(getOperationVrecalculateEquity(), getOperationStstusFail());
                return;
            }
            rebuildList();
            this.getPageCache().remove("tempCacheMap");
            this.writeOperationLog(getOperationVrecalculateEquity(), getOperationStstusSuccess());
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_invrlt_effect_temp")) {
            Map<?, ?> returnData = (Map<?, ?>) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // Two collections come back: old-style links under entity_temp and new-style links
            // under entity_tempnew. Each is rendered to text and an id list and applied to the
            // rows cached by openEffectTempConfig.
            DynamicObjectCollection effectTemp = (DynamicObjectCollection) returnData.get("entity_temp");
            DynamicObjectCollection effectTempNew = (DynamicObjectCollection) returnData.get("entity_tempnew");
            InvRelationSearchHelper.buildShowTxtAndConfig(effectTemp, (showTxt, config, configNumber) -> {
                applyLinkTempToRows(showTxt, config, configNumber);

            });
            InvRelationSearchHelper.buildShowTxtAndConfigNew(effectTempNew, (showTxt, config, configNumber) -> {
                applyLinkTempNewToRows(showTxt, config, configNumber);
            });
            this.setDataChanged(true);
        } else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) { // 复制结构后的回调
            handleCopyAllData((Map<String, Object>) evt.getReturnData());
        } else if ("structexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
                String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
                logDesc = String.format(exportDesc, title);
                // A return value of "2" exports the selected node together with all descendants.
                exportStructData("2".equals(data));

            }
        } else if ("nodeexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
                String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
                logDesc = String.format(exportDesc, title);
                // The export type string is passed on; exportNodeData treats "2" as including
                // child nodes.
                exportNodeData((String) data);
            }
        } else if ("importdataback".equals(evt.getActionId())) {
            rebuildList();
        } else if ("mergestructimportdataback".equals(evt.getActionId())) {
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            // Both the thread-level and the service-level structure caches for this model and
            // period are cleared, so rebuildList reads the imported settings.
            String packKey = InvestServiceHelper.packMergeCacheKey("MergeStructInfoSetting", getModelId(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
            ThreadCache.remove(packKey);
            InvestServiceHelper.clearMergeStructInfoSettingCache(getModelId(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
            rebuildList();
        }
    }

    /**
     * 复制架构数据
     **/
    private void handleCopyAllData(Map<String, Object> returnData) {
        // Copies another period's data into the current one for the selected node. The COPY log is
        // saved before InvestServiceHelper.periodCopy runs. The returned tuple holds an error
        // message, a header and details. No header and no error means success; an error alone
        // gives a tip; a header gives a dialog with the error appended to the details. The last
        // two cases log a failure.
        if (returnData == null) {
            return;
        }
        String selectedNodeId = getPageCache().get("nodeSelected");
        Long selectedNodeIdLong = Long.valueOf(selectedNodeId);
        DynamicObject selectedNode = BusinessDataServiceHelper.loadSingleFromCache(selectedNodeIdLong, "bcm_entitymembertree", "name, number, longnumber");
        Long mode = getModelId();
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String copyway = (String) returnData.get("copyway");
        // The copy log is keyed by the base member of the selected node.
        InvRelationLogContext logContext = new InvRelationLogContext(mode, scenario.getLong("id"), year.getLong("id"), period.getLong("id"), MemberReader.findEntityMemberById(mode, selectedNodeIdLong).getBaseTreeNode().getId());
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.COPY);

        Tuple tuple = InvestServiceHelper.periodCopy(returnData, selectedNode, mode, scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
        String exMsg = (String) tuple.p1;
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        String logStatus = "";
        // Success requires both header and error message to be blank.
        if (StringUtils.isBlank(header) && StringUtils.isBlank(exMsg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "InvRelationSearchPlugin_28", "fi-bcm-formplugin", new Object[0]));
            logStatus = getOperationStstusSuccess();
        } else if (StringUtils.isBlank(header) && !StringUtils.isBlank(exMsg)) {
            this.getView().showTipNotification(exMsg);
            logStatus = getOperationStstusFail();
        } else {
            if (!StringUtils.isBlank(exMsg)) {
                StringJoiner sj = new StringJoiner("\n");
                sj.add(detail).add(exMsg);
                detail = sj.toString();
            }
            this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default, null);
            logStatus = getOperationStstusFail();
        }
        String yearNameFrom = (String) returnData.get("yearName");
        String periodNameFrom = (String) returnData.get("periodName");
        String periodNameTo = period.getLocaleString("name").getLocaleValue();
        String yearNameTo = year.getLocaleString("name").getLocaleValue();
        String orgName = selectedNode.getLocaleString("name").getLocaleValue();
        this.writeCopyLog(copyway, yearNameFrom, periodNameFrom, periodNameTo, yearNameTo, orgName, logStatus);
        rebuildList();
    }

    /**
     * 复制架构写日志
     */
    private void writeCopyLog(String copyway, String yearNameFrom, String periodNameFrom, String periodNameTo, String yearNameTo, String orgName,String status) {
        // Writes the copy log as "[org]" + from + copy way + "," + from year + from period + copy
        // to + to year + to period + "," + status, using the localised words for from and copy to.
        // Example: org O copied from Y1 P1 into Y2 P2 logs "[O]", the from word and way, then
        // ",Y1P1", the copy-to word and "Y2P2,status".
        String from = ResManager.loadKDString("从", "InvRelationSearchPlugin_39", "fi-bcm-formplugin", new Object[0]);
        String copyTo = ResManager.loadKDString("复制到", "InvRelationSearchPlugin_38", "fi-bcm-formplugin", new Object[0]);
        String log = String.format("[%s]%s%s,%s%s%s%s%s,%s", orgName, from, InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(), yearNameFrom, periodNameFrom, copyTo, yearNameTo,
                periodNameTo,status);
        this.writeLog(getOperationCopy(), log);
    }

    /**
     * 刷新界面上改变的值
     */
    @SuppressWarnings("unchecked")
    private void refillChangeValue() {
        // Re-applies edited values cached in valueCacheMap, usedInvRuleCacheMap, confirmedCacheMap
        // and minValueCacheMap onto freshly loaded rows, then refreshes grids 1 to 8. With none
        // cached it returns before touching the view.
        String json = this.getPageCache().get("valueCacheMap");
        String json2 = this.getPageCache().get("usedInvRuleCacheMap");
        String json3 = this.getPageCache().get("confirmedCacheMap");
        // 协议控制持股比例
        String json5 = this.getPageCache().get("minValueCacheMap");
        Map<Long, BigDecimal> valueMap = null;
        Map<Long, BigDecimal> minValueMap = null;
        Map<Long, Boolean> usedInvRuleMap = null;
        Map<Long, Boolean> confirmedMap = null;
        if (json != null) {
            valueMap = (Map<Long, BigDecimal>) deSerializedBytes(json);
        }
        if (json2 != null) {
            usedInvRuleMap = (Map<Long, Boolean>) deSerializedBytes(json2);
        }
        if (json3 != null) {
            confirmedMap = (Map<Long, Boolean>) deSerializedBytes(json3);
        }
        if (json5 != null) {
            minValueMap = (Map<Long, BigDecimal>) deSerializedBytes(json5);
        }
        // Every map is optional; each present map is applied on its own.
        if (valueMap == null && usedInvRuleMap == null && confirmedMap == null && minValueMap == null) {
            return;
        }
        if (valueMap != null) {
            resetBigDecimal(valueMap);
        }
        if (minValueMap != null) {
            resetMinBigDecimal(minValueMap);
        }
        if (usedInvRuleMap != null) {
            resetButton(usedInvRuleMap, "isusedinvrule2");
        }
        if (confirmedMap != null) {
            resetButton(confirmedMap, "isconfirmed2");
        }
        this.getView().updateView("entryentity1");
        this.getView().updateView("entryentity2");
        this.getView().updateView("entryentity3");
        this.getView().updateView("entryentity4");
        this.getView().updateView("entryentity5");
        this.getView().updateView("entryentity6");
        this.getView().updateView("entryentity7");
        this.getView().updateView("entryentity8");
    }

    /**
     * 更改协议控制持股比例
     */
    private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {
        // Puts each cached minority ratio onto the entryentity2 row whose invrelation2 id matches,
        // at that row's collection index. Applied entries are removed only from the deserialised
        // map; the cached value is left as is.
        Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    this.getModel().setValue("minconfirmscale2", value, entryEntity1.indexOf(dy));
                    it.remove();
                    break;
                }
            }
        }
    }

	/**
	 * Dispatches toolbar items. Except for the items in ORG_AGNOSTIC_WHITE_LIST, a focused root
	 * node stops every action with an error.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		if (!ORG_AGNOSTIC_WHITE_LIST.contains(itemKey) && selectedIsRoot()) {
			getView().showErrorNotification(
					ResManager.loadKDString("请选择组织！", "InvRelationSearchPlugin_115", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		if ("btn_save".equals(itemKey)) {
			// Save order: write permission and open period first. A merge data source edit on a
			// submitted node is then refused and reloaded from the database. Dynamic and static
			// validations follow, with their messages shown together, then the merge structure
			// check, and only then saveOp.
			if (!focusNodeWritePerm() || !checksNodePeriodOpen()) {
				return;
			}
			if (validatorMergeData()) {
				getModel().deleteEntryData("mergeentry");
				loadMergeData();
				getView().showTipNotification(
						ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Both validations run before either result is examined, so each marks its failing
			// rows in its own grid.
			List<String> validateDynamicRs = validateDynamicStockRadio();
			List<String> validateStaticRs = validateStaticStockRadio();
			if(!validateDynamicRs.isEmpty() || !validateStaticRs.isEmpty()) {
				List<String> validateMsg = new ArrayList<>(validateDynamicRs);
				validateMsg.addAll(validateStaticRs);
				showValidateMsg(getView(), validateMsg);
				return;
			}
			
			if (validateMergeStruct()) {
				return;
			}

			saveOp();

		} else if ("btn_refresh".equals(itemKey)) {
			if (getDataChanged()) {
				String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]);
				getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
			} else {
				refreshPage();
			}

		} else if ("btn_recalculate".equals(itemKey)) {
			// Recalculation needs a selected non-root node and at least one static relation type
			// in use. The options form then returns its choices to closedCallBack.
			String selectedNodeId = getPageCache().get("nodeSelected");
			if (null == selectedNodeId || StringUtils.isEmpty(selectedNodeId)) {
				getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			AbstractTreeNode treemodel = (AbstractTreeNode) TreeModel
					.toTreeModel(getPageCache(), "cache_treeentity").getRoot();
			// The root is recognised through the tree model cached by initTree.
			if (treemodel.getId().equals(selectedNodeId)){
				getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if(!InvRelationTypeHelper.haveUsingStaticRlt(this.getModelId())){
				getView().showTipNotification(ResManager.loadKDString("股权查询参数配置：预置持股类型或自定义持股类型不能全为空，至少选择一项。", "InvRelationSearchPlugin_61", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			
			String pageId = "bcm_recalculateform";
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(pageId);
			showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculateform"));
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			// The form opens through FormShowUtil with a close callback whose action id matches
			// the closedCallBack branch.
			FormShowUtil.openDynamicPage(getView(), pageId, null, new CloseCallBack(this, "bcm_recalculateform"));
			
		} else if ("btn_mergemethod".equals(itemKey)) {
			if(null == this.getModel().getValue("model")) {
				getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> paramMap=new HashMap<>();
			paramMap.put("model", this.getModelId());
			FormShowUtil.openDynamicPage(getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
			
		} else if ("btn_import".equals(itemKey)) {
			// checkF7 throws when dimensions or the node are missing, so the import never opens
			// without them.
			checkF7();
			String str = ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin",
					new Object[0]);
			super.invokeOperation("bcm_invrelation",
					"kd.fi.bcm.formplugin.invest.InvRelationSearchImportNewPlugin", str, "importdataback");

		} else if ("btn_export".equals(itemKey)) {
			String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
			
			logDesc = String.format(exportDesc, ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]));
			// Two exports run one after the other, static ratios and then dynamic ratios. logDesc
			// is set before each, so each export log names its own data.
			super.exportData("bcm_invrelation", this.getQFilter());
			
			logDesc = String.format(exportDesc, ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]));
			super.exportData("bcm_dynamicstockratio", getQfBuilder().toArray());
		} else if ("dyshareholdingimport".equals(itemKey)) {
			checkF7();
			String str = ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]);
			super.invokeOperation("bcm_dynamicstockratio", "kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin",
					str, "importdataback");
			
		} else if ("structimport".equals(itemKey)) {
			checkF7();
			String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin", new Object[0]);
			super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportNewPlugin", str, "mergestructimportdataback");

		} else if ("structexport".equals(itemKey)) {
			String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
			FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
		} else if ("nodeimport".equals(itemKey)) {
			String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin", new Object[0]);
			super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");

		} else if ("nodeexport".equals(itemKey)) {
			String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
			FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "nodeexport_confirm"));

		} else if ("btn_exit".equals(itemKey)) {
			// Both the page flag and the model's own dirty flag count as unsaved data.
			if (this.getDataChanged() || this.getModel().getDataChanged()) {
				getView().showConfirm(
						ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
			} else {
				getView().close();
			}
		} else if (itemKey.startsWith("addentry")) {
			this.checkDim();
			addRow(itemKey);

		} else if (itemKey.startsWith("btn_linktemp")) {
			openEffectTempConfig(itemKey);
		} else if ("btn_copydata".equals(itemKey)) {
			this.checkDim();
			DynamicObject dyYear = (DynamicObject) getModel().getValue("year");
			DynamicObject dyPeriod = (DynamicObject) getModel().getValue("period");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_mergestructcopy");
			// The copy form gets the current dimension ids and returns its choices to
			// handleCopyAllData through the bcm_mergestructcopy callback.
			String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14", "fi-bcm-formplugin", new Object[0]), dyYear.getString("name"),
					dyPeriod.getString("name"));
			
			Map<String, Object> paramMap=new HashMap<>();
			paramMap.put("model", this.getModelId());
			paramMap.put("scenario", (Long)getModel().getValue("scenario_id"));
			paramMap.put("year", (Long)this.getModel().getValue("year_id"));
			paramMap.put("period", (Long)this.getModel().getValue("period_id"));
			FormShowUtil.openDynamicPage(getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this, "bcm_mergestructcopy"));
			
		} else if ("showdelete100".equals(itemKey)) {
			openDeleteStockRadioList();
		} else if (itemKey.startsWith("showdelete")) {
			openDeleteList(itemKey);

		} else if ("bar_invrelation".equals(itemKey)) {
			/** 打开股权树执行 **/
			openInvRelation();

		} else if ("set_invrelation".equals(itemKey)) {
			openInvRelation();
		} else if ("btn_relationlog".equals(itemKey)) {
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setFormId("bcm_invrelationloglist");
			// 有父页面时在父页面中打开日志列表
			IFormView parentView = getView().getParentView();
			openPage(listShowParameter, parentView == null ? getView() : parentView);
		}
	}

	/**
	 * Converts the cached node id and throws a KDBizException with checkF7's message when a
	 * dimension or the node is missing.
	 */
	private void checkF7() {
		String selectedNodeId = getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		String checkRs;
		if ((checkRs = checkF7(selectedOrgId)) != null) {
			throw new KDBizException(checkRs);
		}
	}

	/**
	 * Export logs get the detailed text from writeOperationLogEntry; all other operations go to
	 * the base implementation. An export log is written only when model, scenario, year, period
	 * and node are all present.
	 */
	@Override
	public void writeOperationLog(String opName, String result) {

		String operationExport = getOperationExport();
		if (!operationExport.equals(opName)) {
			super.writeOperationLog(opName, result);
		} else {
			consumerF7((model, scenario, year, period, selectedNodeId) -> writeOperationLogEntry(opName, result,
					model, scenario, year, period,
					selectedNodeId));
		}
	}

	/**
	 * Calls the consumer with the four dimension objects and the node id only when all five are
	 * present; otherwise it does nothing.
	 */
	private void consumerF7(
			PentaConsumer<DynamicObject, DynamicObject, DynamicObject, DynamicObject, String> consumer) {
		String selectedNodeId = getPageCache().get("nodeSelected");
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		if (Objects.nonNull(model) && Objects.nonNull(scenario) && Objects.nonNull(year)
				&& Objects.nonNull(period) && Objects.nonNull(selectedNodeId)) {
			consumer.accept(model, scenario, year, period, selectedNodeId);
		}
	}

	/**
	 * Saves everything on the page: static relations (saveData), merge data source, merge
	 * structure, then dynamic ratios. One log service collects static and dynamic changes and
	 * saves them once as PAGE_SAVE. The page is then rebuilt and the model's dirty flag cleared.
	 */
	private void saveOp() {
		InvRelationLogService logService = getInvRelationLogService();

		saveData(logService);

		saveMergeDataSet();
		saveMergeStructInfo();
		saveDynamicStockRadio(logService);
		// Logs are saved only after all four writes have returned, so a throwing step leaves the
		// collected log unsaved.
		logService.saveLogs(kd.fi.bcm.business.invest.relation.InvRelationLogService.OperationEnum.PAGE_SAVE);
		rebuildList();
		getModel().setDataChanged(false);
	}
	
	/**
	 * Keeps on each dynamic ratio row only the links to templates categorised as change_type whose
	 * relation type number equals the row's change type. Example: change type CT1 with
	 * linktempid100 "11;12", where only 11 is a change_type template of CT1, ends with "11" and
	 * template 11's number. Ids are gathered into a set first, so the rebuilt lists follow set
	 * order without duplicates.
	 */
	private void clearNotRefTemplation() {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
		Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);
		
		rows.stream().forEach(row -> {
			StringJoiner linkNums = new StringJoiner(",");
			StringJoiner linkIds = new StringJoiner(";");
			
			String linktempids = row.getString("linktempid100");
			if(StringUtils.isBlank(linktempids)) {
				return;
			}
			
			String[] ids = linktempids.split(";");
			Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
			String changetype = row.getString("changetype.number");
			idsets.stream().forEach(id -> {
				DynamicObject temp = tempsMap.get(id);
				// A template is kept only when it exists, belongs to the change_type category and
				// matches a non-blank row change type.
				if(temp != null && InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized")) &&
								!StringUtils.isBlank(changetype) && changetype.equals(temp.getString("invrelatypebase.number"))) {
					linkNums.add(temp.getString("number"));
					linkIds.add(String.valueOf(temp.getLong("id")));
					return;
				}
			});
			row.set("linktempid100", linkIds.toString());
			row.set("linktemptxt100", linkNums.toString());
		});
	}

	/**
	 * Loads every template referenced by any row in one query and maps it by id; a duplicate id
	 * keeps the first row.
	 */
	private Map<Long, DynamicObject> getTemplationMap(DynamicObjectCollection rows) {
		Set<Long> tempIds = new HashSet<>(16);
		rows.stream().forEach(row -> {
			String linktempids = row.getString("linktempid100");
			if(StringUtils.isBlank(linktempids)) {
				return;
			}
			String[] ids = linktempids.split(";");
			Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
			tempIds.addAll(idsets);
		});
		DynamicObjectCollection temps = QueryServiceHelper.query("bcm_invelimtemplate", 
				"id,billno,invrelatypebase,invrelatypebase.id,invrelatypebase.number,invrelatypebase.categorized", 
				new QFilter[] {
						new QFilter("id", "in",tempIds)
				});
		return temps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v,(v1, v2) -> v1));
	}

	/**
	 * Builds the log service for the current dimensions and the base member of the selected node.
	 * The node id must parse as a number.
	 */
	private InvRelationLogService getInvRelationLogService() {
		DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		String orgIdStr = this.getPageCache().get("nodeSelected");
		long orgId = Long.parseLong(orgIdStr);

		InvRelationLogContext ctx = new InvRelationLogContext(modelDy.getLong("id"), scenario.getLong("id"),
				year.getLong("id"), period.getLong("id"), this.getEntityBaseMemberId(orgId));
		return InvRelationLogService.logWithStaticChange(ctx);
	}

	/**
	 * Synchronises the dynamic ratio grid with the stored records of the selected node's base
	 * member. Records of every status are loaded. Active records (status "0") are matched by id;
	 * deleted ones (status "1") are matched by generateKey. Template links are resolved in one
	 * batch before any write.
	 */
	private void saveDynamicStockRadio(InvRelationLogService logService) {
		Set<DynamicObject> needUpdateData = new HashSet<>(16);
		Set<DynamicObject> needNewSaveData = new HashSet<>(16);
		Set<Long> needDeleteData = new HashSet<>(16);
		DynamicObjectCollection doc =  queryDynamicStockRadio("-1");
		Map<String, List<DynamicObject>> groupBystatusMap = doc.stream().collect(Collectors.groupingBy(e ->e.getString("status")));
		// Active records indexed by id; a duplicate id keeps the first.
		Map<Long, DynamicObject> dyns = groupBystatusMap.get("0") != null ? groupBystatusMap.get("0").stream().collect(Collectors.toMap(e ->e.getLong("id"),e -> e,(v1, v2) -> v1)) : new HashMap<>(16);
		// Logically deleted records indexed by their natural key, so a re-entered pair can revive
		// its old record instead of creating a new one.
		Map<String, DynamicObject> deletedDyns = groupBystatusMap.get("1") != null ? groupBystatusMap.get("1").stream().collect(Collectors.toMap(e ->generateKey(e, false),e -> e,(v1, v2) -> v1)) : new HashMap<>(16);
		DynamicObjectCollection rows = getModel().getEntryEntity("entryentity100");
		Set<Long> rowIds = rows.stream().map(e ->e.getLong("stockradioid")).collect(Collectors.toSet());
		// Active records no longer on the grid are logged and later set to status "1".
		needDeleteData.addAll(dyns.keySet().stream().filter(id ->!rowIds.contains(id)).collect(Collectors.toSet()));
		needDeleteData.stream().map(dyns::get).forEach(logService::logDynamicDelete);

		List<Long> tempIds = new LinkedList<>();
		List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList<>();
		List<Long> tempNewIds = new LinkedList<>();
		List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions = new LinkedList<>();
		// seq is the zero-based grid position. It becomes seqnum, which refreshDynamicStockRadio
		// sorts by on reload.
		int seq = 0;
		for (DynamicObject row : rows) {
			DynamicObject dataOld = dyns.get(row.getLong("stockradioid"));
			if (dataOld != null) {
				needUpdateData.add(
						copyRowDataToDyn(row, dataOld, seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
				logService.logDynamicModify(row , dataOld ,row.getDynamicObject("changetype"));
			} else if (deletedDyns.get(generateKey(row, true)) != null) {
				needUpdateData.add(copyRowDataToDyn(row, deletedDyns.get(generateKey(row, true)), seq, tempIds,
						fillRowActions, tempNewIds, fillRowNewActions));
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			} else {
				DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
				// Any other row becomes a new record with a fresh global id.
				newDynObject.set("id",GlobalIdUtil.genGlobalLongId());
				needNewSaveData.add(copyRowDataToDyn(row, newDynObject, seq, tempIds, fillRowActions, tempNewIds,
						fillRowNewActions));
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			}
			seq++;
		}
		// Resolves all collected template ids at once and runs the queued row fill actions.
		InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions, tempNewIds, fillRowNewActions);
		// Logical deletes, inserts and updates run in one transaction. A failure logs a failed
		// save, marks the rollback and rethrows.
		try (TXHandle tx = TX.required(); ){
			try {
				//已有数据逻辑删除
				InvDynamicStockRatioHelper.updateDynStockRadioStatus(needDeleteData,"1");
				//新增动态股比数据
				InvDynamicStockRatioHelper.newAddSave(needNewSaveData);
				//更新已有数据
				InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
			} catch (Throwable e) {
				this.writeOperationLog(getOperationSave(), getOperationStstusFail());
				tx.markRollback();
				throw e;
			}
		}
	}
 
    private String getOperationSave() {
        return ResManager.loadKDString("保存", "InvRelationSearchPlugin_0", SYSTEM_TYPE);
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "InvRelationSearchPlugin_1", SYSTEM_TYPE);
    }

    private String getOperationVrecalculateEquity() {
        return ResManager.loadKDString("重算股权", "InvRelationSearchPlugin_3", SYSTEM_TYPE);
    }

    private static String getOperationCopy() {
        return ResManager.loadKDString("从其他期间复制", "InvRelationSearchPlugin_37", SYSTEM_TYPE);
    }

    @Override
    public void refreshList() {

    }

    /**
     * 重新加载配置和列表，并按当前选中组织的权限控制按钮
     */
    private void refreshPage() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            initConfig(model.getString("id"));
        }
        rebuildList();
        // rebuildList may change the focused node, so the node id is read only after it.
        String oldNodeId = this.getPageCache().get("nodeSelected");
        if (checkOrgMemberIsReadWrite(oldNodeId) && !checkOrgMemberIsOnlyRead(oldNodeId)) {
            this.setBtnVisible(true);
        } else {
            this.setBtnVisible(false);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * Prepares controls before the view is built. Dimension F7s get the LEAF type. shareholder1 to
     * 25 and shareholder100 are registered as custom controls so onGetControl can replace them. An
     * OrgF7Com is set up for every investee field.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        // Custom control keys are generated for grids 1 to STATIC_RELATION_TYPE_SUM; the dynamic
        // grid key is added separately.
        String[] shareholders = new String[STATIC_RELATION_TYPE_SUM];
        for (int i = 0; i < STATIC_RELATION_TYPE_SUM; i++) {
            shareholders[i] = "shareholder" + (i + 1);
        }
        this.getView().addCustomControls(shareholders);
        this.getView().addCustomControls("shareholder100");
        initSingleMemberF7(map);

        List<String> otherRltInvStedCompany = IntStream.rangeClosed(1, STATIC_RELATION_TYPE_SUM).mapToObj(i -> "investeecompany" + i).collect(
            Collectors.toList());
        otherRltInvStedCompany.add("investeecompany100");
        // registerListener uses this component, so initialize must run first.
        directOrgF7Com = new OrgF7Com(getView(), otherRltInvStedCompany);
    }

    /**
     * Created in initialize and given its filters in registerListener.
     */
    private OrgF7Com directOrgF7Com;

    /**
     * Sets up a new page, stopping at once when no model comes from the user's selection.
     * Parameters from an opening page override the dimensions; an orgId parameter is kept as
     * parentOrg for findCacheNode; a modelId parameter replaces the model used for scheme, config
     * and tree. The initial list is filtered on the base member of the org found.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        if (StringUtils.isEmpty(modelId)){
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        // Saved dimension selections are applied before initParentParam, so opening-page
        // parameters win.
        refreshBillByUserSelect(dimKeys,false);

        initParentParam();
        String orgid =(String) this.getFormCustomParam("orgId");
        if (orgid != null) {
            // Kept for findCacheNode, which consumes it during the tree build below.
            this.getPageCache().put(PARENT_ORG, orgid);
        }

        String pModelid =(String) this.getFormCustomParam("modelId");
        if (pModelid != null) {
            modelId = pModelid;
        }

        initCslschemeValue(modelId, false);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        if (!StringUtils.isEmpty(modelId)) {
            initConfig(modelId);
            refreshTree(modelId);

            if (orgid == null) {
                orgid = this.getPageCache().get("nodeSelected");
            }

            // Without any org the filter "1 != 1" matches nothing, leaving the grids empty.
            QFilter qf = new QFilter("1", "!=", 1);
            if (orgid != null) {
                qf = new QFilter("orgunit", "=", StringUtils.isNotEmpty(orgid) ? getEntityBaseMemberId(Long.parseLong(orgid)) : orgid);
            }
            qf.and("isdelete", "=", "0");
            refreshBillList(qf);
            setFilter();
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"copymergestruct"});
        }

        checkGradeOrgScheme();

        if (!StringUtil.isEmptyString(orgid)) {
            if (checkOrgMemberIsReadWrite(orgid) && !checkOrgMemberIsOnlyRead(orgid)) {
                this.setBtnVisible(true);
            } else {
                this.setBtnVisible(false);
            }
        }
        setDataChanged(false);
        this.getView().setVisible(ConfigServiceHelper.isHwApp(), new String[] {"bar_invrelation"});
        this.getView().setVisible(!ConfigServiceHelper.isHwApp(), new String[] {"set_invrelation"});
        // When the CMCSTE feature applies, the merge data source field is hidden.
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            this.getView().setVisible(false,"mergedatasource");
        }
    }

    /**
     * Copies model, scenario, year and period ids from the opening page's custom parameters into
     * the fields when present.
     */
    private void initParentParam() {
        String pModelid =(String) this.getFormCustomParam("modelId");
        String pSceneid =(String) this.getFormCustomParam("sceneId");
        String pYearid =(String) this.getFormCustomParam("yearId");
        String pPeriodid =(String) this.getFormCustomParam("periodId");
        if (pModelid != null) {
            this.getModel().setValue("model", pModelid);
        }
        if (pSceneid != null) {
            this.getModel().setValue("scenario", pSceneid);
        }
        if (pYearid != null) {
            this.getModel().setValue("year", pYearid);
        }
        if (pPeriodid != null) {
            this.getModel().setValue("period", pPeriodid);
        }
    }

    /**
     * Registers listeners: item clicks for advcontoolbarap0 to 25 and 100, F7 filters for the
     * dimension and structure fields, the investee F7 filters of directOrgF7Com, and data binding
     * of the dynamic grid so row editability can be re-applied.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("searchbefore", "searchnext");
        // 添加新工具栏按钮的点击监听
        List<String> toolbars = new ArrayList<>(32);
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            toolbars.add("advcontoolbarap" + i);
        }
        toolbars.add("advcontoolbarap0");
        toolbars.add("advcontoolbarap100");
        this.addItemClickListeners(toolbars.toArray(new String[0]));
        // 添加维度事件监听
        this.addBeforeF7SelectListeners("scenario", "year", "period", "cslscheme", "mergemethod", "mergeorg", "changetype");
        // The investee F7 filters restrict to the current model, permitted members,
        // non-exchange-rate members and independent orgs, per the OrgF7Com builder calls.
        directOrgF7Com.addModelFilter(MODEL).addPermFilter(MODEL).addExchangeRateFilter().addIndependentFilter().registerFilters();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(dynentryentity);
        // entryGridBindData of this plugin runs whenever entryentity100 binds data.
        entryGrid.addDataBindListener(this);
    }

    /**
     * 添加F7下拉事件监听
     */
    private void addBeforeF7SelectListeners(String... keys) {
        // Only keys that exist as controls on this form get the listener; a missing key is skipped
        // silently.
        Arrays.stream(keys).filter(p -> this.getView().getControl(p) != null)
                .forEach(p -> ((BasedataEdit) this.getView().getControl(p)).addBeforeF7SelectListener(this));
    }

    /**
     * Narrows F7 lists. Merge methods are leaf members of the model. Merge orgs are direct
     * children of the focused node not already used on another structure row. Change types come
     * from getChangeTypeFilter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals("mergemethod")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(new QFilter("model", "=", getModelId()));
            qFilterList.add(new QFilter("isleaf", "=", true));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }else if (key.equals("mergeorg")) {
            checkDim();
            final TreeView tree = (TreeView) getControl("tree_org");
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            // Without a focused node, or with one lacking a parent id, the selection is cancelled
            // with a tip.
            if (Objects.nonNull(focusNode) && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                Object nodeId = focusNode.get("id");
                Set<Long> selectedOrg = getSelectedOrg();
                // Children of the focused node in this model, excluding orgs already on other
                // rows.
                QFBuilder qfBuilder = new QFBuilder("parent", "=", ConvertUtil.convertObjToLong(nodeId))
                        .and("model", "=", getModelId())
                        .and("id", "not in", selectedOrg);
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", qfBuilder.toArray());
                Set<Long> ids = Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toSet());
                if (ids.isEmpty()) {
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("1", "=", 2).toList());
                } else {
                    beforeF7SelectEvent.setCustomQFilters(qfBuilder.and("id", "in", ids).toList());
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择合并节点。", "InvRelationSearchPlugin_59", SYSTEM_TYPE));
                beforeF7SelectEvent.setCancel(true);
            }
        }else if (key.equals("changetype")) {
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(getChangeTypeFilter());
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }

    /**
     * Returns a filter on ids of the model's enabled investment change types, keeping the first
     * record returned for each number.
     */
    private QFilter getChangeTypeFilter() {
        QFilter filter = new QFilter("enable", "=", "1").and("model", "=", getModelId());
        DynamicObjectCollection invChangeTypes = QueryServiceHelper.query("bcm_invchangetype",
                "id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.size());
        for(DynamicObject invChangeType : invChangeTypes){
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString(NUMBER), a -> invChangeType);
        }
        Set<Long> ids = invChangetypeSettingMap.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return new QFilter("id", "in", ids);
    }

    /**
     * Collects mergeorg ids from every structure row except the first selected row, the one being
     * edited, so that row's current value stays choosable in its own list.
     */
    private Set<Long> getSelectedOrg() {
        int[] selectRows = ((EntryGrid) getView().getControl("mergestruct")).getSelectRows();
        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        Set<Long> selectedOrg = new HashSet<>(entryColl.size());
        for (int i = 0; i < entryColl.size(); i++) {
            // selectRows[0] must exist; the F7 is opened from a selected row.
            if (i != selectRows[0]) {
                selectedOrg.add(entryColl.get(i).getLong("mergeorg.id"));
            }
        }
        return selectedOrg;
    }

    /**
     * Handles a tree click. Without read/write permission the node is still cached, but its grids
     * are emptied and edit buttons hidden. Otherwise its cslscheme is cached under
     * selectorg_cslscheme and focus loads it.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        if (!checkOrgMemberIsReadWrite(selectedNodeId)) {
            setBtnVisible(false);
            this.getPageCache().put("nodeSelected", selectedNodeId);
            // Filter "1 = 0" empties every grid for a node the user may not edit.
            refreshBillList(new QFilter("1", "=", 0));
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "InvRelationSearchPlugin_36", SYSTEM_TYPE));
            return;
        }
        DynamicObjectCollection org = QueryServiceHelper.query("bcm_entitymembertree", "cslscheme", new QFBuilder("id", "=", Long.valueOf(selectedNodeId)).toArray());
        if (!org.isEmpty()) {
            this.getPageCache().put("selectorg_cslscheme", org.get(0).getString("cslscheme"));
        }

        if (focus(selectedNodeId)) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", SYSTEM_TYPE), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("treeNodeClickTip", this));
        // focus returned false because of unsaved edits; confirmCallBack finishes or undoes the
        // switch.
        this.getPageCache().put("isModelChange", "1");
    }

    /**
     * Caches the node and loads it when that can be done now, returning true when handled. A blank
     * id only reloads the lists with an empty org.
     */
    private boolean focus(String selectedNodeId) {
        String oldNodeId = this.getPageCache().get("nodeSelected");
        this.getPageCache().put("nodeSelected", selectedNodeId);
        if (StringUtils.isBlank(selectedNodeId)) {
            refreshBillListByTabKey(selectedNodeId);
            return true;
        }
		// Read-only nodes hide edit buttons and are stored as the user's entity choice.
		if (checkOrgMemberIsOnlyRead(selectedNodeId)) {
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
			this.setBtnVisible(false);
		} else {
			this.setBtnVisible(true);
		}
        // With unsaved edits and a different node it returns false, and nodeSelected has already
        // changed; confirmCallBack restores it on decline.
        if ((!getDataChanged() && !this.getModel().getDataChanged()) || selectedNodeId.equals(oldNodeId) ) {
            gotoNode();
            return true;
        }
        return false;
    }

    /**
     * Shows or hides editing buttons and enables or disables the relation panels for all static
     * grids and the dynamic grid. The structure controls then follow the isMergeInfoStruct model
     * parameter.
     */
    private void setBtnVisible(boolean visible) {
        List<String> visibleAps = Lists.newArrayList("btn_save", "btn_recalculate", "btn_import1", "btn_export1", "btn_mergemethod", "btn_copydata", "addstruct", "delstruct");
        List<String> enableAps = Lists.newArrayList("advconap", "advconap0");
        for (int i = 1; i <= STATIC_RELATION_TYPE_SUM; i++) {
            visibleAps.add("moveon" + i);
            visibleAps.add("movedown" + i);
            visibleAps.add("addentry" + i);
            visibleAps.add("delentry" + i);
            visibleAps.add(BTN_LINK_TEMP + i);
            enableAps.add("advconap" + i);
        }
        visibleAps.addAll(Arrays.asList("moveon100", "movedown100", "addentry100", "delentry100", "btn_linktemp100"));
        enableAps.add("advconap100");

        this.getView().setVisible(visible, visibleAps.toArray(new String[0]));
        this.getView().setEnable(visible, enableAps.toArray(new String[0]));
        // The later setVisible call overrides the visible argument for addstruct and delstruct,
        // and decides whether mergeorg or mergeorgnumber is shown.
        boolean isOpenMergeInfoStruct = ConfigServiceHelper.getBoolParam(getModelId(), "isMergeInfoStruct");
        this.getView().setVisible(isOpenMergeInfoStruct, new String[]{"addstruct","delstruct","mergeorg"});
        this.getView().setVisible(!isOpenMergeInfoStruct, new String[]{"mergeorgnumber"});
    }

    /**
     * Replaces each shareholderN control with a tree-and-list member picker over bcm_icmembertree
     * for the current model. Only leaf members of the InternalCompany dimension other than ICNone
     * are offered.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("shareholder")) {
            long modelId = getModelId();
            // The suffix picks the grid: shareholder12 binds to entryentity12.
            String[] shareholders = key.split("shareholder");
            String index = shareholders[1];
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(ResManager.loadKDString("成员选择", "InvRelationSearchPlugin_7", SYSTEM_TYPE));
            bsEdit.setModelId(modelId);
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name(key);
            bsEdit.setKey(key);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setEntryKey("entryentity" + index);
            bsEdit.setDisplayProp("name");
            bsEdit.setFieldKey(key);
            bsEdit.setEditSearchProp(NUMBER);
            bsEdit.setQFilter(new QFilter(MODEL, "=", modelId));
            bsEdit.getQFilters().add(new QFilter("isleaf", "=", "1"));
            bsEdit.getQFilters().add(new QFilter(NUMBER, "!=", "ICNone"));
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
            bsEdit.getQFilters().add(new QFilter(DIMENSION, "=", dimensionId));

            Map<String, Object> number = new HashMap<>(16);
            bsEdit.setCustomData(number);
            e.setControl(bsEdit);
        }
    }

    /**
     * Refreshes the static relation panel captions and visibility for the model through
     * updateAdvConapControl.
     */
    protected void initConfig(String modelId) {
        InvRelationTypeHelper.consumeStaticRelationsType(LongUtil.toLong(modelId),
                (TripleConsumer) (number, name, isUse) -> updateAdvConapControl((String) number,
                        (ILocaleString) name, (Boolean) isUse));
    }

    /**
     * 设置股东和被投资公司F7的过滤条件
     */
    private void setFilter() {
        // Sets F7 filters for the shareholder and investee fields of grids 6 to 25. Shareholders
        // must be leaf members of the model. Investees must be leaf members or independent
        // non-leaf members, other than the Entity root.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            QFilter qf = new QFilter(MODEL, "=", getModelId());
            // 满足叶子节点或者独立组织
            QFilter isLeafQf = new QFilter("isleaf", "=", "1");
            // 独立核算的非叶子节点也要纳进来
            isLeafQf.or(new QFilter("isleaf", "!=", "1")
                    .and(new QFilter("isindependentorg", "=", "1")));
            qf.and(isLeafQf);
            // The root member with long number Entity is never offered as an investee.
            qf.and(new QFilter("longnumber", "!=", "Entity"));
            // 第六个往后的控件设置过滤条件
            for (int i = 6; i <= STATIC_RELATION_TYPE_SUM; i++) {
                BasedataEdit shareholderX = this.getControl("shareholder" + i);
                shareholderX.setQFilter(new QFilter("model", "=", modelId)
                        .and("isleaf", "=", true));
                BasedataEdit investedCompanyX = this.getControl("investeecompany" + i);
                investedCompanyX.setQFilter(qf);
            }
        }
    }

    /**
     * 定位节点
     */
    private void gotoNode() {
        // 保存选择组织
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        // Records the visit and loads the node. The visited id is moved to the end of selectorgs:
        // ["1","2","3"] after visiting "2" becomes ["1","3","2"]. findCacheNode and
        // confirmCallBack restore the last entry.
        this.getPageCache().put("nodeSelected", selectedNodeId);
        //记录选择组织
        List<String> selectnodes = new ArrayList<>(10);
        if (this.getPageCache().get("selectorgs") != null) {
            selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
        }
        if (!selectnodes.contains(selectedNodeId)) {
            selectnodes.add(selectedNodeId);
        } else {
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
        }
        this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
        // An empty id logs a failed view and clears the grids with an impossible filter.
        if (selectedNodeId.isEmpty()) {
            writeOperationLog(getOperationView(), getOperationStstusFail());
            this.refreshBillList(new QFilter("1", "=", "0"));
            return;
        }
        writeOperationLog(getOperationView(), getOperationStstusSuccess());
        this.refreshBillListByTabKey(selectedNodeId);
    }


    /**
     * Fills a bcm_dynamicstockratio object for saving from one grid row. It starts from a copy of
     * the stored or new record with its id kept, then sets dimensions, the selected node's base
     * member as merge, members and confirmed ratios, modifier and time, status "0", level 2 and
     * the row position.
     */
    private DynamicObject copyRowDataToDyn(DynamicObject row,DynamicObject oldDyn,int seq,
                                           List<Long> tempIds,
                                           List<Consumer<Map<Object,DynamicObject>>> fillRowActions,
                                           List<Long> tempNewIds,
                                           List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>> fillRowNewActions) {
        DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
        // Copying first keeps stored fields that the grid does not carry, such as openscale and
        // changescale.
        DynamicObjectUtils.copy(oldDyn, newDynObject);
        newDynObject.set("id", oldDyn.getLong("id"));
        String selectedNodeId = getPageCache().get("nodeSelected");

        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        // merge holds the base member id, the same id queryDynamicStockRadio loads by.
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);

        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        Date now = TimeServiceHelper.now();

        newDynObject.set("model", model.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("year", year.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("period", period.getLong("id"));

        newDynObject.set("merge", selectedOrgId);
        newDynObject.set("shareholder", row.getLong("shareholder100.id"));
        newDynObject.set("investeecompany", row.getLong("investeecompany100.id"));
        newDynObject.set("invchangetype", row.getLong("changetype.id"));

        BigDecimal confirmopenscale = row.getBigDecimal("confirmopenscale");
        BigDecimal confirmchangescale = row.getBigDecimal("confirmchangescale");
        BigDecimal confirmsharescale = row.getBigDecimal("confirmsharescale");

        newDynObject.set("confirmopenscale", confirmopenscale);
        newDynObject.set("confirmsharescale", confirmsharescale);
        newDynObject.set("confirmchangescale", confirmchangescale);
        newDynObject.set("modifierid", userId);
        newDynObject.set("modifytime", now);
        newDynObject.set("status","0");
        newDynObject.set("level",2);
        newDynObject.set("seqnum",seq);
        // 如果确认快照的值和快照已取的值不一致,说明突变了,需要清除合理性说明
        if(oldDyn.getBigDecimal("openscale").compareTo(confirmopenscale)!=0||
                oldDyn.getBigDecimal("changescale").compareTo(confirmchangescale)!=0){
            // Example: a stored opening 20 against a confirmed opening 25 differs, so the share
            // case link is cleared.
            newDynObject.set("sharecase",null);
        }
        DynamicObjectCollection oldTemp = newDynObject.getDynamicObjectCollection("invelimtemplate");
        // Template collections are cleared, and their refill is queued in tempIds and
        // fillRowActions for one batch lookup by the caller.
        oldTemp.clear();
        DynamicObjectCollection effectTemp = newDynObject.getDynamicObjectCollection("effecttemp");
        effectTemp.clear();
        String tmpConfig  =row.getString("linktempid100");
        InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
        String tmpNewConfig  =row.getString("linktempnewid100");
        InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds, fillRowNewActions);
        return newDynObject;
    }

    /**
     * Natural key of a dynamic ratio: shareholder, investee and change type numbers joined by "&",
     * such as "A&B&CT1". Grid rows and stored records use different field names, chosen by
     * isRowData.
     */
    private String generateKey(DynamicObject e, boolean isRowData) {
        if(isRowData){
            return String.join("&", e.getString("shareholder100.number"),
                    e.getString("investeecompany100.number"),
                    e.getString("changetype.number"));
        }else{
            return String.join("&", e.getString("shareholder.number"),
                    e.getString("investeecompany.number"),
                    e.getString("invchangetype.number"));
        }
    }


    /**
     * 校验动态股比的规则。
     *
     * @return errorMsg 全部校验提示信息
     */
    private List<String> validateDynamicStockRadio(){
        // Validates the dynamic ratio grid. A missing node, dimensions or F7 selection skips
        // validation and returns no messages.
        String selectedNodeId = getPageCache().get("nodeSelected");
        if(StringUtil.isEmptyString(selectedNodeId)||!checkValue()){
            return Collections.emptyList();
        }

        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        String message = checkF7(selectedOrgId);
        if(message != null){
            return Collections.emptyList();
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
        long modelId = getModelId();
        String msgHead = ResManager.loadKDString("动态股比第%1$s条数据 ", "InvRelationSearchPlugin_5", "fi-bcm-formplugin");

        return validateBeforeSave(selectedOrgId, rows, modelId, msgHead);
    }

    /**
     * Returns null when model, year, scenario, period and a non-zero org id are present, and a
     * localised message otherwise.
     */
    private String checkF7(Long selectedOrgId){
        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if(model != null && year != null && scenario != null && period != null && selectedOrgId != 0L){
            return null;
        }
        return ResManager.loadKDString("请正确选择体系情景财年期间合并节点。", "InvRelationSearchPlugin_9", "fi-bcm-formplugin");
    }

    /**
     * Runs the validation rules on each row and prefixes every message with msgHead formatted with
     * the 1-based row number. Failing row indexes are selected in the grid.
     */
    private List<String> validateBeforeSave(Long selectedOrgId, Collection<DynamicObject> rows, long modelId, String msgHead){
        AtomicInteger atomicInteger = new AtomicInteger(0);
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101", "fi-bcm-formplugin");
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102", "fi-bcm-formplugin");
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                .add(() -> validator.notNull("shareholder100", shareholderPropName))
                .add(() -> validator.notNull("investeecompany100", investedCompanyPropName))
                .add(() -> validator.notNull("changetype", ResManager.loadKDString("变动类型", "InvRelationSearchPlugin_103", "fi-bcm-formplugin")))
                .add(() -> validator.notNull("confirmopenscale", ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104", "fi-bcm-formplugin")))
                .add(() -> validator.notNull("confirmsharescale", ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105", "fi-bcm-formplugin")))
                .add(() -> validator.notNull("confirmchangescale", ResManager.loadKDString("确认变动持股比例", "InvRelationSearchPlugin_106", "fi-bcm-formplugin")))

                .add(() -> validator.ratioBetween0To100("confirmopenscale", ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104", "fi-bcm-formplugin")))
                .add(() -> validator.ratioBetween0To100("confirmsharescale", ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105", "fi-bcm-formplugin")))

                .add(() -> validator.independentOrg("shareholder100.number", shareholderPropName))
                .add(() -> validator.independentOrg("investeecompany100.number", investedCompanyPropName))
                .add(() -> validator.notEquals("shareholder100.number", "investeecompany100.number"))
                .add(() -> validator.uniqueComboByKey("changetype.number", new String[]{"shareholder100.number", "investeecompany100.number"}));
        List<Integer> errorRows = new ArrayList<>(16);
        // 计数器记录当前行号，出错行同时记入待勾选的行
        List<String> collect = rows.stream().map(validate::doValidate).filter(list -> {
            // The counter works because the stream is sequential: filter counts a row before
            // flatMap of the same row reads it. Example: row 1 passes and row 2 fails, so the
            // counter is 2, the head shows 2 and index 1 is selected.
            atomicInteger.getAndIncrement();
            return !list.isEmpty();
        }).flatMap(list -> {
            int i = atomicInteger.get();
            errorRows.add(i - 1);
            String head = Optional.ofNullable(msgHead).map(h -> {
                if(h.contains("%1$s")){
                    return String.format(h, i);
                }
                return h;
            }).orElse("");
            return list.parallelStream().map(msg -> head + msg);
        }).collect(Collectors.toList());
        selectRows("entryentity100", errorRows);
        return collect;
    }

    /**
     * Validates static grids 1 to 25 with getInvValidateHelper, naming each message by relation
     * type and row and selecting failing rows. The direct-holding sum check joins the result only
     * when other messages exist. Alone it is shown as a tip, the returned list stays empty, and
     * the save continues.
     */
    private List<String> validateStaticStockRadio(){
        List<String> rs = new ArrayList<>(16);
        long modelId = getModelId();
        String selectedNodeId = getPageCache().get("nodeSelected");
        if(StringUtil.isEmptyString(selectedNodeId)||!checkValue()){
            return Collections.emptyList();
        }

        Map<String, String> number2NameMap = new HashMap<>(16);
        List<String> checkDirectRs = new ArrayList<>(16);
        InvRelationTypeHelper.consumeStaticRelationsType(modelId,
                (TripleConsumer) (number, name, isUse) -> putNumberNameForStatic(number2NameMap,
                        (String) number, (ILocaleString) name, (Boolean) isUse));
        for (int i = 0; i < 25; i++) {
            InvValidateHelper<DynamicObject> validate = getInvValidateHelper(i);
            int type = i + 1;
            String entity = "entryentity" + type;
            // The type name comes from the configured relation types, keyed by the grid number as
            // a string.
            String relationType = number2NameMap.get(String.valueOf(type));
            String msgHead = ResManager.loadKDString("%1$s第%2$s条数据 ", "InvRelationSearchPlugin_107", "fi-bcm-formplugin");
            AtomicInteger atomicInteger = new AtomicInteger(0);
            DynamicObjectCollection rows = getModel().getEntryEntity(entity);
            List<Integer> errorRows = new ArrayList<>(16);
            rs.addAll(rows.stream().map(validate::doValidate).filter(list -> {
                atomicInteger.incrementAndGet();
                return !list.isEmpty();
            }).flatMap(list -> {
                String head = Optional.ofNullable(msgHead).map(h -> {
                    int rowNumber = atomicInteger.get();
                    errorRows.add(rowNumber - 1);
                    return String.format(h, relationType, rowNumber);
                }).orElse("");
                return list.parallelStream().map(msg -> head + msg);
            }).collect(Collectors.toList()));
            selectRows(entity, errorRows);
            if(InvRelaTypeEnum.DirectRelaType.getType().equals(String.valueOf(type))){
                checkDirectRs = checkDirectRelas(rows, String.valueOf(type));
            }
        }
        // A tip is shown only when the direct sum check is the sole finding.
        if(!checkDirectRs.isEmpty() && rs.isEmpty()){
            getView().showTipNotification(String.join("\n", checkDirectRs));
        }else{
            rs.addAll(checkDirectRs);
        }
        return rs;
    }

    private void selectRows(String entity, List<Integer> errorRows){
        // 先清除已勾选的行，再勾选校验出错的行
        EntryGrid entryGrid = this.getView().getControl(entity);
        // -1 clears the current selection before the failing rows are selected.
        entryGrid.selectRows(-1);
        if(!errorRows.isEmpty()){
            int[] rowNumbers = new int[errorRows.size()];
            for (int j = 0; j < errorRows.size(); j++) {
                rowNumbers[j] = errorRows.get(j);
            }
            // The last failing row receives focus.
            entryGrid.selectRows(rowNumbers, (rowNumbers[rowNumbers.length -1]));
        }
    }

    /**
     * Rules for static grid i + 1, where i is zero-based. Both members must be present and not
     * deleted in the source relation and be independent orgs, each shareholder and investee pair
     * may occur once, and a ratio sum is checked.
     */
    private InvValidateHelper<DynamicObject> getInvValidateHelper(int i) {
        int type = i + 1; //建立关系的序号
        String relaType = String.valueOf(type); // 组合需要的参数

        String shareholder = "shareholder" + type;
        String investedCompany = "investeecompany" + type;
        String shareholderNumber = "shareholder" + type + ".number";
        String investedCompanyNumber = "investeecompany" + type + ".number";

        String minConfirmScale = "minconfirmscale" + type;
        String rowPkKey = "invrelation" + type + "_id"; //关系表行标识

        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(getModelId());
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101", "fi-bcm-formplugin");
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102", "fi-bcm-formplugin");
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, shareholder, "shareholder", shareholderPropName))
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, investedCompany, "investeecompany" , investedCompanyPropName))

                .add(() -> validator.independentOrg(shareholderNumber, shareholderPropName))
                .add(() -> validator.independentOrg(investedCompanyNumber, investedCompanyPropName))

                .add(() -> validator.uniqueCombo(relaType, new String[]{shareholderNumber, investedCompanyNumber})); //单层下的A单位对B单位的投资只能有一条记录
        //前三种关系的校验需要“确认”字段
        if(i<3){
            // Grids 1 to 3 check confirmscale and minconfirmscale together. The others check
            // minconfirmscale alone; grid 7, for example, checks minconfirmscale7.
            String confirmScale = "confirmscale" + type;
            return validate.add(() -> validator.stockRadioSumLessThen100(  ResManager.loadKDString("确认持股比例+少数持股比例", "InvRelationSearchPlugin_108", "fi-bcm-formplugin"), new String[]{confirmScale, minConfirmScale, }));
        }else{
            return validate.add(() -> validator.stockRadioSumLessThen100(  ResManager.loadKDString("持股比例", "InvRelationSearchPlugin_109", "fi-bcm-formplugin"), new String[]{minConfirmScale}));

        }
    }

    /**
     * One message becomes a tip; several are shown together in one dialog.
     */
    private void showValidateMsg(IFormView view, List<String> result){
        if(result.isEmpty()){
            return;
        }
        if(result.size()==1){
            view.showTipNotification(result.get(0));
        }else{
            view.showConfirm(ResManager.loadKDString("校验不通过！", "InvRelationSearchPlugin_110", "fi-bcm-formplugin"),
                    String.join("\n",result), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }

    /**
     * Returns true when saving must stop.
     */
    private boolean validateMergeStruct(){
        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        // 检查组织编码NULL
        long numberBlankCount = entryColl.stream().map(en -> en.get("mergeorgnumber")).filter(StringUtils::isBlank).count();
        // Blank org numbers are reported first, which also keeps null keys out of the groupingBy
        // below, since groupingBy rejects them.
        if(numberBlankCount>0L){
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("合并架构信息设置组织编码不能为空，%1$s条数据存在编码为空。", "MergeDataSetListPlugin_12", "fi-bcm-formplugin"),
                            numberBlankCount));
            return Boolean.TRUE;
        }
        // 检查组织编码唯一
        Map<String, Long> number2Count = entryColl.stream().collect(Collectors.groupingBy(en-> en.getString("mergeorgnumber"), Collectors.counting()));
        // Numbers occurring more than once are listed; A, B, A reports A.
        Set<String> repNumbers = number2Count.entrySet().stream().filter(en-> en.getValue()>1L).map(Map.Entry::getKey).collect(Collectors.toSet());
        if(!repNumbers.isEmpty()){
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("合并架构信息设置组织编码不能重复，%1$s存在重复。", "MergeDataSetListPlugin_13", "fi-bcm-formplugin"),
                            String.join(",", repNumbers)));
            return Boolean.TRUE;
        }
        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        // Unless isStructNotCheckSubmitStatus is on, a changed structure on a submitted merge node
        // is refused.
        boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(getModelId(), "isStructNotCheckSubmitStatus");

        if(!checkValue()||StringUtil.isEmptyString(selectedNodeId)||structNotCheckSubmitStatus){
            return Boolean.FALSE;
        }

        Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
        if(booleanListPair.p1 && this.checkMergeNodeStatus()){
            this.getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并架构信息。", "InvRelationSearchPlugin_117", "fi-bcm-formplugin"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Builds bcm_mergestructinfo objects from the structure grid, with the selected node's number
     * as parent number, and asks InvestServiceHelper whether they differ from the stored ones. The
     * objects are returned as well, and saveMergeStructInfo saves them.
     */
    private Pair<Boolean, List<DynamicObject>> isMergeStructChanged(String selectedNodeId) {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        long scenarioId = scenario.getLong("id");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        long fyId = year.getLong("id");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        long periodId = period.getLong("id");
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        long modelId = model.getLong("id");

        Long orgId  = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
        String parentNumber = selectedNode.getNumber();

        List<DynamicObject> list = new ArrayList<>(10);
        Date now = new Date();
        Long modifier = UserUtils.getUserId();
        // 设置更新后数据
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("mergestruct");
        for (DynamicObject en : entryColl) {
            DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
            msi.set("orgnumber", en.get("mergeorgnumber"));
            // Every row's parent number is the selected node's number, so the comparison covers
            // only that node's direct structure.
            msi.set("orgpnumber", parentNumber);
            msi.set("ismerge", en.get("ismerge"));
            msi.set("mergemethod", en.get("mergemethod"));
            msi.set("userdefined1", en.get("userdefined1"));
            msi.set("userdefined2", en.get("userdefined2"));
            msi.set("userdefined3", en.get("userdefined3"));

            msi.set("modifier", modifier);
            msi.set("modifytime", now);

            msi.set("model", model);
            msi.set("scenario", scenario);
            msi.set("year", year);
            msi.set("period", period);
            list.add(msi);
        }

        return Pair.onePair(InvestServiceHelper.checkMergeStructChanged(modelId, scenarioId, fyId, periodId, orgId, list), list);
    }


	/**
	 * 校验节点数据
	 */

	private boolean validatorMergeData() {
		// The node's submit status is checked only when a merge data source edit is pending.
		Object object = getPageCache().get("changedOrgMerge");
		if (null == object) {
			return Boolean.FALSE;
		}
		return checkMergeNodeStatus();
	}

	/**
	 * Reads the org from the single mergeentry row and returns whether the flow of its McStatus
	 * for the current dimensions is submitted. Returns false when a dimension or the model id is
	 * missing.
	 */
	private boolean checkMergeNodeStatus() {
		String modelId = getPageCache().get("KEY_MODEL_ID");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		if (scenario == null || year == null || period == null || modelId == null)
			return Boolean.FALSE;
		DynamicObject mergeEntryData = getModel().getEntryRowEntity("mergeentry", 0);
		String orgid = mergeEntryData.getString("orgid");
		McStatus mcStatus = McStatus.getMcStatus(LongUtil.toLong(modelId), LongUtil.toLong(orgid),
				scenario.getPkValue(), year.getPkValue(), period.getPkValue());

		return mcStatus.getFlow().isSubmit();
	}

	/**
	 * 删除列表
	 */
	private void openDeleteStockRadioList() {

		// Opens, in a modal window, the list of logically deleted dynamic ratios (status "1",
		// level 2) for the selected node and dimensions.
		String selectedNodeId = getPageCache().get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
			return;
		}
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);

		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		if (model == null || year == null || scenario == null || period == null) {
			return;
		}

		// 过滤条件
		QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
		qFilter.and(new QFilter("year", "=", year.getLong("id")));
		qFilter.and(new QFilter("scenario", "=", scenario.getLong("id")));
		qFilter.and(new QFilter("period", "=", period.getLong("id")));
		qFilter.and(new QFilter("merge", "=", selectedOrgId));// 单位
		qFilter.and(new QFilter("level", "=", 2));
		qFilter.and(new QFilter("status", "=", "1"));// 已删除


		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invdyratiodellist");
		showParameter.getListFilterParameter().setFilter(qFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * Opens the deleted static relations of one type. The item key suffix is the type, so
	 * showdelete7 gives 7. Rows are filtered by org number, current dimensions and isdelete "1".
	 */
	private void openDeleteList(String itemKey) {
		String invrelationType = itemKey.replace("showdelete", "");
		String orgId = getPageCache().get("nodeSelected");
		if (StringUtils.isEmpty(orgId)) {
			return;
		}
		IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(
				MemberReader.findModelNumberById(Long.valueOf(getModelId())), Long.valueOf(Long.parseLong(orgId)));

		if (orgTree.equals(IDNumberTreeNode.NotFoundTreeNode)) {
			return;
		}
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_invrelationdellist");
		QFilter dimQFilter = getDimFilter(false);
		dimQFilter.and("orgunit.number", "=", orgTree.getNumber());
		dimQFilter.and("invrelatype", "=", invrelationType);
		dimQFilter.and("isdelete", "=", "1");
		showParameter.getListFilterParameter().setFilter(dimQFilter);
		showParameter.setCaption(ResManager.loadKDString("已删除列表", "InvRelationSearchPlugin_41", "fi-bcm-formplugin"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 数据导出
	 */
	private void exportNodeData(String exportType) {

		// Exports merge data source settings. The selected node is added first. Type "2" adds its
		// non-leaf descendants that the user may read and write, and the merge structure filter of
		// the period is then applied to the whole list, selected node included.
		String selectedNodeId = getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
			getView().showTipNotification(
					ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin"));
			return;
		}

		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
		String parentNumber = parent.getString("number");
		String parentLongNumber = parent.getString("longnumber");

		Set<String> orgNumbers = new HashSet<>(); // 导出的组织编码
		List<DynamicObject> allorgs = new ArrayList<>(); // 导出的组织

		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");

		// 父节点也需要导出。
		orgNumbers.add(parentNumber);
		allorgs.add(parent);

		if ("2".equals(exportType)) {// 包含子节点
			QFBuilder unitOrgQf = new QFBuilder("model", "=", getModelId());
			unitOrgQf.add("isleaf", "=", false);
			// Descendants are found by long number prefix followed by "!".
			unitOrgQf.add("longnumber", "like", parentLongNumber + "!%");

			Collection<DynamicObject> unitOrgs = BusinessDataServiceHelper
					.loadFromCache("bcm_entitymembertree", "id,number", unitOrgQf.toArray()).values();

			allorgs.addAll(unitOrgs.stream()
					.filter(org -> checkOrgMemberIsReadWrite(String.valueOf(org.get("id"))))
					.collect(Collectors.toList()));
			// 按合并结构过滤组织
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			FilterOrgStructParam param = new FilterOrgStructParam(model.getLong("id"), scenario.getLong("id"), yearNum,
					period.getLong("id"));
			// filterOrgsByMergeStruct works on allorgs, and the numbers are read from it
			// afterwards.
			EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
			Set<String> numbers = allorgs.stream().map(dy -> (String) dy.get("number")).collect(Collectors.toSet());
			orgNumbers.addAll(numbers);
		}

		Set<Long> orgIds = InvestServiceHelper.selectStorageIds(orgNumbers, getModelId());
		String mergedatasource = "1";
		DynamicObject[] mergeobj;
		QFBuilder qf = new QFBuilder("org", "in", orgIds);
		qf.add("model", "=", model.getPkValue());
		qf.and("scenario", "=", scenario.getPkValue());
		qf.and("year", "=", year.getPkValue());
		qf.and("period", "=", period.getPkValue());
		mergeobj = BusinessDataServiceHelper.load("bcm_mergesetentity",
				"org, mergedatasource, modifier, modifytime", qf.toArray());
		Map<String, DynamicObject> mcMap = Arrays.stream(mergeobj)
				.collect(Collectors.toMap(m -> (String) m.getDynamicObject("org").get("number"), t -> t, (t, o) -> t));

		DynamicObject[] resultDy = new DynamicObject[allorgs.size()];
		AtomicInteger index = new AtomicInteger();
		allorgs.forEach(org -> {
			String number = (String) org.get("number");
			DynamicObject dynamicObject = BusinessDataServiceHelper
					.newDynamicObject("bcm_mergesetentity");
			dynamicObject.set("model", model);
			dynamicObject.set("scenario", scenario);
			dynamicObject.set("year", year);
			dynamicObject.set("period", period);
			dynamicObject.set("org", org);
			// Each org gets its stored mergedatasource, matched by org number, or "1" when nothing
			// is stored.
			if (mcMap.containsKey(number)) {
				dynamicObject.set("mergedatasource",
						mcMap.get(number).getString("mergedatasource"));
			} else {
				dynamicObject.set("mergedatasource", mergedatasource);
			}
			resultDy[index.get()] = dynamicObject;
			index.getAndIncrement();
		});
		exportAndLog(resultDy, "bcm_mergesetentity");
	}

	/**
	 * 导出合并结构
	 *
	 * @param allChild 包含子节点
	 */
	private void exportStructData(boolean allChild) {
		// Exports the merge structure of the selected node, with all descendants when allChild is
		// true. Rows are indented by two spaces per level below the parent, and a row is kept only
		// when its parent was kept, so a skipped org drops its whole subtree.
		Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));

		HookFunction hookFunction = new HookFunction(
				() -> getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！",
						"InvRelationSearchPlugin_15", "fi-bcm-formplugin")),
				() -> getView().showTipNotification(ResManager.loadKDString("没有查询到组织子级数据！",
						"InvRelationSearchPlugin_16", "fi-bcm-formplugin")),

				(qf, parent) -> {
					qf.add("parent", "=", parent.getLong("id"));// 父节点
					if (allChild) {
						QFBuilder allQf = new QFBuilder("longnumber", "like",
								parent.getString("longnumber") + "!%");
						allQf.and("model", "=", modelId);
						qf.or(allQf);// 包含子节点
					}
				},
				(parentNumber, orgList) -> {
					// Saved settings are read for the parent and, with allChild, for every loaded
					// org as parent.
					QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
					if (allChild) {
						sqf.or("orgpnumber", "in", orgList); // 包含子节点
					}
					return sqf;
				});

		Pair<Collection<DynamicObject>, Set<String>> results = buildMergeStructInfoDys(hookFunction, param -> {
			List<DynamicObject> allOrgs = param.getAllOrgs();
			DynamicObject parent = param.getParent();
			// 用于通过判断父级是否保存数据
			allOrgs.add(0, parent);
			int sz = allOrgs.size();
			List<DynamicObject> resultList = new ArrayList<>(sz);
			int plevel = parent.getInt("level");
			DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo")
					.getDynamicObjectType();
			Set<Long> parentIdSet = new HashSet<>(16);
			for (int i = 0; i < sz; i++) {
				DynamicObject orgDy = allOrgs.get(i);
				String oNumber = orgDy.getString("number");
				String oPNumber = orgDy.getString("parent.number");
				String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
				int level = orgDy.getInt("level");
				String key = oPNumber + "|" + oNumber;
				// Rows without saved settings are skipped when their change type is missing or
				// equals the cross-year disposal text.
				boolean hadSave = param.getMcMap().containsKey(key);
				String yearNum = param.getYear().getString("number");
				Date firstDate = param.getFirstDate();
				Date lastDate = param.getLastDate();
				OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);
				// 单位上级是父的可处理数据
				long pId = orgDy.getLong("parent.id");
				if (!hadSave && (orgToStruct.getOrgBizChangeType() == null
						|| orgToStruct.getOrgBizChangeType().equals("处置且已跨财年"))) {
					continue;
				}
				if (!parentIdSet.isEmpty() && !parentIdSet.contains(pId)) {
					continue;
				}
				// The first kept row seeds the set; every later row needs its parent id already in
				// it.
				parentIdSet.add(orgDy.getLong("id"));
				DynamicObject rowObj = new DynamicObject(entityType);
				if (hadSave) {
					DynamicObject msi = param.getMcMap().get(key);
					rowObj.set("ismerge", msi.get("ismerge"));
					rowObj.set("mergemethod", msi.get("mergemethod"));
					rowObj.set("userdefined1", msi.get("userdefined1"));// 自定义指标1
					rowObj.set("userdefined2", msi.get("userdefined2"));// 自定义指标2
					rowObj.set("userdefined3", msi.get("userdefined3"));// 自定义指标3
				}
				String oName = orgToStruct.getMergeOrgName(); // 组织名称

				StringBuilder pre = new StringBuilder();
				// Example: parent level 2 and org level 4 give four spaces. "    C001" is written
				// as the number; the number is then cut off and the name appended, giving "
				// Name".
				for (int j = 0; j < level - plevel; j++) {
					pre.append("  ");
				}
				rowObj.set("orgnumber", pre.append(oNumber).toString());
				pre.delete(pre.length() - oNumber.length(), pre.length());
				rowObj.set("orgname", pre.append(oName).toString());
				rowObj.set("orgpnumber", oPNumber);
				rowObj.set("model", param.getModel());
				rowObj.set("scenario", param.getScenario());
				rowObj.set("year", param.getYear());
				rowObj.set("period", param.getPeriod());
				resultList.add(rowObj);
			}
			return resultList;
		});
		// Nothing is exported when no row survives.
		if (results.p1.isEmpty()) {
			return;
		}
		exportAndLog(results.p1.toArray(new DynamicObject[0]), "bcm_mergestructinfo");
	}

	/**
	 * 构建 bcm_mergestructinfo
	 */
	private Pair<Collection<DynamicObject>, Set<String>> buildMergeStructInfoDys(
			HookFunction hookFunction, Function<BuildResultCtx, Collection<DynamicObject>> renderDataCompute) {
		// Collects the data shared by the structure grid and the export, then lets
		// renderDataCompute turn it into rows. It loads non-exchange-rate members of the chosen
		// consolidation scheme whose status is not "A", narrowed by the hook's filter. It also
		// loads saved settings for the parent and, per the hook, for descendants. Returns the rows
		// and the numbers of expired orgs that still had settings.
		String selectedNodeId = getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
			hookFunction.getCheckErrorTipFun().run();
			return Pair.onePair(Collections.emptyList(), Collections.emptySet());
		}
		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) dataModel.getValue("model");
		DynamicObject year = (DynamicObject) dataModel.getValue("year");
		DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
		DynamicObject period = (DynamicObject) dataModel.getValue("period");
		long periodId = period.getLong("id");
		String modelId = getPageCache().get("KEY_MODEL_ID");

		String yearNum = year.getString("number");
		// 取期间的起止日期
		DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
		DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
		Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
		Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
		// Without the period's first and last day nothing can be classified, and empty results are
		// returned.
		if (firstDate == null || lastDate == null) {
			return Pair.onePair(Collections.emptyList(), Collections.emptySet());
		}

		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");

		String selectStr = "id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate, currencychangerds.currencyrds,"
				+ " currencychangerds.currencyeffdate, currencychangerds.currencyexpdate,longnumber,level,parent";
		QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
		if (getModel().getValue("cslscheme") != null) {
			qf.add("cslscheme", "=", ((DynamicObject) dataModel.getValue("cslscheme")).getLong("id"));
		}
		qf.add("status", "!=", "A");
		// The hook adds the parent filter, and for the export also the descendant filter.
		hookFunction.getAllChildFun().accept(qf, parent);

		DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(),
				"longnumber,level");
		// Members are ordered by long number and level; the export's indentation and parentIdSet
		// rely on parents coming first.
		if (orgs.length == 0) {
			hookFunction.getNullOrgTipFun().run();
			return Pair.onePair(Collections.emptyList(), Collections.emptySet());
		}
		List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
		List<String> orgnumbers = allorgs.stream().map(o -> o.getString("number")).collect(Collectors.toList());

		Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(
				model.getString("number"), orgnumbers, year.getString("number"), period.getString("number"),
				scenario.getLong("id"));

		String parentNumber = parent.getString("number");
		List<String> orgnumblst = Arrays.stream(orgs).map(t -> t.getString("number")).collect(Collectors.toList());
		String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1,"
				+ " userdefined2, userdefined3";
		QFilter dqf = getDimFilter(false);
		QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
		// The grid hook returns null here, so only the parent's direct settings are read.
		QFilter orQf = hookFunction.getIncludeChildStructInfoFun().apply(parentNumber, orgnumblst);
		if (Objects.nonNull(orQf)) {
			sqf.or(orQf); // 包含子节点
		}
		sqf.and(dqf);
		// Settings are indexed in mcMap by "parentNumber|orgNumber"; the orgSettings set below
		// uses "_" for the same pair.
		DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo", selectField, sqf.toArray());
		Map<String, DynamicObject> mcMap = Arrays.stream(msis).collect(Collectors
				.toMap(m -> m.getString("orgpnumber") + "|" + m.getString("orgnumber"), t -> t, (t, o) -> t));

		// 已有合并结构设置的组织
		Set<String> orgSettings = Arrays.stream(msis)
				.map(m -> m.getString("orgpnumber") + "_" + m.getString("orgnumber"))
				.collect(Collectors.toSet());
		// Orgs that already have saved settings, matched on parent and own number.
		Set<DynamicObject> orgDySettings = allorgs.stream()
				.filter(dy -> orgSettings.contains(dy.getString("parent.number") + "_" + dy.getString("number")))
				.collect(Collectors.toSet());

		FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), scenario.getLong("id"), yearNum,
				periodId);
		param.setCheckStructInfo(false);
		// filterOrgsByMergeStruct is given allorgs, and the list is read again afterwards as the
		// version-filtered set.
		EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
		List<String> versionedLongNumbers = allorgs.stream().map(dy -> dy.getString("longnumber"))
				.collect(Collectors.toList());
		// 本期失效的多版本单位
		Set<String> outTimeOrgNumbers = new HashSet<>(16);
		// Expired orgs with saved settings are added back so their settings stay visible. Sorting
		// by level after longnumber relies on sort stability: level order, with longnumber order
		// inside each level.
		List<DynamicObject> outTimeOrgs = orgDySettings.stream()
				.filter(dy -> !versionedLongNumbers.contains(dy.getString("longnumber")))
				.peek(dy -> outTimeOrgNumbers.add(dy.getString("number")))
				.sorted(Comparator.comparing(dy -> dy.getString("longnumber"))) // 编码排序
				.sorted(Comparator.comparing(dy -> dy.getString("level"))).collect(Collectors.toList()); // 层级排序
		allorgs.addAll(outTimeOrgs);

		// 排除当前查询组织无权限组织
		Set<Long> parentOrgIds = allorgs.stream().map(orgDy -> orgDy.getLong("parent.id"))
				.collect(Collectors.toSet());
		Set<Long> noPermOrgNodes = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId))
				.matchNoPermMembers(MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity"),
						"bcm_entitymembertree", parentOrgIds);
		// Orgs whose parent is not permitted are removed.
		allorgs.removeIf(orgDy -> noPermOrgNodes.contains(orgDy.getLong("parent.id")));

		BuildResultCtx buildResultCtx = new BuildResultCtx();
		buildResultCtx.setModel(model).setYear(year).setScenario(scenario).setPeriod(period).setFirstDate(firstDate)
				.setLastDate(lastDate).setParent(parent).setAllOrgs(allorgs).setOrgNameByFYAndPeriod(orgNameByFYAndPeriod)
				.setMcMap(mcMap);
		Collection<DynamicObject> results = renderDataCompute.apply(buildResultCtx);
		return Pair.onePair(results, outTimeOrgNumbers);
	}

	/**
	 * Exports the objects and sends a download action with the returned URL. A success log is
	 * written only when a URL came back; an exception shows a tip and logs a failure.
	 */
	private void exportAndLog(DynamicObject[] results, String entityName) {
		try {
			String routeAppId = getView().getFormShowParameter().getServiceAppId();
			// The service app of this form is passed so the export runs against the same
			// application route.
			String url = ExportUtil.export(results, routeAppId, entityName);
			if (StringUtils.isNotEmpty(url)) {
				// 给前端增加下载标识，action名称为：download
				getClientViewProxy().addAction("download", url);
				writeOperationLog(getOperationExport(), getOperationStstusSuccess());
			}
		} catch (Exception e) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("业务规则导出失败，错误信息：%s。", "InvRelationSearchPlugin_17",
							"fi-bcm-formplugin"),
					e.getMessage()));
			writeOperationLog(getOperationExport(), getOperationStstusFail());
		}
	}


    /**
     * Opens the template link dialog for the grid named by the button suffix, such as
     * btn_linktemp100 for entryentity100. At least one selected row is required.
     */
    private void openEffectTempConfig(String itemKey) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String[] btnSplit = itemKey.split("btn_linktemp");
        String key = btnSplit[1];
        EntryGrid eg = (EntryGrid)this.getControl("entryentity" + key);
        int[] selectRows = eg.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行股比记录。", "InvRelationSearchPlugin_20", "fi-bcm-formplugin", new Object[0]));
        } else {
            if (model == null || scenario == null || year == null || period == null) {
                throw new KDBizException(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }

            Pair<String, InvRelationTypeConstant.CatalogEnum> changeTypePair = getChangeType(key, eg, selectRows);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_invrlt_effect_temp");
            showParameter.setCustomParam("model", this.getModelId());
            String linkTempId;
            String dataEntityString;
            // With exactly one row, its current old and new links are passed in as the dialog's
            // preselection.
            if (selectRows.length == 1) {
                DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
                DynamicObject dataEntity = dataEntities[selectRows[0]];
                linkTempId = "linktempid" + key;
                dataEntityString = dataEntity.getString(linkTempId);
                String linkTempNewId ="linktempnewid"+ key;
                String dataEntityNewString = dataEntity.getString(linkTempNewId);
                showParameter.setCustomParam("selectedTemp", dataEntityString);
                showParameter.setCustomParam("selectedTempNew", dataEntityNewString);

            }

            showParameter.setCustomParam("model", model.get("id"));
            showParameter.setCustomParam("scenario", scenario.get("id"));
            showParameter.setCustomParam("year", year.get("id"));
            showParameter.setCustomParam("period", period.get("id"));
            showParameter.setCustomParam("bcm_invrelatype", changeTypePair.p1);
            showParameter.setCustomParam("categorized", changeTypePair.p2.getCode());
            // Rows and suffix are cached for applyLinkTempToRows and applyLinkTempNewToRows when
            // the dialog returns.
            this.getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
            this.getPageCache().put("linkTempSelectKey", key);
            // The callback id equals the form id, matching the bcm_invrlt_effect_temp branch in
            // closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Static grids pass their suffix as the type, together with the relation catalogue. The
     * dynamic grid needs every selected row to carry the same non-null change type: CT1 and CT1
     * give ("CT1", change_type), while a missing type, or CT1 with CT2, throws.
     */
    private Pair<String, InvRelationTypeConstant.CatalogEnum> getChangeType(String suffix, EntryGrid eg, int[] selectRows) {
        if (!"100".equals(suffix)) {
            return Pair.onePair(suffix, InvRelationTypeConstant.CatalogEnum.relation);
        } else {
            DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
            Set<String> changeTypeNumber = new HashSet<>(16);

            for (int i : selectRows) {
                String typeNumber = dataEntities[i].getString("changetype.number");
                if (typeNumber == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，请选择变更类型，请重新选择。", "InvRelationSearchPlugin_118", "fi-bcm-formplugin", new Object[0]), i + 1));
                }

                changeTypeNumber.add(typeNumber);
            }

            // Rows are checked one by one, so a missing type is reported with its 1-based row
            // number before the consistency check.
            if (changeTypeNumber.size() != 1) {
                throw new KDBizException(ResManager.loadKDString("所选投资对变更类型不一致，请重新选择。", "InvRelationSearchPlugin_100", "fi-bcm-formplugin", new Object[0]));
            } else {
                return Pair.onePair(changeTypeNumber.iterator().next(), InvRelationTypeConstant.CatalogEnum.change_type);
            }
        }
    }

    private void openInvRelation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        this.openPage(showParameter, this.getView());
    }

    /**
     * Opens the form with the model, dimension ids and node in its custom parameters; a missing
     * dimension is passed as 0.
     */
    private void openPage(FormShowParameter showParameter, IFormView view) {
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("scenario", (Long)Optional.ofNullable(this.getModel().getValue("scenario")).map(DynamicObject.class::cast).map((dy) -> {
            return dy.getLong("id");
        }).orElseGet(() -> {
            return 0L;
        }));
        showParameter.setCustomParam("yearId", (Long)Optional.ofNullable(this.getModel().getValue("year")).map(DynamicObject.class::cast).map((dy) -> {
            return dy.getLong("id");
        }).orElseGet(() -> {
            return 0L;
        }));
        showParameter.setCustomParam("periodId", (Long)Optional.ofNullable(this.getModel().getValue("period")).map(DynamicObject.class::cast).map((dy) -> {
            return dy.getLong("id");
        }).orElseGet(() -> {
            return 0L;
        }));
        showParameter.setCustomParam("orgId", this.getPageCache().get("nodeSelected"));
        // The page id combines this page's id, the model id and the form id, so reopening produces
        // the same id.
        showParameter.setPageId(this.getView().getPageId() + this.getModelId() + showParameter.getFormId());
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
        // sendFormAction sends the actions queued on the target view, which matters when it is the
        // parent page rather than this one.
        this.getView().sendFormAction(view);
    }

	private void addRow(String itemKey) {
		// The item key addentryN is turned into the grid key entryentityN.
		getModel().createNewEntryRow(itemKey.replace("addentry", "entryentity"));
	}

	/**
	 * Throws when model, scenario, year or period is missing.
	 */
	private void checkDim() {
		Object model = this.getModel().getValue("model");
		Object scenario = this.getModel().getValue("scenario");
		Object year = this.getModel().getValue("year");
		Object period = this.getModel().getValue("period");
		if (model == null || scenario == null || year == null || period == null) {
			throw new KDBizException(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
		}
	}

    /**
     * Saves static relations in a transaction. Success logs and notifies inside it; a failure
     * logs, marks the rollback and rethrows. The page dirty flag is cleared only after success.
     */
    private void saveData(InvRelationLogService logService) {
        try (TXHandle tx = TX.required()) {
            try {
                this.handleCustomEntry(logService);
                this.writeOperationLog(this.getOperationSave(), this.getOperationStstusSuccess());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvRelationSearchPlugin_22", "fi-bcm-formplugin", new Object[0]));
            } catch (Throwable e) {
                this.writeOperationLog(this.getOperationSave(), this.getOperationStstusFail());
                tx.markRollback();
                throw e;
            }
        }

        this.setDataChanged(false);
    }

	/**
	 * Saves pending merge data source edits, with org ids parsed to Long, and resets the related
	 * cache.
	 */
	private void saveMergeDataSet() {
		String model = getPageCache().get("KEY_MODEL_ID");
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		if (scenario == null || year == null || period == null) {
			return;
		}
		// Reading mode: both arguments null return the cached map without changing it.
		Map<String, String> mergeMap = this.cacheOrgMerge(null, null);
		if (mergeMap != null && !mergeMap.isEmpty()) {
			Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap(t -> {
				return Long.valueOf(t.getKey());
			}, Map.Entry::getValue));
			MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()),
					LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()), map);
			MergeControlHelper.resetMergeDataSetCache(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()),
					LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()));
		}
		// The pending edit key is removed even when nothing was saved, provided all dimensions
		// were set.
		getPageCache().remove("changedOrgMerge");
	}

	/**
	 * Replaces the stored structure rows of the selected node. Within a new transaction, every row
	 * with its number as parent number in the current dimensions is deleted and the grid rows are
	 * saved.
	 */
	private void saveMergeStructInfo() {
		if (!checkValue()) {
			return;
		}
		IPageCache pageCache = getPageCache();
		String selectedNodeId = pageCache.get("nodeSelected");
		if (StringUtil.isEmptyString(selectedNodeId)) {
			return;
		}
		if (checkValue()) {
			long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
			long fyId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
			long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
			long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");

			Long orgId = LongUtil.toLong(selectedNodeId);
			IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
			String parentNumber = selectedNode.getNumber();
			Set<Long> parentIdsTotal = new HashSet<>(16);
			// When the grid differs from the store, the calculation status of the node and all its
			// parents is updated as well.
			Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
			if (booleanListPair.p1) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
				DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(),
						true);
				Collection<Long> parentIds = (Collection) orgParents.stream().map(o -> {
					return o.getLong("id");
				}).collect(Collectors.toSet());
				parentIds.add(orgId);
				parentIdsTotal.addAll(parentIds);
			}

			List<DynamicObject> list = booleanListPair.p2;
			// Delete and save share one new transaction, so the stored set is never half replaced.
			PlatUtil.executeWithTXNew(tx -> {
				QFilter qcf = getDimFilter(false);
				qcf.and("orgpnumber", "=", parentNumber);
				DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());
				if (!list.isEmpty()) {
					SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
					InvestServiceHelper.clearMergeStructInfoSettingCache(this.getModelId(), scenarioId, fyId, periodId);
				}
				// The setting cache is cleared only when rows were saved; status updates run only
				// for a changed structure.
				if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
					MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, parentIdsTotal);
				}
			});
		}
	}


    /**
     * Rebuilds bcm_invrelation records from the 25 static grids for the selected node's base
     * member and current dimensions. A new object is made for every row, numbered per grid by
     * relaseq, and logged against the row's original record. Stored rows are then reconciled, and
     * everything is saved in one call.
     */
    private void handleCustomEntry(InvRelationLogService logService) {
        DynamicObject modelDy = (DynamicObject)this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        String orgIdStr = this.getPageCache().get("nodeSelected");
        if (modelDy != null && scenario != null && year != null && period != null && !StringUtils.isEmpty(orgIdStr)) {
            long orgId = Long.parseLong(orgIdStr);
            // The org is loaded by its base member id, and filtering uses its number.
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number", (new QFilter("id", "=", getEntityBaseMemberId(orgId))).toArray());
            QFilter dimQFilter = this.getDimFilter(false);
            dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));
            HashMultimap<Integer, String> newInvRelas = HashMultimap.create();
            List<DynamicObject> list = new ArrayList(10);
            Map<Long, DynamicObject> relas = new HashMap(16);
            Map<String, String> number2NameMap = new HashMap(16);
            List<Long> tempIds = new LinkedList();
            List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList();
            List<Long> tempNewIds=new LinkedList<>();
            List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>>fillRowNewActions=new LinkedList<>();
            InvRelationTypeHelper.consumeStaticRelationsType(modelDy.getLong("id"),
                    (TripleConsumer) (number, name, isUse) -> putNumberNameForCustom(number2NameMap,
                    (String) number, (ILocaleString) name, (Boolean) isUse));
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            // The grid count is hardcoded; it matches STATIC_RELATION_TYPE_SUM.
            int rows = 25;

            for(int i = 1; i <= rows; ++i) {
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity" + i);
                // relaseq restarts at 1 for each grid and follows the row order on screen.
                int seq = 1;

                for (DynamicObject en : entryColl) {
                    DynamicObject dynamicObject = en.getDynamicObject("invrelation" + i);
                    DynamicObject shareholder = en.getDynamicObject("shareholder" + i);
                    DynamicObject investedCompany = en.getDynamicObject("investeecompany" + i);
                    // Only grids 1 to 5 are keyed by shareholder and investee numbers, as in
                    // "A!B"; the reconcile step uses these keys.
                    if (i < 6) {
                        newInvRelas.put(i, String.format("%s!%s", shareholder.getString("number"), investedCompany.getString("number")));
                    }

                    BigDecimal confirmscale;
                    BigDecimal minconfirmscale;
                    BigDecimal equvscale;
                    boolean isusedinvrule = false;
                    boolean isconfirmed = false;
                    // Field mapping per grid. Grids 1 and 3 take all three ratios, and grid 2 also
                    // takes the rule and confirmed flags. Grids 4 and 5 use minconfirmscale as the
                    // confirmed ratio. Grids 6 to 25 derive the rest: confirmscale 60 gives
                    // minconfirmscale 40 and equvscale 60.
                    switch (i) {
                        case 1:
                        case 3:
                            confirmscale = en.getBigDecimal("confirmscale" + i);
                            minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                            equvscale = en.getBigDecimal("equvscale" + i);
                            break;
                        case 2:
                            minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                            equvscale = en.getBigDecimal("equvscale" + i);
                            confirmscale = en.getBigDecimal("confirmscale" + i);
                            isusedinvrule = en.getBoolean("isusedinvrule" + i);
                            isconfirmed = en.getBoolean("isconfirmed" + i);
                            break;
                        case 4:
                        case 5:
                            equvscale = en.getBigDecimal("equvscale" + i);
                            minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                            confirmscale = minconfirmscale;
                            // For grids 4 and 5 the original record object, which goes to the
                            // change log below, gets the same substitution.
                            if (dynamicObject != null) {
                                dynamicObject.set("confirmscale", dynamicObject.get("minconfirmscale"));
                            }
                            break;
                        default:
                            confirmscale = en.getBigDecimal("confirmscale" + i);
                            minconfirmscale = BigDecimal.valueOf(100L).subtract(en.getBigDecimal("confirmscale" + i));
                            equvscale = confirmscale;
                    }

                    DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                    dy.set("model", modelDy);
                    dy.set("scenario", scenario);
                    dy.set("year", year);
                    dy.set("period", period);
                    dy.set("orgunit", orgDy);
                    dy.set("shareholder", shareholder);
                    dy.set("investeecompany", investedCompany);
                    dy.set("invrelatype", i);
                    dy.set("creator", currUserId);
                    dy.set("createtime", now);
                    dy.set("modifier", currUserId);
                    dy.set("modifytime", now);
                    dy.set("confirmscale", confirmscale);
                    dy.set("minconfirmscale", minconfirmscale);
                    dy.set("equvscale", equvscale);
                    dy.set("isusedinvrule", isusedinvrule);
                    dy.set("isconfirmed", isconfirmed);
                    dy.set("relaseq", seq++);
                    DynamicObjectCollection oldTemp = dy.getDynamicObjectCollection("invelimtemplate");
                    // Template collections start empty; their refill is queued for one batch
                    // lookup after all grids.
                    oldTemp.clear();
                    DynamicObjectCollection effectTemp = dy.getDynamicObjectCollection("effecttemp");
                    effectTemp.clear();
                    //选取股权新模板
                    String tmpConfig = en.getString("linktempid"+i);
                    InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
                    String tmpNewConfig = en.getString("linktempnewid"+i);
                    InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds, fillRowNewActions);
                    // The share case is kept only when the equity ratio equals the confirmed
                    // ratio, using minconfirmscale for grids above 3.
                    BigDecimal confirmScale = i > 3 ? minconfirmscale : confirmscale;
                    if (equvscale.compareTo(confirmScale) == 0) {
                        dy.set("sharecase", en.get("investcase" + i));
                    }

                    list.add(dy);
                    // New objects are indexed by their original record id, 0 for rows without one,
                    // so a logically deleted original can flag its replacement.
                    relas.put(dynamicObject == null ? 0L : dynamicObject.getLong("id"), dy);
                    logService.collectStaticChange(dy, dynamicObject == null ? Collections.emptyList() : Lists.newArrayList(new DynamicObject[]{dynamicObject}));
                }
            }

            // All templates collected from every grid are resolved and filled in at once.
            InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions,tempNewIds,fillRowNewActions);
            Set<Long> toDeleteRelas = new HashSet(16);
            Set<Long> toClearRelas = new HashSet(16);

            try (DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation", "bcm_invrelation", "id,invrelatype,isdelete,shareholder.number,investeecompany.number", dimQFilter.toArray(), null)) {
                // relations of type 1-5 no longer on the form are flagged as deleted; the others are removed and saved again
                ds.forEachRemaining((row) -> {
                    Integer invrelatype = row.getInteger("invrelatype");
                    // Already deleted records of types 1 to 5 that are missing from the grid are
                    // left untouched.
                    if (invrelatype == null || invrelatype > 5 || newInvRelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"), row.getString("investeecompany.number")))) {
                        toClearRelas.add(row.getLong("id"));
                    } else if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }

                });
                // Example: a grid 1 row whose shareholder changed from A to X no longer has key
                // A!B. Its original record is marked deleted, and both it and the new row object
                // get ismodified "1".
                if (!toDeleteRelas.isEmpty()) {
                    DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
                    Arrays.stream(toDeleteDatas).forEach((p) -> {
                        if (relas.containsKey(p.getLong("id"))) {
                            relas.get(p.getLong("id")).set("ismodified", "1");
                            p.set("ismodified", "1");
                        }

                        p.set("isdelete", "1");
                        logService.collectStaticDelete(p);
                        list.add(p);
                    });
                }

                if (!toClearRelas.isEmpty()) {
                    DeleteServiceHelper.delete("bcm_invrelation", new QFilter[]{new QFilter("id", "in", toClearRelas)});
                }

                // New rows and the logically deleted originals are saved in a single call.
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }
    }


    /**
     * Applies cached confirmed ratios to entryentity1 first and, when no row matches, to
     * entryentity3. The minority ratio is set to 100 minus the value, so 65 gives 35. Matched
     * entries leave the deserialised map.
     */
    private void resetBigDecimal(Map<Long, BigDecimal> map) {
        Iterator<Map.Entry<Long, BigDecimal>> it = map.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();

            DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity1");
            DynamicObjectCollection coll2 = this.getModel().getEntryEntity("entryentity3");

            boolean flag = false;
            for(DynamicObject dy : coll) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation1");
                // The row index is seq - 1, which assumes seq runs from 1 in grid order.
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if(invId.equals(id)) {
                    this.getModel().setValue("confirmscale1", value, index-1);
                    this.getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100).subtract(value), index-1);
                    it.remove();
                    flag = true;
                    break;
                }
            }
            if(!flag) {
                for(DynamicObject dy : coll2) {
                    DynamicObject inv = (DynamicObject) dy.get("invrelation3");
                    int index = (int) dy.get("seq");
                    Long invId = inv.getLong("id");
                    if(invId.equals(id)) {
                        this.getModel().setValue("confirmscale3", value, index-1);
                        this.getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100).subtract(value), index-1);
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies cached flags to the entryentity2 rows whose invrelation2 id matches; Key names the
     * flag field.
     */
    private void resetButton(Map<Long, Boolean> map, String Key) {
        Iterator<Map.Entry<Long, Boolean>> it2 = map.entrySet().iterator();
        while(it2.hasNext()) {
            Map.Entry<Long, Boolean> en = it2.next();
            Long id = en.getKey();
            boolean usedInvRule = en.getValue();

            DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity2");
            for(DynamicObject dy : coll) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if(invId.equals(id)) {
                    this.getModel().setValue(Key, usedInvRule, index-1);
                    it2.remove();
                    break;
                }
            }
        }
    }

    /**
     * Recalculates with the control-org check switched on.
     */
    private boolean reCalInv(boolean isCalcStaticstock, boolean isCalcdynamicStock, int calcType, int calcRange) {
        return this.calculateShareRela(isCalcStaticstock,isCalcdynamicStock,calcType,calcRange, true);
    }

    /**
     * 选中树节点后刷新单据列表数据
     *
     */
    private void refreshBillListByTabKey(String orgId) {
        // Loads the grids for an org's base member, then re-applies cached edits. An empty id is
        // passed to the filter unchanged.
        QFilter qf = new QFilter("orgunit", QCP.equals, StringUtils.isNotEmpty(orgId) ? this.getEntityBaseMemberId(Long.parseLong(orgId)) : orgId);
        qf.and("isdelete", QCP.equals, "0");
        this.refreshBillList(qf);
        refillChangeValue();
    }

    /**
     * A null model id empties the tree and drops the permitted org cache instead of building one.
     */
    private void refreshTree(String modelid) {
        if (modelid != null) {
            this.buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

    /**
     * 刷新单据列表数据
     *
     *
     * @param qc 过滤条件
     */
    private void refreshBillList(QFilter qc) {

        // Reloads every grid for a filter. The save button follows write permission, all static
        // and merge entry rows are cleared, and relations are loaded, renamed, filled and checked.
        // Merge data, structure, dynamic ratios and the share case label follow.
        this.getView().setEnable(this.focusNodeWritePerm(), new String[]{"btn_save"});

        // Static grids are cleared before loading, so rows from the previous node never mix in.
        for (int i = 1; i <= 25; i++) {
            this.getModel().deleteEntryData("entryentity" + i);
        }
        this.getModel().deleteEntryData("mergeentry");

        DynamicObject[] collection = this.getInvData(qc);
        changeNameByFyandPeriod(collection);
        this.genEntity(collection);

        // The over-100 check is only a notice and does not stop the reload.
        chkInvesteeDataNotice(collection);
        loadMergeData();
        //填充合并结构信息
        fillMergeStructInfo();
        refreshDynamicStockRadio();
        setCurrentSharecase();
        // Both dirty flags are cleared last, after all filling has run.
        this.setDataChanged(Boolean.FALSE);
        this.getModel().setDataChanged(false);

    }

    /**
     * Shows the share case found for the selected org and scenario as the first item's text in
     * advconsummarypanelap8. When no case is found, the label keeps its previous text.
     */
    private void setCurrentSharecase() {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        String orgid = this.getPageCache().get("nodeSelected");
        if (Objects.isNull(scenario) || StringUtils.isBlank(orgid)) return;

        Map<Long, Long> orgToCaseMap = InvShareCaseSetHelper.findShareCaseByOrg(this.getModelId(), scenario.getLong("id"), Sets.newHashSet(LongUtil.toLong(orgid)));
        Long caseId = orgToCaseMap.get(LongUtil.toLong(orgid));

        DynamicObject shareCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number,name", new QFilter[]{new QFilter("id", "=", caseId)});

        if (Objects.nonNull(shareCase)) {
            List<Control> advconsummarypanelap = this.<Container>getControl("advconsummarypanelap8").getItems();
            Label sharecaseLabel = (Label) advconsummarypanelap.get(0);
            String labaltext = String.format(ResManager.loadKDString("当前方案：%s", "InvRelationSearchPlugin_116", "fi-bcm-formplugin", new Object[0]), shareCase.getString("number") + " " + shareCase.getString("name"));
            sharecaseLabel.setText(labaltext);
        }

    }

    /**
     * Loads dynamic ratios of the selected node's base member. "-1" means every status; any other
     * value selects that status only. Returns an empty collection when the node or a dimension is
     * missing.
     */
    private DynamicObjectCollection queryDynamicStockRadio(final String status) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        final Long selectedOrgId = this.selectedOrgBaseId();
        if (Objects.isNull(selectedOrgId)) {
            return result;
        }

        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");

        if (model == null || year == null || scenario == null || period == null) {
            return result;
        }

        final long yearId = year.getLong("id");
        final long scenarioId = scenario.getLong("id");
        final long periodId = period.getLong("id");

        if ("-1".equals(status)) {
            return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Collections.emptyList(), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
        }
        return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Lists.newArrayList(status), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
    }

    /**
     * Base member id of the selected node, or null when the node or a dimension is missing.
     */
    private Long selectedOrgBaseId() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            return null;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        return selectedOrgId;
    }

    /**
     * Refills the dynamic ratio grid with active records in seqnum order.
     */
    private void refreshDynamicStockRadio() {
        this.getModel().deleteEntryData("entryentity100");
        DynamicObjectCollection doc = this.queryDynamicStockRadio("0");
        final Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(doc);

        doc.sort(Comparator.comparing(e -> e.getInt("seqnum")));
        if (!doc.isEmpty()) {
            this.getModel().beginInit();
            int row = 0;
            // All rows are created at once, and values are then set by index.
            this.getModel().batchCreateNewEntryRow("entryentity100", doc.size());
            this.getView().setVisible(DebugServiceHelper.isDebugInvElim(), new String[]{"investcase100"});
            for (final DynamicObject dynaObj : doc) {
                // Rows without a share case are manual and keep member and change type editable;
                // the others are locked.
                boolean isMannal = dynaObj.getLong("sharecase.id") == 0;
                this.getModel().setValue("stockradioid", dynaObj.getLong("id"), row);
                this.getModel().setValue("shareholder100", dynaObj.getLong("shareholder.id"), row);
                this.getModel().setValue("investeecompany100", dynaObj.getLong("investeecompany.id"), row);
                this.getModel().setValue("changetype", dynaObj.getLong("invchangetype.id"), row);
                this.getView().setEnable(isMannal, row, new String[]{"shareholder100", "investeecompany100", "changetype"});

                this.getModel().setValue("openscale", dynaObj.getBigDecimal("openscale"), row);
                this.getModel().setValue("changescale", dynaObj.getBigDecimal("changescale"), row);
                this.getModel().setValue("sharescale", dynaObj.getBigDecimal("sharescale"), row);
                this.getModel().setValue("confirmopenscale", dynaObj.getBigDecimal("confirmopenscale"), row);
                this.getModel().setValue("confirmchangescale", dynaObj.getBigDecimal("confirmchangescale"), row);
                this.getModel().setValue("confirmsharescale", dynaObj.getBigDecimal("confirmsharescale"), row);
                this.getModel().setValue("dynmodifier", dynaObj.getLong("modifierid.id"), row);
                this.getModel().setValue("dynmodifytime", dynaObj.getDate("modifytime"), row);
                this.getModel().setValue("investcase100", dynaObj.get("sharecase"), row);

                // Old and new template links are split using findTempByNumberAndGroupId for
                // lookups.
                final Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dynaObj, temId2Dy, this::findTempByNumberAndGroupId);
                final int currentRow = row;
                InvRelationSearchHelper.buildShowTxtAndConfig(pair.p1, (txt, cfg, cfgNumber) -> setStockRadioLink(currentRow, txt, cfg, cfgNumber));
                InvRelationSearchHelper.buildShowTxtAndConfigNew(pair.p2, (txt, cfg, cfgNumber) -> setStockRadioNewLink(currentRow, txt, cfg, cfgNumber));

                row++;
            }
            // Initialisation ends once every row is filled, and the view is refreshed after.
            this.getModel().endInit();
        }
        this.getView().updateView("entryentity100");
    }

    /**
     * Grid binding re-applies the same editability rule per row, reading the case from
     * investcase100.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        if ("entryentity100".equals(((EntryGrid) e.getSource()).getEntryKey())) {
            for (final RowDataEntity row : e.getRows()) {
                DynamicObject  dynaObj = row.getDataEntity();
                boolean isMannal = dynaObj.getLong("investcase100.id") == 0;
                this.getView().setEnable(isMannal, row.getRowIndex(),new String[]{"shareholder100", "investeecompany100", "changetype"});
            }
        }
    }

    /**
     * Replaces shareholder and investee names on the loaded relations with names valid for the
     * selected year, period and scenario. Any org without a valid name keeps its stored name.
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        if (collection.length == 0) {
            return;
        }
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();

        // Numbers of both members are gathered from every row that has both.
        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            if(shareholder!=null && investeecompany!=null) {
                numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
            }
        });


        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId),"bcm_entitymembertree","number,longnumber, storagetype, copyfrom.storagetype");

        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number","in",numbers));
        qf.add(new QFilter("model","=", this.getModelId()));
        // Only members below the selected node, by long number prefix, are version-checked.
        qf.add("longnumber", QCP.like, unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent", qf.toArray());
        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
        Long scenarioId = ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");
        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenarioId, yearNum, period.getLong("id"));
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dynamicObjects);

        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // Descendant ids that the merge structure filter removed; investees among them keep their
        // stored name.
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);

        String modelNumber = MemberReader.findModelNumberById(this.getModelIdCache());
        Map<String,String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers,  year.getString("number"), period.getString("number"),scenarioId);

        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if(shareholder!=null && investeecompany!=null) {
                String shareholdernumber = shareholder.getString("number");
                String investeecompanynumber = investeecompany.getString("number");
                String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                if (StringUtils.isBlank(shareholderName)) {
                    shareholderName = coll.getString("shareholder.name");
                }
                // Example: investee C is below the node but removed by the filter, so C shows its
                // stored name rather than the period name.
                if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                    investeecompanyName = coll.getString("investeecompany.name");
                }
                shareholder.set("name",shareholderName);
                investeecompany.set("name",investeecompanyName);
            }
        });
    }

    /**
     * load合并报表数据
     */
    private void loadMergeData() {
        // Fills the single mergeentry row for the selected node. It sets period names of the node,
        // its parent and its control org, the node's entity member id, and the stored merge data
        // source with modifier. It stops without read/write permission, a loadable org or all
        // dimensions.
        String orgid = this.getPageCache().get("nodeSelected");
        if (orgid == null) {
            return;
        }

        if (!checkOrgMemberIsReadWrite(orgid)) { // 判断组织成员是否有读写权限
            return;
        }

        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj == null) {
            return;
        }

        String model = this.getPageCache().get("KEY_MODEL_ID");

        DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        if (scenario == null || year == null || period == null) {
            return;
        }

        ArrayList<String> orgs = new ArrayList<>();
        // Names are looked up for node, parent and control org in one call.
        orgs.add(orgobj.getString("number"));
        orgs.add(orgobj.getString("parent.number"));
        orgs.add(orgobj.getString("ctrlorg.number"));

        Map<String,String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject)orgobj.get("model")).getString("number"), orgs, year.getString("number"), period.getString("number"),scenario.getLong("id"));

        this.getModel().createNewEntryRow("mergeentry");

        DynamicObject entryentity = this.getModel().getEntryRowEntity("mergeentry" ,0);
        // orgid is the entity member id found by number, which saveMergeDataSet and
        // checkMergeNodeStatus later read.
        entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)),orgobj.getString("number")).getId());
        entryentity.set("orgnumber", orgobj.get("number"));
        entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));
        entryentity.set("parentorgnumber", orgobj.get("parent.number"));
        entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
        entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
        entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));

        Object mergedatasource = "1"; // 默认值

        QFBuilder qf = new QFBuilder("org", QCP.equals, entryentity.getLong("orgid"));
        qf.add("model", QCP.equals, LongUtil.toLong(model));
        qf.and("scenario", QCP.equals, scenario.getPkValue());
        qf.and("year", QCP.equals, year.getPkValue());
        qf.and("period", QCP.equals, period.getPkValue());

        // "1" remains when no bcm_mergesetentity row exists for this org and period.
        DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "org, mergedatasource, modifier, modifytime", qf.toArray());
        if (mergeobj != null) { // bcm_mergesetentity单据中已有维护数据，读取来显示
            mergedatasource = mergeobj.get("mergedatasource");
            entryentity.set("modifier", mergeobj.get("modifier"));
            entryentity.set("modifytime", mergeobj.get("modifytime"));
        }
        entryentity.set("mergedatasource", mergedatasource);

        this.getPageCache().remove("changedOrgMerge"); // 清除前次保存合并范围修改的状态
        this.getView().updateView("mergeentry");
    }


	/**
	 * Fills the structure grid with the selected node's direct children, using the shared builder
	 * without the child structure query. A missing selection disables copymergestruct. Each row
	 * carries saved settings and period data from getOrgToStruct.
	 */
	private void fillMergeStructInfo() {
		getModel().deleteEntryData("mergestruct");
		HookFunction hookFunction = new HookFunction( () -> getView().setEnable(Boolean.FALSE, "copymergestruct")
				, () -> {}
				, (qf, parent) -> qf.add("parent", "=", parent.getLong("id"))
				, (parentNumber, orgList) -> null);

		Pair<Collection<DynamicObject>, Set<String>> result = buildMergeStructInfoDys(hookFunction, (param) -> {
			List<DynamicObject> allOrgs = param.getAllOrgs();
			int sz = allOrgs.size();
			// Rows are built on the entry type of the mergestruct grid so the batch insert can
			// read them.
			EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
			DynamicObjectCollection resultList = new DynamicObjectCollection(entityType, this);

			for (int i = 0; i < sz; i++) {
				DynamicObject orgDy = allOrgs.get(i);
				String oNumber = orgDy.getString("number");
				String oPNumber = orgDy.getString("parent.number");
				String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
				String key = oPNumber + "|" + oNumber;
				boolean hadSave = param.getMcMap().containsKey(key);
				String yearNum = param.getYear().getString("number");
				Date firstDate = param.getFirstDate();
				Date lastDate = param.getLastDate();

				OrgToStruct orgToStruct = getOrgToStruct(yearNum, firstDate, lastDate, orgName, orgDy);

				//未保存且无变更类型或已跨财年处置的组织不显示
				if (!hadSave && (orgToStruct.getOrgBizChangeType() == null
						|| orgToStruct.getOrgBizChangeType().equals("处置且已跨财年"))) {
					continue;
				}

				DynamicObject rowObj = new DynamicObject(entityType);
				if (hadSave) {
					DynamicObject msi = param.getMcMap().get(key);
					rowObj.set("ismerge", msi.get("ismerge"));
					rowObj.set("mergemethod", msi.get("mergemethod"));
					rowObj.set("userdefined1", msi.get("userdefined1"));
					rowObj.set("userdefined2", msi.get("userdefined2"));
					rowObj.set("userdefined3", msi.get("userdefined3"));
				}
				// The member id comes from the source org kept in OrgToStruct.
				rowObj.set("mergeorg", orgToStruct.getMergeOrg().getLong("id"));
				rowObj.set("mergeorgname", orgToStruct.getMergeOrgName());
				rowObj.set("mergeorgnumber", orgToStruct.getMergeOrgNumber());
				rowObj.set("orgcurrency", orgToStruct.getOrgCurrency());
				rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
				rowObj.set("orgbizimpact", orgToStruct.getOrgBizImpact());
				resultList.add(rowObj);
			}

			return resultList;
		});

		if (result.p1.isEmpty()) {
			return;
		}

		Set<String> orgSettings = result.p2;
		//mergestruct control
		List<String> properties = Arrays.asList("mergeorgnumber","mergeorg", "mergeorgname", "orglnumber", "orgbizimpact",
				"orgcurrency", "orgbizchangetype", "ismerge", "mergemethod_id", "userdefined1", "userdefined2", "userdefined3");
		// Properties are copied in this order into each new grid row.
		BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
		//行定位
		List<Integer> rowIndexes = new ArrayList<>();
		AtomicInteger rowIndex = new AtomicInteger(0);
		bs.batchCreateNewEntryRow(getView(), result.p1, mcData -> {
			List<Object> mcRowData = new ArrayList<>(10);
			properties.forEach(p -> mcRowData.add(mcData.get(p)));
			int andIncrement = rowIndex.getAndIncrement();
			// orgSettings holds the numbers of expired orgs returned by buildMergeStructInfoDys,
			// so only those rows are tinted grey.
			if (orgSettings.contains(mcData.getString("mergeorgnumber"))) {
				rowIndexes.add(andIncrement);
			}
			return mcRowData.toArray();
		});

		setRowBackcolor(rowIndexes);
	}

	/**
	 * Tints the given structure grid rows with #e5e5e5.
	 */
	private void setRowBackcolor(List<Integer> rowIndexes) {
		EntryGrid control = getControl("mergestruct");
		// 构造行索引数组
		int[] rows = new int[rowIndexes.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = rowIndexes.get(i);
		}
		// 设置行背景颜色
		control.setRowBackcolor("#e5e5e5", rows);
	}

	/**
	 * Assembles display data for an org in a period, with the name falling back to the member's
	 * own name. The currency comes from a record in force on the last day, later records
	 * overwriting earlier ones. Example: the period ends 2024-03-31; a record effective 2020-01-01
	 * and expiring 2023-12-31 is skipped, and one effective 2024-01-01 without expiry is used.
	 */
	private OrgToStruct getOrgToStruct(String yearNum, Date firstDate, Date lastDate, String orgName, DynamicObject org) {
		OrgToStruct orgToStruct = new OrgToStruct();
		orgToStruct.setMergeOrg(org);
		orgToStruct.setMergeOrgName(!StringUtils.isBlank(orgName) ? orgName : org.getString("name"));
		orgToStruct.setMergeOrgNumber(org.getString("number"));
		DynamicObjectCollection currencychangerds = org.getDynamicObjectCollection("currencychangerds");

		for (DynamicObject currencyrd : currencychangerds) {
			if (currencyrd.getDate("currencyeffdate").getTime() <= lastDate.getTime()
					&& (currencyrd.getDate("currencyexpdate") == null || currencyrd.getDate("currencyexpdate").getTime() >= lastDate.getTime())) {
				DynamicObject currencyrds = currencyrd.getDynamicObject("currencyrds");
				if (Objects.nonNull(currencyrds)) {
					orgToStruct.setOrgCurrency(currencyrds.getString("name"));
				}
			}
		}

		DynamicObjectCollection bizchangerds = org.getDynamicObjectCollection("bizchangerds");
		for (DynamicObject bizrd : bizchangerds) {

			// The change type keeps the last non-null text across records.
			String temporaryChangeType = getBizchangetype(firstDate, lastDate, bizrd, yearNum);
			if (temporaryChangeType != null) {
				orgToStruct.setOrgBizChangeType(temporaryChangeType);
			}
			// The impact is overwritten by every record, so the last record decides it, null
			// included.
			String temporaryChangeTypeNew = getBizchangetypeNew(firstDate, lastDate, bizrd, yearNum);
			orgToStruct.setOrgBizImpact(temporaryChangeTypeNew);
		}

		// A default text is always put in place of a missing change type, so callers see a
		// non-null value.
		fillChangeType(orgToStruct);

		return orgToStruct;
	}

	/**
	 * The change type defaults to the localised "not yet effective" text when no record produced
	 * one.
	 */
	private void fillChangeType(OrgToStruct orgToStruct) {
		String orgBizChangeType = orgToStruct.getOrgBizChangeType();
		if (Objects.isNull(orgBizChangeType)) {
			//未到生效期
			orgToStruct.setOrgBizChangeType(ResManager.loadKDString("未到生效期", "InvRelationSearchPlugin_60", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 查组织变更记录
	 *
	 */
	public static DynamicObjectCollection getOrgChangeRecords(List<DynamicObject> orgs) {
		// Queries members with their business and name change records, ordered by dseq and record
		// sequence.
		Set<Long> set = new HashSet<>(orgs.size());
		for (int i = 0; i < orgs.size(); i++) {
			set.add(orgs.get(i).getLong("id"));
		}
		QFilter qcs = new QFilter("id", "in", set.toArray());
		return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate"
				, new QFilter[]{qcs}, "dseq, bizchangerds.seq, namechangerds.seq");
	}

	/**
	 * Classifies one business change record against the period.
	 */
	private String getBizchangetype(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
		String bizchangetypetext;
		Boolean result = checkOrgbizchangetype(bizrd);

		//变更生效日期大于期间截止日期
		if (lastDate.getTime() < bizrd.getDate("bizeffdate").getTime()) {
			// Effective after the period end gives null; inside the period gives the change type's
			// text. An earlier disposal gives "以前期间已处置" when the year number without its first two
			// characters is at most the effective year, and "处置且已跨财年" otherwise. Anything else
			// gives "无变更".
			return null;
			//生效期，结束日期在期间内表示发生
		} else if (firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime() && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
			String modelId = getPageCache().get("KEY_MODEL_ID");
			bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"), (long) Optional.ofNullable(modelId).map(Long::valueOf).orElse(0L));
		} else if (result) {
			Calendar c = Calendar.getInstance();
			c.setTime(bizrd.getDate("bizeffdate"));
			int bizeffYear = c.get(Calendar.YEAR);
			// For a year number such as FY2024 this yields 2024. A March 2024 period with a
			// disposal effective 2024-01-15 gives the first text; one effective 2022-06-01 gives
			// the second.
			int year = Integer.parseInt(yearNum.substring(2));
			//具体到年，如果当年以前处置
			if (year <= bizeffYear) {
				bizchangetypetext = ResManager.loadKDString("以前期间已处置", "InvRelationSearchPlugin_31", "fi-bcm-formplugin", new Object[0]);
			} else {
				bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin", new Object[0]);
			}
		} else {
			bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin", new Object[0]);
		}
		return bizchangetypetext;
	}

	/**
	 * Impact text, produced only for disposal records effective by the period end. Inside the
	 * period it is the change type's text. An earlier date gives "当年以前期间处置" when the fiscal year
	 * is at most the effective year, and "以前年度处置" otherwise. All other records give null.
	 */
	private String getBizchangetypeNew(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
		//再次校验数据结束日期>生效日期
		Boolean result = checkOrgbizchangetype(bizrd);
		// Records effective after the period end, and non-disposals, yield null.
		if (result && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
			String bizchangetypetext;
			//结束日期在期间内表示发生
			if (firstDate.getTime() <= bizrd.getDate("bizeffdate").getTime() && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
				String modelId = getPageCache().get("KEY_MODEL_ID");
				bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"), (long) Optional.ofNullable(modelId).map(Long::valueOf).orElse(0L));
				//具体到年，如果当年以前处置
			} else {
				Calendar c = Calendar.getInstance();
				c.setTime(bizrd.getDate("bizeffdate"));
				int bizeffYear = c.get(Calendar.YEAR);
				int year = Integer.parseInt(yearNum.substring(2));
				if (year <= bizeffYear) {//同年
					bizchangetypetext = ResManager.loadKDString("当年以前期间处置", "InvRelationSearchPlugin_119", "fi-bcm-formplugin", new Object[0]);
				} else {//年份大于截止年
					bizchangetypetext = ResManager.loadKDString("以前年度处置", "InvRelationSearchPlugin_120", "fi-bcm-formplugin", new Object[0]);
					checkOrgbizchangetype(bizrd);
				}

			}
			return bizchangetypetext;
		} else {
			return null;
		}
	}

	/**
	 * True when the record's change type is liquidation or same-control disposal. When the model's
	 * investment change type settings list the record's type, its real type is checked instead.
	 */
	private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
		Map<String, ChangeTypeModel> invChangeMap = InvestServiceHelper.getInvChangetypeModel(getModelId());
		ChangeTypeModel invChangeModel = invChangeMap.get(bizrd.getString("changetype"));
		// 如果变更类型不在模板里，直接获取bcm实体变更类型数据
		String value = invChangeModel == null ? bizrd.getString("changetype") : invChangeModel.getRealChangeType();
		// A null type is never a disposal.
		return value != null && (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
				|| value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()));
	}

	/**
	 * 获取股权关系数据
	 */
	private DynamicObject[] getInvData(QFilter qf) {

		// Loads static relations for the current dimensions plus qf, ordered by org, type and
		// sequence.
		QFilter filter = getDimFilter(false);
		if (qf != null) {
			filter.and(qf);
		}
		QFilter[] qfs = {filter};

		DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_invrelation",
				"id,shareholder,investeecompany,orgunit,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate,"
						+ "sharecase,effecttemp.temtype,effecttemp.temp,effecttemp.temp.sheettemplate,effecttemp.isexcept,effecttemp.group,effecttemp.number",
				qfs, "orgunit,invrelatype,relaseq");

		//修改股东/被投公司名称,需要同步删除缓存
		Set<Long> shareholderIds = new HashSet<>(16);
		Set<Long> investeecompanyIds = new HashSet<>(16);
		Arrays.stream(collection).forEach(
				col -> {
					String shareholderName = col.getString("shareholder.name");
					String investeecompanyName = col.getString("investeecompany.name");
					//股东
					IDNumberTreeNode shareholderNode =  MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()),col.getString("shareholder.number"));
					// A stored name that differs from the member cache's current name marks the id
					// for eviction.
					if (!StringUtils.isEmpty(shareholderName)&&shareholderNode!=IDNumberTreeNode.NotFoundTreeNode){
						String shareholderLastestName = shareholderNode.getName();
						if (!shareholderName.equals(shareholderLastestName)){
							shareholderIds.add(col.getLong("shareholder.id"));
						}
					}
					//被投公司
					IDNumberTreeNode investeecompanyNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), col.getLong("investeecompany.id"));
					if (!StringUtils.isEmpty(investeecompanyName)&&investeecompanyNode!=IDNumberTreeNode.NotFoundTreeNode){
							String  investeecompanyLastestName = investeecompanyNode.getName();
						if (!investeecompanyName.equals(investeecompanyLastestName)){
							investeecompanyIds.add(col.getLong("investeecompany.id"));
						}
					}
				});
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
		DynamicObjectType icType = EntityMetadataCache.getDataEntityType("bcm_icmembertree");
		// Shareholder ids are evicted from the bcm_entitymembertree cache and investee ids from
		// the bcm_icmembertree cache, so later loads read fresh names.
		DataEntityCacheManager entityTypeDataManager = new DataEntityCacheManager(entityType);
		DataEntityCacheManager icTypeDataManager = new DataEntityCacheManager(icType);
		entityTypeDataManager.removeByPrimaryKey(shareholderIds.toArray());
		icTypeDataManager.removeByPrimaryKey(investeecompanyIds.toArray());
		return collection;
	}

	/**
	 * 获取基础维度过滤条件
	 */
	private QFilter getDimFilter(boolean isQueryLastPeriod) {
		// Builds the dimension filter. With false it matches the exact scenario, year and period.
		// With true it matches earlier years and periods by number.
		String model = getPageCache().get("KEY_MODEL_ID");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
		QFilter filter2 = null, filter3 = null, filter4 = null;

		if (scenario != null) {
			filter2 = new QFilter("scenario", "=", scenario.get("id"));
		}
		if(isQueryLastPeriod){
			if (year != null) {
				filter3 = new QFilter("year.number", "<=", year.getString("number"));
			}
			// For period numbers M_M01, M_Q1 and HF_HF1 no period filter is made, so the
			// missing-part rule below applies.
			if (period != null && !(period.getString("number").equals("M_M01")||period.getString("number").equals("M_Q1")||period.getString("number").equals("HF_HF1"))) {
				filter4 = new QFilter("period.number", "<", period.getString("number"));
			}
		}else{
			if (year != null) {
				filter3 = new QFilter("year", "=", year.get("id"));
			}
			if (period != null) {
				filter4 = new QFilter("period", "=", period.get("id"));
			}
		}


		filter.and(filter2).and(filter3).and(filter4);
		// Any missing part adds "1 != 1", so the query returns nothing rather than all periods.
		if (filter2 == null || filter3 == null || filter4 == null) {
			filter.and("1", "!=", 1);
		}
		return filter;
	}


	/**
	 * Distributes loaded relations over grids by type, counting rows per grid in rowNumbers at
	 * index type - 1.
	 */
	private void genEntity(DynamicObject[] collection) {

		int[] rowNumbers = new int[25];

		Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(Lists.newArrayList(collection));

		// Types not in InvRelaTypeEnum are skipped.
		Map<String, InvRelaTypeEnum> type2Enum = Arrays.stream(InvRelaTypeEnum.values()).collect(Collectors.toMap(InvRelaTypeEnum::getType, typeEnum-> typeEnum));

		for (DynamicObject dy : collection) {

			String invRelaType = dy.getString("invrelatype");
			InvRelaTypeEnum invRelaTypeEnum = type2Enum.get(invRelaType);

			// 不存在的不填充
			if (Objects.isNull(invRelaTypeEnum)) {
				continue;
			}

			fillData(invRelaTypeEnum.getType(), dy, rowNumbers, temId2Dy);

		}

		// 折叠没有数据为0的枚举
		for (int i = 0; i < rowNumbers.length; i++) {
			AdvContainer egX = getControl("advconap" + (i + 1));
			// Grids left without rows have their panel collapsed; the others are expanded.
			egX.setCollapse(rowNumbers[i] == 0);
			getView().updateView("entryentity" + (i + 1));
		}

	}

	/**
	 * Appends a row for one relation and copies its members and ratios by type.
	 */
	private void fillData(String entryKey, DynamicObject dy, int[] rowNumbers, Map<Object, DynamicObject> temId2Dy) {
		int key = Integer.parseInt(entryKey);

		// The current count is the new row's index; the counter then moves on for the next
		// relation of the same type.
		int i = rowNumbers[key - 1];
		rowNumbers[key - 1]++;

		getModel().createNewEntryRow("entryentity" + entryKey);

		DynamicObject entryentity = getModel().getEntryRowEntity("entryentity" + entryKey, i);
		entryentity.set("invrelation" + entryKey, dy);
		entryentity.set("shareholder" + entryKey, dy.getDynamicObject("shareholder"));
		entryentity.set("investeecompany" + entryKey, dy.getDynamicObject("investeecompany"));
		// Grids above 5 show confirmscale and 100 minus it, so 80 gives 20. Indirect and multi
		// relations show all three ratios. Direct also shows the two flags. The rest show the
		// equity and minority ratios.
		if (key>5){
			entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
			entryentity.set("minconfirmscale" + entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
		}else {
			if (InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey)||InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)) {
				BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
				entryentity.set("confirmscale" + entryKey, confirmscale);
				entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
				entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
			} else if (InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)) {
				boolean isusedinvrule = dy.getBoolean("isusedinvrule");
				boolean isconfirmed = dy.getBoolean("isconfirmed");
				entryentity.set("isusedinvrule2", isusedinvrule);
				entryentity.set("isconfirmed2", isconfirmed);
				entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
				entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
				entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
			} else {
				entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
				entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
			}
		}

		// Old and new template links are split, with findTempByNumberAndGroupId resolving
		// templates by group and number.
		Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dy, temId2Dy, this::findTempByNumberAndGroupId);

		InvRelationSearchHelper.buildShowTxtAndConfig(pair.p1, (showTxt, config, configNumber) -> {
			setLinkTempFields(entryentity, entryKey, showTxt, config, configNumber);
		});

		InvRelationSearchHelper.buildShowTxtAndConfigNew(pair.p2, (showTxt, config, configNumber) -> {
			setLinkTempNewFields(entryentity, entryKey, showTxt, config, configNumber);
		});

		// The share case column is visible only in investment elimination debug mode, but the
		// value is always set.
		getView().setVisible(DebugServiceHelper.isDebugInvElim(), "investcase" + entryKey);
		entryentity.set("investcase" + entryKey, dy.get("sharecase"));

	}

	/**
	 * Resolves a template by group and number for the current model, year and period, or returns
	 * null when any of these is missing. It is passed to
	 * InvRelationSearchHelper.getTempAndTempNewPair.
	 */
	private DynamicObject findTempByNumberAndGroupId(Long groupId, String tempNumber) {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");

		if (model == null || year == null || period == null) {
			return null;
		}

		long modelId = model.getLong("id");
		long yearId = year.getLong("id");
		long periodId = period.getLong("id");

		return InvSheetTemplateService.queryPeriodUseTempDyByGroupIdAndNumber(groupId, tempNumber, modelId, yearId, periodId);
	}

}
