/*
 * Drives a page that lists dimension members the helper reports as not synced between the OLAP
 * cube and the relational store, and pushes chosen ones to the cube. Choosing a model caches its
 * number as KEY_MODEL_CUBE, and refreshData rebuilds the entryentity grid from
 * DimensionServiceHelper's result. The sync button pushes short numbers, the entity tree and the
 * selected rows, then rebuilds shared-node structure. Two more buttons resync dynamic-computing
 * logic for the whole model or for dimensions picked in a list dialog. That dialog's selection
 * passes through the page cache from closedCallBack to confirmCallBack.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.LinkedHashMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.DimensionCircleCheckAlgorithm;

public class DimMemberSycnPlugin extends AbstractBaseListPlugin {
    /**
     * Times refreshData and logs per-dimension repair cost and cycle-risk members.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DimMemberSycnPlugin.class);

    /***国际化参数开始*****************************************************************************************/
    private static String getOperationSyn() {
        // Operation name given to writeOperationLog by syncMembers; the next two getters supply
        // its success and failure status.
        return ResManager.loadKDString("同步", "DimMemberSycnPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "DimMemberSycnPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "DimMemberSycnPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getResult() {
        // Text written into every grid row's sycnresult column by refreshData.
        return ResManager.loadKDString("未同步", "DimMemberSycnPlugin_12", "fi-bcm-formplugin", new Object[0]);
    }

    /***国际化参数结束*****************************************************************************************/

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(new ArrayList<>(10), false);
        // A new page may already carry a model; only then is the cube key cached and the grid
        // filled, otherwise the grid stays empty until a model is picked.
        if (getModel().getValue("model") != null) {
            getPageCache().put("KEY_MODEL_CUBE", ((DynamicObject) getModel().getValue("model")).getString("number"));
            refreshData();
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_search":
                // Throws KDBizException when no model is chosen, which stops the click before the
                // grid is rebuilt.
                checkModelExists();
                refreshData();
                break;
            case "bar_sycn":
                checkModelExists();
                // Order matters: short numbers and the entity tree are pushed before the selected
                // members, and shared-node structure is rebuilt last for the whole model. A
                // failure in the first two steps stops the rest; a member sync failure is caught
                // and shown inside syncMembers, and stops the rest too.
                syncDimensionShortNumber2Cube();
                syncOrg();
                if (!syncMembers()) {
                    break;
                }
                ShareNodeStructSyncHelper.resyncShareNodeStructureForAllDimensions(this.getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin", new Object[0]));
                break;
            case "bar_syncfactor":
                // Only asks for confirmation; the sync itself runs in confirmCallBack under the
                // bar_syncfactor id.
                getView().showConfirm(ResManager.loadKDString("快速同步", "DimMemberSycnPlugin_4", "fi-bcm-formplugin", new Object[0]),
                        ResManager.loadKDString("将当前体系的所有维度的存储类型为“动态计算”的成员的动态计算逻辑同步到对应的多维数据库中，该操作仅修复多维数据库的存储类型为“动态计算”的成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？", "DimMemberSycnPlugin_5", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener("bar_syncfactor", this));
                break;
            case "bar_syncfactorbydim":
                // Opens a dimension list limited to the current model and excluding Scenario; the
                // chosen rows come back in closedCallBack under the syncfactorbydim action id.
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_dimension", true);
                QFilter filter = QFilter.of("model = ?", getModelId());
                filter.and("number", "!=", SysDimensionEnum.Scenario.getNumber());
                lsp.getListFilterParameter().setFilter(filter);
                CloseCallBack closeCallBack = new CloseCallBack(this, "syncfactorbydim");
                lsp.setCloseCallBack(closeCallBack);
                getView().showForm(lsp);
                break;
            case "bar_export":
                break;
            default:
                break;
        }
    }

    /**
     * 同步维度的短编码至当前体系对应的 cube
     */
    private void syncDimensionShortNumber2Cube() {
        // Reads the cube number cached when the model was set; nothing here reloads it, so that
        // cache must already be filled.
        String modelCUBE = getPageCache().get("KEY_MODEL_CUBE");
        OlapServiceHelper.syncDimensionShortNumber2Cube(modelCUBE);
    }

    /**
     * 同步组织，只将除汇率外的所有子节点的数据同步至OLAP中
     */
    private void syncOrg() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Keeps only members with a non-null, non-zero parent, so members without a parent are not
        // sent.
        QFilter parentFilter = QFilter.isNotNull("parent").and(new QFilter("parent", "!=", 0L));
        QFilter[] filters = new QFilter[]{modelFilter, statusFilter, parentFilter, new QFilter("isexchangerate", "=", "0")};
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number,aggoprt,parent.number,storagetype",
                filters);
        // Holds two kinds of key: bare numbers for members whose storage type isn't share, and
        // parent_child pairs for every row. Example: non-shared E1 under ALL adds E1 and ALL_E1,
        // while a shared copy of E1 under P2 adds only P2_E1. The set drops repeats.
        Set<Object> set = new HashSet<>(query.size());
        for (DynamicObject dyn : query) {
            String number = dyn.getString("number");
            String pNumber = dyn.getString("parent.number");
            String storagetype = dyn.getString("storagetype");
            if (!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
                set.add(number);
            }
            //以pNumber_number的方式添加到set中
            set.add(pNumber + "_" + number);
        }
        String modelNum = getPageCache().get("KEY_MODEL_CUBE");
        // Both kinds of key go to the cube in one call under the Entity dimension.
        OlapServiceHelper.batchCreateDimensionMembers(modelNum, "Entity", set.toArray(new String[0]));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        if ("bar_syncfactor".equals(key)) {
            // Any answer other than Yes leaves the cube untouched.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 添加页面锁定
                getView().showLoading(new LocaleString(ResManager.loadKDString("同步中。。。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin", new Object[0])));
                try {
                    syncMemberFactor();
                } finally {
                    // The finally block removes the loading mask even when the sync throws.
                    getView().hideLoading();
                }
            }
        } else if ("bar_syncfactorbydim".equals(key)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getView().showLoading(new LocaleString(ResManager.loadKDString("同步中。。。", "DimMemberSycnPlugin_6", "fi-bcm-formplugin", new Object[0])));
                try {
                    DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "number");
                    String cube = model.getString("number");
                    // Reads back the dimension rows stored by closedCallBack; the cube number here
                    // comes from the model record rather than the page cache.
                    ListSelectedRowCollection lsp = SerializationUtils.fromJsonString(getPageCache().get("syncfactorbydim"), ListSelectedRowCollection.class);
                    List<String> syncDimNums = new ArrayList<>(5);
                    StringBuilder sb = new StringBuilder();
                    lsp.forEach(l -> {
                        String dimNum = l.getNumber();
                        sb.append(l.getName());
                        sb.append(' ');
                        syncDimNums.add(dimNum);
                    });

                    // Each selected dimension number goes through the callback, with 500 passed as
                    // the helper's last argument; the callback's null return carries no result.
                    BatchProcessHelper.handle(syncDimNums, dimNum -> {
                        long tick = System.currentTimeMillis();

                        // For Account only, long numbers of members whose status isn't A are
                        // checked for cycles; any found are only logged and don't stop the repair.
                        if ("Account".equals(dimNum)) {
                            String memberform = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
                            DynamicObjectCollection allLongNums = QueryServiceHelper.query(memberform, "longnumber", new QFilter("model.number", "=", cube).and(new QFilter("dimension.number", "=", dimNum)).and(new QFilter("status", "!=", "A")).toArray());
                            Collection<String> riskMembers = DimensionCircleCheckAlgorithm.staticCheckCycle(allLongNums.stream().map(x -> x.getString("longnumber")).collect(Collectors.toList()));
                            riskMembers.stream().forEach(x -> logger.info("member_cycle_risk member:" + x));
                        }

                        DynamicComputingServiceHelper.repairModelByDim(cube, dimNum, true);
                        logger.info(String.format("update_model for entity: %s %s cost time: %s", cube, dimNum, System.currentTimeMillis() - tick));
                        return null;
                    }, 500);

                    // The message is formatted before sb gets the log suffix, so the notification
                    // shows only dimension names while the log text adds operation and status
                    // names.
                    String msg = String.format(ResManager.loadKDString("已完成“%1$s”维度的计算因子同步。", "DimMemberSycnPlugin_7", "fi-bcm-formplugin", new Object[0]), sb.toString());
                    sb.append(OpItemEnum.DIMENSION.getName());
                    sb.append(",");
                    sb.append(OpItemEnum.SYNC.getName());
                    sb.append(ResultStatusEnum.SUCCESS.getName());
                    writeLog(OpItemEnum.ALLSYNC.getName(), sb.toString());
                    getView().showSuccessNotification(msg);
                } finally {
                    getView().hideLoading();
                }
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("syncfactorbydim".equals(key)) {
            // Null return data means the dialog closed without a choice, so nothing is cached and
            // no confirmation is shown.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            ListSelectedRowCollection lsp = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            // Serialized into the page cache so the selection is still there when confirmCallBack
            // reads it back.
            getPageCache().put("syncfactorbydim", SerializationUtils.toJsonString(lsp));

            StringBuilder sb = new StringBuilder();
            lsp.forEach(l -> {
                sb.append(l.getName());
                sb.append(' ');
            });

            getView().showConfirm(String.format(ResManager.loadKDString("%s全量同步", "DimMemberSycnPlugin_8", "fi-bcm-formplugin", new Object[0]), sb.toString()),
                    ResManager.loadKDString("将当前体系的选择维度的所有成员的动态计算逻辑同步到对应的多维数据库中，该操作将修复多维数据库的选择维度的所有成员的计算逻辑，不会改变成员的任何属性和内容。确定同步？", "DimMemberSycnPlugin_9", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener("bar_syncfactorbydim", this));


        }

    }

    /**
     * 同步计算因子
     */
    private void syncMemberFactor() {
        DynamicComputingServiceHelper.syncModel(getModelId());
        getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin", new Object[0]));
        writeLog(OpItemEnum.QUICKSYNC.getName(), OpItemEnum.SYNC.getName() + ResultStatusEnum.SUCCESS.getName());
    }


    /**
     * 检查模型是否存在.
     */
    private void checkModelExists() {
        // A model id of zero means no model is selected.
        if (getModelId() == 0L)
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DimMemberSycnPlugin_10", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * @param e 属性变化的参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        if (propName.equals("model")) {
            propertyChangedModelUse(new ArrayList<>(10));
            // The cube is cached only when a model is set, since the model field can be cleared.
            if (getModel().getValue("model") != null) {
                getPageCache().put("KEY_MODEL_CUBE", ((DynamicObject) getModel().getValue("model")).getString("number"));
            }
            // 刷新数据
            refreshData();
        }
    }

    private void refreshData() {
        logger.startWatch();
        IDataModel dataModel = this.getModel();
        // Old rows are removed first, so every refresh, even one that finds no differences, leaves
        // only current rows.
        dataModel.deleteEntryData("entryentity");
        LinkedHashMultimap<String, Map<String, String>> notSycnRecord = DimensionServiceHelper.getNotSyncDimensionMember(getModelId());
        logger.info("refresh olap data size:" + notSycnRecord.size());
        if (notSycnRecord.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("当前体系在OLAP的成员与关系库的成员一致，无需同步。", "DimMemberSycnPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            dataModel.beginInit();
            // Rows for all dimensions are created in one batch inside beginInit/endInit and then
            // filled in order; rowIndex walks them across every dimension, so the row count must
            // equal the number of multimap values.
            dataModel.batchCreateNewEntryRow("entryentity", notSycnRecord.values().size());
            dataModel.endInit();
            DynamicObjectCollection entryRows = dataModel.getEntryEntity("entryentity");
            AtomicInteger rowIndex = new AtomicInteger(0);
            // The multimap keeps insertion order, so rows are grouped by dimension in the order
            // the helper returned them.
            notSycnRecord.keySet().forEach(dimNum -> {
                long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
                String dimName = MemberReader.getDimensionNameById(dimId);
                notSycnRecord.get(dimNum).forEach(record -> {
                    DynamicObject rowEntry = entryRows.get(rowIndex.getAndIncrement());
                    rowEntry.set("dimensionname", dimName);
                    rowEntry.set("dimensionnum", dimNum);
                    rowEntry.set("sycnresult", getResult());
                    String olapMember = record.get("onum");
                    // A record with a non-empty onum fills only the OLAP column; otherwise num and
                    // name fill the relational columns, and only those rows are picked up later by
                    // getNeededSycnMembers.
                    if (StringUtils.isNotEmpty(olapMember)) {
                        rowEntry.set("olapmembernum", olapMember);
                    } else {
                        rowEntry.set("relationmembernum", record.get("num"));
                        rowEntry.set("relationmembername", record.get("name"));
                    }
                });
            });
        }
        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        // Returns to page one and clears selection, since row indexes chosen before the refresh no
        // longer match the new rows.
        grid.setPageIndex(1);
        grid.clearEntryState();
        getView().updateView("entryentity");
        logger.infoEnd("refresh olap data end.");

    }

    /**
     * 同步成员.
     */
    private boolean syncMembers() {
        // 获取已选成员
        Map<String, List<String>> allMembers = getNeededSycnMembers();

        try {
            if (!allMembers.isEmpty()) {
                allMembers.keySet().stream().forEach(p -> {
                    // Each dimension is queried separately, with its member entity found through
                    // DimEntityNumEnum and filtered by model and the selected numbers.
                    String entityNum = DimEntityNumEnum.getEntieyNumByNumber(p);
                    QFilter filter = new QFilter("model", "=", getModelId());
                    filter.and(new QFilter("number", "in", allMembers.get(p)));

                    DynamicObjectCollection docs = QueryServiceHelper.query(entityNum, "number, aggoprt, parent.number", new QFilter[]{filter});
                    List<Tuple<String, Integer, String>> tuples = new ArrayList<>(16);
                    if (docs != null && docs.size() > 0) {
                        // 去重
                        Set<String> members = new HashSet<>(16);
                        for (DynamicObject dynamicObject : docs) {
                            String number = dynamicObject.getString("number");
                            if (members.contains(number)) {
                                continue;
                            }
                            members.add(number);
                            tuples.add(Tuple.create(number, dynamicObject.getInt("aggoprt"), dynamicObject.getString("parent.number")));
                        }
                        // Each tuple carries number, aggoprt and parent number, sent under the
                        // dimension number p.
                        OlapServiceHelper.batchCreateDimensionMembers(MemberReader.findModelNumberById(getModelId()), p, tuples);
                    }
                    // Shown once for each dimension handled, even one whose query found no rows.
                    getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimMemberSycnPlugin_3", "fi-bcm-formplugin", new Object[0]));

                });

            }
            // 记录成功日志
            writeOperationLog(getOperationSyn(), getOperationStstusSuccess());
        } catch (Exception e) {
            // 记录失败日志
            writeOperationLog(getOperationSyn(), getOperationStstusFail());
            // An exception from any dimension ends the loop, so earlier dimensions stay pushed
            // while later ones are not tried and the grid is not refreshed.
            getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”同步失败，请重新查询。", "DimMemberSycnPlugin_13", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            // False makes itemClick skip the shared-node rebuild and its success notification.
            return false;
        }

        // Reloads the grid so members now in step drop out of the list.
        refreshData();
        return true;
    }

    /**
     * 获取待同步的成员
     */
    public Map<String, List<String>> getNeededSycnMembers() {
        DynamicObjectCollection entryData = getModel().getEntryEntity("entryentity");
        // Selected indexes are used directly as positions in entryData, so they only match while
        // the grid rows are the ones the user selected from.
        int[] selects = ((EntryGrid) getView().getControl("entryentity")).getSelectRows();
        if (selects != null && selects.length > 0) {
            Map<String, List<String>> allMembers = new HashMap<>(selects.length);
            Arrays.stream(selects).forEach(p -> {
                DynamicObject record = entryData.get(p);
                String number = record.getString("relationmembernum");
                if (StringUtils.isNotEmpty(number)) {
                    String dimensionnum = record.getString("dimensionnum");
                    // Groups relational member numbers by dimension number; rows with only an OLAP
                    // number are skipped. Example: selected rows (Account, A1), (Account, A2) and
                    // (Entity, blank) give {Account=[A1, A2]}.
                    List<String> members = allMembers.get(dimensionnum);
                    if (members == null) {
                        members = new ArrayList<>(10);
                    }
                    members.add(number);
                    allMembers.put(dimensionnum, members);
                }
            });
            return allMembers;
        }
        // With no selection the map is empty, and syncMembers then only logs success and refreshes
        // the grid.
        return new HashMap<>(0);
    }

}
