/*
 * Shows a popup that compares cell formulas and values before and after a change, and lists
 * template area ranges and the spread model's dynamic-area positions in separate entry grids.
 * afterCreateNewData fills the difference grid from the serialized "celldifference" parameter,
 * then createRangTreeentryEntity fills the template grid from "template_model" and the spread
 * grids from "KEY_SPREAD_MODEL". When newentry or option is triggered, beforeDoOperation turns
 * each difference row into a row/column/value map and returns it to the parent with the spread
 * manager and the operation key, then closes. The spread manager is deserialized once and cached
 * in sm, so both steps use the same instance.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * @Description 比较单元格差异的功能
 */
public class ShowCellDifferencePlugin extends AbstractBaseFormPlugin {

    /**
     * Entry entity key of the difference grid; the HEAD_ constants are its field keys and the keys
     * of each incoming map, and with suffix _tm or _sm they are field keys of the template and
     * spread grids.
     */
    private String TREE_ENTRY_ENTITY = "treeentryentity";
    private String HEAD_LOCATION = "location";
    private String HEAD_FRONTFORMULA = "frontformula";
    private String HEAD_BACKFORMULA = "backformula";
    private String HEAD_FRONTVALUE = "frontvalue";
    private String HEAD_BACKVALUE = "backvalue";
    private String HEAD_STARTPOSITION = "startposition";
    private String HEAD_AREARANGE = "arearange";
    private String HEAD_ORIGINALSTARTPOSITION = "originalstartposition";
    private String HEAD_ORIGINALAREARANGE = "originalarearange";
    /**
     * Operation key whose returned rows carry the back values; NEWENTRY returns the front values
     * instead (see beforeDoOperation).
     */
    private String DELETEENTRY = "option";
    private String NEWENTRY = "newentry";

    /**
     * Cached result of deserializing KEY_SPREAD_MODEL; null until getSpreadManager first runs.
     */
    private SpreadManager sm;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no celldifference parameter the method returns before any grid is filled, so the
        // template and spread grids stay empty as well.
        if (getView().getFormShowParameter().getCustomParam("celldifference") == null) return;
        // Each map in the deserialized list describes one changed cell, keyed by the same names as
        // the grid fields.
        List<Map<String,Object>> maps = (List<Map<String,Object>>) ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("celldifference"));
        if (maps ==null || maps.isEmpty()){
            // An empty list hides the difference panel, but the range grids below are still
            // filled.
            getView().setVisible(false,"flexpanelap321");
        }else{
            //创建分录
            int[] rows = this.getModel().batchCreateNewEntryRow(TREE_ENTRY_ENTITY, maps.size());
            // batchCreateNewEntryRow returns one row index per created row, so rows[i] pairs the
            // i-th map with its new row.
            for (int i = 0; i < maps.size(); i++) {
                Map<String, Object> map = maps.get(i);
                this.getModel().setValue(HEAD_LOCATION, map.get(HEAD_LOCATION), rows[i]);
                this.getModel().setValue(HEAD_FRONTFORMULA, map.get(HEAD_FRONTFORMULA), rows[i]);
                this.getModel().setValue(HEAD_BACKFORMULA, map.get(HEAD_BACKFORMULA), rows[i]);
                this.getModel().setValue(HEAD_FRONTVALUE, map.get(HEAD_FRONTVALUE), rows[i]);
                this.getModel().setValue(HEAD_BACKVALUE, map.get(HEAD_BACKVALUE), rows[i]);
            }
            // The grid is refreshed once, after every row has its values.
            this.getView().updateView(TREE_ENTRY_ENTITY);
        }
        createRangTreeentryEntity();
    }

    private void createRangTreeentryEntity() {
        // The template grid is filled only when a serialized template model was passed.
        if (getView().getFormShowParameter().getCustomParam("template_model") != null){
            TemplateModel templateModel = (TemplateModel) ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("template_model"));
            List<AreaRangeEntry> areaRangeEntryList = templateModel.getAreaRangeEntries();
            if (!areaRangeEntryList.isEmpty()) {
                //排序
                Collections.sort(areaRangeEntryList, new Comparator<AreaRangeEntry>() {
                    @Override
                    public int compare(AreaRangeEntry o1, AreaRangeEntry o2) {
                        // Orders entries by y first, then by x: start positions at y=3,x=5 and
                        // y=3,x=2 give i=0, then 5-2=3, so the second sorts first; with different
                        // y values the smaller y wins whatever the x.
                        Point point1 = ExcelUtils.pos2Point(o1.getStartPosition());
                        Point point2 = ExcelUtils.pos2Point(o2.getStartPosition());
                        int i = point1.y - point2.y;
                        if (i == 0) {
                            i = point1.x - point2.x;
                        }
                        return i;
                    }
                });
                // One template grid row per area range entry, written in sorted order into the _tm
                // fields.
                int[] rows = this.getModel().batchCreateNewEntryRow("treeentryentity_tm", areaRangeEntryList.size());
                for (int i = 0; i < areaRangeEntryList.size(); i++) {
                    AreaRangeEntry areaRangeEntry = areaRangeEntryList.get(i);
                    this.getModel().setValue(HEAD_STARTPOSITION + "_tm", areaRangeEntry.getStartPosition(), rows[i]);
                    this.getModel().setValue(HEAD_AREARANGE + "_tm", areaRangeEntry.getAreaRange(), rows[i]);
                }
                this.getView().updateView("treeentryentity_tm");
            }
        }
        //取动态行bean
        if (getView().getFormShowParameter().getCustomParam("KEY_SPREAD_MODEL") != null) {
            SpreadManager spreadManager = getSpreadManager();
            Set<PositionInfo> positionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
            if (!positionInfoSet.isEmpty()){
                // The set is copied into a list so it can be sorted with the same y-then-x order
                // as the template entries.
                List<PositionInfo> positionInfoList = positionInfoSet.stream().collect(Collectors.toList());
                Collections.sort(positionInfoList, new Comparator<PositionInfo>() {
                    @Override
                    public int compare(PositionInfo o1, PositionInfo o2) {
                        Point point1 = ExcelUtils.pos2Point(o1.getStartPosition());
                        Point point2 = ExcelUtils.pos2Point(o2.getStartPosition());
                        int i = point1.y - point2.y;
                        if (i == 0) {
                            i = point1.x - point2.x;
                        }
                        return i;
                    }
                });
                int[] rows = this.getModel().batchCreateNewEntryRow("treeentryentity_sm", positionInfoList.size());
                // Base points are gathered in sorted position order, so the float grid lists them
                // position by position.
                List<BasePointInfo> allBasePoinInfos = new ArrayList<>(16);
                for (int i = 0; i < positionInfoList.size(); i++) {
                    PositionInfo positionInfo = positionInfoList.get(i);
                    this.getModel().setValue(HEAD_STARTPOSITION + "_sm", positionInfo.getStartPosition(), rows[i]);
                    this.getModel().setValue(HEAD_AREARANGE + "_sm", positionInfo.getAreaRange(), rows[i]);
                    this.getModel().setValue(HEAD_ORIGINALSTARTPOSITION + "_sm", positionInfo.getOriginalStartPosition(), rows[i]);
                    this.getModel().setValue(HEAD_ORIGINALAREARANGE + "_sm", positionInfo.getOriginalAreaRange(), rows[i]);
                    List<BasePointInfo> basePoints = positionInfo.getBasePoints();
                    // Null or empty base point lists add nothing.
                    if (basePoints !=null && !basePoints.isEmpty()){
                        allBasePoinInfos.addAll(basePoints);
                    }
                }
                this.getView().updateView("treeentryentity_sm");
                //创建分录
                if (!allBasePoinInfos.isEmpty()){
                    // One float grid row per collected base point, holding its current and
                    // original dynamic range.
                    int[] rowList = this.getModel().batchCreateNewEntryRow("floatentry_sm", allBasePoinInfos.size());
                    for (int i = 0; i < allBasePoinInfos.size(); i++) {
                        BasePointInfo basePointInfo = allBasePoinInfos.get(i);
                        this.getModel().setValue("floatrange_sm", basePointInfo.getDynaRange(), rowList[i]);
                        this.getModel().setValue("floatoriginal_sm", basePointInfo.getOriginalDynaRange(), rowList[i]);
                    }
                }
                // Runs even when no float rows were added; in that case the panel flexpanelap3221
                // is hidden just below.
                this.getView().updateView("floatentry_sm");
                //隐藏分录
                if (allBasePoinInfos.isEmpty()){
                    getView().setVisible(false,"flexpanelap3221");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation raised on this form is cancelled here; only newentry and option then go
        // on to return data.
        FormOperate fo = (FormOperate)args.getSource();
        String operateKey = fo.getOperateKey();
        args.setCancel(true);
        if (NEWENTRY.equals(operateKey) || DELETEENTRY.equals(operateKey)){
            //则取出basemodel的值,存在数组
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            // With no difference rows there is nothing to return, so the form closes without
            // calling returnDataToParent.
            if (entryEntity.isEmpty()){
                getView().close();
                return;
            }
            List<Map<String,Object>> maps = new ArrayList<>(entryEntity.size());
            for (DynamicObject object:entryEntity){
                // The location string becomes a point whose y is sent as row "r" and whose x is
                // sent as column "c".
                Point point =  ExcelUtils.pos2Point(object.getString(HEAD_LOCATION));
                Map<String,Object> e = new HashMap<>(10);
                e.put("r",point.y);
                e.put("c",point.x);
                //删除取后值，否则取前值
                e.put("v",object.get(DELETEENTRY.equals(operateKey) ? HEAD_BACKVALUE : HEAD_FRONTVALUE));
                maps.add(e);
            }
            // The parent receives the cell maps, the spread manager (deserialized here if it was
            // not yet cached) and the operation key.
            Tuple<List<Map<String, Object>>,SpreadManager,String> result = Tuple.create(maps,getSpreadManager(),operateKey);
            returnDataToParent(result);
            getView().close();
        }
    }

    public SpreadManager getSpreadManager(){
        // Deserializes on the first call only; later calls return the same instance, so changes to
        // it are seen everywhere in this plugin.
        if (sm == null) {
            sm = (SpreadManager)ObjectSerialUtil.deSerializedBytes((String)getView().getFormShowParameter().getCustomParam("KEY_SPREAD_MODEL"));
        }
        return sm;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
}
