package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import org.apache.commons.collections.MapUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    /**
     * 切换页签显示
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Cached before branching, so the target tab key is still available when the switch is
        // deferred behind the save confirmation.
        this.getPageCache().put("tabkey_selected", tabKey);
        //如果可以自动保存
        if (needAutoSave() && !checkPeriodCanNotSave() && isHasPerm() && !isWorkPaperTemplate()) {
            // On this path the tab is neither switched nor reloaded here. That happens after the
            // "change_confirm" answer.
            this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
        } else {
            // Stores the selected cell on the outgoing tab before switching, so that tab keeps its
            // selection.
            if (this.getSpreadSelector(false) != null && this.getCurrentReportTabInfo() != null) {
                this.getCurrentReportTabInfo().setSelectCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
            }
            switchTab(tabKey);
            this.showTipsUpdateTemplate();
            this.loadReport();
        }
    }

    public boolean isHasPerm(){
         int isHasPerm = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo("cm").getId(), "bcm_report_list", "4715a0df000000ac");
         // Only a result of 1 counts as permitted.
         return isHasPerm == 1;
    }

    @Override
    protected void setFloatF7Cell() {
        // The float direction is cached once, from the first base point found. Later base points
        // do not overwrite it.
        boolean hasCache = false;
        for(PositionInfo positionInfo: getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            for(BasePointInfo basePointInfo: positionInfo.getBasePoints()) {
                //遍历动态区域，设置F7单元格
                this.setF7CellByBaseInfo(basePointInfo);
                if (!hasCache) {
                    FloatLogicImpl.cacheFloatType(getPageCache(), basePointInfo.isDirectHoriz());
                    hasCache = true;
                }
            }
        }
    }

    private void setF7CellByBaseInfo(BasePointInfo basePointInfo) {
        // Offsets already handled in this float area. The first inner line at an offset gets F7
        // type 0 (typing allowed) and later lines at the same offset get type 1 (enum only). For
        // example, offsets 2, 2, 3 give types 0, 1, 0.
        List<Integer> loca = new ArrayList<>();
        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
            // An offset of -1 is skipped without being recorded, so it never affects the type of
            // other lines.
            if (basePointInnerLineInfo.getOffset() == -1) {
                continue;
            }
            //f7 type： 0-输入框输入放 1不可输入只能枚举
            int f7type = loca.contains(basePointInnerLineInfo.getOffset()) ? 1 : 0;
            //如果有参数，全部不支持输入
            if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                f7type = 1;
            }

            // The offset is recorded before the empty-range check. A line whose range comes back
            // empty still turns later lines at the same offset into type 1.
            loca.add(basePointInnerLineInfo.getOffset());
            String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
            if (innerLineRange.isEmpty()) {
                continue;
            }
            // For a range such as "A3:D3", the first part "A3" is passed as the start cell.
            String[] innerLineRangeArr = innerLineRange.split(":");
            TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
        }

    }


    @Override
    protected void enableControl() {
        // The report is locked only when a bp number exists that is not "CSTE", the report is not
        // csl, and the entity is not a leaf.
        boolean exitButNotisCSTE = false;
        String bpnumber = FloatLogicImpl.getBpNumber(getSpreadModel());
        if(bpnumber != null && !"CSTE".equals(bpnumber)) {
            exitButNotisCSTE = true;
        }
        List<Map<String, Object>> cells = new ArrayList<>();
        // A single range from (0, 0) covering the sheet's maximum row and column counts, i.e. the
        // whole sheet.
        Map<String, Object> cell = new HashMap<>(4);
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), getEffectiveSheet().getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());
        cells.add(cell);

        if (!this.isCsl() && exitButNotisCSTE &&  !isLeafNodeOfEntity()) {
            setRPTEnable(false, new String[]{"btn_save"});
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", cells);
        } else {
            setRPTEnable(true, new String[]{"btn_save"});
            SpreadClientInvoker.invokeUnLockCellMethod(getClientViewProxy(), "report", cells);
        }

    }


    /**
     * 浮动维度枚举
     */
    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        // The period check runs before the permission check. Each one stops the click after
        // showing its tip.
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkChangeFloatF7ByPerm(cell)) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Looked up before the extended-float check but used only after it. Extended float columns
        // take precedence over inner-line float settings.
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);

        if (showExtFloatF7(row, col)) {
            return;
        }

        if (innerInfo == null || innerInfo.length == 0) {
            return;
        }
        // With a single float dimension, its member F7 opens directly instead of the
        // multi-dimension selection form.
        if (innerInfo.length == 1) {
            //只有一个，不需要弹出多选界面
            QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
            this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
            QFilter filter = null;
            try {
                filter = TemplateFloatUtil.getFilterByInnerInfo(innerInfo[0], getTemplateModel().getModelId(),dimObj.getLong("id"));
            } catch (Exception e) {
                getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0])
                        , getTemplateModel().getName(), e.getMessage() ));
                return;
            }
            // When the float setting gives no filter, every member of the dimension is offered.
            if(filter==null){
                filter =new QFilter("dimension", "=", dimObj.get("id"));
            }
            ItemClassEdit bsEdit0 = (ItemClassEdit)this.getControl("spreadf7");
            SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
            bsEdit.setQFilter(filter);
            bsEdit.addBeforeF7SelectListener(this);
            bsEdit.click();
        } else {
            // With several float dimensions, a modal form is opened. Its result comes back through
            // the "cellF7" close callback.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_template_membsetlist");
            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            PositionInfo e = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
            formShowParameter.setCustomParam("areaRange", e.getAreaRange());
            formShowParameter.setCustomParam("originalarearange", e.getOriginalAreaRange());
            Map<String, Long> dimMemberMap =  TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), getModelId());
            if (dimMemberMap != null) {
                formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(dimMemberMap));
            }
            //判断行：true；列：false
            boolean isRowDim = e.getBasePoints().get(0).getDirect() != 1;
            if (isRowDim) {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
            } else {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
            }
            formShowParameter.setCustomParam("isRowDim", isRowDim);
            formShowParameter.setCustomParam("isFloat", "true");
            String[] nums = new String[innerInfo.length];
            for (int i = 0; i < nums.length; i++) {
                nums[i] = innerInfo[i].getDimension().getNumber();
            }
            formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums));
            formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
            formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo));
            CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }


    private boolean showExtFloatF7(int row, int col) {
        //先判断是否是浮动维度
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
        // Returns false only when the cell is not in an extended float column of this area. True
        // means the click was handled, including when an error tip was shown.
        if (posInfo == null || posInfo.getExtendInfo() == null) return false;
        String dimNumber = getExtColNumber(row, col);
        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(dimNumber)) {
                QFilter numberFilter = new QFilter("number", "=", dimNumber);
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
                this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
                QFilter filter = null;
                try{
                    filter =  TemplateFloatUtil.getFloatQFilter(getTemplateModel().getModelId(),dimObj.getLong("id"),
                            floatdim.getDynaMembScopes(), dimNumber);
                    // With no dynamic member scopes, a fixed member restricts the filter to that
                    // one member number.
                    if(floatdim.getDynaMembScopes().isEmpty() && floatdim.getMember()!=null){ //如果范围为空，同时有固定成员
                        filter.and(new QFilter("number","=", floatdim.getMember().getNumber()));
                    }
                }catch (Exception e){
                    getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0])
                            , getTemplateModel().getName(), e.getMessage()));
                    return true;
                }
                // A fixed member narrows the list to that member number and also excludes
                // shared-storage members.
                if (filter != null && floatdim.isFixMember()) {
                    filter.and(new QFilter("number", "=",floatdim.getMember().getNumber()));
                    filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                if (filter == null) {
                    filter = new QFilter("dimension", "=", dimObj.get("id"));
                }
                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                bsEdit.setQueryInfo(this.getModelNumber(), dimNumber, floatdim.getDynaMembScopes());
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
                return true;
            }
        }
        return false;
    }

    public String getExtColNumber(int row, int col) {
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
        if (posInfo == null) {
            return "";
        }
        // Uses the top-left cell of the area range.
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        // The header row is the row just above the area's first cell. If the area starts at index
        // 0, that row itself is used, because there is no row above it.
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        String dimNumber = getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();

        return dimNumber;
    }

    /**
     * Returns the column's dimension number only when it is one of the area's float dimensions,
     * otherwise an empty string.
     */
    public String getExtFloatNumber(int row, int col) {
        String dimNum = getExtColNumber(row, col);
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
        if (posInfo == null) {
            return "";
        }
        if (posInfo.getExtendInfo() != null) {
            List<String> floatDims = posInfo.getExtendInfo().getFloatDimNums();
            if (floatDims.contains(dimNum)) {
                return dimNum;
            }
        }
        return "";
    }

    /**
     * 点击单元格下拉框 加载枚举值
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        // Lookup order: extended float columns first, then inner-line float dimensions, then plain
        // enum values.
        boolean isLookUp = CellEventService.extFloatF7LookUpData(args, this, this.getSpreadModel(), "report", getClientViewProxy());
        if (isLookUp) {
            return;
        }
        //浮动类型维度
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), args.getR(), args.getC());
        if (innerInfo != null && innerInfo.length != 0) {
            // A cell with several float dimensions gets no lookup data here, but it also does not
            // fall through to enum values.
            if (innerInfo.length == 1) {
                CellEventService.setFloatLookUpMembers(args, this, "report", getClientViewProxy(),
                        innerInfo[0].getDimension().getNumber(), innerInfo[0].getDynaMembScopes());
            }
            return;
        }
        Map<String, Object> data = CellEventService.setEnumValues(getModelId(), getSpreadModel(), getPageCache(), args);
        if (MapUtils.isNotEmpty(data)) {
            getClientViewProxy().invokeControlMethod("report", "setLookupData", new Object[]{data});
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。", "AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 设置回单元格
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), arg.getR(), arg.getC());
        //浮动成员的显示方式
        PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), arg.getR(), arg.getC());
        // 0 means no display pattern was found. Otherwise the enum ordinal is shifted by one, so
        // the first pattern constant is sent as 1.
        int ordinal = pattern==null ? 0 : pattern.ordinal()+1;
        if (innerInfo == null || innerInfo.length == 0) {
            Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
            try {
                if (DataTypeEnum.ENUMTP == this.getCellDataType(cell)) {
                    if (cell.setValue(arg.getName())) {
                        this.setModified(true);
                    }
                } else {
                    // A non-numeric name makes the BigDecimal constructor throw
                    // NumberFormatException. That lands in the catch below, where the name is kept
                    // as text.
                    BigDecimal va = new BigDecimal(arg.getName());
                    if (cell.setValue(va)) {
                        this.setModified(true);
                    }
                }
            } catch (Exception e) {
                // On this path setModified is not called. For an extended float column, the chosen
                // item is also passed on as a single selected row through fillF7callBack.
                cell.setValue(arg.getName());
                PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
                if (posInfo != null && posInfo.getExtendInfo() != null) {
                    String dimNumber = getExtColNumber(arg.getR(), arg.getC());
                    for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
                        if (floatdim.getDimension().getNumber().equals(dimNumber)) {
                            ListSelectedRowCollection resulst = new ListSelectedRowCollection();
                            ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
                            selectedRow.setName(arg.getName());
                            selectedRow.setNumber(arg.getNumber());
                            resulst.add(selectedRow);
                            fillF7callBack(false, resulst);
                        }
                    }
                }
            }
            // The cell is flagged as changed on every non-float path, including the failed-parse
            // path.
            cell.setChangeVal(true);
            PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
            if (posInfo != null) {
                if (posInfo.getExtendInfo() != null) {
                    String dimNumber = getExtFloatNumber(arg.getR(), arg.getC());
                    if (!StringUtils.isEmpty(dimNumber)) {
                        setSpreadF7ItemBuildUserObject(arg, dimNumber);
                    }
                }
            }
            // The spread model is cached before the new cell value is pushed to the client.
            this.cacheSpreadModel();
            this.invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(arg.getR(), arg.getC(), cell.getValue())));
            return;
        }
        String dimNum = innerInfo[0].getDimension().getNumber();
        // 浮动成员处理
        List<String> numbers = setSpreadF7ItemBuildUserObject(arg, dimNum);
        invokeJsupdateCellValues(arg.getR(), arg.getC(), ordinal);

        PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), arg.getR(), arg.getC());
        // Collects the dependent cells in the float area at the selected row and column that must
        // be cleared after the member changes.
        List<Map<String, Object>> cells = collectNeedToClearCell(
                FloatLogicImpl.isDirectHoriz(this.getPageCache()),
                ps,
                getF7SelectRow(),
                getF7SelectCol(),
                true, true, true);

        if(!cells.isEmpty()){
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cells));
        }
        this.setMsgBack2Cell(arg.getR(), arg.getC(), null, false, true);
        // 按浮动方向设置枚举样式
        setEnumStyle(arg, ps);
        RangeModel rangeModel;
        // A horizontal float is identified by column index, a vertical float by row index.
        if(this.isDirectHoriz()){
            rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getC()));
        } else{
            rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getR()));
        }
        controlFloatStyle(numbers, rangeModel);
        // Pushes the accumulated commands first, then caches the updated model.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
        cacheSpreadModel();
    }

    private List<String> setSpreadF7ItemBuildUserObject(F7ItemFillBackArgs arg, String dimNum) {
        // Member numbers are collected before the cell's members are replaced, so the caller
        // receives the previous members. Null entries are skipped.
        List<String> numbers = new ArrayList<>(16);
        Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        if (memberFromUserObject != null) {
            for(IDimMember m : memberFromUserObject){
                if(m != null){
                    numbers.add(m.getNumber());
                }
            }
        }
        // An empty number means the selection was cleared. The cell loses its members and no
        // dimension is loaded.
        if (StringUtils.isEmpty(arg.getNumber())) {
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
        } else {
            QFilter numberFilter = new QFilter("number", "=", dimNum);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
            IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
            IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
            // Clearing before adding leaves the cell holding exactly one member.
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }
        return numbers;
    }

    protected void setEnumStyle( F7ItemFillBackArgs arg, PositionInfo ps ) {
        // Horizontal floats pass the column list with no rows, and vertical floats pass the row
        // list with no columns.
        if(FloatLogicImpl.isDirectHoriz(this.getPageCache())){
            EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), null,
                    Collections.singletonList(arg.getC()), ps.getAreaRange());
        }else {
            EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), Collections.singletonList(arg.getR()), null,
                    ps.getAreaRange());
        }
    }
}
