/*
 * Drives the dimension management page: a dimension tree, a member tree grid that loads lazily, a
 * bill-list table view and, for entity members, an organisation-view (scheme) tree. initialize
 * wires the listeners. afterCreateNewData resolves the model and calls searchDimension, whose tree
 * click runs treeOnClick and buildMemberTrees to fill the grid. Toolbar actions open child forms
 * or confirm boxes, and closedCallBack or confirmCallBack finish them. All steps share the page
 * cache: model id, dimension id ("select"), member entity ("memberformCache"), focused scheme, cut
 * members and serialized id lists, each written before the callback that reads it.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.strategy.DimensionListContext;
import kd.fi.bcm.formplugin.dimension.strategy.DimensionListStrategy;
import kd.fi.bcm.formplugin.dimension.update.DimensionUpdateUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import com.google.common.cache.Cache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * List plugin for the dimension page. It handles the dimension tree, the member tree grid, the
 * member bill list and the consolidation scheme tree.
 *
 * List plugin for dimension management. It opens the system-import and delete-confirmation dialogs
 * for the selected dimension and its members, and uses the consolidation scheme tree to choose the
 * organisation view.
 *
 * List plugin over bcm_dimension that carries out the confirmed message-box actions: deleting
 * shared members, pasting a cut member, repairing aggregation factors, opening the new custom
 * dimension form and running the sync.
 *
 * List plugin for dimensions and their members. Most of its logic is in closedCallBack, which
 * dispatches on the action ID of the child form that just closed.
 *
 * 维度成员插件 ，在分录界面中展示
 *
 * Form plugin for the dimension member page. It fills the tree entry grid or the bill list for the
 * selected dimension and for the org scheme tree.
 *
 * @Description 维度列表
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener,
        SelectRowsEventListener, IListPlugin {

    /**
     * Represent a point during execution of the program
     */
    public enum EnumTime {
        /**
         * After initialization
         */
        A,
        /**
         * Before initialization
         */
        B,
        /**
         * C makes searchDimension focus and click the last dimension node; closedCallBack passes
         * it when the dimension form returns "addNew", so the newly created dimension is selected.
         */
        C,
        /**
         * D is handled like A and B in searchDimension: it focuses the cached focusNodeId, or the
         * first dimension when none is cached, and fires that node's click.
         */
        D,
        /**
         * E only refocuses the dimension already cached under dimensionCacheKey and fires no
         * click, so callers that need the member grid rebuilt call refreshMembers themselves
         * afterwards.
         */
        E
    }

    /**
     * Reads the clicked grid row, derives whether it is a shared copy and which number its parent
     * has, then delegates to onhyperLinkClick, which the bill-list hyperlink listener in
     * initialize also calls with isShare false.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        DynamicObject selectMember = getModel().getEntryRowEntity("treeentryentity", event.getRowIndex());
        // A click that does not resolve to a loaded row yields null, and nothing is opened or
        // logged.
        if (selectMember == null) {
            return;
        }
        long memberid = selectMember.getLong("memberid");
        // storagetype holds the StorageTypeEnum index string; only the SHARE value marks the row
        // as a shared copy.
        String storagetype = selectMember.getString("storagetype");
        //选中成员属性 共享
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);
        //父编码字段
        String parentNumber = "";
        // The long number is the path from the root joined by '!'. For "Entity!A!B" the
        // second-to-last segment "A" is the parent; a one-segment root path leaves parentNumber
        // empty.
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(event, memberid, selectMember, parentNumber, isShare);
    }

    /**
     * Resolves the row to the stored member id with getTrueId, re-reads that member and opens its
     * form; a missing member shows an error and writes a failed view log. The success log is also
     * written when the dimension lookup itself returns nothing.
     */
    protected void onhyperLinkClick(HyperLinkClickEvent event, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        // The dimension id comes from the page cache, written by treeOnClick or searchDimension
        // whenever a dimension node is clicked.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "id,membermodel,name,number";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        // Only membermodel is needed beyond the id and name: it names the member entity, which is
        // also the form id that showMemberView opens.
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
        if (dimension != null) {
            long trueId = this.getTrueId(dimension, data, memberId);
            String entityName = dimension.getString("membermodel");
            // The member is re-queried by the resolved id so that issysmember and the real id come
            // from storage rather than from the grid row.
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
            if (member == null) {
                // The message shows both the grid row id and the member id that were looked up,
                // which is what a maintainer needs to find the orphaned row.
                getView().showErrorNotification(String.format(ResManager.loadKDString("数据错误，找不到对应的维度成员：“%1$s--%2$s”。", "DimensionDisplayList_126", "fi-bcm-formplugin", new Object[0]), data.getLong("id"), memberId));
                writeOperationLog(getOperationView(), data.getString("number"), data.getString("name"), getOperationStstusFail());
                return;
            }
            String modelId = getPageCache().get("KEY_MODEL_ID");
            String issysmember = member.getString("issysmember");
            // Shared rows open as SHARE_E and all others as STORE. showMemberView switches to
            // view-only only for SHARE_V or the default-rate scheme, so a hyperlink opens an
            // editable form in every other case.
            DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
            showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
        }
        writeOperationLog(getOperationView(), data.getString("number"), data.getString("name"), getOperationStstusSuccess());
    }

    /**
     * Grid rows can be tree-entry rows whose id is not the stored member id, so the member is
     * searched again by dimension and long number. Intercompany members return memberId unchanged,
     * and when no row matches, memberId is returned as well.
     */
    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");
        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        }
        String trueLongNumber = data.getString("longnumber");
        // Entity long numbers stored in the table start with the root "Entity". A grid path such
        // as "A!B" becomes "Entity!A!B" before the lookup; the bare root "Entity" is left as it
        // is.
        if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber)) {
            String startNumber = trueLongNumber.split("!")[0];
            if (!"Entity".equalsIgnoreCase(startNumber)) {
                trueLongNumber = "Entity!" + trueLongNumber;
            }
        }
        // The dimension filter matters because user-defined dimensions share one member entity, so
        // a long number alone could match rows of another dimension.
        QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
        qf.add(new QFilter("longnumber", "=", trueLongNumber));
        DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        if (loadDy != null) {
            return loadDy.getLong("id");
        }
        return memberId;
    }

    /**
     * 显示维度成员界面
     *
     * @param modelId          模型ID
     * @param dimension        维度对象
     * @param selectMemberId   选择成员信息
     * @param type             选择的成员类型
     * @param issysmember      是否系统成员
     */
    private void showMemberView(String modelId, DynamicObject dimension, String selectMemberId, DimNodeType type, String issysmember) {
        // The page id is built from this page id plus the member id, so each member opened from
        // this page gets its own tab id.
        String pageId = this.getView().getPageId() + "_" + "fromdimtree2" + "_" + selectMemberId;
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);

        // createFormShowParameter takes a map with formId and pkId; the form id is the member
        // entity, so each dimension type opens its own member form.
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        //主数据是否为可编辑状态
        boolean isEnable = true;
        // Virtual shared nodes and members viewed under the default-rate scheme open in VIEW
        // status; everything else opens in EDIT.
        if (type == DimNodeType.SHARE_V || isSelectDefaultRateScheme(dimension.getString("number"))) {//共享节点只能查看 不能修改
            isEnable = false;
        }
        if (isEnable) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }

        // Entity member forms need a scheme. The consolidation app passes the clicked scheme from
        // csltreenodeclick; the report app always substitutes the model's default report scheme
        // id.
        if (dimension.getString("membermodel").equals("bcm_entitymembertree")) {
            String cslSchemeId = getPageCache().get("csltreenodeclick");
            if (isRPT()) {
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);
        }

        showParameter.setPageId(pageId);

        // Any node type other than STORE passes a localized "shared" marker in isstorage, which
        // the member form reads as a custom parameter.
        if (type != DimNodeType.STORE) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DimensionDisplayList_127", "fi-bcm-formplugin", new Object[0]));
        }
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimensionId", dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        // nodeId and pageId let the member form refer back to this page and the dimension it was
        // opened from.
        showParameter.setCustomParam("nodeId", getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("issysmember", issysmember);
        showParameter.setCustomParam("pageItem", getPageCache().get("pageItem"));
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        // The close callback uses dimenMemRefreshKey, so closedCallBack rebuilds the dimension
        // tree and the members when the member form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * Returns true only for the entity dimension when the focused scheme tree node's display text
     * equals the DefaultRate name. The comparison uses node text, not an id, so renaming the node
     * changes the result.
     */
    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (!CollectionUtils.isEmpty(focusNode) && CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads every member matching the filters once and serves later searches from the shared
     * common cache; the result is ordered by level, then dseq.
     */
    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        // The key holds the entity name, the model id and the filters, so each dimension and
        // scheme keeps its own rows until deleteSearchCache drops every "MemberSearch_" key.
        // Rows are ordered by level, then dseq.
        String key = "MemberSearch_" + entityName + "_" + modelId + "_" + Arrays.toString(filters);
        // Arrays.toString(filters) joins the key, so an entry is reused only when the filters
        // print the same way.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(key,
                () -> {
                    return QueryServiceHelper.query(entityName, fields, filters, "level,dseq");
                });
    }

    /**
     * Searches the member list of the current dimension and moves the grid focus to the next or
     * previous hit. searchType is 1 for Enter and the down arrow and -1 for the up arrow. Both the
     * member rows and the DimensionMemberSearch object are cached, so repeated presses step
     * through one result list.
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        TreeView tree = getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        String dimensionId = getPageCache().get(dimensionCacheKey);
        // A focused dimension node takes precedence over the cached id, so a search right after a
        // tree click uses the new dimension.
        if (state.getFocusNode() != null) {
            dimensionId = state.getFocusNode().get("id").toString();
        }
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        // A model id of 0 is treated as no model selected; the search stops with a tip.
        if (modelId == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String entityName = getPageCache().get(memberformCacheKey);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimensionId)));

        String searchText = getPageCache().get("searchText");
        // The search object is cached per model, dimension and text, with no separator between
        // them: model 12, dimension 34 and text "cash" give "1234cash". Entity searches append the
        // focused scheme id, so each scheme keeps its own hit list.
        String searchKey = getModelId() + dimensionId + searchText;
        // Entity members with a business expiry date set are left out of the search, matching what
        // buildMemberTrees shows in the grid.
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
            TreeView cslTree = getView().getControl("cslschemetree");
            searchKey += cslTree.getTreeState().getFocusNodeId();
            // In the report app the search covers the default report scheme's members plus the
            // root "Entity" row, whatever scheme the root carries.
            if (isRPT()) {
                filter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId)).or("number", "=", DimTypesEnum.ENTITY.getNumber()));
            } else {
                // In the consolidation app the scheme filter applies only when the focused scheme
                // node has a non-empty parent id; otherwise no scheme condition is added.
                if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isNotEmpty(cslTree.getTreeState().getFocusNode().get("parentid").toString()) || "0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                    filter.and("cslscheme", "=", LongUtil.toLong(getPageCache().get("csltreenodeclick")));
                }
            }
        }

        // Rows with status "A" are excluded here as in every member query of this class, so search
        // results match the rows the grid can show.
        QFilter statusFilter = new QFilter("status", "!=", "A");
        QFilter[] memberFilters = new QFilter[]{filter, statusFilter};

        String selectMemberFields = getSelectMemberFields(entityName);
        DynamicObject[] members = getAllMembersByCache(modelId, entityName, selectMemberFields, memberFilters).toArray(new DynamicObject[0]);

        // getProperties with a null app id lists the columns the search compares against and
        // writes into.
        List<String> properties = getProperties(entityName, null);
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch = null;
        try {
            // Cache.get builds the search object only when the key is absent. A loader failure is
            // logged and leaves the search null, and the method then returns without any message.
            dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearch(members, properties, searchContent, getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            log.error("dimension search error." + ThrowableHelper.toString(e));
        }

        if (dimensionMemberSearch == null) {
            return;
        }

        // After a dimension switch the hit index restarts at the beginning; the flag is reset to
        // "false" only after a hit is found and expanded.
        if ("true".equals(getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }

        // A non-empty return is a message explaining why the index cannot move in that direction;
        // it is shown instead of searching.
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        if (StringUtils.isNotEmpty(setResult)) {
            getView().showTipNotification(setResult);
            return;
        }

        // doSearch fills the grid rows it needs and returns the row to focus, or a negative value
        // when nothing matched.
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) getModel(), properties, "treeentryentity");
        if (focusRowIndex < 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Expands the ancestors of the found row so it becomes visible, then selects it.
        dimensionMemberSearch.expandSearchedMemberRow(this, getModel(), "treeentryentity", focusRowIndex);
        getPageCache().put("dimensionChange", "false");
    }

    /**
     * Used as the Cache loader; it receives the member array and the column list that the search
     * compares against.
     */
    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText, String formId) {
        return new DimensionMemberSearch(dimensionMembers, entryFields, searchText, formId);
    }

    /**
     * Clears every page-cache key the member search uses and resets the search box both on the
     * client and in the Search control. Both search caches are emptied for all entries, not just
     * this page's, so any member change forces the next search to reload.
     */
    protected void deleteSearchCache() {
        getPageCache().remove("allshowrowid");
        getPageCache().remove("rowlist");
        getPageCache().remove("rowcount");
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // The client call clears the text shown in the box, while setSearchKey below clears the
        // value the server-side control holds.
        proxy.invokeControlMethod("searchap", "setSearchCondition", "");
        Search search = getControl("searchap");
        search.setSearchKey("");
        getPageCache().remove("search");
        getPageCache().remove("searchText");
        getPageCache().remove("lastsearch");
        getPageCache().remove("lastselect");
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        // invalidateAll drops every cached DimensionMemberSearch, and the next line drops every
        // cached member list whose key begins with "MemberSearch_".
        dimensionMemberSearchLoadingCache.invalidateAll();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    /**
     * Resets list state, cut state and toolbar visibility whenever a dimension is shown in the
     * tree grid. Each dimension-specific rule below is an on/off pair, so switching dimensions
     * never leaves a button state from the previous one.
     */
    protected void handleOnClickCommonEvent(String dimensionNum) {
        deleteSearchCache();
        AbstractGrid control = getControl("billlistap");
        // Removing the sort, old condition and column filter from the bill list's entry state
        // keeps the previous dimension's filters from being applied to the new one.
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);
        // A pending cut is discarded on dimension switch, so a paste can only move a member within
        // the dimension it was cut from.
        getPageCache().put("cutmember", null);
        getPageCache().put("allcutmember", null);
        editEnable(true);
        // Search and the up and down arrows are disabled for the intercompany dimension, which is
        // shown in a bill list rather than the tree grid.
        if ("InternalCompany".equals(dimensionNum)) {
            getView().setEnable(false, new String[]{"searchap", "imageup", "imagedown"});
        } else {
            getView().setEnable(true, new String[]{"searchap", "imageup", "imagedown"});
        }

        // The add-scheme button appears only for the entity dimension outside the report app;
        // report models always use the default report scheme.
        if ("Entity".equals(dimensionNum) && !isRPT()) {
            getView().setVisible(true, new String[]{"baritemaddscheme"});
        } else {
            getView().setVisible(false, new String[]{"baritemaddscheme"});
        }

        // Period members cannot be shared, so the add-share button is hidden for the period
        // dimension.
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            getView().setVisible(false, new String[]{"baritemaddshare"});
        } else {
            getView().setVisible(true, new String[]{"baritemaddshare"});
        }

        // Cut and paste are hidden for the intercompany dimension.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            getView().setVisible(Boolean.FALSE, new String[]{"baritemcut", "baritempaste"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"baritemcut", "baritempaste"});
        }
    }

    /**
     * Returns the focused node's id, or the cached dimension id when the tree has no focus, for
     * example when the click was fired in code before a focus was set.
     */
    protected String getSelectDimensionId(TreeView tree) {
        String dimensionID;
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = getPageCache().get(dimensionCacheKey);
        }
        return dimensionID;

    }

    /**
     * Rebuilds the member view for the dimension chosen in the tree. Table mode for entity,
     * account and user-defined members loads the bill list and disables the structural buttons;
     * every other case builds the tree grid. The id is cached first because buildMemberTrees and
     * every toolbar action read it from the page cache.
     */
    protected void treeOnClick(TreeView tree) {
        String dimensionID = getSelectDimensionId(tree);

        // The old rows are removed first, so a dimension without members shows an empty grid
        // rather than the previous dimension's rows.
        getModel().deleteEntryData("treeentryentity");
        getPageCache().put(dimensionCacheKey, dimensionID);
        // dimensionChange tells the next search to restart its hit index; the search resets the
        // flag to "false" after its first hit.
        getPageCache().put("dimensionChange", "true");
        DynamicObject dimension = this.getDimension(dimensionID);

        String pageItem = getPageCache().get("pageItem");
        if (dimension != null) {
            String dimMemberSign = dimension.getString("membermodel");
            // Only these three member entities have list layouts (see mappedList2TreeOfDim); other
            // dimensions always use the tree grid even when table mode is cached.
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign)
                    || "bcm_accountmembertree".equals(dimMemberSign)
                    || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                this.buildMemberList();
                getView().setEnable(Boolean.FALSE, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                getView().setVisible(false, new String[]{"barsycnbymember"});
            } else {
                buildMemberTrees(dimension, dimensionID);
                // updateView pushes the rows that buildMemberTrees wrote into the model out to the
                // client grid.
                getView().updateView("treeentryentity");
                getView().setEnable(true, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
                getView().setVisible(true, new String[]{"barsycnbymember"});
            }
        }

    }

	/**
	 * Closed child forms return through here, and each branch reloads only what that form could
	 * have changed. Most branches read ids that were stored in the page cache before the form was
	 * opened.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 根据回调ID的不同进行处理
		if (dimenRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) { // 新增维度回调
			// 树控件重新设置一下
			if(!"show_table".equals(getPageCache().get("pageItem"))){
			// In tree mode the dimension tree is rebuilt from scratch; in table mode only the bill
			// list is reloaded.
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			tree.deleteAllNodes();
			String returndataString = closedCallBackEvent.getReturnData() == null ? "" : closedCallBackEvent.getReturnData().toString();
			// The dimension form returns "addNew" after creating a dimension. C then focuses the
			// last node, which is the new dimension; any other return refocuses the cached
			// dimension and reloads its members while keeping the expanded rows.
			if ("addNew".equals(returndataString)) {
				searchDimension(EnumTime.C, null);
				// 扩展模型时按钮状态处理
				switchExtendsModelBtnMode();
			} else {
				searchDimension(EnumTime.E, null);
				refreshMembers();
			}
			}else{
				buildMemberList();
			}
		} else if (dimenMemRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) { // 添加成员回调
			if(!"show_table".equals(getPageCache().get("pageItem"))){
			// Runs before the rebuild so that, when the member form edited a member of another
			// dimension, the refresh targets that dimension.
			updatePageCache(closedCallBackEvent);
			// 树控件重新设置一下
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			tree.deleteAllNodes();
			searchDimension(EnumTime.E, null);

			// 如果因为维度刷新，则不判断回调值了，肯定要刷
			String memberId = this.getPageCache().get(memberformCacheKey);
			// memberId here holds the cached member entity name, not a member id. The reload runs
			// when the action id equals dimenMemRefreshKey exactly, or when the form returned that
			// entity name.
			if(dimenMemRefreshKey.equals(closedCallBackEvent.getActionId()) || 
					( closedCallBackEvent.getReturnData() != null
					&& memberId.equals(closedCallBackEvent.getReturnData().toString()))){
				refreshMembers();
			}

			// 实体成员属性处理
			DynamicObject selectDimensionDynamicObject = getDimension();
			// For the entity dimension, when exactly one row is selected and it is a virtual
			// shared node, the edit buttons are disabled again after the reload.
			if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
				TreeEntryGrid control = this.getControl("treeentryentity");
				int[] selectRows = control.getSelectRows();
				// getEndIndex() != 0 guards against a grid with no rows, where the selected index
				// would not refer to an entity.
				if (selectRows.length == 1 && control.getEntryData().getEndIndex() != 0) {
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
					if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
						editEnable(false);
					}
				}
			}
			
			// 更新维度成员的变更时间
			String dimensionID = getPageCache().get(dimensionCacheKey);
			String modelID = getPageCache().get("KEY_MODEL_ID");
			// 维度成员按照方案排序,需要取方案的变更时间
			//默认方案
			Long cslschemeId = 0L;
			// Records the member change time for the dimension. Entity members are ordered per
			// scheme, so the report app uses the row numbered DefaultScheme and the consolidation
			// app uses the clicked scheme; every other dimension uses scheme 0.
			if ("bcm_entitymembertree".equals(memberId)) {
				if (isRPT()) {
					QFilter qf = new QFilter("number", "=", "DefaultScheme");
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme","id", qf.toArray());
					cslschemeId = dynamicObject.getLong("id") ;
				} else if (isCM()) {
					cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
				}
			}
			DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelID), cslschemeId, Long.parseLong(dimensionID),
					"changetime");
			
			}else{
				buildMemberList();
			}
		} else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
			// The currency F7 opened by systemImport returns the selected base-data rows; a null
			// return means the user closed it without choosing.
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData == null){
				return;
			}
			// All currency members, their process members and the logs are created in one
			// transaction. Any failure marks a rollback and is rethrown as KDBizException, so a
			// partial import is not kept.
			try (TXHandle tx = TX.required("bcm_CYImp")){
				try {
					ListSelectedRowCollection returnData1 = (ListSelectedRowCollection)returnData;
					List<ListSelectedRow> collect = returnData1.stream().collect(Collectors.toList());
					List<String> opDescriotions = new ArrayList<>();
					for (ListSelectedRow bdCY : collect) {
						// Creates one currency member per selected row, and a process member for
						// each currency created. A null return skips the process member and the
						// log line for that row.
						DynamicObject curr = DimensionServiceHelper.createCurrencyMember(getModelId(), ((DynamicObject) getModel().getValue("model"))
								.getString("number"), bdCY.getNumber(), bdCY.getName(), this.getClass().getName());

						if (curr != null) {
							DimensionServiceHelper.createProcessMember(getModelId(), curr, ((DynamicObject) getModel().getValue("model"))
									.getString("number"), this.getClass().getName());
							curr.set("dimension.number", "Currency");
							// Each created member contributes "number  name", which is then
							// wrapped in the localized import-success text for the batch operation
							// log.
							opDescriotions.add(curr.getString("number")+"  "+curr.getString("name"));
						}
					}
					// batchCurrencyModifyLog catches its own exceptions, so a failure to write the
					// modify log does not roll back the import.
					batchCurrencyModifyLog(returnData1);

					if (opDescriotions.size() > 0) {
						//添加操作日志
						opDescriotions = opDescriotions.stream().
								map(desc -> String.format(ResManager.loadKDString("“%1$s ”系统引入成功。",
										"DimensionDisplayList_106", "fi-bcm-formplugin", new Object[0]), desc))
								.collect(Collectors.toList());
						OperationLogUtil.batchWriteOperationLog(this.getView(),ResManager.loadKDString("系统引入",
								"DimensionDisplayList_107", "fi-bcm-formplugin", new Object[0]), opDescriotions, getModelId());
					}
				} catch (Throwable e) {
					tx.markRollback();
					log.error("error", e);
					throw new KDBizException(e.getMessage());
				}
			}
			// The members are reloaded after the transaction has closed, so the grid reads the
			// committed rows.
			refreshMembers();
		} else if("importPage".equals(closedCallBackEvent.getActionId())){
			//引入成员回调
			refreshMembers();
		}else if("btnaddgroup".equals(closedCallBackEvent.getActionId()) || "btneditgroup".equals(closedCallBackEvent.getActionId())){
			//增加成员组别
			buildCslTree();
		}else if(!"isfileimport".equals(closedCallBackEvent.getActionId())){
		// The reference-check form opened by deleteMember returns here. With delete_refer cached
		// it opens the member reference report for the ids in currentSelectMember; otherwise it
		// opens the dimension reference report with the bizRule, convertDiff and convertSetting
		// maps cached by the check.
		if("dimension_quote_report".equals(closedCallBackEvent.getActionId())
				&& closedCallBackEvent.getReturnData() != null){
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("bcm_dimensionreport");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				if (getPageCache().get("delete_refer") != null) {
					parameter.setFormId("bcm_memreferreport");
					// currentSelectMember is the JSON list of selected ids that deleteMember wrote
					// before running its reference checks.
					List<Long> selectIds = SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
					parameter.setCustomParam("memIds", selectIds);
					parameter.setCustomParam("model", getModelId());
					parameter.setCustomParam("dimension", Long.parseLong(getPageCache().get(DimensionDisplayList.dimensionCacheKey)));
					parameter.setCustomParam("entityName", getPageCache().get(DimensionDisplayList.memberformCacheKey));
					getView().showForm(parameter);
					return;
				}
				parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin", new Object[0]));
				if(getPageCache().get("bizRule") != null){
					parameter.setCustomParam("bizRule", SerializationUtils.fromJsonString(getPageCache().get("bizRule"), Map.class));
				}
				if(getPageCache().get("convertDiff") != null){
					parameter.setCustomParam("convertDiff", SerializationUtils.fromJsonString(getPageCache().get("convertDiff"), Map.class));
				}
				if(getPageCache().get("convertSetting") != null){
					parameter.setCustomParam("convertSetting", SerializationUtils.fromJsonString(getPageCache().get("convertSetting"), Map.class));
				}
				getView().showForm(parameter);
		} else if ("delete_close".equals(closedCallBackEvent.getActionId())
				&& MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
			ThreadCache.put("isDeleteForce",false);
			// The Yes answer to the full-delete prompt runs deleteMemberImpl. The shared-node
			// structure is then resynced, because deleted stored members may have had shared
			// copies elsewhere in the tree.
			deleteMemberImpl();
			this.getView().setEnable(Boolean.TRUE, new String[] { "baritemaddsub", "baritemaddlevel" });
			// 维度成员需要删除 维度成员权限数据
			String entityName = getPageCache().get(DimensionDisplayList.memberformCacheKey);
			long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
			long dimensionID = Long.parseLong(getPageCache().get(DimensionDisplayList.dimensionCacheKey));
			ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName,modelId,dimensionID);
			// 删除维度成员权限数据
			List<String> list = SerializationUtils.fromJsonString(getPageCache().get("allMembers"),List.class);
			List<Long> listLong = list.stream().map(Long::valueOf).collect(Collectors.toList());
			PermClassEntityHelper.deleteEntities(listLong, modelId);
		}else if("delete_close_share".equals(closedCallBackEvent.getActionId()) 
				&& MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())){
			// Deletes selected shared nodes and all nodes below them, leaving the base stored
			// members alone. Rows, logs, OLAP members and aggregation factors are handled in one
			// transaction; the search cache and both trees are refreshed after it.
			String entityName = getPageCache().get(DimensionDisplayList.memberformCacheKey);
			String dimensionID = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
			Set<String> deleteTreeMember = new HashSet<>(16);
			// getallnodeAndCopy returns the whole dimension tree as a map, so descendants are
			// found in memory instead of one query per level.
			Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName,dimensionID, getPageCache().get("KEY_MODEL_ID"));
			//得到下级子节点
			Set<String> setchild =new HashSet<>(16);
			List<Long> nodeIds = SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
			nodeIds.forEach(nodeId -> {
				// Collects the child copies of each selected node; the loop below then expands
				// each of them to every level beneath it.
				setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(), treesMap,new HashSet<String>()));
			});
			Set<Long> setParent = new HashSet<Long>(16);
			try (TXHandle tx = TX.required("bcm_delete_comfirm_share")) {
				try {
					String modelId = getPageCache().get("KEY_MODEL_ID");
					String modelNum = MemberReader.findModelNumberById(modelId);
					String dimNum = getPageCache().get("dimensionNum");
					Multimap<String, Pair<String,Integer>> multimap = ArrayListMultimap.create();
					List<String> opDescriptions = new ArrayList<>(10);
					for(String s : setchild){
						deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<String>()));
						// Each collected node is loaded to log its number and name and to remember
						// its parent, whose leaf flag is checked after the delete.
						DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityName, "id,number,name,parent.id,parent.number,aggoprt");
						opDescriptions.add(String.format(ResManager.loadKDString("编码“%1$s”(共享)  ，名称“%2$s”。","DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),current.getString("number"),current.getString("name")));
						setParent.add(current.getLong("parent.id"));
						String parentNumber = current.getString("parent.number");
						String storageType = current.getString("parent.storagetype");
						//删除Mo上数据
						if("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)){
							// For entity members whose parent is not shared, the derived OLAP
							// member, which combines member and parent numbers, is dropped at
							// once.
							OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum, OlapPresetHelper.getDeriveNum(current, parentNumber));
						}
						int aggOprt = current.getInt("aggoprt");
						// Groups each deleted node under its parent number with its aggregation
						// operator, so batchDropAggFactor can remove the factors once the rows are
						// gone.
						multimap.put(parentNumber, Pair.onePair(current.getString("number"),aggOprt));
					}
					//日志
					if (opDescriptions.size() > 0) {
						opDescriptions = opDescriptions.stream().
								map(desc -> String.format(ResManager.loadKDString("“%1$s”删除成功。",
										"DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
								.collect(Collectors.toList());
						OperationLogUtil.batchWriteOperationLog(this.getView(),ResManager.loadKDString("删除",
								"DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), opDescriptions, getModelId());
					}
					//删除所有子节点包括不满足查询条件的下级
					deleteAccountpart(deleteTreeMember.toArray());
					// 添加维度变化日志
					addDimensionChangeLog(deleteTreeMember);

					//检查重定向成员是否需要修改
					if(memberModels.contains(entityName)){
						// For entities in memberModels, other members that point at a deleted row
						// through assostoremem have the link cleared before the rows disappear.
						String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
						DynamicObjectCollection docs = QueryServiceHelper.query(entityName,selectFields,new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(deleteTreeMember))});
						updateRedirectMember(docs, entityName);
					}
					// 删除逻辑 ，删除选中的节点并且修改父级的叶子节点状态
					DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), deleteTreeMember.toArray());

					//更新解析帮助
					AnalysisPageServiceHelper.checkAnalysisHelperMember(deleteTreeMember);
					// Each parent that has no children left is turned into a leaf, and a dynamic
					// parent becomes stored.
					for (Long pid : setParent){
						updateParentIsLeafByParent(getModelId(), pid,entityName);
					}
					//删除mo 中的 聚合因子
					OlapServiceHelper.batchDropAggFactor(modelNum,dimNum,multimap);
					//删除自定义属性
					deleteCustomProValues(getModelId(),deleteTreeMember);
				} catch (Throwable e) {
					// Any failure rolls back every row change; only the message travels up in the
					// KDBizException.
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			// The UI refresh runs after the transaction, so the trees and caches reflect committed
			// data.
			deleteSearchCache();
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			tree.deleteAllNodes();
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
			searchDimension(EnumTime.E, null);
			// 刷新成员
			refreshMembers();
		}else if(closedCallBackEvent.getActionId().equals("addNewDim")){
			// The new-dimension chooser returns "2" for an extension dimension and another value
			// for a custom dimension; an empty return means the chooser was closed.
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			if (dimChoice == null || dimChoice.isEmpty())
				return;

			if (dimChoice.equals("2")) {
				QFilter qf = new QFilter("model","=",getModelId());
				// A model may hold only one extension dimension, so its add form opens only when
				// none exists yet.
				boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
				if (exists) {
					this.getView().showMessage(
							ResManager.loadKDString("一个体系仅能创建一个拓展维度。", "ExtDimEditPlugin_179",
									"fi-bcm-formplugin", new Object[0]));
				} else {
					FormShowParameter param = new FormShowParameter();
					param.setStatus(OperationStatus.ADDNEW);
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.getOpenStyle().setTargetKey("_submaintab_");
					param.setCaption(ResManager.loadKDString("拓展维度-新增", "ExtDimEditPlugin_181", "fi-bcm-formplugin",
							new Object[0]));
					param.setFormId("bcm_extdimedit");
					param.setCustomParam("model", getModelId());
					// The extension form closes with dimenRefreshKey, which rebuilds the dimension
					// tree.
					CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
					param.setCloseCallBack(closeCallBack);
					this.getView().showForm(param);
				}
				return;
			}
			// Every other choice goes through the two-step confirm; its Yes answer in
			// confirmCallBack opens the custom dimension form.
			addNewDimConfirm("addnewdim_confirm_two");
		}else if(closedCallBackEvent.getActionId().equals("show_config_callback")){
			// The show-config dialog returns the chosen page mode, "show_tree" or "show_table"; it
			// is cached as pageItem before the members are rebuilt in that mode.
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			// 对话框窗口close，不进行处理
			if (dimChoice == null || dimChoice.isEmpty())
				return;
			
			String dimensionID = getPageCache().get(dimensionCacheKey);
			// No cached dimension id means no dimension was selected, and the mode cannot be
			// applied.
			if (StringUtils.isEmpty(dimensionID)) {
				throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin",
						new Object[0]));
			}
			DynamicObject dimension = this.getDimension(dimensionID);
			this.getPageCache().put("pageItem", dimChoice);
			buildMembersData(dimension);
		}else if("custom_pro_imp_cb".equals(closedCallBackEvent.getActionId())){
			Object returnData = closedCallBackEvent.getReturnData();
			// The custom property import form returns Boolean true on success; any other return
			// shows nothing.
			if(returnData != null && (boolean)closedCallBackEvent.getReturnData()){
				this.getView().showSuccessNotification(ResManager.loadKDString("导入成功",
						"DimensionDisplayList_219", "fi-bcm-formplugin", new Object[0]));
			}
		}
		}
	}

	/**
	 * When the member form returns a map flagged member_edit whose entity name or dimension id
	 * differs from the cache, both cache entries are replaced so the following refresh targets
	 * that dimension. A null or differently flagged return leaves the cache as it is.
	 */
	private void updatePageCache(ClosedCallBackEvent closedCallBackEvent){
		Map<String,String> returnData1 = (Map<String,String>)closedCallBackEvent.getReturnData();
		if(returnData1 != null){
			if("member_edit".equals(returnData1.get("flag"))){
				String entityNameOld = getPageCache().get(DimensionDisplayList.memberformCacheKey);
				String dimIdOld = getPageCache().get(DimensionDisplayList.dimensionCacheKey);
				String entityName = returnData1.get("entityName");
				String dimId = returnData1.get("dimId");
				if(!entityNameOld.equals(entityName) || !dimIdOld.equals(dimId)){
					getPageCache().put(DimensionDisplayList.memberformCacheKey, entityName);
					getPageCache().put(DimensionDisplayList.dimensionCacheKey, dimId);
				}
			}
		}

	}

	/**
	 * Looks only at the direct children of root and returns the one with the given id. When none
	 * matches, for example after the cached dimension was deleted, it falls back to the first
	 * child, so root needs at least one child.
	 */
	private TreeNode searchTreeNode(TreeNode root, String nodeId) {
		for (TreeNode node : root.getChildren()) {
			if (nodeId.equals(node.getId())) {
				return node;
			} 
		}
		return root.getChildren().get(0);
	}

    /**
     * Carries out the confirmed delete of the members listed in allMembers. It removes base member
     * records, the tree rows of every node carrying a deleted number and their descendants, and
     * the dependent data: permissions, defaults, analysis settings, redirect links, custom values,
     * task statuses, companion members and OLAP members. Everything runs in one transaction, and
     * the trees are rebuilt afterwards.
     */
    private void deleteMemberImpl() {
        String allMemPageCache = getPageCache().get("allMembers");
        List<String> toDelMembers = SerializationUtils.fromJsonString(allMemPageCache, List.class);
        // An empty or missing list returns without touching data or the UI.
        if (CollectionUtils.isEmpty(toDelMembers)) {
            return;
        }
        List<Long> ids = LongUtil.toLongList(toDelMembers);
        List<String> memberIds = new ArrayList<>(toDelMembers.size());
        Set<String> numbers = new HashSet<>(16);
        Set<String> rateAccountNum = new HashSet<>(16);
        Set<String> olapNumbers = new HashSet<>(16);
        long modelId = getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
        // The member entity is derived from the dimension number instead of the page cache, so it
        // always matches the dimension being deleted from.
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);


        // TX.required() runs the whole delete in one transaction; the catch at the end marks it
        // for rollback on any failure.
        try (TXHandle tx = TX.required()) {
            try {
                String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
                DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
                // Keying by id removes duplicate rows before the classification below.
                Map<Long, DynamicObject> memberMap = new HashMap<>(docs.size());
                docs.forEach(d -> {
                    DynamicObject object = memberMap.put(d.getLong("id"), d);
                });
                List<String> opDescriptions = new ArrayList<>(16);
                // Stored rows contribute their base member id, number, log text and OLAP number;
                // entity rows also add the derived parent-child number. Account numbers containing
                // "UserdefinedRate", such as "UserdefinedRate3", add a twin "BOYUserdefinedRate3";
                // a bare "UserdefinedRate" adds nothing.
                memberMap.forEach((k, obj) -> {
                    String st = obj.getString("storagetype");
                    String parentNumber = obj.getString("parent.number");
                    if (!StorageTypeEnum.SHARE.index.equals(st)) {
                        memberIds.add(obj.getString("member"));
                        String number = obj.getString("number");
                        String name = obj.getString("name");
                        numbers.add(number);
                        opDescriptions.add(number + "  " + name);
                        olapNumbers.add(number);
                        if ("bcm_entitymembertree".equals(entityName)) {
                            olapNumbers.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                        }
                        if ("bcm_accountmembertree".equals(entityName) && number.contains("UserdefinedRate") && number.replace("UserdefinedRate", "").length() > 0) {
                            rateAccountNum.add("BOYUserdefinedRate" + number.replace("UserdefinedRate", ""));
                        }
                    } else {
                        // A shared entity row contributes only its derived OLAP number, and only
                        // when its parent is not itself shared.
                        if ("bcm_entitymembertree".equals(entityName) && StorageTypeEnum.SHARE.index.equals(st)) {
                            if (!StorageTypeEnum.SHARE.index.equals(obj.getString("parent.storagetype"))) {
                                olapNumbers.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                            }
                        }
                    }
                });
                // Removes the base member records referenced by the stored rows; shared rows
                // reference the same base member and leave it alone.
                deleteMembers(entityName, memberIds);
                // The "entity" key is written by a grid row click or an intercompany tree click.
                // When it names the entity tree, distribution and scheme-assignment rows for the
                // deleted ids are removed as well.
                if ("bcm_entitymembertree".equals(getPageCache().get("entity"))){
                    QFilter filter = new QFilter("entity", "in", LongUtil.toLongList(toDelMembers));
                    BusinessDataWriter.delete("bcm_distributionentity", new QFilter[]{filter});
                    BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{filter});
                }

                // 取出所有的树节点的数据
                Set<String> lstreeparent = new HashSet<>(16);
                Set<String> memberTreeIds = new HashSet<>(16);
                // The whole dimension tree as id/parent maps lets every node's descendants be
                // found without more queries.
                List<Map<String, String>> allNodes = QueryTreenodeHelper.getallnode(entityName, String.valueOf(dimId), String.valueOf(modelId));
                QFilter filter = new QFilter("model", "=", modelId);
                // Finds every tree row carrying a deleted number, including shared copies with the
                // same number. User-defined dimensions share one entity, so their query also
                // filters on the dimension.
                filter.and("number", "in", numbers);
                if ("bcm_userdefinedmembertree".equals(entityName)) {
                    filter.and("dimension", "=", dimId);
                }
                DynamicObjectCollection docs2 = QueryServiceHelper.query(entityName,
                        "id,parent,number", filter.toArray());
                Multimap<String, DynamicObject> numberMap = HashMultimap.create();
                docs2.forEach(d -> numberMap.put(d.getString("number"), d));
                // Each such node adds itself and all its descendants to memberTreeIds, and its
                // parent id to lstreeparent for the leaf update after the rows are gone.
                for (String number : numbers) { // 找到下面的子节点
                    Collection<DynamicObject> dcs = numberMap.get(number);
                    if (dcs == null || dcs.size() == 0) {
                        continue;
                    }
                    for (DynamicObject obj : dcs) {
                        String treeid = obj.getString("id");
                        String treeparent = obj.getString("parent");
                        lstreeparent.add(treeparent);
                        Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, allNodes, new HashSet<String>());
                        memberTreeIds.addAll(setchild);
                    }
                }
                deleteAccountpart(memberTreeIds.toArray());
                // Removes the BOY twin accounts collected above, their aggregation factors and
                // their OLAP members.
                deleteAccountYA(rateAccountNum, modelNum, dimNum);
                addDimensionChangeLog(memberTreeIds);
                // Deletes all collected tree rows, including the shared copies and their subtrees.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(),
                        memberTreeIds.toArray());

                // 实体成员同时需要删除共享树上的其他成员
                if ("bcm_entitymembertree".equals(entityName)) {
                    // For entities, shared nodes that were in the original selection and sit under
                    // a stored parent also have their derived OLAP members dropped.
                    Set<String> dropOlapMember = new HashSet<>(16);
                    Map<String, DynamicObject> allOrgMap = QueryServiceHelper.query(entityName, "parent,storagetype", new QFilter[]{new QFilter("model", "=", getModelId()),
                            new QFilter("id", "in", LongUtil.toLongList(memberTreeIds))}).stream().collect(Collectors.toMap(p -> p.getString("id"), p -> p, (v1, v2) -> v2));

                    for (Map<String, String> map : allNodes) {
                        for (String sid : memberTreeIds) {
                            // Matches nodes that are both in the collected set and in the original
                            // selection, so shared copies reached only through a number are not
                            // touched here.
                            if (sid.equals(map.get("id")) && toDelMembers.contains(sid)) {
                                DynamicObject node = allOrgMap.get(sid);
                                if (null == node){
                                    continue;
                                }
                                String storageType = node.getString("storagetype");
                                if (storageType.equals(StorageTypeEnum.SHARE.getOIndex())) {
                                    DynamicObject parent = allOrgMap.get(node.get("parent.id"));
                                    if (!(parent == null) && ! parent.getString("storagetype").equals(StorageTypeEnum.SHARE.getOIndex())){
                                        dropOlapMember.add(OlapPresetHelper.getDeriveNum(map.get("longnumber")));
                                    }
                                }
                            }
                        }
                    }
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, dropOlapMember);
                }
                // The log lists stored members only, each wrapped in the localized delete-success
                // text.
                if (opDescriptions.size() > 0) {
                    List<String> op = opDescriptions.stream().map(desc -> String.format(
                                    ResManager.loadKDString("“%1$s”删除成功。", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
                            .collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), op, getModelId());
                }
                // Each parent that lost all its children becomes a leaf, and a dynamic parent is
                // switched to stored.
                for (String ss : lstreeparent) {
                    updateParentIsLeafByParent(modelId, Long.parseLong(ss), entityName);
                }
                // Member permissions, dimension default values and analysis-page settings are
                // cleared for every deleted tree row.
                deleteMemberPerm(memberTreeIds, dimId, modelId);
                QueryDimensionServiceHelper.delectDimensionDefaultValue(memberTreeIds, dimNum, modelId);// 删除默认值
                AnalysisPageServiceHelper.checkAnalysisHelperMember(memberTreeIds);// 删除分析页设置
                if (memberModels.contains(entityName)){
                    updateRedirectMember(docs, entityName);
                }
                // Dimensions whose entities appear in dimMapEntityIds also get their dimension
                // mapping members updated for the deleted ids.
                if (AccountMemberUtil.dimMapEntityIds.contains(entityName)){
                    AccountMemberUtil.updateDimMapMember(memberTreeIds, dimId, modelId);
                }
                // 删除关联自定义维度对应的字典值数据
                deleteCustomProValues(modelId, toDelMembers);
                // 删除内部交易成员
                if ("bcm_entitymembertree".equals(entityName)) {
                    // Deleting entities also removes intercompany members with the same numbers
                    // and the task statuses of the deleted rows, plus my-company members when that
                    // dimension exists. Deleting currencies removes the matching process members.
                    deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", numbers);
                    deleteTaskStatus(memberTreeIds);
                    if (DimensionServiceHelper.existsMyCompanyDim(modelId)) {
                        deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymember", numbers);
                    }
                } else if ("bcm_currencymembertree".equals(entityName)) {
                    // 删除过程维度辅助表
                    deleteAdditionalMember(DimTypesEnum.PROCESS.getNumber(), "bcm_processmember", numbers);
                }

                // The forced drop removes the collected numbers from the OLAP dimension; it is
                // skipped when only shared rows were deleted.
                if (olapNumbers.size() > 0) {
                    // 删除olap中的维度成员数据
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, olapNumbers);
                }
                // Same scheme choice as in closedCallBack: DefaultScheme in the report app, the
                // clicked scheme in the consolidation app, otherwise 0.
                Long schemeId = 0l;
                if ("bcm_entitymembertree".equals(entityName)) {
                    if (isRPT()) {
                        QFilter qf = new QFilter("number", "=", "DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                        schemeId = dynamicObject.getLong("id");
                    } else if (isCM()) {
                        schemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }
                }
                DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, dimId, "changetime");
            } catch (Throwable e2) {
                // Any throwable marks the transaction for rollback, and only its message is passed
                // on in the KDBizException.
                tx.markRollback();
                throw new KDBizException(e2.getMessage());
            }
        }
        // Runs after commit: clears search caches, rebuilds the dimension tree on the same node
        // and reloads members while keeping expansion.
        deleteSearchCache();
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        tree.deleteAllNodes();
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
        searchDimension(EnumTime.E, null);
        refreshMembers();
    }

    /**
     * Deletes the custom property values of the given member ids in the model; the ids arrive as
     * strings and are converted to longs.
     */
    private void deleteCustomProValues(Long modelID, Collection<String> toDelMembers) {
        QFilter qf = new QFilter("model", "=", modelID);
        qf.and("member", "in", LongUtil.toLongList(toDelMembers));
        DeleteServiceHelper.delete("bcm_dimcustompro_value", qf.toArray());
    }

    /**
     * Deletes base member records by id from the entity returned by DimensionUtil.getMemberName
     * for this tree entity; an empty list does nothing.
     */
    private void deleteMembers(String entityName, List<String> members) {
        if (CollectionUtils.isEmpty(members)) return;
        String member = DimensionUtil.getMemberName(entityName);
        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), members.toArray());
    }

    /**
     * 修改成员动态化日志
     *
     * @param deleteTreeMember 所有删除的成员
     */
    protected void addDimensionChangeLog(Set<String> deleteTreeMember) {
        // Records a delete log entry for the removed rows under the cached member entity and the
        // current user.
        String menberentityid = getPageCache().get(memberformCacheKey);
        SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember, getUserId());
    }

    /**
     * 删除成员权限
     *
     * @param deleteTreeMember 所有删除的成员
     */
    protected void deleteMemberPerm(Set<String> deleteTreeMember, Long dimensionID, Long modelId) {
        // Removes permission rows for the deleted members, limited to this dimension and model.
        QFilter qff1 = new QFilter("member", "in", LongUtil.toLongList(deleteTreeMember))
                .and("dimension", "=", dimensionID).and("model", "=", modelId);
        QFilter[] filters1 = {qff1};
        DeleteServiceHelper.delete("bcm_memberperm", filters1);
    }

    /**
     * 删除精细化科目
     */
    private void deleteAccountYA(Set<String> accountNumber, String modelNum, String dimNum) {
        // Deletes the BOY twin accounts found by number in the model: their tree rows, base member
        // rows, aggregation factors and OLAP members. An empty number set does nothing.
        if (accountNumber.size() > 0) {
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_accountmembertree", "id, member, parent.number, aggoprt, number",
                    new QFilter("number", "in", accountNumber).and(QFilter.of("model.number = ?", modelNum)).toArray());
            Set<Long> ids = new HashSet<>(16);
            Set<Long> memberids = new HashSet<>(16);
            // Pairs each twin's number and aggregation operator under its parent number, which
            // batchDropAggFactor needs to remove factor entries.
            Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
            if (query.size() > 0) {
                query.forEach(v -> {
                    ids.add(v.getLong("id"));
                    memberids.add(v.getLong("member"));
                    multimap.put(v.getString("parent.number"), Pair.onePair(v.getString("number"), v.getInt("aggoprt")));
                });
            }
            DeleteServiceHelper.delete("bcm_accountmembertree", new QFilter("id", "in", ids).toArray());
            DeleteServiceHelper.delete("bcm_accountmember", new QFilter("id", "in", memberids).toArray());
            OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
            OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, accountNumber);
        }
    }

    /**
     * Resolves the model when the page opens, then builds the dimension tree. The model comes from
     * the KEY_MODEL_ID parameter, or from the user's last selection for the intercompany page or
     * when none is passed. The report app also requires a report or public model; when none can be
     * found, the left panels are hidden and building stops.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        // Report apps never show the process dimension, so the button that creates its members is
        // hidden.
        if (ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
            // 报表不需要设置过程维度按钮
            getView().setVisible(false, new String[]{"baritemegimp"});
        }
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // 判断页面是不是内部交易页面
        String showIC = (String) getView().getFormShowParameter().getCustomParam("showIC");
        boolean isShowIC = "true".equals(showIC);
        if (isShowIC) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        }
        // 未传入模型时取用户之前选择的模型
        if (!isShowIC && (StringUtils.isEmpty(modelId) || modelId.equals("0"))) {
            // userselectsign tells UserSelectUtil which app's stored selection to read.
            getPageCache().put("userselectsign", application.toString());
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        } else { // 保存新的空间
            // A model passed in explicitly is saved as the user's new selection.
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
        // 报表需要判断所选的模型是否是报表的模型,如果不是再找到一个.
        if (ApplicationTypeEnum.RPT.toString().equals(application.toString()) && !isRptModel(modelId)) {
            modelId = getOneRptModel();
            if (modelId == null) {
                // 如果找不到，那么左侧不显示
                getView().setVisible(false, new String[]{"splitcontainerap1",
                        "splitcontainerap3"
                        , "flexpanelap7"});
                SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return;
            }
        }
        // Without a model, the header and left side stay hidden and no tree is built.
        if (modelId == null || modelId.equals("0")) {
            // 如果模型为空不展示头 左侧
            getView().setVisible(false, new String[]{"splitcontainerap1",
                    "splitcontainerap3"
                    , "flexpanelap7"});
            return;
        } else {
            if (ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
                this.getView().setVisible(true, new String[]{"enumtype"});
            }
            getPageCache().put("KEY_MODEL_ID", modelId);
            // getTimer returns B on the first call, so searchDimension focuses a dimension and
            // fires its click, which loads the members.
            searchDimension(getTimer(), null);
            this.getModel().setValue("model", modelId);
            settingButtonIsVisibleByConfigParam();
            // Dimension reordering stays hidden until a user-defined dimension is clicked.
            this.getView().setVisible(false, new String[]{"dimup", "dimdown"});

        }

    }

    /**
     * The sync buttons stay visible only when ConfigServiceHelper.isHwApp() is true; otherwise
     * they are hidden.
     */
    private void settingButtonIsVisibleByConfigParam() {
        if (ConfigServiceHelper.isHwApp()) {
            return;
        }
        getView().setVisible(false, new String[]{"syncmember", "baritemmember"});// 同步成员按钮不可见
    }

    /**
     * 判断所给的ModelId是否是报表类型或，公共模型类型
     */
    private boolean isRptModel(String modelid) {
        // True when the id names a model whose reporttype is the report or public app type.
        QFilter idqf = new QFilter("id", "=", LongUtil.toLong(modelid));
        QFilter typeqf = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
        return QueryServiceHelper.exists("bcm_model", new QFilter[]{idqf, typeqf});
    }

    /**
     * 找到一个当前用户有权限的报表或公共模型
     *
     * @return 模型ID，找不到时为null
     */
    private String getOneRptModel() {
        // Builds the set of models the user may see: models with function permission, models where
        // the user or one of the user's groups is a model admin, and data-permission objects when
        // the user lacks permission on all of them. The first report or public model in that set
        // is returned.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter permfilter = new QFilter(BcmFunPermissionHelper.USERFIELD, "=", userId);
        QFilter permfilter2 = new QFilter("entryentity.entitytype", "=", this.getView().getEntityId());
        // 取出有权限的模型
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[]{permfilter, permfilter2});
        // 模型管理员也可以看到
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        // Adding the user id lets admin entries that list the user directly match, not only
        // entries that list one of the groups.
        groupIds.add(userId);
        QFilter adminfilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        Set<Long> adminmodelIds = new HashSet<>(10);
        QueryServiceHelper
                .query("bcm_modelperm", "model", new QFilter[]{adminfilter})
                .forEach(p -> adminmodelIds.add(p.getLong("model")));
        set.addAll(adminmodelIds);
        // 数据集权限
        HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId,
                AppMetadataCache.getAppInfo(ModelUtil.queryApp(getView()).getAppnum()).getId(), this.getView().getEntityId(), "47150e89000000ac");
        // When the user has permission on every object, none are added, and the set relies on the
        // function and admin permissions alone.
        if (!perResult.hasAllDimObjPerm()) {
            set.addAll(perResult.getHasPermDimObjs());
        }

        QFilter qfilter = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
        QFilter haspermfilter = new QFilter("id", "in", set);
        // 找到一个满足条件的模型
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{qfilter, haspermfilter});
        if (model != null) {
            return model.getString("id");
        }
        return null;
    }

    /**
     * Deletes members of another dimension (intercompany, my-company or process) that share
     * numbers with deleted members. Intercompany members under ICOEntity are excluded from the
     * match. The broadcast member cache is updated first, then the OLAP members, tree rows and
     * base member records are removed.
     */
    private void deleteAdditionalMember(String dimNum, String memberName, Set<String> numbers) {
        long modelId = this.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        Set<Long> ids = new HashSet<>(16);
        Set<Long> memberIds = new HashSet<>(16);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        if ("bcm_icmembertree".equals(entityName)) {
            qf.add("parent.number", "!=", "ICOEntity");
        }
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, "id, number, member.id, aggoprt, parent.number", qf.toArray());
        Set<String> exitsNumber = Sets.newHashSet();
        for (DynamicObject member : members) {
            ids.add(member.getLong("id"));
            memberIds.add(member.getLong("member.id"));
            exitsNumber.add(member.getString("number"));
        }
        // Nothing matched, so no cache, OLAP or row change is made.
        if (exitsNumber.isEmpty()) {
            return;
        }

        // Broadcast-cached entities record the removed ids so other nodes can update their member
        // caches.
        if (SyncCacheUtil.isBroadcastCache(entityName)) {
            long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            SyncCacheUtil.saveMemberCache(modelId, dimId, ids);
        }
        OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, exitsNumber);
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(entityName), ids.toArray());
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(memberName), memberIds.toArray());
    }

    // 删除任务状态
    private void deleteTaskStatus(Set<String> orgids) {
        // Removes the task status rows of the deleted entity tree ids in the current model.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        QFilter qf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter qf4Org = new QFilter("entity", "in", LongUtil.toLongList(orgids));
        DeleteServiceHelper.delete("bcm_taskstatus", new QFilter[]{qf4Model, qf4Org});
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_dimension";
    }

    /**
     * Finishes actions confirmed through a message box. Each branch checks its callback id and,
     * where needed, the Yes answer, and reads the ids that the action cached before showing the
     * prompt.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Deletes shared nodes and their subtrees in one transaction: logs, account parts, the
        // change log, tree rows, leaf flags and aggregation factors. It does not touch redirect
        // links, analysis settings or custom values, which the closedCallBack share branch also
        // clears.
        if ("delete_comfirm_share".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            String entityName = this.getPageCache().get(memberformCacheKey);
            String dimId = this.getPageCache().get(dimensionCacheKey);
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            String modelNum = MemberReader.findModelNumberById(modelId);
            String dimNum = this.getPageCache().get("dimensionNum");
            Set<String> deleteTreeMember = new HashSet<>(16);
            Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimId,
                    this.getPageCache().get("KEY_MODEL_ID"));
            Set<String> setchild = new HashSet<>(16);
            List<Long> nodeIds = SerializationUtils.fromJsonString(this.getPageCache().get("currentSelectMember"),
                    List.class);
            // The selected ids come from currentSelectMember, written by deleteMember; each is
            // expanded to its child copies and later to every level below.
            nodeIds.forEach(nodeId -> setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(),
                    treesMap, new HashSet<>())));
            Set<Long> setParent = new HashSet<>(16);
            try (TXHandle tx = TX.required("bcm_delete_comfirm_share")) {
                try {
                    Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
                    List<String> opDescriptions = new ArrayList<>(10);
                    for (String s : setchild) {
                        deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(),
                                new HashSet<>()));
                        DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityName,
                                "id,number,name,parent.id,parent.number,aggoprt");
                        opDescriptions.add(String.format(ResManager.loadKDString("\u7f16\u7801\u201c%1$s\u201d(\u5171\u4eab)  \uff0c\u540d\u79f0\u201c%2$s\u201d\u3002",
                                "DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),
                                current.getString("number"), current.getString("name")));
                        setParent.add(current.getLong("parent.id"));
                        String parentNumber = current.getString("parent.number");
                        String storageType = current.getString("parent.storagetype");
                        // For entity members, each deleted copy's derived OLAP member is dropped
                        // unless its parent's storage type reads as shared.
                        if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
                            OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum,
                                    OlapPresetHelper.getDeriveNum(current, parentNumber));
                        }
                        int aggOprt = current.getInt("aggoprt");
                        multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
                    }
                    if (opDescriptions.size() > 0) {
                        opDescriptions = opDescriptions.stream()
                                .map(desc -> String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5220\u9664\u6210\u529f\u3002",
                                        "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
                                .collect(Collectors.toList());
                        // The log text uses the same resource keys as closedCallBack's shared
                        // delete, so both paths produce the same operation log.
                        OperationLogUtil.batchWriteOperationLog(this.getView(),
                                ResManager.loadKDString("\u5220\u9664", "DimensionDisplayList_95", "fi-bcm-formplugin",
                                        new Object[0]), opDescriptions, Long.valueOf(this.getModelId()));
                    }
                    deleteAccountpart(deleteTreeMember.toArray());
                    addDimensionChangeLog(deleteTreeMember);
                    DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName)
                            .getDataEntityType(), deleteTreeMember.toArray());
                    for (Long pid : setParent) {
                        updateParentIsLeafByParent(this.getModelId(), pid, entityName);
                    }
                    OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // After commit, the search cache is dropped and the dimension tree and members are
            // rebuilt on the same dimension.
            deleteSearchCache();
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            searchDimension(EnumTime.E, null);
            refreshMembers();
        } else if ("paste_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            long cutMemberId = LongUtil.toLong(this.getPageCache().get("cutmember"));
            long selectedPasteId = LongUtil.toLong(this.getPageCache().get("selectedpasteId"));
            long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            long dimId = LongUtil.toLong(this.getPageCache().get(dimensionCacheKey));
            String entityName = this.getPageCache().get(memberformCacheKey);
            DynamicObject cutMember = BusinessDataServiceHelper.loadSingle(Long.valueOf(cutMemberId), entityName);
            DynamicObject pasteMember = BusinessDataServiceHelper.loadSingle(Long.valueOf(selectedPasteId), entityName);
            // Both logs are written from the members as loaded before pasteUpdate changes their
            // parent, level and long number.
            writePasteOpLog(cutMember, pasteMember);
            SaveDimMemberHelper.savePasteMemberOperateLog(cutMember, pasteMember);
            pasteUpdate(entityName, modelId, cutMember, pasteMember);
            // The shared-node structure is resynced because the moved subtree may have shared
            // copies elsewhere.
            ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimId);
            refreshMembers();
            // The cut state is cleared so another paste requires a new cut.
            this.getPageCache().put("cutmember", null);
            this.getPageCache().put("allcutmember", null);
            deleteSearchCache();
            // Records the change time for the scheme in effect, following the same choice as
            // deleteMemberImpl.
            Long schemeId = 0L;
            if ("bcm_entitymembertree".equals(entityName)) {
                if (isRPT()) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                            new QFilter("number", "=", "DefaultScheme").toArray());
                    schemeId = dynamicObject.getLong("id");
                } else if (isCM()) {
                    schemeId = Long.parseLong(this.getPageCache().get("csltreenodeclick"));
                }
            }
            DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, dimId, "changetime");
        } else if ("barsycnbymember".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(false);
            }
        } else if ("barsycnbymemberleaf".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(true);
            }
        } else if ("addnewdim_confirm_two".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // The custom dimension form opens only when DimensionUtil.isViable accepts the model;
            // otherwise a tip is shown.
            if (DimensionUtil.isViable(this.getPageCache().get("KEY_MODEL_ID"))) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
                showParameter.setFormId("bcm_dimension");
                CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCaption(ResManager.loadKDString("\u81ea\u5b9a\u4e49\u7ef4\u5ea6-\u65b0\u589e",
                        "DimensionDisplayList_99", "fi-bcm-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u540c\u4f53\u7cfb\u5185\u7684\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u6570\u4e0d\u80fd\u5927\u4e8e6\u4e2a\u3002",
                                "DimensionDisplayList_101", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("introduceSynchro".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            introduceSynchro();
        }
    }

    /**
     * Writes one operation log line naming the cut member, the paste target and the success
     * status.
     */
    protected void writePasteOpLog(DynamicObject cutMember, DynamicObject pasteMember) {
        String opName = String.format("%s", OpItemEnum.PASTE.getName());
        String logs = String.format(ResManager.loadKDString("%1$s %2$s%3$s\u5230%4$s %5$s\u4e0b\u7ea7,%6$s%7$s\u3002",
                "DimensionDisplayList_189", "fi-bcm-formplugin", new Object[0]), cutMember.getString("number"),
                cutMember.getString("name"), OpItemEnum.PASTE.getName(), pasteMember.getString("number"),
                pasteMember.getString("name"), OpItemEnum.PASTE.getName(), ResultStatusEnum.SUCCESS.getName());
        writeLog(opName, logs);
    }

    /**
     * Repairs aggregation for the selected members through DynamicComputingServiceHelper. isAll is
     * true when the confirm came from a leaf member. Intercompany reads its selection from the
     * bill list, and versioned scenario members are left out. The loading mask is hidden in
     * finally, so it also closes when the repair throws.
     */
    private void repairMemberAggFactor(boolean isAll) {
        DynamicObject dim = getDimension();
        if (dim == null) {
            return;
        }
        List<Long> parentIds = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Selected names are joined with trailing spaces, e.g. "A B ", and the success text is
            // appended to form the notification.
            selectedRows.forEach(s -> {
                parentIds.add(Long.valueOf(Long.parseLong(s.getPrimaryKeyValue().toString())));
                sb.append(s.getName());
                sb.append(' ');
            });
        } else {
            // Other dimensions use the last selected grid row, or the first row when nothing is
            // selected (see getSelectMember).
            DynamicObject member = getSelectMember();
            if (member != null) {
                parentIds.add(Long.valueOf(member.getLong("id")));
                sb.append(member.getString("name"));
            }
        }
        // 版本化的场景成员不参与同步
        if (DimTypesEnum.SCENARIO.getNumber().equals(dim.getString("number")) && parentIds.size() > 0) {
            filterVersionScene(parentIds);
        }
        try {
            this.getView()
                    .showLoading(new LocaleString(ResManager.loadKDString("\u540c\u6b65\u4e2d\u3002\u3002\u3002",
                            "DimensionDisplayList_102", "fi-bcm-formplugin", new Object[0])));
            String modelNumber = ((DynamicObject) this.getModel().getValue("model")).getString("number");
            // An empty id list is passed on as is; the helper decides what an empty parent list
            // means.
            DynamicComputingServiceHelper.repairModelByParents(modelNumber, dim.getString("number"), isAll, parentIds);
            sb.append(ResManager.loadKDString("\u540c\u6b65\u6210\u529f\u3002", "DimensionDisplayList_103",
                    "fi-bcm-formplugin", new Object[0]));
            this.getView().showSuccessNotification(sb.toString());
            String log = ResManager.loadKDString("\u540c\u6b65\u52a8\u6001\u8ba1\u7b97\u6210\u529f\u3002",
                    "DimensionDisplayList_104", "fi-bcm-formplugin", new Object[0]);
            OperationLogUtil.writeOperationLog(getOperationSynchronousDynamicComputing(), log,
                    Long.valueOf(this.getModelId()), dim.getString("membermodel"));
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Removes the ids of versioned scenario members from the list in place. All scenario members
     * of the model are loaded to find them.
     */
    private void filterVersionScene(List<Long> parentids) {
        QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_scenemembertree", "id, isversioned",
                qf.toArray());
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(results)) {
            List<Long> verIds = results.stream().filter(x -> x.getBoolean("isversioned"))
                    .map(x -> x.getLong("id")).collect(Collectors.toList());
            parentids.removeAll(verIds);
        }
    }

    /**
     * Shared logger for this class and its subclasses.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);

    /** 成员全列表 */
    private static final String ALL_MEMBERS = "allMembers";

    /**
     * Page-cache key for the JSON list of ids selected when a delete was requested.
     */
    private static final String CURRENT_SELECT_MEMBER = "currentSelectMember";

    /**
     * Close-callback id for forms that change dimensions: dimension edit, extension dimension and
     * shared-member forms.
     */
    protected static String dimenRefreshKey = "research";


	/**
	 * Close-callback id for forms that change members: member edit, add and system import.
	 */
	protected static String dimenMemRefreshKey = "memresearch";

    /**
     * Page-cache key holding the selected dimension id; almost every action reads it.
     */
    protected static String dimensionCacheKey = "select";

    /**
     * Page-cache key holding the member entity of the selected dimension, such as
     * bcm_entitymembertree.
     */
    protected static String memberformCacheKey = "memberformCache";

    /**
     * Wraps the list data provider. In table mode for entity, account and user-defined members,
     * each row's status column shows the names of dpropertyid1 through dpropertyid10 joined by
     * ';'. Rows from every other page are returned unchanged.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int offset, int limit) {
                DynamicObjectCollection rows = super.getData(offset, limit);
                String dimMemberSign = DimensionDisplayList.this.getPageCache().get(DimensionDisplayList.memberformCacheKey);

                if ("show_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem"))
                        && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                    // 对多选的自定义扩展属性进行拼接
                    if (rows.isEmpty()) {
                        return rows;
                    }

                    for (DynamicObject row : rows) {
                        StringBuilder dpropertyId = new StringBuilder();
                        // Names are appended with a trailing ';', e.g. "Red" and "Large" give
                        // "Red;Large;". Empty names are skipped, and a name that itself contains
                        // ';' stops the scan for that row.
                        for (int i = 1; i <= 10; i++) {
                            if (Objects.isNull(row.get("dpropertyid" + i + ".name"))) {
                                continue;
                            }
                            String str = row.getString("dpropertyid" + i + ".name");
                            if (StringUtils.isNotEmpty(str)) {
                                if (!str.contains(";")) {
                                    dpropertyId.append(str).append(";");
                                } else {
                                    break;
                                }
                            }
                        }
                        if (StringUtils.isNotEmpty(dpropertyId.toString())) {
                            // Only the returned display rows are changed; a row with no names gets
                            // an empty status.
                            row.set("status", dpropertyId.toString());
                        } else {
                            row.set("status", "");
                        }
                    }

                    return rows;
                }

                return rows;
            }
        });
    }


    /**
     * Maps a member tree entity to the form id of its list layout; any other entity yields null.
     */
    private String mappedList2TreeOfDim(String membermodel){
        switch(membermodel){
            case "bcm_entitymembertree":
                return "bcm_entitymember_list";
            case "bcm_accountmembertree":
                return "bcm_accountmember_list";
            case "bcm_userdefinedmembertree":
                return "bcm_udefinedmember_list";
        }
        return null;
    }

    /**
     * Points billlistapcom at the list layout of the cached member entity and clears its
     * entry-entity definitions, so columns of a previously shown entity are not reused.
     */
    protected  void setBillListFormId() {
        String memberModel = getCacheSource();
        //切换list模式，成员界面的页面id
        String memberList=mappedList2TreeOfDim(memberModel);
        BillList billList = (BillList) this.getView().getControl("billlistapcom");
        billList.setBillFormId(memberList);
        billList.getContext().getEntryEntityDtos().clear();
        billList.setEntityId(memberModel);
        billList.setEntryEntity(memberModel);
    }

    /**
     * Returns the cached entity for the bill list; the first call stores and returns the entity
     * member tree, so the list always has a layout to bind.
     */
    protected String getCacheSource() {
        if (this.getPageCache().get("presource") != null) {
            //缓存中已经存在默认打开的list
            return this.getPageCache().get("presource");
        }
        // 首次打开list
        this.getPageCache().put("presource", "bcm_entitymembertree");
        return "bcm_entitymembertree";
    }


    /**
     * For the entity dimension, when the clicked scheme is not a legal-organisation view, adding
     * sub or sibling members is disabled. Adding shares then depends on the model parameter
     * isAllowImpNonStatutoryView. Legal views and other dimensions leave the buttons as they are.
     */
    private void setStatusOfBaritem() {
        String cslSchemeId = this.getPageCache().get("csltreenodeclick");
        String dimId = this.getPageCache().get(dimensionCacheKey);
        DynamicObject dimension = getDimension(dimId);
        String number = dimension.getString("number");
        //判断是否是法人视图
        if (cslSchemeId != null && DimTypesEnum.ENTITY.getNumber().equals(number)) {
            DynamicObject org = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", new QFilter("id", "=", Long.valueOf(Long.parseLong(cslSchemeId))).toArray());
            if (org != null && !org.getBoolean("islegalorgview")) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddsub", "baritemaddlevel"});
                if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isAllowImpNonStatutoryView")) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritemaddshare"});
                } else {
                    this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddshare"});
                }
            }
        }

    }

    /**
     * Downloads the custom-property template; only the entity dimension is accepted, and the
     * dimension must define at least one custom property in its entry rows.
     */
    protected void downloadCusProTmp() {
        String entityName = getPageCache().get(memberformCacheKey);
        if (!"bcm_entitymembertree".equals(entityName)) {
            getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作", "DimensionDisplayList_216",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));

        DynamicObject dimDy = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
        DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");

        if (entryentitys.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("当前维度没有维护自定义扩展属性，请维护后重新下载",
                    "DimensionDisplayList_217", "fi-bcm-formplugin", new Object[0]));
            return;
        }
         this.exportTmpOfCusPro(dimDy);

    }

    /**
     * Writes a sheet with two header rows (field keys and display names): four fixed columns, then
     * one per custom property. With two properties there are six columns, and columns 4 and 5 map
     * to the property ids. Each row is one member with its stored values.
     */
    private void exportTmpOfCusPro(DynamicObject dimDy) {
        DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");

        int size = entryentitys.size();
        String[] fieldNumList = new String[size + 4];
        String[] fieldNameList = new String[size + 4];
        List<String[]> captions = Arrays.asList(fieldNumList, fieldNameList);

        fieldNumList[0] = "dimension.number";
        fieldNumList[1] = "dimension.name";
        fieldNumList[2] = "member.number";
        fieldNumList[3] = "member.name";

        fieldNameList[0] = ResManager.loadKDString("维度编码", "", "fi-bcm-formplugin", new Object[0]);
        fieldNameList[1] = ResManager.loadKDString("维度名称", "", "fi-bcm-formplugin", new Object[0]);
        fieldNameList[2] = ResManager.loadKDString("成员编码", "", "fi-bcm-formplugin", new Object[0]);
        fieldNameList[3] = ResManager.loadKDString("成员名称", "", "fi-bcm-formplugin", new Object[0]);
        //缓存自定义行索引和自定义id
        Map<Integer, Long> cusId2Indexs = new HashMap<>(16);
        for (int i = 0; i < entryentitys.size(); i++) {
            final DynamicObject entryDy = entryentitys.get(i);

            fieldNumList[i + 4] = (entryDy.getString("entrynumber"));
            fieldNameList[i + 4] = (entryDy.getString("entryname"));
            cusId2Indexs.put(i + 4, entryDy.getLong("id"));

        }

        // Uses the selected grid rows, or every active member when nothing is selected.
        List<DynamicObject> entryTreeEntity = getSelectedRows();
        Set<Long> memIds = entryTreeEntity.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        //自定义属性的值
        Map<Long, Map<Long, String>> cusValuesOfMems = DimensionServiceHelper.getCusValuesOfMems(getModelId(), memIds);

        // 构建内容数据
        String dimNum = dimDy.getString("number");
        String dimName = dimDy.getString("name");
        String title = String.format(ResManager.loadKDString("%s维度自定义扩展属性模板", "DimensionDisplayList_218",
                "fi-bcm-formplugin", new Object[0]), dimName);

        List<String[]> excelList = new ArrayList<>(entryTreeEntity.size());


        for (DynamicObject dynamicObject : entryTreeEntity) {
            String[] values = new String[fieldNumList.length];
            values[0] = dimNum;
            values[1] = dimName;
            values[2] = dynamicObject.getString("number");
            values[3] = dynamicObject.getString("name");

            Map<Long, String> cusId2Values = cusValuesOfMems
                    .get(dynamicObject.getLong("id"));
            // Members with no stored values keep nulls in every custom column.
            if (!CollectionUtils.isEmpty(cusId2Values)) {
                for (int i = 4; i < fieldNumList.length; i++) {
                    values[i] = cusId2Values.get(cusId2Indexs.get(i));
                }
            }
            excelList.add(values);
        }


        // The tuple carries the title, the two header rows and the data rows; a non-null URL
        // becomes a client download action.
        ThreeTuple<String, List<String[]>, List<String[]>> tuple = new ThreeTuple(title,
                captions, excelList);
        String url = ImportAndExportUtil.exportDefinde(title, tuple);
        if (url != null) {
            getClientViewProxy().addAction("download", url);
        }
    }

    /**
     * Returns the selected grid rows, or else every member with status "C" in the dimension.
     * Entity members are further limited to non-exchange-rate rows of the current scheme and every
     * scheme below it. The result is deduplicated by number and sorted by number, keeping the
     * first row for each number.
     */
    private List<DynamicObject> getSelectedRows() {
        List<DynamicObject> dys = new ArrayList<>(10);

        EntryGrid control = (EntryGrid)this.getControl("treeentryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                dys.add(this.getModel().getEntryRowEntity("treeentryentity", selectRow));
            }
        } else {
            long modelId = getModelId();
            QFilter filterModel = new QFilter("model", "=", modelId);
            // filterModel stays model-only because it is reused for the scheme query below.
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("dimension", "=", Long.parseLong(getPageCache().get(dimensionCacheKey))));
            String entityName = getPageCache().get(memberformCacheKey);
            String schemeId = null;

            if (isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                schemeId = treeView.getTreeState().getFocusNodeId();
            } else if (isRPT()) {
                schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
            }
            if ("bcm_entitymembertree".equals(entityName)) {
                filter.and(new QFilter("isexchangerate", "=", false));
                if(StringUtils.isNotEmpty(schemeId)){
                    QFilter qf=new QFilter("id","=",Long.parseLong(schemeId));
                    DynamicObject schemeRoot=QueryServiceHelper.queryOne("bcm_cslscheme","longnumber",qf.toArray());
                    // A "like" filter on the scheme's long number followed by "%" matches the
                    // scheme itself and every scheme whose long number starts with it.
                    QFilter cslFilter=new QFilter("longnumber","like",schemeRoot.getString("longnumber")+"%");
                    DynamicObjectCollection schemes=QueryServiceHelper.query("bcm_cslscheme","id",new QFilter[]{cslFilter,filterModel});
                    List<Long> schemeIds =schemes.stream().map(x->x.getLong("id")).collect(Collectors.toList());
                    schemeIds.add(LongUtil.toLong(schemeId));
                    filter.and(new QFilter("cslscheme", "in", schemeIds));
                }
            }
            // Without a selection the rows come from storage and carry only id, number and name.
            dys = QueryServiceHelper.query(entityName, "id, number, name", filter.toArray());

        }
        //对结果数据进行去重和排序
        dys = dys.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(x -> x.getString("number")))),
                        ArrayList::new));
        return dys;
    }


    /**
     * Opens the custom-property import form for entity members; its close callback shows a success
     * tip when it returns true.
     */
    protected void downloadCusProImp() {
        String entityName = getPageCache().get(memberformCacheKey);
        if (!"bcm_entitymembertree".equals(entityName)) {
            getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作", "DimensionDisplayList_216",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_custompro_imp");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dimId", getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
        showParameter.setCustomParam("modelId", getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "custom_pro_imp_cb");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * Opens the member reference report for the selected members. Intercompany reads the bill list
     * selection; other dimensions use the selected grid rows. With no selection, the report
     * receives an empty id set.
     */
    protected void showRrportOfMemberRefer() {
        long modelId = this.getModelId();
        long dimId = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
        String entityName = this.getPageCache().get(memberformCacheKey);

        Set<Long> ids = new HashSet<>(10);
        IDataModel model = this.getModel();
        if ("bcm_icmembertree".equals(this.getPageCache().get(memberformCacheKey))) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ids = selectedRows.stream().map((x) -> {
                return Long.parseLong(x.getPrimaryKeyValue().toString());
            }).collect(Collectors.toSet());
        } else {
            TreeEntryGrid control = (TreeEntryGrid)this.getControl("treeentryentity");
            int[] selectRows = control.getSelectRows();
            if (selectRows != null && selectRows.length != 0 && control.getEntryData().getEndIndex() != 0) {
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", selectRow);
                    ids.add(entryRowEntity.getLong("id"));
                }
            } else {
                new ArrayList<>(10);
            }
        }

        FormShowParameter form = new FormShowParameter();
        form.setFormId("bcm_memreferreport");
        form.setCustomParam("memIds", ids);
        form.setCustomParam("model", modelId);
        form.setCustomParam("dimension", dimId);
        form.setCustomParam("entityName", entityName);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(form);
    }

    /**
     * The page id is derived from this page id, so each dimension page opens its own enum manager
     * tab.
     */
    protected void newEnum() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_enum_manager");
        showParameter.setPageId(this.getView().getPageId() + "bcm_enum_manager");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCaption(ResManager.loadKDString("枚举设置", "EnumList_31", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }



    //组织架构视图
    private void cslTreeNodeClick(TreeView cslTree) {
        // Reloads the member grid for the clicked scheme node. A root or category node, with an
        // empty or "0" parent id, shows levels 1 and 2 across every enabled scheme the user may
        // see. A scheme node shows levels 2 and 3 of that scheme. Search caches are cleared first
        // because results depend on the scheme.
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        searchCacheManager.clearDimensionMemberSearch();
        //清除缓存中的搜索
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
        getModel().deleteEntryData("treeentryentity");
        TreeView.TreeState state = cslTree.getTreeState();
        // Without a focused node the grid is left empty and refreshed.
        if (state.getFocusNode() == null) {
            this.getView().updateView("treeentryentity");
            return;
        }
        TreeView dimTree = getView().getControl("treeviewap");
        //体系选中ID
        String dimensionID = getSelectDimensionId(dimTree);
        String menberentity = "bcm_entitymembertree";
        //模型ID
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        memberFilters.add(qcd);
        memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        List<Long> cslschemeIds = null;
        if (StringUtils.isEmpty(state.getFocusNode().get("parentid").toString()) || "0".equals(state.getFocusNode().get("parentid").toString())) {
            // Categories list only the top levels across schemes; deeper rows load on expand
            // through queryTreeNodeChildren.
            memberFilters.add("level", "in", Arrays.asList(1, 2));
            QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
            qFilter.and("isenable", "=", "1");
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
            CslSchemeServiceHelper.filterByPerm(dyc, LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
            cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Scheme id 0 is added so rows whose cslscheme is 0 are included alongside the
            // permitted schemes.
            cslschemeIds.add(0L);
            memberFilters.add("cslscheme", "in", cslschemeIds);

        } else {
            memberFilters.add("level", "in", Arrays.asList(2, 3));
            memberFilters.add("cslscheme", "=", ConvertUtil.convertStrToLong(state.getFocusNodeId()));
            cslschemeIds = Collections.singletonList(ConvertUtil.convertStrToLong(state.getFocusNodeId()));
        }
        // More than one scheme id gives an empty cslId; a single id, including the lone 0 when no
        // scheme is enabled, becomes that id.
        String cslId = cslschemeIds.size() > 1 ? "" : cslschemeIds.get(0).toString();
        // Drops a cache entry keyed by form id, model, dimension and scheme, so content cached for
        // this combination is rebuilt.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(this.getView()
                .getFormShowParameter().getFormId() + "_" + modelId + "_" + dimensionID + "_" + cslId);
        getPageCache().put("csltreenodeclick", state.getFocusNodeId());

        // When a single scheme is known, adding sub, sibling and share members is enabled only for
        // legal-organisation views.
        if (StringUtils.isNotEmpty(cslId)){
            QFilter qf = new QFilter("id", "=",Long.parseLong(cslId));
            DynamicObject cslScheme =QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", qf.toArray());
            this.getView().setEnable(cslScheme.getBoolean("islegalorgview"),new String[]{"baritemaddsub","baritemaddlevel","baritemaddshare"});
        }
        String selectMemberFields = getSelectMemberFields(menberentity);
        DynamicObjectCollection members = QueryServiceHelper.query(menberentity, selectMemberFields, memberFilters.toArray(), "dseq");
        // Rows numbered RateEntity (any case) are moved to the end before the grid is built.
        setRateEntityLast(members);
        // An empty result disables the row-level buttons and leaves the grid empty.
        if (members.size() == 0) {
            this.getView().setEnable(false,new String[]{"baritemdel", "baritemcut", "baritempaste","baritemup", "baritemdowm"});
            return;
        } else {
            this.getView().setEnable(true,new String[]{"baritemdel", "baritemcut", "baritempaste","baritemup", "baritemdowm"});
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentity, appId);
        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
        String keepTree = getPageCache().get("keepTree");
        Long parentId = 0L;
        String id = state.getFocusNode().get("parentid").toString();
        if (StringUtils.isEmpty(id) || "0".equals(id)) {
        } else {
            // For a scheme node, a level-2 member must have a parent; without one the data lacks
            // its root, so an error is logged and shown and building stops.
            Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
            parentId = first.orElse(0L);
            if (0L == parentId) {
                log.error(members.toString());
                this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // Replaces the grid rows with the queried members and the columns of the entity type.
        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties);

        //只展开第一层
        treeEntry.setCollapse(true);
        // Collapses all rows, then expands row 0 so only the first level is open.
        treeEntry.expandOne(0);
        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentity, appId);
        DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
        // All optional columns are hidden first, then those of the entity type are shown, so
        // nothing from the previous dimension stays visible.
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, showpro.getShowlist());
        if (!"true".equals(keepTree)) {
            getPageCache().put("expendIds", null);
        }
        List<String> list = new ArrayList<>();
        list.add("cycle");
        Map<String, Object> visableMap = new HashMap<>();
        visableMap.put("visible", false);
        visableMap.put("keys", list.toArray());
        // The client hides the cycle column through a setVisible action, since it does not apply
        // to entity members.
        this.getClientViewProxy().addAction("setVisible", visableMap);
        treeEntry.selectRows(0);

        this.getView().updateView("treeentryentity");
    }

    //弹出新增组织视图窗口
    private void addScheme() {
        // Opens the scheme form. The focused node becomes the parent only when it is a category; a
        // scheme node (nodetype 1) or an unknown id passes a null parent. The callback id
        // btneditgroup rebuilds the scheme tree when the form closes.
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_cslscheme", "nodetype");
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("isScheme", true);
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the account view form for the cached dimension and model in a modal window.
     */
    private void dimensionAccView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 汇率表始终放在最后一行
     *
     * @param members
     */
    private void setRateEntityLast(DynamicObjectCollection members) {
        // Moves rows numbered RateEntity (compared ignoring case) to the end of the collection;
        // the last one found is appended.
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }
        if (rateEntity != null) {
            members.add(rateEntity);
        }
    }

    /**
     * Opens the tree/table display choice for entity, account and user-defined dimensions.
     * Intercompany and extension members are already list-based and are refused. The dialog opens
     * on the cached mode, "show_tree" when none is cached.
     */
    private void openShowConfig() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String membermodel = dimension.getString("membermodel");
        if ("bcm_structofextend".equals(membermodel)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
            return;
        }
        if ("bcm_icmembertree".equals(membermodel)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
            return;
        }
        if ("bcm_entitymembertree".equals(membermodel) || "bcm_accountmembertree".equals(membermodel)
                || "bcm_userdefinedmembertree".equals(membermodel)) {
            FormShowParameter showParameter = new FormShowParameter();
            String showconfig = this.getPageCache().get("pageItem") != null ? this.getPageCache().get("pageItem") : "show_tree";
            showParameter.setCustomParam("pageItem", showconfig);
            showParameter.setFormId("bcm_dim_showconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "show_config_callback");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        }
    }

    /**
     * Rebuilds the member view after a display-mode change. Table mode applies only to the three
     * list-capable entities; tree mode for entities in the consolidation app builds the scheme
     * tree and shows its panel, while every other dimension goes through treeOnClick with the left
     * panel hidden.
     */
    private void buildMembersData(DynamicObject dimension) {
        String dimensionNumber = dimension.getString("number");
        String dimMemberSign = dimension.getString("membermodel");
        getPageCache().put("dimensionNum", dimensionNumber);
        String pageItem = this.getPageCache().get("pageItem");
        if ("show_table".equals(pageItem)) {
            // For other dimensions table mode changes nothing here, since they have no list
            // layout.
            if ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign)) {
                getPageCache().put(memberformCacheKey, dimMemberSign);
                TreeView tree = (TreeView) getView().getControl("treeviewap");
                treeOnClick(tree);
            }
        } else {
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) && isCM()) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                buildCslTree();
                this.getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                this.getView().setVisible(true, "splitcontainerap2", "flexpanelap3");

                // hidePanel with false shows the left scheme panel of the split container; the
                // else branch hides it with true.
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, false);
                this.getView().setEnable(true,new String[]{"baritemaddsub","baritemaddlevel","baritemaddshare","baritemaddscheme","baritemmove","baritemap"});
            } else {
                TreeView tree = (TreeView) getView().getControl("treeviewap");
                treeOnClick(tree);
                this.getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
                this.getView().setVisible(false, "splitcontainerap1");
                this.getView().setVisible(false, "splitcontainerap3");
                this.getView().setVisible(false, "flexpanelap7");
                SplitContainer container = this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    /**
     * Fills the tree grid for a dimension. Extension dimensions only cache their entity and
     * return. Otherwise members are queried by model and dimension; entities whose trees load
     * lazily query only levels 1 and 2 and expand the rest on demand.
     */
    protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        String membEntityId = null;
        String dimensionNum = dimension.getString("number");
        getPageCache().put("dimensionNum", dimensionNum);
        if (("true").equals(getPageCache().get("isExtDim"))) {
            this.getPageCache().put(DimensionDisplayList.memberformCacheKey, "bcm_dimension_ext");
            return;
        }
        membEntityId = dimension.getString("membermodel");
        String menberentityid = membEntityId;
        this.getPageCache().put(DimensionDisplayList.memberformCacheKey, menberentityid);
        handleOnClickCommonEvent(dimensionNum);
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        // ExchageRateServiceHelper may add an exchange-rate condition to the dimension filter for
        // this entity before it is used.
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);
        //层级视图
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
        if (isVirtual) {
            memberFilters.add("level", "in", Arrays.asList(1, 2));
        }
        if ("bcm_entitymembertree".equals(menberentityid)) {
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }
        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid, selectMemberFields, memberFilters.toArray(), "dseq");
        // With no members the grid stays empty, since treeOnClick has already removed the old
        // rows.
        if (members.size() == 0) {
            return;
        }
        if ("bcm_periodmembertree".equals(menberentityid)) {
            members.stream().forEach(dynamicObject -> {
                String effdate = dynamicObject.getString("effdate");
                String expdate = dynamicObject.getString("expdate");
                // Period dates stored as month and day with 月 and 日, e.g. "3月31日", are split into
                // 3 and 31 and reformatted by PeriodLangENEnum. When both months are 0 the dates
                // are blanked. Only values starting with a digit are converted.
                if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate) && effdate.substring(0, 1).matches("[0-9]+")) {
                    String effmouth = effdate.substring(0, effdate.indexOf("月"));
                    String effday = effdate.substring(effdate.indexOf("月") + 1, effdate.indexOf("日"));
                    String expmouth = expdate.substring(0, expdate.indexOf("月"));
                    String expday = expdate.substring(expdate.indexOf("月") + 1, expdate.indexOf("日"));
                    String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth), Integer.parseInt(effday));
                    String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth), Integer.parseInt(expday));
                    if ("0".equals(effmouth) && "0".equals(expmouth)) {
                        dynamicObject.set("effdate", "");
                        dynamicObject.set("expdate", "");
                    } else {
                        dynamicObject.set("effdate", neweffdate);
                        dynamicObject.set("expdate", newexpdate);
                    }
                }
            });
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
        String keepTree = getPageCache().get("keepTree");
        TreeEntryNewUtil.newTreeEntry(this.getModel(), members, properties);
        // Lazy trees collapse and expand only row 0. Full trees expand everything unless keepTree
        // is set, because refreshMembers then restores the user's own expansion.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else {
            if (!"true".equals(keepTree)) {
                treeEntry.setCollapse(false);
            }
        }
        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, showpro.getShowlist());
        // The cached expanded ids are reset unless refreshMembers asked to keep the tree.
        if (!"true".equals(keepTree)) {
            getPageCache().put("expendIds", null);
        }
        // The cycle column stays visible only for the DataType dimension.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            this.getClientViewProxy().addAction("setVisible", visableMap);
        }
        treeEntry.selectRows(0);

    }


    /**
     * @Description 列表视图Billlist, 查询公共数据
     */
    protected void buildMemberList() {
        // Reloads the table view with the model's non-shared members, ordered by level then dseq,
        // after clearing the selection and any column filter. The set-filter listener in
        // initialize adds the dimension condition for user-defined members.
        BillList billlist = this.getControl("billlistapcom");
        QFilter qf = new QFilter("model", "=", getModelId());
        qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        billlist.setClearSelection(Boolean.TRUE);
        billlist.getEntryState().setColumnQFilter(null);
        billlist.setOrderBy("level,dseq");
        billlist.setFilter(qf);
        billlist.refresh();
    }


    /***
     * 更新重定向映射的成员
     * @param docs 原始成员
     */
    private void updateRedirectMember(DynamicObjectCollection docs,String entityNumber) {
        // Finds members whose assostoremem points at any of the given ids, resets the link to 0
        // and updates them. It does nothing when no member points there.
        Set<Long> ids = docs.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        QFilter qf=new QFilter("assostoremem","in",ids);
        DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id, assostoremem", qf.toArray());
        if (load == null || load.length == 0) return;
        //取消映射关系
        List<DynamicObject> assostoremem = Arrays.stream(load).map(x -> {
            x.set("assostoremem",0L);
            return x;
        }).collect(Collectors.toList());
        SaveServiceHelper.update(assostoremem.toArray(new DynamicObject[0]));

    }

	
	
	/**
	 * 查询成员字段
	 */
	public String getSelectMemberFields(String menberentityid) {
		// Field list shared by all member queries. id is also read as memberid, and user names and
		// custom property names come in through aliases. Each entity type appends its own columns,
		// while the date-type tree replaces the list entirely.
		String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator ,description,model,dimension"
				+ " ,dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1,dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2,dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4,dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,"
				+ "dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6,dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8,dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
		if ("bcm_entitymembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields
					+ ",cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
		}
		if ("bcm_accountmembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",accounttype,drcrdirect,datatype";
		}
		if ("bcm_periodmembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",effdate,expdate"; // 生效日期和失效日期
		}
		if ("bcm_scenemembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",enablehisrec,dchangetype";
		}
		
		if("bcm_eb_versionmembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",vtype"; // 版本成员树内容
		}
		
		if("eb_datetypemembertree".equals(menberentityid)) {
			selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,description,versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1"; // 日期类型成员树内容
		}
		return selectMemberFields;

	}

	/**
	 * 树型节点展开事件
	 *
	 * @param evt
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// Loads the children of an expanded row on demand. If the next row is already a child with
		// a non-blank number, nothing is queried. Otherwise the node and its children are inserted
		// after it, the new child rows are collapsed, the expanded row is added to the selection
		// and its id is cached for refreshMembers.
		String dimId = getPageCache().get(dimensionCacheKey);
		DynamicObject rowObj = getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
		// 下级已加载则直接返回
		try {
			// Reading past the last row may throw; the error is logged and loading continues,
			// since there is no next row to reuse.
			DynamicObject next = getModel().getEntryRowEntity("treeentryentity", evt.getRowKey() + 1);
			// A following child with a blank number does not count as loaded, so its parent is
			// still queried.
			if (next != null && (next.getLong("pid") == rowObj.getLong("id")) && StringUtils.isNotEmpty(next.getString("number").trim())) {
				return;
			}
		} catch (Throwable t) {
			log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
		}
		long memberId = rowObj.getLong("memberid");
		String storageType = rowObj.getString("storagetype");
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and(new QFilter("dimension", "=", Long.parseLong(dimId)));
		// The query returns the node itself as well as its children; insertTreeEntry receives
		// both.
		QFilter memFilter = new QFilter("parent","=",memberId).or(new QFilter("id","=",memberId));
		filter.and(memFilter);
		filter.and(new QFilter("status", "!=", "A"));
		String entityName = getPageCache().get(memberformCacheKey);
		// 组织成员树不展示已失效的组织
		if("bcm_entitymembertree".equals(entityName)) {
			filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
		}
		String fields = getSelectMemberFields(entityName);
		DynamicObjectCollection members = QueryServiceHelper.query(entityName, fields, filter.toArray(), "dseq");
		if (members.size() == 0) {
			return;
		}
		String appId = this.getView().getFormShowParameter().getAppId();
		List<String> properties = getProperties(entityName, appId);
		// Rows are inserted after the expanded row key under the row's id, and the storage type
		// lets shared parents mark their children.
		TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), rowObj.getLong("id"), storageType, entityName);
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
		this.getView().updateView("treeentryentity", evt.getRowKey());
		// 收起展开的子节点
		this.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
		// 设置新展开的节点选中
		int[] selectRows = treeEntry.getSelectRows();
		// The expanded row is appended to the current selection instead of replacing it, and it
		// becomes the focused row.
		int[] newSelectRows = new int[selectRows.length + 1];
		System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
		newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
		treeEntry.selectRows(newSelectRows, evt.getRowKey());
		// The cached expanded ids let a later rebuild reopen this node.
		VirtualLoadingUtil.cacheExpendIds(getView(), LongUtil.toLong(evt.getNodeId()));

	}

	/**
	 * 收起展开子节点
	 *
	 * @param beginRow
	 *            起始
	 * @param rowCount
	 *            个数
	 */
	private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		// Collapses rowCount rows starting at beginRow: beginRow 5 and rowCount 3 collapse rows 5,
		// 6 and 7. The caller passes one less than the query size because that query included the
		// parent itself; zero collapses nothing.
		if (rowCount == 0) {
			return;
		}
		int[] allRowIndexs = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			allRowIndexs[i] = beginRow + i;
		}
		entryGrid.collapseOne(allRowIndexs);
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
	}
	
	/**
	 * 显示批量上传页面按钮的后台操作
	 */
	private void invokeOperation() {
		// Opens the batch import start form with one plugin descriptor whose class comes from
		// getPluginClassName. The import layout is the member entity with "tree" replaced by
		// "imp", e.g. bcm_accountmembertree becomes bcm_accountmemberimp; extension members use
		// bcm_extmemberimp. The close callback id isfileimport is ignored by closedCallBack.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_batch_bos_importstart");
		Map<String, Object> parameter = new HashMap<String, Object>();
		List<Object> plugins = new ArrayList<Object>();
		Map<String, Object> plugin = new LinkedHashMap<String, Object>();
		plugin.put("Type", 0);
		plugin.put("_Type_", "Plugin");
		plugin.put("ClassName", getPluginClassName());
		plugin.put("Enabled", true);
		plugin.put("rowKey", null);
		plugin.put("modelid", this.getModelId());
		plugins.add(plugin);
		parameter.put("plugins", plugins);
		showParameter.setCustomParams(parameter);
		DynamicObject selectDimension;
		if ("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))) {
			selectDimension = getDimension();
			showParameter.setCustomParam("BillFormId", "bcm_extmemberimp");
		} else {
			selectDimension = getDimension();
			showParameter.setCustomParam("BillFormId",
					getPageCache().get(memberformCacheKey).replaceAll("tree", "imp"));
		}
		if (selectDimension != null) {
			showParameter.setCustomParam("ListName", selectDimension.getLocaleString("name").getLocaleValue());
		}
		showParameter.setCustomParam("ServiceAppId", this.getBizAppId());
		showParameter.setCustomParam("modelid", this.getModelId());
		showParameter.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(dimensionCacheKey)));
		showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(this.getBizAppId()).getOIndex());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("isfileimport", "1");
		showParameter.setCloseCallBack(new CloseCallBack(this,"isfileimport"));
		this.getView().showForm(showParameter);
	}
	
	/**
	 *  获取批量导入插件的类名
	 * @return 当前成员实体对应的批量导入插件类名
	 */
	@SDKMark
	public String getPluginClassName() {
		
		// Maps the cached member entity to its batch import plugin class; any other entity yields
		// an empty string.
		switch (getPageCache().get(memberformCacheKey)) {
		case "bcm_entitymembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
			
		case "bcm_accountmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
			
		case "bcm_changetypemembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
			
		case "bcm_userdefinedmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
			
		case "bcm_icmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
			
		case "bcm_currencymembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
		case "bcm_audittrialmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
		case "bcm_scenemembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
		case "bcm_structofextend":
			return "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
		default:
			break;
		}
		return "";
	}
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Binds the currency base-data field to this plugin's F7 listener, so beforeF7Select can
		// filter the list and set the bdcurrency close callback.
		if (e.getKey().equals("bdcurrency")) {
			BasedataEdit edit = this.getView().getControl("bdcurrency");
			edit.setKey("bdcurrency");
			edit.addBeforeF7SelectListener(this);
			e.setControl(edit);
		}
	}
	
	/**
	 * 在删除之前检查成员是否已有多维数据
	 * @param memberNums 要删除的成员的NUMBER集合
	 * @param dimensionNum 删除的维度的NUMBER
	 * @return 如果有true 不允许删，false 允许
	 */
	public boolean checkHasDataB4DelMemb(List<String> memberNums, String dimensionNum) {
		// Asks the OLAP service whether any of the numbers already hold data in the dimension; the
		// model number comes from the page's model field.
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("model");
		String modelNum = dynamicObject.getString("number");
		return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
	}
	
	private void sychDimMember() {
		// Opens the member sync form in a main-page tab.
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId("bcm_sycndimensionmember");
		formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage); //主页新开页
		formShow.getOpenStyle().setTargetKey("_submaintab_");
		this.getView().showForm(formShow);
	}
	
	/**
	 * Opens the organisation view for the cached dimension and model in a main-page tab.
	 */
	private void dimensionOrgView() {
		// 获取维度ID
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelID = getPageCache().get("KEY_MODEL_ID");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_dimensionorgview");
		showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
		showParameter.setCustomParam("dimensionId", dimensionID);
		showParameter.setCustomParam("KEY_MODEL_ID", modelID);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); //主页新开页
		this.getView().showForm(showParameter);
	}

	/**
	 * 删除科目对应的组织科目信息
	 * @param pks 科目主键
	 */
	private void deleteAccountpart(Object[] pks) {
		// Only the account dimension keeps org-account parts. Stored rows among the given ids
		// supply their accountpart_id, and those bcm_structofaccountp rows are deleted; shared and
		// dynamic rows are skipped.
		if (pks == null || pks.length <= 0)
			return;
		String menberentityid = getPageCache().get(memberformCacheKey);
		if ("bcm_accountmembertree".equals(menberentityid)) {
			DynamicObjectType dtType = BusinessDataServiceHelper
					.newDynamicObject(menberentityid).getDataEntityType();
			Object[] pksLong = Arrays.stream(pks).map(x -> LongUtil.toLong(x)).toArray();
			DynamicObject[] records = BusinessDataServiceHelper.load(pksLong, dtType);
			pks=Arrays.asList(records).stream().filter(x -> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype")))
							.map(item -> item.get("accountpart_id")).collect(Collectors.toList()).toArray();
			DeleteServiceHelper.delete(
					BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp").getDataEntityType(), pks);
		}
	}

	/**
	 * 检查所选组织是否已被其他组织成员设置为控股组织
	 * @param dimensionID
	 * @param selectMemberId
	 */
	private void checkCtrlOrgNumber(String dimensionID, String selectMemberId){
		// Only for the entity dimension: throws when any entity in the model names the selected
		// member as its control org, which stops addNew before the form opens.
		DynamicObject dimension = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionID));
		String dimensionNum = dimension.getString("number");
		if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())) {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("model.id","=", getModelId());
			qfBuilder.add("ctrlorg","=", LongUtil.toLong(selectMemberId));
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
			if (org != null) {
				throw new KDBizException(ResManager.loadKDString("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。","DimensionDisplayList_158", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * 构造组织视图
	 */
	protected void buildCslTree() {
		// Builds the scheme tree and focuses a node: the cached scheme, else the cslschemeId form
		// parameter, else the first enabled scheme (nodetype 1), else the root. Firing the node
		// click then loads the member grid through cslTreeNodeClick. A KDBizException disables
		// add-scheme and shows the message.
		TreeView treeView = this.getControl("cslschemetree");
		long modelId = this.getModelId();
		if(modelId == 0)
			return;
		try {
			TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
			IPageCache pageCache = this.getPageCache();
			String schemeId = pageCache.get("csltreenodeclick");

			// 组织视图根节点保存
			pageCache.put("cache_root", root.getId());

			if (StringUtils.isEmpty(schemeId))
				schemeId = (String) this.getFormCustomParam("cslschemeId");
			TreeNode node = root;
			List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);
			// Only when no scheme was known is the chosen node written to csltreenodeclick; a
			// given id that is not found in the tree leaves the root focused.
			if (schemeId == null) {
				// 找到有效的组织视图
				for (TreeNode tn : nodeList) {
					DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()),
							"bcm_cslscheme");
					if (scheme != null && scheme.getBoolean("isenable")
							&& scheme.getInt("nodetype") == 1) {
						node = tn;
						break;
					}
				}
				pageCache.put("csltreenodeclick", node.getId());
			} else {
				// 定位
				for (TreeNode tn : nodeList) {
					if (tn.getId().equals(schemeId)) {
						node = tn;
						break;
					}
				}
			}

			treeView.expand(root.getId());

			treeView.focusNode(node);

			// Raises the node click so the tree listener reloads the members for the focused
			// scheme.
			treeView.treeNodeClick(node.getParentid(), node.getId());
			this.getView().setEnable(Boolean.valueOf(true), "baritemaddscheme");
		} catch (KDBizException ex) {
			this.getView().setEnable(Boolean.valueOf(false), "baritemaddscheme");
			this.getView().showErrorNotification(ex.getMessage());
		}
	}
	
	/**
	 * 新增组织分类
	 */
	private void addCslSchemeGroup() {
		// 检查体系是否存在
		if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}
		
		// A category may be added only under a focused node that is not itself a scheme (nodetype
		// 1); the callback id btnaddgroup rebuilds the scheme tree.
		TreeView treeView = this.getControl("cslschemetree");
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if(Objects.isNull(focusNodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFilter qf = new QFilter("id", "=", focusNodeId);
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
		if(scheme.getInt("nodetype") == 1){
			this.getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_161", "fi-bcm-formplugin", new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bcm_cslscheme");
		parameter.setCustomParam("parent", focusNodeId);
		parameter.setCustomParam("model", this.getModelId());
		parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
		this.getView().showForm(parameter);

	}

	/**
	 * 编辑组织分类
	 */
	private void editCslSchemeGroup() {
		// Opens the focused scheme or category for editing; a node that no longer exists shows a
		// tip. Only categories (nodetype "0") get their own caption, and btneditgroup rebuilds the
		// tree on close.
		TreeView treeView = this.getControl("cslschemetree");
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (Objects.isNull(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类。", "DimensionDisplayList_162", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype",
				new QFilter[] { new QFilter("id", "=", Long.parseLong(focusNodeId)) });
		if(dy==null){
			this.getView().showTipNotification(ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_163", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("bcm_cslscheme");
		baseShowParameter.setPkId(focusNodeId);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
		baseShowParameter.setStatus(OperationStatus.EDIT);
		if ("0".equals(dy.getString("nodetype"))) {
			baseShowParameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_207", "fi-bcm-formplugin", new Object[0]));
		}
		this.getView().showForm(baseShowParameter);

	}

    /**
     * Writes one system-import modify log per selected currency under the model's Currency
     * dimension id, which this method names memberId. Any error is only logged, so logging never
     * aborts the import.
     */
    private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
        try {
            List<DynamicObject> logs = new ArrayList<>(listSelectedRows.size());
            DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", "Currency"))});
            long memberId = dimension.getLong("id");
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(getModelId(), memberId, (Long) listSelectedRow.getPrimaryKeyValue(), listSelectedRow.getNumber(), listSelectedRow.getName(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(), null, null, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());

                logs.add(modifyLog);
            }
            SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
        } catch (Exception e) {
            log.error("system_import:" + e.getMessage());
        }
    }

    /**
     * Returns B the first time it runs on this page and A afterwards, using isAlreadyInit in the
     * page cache as the marker.
     */
    private EnumTime getTimer() {
        if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
            return EnumTime.A;
        }
        getPageCache().put("isAlreadyInit", "1");
        return EnumTime.B;
    }

    /**
     * 处理货币的选择项
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // For bdcurrency, limits the base data to status "C" and sets the bdcurrency close
        // callback that closedCallBack turns into members. In the report app the model picker
        // lists only report and public models.
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        if (!key.equals("bdcurrency")) {
            super.beforeF7Select(e);//调用父类方法
        }
        if (key.equals("bdcurrency")) {
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            CloseCallBack callBack = new CloseCallBack(this, key);
            e.getFormShowParameter().setCloseCallBack(callBack);
        }
        if ("model".equals(key)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
                QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
                param.getListFilterParameter().setFilter(qf);
            }
        }
    }


	/**
	 * Validates and opens the member form for adding a sub or sibling member. Rate schemes are
	 * refused, the scheme check may replace the target with the root, and the control-org,
	 * account, OLAP-data and action checks must pass. The new member's level is derived from the
	 * selected one.
	 */
	private void addNew(String key) {
		if (checkIsRate()) {
			getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String selectMemberId = null;
		List<Long> selectMembers = getSelectMembers();
		if (!CollectionUtils.isEmpty(selectMembers))
			selectMemberId = selectMembers.get(0).toString();
		String entityNumber = getPageCache().get(memberformCacheKey);
		String cslSchemeId = getPageCache().get("csltreenodeclick");
		// member id and action key, may be replaced by the csl scheme check
		String[] exchangeTemp = {selectMemberId, key};
		if (addNewCheckCslScheme(entityNumber, cslSchemeId,exchangeTemp))
			return;
		selectMemberId = exchangeTemp[0];
		key = exchangeTemp[1];
		if (StringUtils.isEmpty(selectMemberId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimensionID = getPageCache().get(dimensionCacheKey);
		if (key.equals("baritemaddsub"))
			checkCtrlOrgNumber(dimensionID, selectMemberId);
		// AccountMemberUtil decides whether this member allows sub or sibling members; the tip
		// names whichever action was refused.
		if (!AccountMemberUtil.allowAddNew(key, selectMemberId, getPageCache().get("KEY_MODEL_ID"))) {
			String message = "baritemaddsub".equals(key) ? ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80", "fi-bcm-formplugin", new Object[0]);
			getView().showTipNotification(message);
			return;
		}
		String selectFields = "name,number,memberform,membermodel,model.id";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = {fdimenId};
		DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), "bcm_dimension", selectFields, filters, "");
		// The dimension must resolve to exactly one row; otherwise nothing opens and no message is
		// shown.
		if (dcs != null && dcs.size() == 1) {
			String dimensionNumber = dcs.get(0).getString("number");
			String dimensionName = dcs.get(0).getString("name");
			String entityId = dcs.get(0).getString("membermodel");
			String modelId = dcs.get(0).getString("model.id");

			deleteSearchCache();
			TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
			int selectIndex = 0;
			int[] selectIndexs = treeEntry.getSelectRows();
			if (selectIndexs != null && selectIndexs.length > 0)
				selectIndex = selectIndexs[selectIndexs.length - 1];
			// Row 0 of the entity dimension is the root, which may not get a sibling.
			if ("Entity".equals(dimensionNumber) && selectIndex == 0 && "baritemaddlevel".equals(key)) {
				getView().showTipNotification(ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员。", "DimensionDisplayList_81", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if ("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)) {
				List<String> memberNums = new ArrayList<>(10);
				QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
				DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, "isleaf,number,name,storagetype", new QFilter[]{qcf});
				if (data != null && !data.isEmpty()) {
					data.forEach(oneData -> memberNums.add(oneData.getString("number")));
					// A leaf member that already holds OLAP data may not get children.
					if (data.get(0).getBoolean("isleaf") && checkHasDataB4DelMemb(memberNums, dimensionNumber)) {
						getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。", "DimensionDisplayList_82", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}

			// The dimension-specific action runs its own open check for the selected member before
			// the form is built.
			DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
			action.setAppId(getView().getFormShowParameter().getAppId());
			String message = action.checkOpen(selectMemberId);
			if (!StringUtils.isEmpty(message)) {
				getView().showTipNotification(message);
				return;
			}
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId(entityId);
			showParameter.setCustomParam("id", selectMemberId);
			showParameter.setCustomParam("dimensionName", dimensionName);
			showParameter.setCustomParam("entityId", entityId);
			showParameter.setCustomParam("KEY_MODEL_ID", modelId);
			showParameter.setCustomParam("actionName", key);
			showParameter.setCustomParam("dimensionId", dimensionID);
			showParameter.setCustomParam("pageid", getView().getPageId());
			// Entity members in either app carry a scheme; the report app always passes the
			// default report scheme.
			if ((isCM() || isRPT()) && "bcm_entitymembertree".equals(entityNumber)) {
				if (isRPT())
					cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
				showParameter.setCustomParam("cslscheme", cslSchemeId);
			}
			showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), new Object[]{dimensionName}));
			selectFields = "level,number,issysmember,isleaf";
			fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
			filters = new QFilter[]{fdimenId};
			dcs = QueryServiceHelper.query(getClass().getName(), entityId, selectFields, filters, "");
			if (dcs != null && dcs.size() == 1) {
				DimemberBaseAction daction = new DimemberBaseAction("", "", getPageCache().get(memberformCacheKey), "", getPageCache().get("KEY_MODEL_ID"));
				// In the consolidation app the audit-trail dimension overrides the general check:
				// only preset leaf members refuse sub members, and everything else is allowed.
				message = daction.checkAddEnable(dcs.get(0).getString("number"), modelId, dimensionNumber, entityId, key, dcs.get(0).getString("issysmember"), false);
				if ("AuditTrail".equals(dimensionNumber) && isCM()) {
					if (key.equals("baritemaddsub") && dcs.get(0).getBoolean("isleaf") && dcs.get(0).getBoolean("issysmember")) {
						message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。", "DimensionDisplayList_85", "fi-bcm-formplugin", new Object[0]);
					} else {
						message = "";
					}
				}
				if (!StringUtils.isEmpty(message)) {
					getView().showTipNotification(message);
					return;
				}
				int level = dcs.get(0).getInt("level");
				// A selected member at level 3 gives a new sub member level 4 and a new sibling
				// level 3.
				if ("baritemaddsub".equals(key)) {
					showParameter.setCustomParam("level", String.valueOf(level + 1));
				} else if ("baritemaddlevel".equals(key)) {
					showParameter.setCustomParam("level", String.valueOf(level));
				}
			}
			showParameter.setCustomParam("opType", "new");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.getOpenStyle().setTargetKey("_submaintab_");
			CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		}
	}

	/**
	 * 新增调整期
	 */
	private void addAdjustPeriod() {
		// Adds an adjustment period as a sibling of one standard month period, using that period's
		// level. More than one selected row is refused.
		List <Long> selectMembers = getSelectMembers();
		if (selectMembers.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number,level", new QFilter[]{new QFilter("id", "=", selectMembers.get(0))});
		if(!PeriodUtils.isStandardMonthPeriod(period.getString("number"))){
			getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。", "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimensionID = getPageCache().get(dimensionCacheKey);
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bcm_periodmembertree");
		showParameter.setCustomParam("id", selectMembers.get(0).toString());
		showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID)));
		showParameter.setCustomParam("entityId", "bcm_periodmembertree");
		showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		showParameter.setCustomParam("actionName", "baritemaddlevel");
		showParameter.setCustomParam("dimensionId", dimensionID);
		showParameter.setCustomParam("pageid", getView().getPageId());
		showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), new Object[]{MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID).longValue())}));
		showParameter.setCustomParam("opType", "new");
		showParameter.setCustomParam("level", period.getString("level"));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);


	}

	// 新增时校验并处理csl
	public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp) {
		// Returns true when the scheme check fails, so the caller stops. When the grid is empty,
		// the consumer retargets the action to adding a sub member under the model's "Entity"
		// root.
		return !checkCslSchemeOp(entityNumber, cslSchemeId, cslScheme -> {
			DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
			if (null == dyc || 0 == dyc.size()) {
				QFilter filter = new QFilter("number", "=", "Entity");
				filter.and("model", "=", Long.valueOf(getModelId()));
				DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{filter});
				if (root != null) {
					exchangeTemp[0] = root.getString("id");
					exchangeTemp[1] = "baritemaddsub";
				}
			}
		});
	}

	/**
	 * Removes the reference results of an earlier check, so dimension_quote_report shows only what
	 * the current check found.
	 */
	private void clearQuotePageCache() {
		getPageCache().remove("bizRule");
		getPageCache().remove("convertDiff");
		getPageCache().remove("convertSetting");
	}

	/**
	 * 查看、分配成员权限
	 */
	protected void showMemberPermView() {
		// Opens member permission assignment for the cached dimension; entity members also pass
		// the focused scheme, or in the report app the default report scheme.
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setFormId("bcm_memberperm_view");
		String modelId = getPageCache().get("KEY_MODEL_ID");
		param.setCustomParam("KEY_MODEL_ID", modelId);
		param.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
		String entityName = getPageCache().get(memberformCacheKey);
		if(entityName.equals("bcm_entitymembertree")){
			if(isCM()){
				TreeView treeView = (TreeView) this.getControl("cslschemetree");
				String schemeId = treeView.getTreeState().getFocusNodeId();
				if (!Objects.isNull(schemeId))
					param.setCustomParam("cslscheme", schemeId);
			}else if(isRPT()){
				long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
				param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
			}
		}
		getView().showForm(param);
	}

	/**
	 * Rebuilds the grid while keeping the selection and the open nodes. It records the memberid of
	 * each expanded row and fires the dimension click with keepTree set. Each pass then loads the
	 * first remembered member still in the grid, which may reveal deeper rows; expanded A then A1
	 * takes two passes. The collected rows are expanded and the selection restored.
	 */
	private void refreshMembers() {
		TreeEntryGrid tEntry = (TreeEntryGrid) getControl("treeentryentity");
		int selectedRow = (getModel().getEntryCurrentRowIndex("treeentryentity"));
		// keepTree stops buildMemberTrees from expanding everything and from clearing expendIds
		// during the rebuild; it is reset to "false" at the end.
		getPageCache().put("keepTree", "true");
		List <String> expandIds = (List) tEntry.getExpandNodes();
		List <String> expandMembers = new ArrayList<>(16);
		DynamicObjectCollection entityObj = getModel().getEntryEntity("treeentryentity");
		for (DynamicObject obj : entityObj) {
			String id = obj.getString("id");
			if (expandIds != null &&  expandIds.contains(id)) {
				expandMembers.add(obj.getString("memberid"));
			}
		}
		TreeView tree = (TreeView) getView().getControl("treeviewap");
		String nodeID = getPageCache().get(dimensionCacheKey);
		tree.treeNodeClick("root", nodeID);


		List <Integer> expandRows = new ArrayList<>(10);
		TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
		while (expandMembers.size() > 0) {
			List <Integer> rows = new ArrayList<>(10);
			entityObj = getModel().getEntryEntity("treeentryentity");
			for (int i = 0; i < entityObj.size(); i++) {
				if (expandMembers.contains(entityObj.get(i).getString("memberid"))) {
					rows.add(Integer.valueOf(i));
					expandMembers.remove(entityObj.get(i).getString("memberid"));
					break;
				}
			}
			// Stops as soon as no remembered member is present, for example after it was deleted.
			if (rows.size() == 0) break;
			for (Integer rid : rows) {
				Map<String, Object> map = new HashMap<>(16);
				map.put("rowkey", rid);
				map.put("id", entityObj.get(rid).get("id"));
				treeEntry.loadChildrenData(map);
				expandRows.add(rid);
			}
		}
		if (expandRows.size() > 0) {
			int[] expandArray = new int[expandRows.size()];
			for (int i = 0; i < expandRows.size(); i++) {
				expandArray[i] = expandRows.get(i).intValue();
			}
			treeEntry.setCollapse(true);
			treeEntry.expandOne(expandArray);
		}
		// Restores the previously focused row index and refreshes the buttons for it.
		treeEntry.selectRows(selectedRow, true);
		getPageCache().put("keepTree", "false");
		refreshButtonOnCurrentRow();
	}

	/**
	 * Returns the last selected grid row, or row 0 when none is selected; null when the grid is
	 * empty or the index is out of range.
	 */
	private DynamicObject getSelectMember() {
		int selectIndex = 0;
		TreeEntryGrid treeEntry = (TreeEntryGrid) getControl("treeentryentity");
		int[] selectIndexs = treeEntry.getSelectRows();
		if (selectIndexs != null && selectIndexs.length > 0)
			selectIndex = selectIndexs[selectIndexs.length - 1];
		if (selectIndex < 0)
			return null;
		DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
		if (null != dyc && !dyc.isEmpty() && dyc.size() > selectIndex) {
			return dyc.get(selectIndex);
		}
		return null;
	}

	/**
	 * 多选取数据id
	 */
	private List<Long> getSelectMembers() {
		// Returns the ids of the selected members. Intercompany reads the bill list primary keys;
		// otherwise the selected grid rows are used, skipping indexes without a row. An empty list
		// means nothing is selected.
		IDataModel model = getModel();
		if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
			BillList billList = (BillList) getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if(CollectionUtils.isEmpty(selectedRows))
				return new ArrayList<>(10);
			return selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
		} else {
			TreeEntryGrid control = (TreeEntryGrid) getControl("treeentryentity");
			int[] selectRows = control.getSelectRows();
			if (selectRows != null && selectRows.length != 0 && control.getEntryData().getEndIndex() != 0)
				return Arrays.stream(selectRows)
						.filter(f -> model.getEntryRowEntity("treeentryentity", f) != null)
						.mapToLong(index -> model.getEntryRowEntity("treeentryentity", index).getLong("id"))
						.boxed().collect(Collectors.toList());
			return new ArrayList<>(10);
		}
	}


    /**
     * Moves one member up or down among its siblings. Adjustment periods and virtual shared nodes
     * are refused. After a move the grid is rebuilt, the moved row reselected by long number, the
     * change time recorded and the model's member caches cleared locally and through MQ.
     */
    private void downAndUpMember(String key) {
		DynamicObject dot = getSelectMember();
		if(dot == null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// dimensionnumber is cached by the dimension tree click in initialize.
		String dimNum = getPageCache().get("dimensionnumber");
		long modelId = getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		if(DimTypesEnum.PERIOD.getNumber().equals(dimNum)){
			Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNum , dot.getString("number"));
			if(period.isPresent() && (Boolean) period.get().getProperty("isadjust")){
				this.getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。", "DimensionDisplayList_202", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		String entityName = getPageCache().get(memberformCacheKey);
		long id =dot.getLong("id");
		DimNodeType nodeType = getCurrentRowNodeType();
		if(nodeType == DimNodeType.SHARE_V){
			this.getView().showTipNotification(ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		boolean isMoved = false;
		if ("baritemup".equals(key)) {
			isMoved = moveUpMember(entityName,id);
		}else if("baritemdowm".equals(key)){
			isMoved = moveDownMember(entityName,id);
		}

		if(!isMoved){
			return;
		}
		refreshMembers();
		this.deleteSearchCache();
	    DynamicObjectCollection objs = getModel().getEntryEntity("treeentryentity");
	    List<String> ids = new ArrayList<>();
	    for(DynamicObject obj : objs){
	    	ids.add(obj.getString("longnumber"));
	    }
	    // The row is found again by long number, since a rebuild changes row indexes.
	    int fo = ids.indexOf(dot.getString("longnumber"));
	    TreeEntryGrid tEntry = (TreeEntryGrid)this.getControl("treeentryentity");
	    tEntry.selectRows(fo);
	    Long schemeId=0L;
	    if(DimTypesEnum.ENTITY.getNumber().equals(dimNum)){
	        if(isRPT()){
				QFilter qf=new QFilter("number","=","DefaultScheme");
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
				schemeId=dynamicObject.getLong("id");
			}else{
				schemeId=LongUtil.toLong(this.getPageCache().get("csltreenodeclick"));
			}
		}
		DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, MemberReader.getDimensionIdByNum(modelId, dimNum ), "changetime");
        // Drops every common-cache key starting with the model number and publishes a cache-clear
        // message for the dimension, so cached member orders are reloaded.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNum);
		MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum, dimNum);
	}
	
	/**
	 * 维度成员剪切和粘贴
	 */
	private void memberCutAndPaste(String key){
		// Cut stores one member and its subtree for a later paste; paste validates the target and
		// asks for confirmation, and confirmCallBack then performs the move. Exactly one member
		// must be selected, except that the entity dimension also passes with none.
		List<Long> selectMembers = getSelectMembers();
		if(checkSelectMember(selectMembers)){
			return;
		}
		if(this.checkOrgSelect(selectMembers)){
		    return;
		}
		String dimId = this.getPageCache().get(dimensionCacheKey);
		String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
		Long selectMemberId = selectMembers.get(0);
		String entityName = getPageCache().get(memberformCacheKey);
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if("baritemcut".equals(key)){
			TreeView treeView = ((TreeView) this.getControl("cslschemetree"));
			Long schemeId = LongUtil.toLong(treeView.getTreeState().getFocusNodeId());
			DimemberBaseAction action=DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", entityName, "", modelId, schemeId);
			String message=action.checkCutOperation(selectMemberId,schemeId);
			if(!StringUtils.isEmpty(message)){
				this.getView().showTipNotification(message);
				return;
			}
			// The cut member comes first, followed by all its descendants from MemberReader.
			List<Long> memberIds = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId).getAllChildren().stream().map(m -> m.getId()).collect(Collectors.toList());
			memberIds.add(0,selectMemberId);
			// parent is the cut member's own node. The query checks whether its parent has been
			// shared elsewhere, and such members cannot be cut.
			IDNumberTreeNode parent = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
			//判断成员的父级是否为共享节点
			if(QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("model","=", LongUtil.toLong(modelId))
					,new QFilter("storagetype","=", StorageTypeEnum.SHARE.index)
					, new QFilter("copyfrom", "=", parent.getParent().getId())})){
				this.getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。", "DimensionDisplayList_192", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<String> numbers = memberIds.stream().map(id -> {
				return MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, id).getNumber();
			}).collect(Collectors.toList());
			// Any member in the subtree holding OLAP data blocks the cut.
			if(checkHasDataB4DelMemb(numbers, dimNum)){
				this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据，剪切失败。", "DimensionDisplayList_49", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			getPageCache().put("cutmember", String.valueOf(selectMemberId));
			String str = memberIds.toString();
			// "[1, 2, 3]" from List.toString becomes "1,2,3", the form that pasteUpdate and
			// checkPasteOperation split on commas.
			getPageCache().put("allcutmember", str.substring(1, str.length()-1).replace(" ", ""));
			// The cut log is written asynchronously, so the UI does not wait for it.
			BatchProcessHelper.handleAsync(() -> SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, selectMemberId, getUserId(), DimMemberOperateTypeEnum.CUT));
		}else if("baritempaste".equals(key)){
			IDNumberTreeNode pasteNode = MemberReader.findMemberById(LongUtil.toLong(modelId), entityName, selectMemberId);
			DimemberBaseAction action=new DimemberBaseAction("","",entityName,"",modelId);
			// The target must accept a sub member; the check runs as if adding one.
			String message = action.checkAddEnable(pasteNode.getNumber(), modelId, dimNum, entityName, "baritemaddsub", "", true);
			if(!StringUtils.isEmpty(message)){
				this.getView().showTipNotification(message);
				return;
			}
			String allMembers = getPageCache().get("allcutmember");
			if(StringUtils.isEmpty(allMembers)){
				this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			message=action.checkPasteOperation(selectMemberId,allMembers.split(","));
			if(!StringUtils.isEmpty(message)){
				this.getView().showTipNotification(message);
				return;
			}
			// A leaf target that holds OLAP data cannot receive children.
			if(pasteNode.isLeaf() && checkHasDataB4DelMemb(Lists.newArrayList(pasteNode.getNumber()), dimNum)){
				this.getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。", "DimensionDisplayList_51", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
			this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？", "DimensionDisplayList_53", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
		}
	}

	/**
	 * 剪切维度及其下级成员并向新位置粘贴
	 */
	private void pasteUpdate(String entityName,Long modelId,DynamicObject cutTree, DynamicObject pasteTree){
		// Re-parents the cut member under the target and shifts its subtree. Levels change by the
		// target level + 1 minus the old level: cut at level 3 under a level-1 target becomes
		// level 2, and a descendant at level 5 becomes 4. The cut member is placed after the
		// target's last child. The target becomes a non-leaf, and the old parent becomes a leaf
		// when nothing else remains under it.
		long cutParentId = cutTree.getLong("parent.id");
		String cutParentNum = cutTree.getString("parent.number");
		String[] members = getPageCache().get("allcutmember").split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(members)).toArray(new Long[members.length]);
		int oldLevel = cutTree.getInt("level");
		int pasteLevel = pasteTree.getInt("level") + 1;
		cutTree.set("parent", pasteTree);
		cutTree.set("level", pasteTree.getInt("level") + 1);
		// The target "Entity!B" and number "A" give the long number "Entity!B!A"; descendants are
		// rewritten from this value by setLongNumber.
		cutTree.set("longnumber", pasteTree.getString("longnumber") + '!' + cutTree.getString("number"));
        cutTree.set("dseq",  MemberServiceHelper.getMaxSeqByParent(entityName, modelId, pasteTree.getLong("id")) + 1);
		DynamicObject[] allMembers = BusinessDataServiceHelper.load(pks, cutTree.getDynamicObjectType());
		for(int i = 0; i < allMembers.length;i++){
			// The edited cut member replaces its freshly loaded copy, so the new parent, level,
			// long number and order are what gets saved.
			if(allMembers[i].getLong("id") ==  cutTree.getLong("id")){
				allMembers[i] = cutTree;
				continue;
			}
			allMembers[i].set("level", pasteLevel + allMembers[i].getInt("level") - oldLevel);
			assemSysField(allMembers[i]);
			setLongNumber(allMembers[i] , cutTree);
		}
		pasteTree.set("isleaf", 0 );
		List<DynamicObject> saveMembers = new ArrayList(16);
		saveMembers.addAll(Arrays.asList(allMembers));
		saveMembers.add(pasteTree);
		String modelNum = MemberReader.findModelNumberById(modelId);
		String dimNum = getPageCache().get("dimensionNum");
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("parent.id", "=", cutParentId));
		filter.and(new QFilter("id", "!=", cutTree.getLong("id")));
		// The old parent becomes a leaf only when no other row still has it as parent.
		if(!QueryServiceHelper.exists(entityName, filter.toArray())){
			DynamicObject parent = BusinessDataServiceHelper.loadSingle(cutParentId, entityName);
			parent.set("isleaf", 1 );
			saveMembers.add(parent);
		}
		// Saving, moving the derived OLAP member for entities, repairing aggregation for both
		// parents and clearing the template cache run in one transaction; any throwable rolls it
		// back and is rethrown.
		try(TXHandle tx = TX.required("bcm_memberPaste")){
			try{
				SaveServiceHelper.save(saveMembers.toArray(new DynamicObject[0]));
				if("bcm_entitymembertree".equals(entityName)){
					//在多维库中移动派生成员
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(cutTree , cutParentNum));
					OlapServiceHelper.createMember(modelNum, dimNum , OlapPresetHelper.getDeriveNum(cutTree , pasteTree.getString("number")));
				}
				DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, true, Lists.newArrayList(pasteTree.getLong("id"), cutParentId));
				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			}catch(Throwable e){
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 判断所选维度为实体维度时,是否选择了成员
	 */
	private boolean checkOrgSelect(List<Long> selectMembers) {
	    // True, with a tip, when the entity dimension is selected and no member is chosen; other
	    // dimensions return false.
	    DynamicObject dim = getDimension();
		if(dim != null){
	        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
	        if("bcm_entitymembertree".equals(entityName) && selectMembers.size() == 0){
	            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
	            return true;
	        }
	    }
	    return false;
    }

	/**
	 * Returns true when the action must stop. No selection is accepted only for the entity
	 * dimension, and a missing dimension also returns false. More than one row is always refused.
	 */
	private boolean checkSelectMember(List<Long> selectMembers){
		if(selectMembers.size() == 0){
			DynamicObject dim = getDimension();
			if(dim != null){
				String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
				if("bcm_entitymembertree".equals(entityName)){
					return false;
				}
				this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
		}else if(selectMembers.size() > 1){
			this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}
	
	/**
	 * 枚举性维度值编辑
	 */
	private void enumEvent() {
		// The enum editor opens for account, scenario and change-type dimensions and for every
		// non-system dimension; other system dimensions get a tip.
		long modelId = getModelId();
		String dimID=this.getPageCache().get(dimensionCacheKey);
		QFilter filter=new QFilter("id", "=", LongUtil.toLong(dimID));
		DynamicObject dimDoc=QueryServiceHelper.queryOne("bcm_dimension", "name,number,issysdimension", filter.toArray());
		boolean isSysDimension = dimDoc.getBoolean("issysdimension");
		String dimName = dimDoc.getString("name");
		String dimNum = dimDoc.getString("number");
		if((DimTypesEnum.ACCOUNT.getNumber().equals(dimNum) || DimTypesEnum.SCENARIO.getNumber().equals(dimNum) || DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum)) || !isSysDimension){
			FormShowParameter showParameter = new FormShowParameter ();
			showParameter.setFormId("bcm_enumedit");
			showParameter.setCustomParam("dimensionName", dimName);
			showParameter.setCustomParam("dimensionID", dimID);
			showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin", new Object[0]),dimName));
			getView().showForm(showParameter);
		}else {
			getView().showTipNotification(ResManager.loadKDString("只有科目、情景、变动类型、自定义维度和拓展维可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
		}
	}

    /**
     * Swaps dseq with the dimension just before the selected one in the dseq-ordered array. The
     * previous dimension must be user-defined, otherwise a tip is shown and nothing is saved.
     */
    private void moveUpDim(DynamicObject[] dimDys){
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
        int selectedDimSeq = 0;
        List<DynamicObject> waitDys = new ArrayList<>(2);
        for(int i=0;i<dimDys.length;i++){
            DynamicObject dimDy = dimDys[i];
            if(dimId != dimDy.getLong("id")){
                continue;
            }
            selectedDimSeq = dimDy.getInt("dseq");
            DynamicObject preDim = dimDys[i-1];
            String entityName = preDim.getString("membermodel");
            if(!"bcm_userdefinedmembertree".equals(entityName)){
                getView().showTipNotification(ResManager.loadKDString("仅自定义维度可调整顺序", "DimensionDisplayList_215",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            int preDseq = preDim.getInt("dseq");
            preDim.set("dseq",selectedDimSeq);
            dimDy.set("dseq",preDseq);
            waitDys.add(preDim);
            waitDys.add(dimDy);
            break;
        }

        if(waitDys.size()>0){
            SaveServiceHelper.save(waitDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 下移维度
     * @param dimDys
     */
    private void moveDownDim(DynamicObject[] dimDys){
        // Swaps dseq with the first dimension after the selected one in the dseq-ordered array.
        // That dimension must be user-defined; when none follows, the last-row tip is shown.
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));
        int selectedDimSeq = 0;
        Optional<DynamicObject> selectedDyOp = Arrays.stream(dimDys).filter(x->dimId==x.getLong("id")).findFirst();
        if(selectedDyOp.isPresent()){
            List<DynamicObject> waitDys = new ArrayList<>(2);
            DynamicObject selectedDy = selectedDyOp.get();
            selectedDimSeq = selectedDy.getInt("dseq");
            for(DynamicObject dimDy:dimDys){
                int nextDseq = dimDy.getInt("dseq");
                if(selectedDimSeq>=dimDy.getInt("dseq")){
                    continue;
                }
                if(!"bcm_userdefinedmembertree".equals(dimDy.getString("membermodel"))){
                    getView().showTipNotification(ResManager.loadKDString("仅自定义维度可调整顺序", "DimensionDisplayList_215",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                dimDy.set("dseq",selectedDimSeq);
                selectedDy.set("dseq",nextDseq);
                waitDys.add(dimDy);
                waitDys.add(selectedDy);
                break;
            }

            if(waitDys.size()>0){
                SaveServiceHelper.save(waitDys.toArray(new DynamicObject[0]));
            }else{
                getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 确认新增
     * @param confirmCallBack
     */
    private void addNewDimConfirm(String confirmCallBack) {
        // Shows the confirm for creating a dimension, with the design guidance as details; a Yes
        // answer reaches confirmCallBack under the given id.
        String detailMsg = ResManager.loadKDString("维度设计原则：不存在业务交叉的基础资料可以放在同一维度中。示例：客户和产品不可以放在同一维度中，因为存在将某个具体产品销售给某个具体客户的实际业务场景，客户和产品存在业务交叉。客户和供应商可以放在同一维度中，不存在业务交叉的实际业务场景。",
                "DimensionDisplayList_11", "fi-bcm-formplugin");
        this.getView().showConfirm(ResManager.loadKDString("在确认新增维度之前，请先参考“维度设计原则”确认必要性。一旦维度被添加，该操作将无法撤销。鉴于其不可逆性，您可能需要考虑是否先对数据库进行备份，以保护数据安全。",
                "DimensionDisplayList_12", "fi-bcm-formplugin"), detailMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(confirmCallBack, this));
    }

    /**
     * Dispatches toolbar items. A model must be selected, and import, cut and paste also need a
     * valid scheme in the consolidation app. Items outside noControlButtons require exactly one
     * member (see checkSelectMember). syncmember parameters are prepared before the switch, and
     * two items open lists there directly.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        } else {
            // These actions change entity members, so a real scheme must be focused first.
            if (Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste").contains(key)) {
                String entityNumber = getPageCache().get(memberformCacheKey);
                String cslSchemeId = this.getPageCache().get("csltreenodeclick");
                if (!this.checkCslSchemeOp(entityNumber, cslSchemeId, null)) {
                    return;
                }
            }
            List<Long> selectMembers = this.getSelectMembers();
            if (!noControlButtons.contains(key) && this.checkSelectMember(selectMembers)) {
                return;
            }
            Boolean isLG = false;
            Boolean isFin = false;
            String dimensionNum = null;
            String errMsg = null;
            Map<String, Object> param = new HashMap<>();
            // Member sync needs the model type, LG or FIN, and the focused dimension number; the
            // model's shownumber and that number are passed to the sync service.
            if ("syncmember".equals(key)) {
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                String modelType = HWModelParamUtil.getModelType(model.getLong("id"));

                isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
                isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());

                TreeView tv = this.getControl("treeviewap");
                String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();
                QFilter qf = new QFilter("id", "=", dimensionKeyID);
                DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", qf.toArray());

                dimensionNum = dimension.getString("number");
                param.put("model",((DynamicObject)getModel().getValue("model")).getString("shownumber"));
                param.put("dimension",dimensionNum);
            } else if ("dimensionmodifylog".equals(key)) {// 维度修改日志表
                // Opens the dimension modify log list, filtered to this model.
                ListShowParameter parameter = new ListShowParameter();
                // 表单标识
                parameter.setFormId("bos_list");
                parameter.setBillFormId("bcm_dimensionmodifylog");
                // 设置操作权限
                parameter.setHasRight(true);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 设置过滤条件
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // 模型过滤
                qFilters.add(new QFilter("model", "=", this.getModelId()));
                parameter.setListFilterParameter(listFilterParameter);
                // 打开列表布局
                this.getView().showForm(parameter);
            } else if ("setmapping".equals(key)) {
                ListShowParameter parameter = new ListShowParameter();
                // 表单标识
                parameter.setBillFormId("bcm_bdmapping");
                // 生成页面标识
                parameter.setPageId(this.getView().getPageId() + "bcm_bdmapping");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
            switch (key) {
                case "baritemaddsub":
                case "baritemaddlevel":
                    addNew(key);
                    break;
                case "baritemdel":
                    deleteMember();
                    break;
                case "baritemaddscheme":
                    addScheme();
                    break;
                case "baritemrefresh":
                    baritemrefresh();
                    break;
                case "definedproperty":
                    definedproperty();
                    break;
                case "baritemsysimp":
                    //组织/变动汇率视图 系统导入时候
                    if (checkIsRate()) {
                        getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持系统导入。", "DimensionDisplayList_15",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    systemImport();
                    break;

                case "newenumtype":
                    // 新建枚举类型
                    enumEvent();
                    break;

                case "newenum":
                    newEnum();
                    break;

                case "baritemcut":
                case "baritempaste":
                    memberCutAndPaste(key);
                    break;

                case "baritemdowm":
                case "baritemup":
                    downAndUpMember(key);
                    break;

                case "baritemaddshare":
                    addShare();
                    break;

                case "datapermission":
                    showMemberPermView();
                    break;

                case "barimportcc":
                    //组织/变动汇率视图 导入时候
                    if (checkIsRate()) {
                        getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导入。", "DimensionDisplayList_16", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    barimportcc();
                    break;
                case "barsycn":
                    sychDimMember();
                    break;
                case "barexportcc":
                    //组织/变动汇率视图 导出时候
                    if (checkIsRate()) {
                        getView().showTipNotification(ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionDisplayList_17",
                                "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    barexportcc();
                    break;

                case "barorgview":
                    dimensionOrgView();
                    break;
                case "baraccview":
                    dimensionAccView();
                    break;
                // Asks before syncing dynamic computing for one member. A leaf member confirms
                // under barsycnbymemberleaf and anything else under barsycnbymember; both lead to
                // repairMemberAggFactor. Intercompany needs exactly one bill-list row.
                case "barsycnbymember":
                    DynamicObject dim = this.getDimension();
                    if (dim == null) {
                        return;
                    }
                    String entityName = dim.getString("membermodel");
                    String clickKey = "barsycnbymember";
                    DynamicObject selectObj = null;
                    //内部单位维度右键同步动态计算需要展示当前选中的节点，而不展示formid下的id，因为formid显示的是集团内部公司的父结点
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
                        BillList billList = this.getControl("billlistap");
                        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                        if (selectedRows.size() != 1) {
                            getView().showTipNotification(ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18",
                                    "fi-bcm-formplugin", new Object[0]));
                            return;
                        }

                        selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number", new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()).toArray());
                    } else {
                        DynamicObject member = this.getSelectMember();
                        if (member == null) {
                            return;
                        }
                        selectObj = QueryServiceHelper.queryOne(entityName, "isleaf,name,number",
                                new QFilter("id", "=", member.getLong("id")).toArray());
                    }
                    if (selectObj != null) {
                        if (selectObj.getBoolean("isleaf")) {
                            clickKey = "barsycnbymemberleaf";
                        } else {
                            clickKey = "barsycnbymember";
                        }
                    }
                    // The message shows "number|name", or "null|null" when the member could not be
                    // read.
                    String msg = String.format(ResManager.loadKDString("是否同步“%1$s”的动态计算？", "DimensionDisplayList_19",
                                    "fi-bcm-formplugin", new Object[0]),
                            (selectObj != null ? selectObj.getString("number") : null) + "|"
                                    + (selectObj != null ? selectObj.getString("name") : null));

                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait,
                            new ConfirmCallBackListener(clickKey, this));

                    break;
                // Sync is refused unless the model type is LG or FIN. Any returned error is logged
                // as a partial failure and shown in a popup, cut to its first 10000 characters.
                case "syncmember":
                    if (!isLG && !isFin) {
                        throw new KDBizException(ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20",
                                "fi-bcm-formplugin", new Object[0]));
                    }
                    errMsg = sysMainMember(isFin, isLG, param);
                    String log;
                    if (StringUtils.isNotEmpty(errMsg)) {
                        log = ResManager.loadKDString("同步成员部分失败。", "DimensionDisplayList_21",
                                "fi-bcm-formplugin", new Object[0]);
                        OperationLogUtil.writeOperationLog(this.getView(), getOperationCreateandmodify(), log, getModelId());
                    } else {
                        getView().showMessage(
                                ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin", new Object[0]));
                        log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23", "fi-bcm-formplugin", new Object[0]);
                        OperationLogUtil.writeOperationLog(this.getView(), getOperationCreateandmodify(), log, getModelId());
                    }
                    refreshMembers();
                    if (StringUtils.isNotEmpty(errMsg)) {
                        // 弹窗展示同步失败的原因，过长时截断
                        if (errMsg.length() > 10000) {
                            errMsg = errMsg.substring(0, 10000);
                        }
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId("bcm_popup_windows");
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setCustomParam("info", errMsg);
                        getView().showForm(parameter);
                    }
                    break;
                // Only the confirm is shown here; confirmCallBack runs introduceSynchro when the
                // user accepts.
                case "introducesynchro":
                    this.getPageCache().put("introducesynchro", key);
                    getView().showConfirm(
                            ResManager.loadKDString("引入同步将会全量按照引入数据源去同步名称，确认是否执行？", "DimensionDisplayList_213",
                                    "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("introduceSynchro", this));
                    break;
                case "lastImportView":
                    this.showLastImportView();
                    break;
                case "showconfig":
                    this.openShowConfig();
                    break;
                case "adddifprocess":
                    // Generates the consolidation difference process members, logs it and reloads
                    // the grid.
                    PreDimensionUtil.createDifProcess(this.getView(), this.getModelId());
                    writeLog(OpItemEnum.ADD.getName(), ResManager.loadKDString("合并差额成员生成成功。", "DimensionDisplayList_214",
                            "fi-bcm-formplugin", new Object[0]));
                    this.refreshMembers();
                    break;
                case "addadjust":
                    this.addAdjustPeriod();
                    break;
                case "memreferreport":
                    this.showRrportOfMemberRefer();
                    break;
                case "customprotmp":
                    this.downloadCusProTmp();
                    break;
                case "customproimp":
                    this.downloadCusProImp();
                    break;
            }
        }
    }

    /**
     * Opens the last import comparison for the cached dimension in a main-page tab whose parent is
     * this page, and logs the view.
     */
    private void showLastImportView() {
        IFormView parentView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("dimensionId", this.getPageCache().get(dimensionCacheKey));
        parameter.setCustomParam("modelId", String.valueOf(this.getModelId()));
        parameter.setCustomParam("entityName", this.getPageCache().get(memberformCacheKey));
        parameter.setFormId("bcm_lastdimcomplist");
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);
        writeLog(OpItemEnum.LASTIMPORTVIEW.getName(),
                OpItemEnum.LASTIMPORTVIEW.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
    }

    private static final String userselectsign = "userselectsign";

    private static final String allshowrowid = "allshowrowid";

    private static final String rowlist = "rowlist";

    private static final String rowcount = "rowcount";

    protected static final String CSLTREENODECLICK = "csltreenodeclick";

    protected static final String cslschemetree = "cslschemetree";

    private static final String cache_root = "cache_root";

    private static final String btnaddgroup = "btnaddgroup";

    private static final String btneditgroup = "btneditgroup";

    private static final String btndelgroup = "btndelgroup";

    protected static final String CUSTOM_PRO_TMP = "customprotmp";

    protected static final String CUSTOM_PRO_IMP = "customproimp";

    /**
     * Member entities whose import goes straight to invokeOperation; barimportcc also accepts
     * intercompany and extension members.
     */
    private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree", "bcm_accountmembertree", "bcm_changetypemembertree",
            "bcm_userdefinedmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree", "bcm_scenemembertree");


    /**
     * 引入同步
     */
    private void introduceSynchro() {
        // Re-synchronises member names from their import sources. When any record changed, the
        // OLAP member cache of the dimension is cleared and the view refreshed. The count is
        // logged and shown either way.
        DynamicObject dim = this.getDimension();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, this.getModelId());
            int count = introductionContext.doIntroduction();
            if (count > 0) {
                String modelNumber = MemberReader.findModelNumberById(this.getModelId());
                OlapServiceHelper.clearDimMemberCache(modelNumber, this.getPageCache().get("dimensionNum"));
                this.baritemrefresh();
            }

            String dimName = dim.getString("name");
            String desc = dimName + " " + String.format(ResManager.loadKDString("同步完成，更新成功%s条记录。", "DimensionDisplayList_27", "fi-bcm-formplugin", new Object[0]), count);
            this.writeLog(OpItemEnum.INTRODUCE.getName() + OpItemEnum.SYNC.getName(), desc, entityName);
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("同步完成，更新成功%s条记录。", "DimensionDisplayList_27", "fi-bcm-formplugin", new Object[0]), count));
        }

    }
    
    /**
     * Picks the sync service method by dimension and model type: Entity and Currency for either
     * type, Account with FIN, Account or Custom1 with LG. Any other combination throws.
     */
    private String sysMainMember(Boolean isFin,Boolean isLG,Map param) {
        String dimensionNum = (String) param.get("dimension");
        String errMsg = null;
        if (dimensionNum.equals("Entity")) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "syncEntityMember", new Object[]{param});
        }else if (dimensionNum.equals("Currency")) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addCurrencyMember", new Object[]{param});
        }else if (dimensionNum.equals("Account") && isFin) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "addAccountMember", new Object[]{param});
        }else if (isLG && Arrays.asList("Account","Custom1").contains(dimensionNum)) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService", "createAndUpdate", new Object[]{param});
        }else {
            throw new KDBizException(ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin", new Object[0]));
        }
        return errMsg;
    }

    /**
     * Non-entity dimensions return false. For the entity dimension, or when no dimension is
     * cached, returns true only when the clicked scheme id equals the model's DefaultRateScheme
     * row.
     */
    private boolean checkIsRate() {
        DynamicObject selectDimensionDynamicObject = this.getDimension();
        if(selectDimensionDynamicObject != null && !"Entity".equals(selectDimensionDynamicObject.getString("number"))) {
            return false;
        } else {
            String cslSchemeId = this.getPageCache().get("csltreenodeclick");
            QFilter qf = (new QFilter("number", "=", "DefaultRateScheme")).and("model", "in", this.getModelId());
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[]{qf});
            return dy != null && cslSchemeId != null ? dy.getString("id").equals(cslSchemeId) : false;
        }
    }

    /**
     * Starts a batch import when the cached member entity supports one; otherwise shows a tip.
     */
    private void barimportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName != null && !entityName.isEmpty()) {
            if (importSupportedList.contains(entityName)) {
                this.invokeOperation();
            } else if (entityName.equals("bcm_icmembertree")||entityName.equals("bcm_structofextend")) {
                this.invokeOperation();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34", "fi-bcm-formplugin", new Object[0]));
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * Exports members. A focused dimension node is required unless the members are intercompany.
     * The dimension id is passed only for user-defined members, which share one entity across
     * dimensions.
     */
    private void barexportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName != null && !entityName.isEmpty()) {
            TreeView treeView = this.getControl("treeviewap");
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (entityName.equals("bcm_icmembertree") || !StringUtils.isEmpty(focusNodeId)) {
                if (!entityName.equals("bcm_userdefinedmembertree")) {
                    focusNodeId = null;
                }
                exportData(entityName, focusNodeId);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(3000));
            }


        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Finds import templates of type IMPT or without a type; entities use the report or standard
     * entity template. More than one template opens a chooser, and exactly one exports directly.
     * Selected ids are passed only for intercompany or a partial grid selection, e.g. 3 of 10
     * rows; selecting none or all exports everything.
     */
    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp;
        if("bcm_structofextend".equals(entityName)){
            entityNameImp = "bcm_extmemberimp";
        }else {
            // "bcm_currencymembertree" becomes "bcm_currencymemberimp"; extension members use
            // their own import entity.
            entityNameImp = entityName.replace("tree", "imp");
        }
        boolean isINCOMBol = "bcm_icmembertree".equals(entityName);
        List<Long> selectTreeNode = this.getSelectTreeNodeID(isINCOMBol);
        int entryRowCount = getModel().getEntryRowCount("treeentryentity");
        int size = selectTreeNode.size();
        long modelId;
        modelId = this.getModelId();
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        qb.add((new QFilter("templatetype", "=", "IMPT")).or(new QFilter("templatetype", "is null", null)));
        if ("bcm_entitymembertree".equals(entityName)) {
            String template = this.isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
            qb.add(new QFilter("number", "=", template));
        }

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
        } else {
            String schemeId = null;
            // Entity exports need a scheme: the focused one in the consolidation app, the default
            // report scheme in the report app.
            if(entityName.equals("bcm_entitymembertree")) {
                if(this.isCM()) {
                    TreeView treeView = this.getControl("cslschemetree");
                    schemeId = treeView.getTreeState().getFocusNodeId();
                    if(Objects.isNull(schemeId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类。", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                } else if(this.isRPT()) {
                    schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
                }
            }

            if (pkIds.size() > 1) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_selectexporttemplate");
                showParameter.setCustomParam("TemplateType", "IMPT");
                showParameter.setCustomParam("billFormId", entityNameImp);
                showParameter.setCustomParam("modelId", modelId);
                showParameter.setCustomParam("schemeId", schemeId);
                if (isINCOMBol){
                    showParameter.setCustomParam("selectData",selectTreeNode);
                }else if (size > 0 && size < entryRowCount){
                    showParameter.setCustomParam("selectData",selectTreeNode);
                }
                // 设置弹窗的打开方式为模态窗口
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);

            } else {
                try {
                    FormView formView = (FormView)this.getView();
                    String routeAppId = formView.getFormShowParameter().getServiceAppId();
                    Map<String, Object> outputParams = new HashMap<String, Object>();
                    outputParams.put("modelId", modelId);
                    outputParams.put("userDimId", focusNodeId);
                    outputParams.put("schemeId", schemeId);
                    if (isINCOMBol){
                        outputParams.put("selectData",selectTreeNode);
                    }else if (size > 0 && size < entryRowCount){
                        outputParams.put("selectData",selectTreeNode);
                    }
                    ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
                    exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                    // The strategy builds the file from the chosen template and returns a download
                    // URL; an empty URL triggers no download.
                    String url = exportExecuteStrategyContext.export(routeAppId, (Long)pkIds.get(0), entityNameImp, entityName, outputParams);
                    if (StringUtils.isNotEmpty(url)) {
                        this.getClientViewProxy().addAction("download", url);
                    }
                    DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
                    // The export log is written only when the grid has rows.
                    if (datas != null && !datas.isEmpty()) {
                        OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), this.getModelId());
                    }

                } catch (IOException e) {
                    throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
                }
            }

        }
    }

    /**
     * Returns the selected ids: bill-list primary keys for intercompany, otherwise the ids of the
     * selected grid rows.
     */
    private List<Long> getSelectTreeNodeID(boolean bol){
        List<Long> dynamicIds = new ArrayList<>(16);
        if (bol) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues;
            primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for(Object o : primaryKeyValues) {
                dynamicIds.add(LongUtil.toLong(o));
            }
        } else {
            TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
             int[] selectRows = treeEntryGrid.getSelectRows();
             if (selectRows.length > 0){
                 for (int i : selectRows){
                     DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", i);
                     long id = entryRowEntity.getLong("id");
                     dynamicIds.add(id);
                 }
             }
        }
        return dynamicIds;
    }

    /**
     * True only when the focused node of treeleft is the member numbered ICOEntity; no focus gives
     * false.
     */
    private boolean checkICOEntity(){
        TreeView treeleft = this.getControl("treeleft");
        String focusId = treeleft.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusId)) {
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "=", Long.valueOf(focusId)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
        String number = dy.getString("number");
        if ("ICOEntity".equals(number)) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the member view: clears search and cut state, sets the thread flag isRefresh, then
     * reloads the bill list in table mode or rebuilds the grid while keeping the open nodes.
     */
    private void baritemrefresh() {
        deleteSearchCache();
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(entityName)) {
            return;
        }
        this.getPageCache().put("cutmember",null);
        this.getPageCache().put("allcutmember",null);
        this.getView().setEnable(true, new String[]{"baritemdel"});
        ThreadCache.put("isRefresh", true);
    if ("show_table".equals(this.getPageCache().get("pageItem")) && ("bcm_entitymembertree".equals(entityName) || "bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName))) {
        this.buildMemberList();
            this.getView().setEnable(false, new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
            getView().setVisible(false, "barsycnbymember");
        } else {
            getView().setVisible(true, "barsycnbymember");
            this.refreshMembers();
        }


    }

    /**
     * Opens the custom property editor for the cached dimension, captioned with its name.
     */
    private void definedproperty() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelid = getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
        if (dcs != null) {
            log.info("name value = " + dcs.getLocaleString("name").getLocaleValue());
            String dimensionName = dcs.getString("name");
            log.info("dimensionName value = " + dimensionName);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_definedpropertyedit");
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            // 设置弹窗的打开方式为模态窗口
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]), dimensionName));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 新增共享
     */
    private void addShare() {
        // Opens the shared-member form. Rate schemes and the listed dimensions (process, currency,
        // intercompany, scenario and the others named) are refused. Entity members in the
        // consolidation app need a focused scheme rather than a category. The callback uses
        // dimenRefreshKey, which rebuilds the dimension tree on close.
        if(this.checkIsRate()) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
        } else {
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            String dimId = this.getPageCache().get(dimensionCacheKey);
            String entityName = this.getPageCache().get(memberformCacheKey);
            if(StringUtils.isNotEmpty(dimId)) {
                String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
                if(!"Process".equals(dimNum) && !"Currency".equals(dimNum) && !"InternalCompany".equals(dimNum) && !"Scenario".equals(dimNum) && !"DataSort".equals(dimNum) && !"DataType".equals(dimNum) && !"Actual".equals(dimNum) && !"MyCompany".equals(dimNum)) {
                    this.deleteSearchCache();
                    FormShowParameter showParameter = new FormShowParameter();
                    if("Entity".equals(dimNum)) {
                        if(this.isCM()) {
                            String focusNodeId = ((TreeView)this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                            if(Objects.isNull(focusNodeId)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }

                            QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));
                            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
                            if(scheme.getInt("nodetype") == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString("组织视图分类无法新增共享。", "DimensionDisplayList_46", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }

                            showParameter.setCustomParam("cslscheme", focusNodeId);
                        } else if(this.isRPT()) {
                            String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(LongUtil.toLong(modelId).longValue()));
                            showParameter.setCustomParam("cslscheme", schemeId);
                        }
                    }

                    showParameter.setCustomParam("opType", "new");
                    showParameter.setFormId("bcm_sharinglist");
                    showParameter.setCustomParam("dimensionId", dimId);
                    showParameter.setCustomParam("KEY_MODEL_ID", modelId);
                    showParameter.setCustomParam("memberentity", entityName);
                    showParameter.setCustomParam("dimensionname", MemberReader.getDimensionNameById(LongUtil.toLong(dimId)));
                    showParameter.setCustomParam("dimensionnumber", dimNum);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。", "DimensionDisplayList_44", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            }

        }
    }

    private static final String introducesynchro = "introducesynchro";

    private static final String treeviewap = "treeviewap";

    private static final String treeentryentity = "treeentryentity";

    private static final String billlistap_com = "billlistapcom";

    protected static final String PRE_SOURCE = "presource";

    protected static final String flexpanelap7 = "flexpanelap7";

    private static final String isDeleteForce = "isDeleteForce";

    protected static final String ISEXTDIM = "isExtDim";

    protected static final String MEMBER_REFER_REPORT = "memreferreport";

    private static final String NAME = "name";

    private static final String ID = "id";

    private static final String MEMNUMBER = "number";

    private static final String hasData = "yes";

    private static final String noData = "no";

    protected static final String PAGE_ITEM = "pageItem";

    protected static final String SHOW_CONFIG_CALLBACK = "show_config_callback";

    protected static final String SHOW_TREE = "show_tree";

    protected static final String SHOW_TABLE = "show_table";

    /**
     * Member entities whose deletion also clears the assostoremem links of other members.
     */
    public static final List<String> memberModels = Arrays.asList("bcm_accountmembertree", "bcm_icmembertree",
            "bcm_userdefinedmembertree", "bcm_processmembertree", "bcm_audittrialmembertree",
            "bcm_mycompanymembertree", "bcm_rulemembertree");

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "DimensionDisplayList_9", "fi-bcm-formplugin", new Object[0]);
    }

    protected String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "DimensionDisplayList_8", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationCreateandmodify() {
        return ResManager.loadKDString("同步成员（新增、修改）", "DimensionDisplayList_4", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationSynchronousDynamicComputing() {
        return ResManager.loadKDString("同步动态计算", "DimensionDisplayList_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationView() {
        return ResManager.loadKDString("查看", "DimensionDisplayList_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Toolbar keys that itemClick runs without the single-selection check; repeated entries
     * collapse in the set.
     */
    protected Set<String> noControlButtons = new HashSet<>(Arrays.asList("baritemdel", "baritemsysimp", "baritemmember",
            "setmapping", "baritemaddscheme", "baritemrefresh", "baritemrefresh", "definedproperty", "enumtype",
            "barorgview", "baraccview", "barimportcc", "barexportcc", "barsycn", "newenumtype", "dimensionmodifylog",
            "syncmember", "lastImportView", "introducesynchro", "baritemaddshare", "adddifprocess", "showconfig",
            "customprotmp", "customproimp", "memreferreport", "newenum"));


    /**
     * 陆续添加的例外维度，它这几个类型的预置成员，不允许上移、下移
     */
    private static final List NOT_ALLOW_MOVE = Lists.newArrayList("bcm_fymembertree","bcm_periodmembertree","bcm_processmembertree","bcm_currencymembertree","bcm_audittrialmembertree"
    ,"bcm_changetypemembertree","bcm_icmembertree");


    /**
     * 选择模型后，需要刷新维度
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to a model change. Selecting the same model does nothing. Otherwise the selection
        // is saved, the dimension tree and, in the consolidation app, the scheme tree are rebuilt,
        // the search box is cleared and the extension button is updated. An empty selection puts
        // the cached model back into the field.
        if ("model".equals(e.getProperty().getName())) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            if (modelId != null) {
                if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                // notsysdim belongs to the previous model, so it is dropped.
                getPageCache().remove("notsysdim");
                // 保存用户选择
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                getPageCache().put("KEY_MODEL_ID", modelId);

                // 切换模型后刷新树，并清空搜索过滤值
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                // After the first load getTimer returns A, so the first dimension, or the cached
                // focusNodeId, is focused and clicked.
                searchDimension(getTimer(), modelId);
                if (isCM()) {
                    // 切换模型，重置金管树缓存
                    getPageCache().remove("csltreenodeclick");
                    // 先把金管树第一级的基础信息生成
                    buildCslTree();
                }
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});

                Search search = (Search) this.getView().getControl("searchap");
                search.setSearchKey("");

                // 切换模型后，需要判断是否存在扩展维，存在则显示扩展模型切换按钮
                switchExtendsModelBtnMode();

            } else {
                getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
            }
        }
    }


    /**
     * 切换模型时，判断该模型是否有扩展维，有则显示扩展模型按钮
     */
    protected void switchExtendsModelBtnMode() {
        // Shows the extension-model button only when the model has an extension dimension.
        QFBuilder qb = new QFBuilder("model", "=", getModelId());
        if(!QueryServiceHelper.exists("bcm_dimension_ext",qb.toArray())){
          getView().setVisible(false,"extendsmodel");
        }else{
            getView().setVisible(true,"extendsmodel");
        }
    }

    /**
     * 获取当前维度所有节点信息
     *
     * @param dimensionID
     * @return
     */
    private List<Map<String, String>> getallnode(String dimensionID, String modelId) {

        // Returns the dimension's nodes as id/parentid maps, kept in the common cache under
        // "getAllNode_" plus entity, model and dimension joined without separators.
        String entityId = getPageCache().get(memberformCacheKey);

        QFilter qf = new QFilter("model", "=", Long.parseLong(modelId));
        qf.and("dimension", "=", Long.parseLong(dimensionID));

        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllNode_" + entityId + modelId + dimensionID, () -> {
            List<Map<String, String>> treelist = new ArrayList<>(10);
            DynamicObjectCollection query = QueryServiceHelper.query(entityId, "id, parent", qf.toArray());

            query.forEach(x -> {
                Map<String, String> map = new HashMap<>();
                map.put("id", x.getString("id"));
                map.put("parentid", x.getString("parent"));
                treelist.add(map);
            });
            return treelist;
        });

    }

    /**
     * 获取当前节点，以及子节点的id
     *
     * @param nodeIds
     */
    private Set<String> getALLNodeIds(long modelId, String dimNum, String entityName, List<Long> nodeIds) {

        // Collects the selected ids and all their descendants, then every shared copy whose
        // copyfrom is in that set, together with the copies' descendants. Deleting A with child A1
        // also collects a copy S of A1 placed elsewhere and everything under S.
        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<Long> ids = new HashSet<>(nodeIds.size());
        nodeIds.forEach(id -> {
            getChildren(modelId, entityName, id, ids);
        });

        Set<Long> shareIds = new HashSet<>(16);
        MemberReader.getAllNodeByNumber2ShareNodeFromCache(entityName, modelNum).get(dimNum).values()
                .forEach(v -> v.forEach(d -> {
                    if (d.getCopyfromId() != null && ids.contains(d.getCopyfromId())) {
                        shareIds.add(d.getId());
                    }
                }));
        ids.addAll(shareIds);
        shareIds.forEach(id -> {
            getChildren(modelId, entityName, id, ids);
        });

        Set<String> allIds = new HashSet<>(ids.size());
        ids.forEach(id -> allIds.add(String.valueOf(id)));
        return allIds;
    }

    /**
     * Adds memberId and, depth first, every descendant found through MemberReader's cached tree.
     */
    private void getChildren(long modelId, String entityName, long memberId, Set<Long> ids) {
        ids.add(memberId);
        MemberReader.findMemberById(modelId, entityName, memberId).getChildrenIds().forEach(child -> {
            getChildren(modelId, entityName, child, ids);
        });
    }

    /**
     * 返回当前选择的维度
     *
     * @return
     */
    private DynamicObject getDimension() {
        // Returns the cached dimension object for the dimension id in the page cache.
        return MemberReader.getDimensionDynById(LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
    }

    /**
     * 拼装系统字段信息
     *
     * @param dyTree
     */
    protected void assemSysField(DynamicObject dyTree) {
        // Stamps the current user and time as modifier, as pasteUpdate does for each moved
        // descendant.
        dyTree.set("modifier", RequestContext.get().getCurrUserId());
        dyTree.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * 下面是把source结构处理为与目标结构一致，即上级一致，longnumber使用目标的
     *
     * @param dy
     * @param pasteDy
     */
    private void setLongNumber(DynamicObject dy, DynamicObject pasteDy) {
        // Rewrites a descendant's long number after its subtree moved. With the moved member at
        // "Entity!B!A", "Entity!X!A!A1" has "Entity!X" before "!A!", and that prefix is replaced
        // with "Entity!B", giving "Entity!B!A!A1". When "!A!" does not occur, the last "!A" is
        // used instead.
        String dyNumber = dy.getString("longnumber");
        String pasteNumber = pasteDy.getString("longnumber");
        int lastIndex = pasteNumber.lastIndexOf('!');
        String afterbasestr = pasteNumber.substring(lastIndex + 1);
        String pasteParentPath = pasteNumber.substring(0, lastIndex);

        int matchIndex = dyNumber.lastIndexOf("!" + afterbasestr + "!");

        if (matchIndex < 0) {
            matchIndex = dyNumber.lastIndexOf("!" + afterbasestr);
        }
        String prefix = dyNumber.substring(0, matchIndex);
        pasteNumber = dyNumber.replace(prefix, pasteParentPath);
        dy.set("longnumber", pasteNumber);
    }

    /**
     * 查询节点的父节点id
     *
     * @param id
     * @return
     */
    protected String queryParentId(String id, String entityId) {
        // Returns the parent id string of the member, or an empty string unless exactly one row
        // matches.
        String parent = "";
        String selectFields = "parent";
        QFilter f1 = null;

        f1 = new QFilter("id", "=", LongUtil.toLong(id));

        QFilter[] filters = new QFilter[]{f1};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        }
        return parent;
    }

    /**
     * 上移维度，返回是否操作成功，更改序号及顺序
     *
     * @return
     */
    protected boolean moveUpMember(String entityName, Long id) {
        // Moves a member before its previous sibling and returns whether it moved. Preset members
        // of the entities in NOT_ALLOW_MOVE cannot move or be passed. The neighbour takes the
        // current dseq; the member takes dseq - 1, or 0 when only one sibling precedes it. With
        // dseqs 1, 2, 3, moving 2 sets 1 to 2 and 2 to 0.
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
        if(NOT_ALLOW_MOVE.contains(entityName)){
            if(currentDy.getInt("issysmember")==1){
                this.getView().showTipNotification(ResManager.loadKDString("预置成员不允许上移、下移。","DimensionDisplayList_140","fi-bcm-formplugin",new Object[0]));
                return false;
            }
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model","=",getModelId());
        filter.and(new QFilter("parent","=",currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq","<",seq));

        // At most two earlier siblings are read: the nearest decides the swap, and a second tells
        // whether the member becomes first.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(), "dseq desc", 2);
        if(docs!=null&& docs.size()>0){
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle((Long)(docs.get(0)).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137","fi-bcm-formplugin",new Object[0]));
                return false;
            }
            if(NOT_ALLOW_MOVE.contains(entityName)){
                if(changeDy.getInt("issysmember")==1){
                    this.getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序。","DimensionDisplayList_138","fi-bcm-formplugin",new Object[0]));
                    return false;
                }
            }
            changeDy.set("dseq", seq);
            currentDy.set("dseq", docs.size()==1?0:seq-1);

            //若有共享维度，需要保存共享维度顺序
            try (TXHandle tx = TX.required()){
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy,changeDy});
                    moveShare(entityName,currentDy,changeDy);
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveUpMember fail." + ThrowableHelper.toString(ex));
                    throw new KDBizException(ex.getMessage());
                }
            }
            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), DimMemberOperateTypeEnum.UP);
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137","fi-bcm-formplugin",new Object[0]));
        return false;
    }

    /**
     * 下移维度，返回是否操作成功，更改序号及顺序
     *
     * @return
     */
    protected boolean moveDownMember(String entityName, Long id) {
        // Moves a member after its next sibling and returns whether it moved. The neighbour takes
        // the current dseq and the member takes dseq + 1. With siblings at 2 and 5, moving 2 sets
        // 5 to 2 and 2 to 3, which reverses their order.
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
        if(NOT_ALLOW_MOVE.contains(entityName)){
            if(currentDy.getInt("issysmember")==1){
                this.getView().showTipNotification(ResManager.loadKDString("预置成员不允许上移、下移。","DimensionDisplayList_140","fi-bcm-formplugin",new Object[0]));
                return false;
            }
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model","=",getModelId());
        filter.and(new QFilter("parent","=",currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq",">",seq));

        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(), "dseq", 1);
        if(docs!=null&& docs.size()>0){
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle((Long)(docs.get(0)).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139","fi-bcm-formplugin",new Object[0]));
                return false;
            }
            if(NOT_ALLOW_MOVE.contains(entityName)){
                if(changeDy.getInt("issysmember")==1){
                    this.getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序。","DimensionDisplayList_138","fi-bcm-formplugin",new Object[0]));
                    return false;
                }
            }
            changeDy.set("dseq", seq);
            currentDy.set("dseq", seq+1);

            //若有共享维度，需要保存共享维度顺序
            try (TXHandle tx = TX.required()){
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy,changeDy});
                    moveShare(entityName,currentDy,changeDy);
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveDownMember fail." + ThrowableHelper.toString(ex));
                    throw new KDBizException(ex.getMessage());
                }
            }

            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), DimMemberOperateTypeEnum.DOWN);
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139","fi-bcm-formplugin",new Object[0]));
        return false;

    }

    /**
     * Copies the new dseq of both moved members to their shared copies that sit under shared
     * parents, so shared branches keep the same order.
     */
    private void moveShare(String entityName,DynamicObject currentDy, DynamicObject changeDy){
        if(currentDy== null || changeDy== null){
            return;
        }
        QFilter filter = new QFilter("model","=",getModelId());
        filter.and(new QFilter("copyfrom.id","in", Lists.newArrayList(currentDy.getLong("id"),changeDy.getLong("id"))));
        filter.and(new QFilter("parent.storagetype","=",StorageTypeEnum.SHARE.index));
        DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, "id,dseq,copyfrom", filter.toArray());
        if (objects == null || objects.length == 0) {
            return;
        }

        for(DynamicObject obj : objects){
            if(obj.getLong("copyfrom.id")==currentDy.getLong("id")){
                obj.set("dseq",currentDy.getInt("dseq"));
            }else{
                obj.set("dseq",changeDy.getInt("dseq"));
            }
        }
        SaveServiceHelper.update(objects);
    }

    /**
     * 根据节点ID查询序号,若不存在，返回1
     *
     * @param id
     * @return
     */
    protected int getDSeq(long id) {
        // Returns the member's dseq from the cached entity, or 1 when exactly one row is not
        // found.
        QFilter f1 = null;
        f1 = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{f1};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getPageCache().get(memberformCacheKey), "dseq", filters, "dseq");

        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("dseq");
        }
        return 1;
    }


    /**
     * 切换可操作按钮
     *
     * @param evt
     */
    private void resetUIStatusOnEntryClick(RowClickEvent evt) {
        // On a row click, re-enables adding, caches the entity and member form of the dimension
        // and the clicked member id, then sets the buttons for the row's node type.
        IPageCache pg = getPageCache();
        getView().setEnable(true, new String[]{"baritemaddsub", "baritemaddlevel"});

        String dimensionID = getPageCache().get(dimensionCacheKey);
        String selectFields = "name,memberform,membermodel,model.id";

        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));

        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");

        if (dcs != null && dcs.size() == 1) {
            String memberform = dcs.get(0).getString("memberform");
            String entityId = dcs.get(0).getString("membermodel");
            pg.put("entity", entityId);
            pg.put("memberform", memberform);
            DynamicObject selectDynamicObject = getModel().getEntryRowEntity("treeentryentity", evt.getRow());
            if (selectDynamicObject == null) {
                return;
            }
            String selectMemberId = selectDynamicObject.getString("memberid");
            pg.put("membertreeid", selectMemberId);
            refreshButtonOnCurrentRow();
        }
    }

    /**
     * Non-stored rows disable cut, paste and adding sub or sibling members and enable sharing;
     * editing stays on only for SHARE_E. Stored rows enable every edit button. The scheme rules of
     * setStatusOfBaritem are applied last and may disable adding again.
     */
    private void refreshButtonOnCurrentRow() {
        DimNodeType nodeType = getCurrentRowNodeType();
        if (getSelectMember() != null && nodeType!=DimNodeType.STORE) {
            editEnable(nodeType== DimNodeType.SHARE_E);
            getView().setEnable(false, new String[]{"baritemcut"});
            getView().setEnable(false, new String[]{"baritempaste"});
            getView().setEnable(true, new String[]{"baritemaddshare"});
            getView().setEnable(false, new String[]{ "baritemaddsub", "baritemaddlevel"});
        } else {
            editEnable(true);
        }
        // 设置工具条各个按钮的可用与不可用
        setStatusOfBaritem();

    }

    /**
     * Returns the node type of the grid's current row; no current row counts as SHARE_V, which
     * blocks editing actions.
     */
    private DimNodeType getCurrentRowNodeType(){
        IDataModel model = getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
        if (entryRowEntity ==null) {
            return DimNodeType.SHARE_V;
        }
        return DimNodeType.getType(entryRowEntity.getString("nodetype"));
    }

    /**
     * 控制编辑行相关按钮的可用性
     *
     * @param enable
     */
    protected void editEnable(boolean enable) {
        // Switches every member-editing button together, including dynamic-computing sync.
        getView().setEnable(enable, new String[]{"baritemdel", "baritemcut", "baritempaste",  "baritemaddsub", "baritemaddlevel",
                "baritemaddshare", "baritemdowm", "baritemup", "barsycnbymember"});
    }

    /**
     * 当前父节点已没有下级，则设为叶子节点，动态存储改为存储
     */
    private void updateParentIsLeafByParent(long modelId, long parentId, String entityName) {
        // When no member in the model still has parentId as parent and the parent exists, it is
        // marked as leaf. A dynamic parent is also switched to stored, both in the table and in
        // the OLAP store.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        if (QueryServiceHelper.exists(entityName, filter.toArray())) {
            return;
        } else {
            if (!QueryServiceHelper.exists(entityName,parentId)) {
                return;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
            dynamicObject.set("isleaf", 1);

            if (StorageTypeEnum.DYNAMIC.index.equals(dynamicObject.getString("storagetype")) ) {
                dynamicObject.set("storagetype", StorageTypeEnum.STORAGE.index);
                OlapServiceHelper.alterMemberStorageType(dynamicObject.getString("model.number"),dynamicObject.getString("dimension.number"), dynamicObject.getString("number"), MemberStorageTypes.Stored);
            }

            SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        }
    }


    /**
     * 展示字段的设置
     *
     * @return
     */
    public List<String> getProperties(String entityName, String appId) {
        // Returns the visible columns of the entity type plus memberid, longnumber, nodetype,
        // creator and createtime, which hyperlinks, search, node-type checks and refreshMembers
        // read from each row.
        DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign(entityName, appId);

        List<String> properties = new ArrayList<String>(Arrays.asList(dimEnum.getShowlist()));
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }

    //没有单位的维度名称、编码
    private static final String[] numberWithoutOrg = new String[]{"Account","Currency"};

    //含单位的维度编码
    private static final String[] number = new String[]{"Entity","Account","Currency","Scenario"};

    /**
     * Opens the system import for the cached dimension. Non-system dimensions and the listed
     * system ones are allowed; others get a tip naming the importable dimensions. Intercompany
     * imports need the ICOEntity node focused. Currency opens the currency F7 directly. Entity
     * imports need a legal scheme, not a category.
     */
    private void systemImport()
    {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number,membermodel,issysdimension,dseq";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        
        QFilter fdimennum;
        if(ApplicationTypeEnum.RPT.toString().equals(ModelUtil.queryApp(getView()).toString())){
        	fdimennum = new QFilter("number", "in", numberWithoutOrg);
        }else{
        	fdimennum = new QFilter("number", "in", number);
        }
        DynamicObjectCollection dcsCheck;
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter[] numfilters = { fmodel, fdimennum };
        dcsCheck = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", selectFields, numfilters,"dseq");
        // The names in the tip come from dcsCheck: account and currency dimensions in the report
        // app, plus entity and scenario in other apps.
        if (dcs != null && dcs.size() == 1) {
            String dimensionName = dcs.get(0).getString("name");
            String dimensionNumber = dcs.get(0).getString("number");
            Boolean issysdimension = dcs.get(0).getBoolean("issysdimension");
            StringBuffer checkNames = new StringBuffer();
            //系统导入时要满足的维度  会计维度、多币种，财务组织以及公司间导入
            if(issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber) && !PresetConstant.DATATYPE_DIM.equals(dimensionNumber) && !PresetConstant.ENTITY_DIM.equals(dimensionNumber) && !PresetConstant.CURRENCY_DIM.equals(dimensionNumber) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !PresetConstant.SCENE_DIM.equals(dimensionNumber)){
            		for (DynamicObject dim : dcsCheck){
            			if (checkNames.length() > 0) {
            				checkNames.append('、');
            			}
            			checkNames.append(dim.getString("name"));
            		}
        			getView().showTipNotification(String.format(ResManager.loadKDString("只有“%s”、外部组织以及自定义维度可以通过系统导入创建成员。", "DimensionDisplayList_184", "fi-bcm-formplugin", new Object[0]),checkNames));
        			return;
            }else if(PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !checkICOEntity()){
            	getView().showTipNotification(ResManager.loadKDString("仅外部组织支持系统引入。", "DimensionDisplayList_183", "fi-bcm-formplugin", new Object[0]));
    			return;
            }
            
            String membermodel = dcs.get(0).getString("membermodel");
            
            FormShowParameter showParameter = new FormShowParameter();
            if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_account");
            } else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_org");
                String focusNodeId;
                String schemeId;
                if (isCM()) {
                    focusNodeId = ((TreeView) getControl("cslschemetree"))
                            .getTreeState().getFocusNodeId();
                    if (Objects.isNull(focusNodeId)) {
                        focusNodeId = getPageCache().get("csltreenodeclick");
                    }
                    if (Objects.isNull(focusNodeId)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));   
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme",  "nodetype, islegalorgview", qf.toArray());                    
                    if(scheme.getInt("nodetype") == 0){
                        getView().showTipNotification(ResManager.loadKDString("组织视图分类不能导入组织。", "DimensionDisplayList_58", "fi-bcm-formplugin", new Object[0]));            	
                    	return;
                    }
                    if(!scheme.getBoolean("islegalorgview")){
                        getView().showTipNotification(ResManager.loadKDString("非法定视图不能导入组织", "DimensionDisplayList_209", "fi-bcm-formplugin", new Object[0]));            	
                    	return;
                    }
                    
                    showParameter.setCustomParam("schemeid", focusNodeId);
                }else if (isRPT()){
                	schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
                	showParameter.setCustomParam("schemeid", schemeId);
                }
            } else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)){
            	// The currency F7 is opened from code; beforeF7Select filters it, and
            	// closedCallBack's bdcurrency branch creates the members.
            	BasedataEdit edit = (BasedataEdit)getView().getControl("bdcurrency");
            	edit.addBeforeF7SelectListener(this);
            	edit.click();
            	return;
            } else if (PresetConstant.SCENE_DIM.equals(dimensionNumber)){
            	showParameter.setFormId("bcm_import_scenario");
            }
            
            // Non-system (user-defined) dimensions always use the user-defined import form,
            // whatever was chosen above.
            if(!issysdimension){
        		showParameter.setFormId("bcm_import_userdefinedmem");
            }
           
            deleteSearchCache();
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelID);
            showParameter.setCaption(String.format(ResManager.loadKDString("系统导入-%s", "DimensionDisplayList_59", "fi-bcm-formplugin", new Object[0]), dimensionName));
            if("DataType".equals(dimensionNumber)){
            	showParameter.setFormId("bgmd_datatype_import");
            	showParameter.setCaption(ResManager.loadKDString("系统导入-数据类型", "DimensionDisplayList_60", "fi-bcm-formplugin", new Object[0]));
            }
            if(PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)){
            	showParameter.setFormId("bcm_import_ico_entity");
            	showParameter.setCaption(ResManager.loadKDString("系统导入-外部往来组织", "DimensionDisplayList_187", "fi-bcm-formplugin", new Object[0]));
            }
            // dimenMemRefreshKey makes closedCallBack rebuild the tree and members when the import
            // closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    /**
     * Checks and prepares a delete. The basic and reference checks of MemberDelete run on a
     * context of the selection, their subtrees and shared copies. Blocked deletes show a reference
     * form, a message or a tip. Otherwise the ids are cached and a confirm form opens for shared
     * or stored deletion.
     */
    protected void deleteMember() {
        String dimensionId = getPageCache().get(dimensionCacheKey);
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() == 0 || StringUtils.isEmpty(dimensionId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        // The OLAP data check runs unless the model parameter isSkipOlapCheck is set.
        boolean olapCheck = !ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSkipOlapCheck");
        /**
         * 查询维度配置参数
         */
        DynamicObject dimObj = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionId));
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        
        //上下文
        DelMembContext ctx = new DelMembContext(modelId, entityName, LongUtil.toLong(dimensionId), dimNum);
        ctx.setSelectMemberIds(selectMembers);
        ctx.setSchemeId(ConvertUtil.convertStrToLong(((TreeView) getControl("cslschemetree"))
                .getTreeState().getFocusNodeId()));
        ctx.setOlapCheck(olapCheck);
        //基本检查
        String errMsg = MemberDelete.checkBasic4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            getView().showTipNotification(errMsg);
            return;
        }

        // The check covers the selection, every descendant and every shared copy of them (see
        // getALLNodeIds).
        Set<String> list = getALLNodeIds(modelId, dimNum, entityName, selectMembers);

        String selectField = "id,number,longnumber,storagetype,name";
        if ("bcm_entitymembertree".equals(entityName)) {
            selectField += ",isinnerorg,parent.storagetype";
        }
        
        List<Long> memberIds = LongUtil.toLongList(list);
        DynamicObjectCollection dys = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), selectField,
                new QFilter[]{new QFilter("id", "in", memberIds)});
        List<String> notShareMembers = new ArrayList<>(dys.size());
        List<String> internalCompanyMembers = new ArrayList<>(128);
        
        List<DynamicObject> tipShowDys = new ArrayList<>(dys.size());

        List<String> parentChildMembers = new ArrayList<>(dys.size());
        Map<Long,String> idNameMap = new HashMap<>(dys.size());
        for (DynamicObject dy : dys) {
            String number = dy.getString("number");
            String storageType = dy.getString("storagetype");
            tipShowDys.add(dy);
            // Entity rows under a non-shared parent contribute their derived parent-child OLAP
            // numbers to the reference check.
            if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(dy.getString("parent.storagetype"))) {
                parentChildMembers.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            }
            if (!StorageTypeEnum.isShare(storageType)) {
                notShareMembers.add(number);
            }
            idNameMap.put(dy.getLong("id"),dy.getString("name"));
            // Stored entity rows flagged isinnerorg are listed separately, since they also exist
            // as intercompany members.
            if (!StorageTypeEnum.isShare(storageType) && "bcm_entitymembertree".equals(entityName)
                    && dy.getBoolean("isinnerorg")) {
                internalCompanyMembers.add(number);
            }
        }
        
        clearQuotePageCache();
        // Written before the reference check because dimension_quote_report and the shared delete
        // read it.
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        ctx.setAllMemberIds(memberIds);
        ctx.setPageCache(getPageCache());
        ctx.setIdNameMap(idNameMap);
        ctx.setInternalCompanyMembers(internalCompanyMembers);
        ctx.setMemberNums(notShareMembers);
        ctx.setOrgMembRelNums(parentChildMembers);
        //引用检查，引用中返回不为空
        errMsg = MemberDelete.checkQuote4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {

            // The check decides how a blocking result is shown: a form with a detail link, a
            // message box, or a tip.
            if(MemberDelete.SHOW_FORM.equals(ctx.getResultShowType())) {
            	//提示表单，含有查看详细信息连接
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionoperation");
                
                String deleteRefer = getPageCache().get("delete_refer");
                if(StringUtils.isNotEmpty(deleteRefer)) {
                	parameter.setCustomParam("delete_refer", deleteRefer);
                }

                parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", "fi-bcm-formplugin",
                        new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
                getView().showForm(parameter);
            }else if(MemberDelete.SHOW_MESSAGE.equals(ctx.getResultShowType())){
            	//以消息框展示引用信息
            	getView().showMessage( ResManager.loadKDString("该维度成员或其共享成员已被引用，不允许删除。", "DimensionDisplayList_206", "fi-bcm-formplugin",
                        new Object[0]),errMsg, MessageTypes.Default);
            }else {
            	getView().showTipNotification(errMsg);
            }
            return;
        }

        // allMembers is cached only after the checks pass; the delete_close branch of
        // closedCallBack reads it.
        getPageCache().put("allMembers", SerializationUtils.toJsonString(list));
        // The current row's node type decides for the whole selection: SHARE_E deletes shared
        // copies only, SHARE_V is refused and STORE deletes members and subtrees.
        DimNodeType nodeType = getCurrentRowNodeType();
        if (nodeType == DimNodeType.SHARE_E) {
            String title = ResManager.loadKDString("将会对以下成员及其所有下级共享成员执行删除操作，但不会删除对应的基本成员，是否继续删除？",
                    "DimensionDisplayList_196", "fi-bcm-formplugin",
                    new Object[0]);
            openDimDelTip(tipShowDys, title, "delete_close_share");
            return;
        } else if (nodeType == DimNodeType.SHARE_V) {
            getView().showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        String title = ResManager.loadKDString(
                "将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
                "DimensionDisplayList_75", "fi-bcm-formplugin",
                new Object[0]);
        openDimDelTip(tipShowDys, title, "delete_close");
    }

    /**
     * Opens the delete confirmation form listing the rows. Its close callback id decides whether
     * closedCallBack runs the shared or the full delete.
     */
    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认", "DimensionDisplayList_193", "fi-bcm-formplugin",
                new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    /**
     * 合并应用下组织维度的组织视图校验，通过后交由回调做进一步校验。
     */
    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        // Applies only to entity members in the consolidation app. The scheme id must be set, must
        // still exist and must be a scheme (nodetype 1) rather than a category. A KDBizException
        // from the consumer becomes a tip and a false result; every other case returns true.
        if (isCM()) {
            if ("bcm_entitymembertree".equals(entityNumber)) {
                if (cslSchemeId == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                QFilter qf = new QFilter("id", "=", Long.parseLong(cslSchemeId));
                DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, nodetype", qf.toArray());
                if (cslScheme == null) {
                    getView().showTipNotification(ResManager.loadKDString("该组织视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_76", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                if (cslScheme.getInt("nodetype") != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                if (cslSchemeConsumer != null) {
                    try {
                        cslSchemeConsumer.accept(cslScheme);
                    } catch (KDBizException e) {
                        getView().showTipNotification(e.getMessage());
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void initialize() {
        // Registers every listener of the page. The dimension tree click sets dimension-specific
        // buttons and caches before treeOnClick. Grid clicks load children, search runs on Enter,
        // and scheme clicks reload entity members. The bill list gets its filter, hyperlink,
        // packaging and data provider hooks.
        this.addItemClickListeners("toolbarap");
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        BillList billlistap = (BillList) this.getView().getControl("billlistapcom");
        // A first open has no cached source, so the bill list is bound to the entity member
        // layout.
        if (this.getPageCache().get("presource") == null) {
            this.getPageCache().put("presource", "bcm_entitymembertree");
        }
        if (StringUtils.isEmpty(billlistap.getBillFormId())) {
            this.setBillListFormId();
        }

        getView().setVisible(true, new String[] { "enumtype" });
        // When the CMMeta feature is present in the blacklist, adding schemes and the mapping list
        // are hidden.
        if (BlackListUtils.hasFeatureInCm("CMMeta")) {
            getView().setVisible(false, new String[] { "baritemaddscheme", "setmapping" });
        }
        treeEntry.addHyperClickListener(this);
        this.addClickListeners(new String[] { "btnadd", "btndel", "btnedit", "imageup", "imagedown", btnaddgroup,
                btneditgroup, btndelgroup, "dimup", "dimdown" });
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeView.TreeState state = tree.getTreeState();
                if (state.getFocusNode() != null) {
                    String dimensionKeyID = state.getFocusNode().get(ID).toString();
                    DynamicObject dimension = getDimension(dimensionKeyID);
                    // Extension dimensions exist by id in their own entity; they keep the previous
                    // bill-list source.
                    boolean isExtDim = QueryServiceHelper.exists("bcm_dimension_ext", dimensionKeyID);
                    if (isExtDim == true) {
                        getPageCache().put(ISEXTDIM, Boolean.TRUE.toString());
                    } else {
                        getPageCache().put(ISEXTDIM, Boolean.FALSE.toString());
                        getPageCache().put("presource", dimension.getString("membermodel"));
                        setBillListFormId();
                    }

                    String dimensionNumber = dimension.getString("number");
                    getPageCache().put("dimensionnumber", dimensionNumber);
                    if ("InternalCompany".equals(dimensionNumber)) {
                        // The intercompany dimension makes sure its ICOEntity node exists and
                        // caches bcm_icmembertree as the member form and entity.
                        DimensionUpdateUtil.createICOEntityNode(dimension.getString("model.id"));
                        getPageCache().put("memberform", "bcm_icmembertree");
                        getPageCache().put("entity", "bcm_icmembertree");

                    } else if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(dimensionNumber)) {
                        DimensionUpdateUtil.createCSTEEntity(dimension.getLong("model.id"));
                    }
                    if (!"Year".equals(dimensionNumber) && !"Period".equals(dimensionNumber)
                            && !"ChangeType".equals(dimensionNumber)) {
                        getView().setVisible(true, new String[] { "introducesynchro" });
                    } else
                        getView().setVisible(false, new String[] { "introducesynchro" });

                    if ("Process".equals(dimensionNumber)) {
                        getView().setVisible(true, new String[] { "adddifprocess" });
                    } else
                        getView().setVisible(false, new String[] { "adddifprocess" });
                    if ("Period".equals(dimensionNumber)) {
                        // The add-adjustment button follows the model parameter isOpenAdjust and
                        // appears only for the period dimension.
                        getView().setVisible(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isOpenAdjust"),
                                new String[] { "addadjust" });
                    } else
                        getView().setVisible(false, new String[] { "addadjust" });
                    if ("Entity".equals(dimensionNumber)) {
                        DimensionUtil.initBizChangeType(getModelId(), (ComboEdit) getControl("bizchangetype"));
                    }

                    if (isExtDim == false && "bcm_userdefinedmembertree".equals(dimension.getString("membermodel"))) {
                        getView().setVisible(true, new String[] { "dimup", "dimdown" });
                    } else {
                        getView().setVisible(false, new String[] { "dimup", "dimdown" });
                    }

                    // 是否开启新枚举
                    boolean isOpenNewEnum = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isOpenNewEnum");
                    getView().setVisible(isOpenNewEnum, new String[] { "newenum" });
                    getView().setVisible(!isOpenNewEnum, new String[] { "newenumtype" });
                }
                // Runs after the tree state is read, so the click also covers a focus set from
                // code by searchDimension or refreshMembers.
                treeOnClick(tree);
            }
        });

        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                if (evt.getRow() >= 0) {
                    resetUIStatusOnEntryClick(evt);
                }
            }

        });
        // Every cell click also tries to load the row's children; queryTreeNodeChildren returns
        // early when they are already present.
        treeEntry.addCellClickListener(evt -> {
            setStatusOfBaritem();
            queryTreeNodeChildren(evt);
        });
        //搜索，回车回调的方法
        Search se = (Search) this.getControl("searchap");
        // Enter needs a current row, whose memberid is cached as the last position; the search
        // event is cached as JSON so the arrow buttons can repeat it forward or backward.
        se.addEnterListener((searchEvent) -> {
            Object selectPk = treeEntry.getView().getModel().getValue("memberid");
            int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);
            if (selectPk == null) {
                return;
            }
            if (StringUtils.isNotEmpty(searchEvent.getText())) {
                String searchContent = JSON.toJSONString(searchEvent);
                this.getPageCache().put("search", searchContent);
                this.getPageCache().put("searchText", searchEvent.getText());
                this.getPageCache().put("lastsearch", selectPk.toString());
                this.getPageCache().put("lastselect", selectRow + "");
                dimensionMemberSearchAndUpdateShowView(searchContent,1);
            }
        });
        TreeView cslTree = (TreeView) this.getView().getControl(cslschemetree);
        cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                cslTreeNodeClick(cslTree);
            }
        });
        // 编号超链接
        billlistap.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                // The bill list hyperlink reloads the member by its primary key and passes its own
                // parent number; table rows never come from shared copies, so isShare is false.
                long id = (Long) billlistap.getFocusRowPkId();
                DynamicObject curMember = QueryServiceHelper.queryOne(billlistap.getEntityId(), "id,number,name,parent.number,longnumber", new QFilter[] { new QFilter("id", "in", new long[] { id}) });
                if (curMember == null) {
                    return;
                }
                onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"),false);
            }
        });
        // 设置默认过滤
        billlistap.addSetFilterListener(event -> {
            // The table lists only non-shared members of the model. User-defined members add the
            // focused dimension, entities sort by scheme, level and dseq, and others by level,
            // parent number and dseq.
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            event.getQFilters().add(qf);
            if ("bcm_userdefinedmembertree".equals(billlistap.getEntityId())) {
                String dimensionKeyID = tree.getTreeState().getFocusNode().get(ID).toString();
                event.getQFilters().add(new QFilter("dimension", "=", Long.parseLong(dimensionKeyID)));
            } else if ("bcm_entitymembertree".equals(billlistap.getEntityId())) {
                event.setOrderBy("cslscheme.id, level, dseq");
            } else {
                event.setOrderBy("level, parent.number, dseq");
            }
        });
        billlistap.addPackageDataListener((event) -> {
            // The list strategy of the entity fills the dimension-related display fields of each
            // packaged row.
            DimensionListContext ctx = new DimensionListContext(event, getModelId(), Long.parseLong(this.getPageCache().get(dimensionCacheKey)));
            DimensionListStrategy.getDimMemberListStrategy(billlistap.getEntityId()).setValueOfDimField(ctx);
        });
        billlistap.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    /**
     * Returns the dimension object for the given id through MemberReader's cache.
     */
    public DynamicObject getDimension(String dimId) {
        return MemberReader.getDimensionDynById(LongUtil.toLong(dimId));
    }

    /**
     * Handles the page buttons once a model is selected: add or edit a dimension, add or edit a
     * scheme category, step through search hits, and reorder user-defined dimensions.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 检查模型是否存在
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof Button) {
            if ("btnadd".equals(((Button) evt.getSource()).getKey())) {// 新增
                // In the consolidation app a chooser picks a custom or extension dimension, and
                // closedCallBack handles its addNewDim result; other apps go straight to the
                // confirm.
                if (isCM()) {
                    FormShowParameter param = new FormShowParameter();
                    param.setStatus(OperationStatus.ADDNEW);
                    param.getOpenStyle().setShowType(ShowType.Modal);//模态
                    param.getOpenStyle().setTargetKey("_submaintab_");//子级容器
                    param.setCaption(ResManager.loadKDString("新增维度选择", "ExtDimEditPlugin_180", "fi-bcm-formplugin", new Object[0]));
                    param.setFormId("bcm_newdim");
                    param.setCustomParam("model", getModelId());
                    param.setCloseCallBack(new CloseCallBack(this, "addNewDim"));
                    this.getView().showForm(param);
                } else {
                    this.addNewDimConfirm("addnewdim_confirm_two");
                }

            } else if ("btnedit".equals(((Button) evt.getSource()).getKey())) {// 编辑
                String nodeID = getPageCache().get(dimensionCacheKey);
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setPkId(nodeID);
                showParameter.setFormId("bcm_dimension");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("维度 - 编辑", "DimensionDisplayList_10", "fi-bcm-formplugin", new Object[0]));
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if (btnaddgroup.equals(key)) {
                addCslSchemeGroup();
            } else if (btneditgroup.equals(key)) {
                editCslSchemeGroup();
            } else if ("imageup".equals(key)) {
                // The arrows repeat the last cached search; without one, a tip asks for input.
                if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                } else {
                    String text = this.getPageCache().get("search");
                    dimensionMemberSearchAndUpdateShowView(text,-1);
                }
            } else if ("imagedown".equals(key)) {
                if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
                    this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                } else {
                    TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
                    Object selectPk = treeEntry.getView().getModel().getValue("memberid");
                    int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(treeentryentity);
                    String text = this.getPageCache().get("search");
                    if (StringUtils.isNotEmpty(text)) {
                        this.getPageCache().put("lastsearch", selectPk.toString());
                        this.getPageCache().put("lastselect", selectRow + "");
                        dimensionMemberSearchAndUpdateShowView(text,1);
                    }
                }
            } else if ("dimup".equals(key) || "dimdown".equals(key)) {
                userDefinedDimUpAndDown(key);
            }
        }
    }

    /**
     * Loads the model's dimensions ordered by dseq and swaps the selected one with its neighbour.
     * The tree is then rebuilt on the same node, and the getDimensionDynById cache is cleared so
     * the new order is read.
     */
    private void userDefinedDimUpAndDown(String key) {
        long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObject[] dimDys = BusinessDataServiceHelper.load("bcm_dimension", "id, number, membermodel, dseq",
                qf.toArray(), "dseq");
        if (dimDys.length == 0) {
            DimensionDisplayList.log.error("dimDys is null");
            return;
        }
        if ("dimup".equals(key)) {
            moveUpDim(dimDys);
        } else {
            moveDownDim(dimDys);
        }
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        searchDimension(EnumTime.E,String.valueOf(modelId));
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("getDimensionDynById-");
    }


	/**
	 * Rebuilds the dimension tree from the model's dimensions and its extension dimension, then
	 * focuses a node according to timeClick. My-company is hidden when it has only preset members,
	 * process and audit trail in the report app, and DataType unless the isstate parameter is set
	 * and not "2". A model without dimensions hides the panels.
	 */
	protected void searchDimension(EnumTime timeClick,String modelId) {
		if (StringUtils.isEmpty(modelId)) {
			modelId = this.getPageCache().get("KEY_MODEL_ID");
		}
		String qf_model = "model";
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		
		QFilter fmodelid = new QFilter(qf_model,"=",ConvertUtil.convertStrToLong(modelId));
		QFilter[] filters = { fmodelid};
		String orderBys = "dseq";

		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", selectFields, filters, orderBys);

		// 查询扩展维度
		DynamicObject extDim = null;
		// The extension dimension is looked up only when a real model id is known.
		if (modelId != null && !"0".equals(modelId)) {
			selectFields = "id,name,number,shortnumber,dseq";
			extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
		}

		boolean flag = false;
		if (extDim != null) {
			dcs.add(extDim);
			flag = true;
		}

		if (dcs != null && dcs.size() > 0) {
			TreeView tree = this.getView().getControl("treeviewap");
			TreeNode root = new TreeNode();
			root.setId("root");

			Set<String> hiddenDims = new HashSet<>();
			String sign = ModelUtil.queryApp(this.getView()).toString();
			if (sign == null) {
				sign = ApplicationTypeEnum.RPT.toString();
			}
			if (ApplicationTypeEnum.RPT.toString().equals(sign)) {
				hiddenDims = Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
			}

			for (DynamicObject dimObj : dcs) {
				
				String qf_issysmember = "issysmember";
				if (DimEntityNumEnum.MYCOMPANY.getNumber().equals(dimObj.getString("number"))) {
					selectFields = "count(*) as num";
					QFilter fmodelid2 = new QFilter(qf_issysmember,"!=",Integer.valueOf(1));
					filters = new QFilter[] { fmodelid, fmodelid2 };
					DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", selectFields, filters);
					// num defaults to 1 so that my-company stays visible when the count query
					// returns nothing.
					int num = 1;
					if (dcs2 != null && dcs2.size() > 0) {
						num = Integer.parseInt(dcs2.get(0).get("num").toString());
					}
					if (num == 0) {
						continue;
					}
				}
				// 去除不需要显示的维度
				if (hiddenDims.contains(dimObj.getString("number"))) {
					continue;
				}

				// DataType is shown only when isstate is present and differs from "2".
				if (SysDimensionEnum.DataType.getNumber().equals(dimObj.getString("number")) && "2".equals(getView().getFormShowParameter().getCustomParam("isstate"))) {
					continue;
				}

				if(getView().getFormShowParameter().getCustomParam("isstate")==null&& SysDimensionEnum.DataType.getNumber().equals(dimObj.getString("number"))){
					continue;
				}

				TreeNode dimensionNode = new TreeNode();
				dimensionNode.setId(dimObj.getString("id"));
				// Node text is "name(shortnumber)", and the node keeps the whole row as its data.
				dimensionNode.setText(String.format("%s(%s)", dimObj.getString("name"), dimObj.getString("shortnumber")));
				dimensionNode.setData(dimObj);
				root.addChild(dimensionNode);
			}

			tree.deleteAllNodes();
			tree.addNode(root);
			tree.expand("root");

			// A, B and D focus and click the cached focusNodeId, or the first dimension when none
			// is cached, and cache the chosen id under dimensionCacheKey.
			if (timeClick == EnumTime.A || timeClick == EnumTime.B ||timeClick == EnumTime.D ) {
				String focusNodeId = this.getPageCache().get("focusNodeId");
				if (focusNodeId == null) {
					tree.focusNode(root.getChildren().get(0));// 选中指定树节点
					// 触发树节点的默认点击事件
					tree.treeNodeClick("root", root.getChildren().get(0).getId());
					this.getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
				} else {
					tree.focusNode(root.getTreeNode(focusNodeId, 10));
					tree.treeNodeClick("root", focusNodeId);
					this.getPageCache().put(dimensionCacheKey, focusNodeId);
				}
			} else if (timeClick == EnumTime.C) {
				tree.focusNode(root.getChildren().get(root.getChildren().size() -1));// 选中最后一个维度
				tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() -1).getId());
				this.getPageCache().put(dimensionCacheKey, root.getChildren().get(root.getChildren().size() -1).getId());
			} else if (timeClick == EnumTime.E) {
				// E refocuses the cached dimension (or the first one when it is gone) without
				// firing a click or updating the cache.
				tree.focusNode(this.searchTreeNode(root, this.getPageCache().get(dimensionCacheKey)));
			}
			
			// The extension row added above is removed again once the tree has been built.
			if (flag) {
				dcs.remove(dcs.size() -1);
			}
		} else {
			// With no dimensions at all, the member and scheme panels are hidden.
			this.getView().setVisible(false,"splitcontainerap2");
			this.getView().setVisible(false,"splitcontainerap1");
			this.getView().setVisible(false,"splitcontainerap3");
		}
	}
}
