package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 维度成员插件 ，在分录界面中展示
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * Page-cache key under which the selected dimension id is stored, read by getDimension and
     * resetUIStatusOnEntryClick.
     */
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";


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
        if ("model".equals(e.getProperty().getName())) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            if (modelId != null) {
                // Selecting the model that is already loaded does nothing, so the tree and search
                // are not rebuilt.
                if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                getPageCache().remove("notsysdim");
                // 保存用户选择
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                getPageCache().put("KEY_MODEL_ID", modelId);

                // 切换模型后刷新树，并清空搜索过滤值
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                searchDimension(getTimer(), modelId);
                if (isCM()) {
                    // 切换模型，重置金管树缓存
                    getPageCache().remove("csltreenodeclick");
                    // 先把金管树第一级的基础信息生成
                    buildCslTree();
                }
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                // The search text is cleared on the client and on the server control, so the new
                // tree is not filtered by a stale key.
                proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});

                Search search = (Search) this.getView().getControl("searchap");
                search.setSearchKey("");

                // 切换模型后，需要判断是否存在扩展维，存在则显示扩展模型切换按钮
                switchExtendsModelBtnMode();

            } else {
                // Clearing the model field restores the previously loaded model from the page
                // cache.
                getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
            }
        }
    }


    /**
     * 切换模型时，判断该模型是否有扩展维，有则显示扩展模型按钮
     */
    protected void switchExtendsModelBtnMode() {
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

        String entityId = (String) getPageCache().get(memberformCacheKey);

        QFilter qf = new QFilter("model", "=", Long.parseLong(modelId));
        qf.and("dimension", "=", Long.parseLong(dimensionID));

        // The query runs only when this cache key is missing from the common cache. Otherwise the
        // cached list is returned. Both ids must parse as longs, or Long.parseLong throws before
        // the cache is consulted.
        return (List<Map<String, String>>) GlobalCacheServiceHelper.getOrLoadFromCommonCache("getAllNode_" + entityId + modelId + dimensionID, () -> {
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

        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<Long> ids = new HashSet<>(nodeIds.size());
        nodeIds.forEach(id -> {
            getChildren(modelId, entityName, id, ids);
        });

        Set<Long> shareIds = new HashSet<>(16);
        // Adds share nodes copied from any member already collected, then the subtrees of those
        // share nodes. Share copies of members reached only through these second subtrees are not
        // looked up again.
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

    private void getChildren(long modelId, String entityName, long memberId, Set<Long> ids) {
        // Adds the member before descending, so the result holds each requested node and all its
        // descendants. The set drops members reached twice.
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
        return MemberReader.getDimensionDynById(LongUtil.toLong((String) getPageCache().get(dimensionCacheKey)));
    }

    /**
     * 拼装系统字段信息
     *
     * @param dyTree
     */
    protected void assemSysField(DynamicObject dyTree) {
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
        String dyNumber = dy.getString("longnumber");
        String pasteNumber = pasteDy.getString("longnumber");
        // Long numbers are '!'-separated paths. The paste target's last segment is matched in the
        // source path, and everything before the match is replaced by the target's parent path.
        // Target "A!B!C" with source "X!C!D" gives "A!B!C!D". The target must contain '!', or
        // substring(0, -1) throws.
        int lastIndex = pasteNumber.lastIndexOf('!');
        String afterbasestr = pasteNumber.substring(lastIndex + 1);
        String pasteParentPath = pasteNumber.substring(0, lastIndex);

        int matchIndex = dyNumber.lastIndexOf("!" + afterbasestr + "!");

        // Falls back to a match without a trailing '!' for when the segment ends the source path.
        // "X!Y!C" with target "A!B!C" gives "A!B!C".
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
        String parent = "";
        String selectFields = "parent";
        QFilter f1 = null;

        f1 = new QFilter("id", "=", LongUtil.toLong(id));

        QFilter[] filters = new QFilter[]{f1};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
        // Returns an empty string unless exactly one row matches.
        if (dcs != null && dcs.size() == 1) {
            return ((DynamicObject) dcs.get(0)).getString("parent");
        }
        return parent;
    }

    /**
     * 上移维度，返回是否操作成功，更改序号及顺序
     *
     * @return
     */
    protected boolean moveUpMember(String entityName, Long id) {
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(id, entityName);
        if(NOT_ALLOW_MOVE.contains(entityName)){
            // Checked before any query, so a preset member is rejected regardless of its siblings.
            if(currentDy.getInt("issysmember")==1){
                this.getView().showTipNotification(ResManager.loadKDString("预置成员不允许上移、下移。","DimensionDisplayList_140","fi-bcm-formplugin",new Object[0]));
                return false;
            }
        }
        int seq = currentDy.getInt("dseq");
        QFilter filter = new QFilter("model","=",getModelId());
        filter.and(new QFilter("parent","=",currentDy.getLong("parent.id")));
        filter.and(new QFilter("dseq","<",seq));

        // At most two preceding siblings are fetched, nearest first. The count only tells whether
        // the nearest one is also the first one, which changes the value given to the current row
        // below.
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "id,dseq", filter.toArray(), "dseq desc", 2);
        if(docs!=null&& docs.size()>0){
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle((Long)((DynamicObject)docs.get(0)).getLong("id"), entityName);
            if (changeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137","fi-bcm-formplugin",new Object[0]));
                return false;
            }
            if(NOT_ALLOW_MOVE.contains(entityName)){
                // A movable member also cannot swap places with a preset neighbour.
                if(changeDy.getInt("issysmember")==1){
                    this.getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序。","DimensionDisplayList_138","fi-bcm-formplugin",new Object[0]));
                    return false;
                }
            }
            changeDy.set("dseq", seq);
            // Gives the current row a dseq below the neighbour's. With siblings 1, 3 and 5, moving
            // 5 sets the neighbour to 5 and the current row to 4. When only one sibling is above
            // (3 above 1), the current row gets 0 so it sorts first.
            currentDy.set("dseq", docs.size()==1?0:seq-1);

            //若有共享维度，需要保存共享维度顺序
            try (TXHandle tx = TX.required()){
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy,changeDy});
                    moveShare(entityName,currentDy,changeDy);
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveUpMember fail." + ThrowableHelper.toString(ex));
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
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle((Long)((DynamicObject)docs.get(0)).getLong("id"), entityName);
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
            // Gives the neighbour the current dseq and the current row one more. With siblings 2
            // and 5, moving 2 leaves the neighbour at 2 and the current row at 3.
            currentDy.set("dseq", seq+1);

            //若有共享维度，需要保存共享维度顺序
            try (TXHandle tx = TX.required()){
                try {
                    SaveServiceHelper.update(new DynamicObject[]{currentDy,changeDy});
                    moveShare(entityName,currentDy,changeDy);
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("moveDownMember fail." + ThrowableHelper.toString(ex));
                }
            }

            SaveDimMemberHelper.saveSingleMemberOperateLog(entityName, id, getUserId(), DimMemberOperateTypeEnum.DOWN);
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139","fi-bcm-formplugin",new Object[0]));
        return false;

    }

    /**
     * Share copies of the two swapped members, placed under a share-storage parent, take the dseq
     * of the member they were copied from, so their order follows the swap.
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
            // The filter admits only copies of these two members, so anything not copied from the
            // current row is a copy of the neighbour.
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
        QFilter f1 = null;
        f1 = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{f1};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), (String) getPageCache().get(memberformCacheKey), "dseq", filters, "dseq");

        // Returns 1 unless exactly one row matches the id.
        if (dcs != null && dcs.size() == 1) {
            return ((DynamicObject) dcs.get(0)).getInt("dseq");
        }
        return 1;
    }


    /**
     * 切换可操作按钮
     *
     * @param evt
     */
    private void resetUIStatusOnEntryClick(RowClickEvent evt) {
        IPageCache pg = getPageCache();
        // These two are enabled first. refreshButtonOnCurrentRow may disable them again for
        // non-stored nodes.
        getView().setEnable(true, new String[]{"baritemaddsub", "baritemaddlevel"});

        String dimensionID = (String) getPageCache().get(dimensionCacheKey);
        String selectFields = "name,memberform,membermodel,model.id";

        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));

        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");

        if (dcs != null && dcs.size() == 1) {
            String memberform = ((DynamicObject) dcs.get(0)).getString("memberform");
            String entityId = ((DynamicObject) dcs.get(0)).getString("membermodel");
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

    private void refreshButtonOnCurrentRow() {
        DimNodeType nodeType = getCurrentRowNodeType();
        // For any node that is not STORE, only add-share stays enabled among these buttons. The
        // edit buttons stay enabled only for SHARE_E.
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

    private DimNodeType getCurrentRowNodeType(){
        IDataModel model = getModel();
        DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
        if (entryRowEntity ==null) {
            // With no current row the node counts as SHARE_V. Because that is not STORE, a
            // selected member then gets its edit buttons disabled.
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
        getView().setEnable(enable, new String[]{"baritemdel", "baritemcut", "baritempaste",  "baritemaddsub", "baritemaddlevel",
                "baritemaddshare", "baritemdowm", "baritemup", "barsycnbymember"});
    }

    /**
     * 当前父节点已没有下级，则设为叶子节点，动态存储改为存储
     */
    private void updateParentIsLeafByParent(long modelId, long parentId, String entityName) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        // The parent is changed only when it has no children left and still exists.
        if (QueryServiceHelper.exists(entityName, filter.toArray())) {
            return;
        } else {
            if (!QueryServiceHelper.exists(entityName,parentId)) {
                return;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
            dynamicObject.set("isleaf", 1);

            // A dynamic-storage parent with no children becomes stored, both in the OLAP cube and
            // in the record saved below.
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
        DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign(entityName, appId);

        // Fixed columns are appended after the configured show list, so they always come last.
        List<String> properties = new ArrayList<String>(Arrays.asList(dimEnum.getShowlist()));
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }


}
