package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    /**
     * 在执行动态范围指定维度编辑，删除时检查是否选中范围内包含动态单元格，
     * 如包含则不可操作
     */
    private void checkIsInDynaScopeModify() {
        // The selection must be a two-ended range such as "B2:D5"; a rect without ":" makes
        // area[1] fail.
        String[] area = this.getSelectorRect().split(":");
        int[] startXY = ExcelUtils.pos2XY(area[0]);    //区域坐标转换
        int[] endXY = ExcelUtils.pos2XY(area[1]);

        List<PositionInfo> poss = getOverlapPositions(this.getSelectorRect());
        if (poss.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。","MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
        }
        poss.forEach(pos -> {
            if (pos.getBasePoints().isEmpty()) {
                return;
            }
            pos.getBasePoints().forEach(bp -> {	//有基准点
                String[] dynaRange = bp.getDynaRange().split(":");
                int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
                int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);
                // The whole selection is walked once per base point, but only cells that also fall
                // inside this position's data area are tested; pos2XY yields column then row, so
                // rows are passed first here.
                this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
                    String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                    if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {
                        boolean isInnerRange = false;
                        // Horizontal base points are checked by column only and vertical ones by
                        // row only, so a selected cell outside the float range on that axis passes
                        // even if the other axis lies inside it.
                        if (bp.isDirectHoriz()) {
                            if (cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
                                isInnerRange = true;
                            }
                        } else {
                            if (cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
                                isInnerRange = true;
                            }
                        }
                        if (isInnerRange) {
                            // The first floating cell found aborts the whole check, including the
                            // remaining positions and base points.
                            throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。","MultiViewTemplateProcess_19", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                });
            });
        });
    }

    private void handleDeleteAreaEvent() {
        List<PositionInfo> positions = this.getOverlapPositions(this.getSelectorRect());
        if (!positions.isEmpty()) {
            // Nothing is removed here; deletion happens only after Yes in confirmCallBack.
            this.getView().showConfirm(String.format(ResManager.loadKDString("是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。","MultiViewTemplateProcess_21", "fi-bcm-formplugin", new Object[0]),
                            positions.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList())), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deletearea_comfirm", this));
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。","MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 删除选中的数据区域
     */
    private void deleteAreaRelaSetting() {
        // Sequence info is refreshed before the positions and their sequence info are read below.
        TemplateSeqUtil.updateSequenceInfo(getSpreadModel());
        List<PositionInfo> positionInfoList = this.getOverlapPositions(this.getSelectorRect());
        List<String> areaList = new ArrayList<>(16);
        List<SequenceInfo> removeSequenceInfo = new ArrayList<>(16);
        // An empty overlap list makes this a silent no-op: no notification and nothing is cached.
        if (!positionInfoList.isEmpty()) {
            //带扩展信息的区域
            Set<PositionInfo> positionInfoSet = new HashSet<>(16);

            positionInfoList.forEach(ps -> {
                if (ps.getExtendInfo() != null) {
                    // Positions with extension info are flagged as changed and collected so their
                    // base cells can be updated in the cached old spread.
                    ps.getExtendInfo().setColChange(true);
                    positionInfoSet.add(ps);
                }

                //统一处理行次信息
                SequenceInfo sequenceInfo = ps.getSequenceInfo();
                if (sequenceInfo != null) {
                    removeSequenceInfo.add(sequenceInfo);
                }


                areaList.add(ps.getAreaRange());
                // The template entry is looked up by range before the spread area is removed,
                // keeping the template and spread models in step.
                AreaRangeEntry area = this.getTemplateModel().findAreaByArea(ps.getAreaRange());
                this.getSpreadModel().getAreaManager().removeArea(ps);
                cleanCrossCellInfo(ps.getAreaRange());
                this.getTemplateModel().getAreaRangeEntries().remove(area);
            });

            if (!positionInfoSet.isEmpty()) {
                SpreadManager manager = JsonSerializerUtil.toSpreadManager(getPageCache().get("oldspread"));
                boolean result = TemplateExtDataAreaUtil.updateOldExtPos(positionInfoSet, manager);
                // The float cache is rewritten only when a base cell actually changed.
                if (result) {//扩展区域的基准单元格已更新，同步到缓存中
                    MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
                }
            }

            //调整被删除区域相关联的行次区域
            TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);


            Tab reporttab = getControl("tab_view");
            // The selector is cached before the view is redrawn.
            this.getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(this.getSpreadSelector()));
            new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", true);
            cacheSpreadModel();
            cacheTemplateModel();
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除区域%s", "MultiViewTemplateProcess_22", "fi-bcm-formplugin", new Object[0]), areaList));
            // Cached dimension info is dropped because it may describe removed areas.
            this.getPageCache().remove("diminfo");
            this.getPageCache().put("isModified","true");//模板修改
        }
    }


    /**
     * 行次设置
     */
    private void openSeqSetting() {
        String select = this.getSpreadSelector().getRect();

        PositionInfo ps0 = this.getMappingFloatPosition(select, false);
        PositionInfo ps = checkAreaSetting(ps0, false);
        //弹出框
        FormShowParameter formShowParameter = new FormShowParameter();
        TemplateModel template=this.getTemplateModel();
        formShowParameter.setFormId("bcm_template_seqsetting");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The spread data is put on the template before it is serialized, so the form receives the
        // current sheet; reversing these two lines would send stale data.
        template.setData(this.getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
        formShowParameter.setCustomParam("ps", toByteSerialized(ps));
        formShowParameter.setCustomParam("select", select);
        formShowParameter.setCaption(ResManager.loadKDString("行次设置", "MultiViewTemplateProcess_102", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_template_seqsetting"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4SeqSetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        // Main-page controls stay disabled while the floating form is open.
        this.getView().setEnable(Boolean.FALSE, getVisibleCtrlKeys());
    }

    /**
     * 交叉点处理
     */
    private void handleModifyCrossSetting() {
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(this.getSpreadSelector().getStartPosition(), true);
        // The start cell must lie in a data area that has row or column dimensions before the
        // member list opens.
        if (rowColDimList.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。","MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]),
                    this.getSpreadSelector().getStartPosition()));
        }

        openFormPage("bcm_template_membsetlist", "modifyCrossCellF7");
    }

    /**
     * 设置或清除选中单元格的维度交叉信息
     */
    private void handleDimCrossSetting(boolean isClear) {
        List<PositionInfo> positions = this.getOverlapPositions(this.getSelectorRect());
        if (positions.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。","MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
        }

        List<RangeModel> rangeModels = positions.stream().map(ps -> new RangeModel(ps.getAreaRange())).collect(Collectors.toList());
        RangeModel rangeModel = new RangeModel(this.getSelectorRect());
        this.getEffectiveSheet().iteratorRangeCells(rangeModel, cell -> {
            // Selected cells outside every data area are left untouched.
            if (rangeModels.stream().anyMatch(e -> e.checkIsInArea(cell))) {
                // Clearing sets not_cross to true and wipes the cell's cross data and value;
                // setting stores false and keeps the value. edit_cross is removed in both cases.
                cell.setUserObject("not_cross", isClear);
                cell.removeUserObject("edit_cross");
                if (isClear) {
                    cell.removeUserObject("cross_nums");
                    cell.removeUserObject("cross_name");
                    cell.setMdDataDomain(false);
                    cell.setValue(null);
                }
            }
        });
        // The cross tab is redrawn so the change shows before the model is cached.
        new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
        cacheSpreadModel();
    }

    /**
     * 打开浮动设置
     */
    private void openFloatSetting() {
        String select=this.getSpreadSelector().getRect();

        PositionInfo ps0 = this.getMappingFloatPosition(select,true);
        PositionInfo ps = checkAreaSetting(ps0,true);
        //弹出框
        FormShowParameter formShowParameter = new FormShowParameter();
        TemplateModel template=this.getTemplateModel();
        formShowParameter.setFormId("bcm_template_floatsetting");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Same ordering as the row-setting form: setData must precede getTemplateModelSerial.
        template.setData(this.getSpreadModelSerial());
        // True when the model has no MYCOMPANY dimension at all, or when the template's rank
        // already contains it.
        formShowParameter.setCustomParam("mycompanyisrc",
                !MemberReader.isExistDimension(MemberReader.findModelNumberById(this.getModelId()), DimTypesEnum.MYCOMPANY.getNumber())
                        || this.getTemplateModel().getRank().contains(DimTypesEnum.MYCOMPANY.getNumber()));
        formShowParameter.setCustomParam("FilterDimensions", getFilterDimList());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
        formShowParameter.setCustomParam("ps", toByteSerialized(ps));
        formShowParameter.setCustomParam("select", select);
        formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_26", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_template_floatsetting"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        this.getView().setEnable(Boolean.FALSE, getVisibleCtrlKeys());
    }

    /**
     * 过滤维度列表
     */
    private List<String> getFilterDimList() {
        List<String> filterDimList = new ArrayList<>(16);
        this.getTemplateModel().getFilterDimensionEntries().forEach(filterDimensionEntry -> {
            filterDimList.add(filterDimensionEntry.getDimension().getNumber());
        });
        return filterDimList;
    }

    /**
     * 报表保存事件
     */
    protected void handleSaveEvent() {
        Object current_text = this.getPageCache().get("tab_current_key");
        // Saving runs only from the style tab; from any other tab the style tab is activated and
        // "dosave" is cached so the save can follow once that tab is shown.
        if ("tab_style".equals(current_text)) {
            invokeSaveEvent();
        } else {
            Tab reporttab = getControl("tab_view");
            reporttab.activeTab("tab_style");
            cacheTrueOrFalseFlag("dosave", true);
        }
    }

    /**
     * 保存事件
     */
    private void invokeSaveEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        // The save runs in a callback: the client returns the spread JSON and then calls
        // actionSave through invokeAction.
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    /**
     * 确认框关闭回调
     *
     * @param e                            确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String key = e.getCallBackId();
        switch (key) {
            case "deletearea_comfirm":
                // This id must match the one given to the confirm box when deleting an area, or
                // deletion never runs.
                if (MessageBoxResult.Yes == e.getResult()) {
                    deleteAreaRelaSetting();
                }
                break;
            case "save_comfirm":
                // Close flag and modified markers are set or cleared whatever the answer, so a No
                // closes without a second prompt.
                cacheTrueOrFalseFlag("close_window", true);
                this.getPageCache().remove("formulaedit");
                this.getPageCache().remove("isModified");
                if (MessageBoxResult.Yes == e.getResult()) {
                    // Saving from the close prompt still needs the save permission.
                    checkPerm("btn_save");
                    handleSaveEvent();
                } else {
                    this.getView().close();
                }
                break;
            case "exitorgtemplate_comfirm":
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
                    handleSaveEvent();
                }
                break;
            case "recoverOrgTemplate_comfirm":
                // Cancel leaves everything unchanged, Yes saves with the recover flag, and No
                // still saves but without that flag.
                if (MessageBoxResult.Cancel == e.getResult()) {
                    break;
                }
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getPageCache().put("recoverOrgTemplate", Boolean.TRUE.toString());
                }
                handleSaveEvent();
                break;
            default:
                break;
        }

    }

    /**
     * 检查行次区域与所属数据区域的行列范围是否一致
     */
    private Pair<Boolean, Pair<String, String>> checkSequenceInfo() {
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        // Areas are sorted top to bottom so that the mismatch reported is the topmost one.
        List<PositionInfo> postionInfoList = postionInfoSet.stream()
                .sorted(Comparator.comparing(o -> new RangeModel(o.getAreaRange()).getY_start()))
                .collect(Collectors.toList());

        for (PositionInfo positionInfo : postionInfoList) {
            if (positionInfo.getSequenceInfo() != null) {
                RangeModel areaRange = new RangeModel(positionInfo.getAreaRange());
                RangeModel seqArea = new RangeModel(positionInfo.getSequenceInfo().getSeqArea());
                // Direction 1 requires equal column (X) bounds; any other direction requires equal
                // row (Y) bounds. For example, area B3:E10 with a sequence area B2:E2 in direction
                // 1 passes, because both span B to E.
                if (positionInfo.getSequenceInfo().getDirect() == 1) {
                    if (areaRange.getX_start() == seqArea.getX_start() && areaRange.getX_end() == seqArea.getX_end()) {
                        continue;
                    } else
                        return Pair.onePair(false, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
                } else {
                    if (areaRange.getY_start() == seqArea.getY_start() && areaRange.getY_end() == seqArea.getY_end()) {
                        continue;
                    } else
                        return Pair.onePair(false, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
                }
            }
        }
        // Also true when no area has sequence info; the area pair is returned only on a mismatch,
        // as (sequence area, data area).
        return Pair.onePair(true, null);
    }

    /**
     * 区域新增后,更新到缓存
     */
    private void handleAreaSettingEvent() {
        this.addDataArea();
        this.getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(this.getSpreadSelector()));
        this.cacheSpreadModel();
        this.cacheTemplateModel();
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据开始位置[%s]设置成功。","MultiViewTemplateProcess_29", "fi-bcm-formplugin", new Object[0]),
                this.getSpreadSelector().getStartPosition()));
        //标记为区域设置区域变动
        this.getPageCache().put("areasetting","true");
    }

    private void addDataArea() {
        AreaRangeEntry areaEntry = addArea2TemplateModel();
        this.getTemplateModel().getAreaRangeEntries().add(areaEntry);
        PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
        // New areas are added as split positions, with no base point or extension info.
        newps.setSplit(true);
        this.getSpreadModel().getAreaManager().addArea(newps, null, null);

        // Existing cross data inside the new area is wiped, so the area starts without cross
        // settings.
        this.cleanCrossCellInfo(this.getSelectorRect());
    }

    /**
     * 清理指定区域的交叉区域信息
     * @param area 区域
     */
    private void cleanCrossCellInfo(String area) {
        SpreadUtils.cleanCellInfoBySpecifiedArea(this.getEffectiveSheet(), area, cell -> {
            // Every cell in the area loses its value, data-domain mark and all user objects, not
            // just the cross keys.
            cell.setValue(null);
            cell.setMdDataDomain(false);
            cell.clearAllUserObject();
        });
    }

    /**
     * 获取区域信息
     *
     * @return 模板区域信息
     */
    private AreaRangeEntry addArea2TemplateModel() {
        AreaRangeEntry area = new AreaRangeEntry(getTemplateModel());
        // The entry takes the current selection as its range and the selector's start cell as its
        // data start.
        area.setAreaRange(this.getSpreadSelector().getRect());
        area.setStartPosition(this.getSpreadSelector().getStartPosition());
        return area;
    }

    /**
     * 检查选中区域是否与已有数据区域重叠
     *
     * @return true:不重叠
     * false:重叠
     */
    private boolean checkDataPositionSettingCondition2() {
        AreaRangeEntry e = this.getOverlapAreaRange(this.getSpreadSelector().getRect());
        // Any overlap with an existing area blocks the setting and shows a tip instead of
        // throwing.
        if (e != null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择区域外的单元格后重试。","MultiViewTemplateProcess_31", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
