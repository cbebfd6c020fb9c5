/*
 * Lets a user build an ordered list of dimensions by moving records from a candidate grid
 * (entryentity) into a selected grid (entryentity1), then returns that list to the opening form.
 * On new data it reads the model id, scheme id, preselected ids and type from the show parameters.
 * It then fills the candidate grid from bcm_dimension by model when type is tagdim, or from
 * bcm_isbaseentlist by scheme when type is srcdim. It fills the selected grid with the preselected
 * records in the order they were passed. The type value saved on the model is read back by the
 * click handlers, which add, delete or confirm rows.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;

/**
 *集成-选择维度
 */
public class DISetDimPlugin extends AbstractBaseFormPlugin {
    /**
     * Candidate grid, with fields id, number and name filled by setDimDate2View; click reads its
     * focused row to pick what to add.
     */
    protected final static String entryentity = "entryentity";
    /**
     * Selected grid, with fields mid1, mnum1 and mname1; its row order is the order handed back on
     * confirm. The same string is also the page cache key for its serialized snapshot.
     */
    protected final static String entryentity1 = "entryentity1";
    private static final String DIM_IDS = "dimids";
    /**
     * Key of the custom parameter, and of the model field, that holds tagdim or srcdim; that value
     * decides which table every query here reads.
     */
    private static final String TYPE = "type";
    private static final String TAG_DIM = "tagdim";
    private static final String SRC_DIM = "srcdim";
    private static final String SCHEME = "scheme";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();

    }

    private void addListeners() {
        // Only these keys reach click; of them, addoneb, deloneb and btnok have handling branches.
        addClickListeners("addoneb", "deloneb"
                , "imageup", "imagedown", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //加载所有维度，按模型或方案取
        String modelId = (String) (getView().getFormShowParameter()).getCustomParam("KEY_MODEL_ID");
        String schemeId = (String) (getView().getFormShowParameter()).getCustomParam(SCHEME);
        //不为空说明有维度
        String DimIds = (String) (getView().getFormShowParameter()).getCustomParam(DIM_IDS);
        String type = (String) (getView().getFormShowParameter()).getCustomParam(TYPE);
        //设置type
        this.getModel().setValue(TYPE, type);
        String[] tagIdsStr = null;
        List<Long> ids = new ArrayList<>(4);
        //如果当前已经有选维度
        if (StringUtils.isNotEmpty(DimIds)) {
            // A value such as "101,102" becomes [101, 102]; this order is later used to order the
            // selected grid.
            tagIdsStr = DimIds.split(",");
            ids = Arrays.stream(tagIdsStr).map(s -> LongUtil.toLong(s)).collect(Collectors.toList());
        }
        // The model id is cached before the empty check, so the key is written even when loading
        // stops here.
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        //没有modelId就直接返回
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            // Without a model id both grids stay empty.
            return;
        }
        //1、根据模型，查询多维数据集的所有维度，并按顺序号排序，填充到界面显示
        setDimDate2View(modelId, type, schemeId);
        //2、根据入参选中维度顺序拼接字段，并查询数据库，排序后填充到右边
        setDimOrder2View(modelId, ids, type,schemeId);
        //保存当前选择维度数据
        this.getPageCache().put(entryentity1, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity1)));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control Control = (Control) evt.getSource();
        String key = Control.getKey();
        IDataModel model = this.getModel();
        String modelid = (String) (this.getView().getFormShowParameter()).getCustomParam("KEY_MODEL_ID");
        // Reads back the type set in afterCreateNewData.
        String type = this.getModel().getValue(TYPE).toString();
        EntryGrid eg = (EntryGrid) this.getControl(entryentity);
        switch (key) {
            case "addoneb": {
                // A negative focus row means no candidate row is focused.
                int row = eg.getEntryState().getFocusRow();
                if (row < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u7ef4\u5ea6\u3002", "DISetDimPlugin_1",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Only the id is taken from the grid; number and name come from the fresh database
                // record queried below.
                Long id = LongUtil.toLong(model.getValue("id", row));
                String selectFields = "id,number,name";
                DynamicObject queryResult = new DynamicObject();
                if (TAG_DIM.equals(type)) {
                    queryResult = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[]{new QFilter("id", "=", id)});
                } else if (SRC_DIM.equals(type)) {
                    queryResult = QueryServiceHelper.queryOne("bcm_isbaseentlist", selectFields, new QFilter[]{new QFilter("id", "=", id)});
                }
                // queryOne gives null when no record has this id, so nothing is added.
                if (queryResult == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5e93\u4e2d\u6ca1\u6709\u67e5\u5230\u8be5\u7ef4\u5ea6\u3002", "DISetDimPlugin_2",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //如果不拓展维集成，则只能选择一个维度
                String isMulti = (String) (getView().getFormShowParameter()).getCustomParam("ismulti");
                int entryRowCount = getModel().getEntryRowCount(entryentity1);
                // Boolean.parseBoolean is false for a missing value or anything but "true" in any
                // case. Then a second add is refused once the selected grid has one row.
                if (!Boolean.parseBoolean(isMulti)) {
                    if (entryRowCount > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u62d3\u5c55\u7ef4\u96c6\u6210\uff0c\u53ea\u5141\u8bb8\u9009\u62e91\u4e2a\u7ef4\u5ea6\u3002",
                                "DISetDimPlugin_10", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                //处理重复维度
                String dimId = queryResult.getString("id");
                // Duplicates are matched on the id string against mid1 of every selected row.
                if (this.checkRepeatDim(dimId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ef4\u5ea6\u5df2\u9009\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u6dfb\u52a0\u3002", "DISetDimPlugin_6",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryentity1);
                Map<String, Object> state = entryGrid.getEntryState().getState();
                Object getRow = state.get("row");
                Object selRows = state.get("selRows");
                List<Integer> selRowsList = new ArrayList<>();
                // Only a selRows value that is an ArrayList is read, and each element is cast to
                // Integer.
                if (selRows instanceof ArrayList) {
                    for (Object o : (List) selRows) {
                        selRowsList.add(Integer.class.cast(o));
                    }
                }
                // The insert position is chosen here. With no selected rows it is the last row
                // index: for example, 3 rows give index 2, and an empty grid gives -1. Otherwise
                // the state's "row" value is used. The position is passed to appendEntryRow.
                int rowIndex = selRowsList.size() == 0 ? entryRowCount - 1 : (int) getRow;
                // One row is appended, so the returned array holds a single index, read as
                // rows[0].
                int[] rows = model.appendEntryRow(entryentity1, rowIndex, 1);
                int index = 0;
                model.setValue("mid1", queryResult.getString("id"), rows[index]);
                model.setValue("mnum1", queryResult.getString("number"), rows[index]);
                model.setValue("mname1", queryResult.getString("name"), rows[index]);
                break;
            }

            case "deloneb": {
                EntryGrid eg1 = (EntryGrid) this.getControl(entryentity1);
                // The focus row here comes from the selected grid, not the candidate grid.
                int delRow = eg1.getEntryState().getFocusRow();
                if (delRow < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u64cd\u4f5c\u6570\u636e\u884c\u3002", "SetOrderPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Only the selected row is removed. The candidate grid is never changed, so the
                // same dimension can be added again.
                model.deleteEntryRow(entryentity1, delRow);
                break;
            }
            case "btnok": {
                //return当前的顺序
                DynamicObjectCollection doc = model.getEntryEntity(entryentity1);
                List<SelectDimDTO> selectDimDTOList = new ArrayList<>(doc.size());
                if (doc.size() > 0) {
                    doc.stream().forEach(obj -> {
                        SelectDimDTO selectDimDTO = new SelectDimDTO();
                        selectDimDTO.setId(obj.getString("mid1"));
                        selectDimDTO.setName(obj.getString("mname1"));
                        selectDimDTO.setNumber(obj.getString("mnum1"));
                        selectDimDTO.setType(type);
                        selectDimDTOList.add(selectDimDTO);
                    });
                    // The DTO list goes to the parent before the form closes. With an empty grid a
                    // tip is shown instead and the form stays open.
                    getView().returnDataToParent(selectDimDTOList);
                    getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u9009\u5217\u8868\u4e3a\u7a7a\uff0c\u8bf7\u9009\u62e9\u540e\u91cd\u8bd5\u3002", "SetOrderPlugin_7",
                            "fi-bcm-formplugin", new Object[0]));
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Reads the selected grid from the data entity and returns true when any row's mid1 equals
     * dimId.
     */
    private boolean checkRepeatDim(String dimId) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryentity1);
        List<String> Ids = entryEntity.stream().map(dyn -> dyn.getString("mid1")).collect(Collectors.toList());
        if (Ids.contains(dimId)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 加载可选维度，填充到组1
     */
    private void setDimDate2View(String modelid, String type, String schemeId) {
        // Fills the candidate grid with one row per record, in the order getDimColls returns. No
        // rows are created when the result is empty.
        IDataModel model = this.getModel();
        DynamicObjectCollection temlist = getDimColls(modelid, type, schemeId);
        if (temlist.size() > 0) {
            // All rows are created in one batch and then filled by position, so the rowsAll
            // indices match the iteration order.
            int[] rowsAll = model.batchCreateNewEntryRow(entryentity, temlist.size());
            int indexAll = 0;
            for (DynamicObject template : temlist) {
                model.setValue("number", template.getString("number"), rowsAll[indexAll]);
                model.setValue("name", template.getString("name"), rowsAll[indexAll]);
                model.setValue("id", template.getString("id"), rowsAll[indexAll]);
                indexAll++;
            }
        }
    }

    /**
     * Loads the preselected records. The id list is narrowed by model (tagdim) or scheme (srcdim),
     * so ids outside that scope drop out. The query's own order is ignored.
     */
    private void setDimOrder2View(String modelId, List<Long> ids, String type, String schemeId) {
        //根据入参选中维度查询数据库，排序后填充到组2
        IDataModel model = this.getModel();
        String selectFields = "id,name,number";

        DynamicObjectCollection sortDimData = new DynamicObjectCollection();
        if (TAG_DIM.equals(type)) {
            // For this type the rows are filtered by model, not by scheme.
            sortDimData = QueryServiceHelper.query("bcm_dimension", selectFields, new QFilter[]
                    {new QFilter("model", "=", LongUtil.toLong(modelId)).and("id", "in", ids)});
        } else if (SRC_DIM.equals(type)) {
            // For this type the rows are filtered by scheme, so schemeId is the value that matters
            // here.
            sortDimData = QueryServiceHelper.query("bcm_isbaseentlist", selectFields, new QFilter[]
                    {new QFilter("scheme", "=", LongUtil.toLong(schemeId)).and("id", "in", ids)});
        }

        //排序值查询结果转为map，后面根据入参Id进行顺序排序
        Map<Long, DynamicObject> objMap = getObjMap(sortDimData);
        //根据入参传过来的顺序对查询结果重新排序
        sortDimData = afterSortDimData(ids, objMap);
        if (sortDimData.size() > 0) {
            int[] rowsAll = model.batchCreateNewEntryRow(entryentity1, sortDimData.size());
            int indexAll = 0;
            for (DynamicObject template : sortDimData) {
                model.setValue("mnum1", template.getString("number"), rowsAll[indexAll]);
                model.setValue("mname1", template.getString("name"), rowsAll[indexAll]);
                model.setValue("mid1", template.getString("id"), rowsAll[indexAll]);
                indexAll++;
            }
        }
    }

    /**
     * Indexes the query result by id so afterSortDimData can look records up in the requested
     * order; a repeated id keeps the last record.
     */
    private Map<Long, DynamicObject> getObjMap(DynamicObjectCollection sortDimData) {
        Map<Long, DynamicObject> dimMap = new HashMap<>(sortDimData.size());
        sortDimData.stream().forEach(dyn -> {
            DynamicObject object = dimMap.put(dyn.getLong("id"), dyn);
        });
        return dimMap;
    }

    //根据入参传过来的顺序对查询结果重新排序
    private DynamicObjectCollection afterSortDimData(List<Long> ids, Map<Long, DynamicObject> objMap) {
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (Long id : ids) {
            DynamicObject obj = objMap.get(id);
            if (obj != null) {
                dynamicObjects.add(obj);
            }
        }
        return dynamicObjects;
    }


    /**
     * 加载维度，并排序
     */
    private DynamicObjectCollection getDimColls(String modelId, String type, String schemeId) {
        // Both filters are built whatever the type; each query branch uses only one of them.
        QFilter filterModelId = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter filterSchemeId = new QFilter("scheme", "=", LongUtil.toLong(schemeId));
        String selectFields = "id,number,name";
        DynamicObjectCollection queryResult = new DynamicObjectCollection();
        if (TAG_DIM.equals(type)) {
            // Dimensions come back in ascending dseq order.
            queryResult = QueryServiceHelper.query("bcm_dimension", selectFields, new QFilter[]{filterModelId}, "dseq asc");
        } else if (SRC_DIM.equals(type)) {
            // 排除方案的文本类度量
            Set<String> textMetricList = DISchemeUtil.getSchemeTextMetric(LongUtil.toLong(schemeId));
            // The not-in condition is added only when the set has entries.
            if (textMetricList.size() > 0) {
                QFilter excludeNumber = new QFilter("number", "not in", textMetricList);
                filterSchemeId.and(excludeNumber);
            }
            // Candidate records for srcdim are ordered by number.
            queryResult = QueryServiceHelper.query("bcm_isbaseentlist", selectFields, new QFilter[]{filterSchemeId}, "number");
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        // The query result is copied into a new collection, which is what the caller receives.
        queryResult.forEach(c -> result.add(c));
        return result;
    }

}
