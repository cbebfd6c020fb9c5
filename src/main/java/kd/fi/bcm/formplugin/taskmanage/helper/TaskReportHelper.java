/*
 * Couples the report list page with a user task tree shown in a side container. It decides whether
 * the tree's tab shows, and opens or refreshes the tree sub-page. When the tree sends a click
 * command, it stores that task's template ids, task info id and related operation in the page
 * cache. Those cached values then filter the templates the list shows and drive
 * checkCommitByUserTask, whose success flag goes into ThreadCache for commitByUserTask to read
 * later in the same thread. It also builds template trees grouped by catalog and queries
 * templates, cycle tables and the links between them for a model.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Only static members; all mutable state lives in the page cache or ThreadCache that the methods
 * reach.
 */
public class TaskReportHelper {

    /**
     * Page cache key for the task info id, stored as a decimal string and read back by
     * getUsertaskinfoId.
     */
    public static final String UsertaskinfoId = "usertaskinfoId";

    /**
     * Page cache key for the JSON array of template ids of the clicked task.
     */
    public static final String UsertaskTemplateIds = "usertask_templateids";

    /**
     * Key of the refresh flag, a "true"/"false" string kept in both ThreadCache and the page
     * cache; "false" in either one stops openUserTaskTreePage from reloading the tree.
     */
    public static final String RrefreshPageKey = "SUB_PAGEID_USERTASK_REFRESH_FLAG";

    /**
     * Command operation sent when a task is clicked in the tree; handled by
     * setTemplateIdByUserTask.
     */
    public static final String ClickTaskOperate = "bcm_usertasktree_clicktask";

    /**
     * Command operation carrying the CT status flag; handled by updateShowCTTypeByUserTask.
     */
    public static final String CTStatusOperate = "bcm_usertasktree_ctstatus";

    /**
     * Page cache key for the task's related operation code, compared with the ReportSubmit code.
     */
    public static final String UsertaskRelevantop = "usertask_relevantop";

    /**
     * ThreadCache key where checkCommitByUserTask stores whether the task check passed;
     * isCommitByUserTask reads it.
     */
    public static final String UserTaskCheckCommit = "usertask_checkcommit";
    public static final String ToTemplateByCycle = "toTemplateByCycle";


    /**
     * True only when the form was opened under app id "cm".
     */
    private static boolean isBCM(IFormView formView) {
        return Objects.equals("cm", formView.getFormShowParameter().getAppId());
    }

    /**
     * The tab shows only when the global IS_SHOW_REPORTTASK switch is on and the form is
     * bcm_report_list.
     */
    public static boolean showUsertaskTabpage(IFormView formView, boolean isCycleTablesView) {
        String formId = formView.getFormShowParameter().getFormId();
        boolean show = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SHOW_REPORTTASK.getNumber());
        show = show && Objects.equals("bcm_report_list", formId);
        return show;
    }

    public static void showUsertaskTabpage(IFormView formView, boolean isCycleTablesView, String tabpageKey) {
        boolean show = showUsertaskTabpage(formView, isCycleTablesView);
        formView.setVisible(show, tabpageKey);
    }

    /**
     * When the app is cm, the page was opened from task management (isFromTaskManage is cached),
     * and the last cached selection differs from selectnode, this looks up that org's number and
     * searches the tree text for it. The first hit replaces the cached selection and is returned.
     * In every other case, including no hit, selectnode comes back unchanged.
     */
    public static TreeNode getOrgFocusNode(IFormView formView, Long modelId, TreeNode rootTreeNode, TreeNode selectnode,
                                           String selectorgKey) {

        String seria = formView.getPageCache().get(selectorgKey);
        // The cache holds a serialized id list; an absent or empty entry yields an empty list and
        // so a null selection.
        List<String> selects = StringUtils.isNotEmpty(seria) ? (List) ObjectSerialUtil.deSerializedBytes(seria)
            : Collections.emptyList();
        // Only the last element of the list is used.
        String selectorg = CollectionUtils.isNotEmpty(selects) ? selects.get(selects.size() - 1) : null;
        if (isBCM(formView) && !StringUtils.isEmpty(selectorg) && !Objects.equals(selectorg, selectnode.getId())
            && formView.getPageCache().get("isFromTaskManage") != null) {

            // Cached ids are parsed as Long; a non-numeric id throws NumberFormatException.
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(selectorg));
            List<TreeNode> hitNode = new ArrayList(4);
            // Collects nodes whose text matches the member number; only the first hit is used.
            rootTreeNode.getTreeNodeListByText(hitNode, node.getNumber(), 999);
            if (CollectionUtils.isEmpty(hitNode)) {
                return selectnode;
            } else {
                List<String> newSelects = new ArrayList(1);
                newSelects.add(hitNode.get(0).getId());
                // The cached selection list is overwritten with the matched node id alone.
                formView.getPageCache().put(selectorgKey, ObjectSerialUtil.toByteSerialized(newSelects));
                return hitNode.get(0);
            }
        } else {
            return selectnode;
        }
    }

    /**
     * Opens the user task tree in the target container, or sends the open tree a refresh command.
     * Nothing happens unless the plugin is a MainPage, the tab is shown, and the refresh flag is
     * not "false" in either ThreadCache or the page cache. An absent flag counts as refresh.
     */
    public static void openUserTaskTreePage(AbstractFormPlugin plugin, String targetKey, Long modelId, String orgName,
                                            Long orgId, boolean isCycletable, Map<String, Long> f7IdMap, boolean isCTStatus, String orgScope) {
        if (plugin instanceof MainPage && showUsertaskTabpage(plugin.getView(), isCycletable)) {
            //若刷新标志未关闭，则加载右侧任务树
            if (!Objects.equals(Boolean.FALSE.toString(), ThreadCache.get(RrefreshPageKey)) && !Objects
                .equals(Boolean.FALSE.toString(), plugin.getPageCache().get(RrefreshPageKey))) {
                //加载前关闭刷新标志
                orgId = change2BaseOrg(modelId, orgId);
                // orgId is first mapped to its base org. The flag is then set to "false", so later
                // calls skip reloading until refreshUserTaskTree marks it "true" again.
                refreshUserTaskTree(plugin.getPageCache(), Boolean.FALSE.toString());
                Map<String, Object> params = new HashMap(8);
                params.put("KEY_MODEL_ID", modelId);
                params.put("orgName", orgName);
                params.put("orgId", orgId);
                params.put("orgScope", orgScope);
                params.put("isCycletable", isCycletable);
                params.put("isCTStatus", isCTStatus);
                // Without f7IdMap, the scenario, year and period keys are left out of the params.
                if (null != f7IdMap) {
                    params.put(SysDimensionEnum.Scenario.getNumber(), f7IdMap.get("scenariof7id"));
                    params.put(SysDimensionEnum.Year.getNumber(), f7IdMap.get("yearf7id"));
                    params.put(SysDimensionEnum.Period.getNumber(), f7IdMap.get("periodf7id"));
                }
                String pageIdCacheKey = "SUB_PAGEID_USERTASK";
                String formId = "bcm_usertasktree";
                String oldPageId = plugin.getPageCache().get(pageIdCacheKey);
                // Reuse needs a cached page id, a live view for it, and a page cache that has not
                // expired. Otherwise a new page id is made and stored under SUB_PAGEID_USERTASK.
                if (StringUtils.isNotEmpty(oldPageId) && plugin.getView().getView(oldPageId) != null
                    && !isPageCacheExpire(plugin.getView().getView(oldPageId))) {
                    CommandParam com = new CommandParam("bcm_report_list", formId, "refresh", params);
                    ((MainPage) plugin).sendMsg(plugin.getView(), com);
                    // Returns early so a second tree page is not opened.
                    return;
                }
                String pageId = ((MainPage) plugin).getPageIdAndCache(plugin.getPageCache(), formId);
                plugin.getPageCache().put(pageIdCacheKey, pageId);
                FormShowParameter formParameter = new FormShowParameter();
                formParameter.setFormId(formId);
                formParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formParameter.getOpenStyle().setTargetKey(targetKey);//container type
                formParameter.setPageId(pageId);
                formParameter.setCustomParams(params);
                plugin.getView().showForm(formParameter);
            }
        }
    }

    /**
     * Probes the view by reading combofield_ct from its model; a KDException with code
     * bos.pageCacheInvalid means expired. Any other KDException is caught and reported as not
     * expired.
     */
    private static boolean isPageCacheExpire(IFormView formView) {
        boolean isExpire = false;
        try {
            formView.getModel().getValue("combofield_ct");

        } catch (KDException e) {
            if (Objects.equals("bos.pageCacheInvalid", e.getErrorCode().getCode())) {
                isExpire = true;
            }
        }
        return isExpire;
    }

    /**
     * Maps a copied org to the org it was copied from when the member has a valid copyfrom id;
     * otherwise orgId is returned as given. Expects the member to be found for the model.
     */
    public static Long change2BaseOrg(Long modelId, Long orgId) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (LongUtil.isvalidLong(orgNode.getCopyfromId())) {
            orgId = orgNode.getCopyfromId();
        }
        return orgId;
    }

    /**
     * 非任务树页签时，标记任务树需要刷新
     *
     * @param isTabUsertask
     * @param pageCache
     */
    public static void refreshUserTaskTree(boolean isTabUsertask, IPageCache pageCache) {
        if (!isTabUsertask) {
            refreshUserTaskTree(pageCache, Boolean.TRUE.toString());
        }
    }

    /**
     * Writes the flag only to the page cache; the ThreadCache copy is set by
     * setTemplateIdByUserTask.
     */
    private static void refreshUserTaskTree(IPageCache pageCache, String refresh) {
        pageCache.put(RrefreshPageKey, refresh);
    }

    /**
     * Handles the tree's click command. The first param must be a map holding the template ids,
     * task info id, related op and refresh flag. Template ids are stored as JSON and the info id
     * as a string. The refresh flag goes to ThreadCache, so openUserTaskTreePage sees it if it is
     * called in this thread. The action then runs with null.
     */
    @SuppressWarnings("unchecked")
    public static void setTemplateIdByUserTask(IFormView formView, CommandParam com, Consumer<Object> action) {
        if (Objects.equals(com.getOperation(), ClickTaskOperate) && null != action) {
            IPageCache pageCache = formView.getPageCache();
            Map<String, Object> params = (Map) com.getParam().get(0);
            pageCache.put(UsertaskTemplateIds, JacksonUtils.toJson(params.get(UsertaskTemplateIds)));
            // The info id must be a Long object in the map; any other numeric type fails the cast.
            pageCache.put(UsertaskinfoId, String.valueOf((Long) params.get(UsertaskinfoId)));
            pageCache.put(UsertaskRelevantop, (String) params.get(UsertaskRelevantop));
            ThreadCache.put(RrefreshPageKey, params.get(RrefreshPageKey));
            action.accept(null);
        }
    }

    /**
     * Returns 0 when no id is cached.
     */
    public static Long getUsertaskinfoId(IPageCache pageCache) {
        String seria = pageCache.get(UsertaskinfoId);
        return StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;

    }

    /**
     * True when the cached related op equals the ReportSubmit code.
     */
    public static boolean reportSubmitByUsertask(IPageCache pageCache) {
        return Objects.equals(TaskRelaOperEnum.ReportSubmit.getCode(), pageCache.get(UsertaskRelevantop));
    }

    /**
     * Handles the CT status command. The first param is a "true"/"false" string, and an empty or
     * missing value counts as true. The action receives the resulting boolean.
     */
    @SuppressWarnings("unchecked")
    public static void updateShowCTTypeByUserTask(IFormView formView, CommandParam com,
                                                  Consumer<Boolean> action) {
        if (Objects.equals(com.getOperation(), CTStatusOperate) && null != action) {
            String isCTStatus = (String) com.getParam().get(0);
            isCTStatus = StringUtils.isNotEmpty(isCTStatus) ? isCTStatus : Boolean.TRUE.toString();
            action.accept(Objects.equals(Boolean.TRUE.toString(), isCTStatus));
        }
    }

    /**
     * Parses the cached JSON id list; an absent or empty entry, or the literal text null, gives an
     * empty list.
     */
    public static List<Long> getTemplateByUserTask(IPageCache pageCache) {
        String seria = pageCache.get(UsertaskTemplateIds);
        if (StringUtils.isNotEmpty(seria) && !"null".equals(seria)) {
            return JacksonUtils.fromJson(seria, List.class);
        }
        return Collections.emptyList();
    }

    /**
     * Acts only on the task tab. It removes from selectTemplateIdSet every id that is not among
     * the task's templates. When templateByUserTask is non-null it is used instead of the cache.
     * An empty task list empties the set.
     */
    public static void filterTemplateByUserTask(IPageCache pageCache, Set<Long> selectTemplateIdSet,
                                                boolean isTabUsertask, Set<Long> templateByUserTask) {
        //通过任务树过滤一下数据
        if (isTabUsertask) {
            List<Long> tplIdsByUsertask = null == templateByUserTask ? getTemplateByUserTask(
                pageCache) : templateByUserTask.stream().collect(Collectors.toList());
            selectTemplateIdSet.removeIf(e -> !tplIdsByUsertask.contains(e));
        }
    }

    /**
     * 标记刷新后立即打开或刷新任务树
     *
     * @param plugin
     * @param targetKey
     * @param modelId
     * @param orgName
     * @param orgId
     * @param isCycletable
     * @param f7IdMap
     * @param isCTStatus
     * @param orgScope
     */
    public static void refreshUserTaskByImmediate(AbstractFormPlugin plugin, String targetKey, Long modelId,
                                                  String orgName, Long orgId, boolean isCycletable, Map<String, Long> f7IdMap, boolean isCTStatus,
                                                  String orgScope) {
        // Sets the page cache flag to "true" before opening, and the open call sets it back to
        // "false"; a "false" flag in ThreadCache still blocks the open.
        refreshUserTaskTree(false, plugin.getPageCache());
        openUserTaskTreePage(plugin, targetKey, modelId, orgName, orgId, isCycletable, f7IdMap, isCTStatus, orgScope);
    }

    /**
     * 按模板目录构建模板的树形结构便于树展示
     *
     * @param templatecatalogList
     * @param templateList
     * @param templateNodeList
     * @param rootid
     * @param root
     * @param disable             是否禁用当前树
     * @return
     */
    public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,
                                           DynamicObjectCollection templateList, List<TreeNode> templateNodeList, String rootid,
                                           TreeNode root, boolean disable) {
        // Recursive. Each call attaches templateNodeList (the templates of catalog rootid) to
        // root. It then finds every catalog whose parentid equals rootid, collects that catalog's
        // templates, builds a catalog node and recurses with it as root.
        if (templateNodeList.size() != 0) {
            root.setChildren(templateNodeList);
        }
        // An empty catalog list returns a fresh empty node rather than root, even after templates
        // were attached above.
        if (templatecatalogList.size() == 0) {
            return new TreeNode();
        }
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();//获取目录集合的迭代器
        String fieldId = "";
        String fieldName = "";
        String parentid = "";
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            fieldId = map.get("id");
            fieldName = map.get("name");
            parentid = map.get("parentid");
            // Each level scans the whole catalog list; parentid must be present in every map.
            if (parentid.equals(rootid)) {
                if (templateList != null && templateList.size() > 0) {
                    templateNodeList = new ArrayList();
                    Iterator<DynamicObject> templateIter = templateList.iterator();//遍历当前目录下的模板列表
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        // Templates are matched by the string form of their templatecatalog value,
                        // so each template row needs that field set.
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();//本目录下的模板生成树节点
                            templateNode.setLeaf(true);
                            templateNode.setDisabled(disable);
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // Version text appears only when the row type has a versionnumber
                            // property, and is formatted to one decimal; for example, 2 becomes
                            // V2.0.
                            String versionnumber =
                                templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? ""
                                    : String.format("V%.1f",
                                    templateObject.getBigDecimal("versionnumber").floatValue());
                            // Text is the number, name and version, separated by three spaces.
                            templateNode.setText(templateObject.get("number").toString() + "   "
                                + templateObject.get("name").toString() + "   " + versionnumber);
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                entry = getTemplateTree(templatecatalogList, templateList, templateNodeList, fieldId, entry,
                    disable);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                // A catalog node is added only when its children list is non-null, so a catalog
                // with no templates and no sub-catalogs is dropped.
                if (entry.getChildren() != null) {
                    children.add(entry);
                }
                entry.setIsOpened(true);
            }
        }
        return root;
    }

    /**
     * Queries the model's template-to-cycle-table links. A non-empty cycletableIds restricts the
     * query; null or empty means all links of the model.
     */
    public static DynamicObjectCollection getTempDisCycletable(Long modelId, List<Long> cycletableIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (CollectionUtils.isNotEmpty(cycletableIds)) {
            filter.and("cycletable", "in", cycletableIds);
        }
        String selectFields = "id, model, template, cycletable, template.number";
        return QueryServiceHelper.query("bcm_tempdiscycletable", selectFields,
            new QFilter[] {filter});
    }

    /**
     * Runs the same query and returns one template number per link row, keeping duplicates.
     */
    public static List<String> getTemplateNumbersByCycletable(Long modelId, List<Long> cycletableIds) {
        DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
        return list.stream().map(e -> e.getString("template.number")).collect(Collectors.toList());
    }

    /**
     * Returns one template id per link row, keeping duplicates.
     */
    public static List<Long> getTemplateIdsByCycletable(Long modelId, List<Long> cycletableIds) {
        DynamicObjectCollection list = getTempDisCycletable(modelId, cycletableIds);
        return list.stream().map(e -> e.getLong("template")).collect(Collectors.toList());
    }

    /**
     * Maps template id to cycle table id across the whole model. A template linked to two cycle
     * tables makes Collectors.toMap throw IllegalStateException.
     */
    public static Map<Long, Long> getTempDisCycletable(Long modelId) {
        DynamicObjectCollection disObjs = getTempDisCycletable(modelId, null);
        return disObjs.stream()
            .collect(Collectors.toMap(e -> e.getLong("template"), e -> e.getLong("cycletable")));
    }

    public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot) {
        return getCycleTableList(modelId, ids, isContainRoot, null);
    }

    /**
     * Queries the model's cycle tables, ordered by sequence. A non-empty ids list narrows the
     * query. When isContainRoot is false, rows whose parent id is 0 are dropped.
     */
    public static DynamicObjectCollection getCycleTableList(Long modelId, List<Long> ids, boolean isContainRoot,
                                                            List<Long> scenarioIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (CollectionUtils.isNotEmpty(ids)) {
            filter.and("id", "in", ids);
        }
        if (!isContainRoot) {
            // 父节点为0的根节点不需要
            filter.and("parent.id", "!=", 0);
        }
        // 0 is appended to the caller's own scenarioIds list, so tables with scenario 0 are
        // included, and the list grows on each call that reuses it.
        if (CollectionUtils.isNotEmpty(scenarioIds)) {
            // 同时包含情景为0的周期表
            scenarioIds.add(0L);
            filter.and("scenario", "in", scenarioIds);
        }
        QFilter[] filters = new QFilter[] {filter};
        String selectFields = "id,name,number,scenario,parent,number as longnumber,belongtask";
        String orderBys = "sequence";
        return QueryServiceHelper.query("bcm_cycletable", selectFields, filters, orderBys);
    }

    /**
     * Copies the ids into a mutable HashSet; a null result becomes an immutable empty set.
     */
    public static Set<Long> getAllCycleTables(Long modelid) {
        Collection<Long> allCycleIds = CycleTablesServiceHelper.getAllCycleTables(modelid);
        return null != allCycleIds ? Sets.newHashSet(allCycleIds) : Collections.emptySet();

    }

    /**
     * Returns the model's catalogs that pass the catalog type filter, sorted by longnumber.
     */
    public static DynamicObjectCollection getTemplatecatalogList(Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter[] filters = new QFilter[] {filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter()};
        String selectFields = "id,parent,name,longnumber,number";
        String orderBys = "longnumber";

        DynamicObjectCollection templatecatalogList =
            QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
        return templatecatalogList;
    }

    /**
     * For each row of result whose id has a linked cycle table, templatecatalog is overwritten
     * with that cycle table id. Rows without a valid link keep their catalog.
     */
    public static void replaceByCycletable(Long modelId, DynamicObjectCollection result) {
        Map<Long, Long> cycletableMap = getTempDisCycletable(modelId);
        result.forEach(c -> {
            Long cycletableId = cycletableMap.get(c.getLong("id"));
            if (LongUtil.isvalidLong(cycletableId)) {
                c.set("templatecatalog", cycletableId);
            }
        });
    }

    public static DynamicObjectCollection queryTemplate(Collection<Long> ids) {
        return queryTemplate(new QFilter("id", "in", ids));
    }

    /**
     * Sorts by sequence, then number, then version; group is selected because
     * checkCommitByUserTask compares templates by group.
     */
    public static DynamicObjectCollection queryTemplate(QFilter filter) {

        String selectFields = "id,name,templatecatalog,number,group,templatecatalog.name";
        return QueryServiceHelper.query("bcm_templateentity", selectFields, filter.toArray(),
            "sequence,number asc,versionnumber asc");

    }

    /**
     * 每个模板对应同一组织范围
     *
     * @param selectTemplateIdSet
     * @param orgRangeBsaeMembers
     * @return
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMap(Set<Long> selectTemplateIdSet,
                                                          Set<Long> orgRangeBsaeMembers) {
        // Every template maps to the same set instance, so a change to one entry's set shows in
        // all of them.
        if (CollectionUtils.isEmpty(selectTemplateIdSet) || CollectionUtils.isEmpty(orgRangeBsaeMembers)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> map = new HashMap<>(selectTemplateIdSet.size());
        selectTemplateIdSet.forEach(e -> {
            map.put(e, orgRangeBsaeMembers);
        });
        return map;
    }

    /**
     * 每个组织对应同一组周期表
     *
     * @param cycleIds
     * @param orgIds
     * @return
     */
    public static Map<Long, Set<Long>> getCycleTablesDisByOrg(Set<Long> cycleIds, Set<Long> orgIds) {
        // Every org maps to the same cycle id set instance.
        if (CollectionUtils.isEmpty(cycleIds) || CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> map = new HashMap<>(orgIds.size());
        orgIds.forEach(e -> {
            map.put(e, cycleIds);
        });
        return map;
    }

    /**
     * Runs when a report submit starts from the task tab. It checks whether all the task's
     * templates are now handled and, if so, asks the task activity whether it may finish. It
     * returns null to skip when outside the task tab, when the related op is not ReportSubmit, or
     * in cycle table view without CT status. It also skips when any pair failed, when nothing
     * succeeded, or when the coverage rules below fail.
     */
    public static String checkCommitByUserTask(boolean isTabUsertask, boolean isCycleTablesView, boolean isShowCTStatus,
                                               IPageCache pageCache, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult, Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, boolean isFinishOper) {
        if (((isCycleTablesView && !isShowCTStatus)) || !isTabUsertask || !reportSubmitByUsertask(pageCache)) {
            return null;
        }
        // A pair is in error when its p2 list is non-empty; p1 holds the successful ids.
        List<Pair<Object, Object>> errorCtList = orgCtCheckTemplateResult.entrySet().stream()
            .filter(e -> CollectionUtils.isNotEmpty(e.getValue().p2)).map(e -> e.getKey())
            .collect(Collectors.toList());

        //获取成功的Ids
        List<Object> successIds;
        // Report view: success ids are the distinct p1 ids of all pairs, later used as report ids
        // for queryReport.
        if (!isCycleTablesView) {
            successIds = orgCtCheckTemplateResult.entrySet().stream()
                .flatMap(e -> e.getValue().p1.stream()).distinct().collect(Collectors.toList());

        } else {
            // Cycle table view: a pair succeeds only with a non-empty p1 and an empty p2, and it
            // contributes its cycle table report id; every key must be present in orgCtReportMap.
            successIds = orgCtCheckTemplateResult.entrySet().stream()
                .filter(e -> CollectionUtils.isNotEmpty(e.getValue().p1) && CollectionUtils.isEmpty(e.getValue().p2))
                .map(e -> orgCtReportMap.get(e.getKey()).getLong("cycletablerpt.id")).collect(Collectors.toList());
            //已上报里面包含的上报失败的，即校验后置失败，但是已经上报的。
            List<Pair<Object, Object>> commitCtByError = errorCtList.stream()
                .filter(e -> Objects.equals(ReportStatusEnum.COMMIT.status(),
                    orgCtReportMap.get(e).getString("reportstatus")))
                .collect(Collectors.toList());
            // Failed pairs whose report is already in COMMIT status move from the error list to
            // the successes.
            errorCtList.removeAll(commitCtByError);
            successIds.addAll(commitCtByError.stream()
                .map(e -> orgCtReportMap.get(e).getLong("cycletablerpt.id")).collect(Collectors.toList()));
        }

        if (CollectionUtils.isNotEmpty(errorCtList) || CollectionUtils.isEmpty(successIds)) {
            return null;
        }
        // 检查数据的准确性，根据任务树获取全部模板，根据成功获取已有报表，根据已有报表获取上报过的模板。
        Set<Long> tplByUsertask = getTemplateByUserTask(pageCache).stream().collect(Collectors.toSet());
        Set<Long> allTemplates;//所有模板
        Set<Long> dealTemplate; //所有处理的
        Set<Long> commitedTemplate; //已提交的
        if (!isCycleTablesView) {
            // Report view compares template groups: the task's templates mapped to their groups,
            // against the groups of the processed reports. The committed set comes from the first
            // report only.
            allTemplates = queryTemplate(tplByUsertask).stream().map(e -> e.getLong("group"))
                .collect(Collectors.toSet());
            DynamicObjectCollection reports = ReportServiceHelper.queryReport(successIds);
            dealTemplate = reports.stream().map(e -> e.getLong("template.group")).collect(Collectors.toSet());
            commitedTemplate = ReportServiceHelper.getCommitTemplateByReport(reports.get(0));
        } else {
            // Cycle table view compares cycle table ids directly with the task's ids.
            allTemplates = tplByUsertask;
            DynamicObjectCollection reports = ReportServiceHelper.queryCycleTableReport(successIds);
            dealTemplate = reports.stream().map(e -> e.getLong("cycletable.id")).collect(Collectors.toSet());
            commitedTemplate = ReportServiceHelper.getCommitCycleTableByReport(reports.get(0), tplByUsertask);
        }
        /**
         * 所有模板：tplIds 中任务态不包括的，不用管
         * 已提交的模板：排除掉提交撤回上报 和上报打回
         * 提交模板 > 处理模板（提交+上报+上报打回）
         * 处理完毕 提交=所有，未处理：提交=所有&& 提交-处理!=所有 ，上报未确认：提交=所有&& 提交-上报!=所有 ，上报打回：提交=所有&& 提交-上报打回!=所有
         */

        if (isFinishOper) {
            // Finish passes only when committed plus processed covers every task template.
            // Example: all {A,B}, committed {A}, processed {B}, so the union {A,B} passes.
            commitedTemplate.addAll(dealTemplate);
            if (!commitedTemplate.containsAll(allTemplates)) {
                return null;
            }
        } else {
            // Otherwise, committed must cover everything, and committed minus processed must not
            // still cover everything, so at least one task template was processed. Example: all
            // {A,B} and committed {A,B}; processed {} fails, while processed {B} leaves {A} and
            // passes.
            Set<Long> commitedTemplate2 = new HashSet<>(commitedTemplate);
            commitedTemplate2.removeAll(dealTemplate);
            if (!commitedTemplate.containsAll(allTemplates) || commitedTemplate2.containsAll(allTemplates)) {
                return null;
            }
        }
        String message = null;
        // Messages use the first tip text of the activity check, or empty text if there is none.
        // Any other result code leaves message null.
        TaskOperateResult result = TaskOperateHelper.checkFinishByActivity(getUsertaskinfoId(pageCache), isFinishOper);
        String taskErrorMsg = CollectionUtils.isNotEmpty(result.getResult().getTipList())
            ? result.getResult().getTipList().get(0).getMessage() : "";
        if (TaskOperateMsgEnum.NEED_FINISH_BEFORE == result.getMsgEnum()) {
            message = String
                .format(ResManager.loadKDString("不满足上报条件，请检查：%s", "TaskReportHelper_1", "fi-bcm-formplugin", new Object[0]), taskErrorMsg);
        }

        if (TaskOperateMsgEnum.NO_LAST_FINISH == result.getMsgEnum()) {
            message = String
                .format(ResManager.loadKDString("不满足打回条件，请检查：%s", "TaskReportHelper_2", "fi-bcm-formplugin", new Object[0]), taskErrorMsg);
        }
        // Stored even when message is null, so commitByUserTask in the same thread goes ahead only
        // if this check succeeded.
        ThreadCache.put(UserTaskCheckCommit, String.valueOf(result.getResult().isSuccess()));
        return message;
    }

    /**
     * Finishes the task activity for orgId after a report submit from the task tab, and only if
     * checkCommitByUserTask left "true" in ThreadCache in this thread. A failed result returns its
     * first error, or its first tip when there are no errors. When the last status is null or
     * false, the result is a title naming the operation followed by each status message, joined by
     * newlines. Otherwise it returns null, including when there are no status messages.
     */
    @SuppressWarnings("unchecked")
    public static String commitByUserTask(Long orgId, boolean isTabUsertask, IPageCache pageCache,
                                          boolean isFinishOper) {
        if (!isTabUsertask || !reportSubmitByUsertask(pageCache) || !isCommitByUserTask()) {
            return null;
        }
        String message = null;
        TaskOperateResult result = TaskOperateHelper.finishByActivity(orgId, getUsertaskinfoId(pageCache), isFinishOper);
        if (!result.getResult().isSuccess()) {
            message = result.getResult().isError() ? result.getResult().getErrorList().get(0).getMessage()
                : result.getResult().getTipList().get(0).getMessage();
        } else if (null == result.getLastStatusResult().getData()
            || !(boolean) result.getLastStatusResult().getData()) {
            String title = String.format(
                    ResManager.loadKDString("[%s]存在未处理的记录", "MergeControlListPlugin_32", "fi-bcm-formplugin",
                        new Object[0]), result.getOperName());
            List<String> msgs = result.getLastStatusResult().getMessageList().stream().map(MessageInfo::getMessage)
                .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(msgs)) {
                msgs.add(0, title);
                message = Joiner.on("\n").join(msgs);
            }
        }
        return message;
    }

    /**
     * An absent flag counts as false.
     */
    public static boolean isCommitByUserTask() {
        return Objects.equals(Boolean.TRUE.toString(), ThreadCache.get(UserTaskCheckCommit));
    }
}
