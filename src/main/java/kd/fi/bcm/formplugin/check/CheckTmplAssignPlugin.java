/*
 * Backs the form that assigns reconciliation templates to organisation members within one model
 * and scene, and lists the assignments already saved. Templates are checked in a catalogue tree,
 * and organisation members are picked into an entry grid through a modal member selector. Both
 * selections become QFilters that drive the bill list. The page cache holds the model id, the
 * scene id and the last checked template ids, so these filters can be rebuilt in later events.
 * Assigning first runs checkTempAssign to reject templates whose dimension combinations overlap
 * for shared organisations; mergeResult then builds one record per template and organisation, and
 * saveDistributeRecord saves only the new ones inside a transaction. Unassigning goes through a
 * confirm dialog whose callback deletes the selected list rows, and both operations write
 * operation log entries per template.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * description:对账模板分配bill form
 *
 */

public class CheckTmplAssignPlugin extends AbstractFormPlugin
    implements IOperationLog,TreeNodeCheckListener {

    /**
     * Localised operation name used as the opName of assignment log entries; the unassign, success
     * and failure strings below are built the same way and are joined into log descriptions.
     */
    private String getOperationSend() {
        return ResManager.loadKDString("分配", "CheckTmplAssignPlugin_0", "fi-bcm-formplugin");
    }

    private final String getOperationBackSend() {
        return ResManager.loadKDString("反分配", "CheckTmplAssignPlugin_17", "fi-bcm-formplugin");
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "CheckTmplAssignPlugin_1", "fi-bcm-formplugin");
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "CheckTmplAssignPlugin_2", "fi-bcm-formplugin");
    }

    /**
     * Key of the entry grid that holds the selected organisation members. Its rows carry the
     * entity, oid, pid and rangevalue fields that the filter, check and merge code read.
     */
    public static final String ctl_selectorg = "dentity";
    /**
     * Key of the catalogue tree, which mixes catalogue nodes and template nodes; only template ids
     * survive getTemSelectedAndResultList.
     */
    public static final String ctl_temcatalogtree = "temcatalogtree";
    /**
     * Key of the bill list that shows the saved bcm_checktmplassignentry rows matching the current
     * selections.
     */
    public static final String ctl_billlistap = "billlistap";
    public static final String KEY_SCENE = "scene";// 场景维度


    /**
     * Registers every listener once per form, so clicks, tree checks, grid row clicks, list
     * filtering and list column creation all come back to this plugin.
     */
    @Override
    public void initialize() {
        super.initialize();
        addListeners();
    }


    private void addListeners() {
        this.addClickListeners("btn_selectorg", "btn_deleteorg", "btn_unassign","btn_details");
        this.addItemClickListeners("toolbarap");
        TreeView tree = getControl(ctl_temcatalogtree);
        // The tree check handler caches the checked template ids before it refreshes, so later
        // filter rebuilds can fall back to them when the tree reports no selection.
        tree.addTreeNodeCheckListener(this::treeNodeCheck);
        EntryGrid orgeg = getControl(ctl_selectorg);
        // Clicking an organisation row changes the grid selection that the list's organisation
        // filter reads, so the list is reloaded.
        orgeg.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }
        });
        BillList billList = getView().getControl(ctl_billlistap);
        // Runs on every list refresh and adds the template filter, the organisation filter, or
        // both joined with AND.
        billList.addSetFilterListener(new SetFilterListener() {

            @Override
            public void setFilter(SetFilterEvent evt) {
                List<QFilter> filters = evt.getQFilters();
                QFilter filter1 = getTemQueryFilter(ctl_temcatalogtree, "template");//过滤
                QFilter filter2 = getOrgQueryFilter(ctl_selectorg, "oid", "entity");
                // With no template and no organisation selected, the always-false 1 != 1 makes the
                // list empty instead of showing every assignment in the model. With only one side
                // selected, that side alone filters.
                if (filter1 == null && filter2 == null) {
                    filters.add(new QFilter("1", QCP.not_equals, 1));
                } else if (filter1 == null) {
                    filters.add(filter2);
                } else if (filter2 == null) {
                    filters.add(filter1);
                } else {
                    filters.add(filter1.and(filter2));
                }
            }
        });
        // Reorders the list columns when they are created, according to the view mode in
        // viewcombo.
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listCol = args.getListColumns();
                String viewid = (String) getModel().getValue("viewcombo");//获取查看方式
                // Only view mode 20 reorders. The two swaps rotate the first three columns, for
                // example [a, b, c] becomes [b, a, c] and then [b, c, a], so the list must have at
                // least three columns here.
                if (!viewid.equals("10")) {
                    if (viewid.equals("20")) {//用户自定义维度
                        Collections.swap(listCol, 0, 1);//交换列排顺序
                        Collections.swap(listCol, 1, 2);
                    }
                }

            }

        });


    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lower-cased with a fixed locale, so the case labels match however the control
        // key is cased.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectorg":
                actionSelectOrg();
                break;
            case "btn_deleteorg":
                actionDeleteOrg();
                break;
            case "btn_unassign":
                actionUnAssign();
                break;
            case "btn_details":
                actionViewDetail();//弹出对账模板分配的界面
                break;
            default:
                break;
        }
    }

    /**
     * Drops blank node ids. An empty selection removes the cached ids, so
     * getTemSelectedAndResultList cannot restore stale templates; otherwise the ids are cached as
     * JSON before the list refresh.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView source = (TreeView) evt.getSource();
        List<String> tids = source.getTreeState().getSelectedNodeId().stream()
                .filter(item -> StringUtils.isNotBlank(item)).collect(Collectors.toList());//去除ID为空字符的节点
        if (tids.isEmpty()) {
            getPageCache().remove("templeteids");

        } else {
            getPageCache().put("templeteids", SerializationUtils.toJsonString(tids));
        }
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_distribute on the toolbar is handled; it starts the assignment.
        if ("btn_distribute".equals(key)) {
            actionAssign();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Reloads the list when the view mode changes.
        if ("viewcombo".equals(key)) {
            refreshBillList();
        }
    }

    /**
     * Copies the model and scene ids from the opening parameters into the page cache as strings,
     * where getModelId and getSenceId read them back. The catalogue tree is built only for a
     * non-zero model id. The list's base filter limits rows to this model, and setFilter adds the
     * selection filters on top.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelid = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        getPageCache().put("KEY_MODEL_ID", modelid.toString());
        // 场景id
        Long sceneId = LongUtil
                .toLong(getView().getFormShowParameter().getCustomParam(KEY_SCENE));
        getPageCache().put(KEY_SCENE, sceneId.toString());
        if (modelid.longValue() != 0) {//方案ID非空
            setTemplateDate2View(modelid);
        }
        FilterParameter fp = new FilterParameter();//过滤查询控件
        QFilter filter = new QFilter("model", QCP.equals, modelid);
        fp.setFilter(filter);
        BillList billList = getControl(ctl_billlistap);
        billList.setFilterParameter(fp);
        refreshBillList();//刷新表单
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The grid rows that already exist, used to skip returned members that are already
        // present.
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(ctl_selectorg);
        // Only the member selector callback is handled, and only when it returned data, which is
        // cast to a collection of chosen members.
        if ("ccb_selectmember".equals(actionId) && e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            // 成员选择
            selectOrgMember(olddoc, newdoc);
            refreshBillList();//刷新表单
        }
    }

    /**
     * 添加写日志所需的参数
     *
     * @return 实体名称
     */
    @Override
    public String getBizEntityNumber() {
        // Entity number attached to each log entry, taken from this form's data entity type.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    /**
     * 给SUCCESS的执行日志添加数据
     *
     */
    public void writeLog(AfterDoOperationEventArgs afterDoOperationEventArgs, String opName, String operationStatus) {
        // Expects the operation source to be a Save with at least one successful primary key. It
        // reads the first key to query the record's name and reads the bill number stored under
        // key 0L to build the description.
        Save source = (Save) afterDoOperationEventArgs.getSource();
        String entityId = source.getEntityId();//实体编码
        Long id = (Long) (afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0));//获取主键ID

        QFilter qf = new QFilter("id", QCP.equals, id);//查询数据库条件
        DynamicObject dy = QueryServiceHelper.queryOne(entityId, "name", new QFilter[]{qf});//获取查询的数据库的name dy
        writeOperationLog(opName,
                afterDoOperationEventArgs.getOperationResult().getBillNos().get(0L),//获取实体表的单据编号bill_no
                dy.getString("name"), operationStatus);

    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Every entry is tagged with the model id from the opening parameters and this form's
        // entity number, then handed to the log service.
        Long modelid = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelid, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        //opName:接受opName参数  objNumber:是template表的number  opName和objNumber组成操作日志的描述
        writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "CheckTmplAssignPlugin_18", "fi-bcm-formplugin"), objNumber, opName));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s失败", "CheckTmplAssignPlugin_19", "fi-bcm-formplugin"), objNumber, opName));
    }

    /**
     * Unlike writeLog, the model id parameter is cast to String and parsed, so it must be a
     * numeric string here; the entity number is supplied by the caller.
     */
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        String modelid = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.parseLong(modelid), entityNumber);
        logService.addLog(logInfo);
    }

    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // The description is the number, a space, the name, a comma, then the operation name and
        // result with nothing between them; for example T01, Sales, 分配 and 成功 give "T01
        // Sales,分配成功".
        writeLog(opName, objNumber + " " + objName + "," + opName + result);
    }

    /**
     * Shorter form with no object: the operation name followed directly by the result.
     */
    public void writeOperationLog(String opName, String result) {
        writeLog(opName, opName + result);
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "CheckTmplAssignPlugin_18", "fi-bcm-formplugin"), objNumber, opName));
    }

    /**
     * 二次弹框
     */

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Performs the deletion requested by actionUnAssign; only a Yes result on the
        // delete_comfirm callback proceeds, and any other result leaves the data untouched.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("delete_comfirm".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                BillList billlist = getControl(ctl_billlistap);
                ListSelectedRowCollection listrows = billlist.getSelectedRows();
                String selectFields = "id,template,template.number,template.name,entity,range,propertyvalue";
                // The selected rows are queried again to get template numbers and names for the
                // logs before they are deleted. The ids to delete come from this query, so only
                // rows that still exist are deleted.
                Object[] rows = listrows.getPrimaryKeyValues();// 获取行ID集合
                QFilter filter = new QFilter("id", QCP.in, rows);
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields,
                        new QFilter[]{filter});
                List<Long> idlist = new ArrayList<>(10);
                for (DynamicObject d : doc) {
                    idlist.add(d.getLong("id"));
                }
                if (idlist.size() > 0) {
                    // The deletion and its success logs run in one transaction. On any failure a
                    // failure entry is logged per row, the transaction is marked for rollback and
                    // the exception is rethrown, so the refresh and notice below are skipped.
                    try (TXHandle tx = TX.beginRequired()) {
                        try {
                            BusinessDataServiceHelper.delete(
                                    EntityMetadataCache.getDataEntityType("bcm_checktmplassignentry"), idlist.toArray());
                            backSendLog(doc, getOperationStstusSuccess());
                        } catch (KDBizException e1) {
                            backSendLog(doc, getOperationStstusFail());
                            tx.markRollback();
                            throw e1;
                        } catch (Throwable e1) {
                            backSendLog(doc, getOperationStstusFail());
                            tx.markRollback();
                            throw e1;
                        }
                    }
                }
                // Reached when idlist is empty or the deletion succeeded; the list is reloaded and
                // its selection cleared.
                refreshBillList();
                getView().showSuccessNotification(ResManager.loadKDString("反分配完成。", "CheckTmplAssignPlugin_5", "fi-bcm-formplugin"));
            }

        }

    }

    /**
     * 反分配操作的日志
     *
     * @param doc,status
     */

    private void backSendLog(DynamicObjectCollection doc, String status) {
        // Writes one entry per deleted row, so a template unassigned from three organisations is
        // logged three times.
        for (DynamicObject dy : doc) {
            String number = dy.getString("template.number");
            String name = dy.getString("template.name");
            writeOperationLog(getOperationBackSend(), number, name, status);

        }
    }

    /**
     * Adds returned members to the organisation grid. A member is skipped when an existing row has
     * the same member id (mid1 against oid) and the same range (filltypevalue1 against
     * rangevalue). Returned rows are read by position: index 3 gives entity, 5 rangevalue, 4 oid
     * and 6 pid. Afterwards the new rows and the rows selected before are all selected.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = getModel();
        boolean isexist = false;
        // A set, so a new row index that was also already selected is counted once.
        Set<Integer> list = new HashSet<>(10);
        EntryGrid eg = getControl(ctl_selectorg);
        int[] rows = eg.getSelectRows();
        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                if (newone.get("mid1").equals(oldone.get("oid"))
                        && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(ctl_selectorg);
                model.setValue("entity", newone.get(3), index);
                model.setValue("rangevalue", newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }
        for (int t : rows) {
            list.add(t);
        }
        // With nothing added and nothing selected the selection stays as it is; rows[0] below
        // needs at least one element.
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The focus row is the first index in the set's iteration order.
        eg.selectRows(rows, rows[0]);

    }

    /**
     * Clears the selection after each reload, so unassign and detail never act on rows chosen
     * under the previous filter.
     */
    private void refreshBillList() {
        BillList billlist = getControl(ctl_billlistap);
        billlist.refresh();//刷新表单
        billlist.clearSelection();// 清焦
    }

    /**
     * Returns null when no template is selected, so setFilter can tell that there is no template
     * filter. Otherwise the string ids are converted to longs for the IN condition.
     */
    private QFilter getTemQueryFilter(String entityid, String columnname) {
        List<String> rows = getTemSelectedAndResultList(entityid);
        QFilter filter = null;
        if (rows.size() > 0) {
            filter = new QFilter(columnname, QCP.in, LongUtil.toLongList(rows).toArray());//组装过滤条件
        }
        return filter;
    }


    // 获取对账模板目录选择过的行id,用于分配
    private List<String> getTemSelectedAndResultList(String entityid) {
        // Template ids to filter or assign by. The tree's current checked ids take priority and
        // are written back to the cache; when the tree reports none, the ids cached by
        // treeNodeCheck or setTemplateDate2View are used.
        TreeView tree = getControl(entityid);//获取树控件tree
        List<String> tids = tree.getTreeState().getSelectedNodeId().stream()
                .filter(item -> StringUtils.isNotBlank(item)).collect(Collectors.toList());//获取tids
        if (tids.isEmpty()) {
            String cache = getPageCache().get("templeteids");
            tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class)
                    : new ArrayList<>(10);
        } else {
            getPageCache().put("templeteids", SerializationUtils.toJsonString(tids));
        }
        DynamicObjectCollection doc = getTemplatecatalogList();
        List<String> clist = new LinkedList<>();
        for (DynamicObject dd : doc) {
            clist.add(dd.getString("id"));
        }
        // The tree mixes catalogue and template nodes, so removing every catalogue id of this
        // model leaves only template ids, for example checked {catalogue 7, template 21} gives
        // [21].
        tids.removeAll(clist);//去掉目录节点，只保留模板
        return tids;
    }


    private DynamicObjectCollection getTemplatecatalogList() {
        // Catalogues of the current model, ordered by long number. They are used to build the tree
        // and to strip catalogue ids from selections.
        QFilter filter = new QFilter("model", QCP.equals, getModelId());//查询对账模板 固定写法
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,parent,name";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_checktmplcatalog", selectFields, filters, orderBys);
    }

    private Long getModelId() {
        // Reads back the model id cached as a string in afterCreateNewData.
        return ConvertUtil.convertStrToLong(getPageCache().get("KEY_MODEL_ID"));
    }

    private Long getSenceId() {
        return ConvertUtil.convertStrToLong(getPageCache().get(KEY_SCENE));
    }

    // 获得组织查询过滤条件,判断是否是对于组织维度是默认成员，默认成员是通过基础成员ID查询的
    private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
        // Filter on the saved assignments for the selected organisation rows, or null when none is
        // selected. Entity rows match the entity column through their base member, because
        // mergeResult stores the base member; custom rows match propertyvalue directly. With both
        // kinds the result is entity IN (bases) OR propertyvalue IN (custom ids).
        List<DynamicObject> orglist = getOrgSelectedAndResultList(entityid);
        Set<Long> orgids = orglist.stream().map(e -> e.getLong("oid")).collect(Collectors.toSet());

        // 1 LOAD公司成员数据
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("id", "in", orgids);

        Map<Long, Long> idMap = new HashMap<>(orgids.size());
        // Maps each selected id found in this model to its copyfrom base id when that is non-zero,
        // and to itself otherwise; for example member 300 copied from 100 maps to 100, and an
        // uncopied member 200 maps to 200.
        QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", qf.toArray()).forEach(e -> {
            Long baseid = e.getLong("copyfrom.id");
            Long id = e.getLong("id");
            if (baseid != null && baseid != 0) {
                idMap.put(id, baseid);
            } else {
                idMap.put(id, id);
            }
        });

        List<Long> mrows = new LinkedList<>();
        List<Long> lrows = new LinkedList<>();
        for (DynamicObject org : orglist) {
            // An empty pid marks an entity member and a non-empty one a custom member, the same
            // split used in mergeResult; pid must be non-null because of trim.
            if (StringUtils.isEmpty(org.getString("pid").trim())) {
                //实体成员使用基础成员ID
                mrows.add(idMap.get(Long.valueOf(org.get(idname).toString())));
            } else {//自定义成员
                lrows.add(org.getLong(idname));//不去查基础ID
            }
        }
        QFilter filter = null;
        if (mrows.size() > 0) {
            filter = new QFilter(columnname, QCP.in, mrows.toArray());
        }
        if (lrows.size() > 0) {
            //自定义成员
            QFilter filter2 = new QFilter("propertyvalue", QCP.in, lrows.toArray());//拼装过滤条件
            filter = filter == null ? filter2 : filter.or(filter2);//or组装自定义成员
        }
        return filter;
    }

    // 获取组织选择过的行数据,用于分配
    private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
        // Returns the data rows behind the grid's selected indices in selection order, skipping
        // indices that have no row.
        EntryGrid eg = getControl(entityid);//获取UI交互控件的UI对象。参数是Key_控件标识
        int[] rows = eg.getEntryState().getSelectedRows();
        List<DynamicObject> list = new ArrayList<>(10);
        DynamicObject dd;
        for (int row : rows) {
            dd = getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }

    // 弹出,选择对应组织
    private void actionSelectOrg() {
        // Opens the member selector modally, telling it through the dimension parameter that
        // dimension 1 is being chosen; the result comes back in closedCallBack under
        // ccb_selectmember.
        FormShowParameter formShowParameter = new FormShowParameter();//构造器，生成一个空对象
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");// 传给成员选择F7,记录多选维度
        formShowParameter.setCaption(
                ResManager.loadKDString("成员选择 - 组织", "CheckTmplAssignPlugin_6", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);//模态窗口
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");//callback
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);//显示窗口
    }

    // 删除组织,不会进行表体数据,也不会实际保存到数据库
    private void actionDeleteOrg() {
        // Only the grid rows are removed; saved assignments are not touched. The list is reloaded
        // because its organisation filter depends on these rows.
        EntryGrid eg = getControl(ctl_selectorg);
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {//无选中行
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择操作数据行。", "CheckTmplAssignPlugin_7", "fi-bcm-formplugin"));
            return;
        }
        getModel().deleteEntryRows(ctl_selectorg, row);//删除被选中的行
        refreshBillList();
    }

    // 反分配
    private void actionUnAssign() {
        // Requires at least one selected list row, then asks for confirmation; the deletion itself
        // runs in confirmCallBack under delete_comfirm.
        BillList billlist = getControl(ctl_billlistap);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要反分配记录的数据行。", "CheckTmplAssignPlugin_8", "fi-bcm-formplugin"));
            return;
        }
        getView().showConfirm(
                ResManager.loadKDString("确认是否反分配？", "CheckTmplAssignPlugin_9", "fi-bcm-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));//二次弹框
    }

    // 分配
    private void actionAssign() {
        // Both lists are read before validation. The overlap check must pass before any record is
        // built, and when it fails it has already shown its own error message.
        List<String> temlist = getTemSelectedAndResultList(ctl_temcatalogtree);
        List<DynamicObject> orglist = getOrgSelectedAndResultList(ctl_selectorg);
        if (temlist.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要分配的模板。", "CheckTmplAssignPlugin_10", "fi-bcm-formplugin"));
            return;
        }
        if (orglist.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要分配的组织。", "CheckTmplAssignPlugin_11", "fi-bcm-formplugin"));
            return;
        }
        if (temlist.size() < 1) {
            return;
        }

        if (!checkTempAssign(LongUtil.toLongList(temlist), orglist)) {
            return;
        }
        // The list from mergeResult is filtered in place by saveDistributeRecord, which keeps only
        // records that are not saved yet.
        saveDistributeRecord(mergeResult(orglist, temlist, getModelId()));

    }

    /**
     * 检查模板分配的方法
     * 遍历一次查找相同纬度组合，不同组织【模板，组织】范围的集合
     *
     * @param temlist
     * @return
     */

    private boolean checkTempAssign(List<Long> temlist, List<DynamicObject> orglist) {
        // Returns false after showing an error for the first pair of conflicting templates, and
        // true otherwise. Expanded member sets are cached by range key, so a member with the same
        // range is expanded only once across getOrgs and getOriginOrgs.
        Map<String, Set<SimpleItem>> orgMembRangeItemCache = new HashMap<>(16);

        // Numbers of every organisation that this operation's grid rows expand to under their
        // ranges.
        Set<String> baseOrgNumSet = new HashSet<>(16);
        for (DynamicObject org : orglist) {
            baseOrgNumSet.addAll(getOriginOrgs(org, orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
        }

        // Clears the template cache first, so the loaded templates and their entries reflect what
        // is saved now.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
        Map<Object, DynamicObject> tmplMap = BusinessDataServiceHelper.loadFromCache("bcm_checktmpl",
                new QFilter[]{new QFilter("model.id", QCP.equals, getModelId())});


        Set<Long> tempSet = new HashSet<>(temlist);

        // 1 所有模板的对账任务
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("template.model.id", "=", getModelId());//筛选范围of整个方案
        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        // Every assignment in the model, whatever the current selection, because conflicts can
        // come from templates that are not being assigned now.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields,
                qf.toArray());//去查库
        Multimap<Long, DynamicObject> tempAssignMap = HashMultimap.create();//key:模板ID   value:分配记录 （对账任务），一个key可有多个value
        docs.forEach(item -> tempAssignMap.put(item.getLong("template.id"), item));//所有方案对账分配

        // 规则： 1、对账模板范围不能有重叠
        // 模板范围，一个模板，加上他重叠的模板，称作模板集合，这个模板集合，做重复的范围校验
        // 检查对账模板范围 1号模板，2号模板重叠，1号不能给A公司，2号也不能给A公司

        // 规则： 2、对账任务不能有相同的纬度组合，且范围成员有交集
        // 不应该比较整个对账模板集合，而是比较模板单独的范围，这几个模板之间的维度组合

        Map<DynamicObject, Set<DynamicObject>> compareMap = new HashMap<>(16);
        Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
        for (Long tempId : temlist) {//对于每个模板，去重新计算一遍方案的任务，然后做一次查重
            // The id set returned by CheckHelper.filterScenario bounds which templates can be
            // compared with tempId; membRangeItemCache is shared across the loop iterations.
            Set<Long> sameScenarioTmpls = CheckHelper.filterScenario(getModelId(), tmplMap.get(tempId), tmplMap.values(), membRangeItemCache);

            // Other templates chosen in this operation that fall in that set are always compared,
            // since they will receive the same organisations.
            Set<Long> needToCompareId = temlist.stream().filter(e -> !e.equals(tempId) && sameScenarioTmpls.contains(e)).collect(Collectors.toSet());

            Set<DynamicObject> assignCol = docs.stream().filter(e -> sameScenarioTmpls.contains(e.getLong("template.id"))).collect(Collectors.toSet());
            // 对账分配中，有分配记录的模板，但此时，不在更改的范围的模板，才是需要重新计算的，因为组织是重叠的
            for (DynamicObject d : assignCol) {
                long tid = d.getLong("template.id");
                if (tempId.equals(tid)) {
                    continue;
                }
                // An existing assignment of another template in the set is added only if its
                // expanded organisations share a number with this operation's organisations.
                Set<String> dOrgNums = getOrgs(d, orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet());
                if (CollectionUtils.containsAny(baseOrgNumSet, dOrgNums)) {
                    needToCompareId.add(tid);
                }
            }
            Set<DynamicObject> tmps = tmplMap.values().stream().filter(tm -> needToCompareId.contains(tm.getLong("id"))).collect(Collectors.toSet());
            // Keyed by the template object. An empty value set means nothing is compared for that
            // template.
            compareMap.put(tmplMap.get(tempId), tmps);
        }


        // Year and period ids of the whole model are loaded once and passed to every period
        // comparison.
        List<Long> allYearIds = DimensionServiceHelper.getYearIdsByModel(getModelId());
        Set<Long> allPeriodIds = MemberReader.getAllNodeFromCache("bcm_periodmembertree", getModelId()).keySet();

        for (Map.Entry<DynamicObject, Set<DynamicObject>> kv : compareMap.entrySet()) {
            for (DynamicObject tmp2 : kv.getValue()) {
                // 比较模板的 差异项、币种、流程已确定、账户、明细范围、组织范围
                if (!checkSameDims(kv.getKey(), tmp2, allYearIds, allPeriodIds)) {
                    continue;
                }

                Set<String> orgNums = new HashSet<>(16);
                // 本次分配的模板冲突时，本次操作的组织也算作冲突组织
                if (tempSet.contains(tmp2.getLong("id"))) {
                    for (DynamicObject org : orglist) {
                        orgNums.addAll(getOriginOrgs(org, orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
                    }
                }

                // Organisations already assigned to the conflicting template are added, then
                // intersected with this operation's organisations, so the message names only the
                // shared ones.
                for (DynamicObject dyn : tempAssignMap.get(tmp2.getLong("id"))) {
                    orgNums.addAll(getOrgs(dyn, orgMembRangeItemCache).stream().map(SimpleItem::getNumber).collect(Collectors.toSet()));
                }
                orgNums.retainAll(baseOrgNumSet);

                // Stops at the first conflict; later pairs are not checked.
                showErrorNotification(orgNums, kv.getKey(), tmp2);
                return false;
            }
        }
        return true;
    }

    /**
     * 组织提示
     *
     * @param orgNumbers
     * @return
     */
    private String getOrgNotice(Collection<String> orgNumbers) {
        // Keeps at most four numbers plus an ellipsis entry, joined with a full-width comma; six
        // numbers, for example, show four of them and the ellipsis. Returns null when there are
        // none.
        if (CollectionUtils.isNotEmpty(orgNumbers)) {
            if (orgNumbers.size() > 4) {
                orgNumbers = orgNumbers.stream().limit(4).collect(Collectors.toSet());
                orgNumbers.add("……");
            }
            return StringUtils.join(orgNumbers.toArray(), "，");
        }
        return null;
    }

    /**
     * 比较纬度组合的方法
     *
     * @param temp1
     * @param temp2
     * @return
     */
    // 模板：差异项、期间(年、月)、币种、流程、账户、明细范围（业务公司、内对方单位、审计稽核、实体、6个自定义）、组织（减去整个组织成员ID）
    private boolean checkSameDims(DynamicObject temp1, DynamicObject temp2, List<Long> allYearIds, Set<Long> allPeriodIds) {
        // Two templates share a dimension combination only if CheckHelper.checkPeriod accepts
        // their periods and some pair of entries, neither marked as a difference item, matches.
        // Matching means agreeing on datasort, multigaap, changetype and mycompany, sharing an
        // account, and overlapping in every detail scope. The first such pair returns true.
        DynamicObjectCollection entries1 = temp1.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entries2 = temp2.getDynamicObjectCollection("entryentity");
        if (!CheckHelper.checkPeriod(temp1, temp2, allYearIds, allPeriodIds)) {
            return false;
        }

        for (DynamicObject entry1 : entries1) {
            for (DynamicObject entry2 : entries2) {
                //差异项分录不参与比较
                if (checkDiffitem(entry1, entry2)) {
                    continue;
                }
                if (checkDim(entry1, entry2, "datasort") && checkDim(entry1, entry2, "multigaap")
                        && checkDim(entry1, entry2, "changetype") &&
                        checkDim(entry1, entry2, "mycompany")
                        && checkAccount(entry1, entry2) && checkDetailscope(entry1, entry2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Expands a saved assignment row to its organisation members. A non-zero propertyvalue marks a
     * custom member, otherwise the entity member is used, and the range comes from the stored
     * range value. A null row gives an empty set.
     */
    private Set<SimpleItem> getOrgs(DynamicObject org, Map<String, Set<SimpleItem>> orgMembRangeItemCache) {
        if (org == null) {
            return new HashSet<>(16);
        }

        boolean isCustom;
        long mId;
        String mnumber;
        if (org.getLong("propertyvalue.id") != 0L) {
            isCustom = true;
            mId = org.getLong("propertyvalue.id");
            mnumber = org.getString("propertyvalue.number");
        } else {
            isCustom = false;
            mId = org.getLong("entity.id");
            mnumber = org.getString("entity.number");
        }
        RangeEnum range = RangeEnum.getRangeByVal(org.getInt("range"));
        MembRangeItem item = new MembRangeItem("bcm_entitymembertree", mId, mnumber, range, isCustom, getModelId());
        String key = item.genKey("");
        // Cached under the range item's key, so the same member and range are expanded once for
        // the whole check.
        return orgMembRangeItemCache.computeIfAbsent(key, v -> {
            Set<SimpleItem> orgIds = new HashSet<>(16);
            item.matchItems(orgIds::add);
            return orgIds;
        });
    }


    /**
     * Does the same expansion for a grid row: the member is oid, the range is rangevalue, and a
     * non-empty pid sets the custom flag. The member number is passed as null.
     */
    private Set<SimpleItem> getOriginOrgs(DynamicObject org, Map<String, Set<SimpleItem>> orgMembRangeItemCache) {
        if (org == null) {
            return new HashSet<>(16);
        }

        MembRangeItem item = new MembRangeItem("bcm_entitymembertree", org.getLong("oid"), null, RangeEnum.getRangeByVal(org.getInt("rangevalue")), StringUtils.isNotEmpty(org.getString("pid")), getModelId());
        String key = item.genKey("");
        return orgMembRangeItemCache.computeIfAbsent(key, v -> {
            Set<SimpleItem> orgIds = new HashSet<>(16);
            item.matchItems(orgIds::add);
            return orgIds;
        });
    }

    private void showErrorNotification(Set<String> orgNums, DynamicObject temp1, DynamicObject temp2) {
        // The message names both template numbers and at most four shared organisation numbers
        // from getOrgNotice.
        String notice = getOrgNotice(orgNums);
        getView().showErrorNotification(String.format(ResManager.loadKDString("模板%1$s和%2$s有重复维度组合，不能分配给同一组织%3$s。", "CheckTmplAssignPlugin_12", "fi-bcm-formplugin"),
                temp1.getString("number"), temp2.getString("number"), notice));
    }

    /**
     * A dimension conflicts only when both entries set it and their ids differ. If either entry
     * leaves it empty they count as matching, so a value on one entry and none on the other still
     * matches.
     */
    private boolean checkDim(DynamicObject entry1, DynamicObject entry2, String dim) {
        DynamicObject changetype1 = entry1.getDynamicObject(dim);
        DynamicObject changetype2 = entry2.getDynamicObject(dim);
        if (changetype1 != null && changetype2 != null &&
                changetype1.getLong("id") != changetype2.getLong("id")) {
            return false;
        }
        return true;
    }

    /**
     * Every detail dimension must overlap, and the first one that does not returns false. Audit
     * trail, the six user-defined dimensions and company are each expanded against their own
     * member tree.
     */
    private boolean checkDetailscope(DynamicObject entry1, DynamicObject entry2) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");

        if (!checkDetailscope(scope1, scope2, "audittrail", "bcm_audittrialmembertree")) {
            return false;
        }

        if (!checkDetailscope(scope1, scope2, "dim1", "bcm_userdefinedmembertree")) {
            return false;
        }
        if (!checkDetailscope(scope1, scope2, "dim2", "bcm_userdefinedmembertree")) {
            return false;
        }
        if (!checkDetailscope(scope1, scope2, "dim3", "bcm_userdefinedmembertree")) {
            return false;
        }
        if (!checkDetailscope(scope1, scope2, "dim4", "bcm_userdefinedmembertree")) {
            return false;
        }
        if (!checkDetailscope(scope1, scope2, "dim5", "bcm_userdefinedmembertree")) {
            return false;
        }
        if (!checkDetailscope(scope1, scope2, "dim6", "bcm_userdefinedmembertree")) {
            return false;
        }
        return checkDetailscope(scope1, scope2, "company", "bcm_icmembertree");
    }

    /**
     * Takes the last scope row with the given sign on each side. If either side lacks that
     * dimension, it counts as overlapping.
     */
    private boolean checkDetailscope(DynamicObjectCollection detailscope1, DynamicObjectCollection detailscope2, String sign, String entity) {
        DynamicObject audittrail1 = null;
        for (DynamicObject scope : detailscope1) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail1 = scope;
            }
        }
        DynamicObject audittrail2 = null;
        for (DynamicObject scope : detailscope2) {
            if (sign.equals(scope.getString("sign"))) {
                audittrail2 = scope;
            }
        }
        if (audittrail1 == null || audittrail2 == null) {
            return true;
        } else {
            // Expands both members under their scope ranges and returns true on the first shared
            // id; for example ranges covering {1, 2} and {2, 3} overlap on 2, while {1} and {3}
            // give false.
            Set<Long> member1 = new HashSet<>(16);
            long mId = audittrail1.getLong("memberid");
            RangeEnum range = RangeEnum.getRangeByVal(audittrail1.getInt("scope"));
            new MembRangeItem(entity, mId, null, range, false, getModelId()).matchItems(e -> member1.add(Long.valueOf(e.id.toString())));
            Set<Long> member2 = new HashSet<>(16);
            mId = audittrail2.getLong("memberid");
            range = RangeEnum.getRangeByVal(audittrail2.getInt("scope"));
            new MembRangeItem(entity, mId, null, range, false, getModelId()).matchItems(e -> member2.add(Long.valueOf(e.id.toString())));
            for (Long member : member1) {
                if (member2.contains(member)) {
                    return true;
                }
            }
        }
        return false;
    }


    // 保存分配记录
    private void saveDistributeRecord(List<DynamicObject> dlist) {
        // Loads the saved assignments of every template involved in this model, removes the new
        // records that duplicate one of them, then saves the rest.
        QFilter filter = new QFilter("model", QCP.equals, getModelId());//方案
        QFilter filter2 = new QFilter("template.id", QCP.in,
                dlist.stream().map(e2 -> LongUtil.toLong(e2.get("template"))).collect(Collectors.toSet()));//模板
        QFilter[] filters = new QFilter[]{filter, filter2};
        String selectFields = "id,entity,template,range,propertyvalue ";
        DynamicObjectCollection oldoc = QueryServiceHelper
                .query("bcm_checktmplassignentry", selectFields, filters);
        // Numbers and names for the logs are queried before the duplicate removal, so they cover
        // every template in the built records, including those whose records are all dropped.
        DynamicObjectCollection tempList = QueryServiceHelper.query("bcm_checktmpl", "number,name",
                new QFilter[]{new QFilter("id", QCP.in,
                        dlist.stream().map(e2 -> LongUtil.toLong(e2.get("template"))).collect(Collectors.toSet()))});//对账模板的编码和名字，用于日志
        // A new record is a duplicate when template, range and member equal those of a saved row.
        // The member column is entity when the new record has an entity, otherwise propertyvalue;
        // for example template 5, range 1 and entity 100 already saved means that same triple is
        // dropped.
        dlist.removeIf(dd -> {
            DynamicObject tem;
            for (int i = 0; i < oldoc.size(); i++) {//从对账任务表的集合中遍历，看是否要保存新加入的任务
                tem = oldoc.get(i);
                Object entityid = dd.get("entity");
                String cloname = !ObjectUtils.isEmpty(entityid) ? "entity" : "propertyvalue";
                if (tem.getLong("template") == dd.getLong("template") &&
                        tem.get("range").equals(dd.get("range")) &&
                        tem.getLong(cloname) == dd.getLong(cloname)) {
                    return true;
                }
            }
            return false;
        });
        // When every record already exists, nothing is saved, logged or refreshed.
        if (dlist.size() < 1) {
            return;
        }
        // Success logs and the notice are written only when save returns keys. On failure one
        // entry is logged per template, the transaction is marked for rollback and the exception
        // is rethrown, skipping the refresh.
        try (TXHandle tx = TX.required()) {// 开启事务
            try {
                DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);//组装需要保存的集合
                Object[] oo = SaveServiceHelper.save(newdoc);
                if (oo.length > 0) {
                    // 日志入库
                    for (int i = 0; i < tempList.size(); i++) {
                        writeOperationLog(getOperationSend(), tempList.get(i).getString("number"),
                                tempList.get(i).getString("name"), getOperationStstusSuccess());
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "CheckTmplAssignPlugin_13", "fi-bcm-formplugin"));// 显示提示性消息
                }
            } catch (KDBizException e1) {// 这种捕获异常，直接抛出业务异常
                for (int i = 0; i < tempList.size(); i++) {
                    writeOperationLog(getOperationSend(), tempList.get(i).getString("number"),
                            tempList.get(i).getString("name"), getOperationStstusFail());
                }
                tx.markRollback();
                throw e1;
            } catch (Throwable e2) {// 最顶层捕获异常，不得已只能写日志
                for (int i = 0; i < tempList.size(); i++) {
                    writeOperationLog(getOperationSend(), tempList.get(i).getString("number"),
                            tempList.get(i).getString("name"), getOperationStstusFail());
                }
                tx.markRollback();
                throw e2;
            }
        }
        refreshBillList();
    }

    /**
     * 合并或重复保存的数据
     * 模板 模板范围 层级 组织范围(基础成员/自定义成员) 组织数据源
     *
     * @param orglist
     * @param temlist
     * @return
     */
    private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<String> temlist, Long modelid) {
        // Builds the cross product of templates and grid rows, so 2 templates and 3 organisations
        // give 6 unsaved records. Entity rows store the base member id found through MemberReader;
        // custom rows store pid as property and oid as propertyvalue. Each record also gets the
        // range, template, model and a display name shortened by subName.
        List<DynamicObject> result = new ArrayList<>(10);
        IDNumberTreeNode member;
        IDNumberTreeNode baseTreeNode;
        if (!orglist.isEmpty()) {
            DynamicObject distribute;
            for (String tem : temlist) {
                for (DynamicObject org : orglist) {
                    distribute = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplassignentry");
                    if (StringUtils.isEmpty(org.getString("pid").trim())) {//实体成员
                        member = MemberReader.findEntityMemberById(modelid, LongUtil.toLong(org.get("oid")));//查询一下组织成员的ID
                        baseTreeNode = member.getBaseTreeNode();//根据成员数据，拿到他的基础成员
                        distribute.set("entity", baseTreeNode.getId());//基础成员存入表单
                    } else {//自定义成员
                        distribute.set("property", org.get("pid"));
                        distribute.set("propertyvalue", org.get("oid"));
                    }
                    distribute.set("range", org.get("rangevalue"));
                    distribute.set("template", tem);
                    distribute.set("model", modelid);
                    distribute.set("textname", subName(org.get("entity")));
                    result.add(distribute);
                }
            }
        }
        return result;
    }

    /**
     * Names longer than 90 characters keep the first 90 and gain "...", so 100 characters become
     * 93. Null gives an empty string.
     */
    private String subName(Object name) {
        String result = "";
        if (name != null) {
            if (name.toString().length() > 90) {
                return name.toString().substring(0, 90) + "...";
            } else {
                result = name.toString();
            }
        }
        return result;
    }

    private DynamicObject getEntityName() {
        // Name of this model's entity dimension, found by the ENTITY dimension number.
        QFilter filter1 = new QFilter("model", QCP.equals, getModelId());
        QFilter filter2 = new QFilter("number", QCP.equals, DimTypesEnum.ENTITY.getNumber());
        QFilter[] filters = new QFilter[]{filter1, filter2};
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }

    /*------------弹出具体分配界面------------*/
    private void actionViewDetail() {
        // Passes the selected list ids, or every row id in the current list when nothing is
        // selected, as JSON to the modal detail form, together with the cached model id string.
        BillList billlist = getControl(ctl_billlistap);
        // 显示具体分配清单
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checktmplasgn_detail");
        param.setCaption(
                ResManager.loadKDString("对账模板分配详情", "CheckTmplAssignPlugin_16", "fi-bcm-formplugin"));
        Object[] ids;
        if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {// 获取行ID集合
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", getPageCache().get("KEY_MODEL_ID"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    // 模板树形目录
    private void setTemplateDate2View(Long modelid) {
        // 查询模板
        DynamicObjectCollection temlist = getTemplateColls(modelid);
        // 对账目录树形菜单
        TreeNode rootview = ReportListUtil.getTemplateTree(mergeTemplateCatalogList(), // 对账目录
                temlist, // 对账模板
                new ArrayList<>(10), "0", new TreeNode());

        // The tree of catalogues and templates built above is fully expanded. Templates whose ids
        // appear in the rows parameter are pre-checked, and their ids are cached as templeteids,
        // so an assignment made right after opening uses them without a tree click.
        TreeView tree = getControl(ctl_temcatalogtree);
        BCMTreeUtils.spreadAllNode(rootview);
        @SuppressWarnings("unchecked")
        List<Long> rows = (List<Long>) getView().getFormShowParameter().getCustomParam("rows");
        List<TreeNode> selNodes = new ArrayList<>(10);
        for (DynamicObject dd : temlist) {
            if (rows != null && rows.contains(dd.getLong("id"))) {
                // Looks the node up by its id string, searching down to depth 10.
                TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
                selNodes.add(node);
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            // 树选中
            tree.checkNodes(selNodes);
            // 作用于 getTemSelectedAndResultList 方法
            getPageCache().put("templeteids",
                    SerializationUtils.toJsonString(
                            selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }
    }

    /**
     * Templates shown in the tree: this model's templates, narrowed to tpks when that parameter is
     * given, to those CheckUtil.getApplySceneTmpls returns for the scene parameter, and without
     * noPermIds, ordered by sequence and then id.
     */
    private DynamicObjectCollection getTemplateColls(Long modelid) {
        QFilter filter = new QFilter("model", QCP.equals, modelid);
        // 选中的
        Object pks = getView().getFormShowParameter().getCustomParam("tpks");
        Long scene = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("scene"));

        @SuppressWarnings("unchecked")
        List<Long> noPermIds = (List<Long>) getView().getFormShowParameter().getCustomParam("noPermIds");

        if (pks != null) {
            QFilter filter1 = new QFilter("id", QCP.in, pks);
            filter = filter.and(filter1);
        }
        // 场景匹配过滤。控制一下范围
        QFilter filter2 = new QFilter("id", QCP.in, CheckUtil.getApplySceneTmpls(modelid, scene));
        filter = filter.and(filter2);

        // 查询，处理权限
        if (CollectionUtils.isNotEmpty(noPermIds)) {
            QFilter filter31 = new QFilter("id", QCP.not_in, noPermIds);
            filter = filter.and(filter31);
        }


        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id, name, number,templatecatalog";
        return QueryServiceHelper.query("bcm_checktmpl", selectFields, filters,
                "sequence asc,id asc");
    }

    /**
     * 获取目录树形
     *
     * @return
     */
    private List<Map<String, String>> mergeTemplateCatalogList() {
        // Turns catalogues into maps with id, name and parentid, the shape
        // ReportListUtil.getTemplateTree receives for catalogue nodes.
        DynamicObjectCollection doc = getTemplatecatalogList();
        List<Map<String, String>> clist = new ArrayList<>(10);
        Map<String, String> map;
        for (DynamicObject dd : doc) {
            map = new HashMap<>(16);
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * True when either entry is a difference item, which checkSameDims then skips; only two plain
     * entries return false.
     */
    private boolean checkDiffitem(DynamicObject dnDiffitem, DynamicObject dyDiffitem) {
        // 任一分录选择了差异项时返回true
        if (!dnDiffitem.getBoolean("diffitem") && !dyDiffitem.getBoolean("diffitem")) {
            return false;
        }
        return true;
    }

    /**
     * True when the two entries share at least one account member id among their accounttree scope
     * rows. The ids are compared as stored, without range expansion, so an entry with no account
     * rows never matches.
     */
    private boolean checkAccount(DynamicObject entry1, DynamicObject entry2) {
        DynamicObjectCollection scope1 = entry1.getDynamicObjectCollection("detailscope");
        DynamicObjectCollection scope2 = entry2.getDynamicObjectCollection("detailscope");
        Set<Long> number1Set = new HashSet<>(16);
        for (DynamicObject account1Tmp : scope1) {
            if ("accounttree".equals(account1Tmp.getString("sign"))) {
                number1Set.add(account1Tmp.getLong("memberid"));
            }
        }
        for (DynamicObject account2Tmp : scope2) {
            if ("accounttree".equals(account2Tmp.getString("sign"))) {
                Long number2 = account2Tmp.getLong("memberid");
                if (number1Set.contains(number2)) {
                    return true;
                }
            }
        }
        return false;
    }
}
