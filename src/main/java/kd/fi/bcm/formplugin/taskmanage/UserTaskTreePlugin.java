/*
 * Builds a two-level tree for one model. Organisations sit on the first level and their user task
 * entries sit beneath them, filtered by the scenario, year and period members and by an
 * organisation scope. It also reports the focused entry to the report list page. Parameters arrive
 * when the form is created or through a "refresh" command, are kept in the page cache, and
 * initTree rebuilds the tree from that cache. Every rebuild ends in a "bcm_usertasktree_clicktask"
 * message, where id "0" means no entry is selected. The last focused entry id is cached so a
 * rebuild can focus it again.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 任务分配树
 *
 */
public class UserTaskTreePlugin extends AbstractBaseFormPlugin implements SubPage, TreeNodeClickListener {
    private static final String TREEVIEW = "treeview";
    private static final String SHOWTYPE = "showtype";
    private static final String CF_CTSTATUS = "combofield_ct";
    private static final String ORGID = "ORGID";
    private static final String ORG_SCOPE = "orgScope";
    private static final String IS_CYCLETABLE = "isCycletable";
    private static final String IS_CTSTATUS = "isCTStatus";
    private static final String DIMF7ID = "DIMF7ID";
    /**
     * Dimension numbers whose member ids are read from the parameters, in scenario, year, period
     * order; initTree builds nothing unless each one holds a valid id.
     */
    private static final List<String> dimF7KeyMap = Lists.newArrayList(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber());
    /**
     * Page cache key for the id of the last focused entry; sendMsgByClickTreeNode writes it and
     * initTree reads it to restore the focus.
     */
    private static final String KEY_FOCUS_USERTASKINFO_ID = "KEY_FOCUS_USERTASKINFO_ID";
    /**
     * Separator for the member ids joined in getUsertaskNodeKey.
     */
    private static final String ID_SEP = "_";

    /**
     * Without this registration treeNodeClick is never called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Builds the first tree from the custom parameters the form was opened with.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshPage(getView().getFormShowParameter().getCustomParams());
    }

    /**
     * Only "refresh" is handled, and the first element of its parameter list must be the same kind
     * of map that refreshPage reads at open; other operations are ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if (Objects.equals(com.getOperation(), "refresh")) {
            refreshPage((Map<String, Object>) com.getParam().get(0));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = getControl(TREEVIEW);
        TreeView.TreeState treeState = tree.getTreeState();
        Map<String, Object> selectNode = treeState.getFocusNode();
        // Parent nodes are organisation rows and leaf nodes are task entries; clicking an
        // organisation clears the report page instead of sending an entry.
        boolean isParent = (boolean) selectNode.get("isParent");
        if (!isParent) {
            sendMsgByClickTreeNode(selectNode);
        } else {
            sendMsgByClean();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case SHOWTYPE:
                TreeView tree = getControl(TREEVIEW);
                // The focus is read before initTree, because initTree deletes all nodes; after the
                // rebuild the same node is focused again, now with labels in the new display mode.
                Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
                initTree(getModelId(), getUserTaskOrgId());
                //聚焦
                focusTreeNode(tree, focusNode);
                break;
            case CF_CTSTATUS:
                // The combo value is forwarded as is, without rebuilding the tree.
                sendMsgByCTStatus();
                break;
            default:
                break;
        }
    }

    private Long getUserTaskOrgId() {
        String orgId = this.getPageCache().get(ORGID);
        // A missing cache entry yields 0, which the callers treat like no organisation.
        return StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L;
    }

    /**
     * Returns with nothing changed when no orgId is given. The cache is written only when a model
     * id is present; otherwise the scope, flags and dimension ids cached earlier stay, and
     * initTree falls back to getModelId().
     */
    private void refreshPage(Map<String, Object> params) {
        Long modelId = (Long) params.get("KEY_MODEL_ID");
        Object orgIdObj = params.get("orgId");
        String orgScope = (String) params.get(ORG_SCOPE);
        if (null == orgIdObj) {
            return;
        }
        // Accepts any orgId whose string form parses as a long, e.g. a String "100" or a Long 100.
        Long orgId = Long.valueOf(String.valueOf(orgIdObj));
        String orgName = (String) params.get("orgName");
        /*任务是否周期执行*/
        Boolean isCycletable = (Boolean) params.get(IS_CYCLETABLE);
        // An absent flag means not cyclable, while an absent status flag defaults to showing the
        // status, matching isCycletable() and isCTStatus().
        isCycletable = Objects.nonNull(isCycletable) ? isCycletable : Boolean.FALSE;
        /*任务执行状态流程状态是否展示*/
        Boolean isCTStatus = (Boolean) params.get(IS_CTSTATUS);
        isCTStatus = Objects.nonNull(isCTStatus) ? isCTStatus : Boolean.TRUE;
        Map<String, Long> dimF7IdMap = new HashMap<>(4);
        if (null != modelId) {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            this.getPageCache().put(ORGID, String.valueOf(orgId));
            this.getPageCache().put(ORG_SCOPE, orgScope);
            this.getPageCache().put(IS_CYCLETABLE, String.valueOf(isCycletable));
            this.getPageCache().put(IS_CTSTATUS, String.valueOf(isCTStatus));
            // An absent dimension id is stored as 0L, e.g. {Scenario: 7, Year: 0, Period: 0} when
            // only the scenario is passed; initTree then checks each one.
            dimF7KeyMap.stream().forEach(e -> dimF7IdMap.put(e, Objects.nonNull(params.get(e)) ? Long.parseLong(String.valueOf(params.get(e))) : 0L));
            // Stored serialized because the page cache holds strings; getDimF7IdMap reverses this.
            this.getPageCache().put(DIMF7ID, toByteSerialized(dimF7IdMap));
        }
        setOrglabel(orgName);
        initTree(null != modelId ? modelId : getModelId(), orgId);

        // The status combo is shown only for cyclable tasks. Its value is set between beginInit
        // and endInit so the change counts as initialisation and not as a user edit, and
        // updateView then pushes it to the client.
        getView().setVisible(isCycletable, CF_CTSTATUS);
        this.getModel().beginInit();
        this.setValue(CF_CTSTATUS, String.valueOf(isCTStatus));
        this.getModel().endInit();
        getView().updateView(CF_CTSTATUS);
    }

    private void setOrglabel(String orgName) {
        Label orgLable = this.getControl("orglabel");
        // The label text comes from a localised format with the organisation name in place of %s.
        orgLable.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113", "fi-bcm-formplugin"), orgName));
    }

    private void initTree(Long modelId, Long orgId) {
        TreeView tree = (TreeView) this.getControl(TREEVIEW);
        // Clearing first means each early return leaves an empty tree after the clean message.
        tree.deleteAllNodes();
        // 判断单据过滤字段是否有空
        Map<String, Long> dimF7IdMap = getDimF7IdMap();
        // Finds the first of scenario, year and period without a valid member id; any such gap
        // stops the build.
        String nullDim = dimF7KeyMap.stream().filter(e -> !LongUtil.isvalidLong(dimF7IdMap.get(e))).findFirst().orElseGet(() -> null);
        if (StringUtils.isNotEmpty(nullDim)) {
            // 异常：发送消息给处理任务页面，展示默认异常资料
            sendMsgByClean();
            return;
        }

        // Task records matching the chosen scenario, year and period ids.
        Set<Long> taskrecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimF7IdMap);

        // 按组织范围获取组织
        String orgScope = this.getPageCache().get(ORG_SCOPE) == null ? "me" : this.getPageCache().get(ORG_SCOPE);
        Set<Long> orgIds = getAllOrgIds(modelId, orgId, orgScope);

        List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, orgIds, taskrecordIds);
        if (CollectionUtils.isEmpty(usertaskList)) {
            // 异常：发送消息给处理任务页面，展示默认异常资料
            sendMsgByClean();
            return;
        }

        Set<Long> userTaskIds = usertaskList.stream().map(DynaEntityObject::getId).collect(Collectors.toSet());
        Map<Long, UserTaskModel> userTaskModelMap = usertaskList.stream().collect(Collectors.toMap(DynaEntityObject::getId, t -> t));
        // Narrows the record ids to those the loaded user tasks actually reference, for the record
        // lookup and the cyclable map.
        taskrecordIds = usertaskList.stream().map(UserTaskModel::getTaskrecord).collect(Collectors.toSet());
        Map<Long, TaskRecordModel> taskRecordMap = UserTaskHelper.loadTaskRecordMap(taskrecordIds);
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(userTaskIds, null, true);
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            // 异常：发送消息给处理任务页面，展示默认异常资料
            sendMsgByClean();
            return;
        }

        String oldSelectNodeId = this.getPageCache().get(KEY_FOCUS_USERTASKINFO_ID);
        TreeNode selectNode = null;
        boolean isCycletable = isCycletable();
        // Keyed by (task record id, activity); the value is compared with the page's cyclable flag
        // below.
        MultiKeyMap isCycletableMap = TaskRecordServiceHelper.getActCyclableByRecord(taskrecordIds);
        String showType = (String) getValue(SHOWTYPE);

        // org-TaskInfo
        Map<Long, List<UserTaskInfoModel>> orgToTaskInfoMap = new HashMap<>();
        // Groups entries under the organisation member of their owning user task; each entry's
        // usertask is looked up among the tasks loaded above.
        for (UserTaskInfoModel userTaskInfoModel : usertaskinfoList) {
            long userTaskId = userTaskInfoModel.getUsertask();
            long memberId = userTaskModelMap.get(userTaskId).getMember();
            List<UserTaskInfoModel> taskInfoList = orgToTaskInfoMap.computeIfAbsent(memberId, k -> new ArrayList<>(10));
            taskInfoList.add(userTaskInfoModel);
        }
        // 组织层级排序
        Set<Long> orgIdNotSort = orgToTaskInfoMap.keySet();
        // Orders organisations by level and then dseq from bcm_entitymembertree; an id not found
        // in that table gives no tree node.
        List<Long> orgIdSort = QueryServiceHelper.query("bcm_entitymembertree", "id,level,dseq", new QFilter("id", "in", orgIdNotSort).toArray(), "level, dseq")
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());

        List<Map<String, String>> treeList = new ArrayList<>(10);
        // Each organisation row goes under the synthetic root "0", followed by its entries with
        // the organisation id as parentid.
        for (Long memberId : orgIdSort) {
            List<UserTaskInfoModel> userTaskInfos = orgToTaskInfoMap.get(memberId);
            Map<String, String> orgInfoMap = new HashMap<>(8);
            orgInfoMap.put("id", String.valueOf(memberId));
            orgInfoMap.put("name", showOrgNodeName(modelId, memberId, showType));
            orgInfoMap.put("parentid", "0");
            orgInfoMap.put("type", "orginfo");
            treeList.add(orgInfoMap);
            for (UserTaskInfoModel userTaskInfo : userTaskInfos) {
                Map<String, String> userTaskInfoNode = new HashMap<>(8);
                Long taskRecordId =  userTaskInfo.getUserTaskModel().getTaskrecord();
                // An entry whose (record, activity) pair has a cyclable flag unlike the page's
                // flag is skipped; e.g. page flag false and pair flag true drops it, and pairs
                // with no flag are always kept. The organisation row is added even if all of its
                // entries are skipped.
                if (Objects.nonNull(isCycletableMap.get(taskRecordId, userTaskInfo.getActivity()))) {
                    if (!Objects.equals(isCycletable, isCycletableMap.get(taskRecordId, userTaskInfo.getActivity()))) {
                        continue;
                    }
                }
                String userTaskInfoId = String.valueOf(userTaskInfo.getId());
                userTaskInfoNode.put("id", userTaskInfoId);
                userTaskInfoNode.put("name", getUsertaskinfoNodeName(userTaskInfo, taskRecordMap.get(taskRecordId), showType));
                userTaskInfoNode.put("parentid", String.valueOf(memberId));
                userTaskInfoNode.put("type", "usertaskinfo");
                treeList.add(userTaskInfoNode);
                // The entry focused before the rebuild is chosen again if it is still in the tree.
                if (Objects.equals(userTaskInfoId, oldSelectNodeId)) {
                    selectNode = new TreeNode(String.valueOf(memberId), userTaskInfoId, "");
                }
            }
        }

        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        treeRoot.setText("root");
        treeRoot.setParentid("");
        // Attaches the flat rows to the root by matching parentid, starting at id "0".
        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        tree.addNode(treeRoot);

        // Fallback is the first entry of the first organisation; if that organisation has no
        // entries, nothing is focused and the report page is cleared.
        if (null == selectNode && CollectionUtils.isNotEmpty(treeRoot.getChildren())) {
            String parentId = treeRoot.getChildren().get(0).getId();
            List<TreeNode> children = treeRoot.getChildren().get(0).getChildren();
            if (children != null && !children.isEmpty()) {
                selectNode = new TreeNode(parentId, children.get(0).getId(), "");
            }
        }

        if (null != selectNode) {
            tree.focusNode(selectNode);
            // Sends the node as the tree state reports it after focusing, the same shape
            // treeNodeClick passes.
            sendMsgByClickTreeNode(tree.getTreeState().getFocusNode());
        } else {
            sendMsgByClean();
        }
    }

    /**
     * Returns member ids joined by "_" and member names joined by spaces. Slots follow
     * getFilterdimIndex: scenario, year, then any other dimension. E.g. scenario 11 "Actual", year
     * 22 "FY", period 33 "P1" give ("11_22_33", "Actual FY P1"). A member not found leaves its
     * slot null.
     */
    public Pair<String, String> getUsertaskNodeKey(TaskRecordModel taskRecordModel) {
        List<TaskRecordModelFilterMemEntry> list = taskRecordModel.getTaskRecordModelFilterMemEntry();
        String[] members = new String[list.size()];
        String[] ids = new String[list.size()];
        for (TaskRecordModelFilterMemEntry member : list) {
            String dimNumber = member.getDimensionNumber();
            String membermodel = member.getDimensionMembermodel();
            Long memberId = member.getMemberId();
            IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), membermodel, memberId);
            if (null != memberNode) {
                int index = getFilterdimIndex(dimNumber);
                members[index] = memberNode.getName();
                ids[index] = String.valueOf(memberId);
            }
        }
        return Pair.onePair(String.join(ID_SEP, ids), String.join(" ", members));
    }

    /**
     * Label is "[status] " plus the task text chosen by showType plus the activity name. With
     * showType "3", number T01, name Close and activity Review it gives "[status name] T01 Close
     * Review"; an empty status gives "[] ".
     */
    private String getUsertaskinfoNodeName(UserTaskInfoModel usertaskinfo, TaskRecordModel recordModel, String showType) {
        String status = usertaskinfo.getStatus();
        String statusName = StringUtils.isNotEmpty(status) ? TaskStatusEnum.getEnumByCode(status).getName() : "";

        String taskNumber = recordModel.getTaskTemplateModel().getNumber();
        String taskName = recordModel.getTaskTemplateModel().getName();

        StringBuilder taskInfo = new StringBuilder();
        // 任务编码名称展示
        switch (showType) {
            // "1" adds the name, "2" the number and "3" both; "4" and other values add no task
            // text.
            case "1":
                taskInfo.append(taskName).append(" ");
                break;
            case "2":
                taskInfo.append(taskNumber).append(" ");
                break;
            case "3":
                taskInfo.append(taskNumber).append(" ").append(taskName).append(" ");
                break;
            case "4":
            default:
                break;
        }

        // 任务节点名称
        return String.format("[%s] %s%s", statusName, taskInfo, usertaskinfo.getActivityModel().getActNameString());
    }

    /**
     * Unlike the task label, "4" still shows number and name here; unknown types give an empty
     * string. Each part ends with a space.
     */
    private String showOrgNodeName(long modelId, long orgId, String showType) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // 组织
        StringBuilder orgInfo = new StringBuilder();
        // 组织编码名称展示
        switch (showType) {
            case "1":
                orgInfo.append(orgNode.getName()).append(" ");
                break;
            case "2":
                orgInfo.append(orgNode.getNumber()).append(" ");
                break;
            case "3":
            case "4":
                orgInfo.append(orgNode.getNumber()).append(" ").append(orgNode.getName()).append(" ");
                break;
            default:
                break;
        }
        return orgInfo.toString();
    }

    /**
     * Always starts with the organisation itself. For a non-leaf organisation, "alllevel" adds all
     * descendants and "directlevel" adds direct children. "allleaf" replaces the set with leaf
     * descendants that have positive ids, which leaves the organisation out. Any other scope, "me"
     * or a leaf keeps only the organisation. Each result passes through change2BaseMember.
     */
    private Set<Long> getAllOrgIds(Long modelId, Long orgId, String orgScope) {
        Set<Long> orgIds = new HashSet<>();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        orgIds.add(orgId);
        if (!orgNode.isLeaf() && !"me".equals(orgScope)) {
            if ("alllevel".equals(orgScope)) {
                orgIds.addAll(orgNode.getAllChildrenIds());
            } else if ("directlevel".equals(orgScope)) {
                orgIds.addAll(orgNode.getChildrenIds());
            } else if ("allleaf".equals(orgScope)) {
                orgIds = new HashSet<>(16);
                // 2：仅取叶子成员
                List<IDNumberTreeNode> allLeafChildren = orgNode.getAllChildren(2);
                for (IDNumberTreeNode node : allLeafChildren) {
                    if (node.getId() > 0) {
                        orgIds.add(node.getId());
                    }
                }
                orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
                return orgIds;
            }
        }
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    /**
     * Scenario maps to 0, Year to 1, and any other dimension number to 2.
     */
    private int getFilterdimIndex(String dimnumber) {
        if (Objects.equals(SysDimensionEnum.Scenario.getNumber(), dimnumber)) {
            return 0;
        } else {
            if (Objects.equals(SysDimensionEnum.Year.getNumber(), dimnumber)) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Id "0" is the empty selection: it is cached as the focus and sent with no templates and the
     * NULL relevant operation.
     */
    private void sendMsgByClean() {
        Map<String, Object> selectNode = new HashMap<>(1);
        selectNode.put("id", "0");
        sendMsgByClickTreeNode(selectNode);
    }

    /**
     * For a valid entry id this loads the entry, takes its activity's relevant operation code and
     * looks up its template ids; for anything else both stay at their empty defaults.
     */
    private void sendMsgByClickTreeNode(Map<String, Object> selectNode) {
        String usertaskinfoId = (String) selectNode.get("id");
        this.getPageCache().put(KEY_FOCUS_USERTASKINFO_ID, usertaskinfoId);
        Long orgId = getUserTaskOrgId();
        String relevantop = TaskRelaOperEnum.NULL.getCode();
        List<Long> templateIds;
        if (LongUtil.isvalidLong(usertaskinfoId)) {
            UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(Long.valueOf(usertaskinfoId));
            relevantop = userTaskInfoModel.getActivityModel().getRelevantop().getCode();
            // 获取当前组织的任务模板
            Map<Long, List<Long>> org2Template = TaskRecordServiceHelper.getTaskRecordTemplateIds(getModelId(), Sets.newHashSet(orgId), userTaskInfoModel.getUserTaskModel().getTaskrecord(), userTaskInfoModel.getActivity(), false);
            templateIds = org2Template.containsKey(orgId) ? org2Template.get(orgId) : Collections.emptyList();
        } else {
            templateIds = Collections.emptyList();
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("usertaskinfoId", Long.valueOf(usertaskinfoId));
        params.put("usertask_templateids", templateIds);
        // The refresh flag is always "false" in this message.
        params.put("SUB_PAGEID_USERTASK_REFRESH_FLAG", Boolean.FALSE.toString());
        params.put("usertask_relevantop", relevantop);
        sendMsg("bcm_usertasktree_clicktask", params);
    }

    private void sendMsgByCTStatus() {
        // The combo stores the flag as the string "true" or "false", as written by refreshPage.
        String isCTStatus = (String) getValue(CF_CTSTATUS);
        sendMsg("bcm_usertasktree_ctstatus", isCTStatus);
    }

    private void sendMsg(String operation, Object param) {
        // The message goes from this tree page to "bcm_report_list".
        CommandParam backCom = new CommandParam("bcm_usertasktree",
                "bcm_report_list", operation, param);
        sendMsg(getView(), backCom);
    }

    /**
     * Rebuilds a TreeNode from the focus map's id, text and parentid; does nothing when there was
     * no focus.
     */
    private void focusTreeNode(TreeView tree, Map<String, Object> selectNode) {
        if (null == selectNode) {
            return;
        }
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        tree.focusNode(node);
    }

    private boolean isCycletable() {
        String seria = this.getPageCache().get(IS_CYCLETABLE);
        // Defaults to false when nothing is cached.
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : false;
    }

    private boolean isCTStatus() {
        String seria = this.getPageCache().get(IS_CTSTATUS);
        // Defaults to true when nothing is cached, matching the default in refreshPage.
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : true;
    }

    private Map<String, Long> getDimF7IdMap() {
        String seria = this.getPageCache().get(DIMF7ID);
        // Yields an empty map when no dimension ids were cached.
        return StringUtils.isNotEmpty(seria) ? (Map<String, Long>) deSerializedBytes(seria) : Collections.emptyMap();
    }
}
