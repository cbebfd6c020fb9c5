package kd.fi.bcm.formplugin.template.multiview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * 多视图模板设计器
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private boolean isFromChangeArea = false;


    /**
     * Opens a child form configured by callBackId. Some cases return early with a tip, and then no
     * form is shown. The callback is registered under the same callBackId so the close handler can
     * tell which form returned. callBackId must not be null, because a switch on a null String
     * throws NullPointerException.
     */
    private void openFormPage(String formId, String callBackId) {
        TemplateModel template = getTemplateModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

        // An unrecognised callBackId still opens the form, with only the shared parameters set
        // before and after this switch.
        switch (callBackId) {
            case "callBack4DimSetting":
                formShowParameter.setCustomParam("hasSplit", hasSplit());
                formShowParameter.setCaption(
                        ResManager.loadKDString("\u7ef4\u5ea6\u8bbe\u7f6e", "MultiViewTemplateProcess_47", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                // The id != filter excludes this template, so the query asks whether any other
                // template exists in the same group. "exist" is passed as the negation, true when
                // none does.
                QFilter filter2 =
                        new QFilter("id", "!=", Long.valueOf(templateModel.getId()));
                QFilter filter = new QFilter("group", "=", Long.valueOf(templateModel.getGroup()));
                QFilter[] filters = new QFilter[]{filter2, filter};
                boolean flag = QueryServiceHelper.exists("bcm_templateentity", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCaption(
                        ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f", "MultiViewTemplateProcess_48", "fi-bcm-formplugin", new Object[0]));
                break;


            case "callBack4BaseweaveSetting":
                //用于代表是编制说明
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(
                        ResManager.loadKDString("\u7f16\u5236\u8bf4\u660e", "MultiViewTemplateProcess_49", "fi-bcm-formplugin", new Object[0]));
                break;

            case "callBack4MembSetting":
                // The checks run in order: any area defined, an area under the selection, then a
                // start position. Each one fails with a tip and opens nothing.
                if (template.getAreaRangeEntries().isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u533a\u57df\u3002", "MultiViewTemplateProcess_32",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
                if (e == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u9009\u62e9\u4f4d\u7f6e\u672a\u8bbe\u7f6e\u533a\u57df\u4fe1\u606f\u3002",
                                    "MultiViewTemplateProcess_33", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (StringUtils.isEmpty(e.getStartPosition())) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u672a\u8bbe\u7f6e\u6570\u636e\u5f00\u59cb\u4f4d\u7f6e\uff0c\u8bf7\u8bbe\u7f6e\u3002", "MultiViewTemplateProcess_34", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //区域:行列维位置  拆分多维视图
                formShowParameter.setCaption(
                        String.format(ResManager.loadKDString("\u884c\u5217\u7ef4\u4f4d\u7f6e - %s", "MultiViewTemplateProcess_50", "fi-bcm-formplugin", new Object[0]),
                                e.getAreaRange()));
                formShowParameter.setCustomParam("areaRange", e.getAreaRange());
                formShowParameter.setCustomParam("startPosition", e.getStartPosition());
                this.getPageCache().put("current_area", e.getAreaRange());
                // The cache entry is written only when the flag is true. A false flag leaves any
                // earlier "isFromChangeArea" entry in place.
                if(this.isFromChangeArea){
                    this.getPageCache().put("isFromChangeArea", "true");
                }

                formShowParameter.setCustomParam("isFromChangeArea",this.isFromChangeArea);


                break;
            case "cellF7"://单元格F7元素切割
                // xy2Pos takes the column first, then the row.
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()), false);
                List<String> entityList = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entityList.add(tuple.p1));
                // An empty list means the selected cell is outside every data area with row or
                // column dimensions. A tip is shown instead of the F7.
                if (entityList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u6548\u7684F7\u9009\u62e9\uff0c\u56e0\u6240\u9009\u5355\u5143\u683cF7\u4e0d\u5728\u6709\u6548\u7684\u6570\u636e\u533a\u57df\u5185\uff0c\u8bf7\u68c0\u67e5\uff01", "MultiViewTemplateProcess_51", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Map<String, Long> selectCellMembers = this.getSelectCellMembers(entityList, false);
                PositionInfo e1 = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", e1.getAreaRange());
                // "ids" is omitted rather than sent as an empty map when the cell has no selected
                // members.
                if (!selectCellMembers.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                }
                formShowParameter.setCustomParam("positionType", this.judgeDimOnSelectCellPositionType(getSelectorStartRow(), getSelectorStartCol()).getValue());
                //行锁定、列锁定
                String lock = this.getLockType(e1);
                if (StringUtils.isNotEmpty(lock)) {
                    formShowParameter.setCustomParam("lock", lock);
                }
                String lockDim = this.getLockDim();
                if (StringUtils.isNotEmpty(lockDim)) {
                    formShowParameter.setCustomParam("lockDim", lockDim);
                }
                //过滤维度
                List<String> filterDimList = this.getFilterDimList();
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(filterDimList));
                break;
            case "modifyCrossCellF7":
                //交叉视图，区域维度选中
                List<Tuple<String, String, String>> rowColDimList2 = findRowColDimList(getSpreadSelector().getStartPosition(), true);
                List<String> entityList2 = new ArrayList<>(16);
                rowColDimList2.forEach(tuple -> entityList2.add(tuple.p1));
                Map<String, Long> selectCellMembers2 = this.getSelectCellMembers(entityList2, true);
                PositionInfo e2 = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", e2.getAreaRange());
                if (!selectCellMembers2.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers2));
                }
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCROSS.getValue());
                formShowParameter.setCustomParam("checkAllFill", true);
                List<String> filterDimList2 = this.getFilterDimList();
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(filterDimList2));
                break;

            case "callBackweaveinfo":
                formShowParameter.setCaption(ResManager.loadKDString("\u8bf7\u586b\u5165\u7f16\u5236\u4fe1\u606f", "MultiViewTemplateProcess_52", "fi-bcm-formplugin", new Object[0]));
                formShowParameter.setCustomParam("selectrow", getSelectorStartRow());
                formShowParameter.setCustomParam("selectcol", getSelectorStartCol());
                break;
            case "callBack4FloatSetting":
                // Floating instead of modal, so the visible controls are disabled here while the
                // form is open. Nothing in this method re-enables them.
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().setEnable(false, this.getVisibleCtrlKeys());
                break;
            case "callBack4paramSetting":
                formShowParameter.setCustomParam("isallowaddic", getTemplateModel().isAllowaddic());
                formShowParameter.setCustomParam("isautocalculate", getTemplateModel().isAutoCalculate());
                // Only the first sheet is consulted for these sheet-level flags.
                formShowParameter.setCustomParam(SheetConstant.ISONLYSHOWBEFCURPERIOD, getSpreadModel().getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD));
                formShowParameter.setCustomParam("alternatefloat", AutoFloatUtil.isAlternateFloat(this.getSpreadModel().getBook().getSheet(0)));
                // 传递业务重分类参数类
                formShowParameter.setCustomParam("accountreclass", getTemplateModel().getAccountreclass());
                formShowParameter.setCustomParam("issavebydim", getTemplateModel().isSaveByDim());
                formShowParameter.setCustomParam("ischeckstatus", getTemplateModel().getIsCheckStatus());
                formShowParameter.setCustomParam("uncheckentity", getTemplateModel().getUnCheckEntity());
                formShowParameter.setCustomParam("isdefaulthasauth", getTemplateModel().getIsDefaultHasAuth());
                formShowParameter.setCustomParam("isWeaveReport", !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel()));
                break;
            case "callBack4ExtendAreaSetting":
                // The selection is checked against the existing position infos before the form is
                // configured.
                TemplateFloatUtil.checkAreaForExt(null, this.getSpreadSelector().getStartPosition(), this.getSpreadModel().getAreaManager().getPostionInfoSet());
                formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                // True only for a template that is not read-only and whose usage is FORWEAVE.
                formShowParameter.setCustomParam("isweavetemplate", !getTemplateModel().getIsOnlyRead() && getTemplateModel().getUsage().equals(TemplateUsageEnum.FORWEAVE.getValue()));
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().setEnable(false, this.getVisibleCtrlKeys());
                break;
            case "callBack4ExtendMembSetting": {
                //数据区域存在扩展范围下：打开拓展数据区域维度、行列位置设置窗口
                //数据区域存在范围部分被扩展数据区域占用(部分应该包括了整个)：打开拓展数据区域维度、行列位置设置窗口(带入数据区域已有的配置)
                //数据区域不存在扩展范围：打开拓展数据区域维度、行列位置设置窗口(不带入数据)
                AreaRangeEntry e3 = getOverlapAreaRange(getSpreadSelector().getRect());
                // These defaults stay as they are when an area overlaps but has no stored position
                // info: empty area text and id 0.
                String areaStr = "";
                Long extId = 0L;
                PositionInfo positionInfo = null;
                if (e3 != null) {
                    positionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e3.getAreaRange());
                    ExtendInfo extendInfo = positionInfo == null ? null : positionInfo.getExtendInfo();
                    if (positionInfo != null) {
                        areaStr = positionInfo.getAreaRange();
                        if (extendInfo == null) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u6570\u636e\u533a\u57df\u548c\u6570\u636e\u533a\u57df%s\u91cd\u53e0\uff0c\u8bbe\u7f6e\u62d3\u5c55\u6570\u636e\u533a\u57df\u5931\u8d25\u3002", "MultiViewTemplateProcess_95", "fi-bcm-formplugin", new Object[0]), areaStr));
                            return;
                        }
                        String extModelNumber = extendInfo.getExtModelNumber();
                        QFilter qFilter = new QFilter("number", "=", extModelNumber);
                        qFilter.and("model", "=", getModelId());
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                        // If the extension model number is not found in the current model, nothing
                        // opens and no tip is shown. The calculation case below throws instead.
                        if (dynamicObject == null) {
                            return;
                        }
                        extId = dynamicObject.getLong("id");
                    }
                } else {
                    areaStr = getSpreadSelector().getRect();
                    extId = (Long) getFormCustomParam("extenddatamodel");
                }
                ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
                String message = String.format(
                        ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u6a21\u578b\u7f16\u7801\uff1a%1$s | \u4e1a\u52a1\u5206\u7ec4\u7f16\u7801\uff1a%2$s", "MultiViewTemplateProcess_90", "fi-bcm-formplugin", new Object[0])
                        , extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
                formShowParameter.setCaption(String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u533a\u57df\u3010%1$s\u3011-\u884c\u5217\u8bbe\u7f6e | %2$s", "MultiViewTemplateProcess_80", "fi-bcm-formplugin", new Object[0]), areaStr, message));
                formShowParameter.setCustomParam("modelid", getModelId());
                formShowParameter.setCustomParam("extenddatamodel", extId);
                formShowParameter.setCustomParam("area", areaStr);
                // ps is null when there is no stored position info, so the child form starts
                // without existing row and column settings.
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                break;
            }
            case "callBack4ExtDataCalSetting": {
                AreaRangeEntry e4 = getOverlapAreaRange(getSpreadSelector().getRect());
                // With no overlapping area, nothing opens and no message is shown.
                if (e4 == null) {
                    return;
                }
                PositionInfo positionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e4.getAreaRange());
                ExtendInfo extendInfo = positionInfo == null ? null : positionInfo.getExtendInfo();
                // Only extension areas are checked for calculable columns and get extenddatamodel.
                // ps is still passed, possibly null, for other areas.
                if (positionInfo != null && extendInfo != null) {
                    String extModelNumber = extendInfo.getExtModelNumber();
                    QFilter qFilter = new QFilter("number", "=", extModelNumber);
                    qFilter.and("model", "=", getModelId());
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                    if (dynamicObject == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u6570\u636e\u6a21\u578b%s\u5728\u5f53\u524d\u4f53\u7cfb\u4e0d\u5b58\u5728\u3002", "MultiViewTemplateProcess_88", "fi-bcm-formplugin", new Object[0]), extModelNumber));
                    }
                    isCanSetCal(extendInfo, dynamicObject.getLong("id"));
                    formShowParameter.setCustomParam("extenddatamodel", dynamicObject.getLong("id"));
                }
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                List<String> rank = getTemplateModel().getRank();
                formShowParameter.setCustomParam("mustinput", rank);
                break;
            }
            default:
                break;

        }

        // f7keys is forwarded only when it is present in the page cache.
        if (this.getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", this.getPageCache().get("f7keys"));
        }
        // The spread is serialized into the template before the template model is serialized, so
        // the child form sees the current sheet contents.
        template.setData(getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Throws KDBizException unless at least one column of the extension area maps to an extension
     * field whose mapped column contains "numext" and whose data type is not ENUMTP. Returning
     * normally means calculation settings are allowed.
     */
    private void isCanSetCal(ExtendInfo extendInfo, long extId) {
        String message = String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u533a\u57df\u4e2d\uff0c\u6ca1\u6709\u9ed8\u8ba4\u3001\u6570\u503c\u3001\u8d27\u5e01\u6216\u6bd4\u4f8b\u7c7b\u578b\u7684\u5217\u5b57\u6bb5\u6210\u5458\uff0c\u4e0d\u80fd\u8fdb\u884c\u8ba1\u7b97\u8bbe\u7f6e\u3002", "MultiViewTemplateProcess_89", "fi-bcm-formplugin", new Object[0]), extendInfo.getExtModelNumber());
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        Map<String, DynaEntityObject> map = new HashMap<>(16);
        // Dimension fields are added first and the first entry per number wins. If a dimension and
        // an extension field share a number, the dimension is kept, so that column can never
        // qualify below.
        dimFieldEntryList.forEach(dimFieldEntry -> {
            String number = dimFieldEntry.getDimension().getNumber();
            if (!map.containsKey(number)) {
                ((Map) map).put(number, dimFieldEntry);
            }
        });
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        extFieldEntrys.forEach(extFieldEntry -> {
            String number = extFieldEntry.getExtField().getNumber();
            if (!map.containsKey(number)) {
                ((Map) map).put(number, extFieldEntry);
            }
        });
        List<String> cols = extendInfo.getCols(false);
        // A null or empty column list is rejected with the same message as a list that has no
        // qualifying column.
        if (null == cols || cols.isEmpty()) {
            throw new KDBizException(message);
        }
        if (cols.stream().anyMatch((col) -> {
            return map.get(col) instanceof ExtFieldEntry && ((ExtFieldEntry) map.get(col)).getExtField().getMapped().contains("numext")
                    && !((ExtFieldEntry) map.get(col)).getExtField().getDataType().equals(DataTypeEnum.ENUMTP.getOIndex());
        })) {
            return;
        }
        throw new KDBizException(message);
    }

    /**
     * 获取行锁定、列锁定类型
     */
    private String getLockType(PositionInfo e1) {
        // Returns "col" or "row" only when the selected cell equals the area's start position, and
        // an empty string otherwise, which the caller treats as no lock. The first matching base
        // point wins.
        String lock = "";
        if (ExcelUtils.xy2Pos(this.getSelectorStartCol(), this.getSelectorStartRow()).equals(e1.getStartPosition())) {
            int sx = ExcelUtils.pos2X(e1.getStartPosition().split(":")[0]);
            int sy = ExcelUtils.pos2Y(e1.getStartPosition().split(":")[0]);
            // Example: the start is B3 and a horizontal base point's range begins at B5. Both are
            // in column B, so "col" is returned. A vertical base point starting at E3 shares row 3
            // and gives "row".
            for (BasePointInfo b : e1.getBasePoints()) {
                if (b.isDirectHoriz()) {
                    //行维度
                    int x = ExcelUtils.pos2X(b.getDynaRange().split(":")[0]);
                    if (x == sx) {
                        lock = "col";
                        return lock;
                    }
                } else {
                    //列维度
                    int y = ExcelUtils.pos2Y(b.getDynaRange().split(":")[0]);
                    if (y == sy) {
                        lock = "row";
                        return lock;
                    }
                }
            }
        }
        return lock;
    }


}
