package kd.fi.bcm.formplugin.template.multiview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);
    private boolean isMockCreateNewData = false;
    /**
     * 行列调整
     *
     * @param info
     * @return 需要删除的区域
     */
    private List<SequenceInfo> adjustPosition(AskExcuteInfo info) {
        boolean isDelete = info.getMethod() == RowColExcuteEnum.DELETECOL || info.getMethod() == RowColExcuteEnum.DELETEROW;
        List<Integer> list = info.getOperationdata();
        // Starts at 1 and goes up after each index, so it equals list.size() only while the last
        // index is handled.
        AtomicInteger count = new AtomicInteger(1);
        AtomicBoolean flag = new AtomicBoolean(false);
        List<SequenceInfo> sequenceInfos = new ArrayList<>(16);
        list.forEach(dealdata -> {
            // The delta is -1 for a delete and +1 for an insert. Each index in the operation data
            // gets its own event, so the areas shift once per index.
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), isDelete ? -1 : 1);
            if (info.isUndo()) {
                adjust.setUndo(true);
            }
            //区域调整
            getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
                //起始位置
                PositionInfo pos = getSpreadModel().getAreaManager().findPositionInfo(areaRangeEntry.getStartPosition(), areaRangeEntry.getAreaRange());
                if (pos != null) {
                    Point startPoint = ExcelUtils.pos2Point(pos.getStartPosition());
                    String areaRange = pos.getAreaRange();
                    Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);
                    // The old sequence info is kept before adjustRange, so an area that loses its
                    // sequence info or collapses still has something to return for deletion.
                    SequenceInfo oldSequenceInfo=pos.getSequenceInfo();
                    pos.adjustRange(adjust);
                    RangeModel rangeModel=new RangeModel(pos.getAreaRange());
                    // An adjusted area counts as emptied when its start passes its end on either
                    // axis, for example columns 3..2 after deleting column 3 of a one-column area.
                    if(null==pos.getSequenceInfo() || rangeModel.getX_start()>rangeModel.getX_end() || rangeModel.getY_start()>rangeModel.getY_end()){
                        sequenceInfos.add(oldSequenceInfo);
                    }
                    areaRangeEntry.setAreaRange(pos.getAreaRange());
                    areaRangeEntry.setStartPosition(pos.getStartPosition());
                    boolean isUndoFirstRC = info.isUndo() && (info.getOperation() == 0 ? startPoint.y == dealdata.intValue() : startPoint.x == dealdata.intValue());
                    //提交之前只需要调整一次即可，多次调整会重复修改数据,undo操作没有共存性，所以undo不需要修正数据维度
                    if (!isUndoFirstRC && !isDelete && (info.getOperation() == 0 ? startPoint.y == dealdata.intValue() : startPoint.x == dealdata.intValue()) && list.size() == count.get()) {
                        correctCellUserObject(pos, info.getOperation(), areaRangeEntry, count.get());
                    }

                    // Uses the bounds read before adjustRange. One index inside any area is enough
                    // to show the tip once after the loop.
                    if (info.getOperation() == 0 ? (dealdata >= startPoint.y && dealdata <= endPoint.y) : (dealdata >= startPoint.x && dealdata <= endPoint.x)) {
                        flag.set(Boolean.TRUE);
                    }
                }
            });
            count.incrementAndGet();

        });

        if (flag.get()) {
            getView().showTipNotification(ResManager.loadKDString("数据区域已经变动，需维护维度及成员。", "MultiViewTemplateProcess_75", "fi-bcm-formplugin", new Object[0]));
        }
        return sequenceInfos;
    }

    private String checkColField(List<Integer> operationdata) {
        // Returns the first blocking message for the columns to delete, or an empty string.
        Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
        AtomicReference<String> tips = new AtomicReference<>("");
        if (!postionInfoSet.isEmpty()) {
            Map<String, Long> map = TemplateExtendModelRefUtil.getExtDataModelMap(postionInfoSet, getModelId());
            if (!map.isEmpty()) {
                Set<Long> extIds = new HashSet<>(16);
                postionInfoSet.forEach(ps -> {
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if (extendInfo != null && map.get(extendInfo.getExtModelNumber()) != null) {
                        extIds.add(map.get(extendInfo.getExtModelNumber()));
                    }
                });

                Map<Long, ExtendsModel> extendsModelMap = TemplateExtendModelRefUtil.batchGetExtendsModels(extIds);
                // anyMatch is only used to stop at the first problem, and its result is dropped.
                // The message in tips carries the outcome, and it stays empty when every column
                // may be deleted.
                postionInfoSet.stream().anyMatch(ps -> {
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if (extendInfo != null) {
                        return operationdata.stream().anyMatch(colIndex -> {
                            String[] splitArr = ps.getAreaRange().split(":");
                            int startcol = ExcelUtils.pos2X(splitArr[0]);
                            int startrow = ExcelUtils.pos2Y(splitArr[0]);
                            int endcol = ExcelUtils.pos2X(splitArr[1]);
                            if (startcol <= colIndex && endcol >= colIndex) {
                                // The extend column number is read from the cell one row above the
                                // area's start row, in the column being deleted.
                                Cell cell = getEffectiveSheet().getCell(startrow - 1, colIndex);
                                if (map.get(extendInfo.getExtModelNumber()) != null && cell.getUserObject("ext_col") != null) {
                                    String colNumber = (String) cell.getUserObject("ext_col");
                                    // Read-only or query templates skip the required-field check.
                                    // The formula reference check still applies to them.
                                    if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())) {
                                        List<String> mustInputColField = TemplateExtendModelRefUtil.getMustInputColField(extendsModelMap.get(map.get(extendInfo.getExtModelNumber())));
                                        if (!mustInputColField.isEmpty()) {
                                            if (mustInputColField.contains(colNumber)) {
                                                tips.set(ResManager.loadKDString("删列失败，删除列中存在拓展数据模型中设置的唯一性校验字段或必录字段。", "MultiViewTemplateProcess_107", "fi-bcm-formplugin", new Object[0]));
                                                return true;
                                            }
                                        }
                                    }
                                    /**
                                     * 如果 fx 有引用 删除的列字段那么不行
                                     */
                                    List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();
                                    if (!calculateInfos.isEmpty()) {
                                        if (calculateInfos.stream().anyMatch(calculateInfo -> new FormulaCheckModel().isHaveColField(calculateInfo.getFormula(), colNumber))) {
                                            tips.set(ResManager.loadKDString("删列失败，删除列中存在被公式列引用的列字段成员。", "MultiViewTemplateProcess_117", "fi-bcm-formplugin", new Object[0]));
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            } else {
                                return false;
                            }
                        });
                    } else {
                        return false;
                    }
                });
            }

        }
        return tips.get();
    }


    /**
     * Indexes outside the area's column span leave the extend info unchanged.
     */
    private void deleteExtColField(PositionInfo pos, int colIndex) {
        String[] splitArr = pos.getAreaRange().split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int startrow = ExcelUtils.pos2Y(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        if (startcol <= colIndex && endcol >= colIndex) {
            ExtendInfo extendInfo = pos.getExtendInfo();
            if (extendInfo != null) {
                Cell cell = getEffectiveSheet().getCell(startrow - 1, colIndex);
                if (cell.getUserObject("ext_col") != null) {
                    String colNumber = (String) cell.getUserObject("ext_col");
                    // The entity column is not a column field. Deleting it only turns off showing
                    // the data-source org.
                    if (DimTypesEnum.ENTITY.getNumber().equals(colNumber)) {
                        extendInfo.setShowDataSourceOrg(false);
                    } else {
                        extendInfo.removeColField(colNumber);
                    }
                    pos.setExtendInfos(extendInfo);
                }
            }
        } else {
            return;
        }
    }

    /**
     * Moves dimension members from the line offset rows or columns after the area start back onto
     * the start line. Operation 0 means rows are handled.
     */
    public void correctCellUserObject(PositionInfo pos, int operation, AreaRangeEntry areaRangeEntry, int offset) {
        Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
        Point point = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[0]);
        boolean dealRow = operation == 0;
        List<String> dimNumbers = getDimNumber(areaRangeEntry, dealRow);
        int end = dealRow ? endPoint.x : endPoint.y;
        int start = dealRow ? point.x : point.y;
        // Walks from the end back to the start. The start cell is the one that splits its members,
        // so it is handled last.
        for (int i = end; i >= start; i--) {
            Cell cell = dealRow ? getEffectiveSheet().getCell(point.y + offset, i) : getEffectiveSheet().getCell(i, point.x + offset);
            List<DimMember> userObject = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
            if (userObject != null) {
                List<DimMember> dimMembers = new ArrayList<>(10);
                // The first cell keeps its own dimensions on the copied line and moves the other
                // members to the start line. Every other cell gives up all its members.
                if ((dealRow && i == point.x) || (i == point.y && !dealRow)) {
                    //默认前面复制了数据需要保留原有维度关系，不需要修改,修改方向要反过来
                    Iterator<DimMember> iterator = userObject.iterator();
                    while (iterator.hasNext()) {
                        DimMember dimMember = iterator.next();
                        if (!dimNumbers.contains(dimMember.getDimension().getNumber())) {
                            dimMembers.add(dimMember);
                            iterator.remove();
                        }
                    }
                } else {
                    //后面预留出的列维度关系待修改
                    dimMembers = cloneDimMemberList(userObject);
                    cell.clearMembersOfUserObject();
                }
                // The copied line loses its value. The collected members go onto the same column
                // or row of the area's start line.
                cell.setValue(null);
                Cell cell1 = dealRow ? getEffectiveSheet().getCell(point.y, i) : getEffectiveSheet().getCell(i, point.x);
                cell1.setUserObject("KEY_DIM_FLAG", dimMembers);

            }
        }
    }


    private void handleUpdateValueEvent(Cell cell) {
        mergeInvokeUpdateValueCommands(TemplateUtil.updateCellDimMems(this.getTemplateModel(), this.getSpreadModel(), cell));
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        // Binds R, C and Z to formula sync, the background config view and the diff view, on top
        // of the base shortcuts.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "syncFormulas", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "lookBackgroundConfig", "C", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "showDiff", "Z", true, true, true);
    }

    /**
     * Asks the client for the spread JSON. The callback invokes showDiff with that JSON.
     */
    public void showDiff() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showDiff");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    public void showDiff(String json) {
        Map<String, Object> customs = new HashMap<>(16);
        // Sends the differences between the JSON and the server-side spread model to the floating
        // difference form, along with the serialized spread model.
        customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, this.getSpreadModel(), false)));
        customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
        // The template model is sent only for templates saved by dimension.
        if (getTemplateModel().isSaveByDim()) {
            customs.put("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        }

        getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference", ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A mocked create-new-data event only runs the base class handling.
        if (isMockCreateNewData) {
            return;
        }
        if (this.getFormCustomParam("read") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。", "MultiViewTemplateProcess_5", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put("rank", (String) this.getFormCustomParam("rank"));
        contructReportTab();
        rebuildPageViewPanel();//构造视图切割面板 填充数据

        //同时提交，协同上来的，当用户保存完退出后，getTemplateModel获取不到值，所以通过自定义属性来传递值
        Boolean isListEntry = (Boolean) this.getFormCustomParam("List_entry");
        if (isListEntry == null) {
            isListEntry = false;
        }
        // List_entry is treated as false when absent.
        if (isListEntry) {
            //存到pagecache
            getPageCache().put(KEY_TEMPLATE_MODEL, (String) this.getFormCustomParam(KEY_TEMPLATE_MODEL));
        }

        //注册公式
        try {
            // A formula registration failure is only logged, so the template still opens.
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }
        //新增行列后 公式修复
        this.adjustExtendColChange();
        //切换到表格视图
        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        initUnitInfo();
        intBtnSaveState();
        this.getPageCache().put("mapposforeb", getTemplateModel().getVarJson());
        setButtonVisible();
        // The view tab only appears for templates saved by dimension.
        if(!getTemplateModel().isSaveByDim()){
            getView().setVisible(false,"tab_view");
        }
        registSpreadShortcutKey();
        setViewSpreadJs();
        lockToolbarItemsIfOnlyRead();
        //设置互斥
        mutexControl();
        //设置样式
        setSheetStyle();
        // Caches the model id as a string for later requests on this page.
        getPageCache().put("KEY_MODEL_ID", Long.toString(getTemplateModel().getModelId()));
        sendShowLockCell();
    }
    public void sendShowLockCell() {
        // The lock-cell display is only sent when the licence is below V6.
        if (BcmLicenceControl.lessThanV6()) {
            SpreadClientInvoker.invokeShowLockCell(this.getClientViewProxy(), "template_spread", true);
        }
    }

    private void setSheetStyle() {
        // Only new templates get the 0.9 zoom and a default row height of 14 on sheet index 0.
        if (getFormCustomParam("isNew") != null) {
            Map<String, Object> params = new HashMap<>(16);
            params.put("zoom", "0.9");
            SpreadClientInvoker.invokeZoomSetChange(getClientViewProxy(), getSpreadKey(), params);
            Map<String, Object> setting = new HashMap<>(2);
            setting.put(SpreadProperties.SetSheetDefaultsMethod.ROWHEIGHT.k(), "14");
            Map<String, Object> data = new HashMap<>(2);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SI.k(), 0);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SETTING.k(), setting);
            SpreadClientInvoker.invokeSetSheetDefaultsMethod(getClientViewProxy(), "template_spread", data);
        }
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // The zoom change is forwarded as a command to the bcm_multiviewtemplate page.
        CommandParam com=new CommandParam("bcm_multiviewtemplate","bcm_multiviewtemplate","zoomChange",zoomChange);
        sendMsg(this.getView(),com);
    }
}
