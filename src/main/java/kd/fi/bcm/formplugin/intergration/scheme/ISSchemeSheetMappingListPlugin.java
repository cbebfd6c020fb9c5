/*
 * Drives the list of sheet mappings for one scheme. Every list query is limited to that scheme's
 * rows that have a template set. Toolbar clicks check the selection and the scheme's status, then
 * do one of several things. They can open the sheet-mapping dialog, filled with sheet names read
 * from the scheme's Excel attachments. They can also open cell mapping, reorder rows, switch
 * effect status, run batch Excel row/column mapping, or delete rows. Batch mapping and delete ask
 * for confirmation first: the chosen ids are serialized into the page cache, and confirmCallBack
 * reads them back when the user answers. The list is refreshed after each change.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <h1>方案：表格列表映射插件</h1>
 */
public class ISSchemeSheetMappingListPlugin extends AbstractBaseListPlugin {
    /**
     * Toolbar item keys matched in itemClick. Only BTN_MAPPING and BTN_REFRESH may run with no row
     * selected.
     */
    private static final String BTN_MAPPING = "btn_mapping";
    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_CELLMAPPING = "btn_cellmapping";
    private static final String BTN_BATCHMAPPING = "btn_batchmapping";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISENABLE = "btn_disenable";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    /**
     * Used both as the page-cache key and as the custom-param name for the scheme id. initialize
     * stores the id as a string; mapping, cellMapping, batchMapping and afterCreateNewData read it
     * back.
     */
    private static final String SCHEME = "scheme";
    /**
     * Page-cache key for the serialized id list waiting on the batch-mapping confirmation.
     * confirmCallBack removes it whether the answer is Yes or No.
     */
    private static final String BATCHMAPPING_DATA = "batchMappingData";
    /**
     * Page-cache key for the serialized ids waiting on the delete confirmation. They are only read
     * back when the answer is Yes.
     */
    private static final String DELETE_IDS = "deleteIds";

    private String getOperationEnable() {
        return ResManager.loadKDString("生效", "ISSchemeSheetMappingListPlugin_0", "fi-bcm-formplugin");
    }

    private String getOperationDisable() {
        return ResManager.loadKDString("失效", "ISSchemeSheetMappingListPlugin_1", "fi-bcm-formplugin");
    }

    /**
     * The two notification getters are paired by their text, not their names. getAbleNotification
     * says the mappings became effective and is shown when status is "1". getEnableNotification
     * says they became invalid and is shown when status is "0".
     */
    private String getAbleNotification() {
        return ResManager.loadKDString("操作成功，所选映射已生效。", "ISSchemeSheetMappingListPlugin_29", "fi-bcm-formplugin");
    }

    private String getEnableNotification() {
        return ResManager.loadKDString("操作成功，所选映射已失效。", "ISSchemeSheetMappingListPlugin_30", "fi-bcm-formplugin");
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeSheetMappingListPlugin_2", "fi-bcm-formplugin");
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ISSchemeSheetMappingListPlugin_3", "fi-bcm-formplugin");
    }

    private String getOperationUp() {
        return ResManager.loadKDString("上移", "ISSchemeSheetMappingListPlugin_4", "fi-bcm-formplugin");
    }

    private String getOperationDown() {
        return ResManager.loadKDString("下移", "ISSchemeSheetMappingListPlugin_5", "fi-bcm-formplugin");
    }

    private String getOperationMapping() {
        return ResManager.loadKDString("打开表格映射弹窗", "ISSchemeSheetMappingListPlugin_6", "fi-bcm-formplugin");
    }

    private String getOperationCellMapping() {
        return ResManager.loadKDString("打开单元格映射", "ISSchemeSheetMappingListPlugin_7", "fi-bcm-formplugin");
    }

    private String getOperationBatchMapping() {
        return ResManager.loadKDString("批量按Excel行列映射", "ISSchemeSheetMappingListPlugin_8", "fi-bcm-formplugin");
    }

    private String getOperationDelete() {
        return ResManager.loadKDString("删除", "ISSchemeSheetMappingListPlugin_25", "fi-bcm-formplugin");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The custom param is cast to Long, so the opener must pass a Long. A missing param is
        // cached as the string "null", and the later Long.parseLong calls on the cache would then
        // throw.
        Long shcemeId = (Long) this.getView().getFormShowParameter().getCustomParam("scheme");
        this.getPageCache().put(SCHEME, String.valueOf(shcemeId));
        BillList billList = this.getControl("billlistap");
        // The listener adds the scheme filter to every query the list runs. Because of this the
        // grid only shows this scheme's rows that have a template.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                setFilterEvent.getQFilters().add(getFilter());
            }
        });

    }


    /**
     * Builds the filter from the form's custom param on each call rather than from the cache. It
     * is used by the list listener, the up/down row count, changeSeq and every refreshBillList
     * call.
     */
    private QFilter getFilter() {
        Long scheme = (Long) this.getView().getFormShowParameter().getCustomParam("scheme");
        QFilter qFilter = new QFilter("scheme", "=", scheme);
        // Rows whose stored template id is 0 are kept out of the list and out of the reorder
        // sequence.
        qFilter.and(new QFilter("template", "!=", 0L));
        return qFilter;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection coll = billList.getSelectedRows();
        // The selection check runs before the scheme lookup. Mapping opens a dialog that creates
        // rows, and refresh needs no row, so both skip it.
        if (coll.isEmpty() && !BTN_MAPPING.equals(itemKey) && !BTN_REFRESH.equals(itemKey)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择具体行。", "ISSchemeSheetMappingListPlugin_9", "fi-bcm-formplugin"));
            return;
        }

        // The scheme is queried again on every click, so a status change made elsewhere takes
        // effect without reopening this list.
        DynamicObject dyns = QueryServiceHelper.queryOne("bcm_isscheme", "name,status",
                new QFilter[]{new QFilter("id", "=", this.getView().getFormShowParameter().getCustomParam("scheme"))});

        // 方案已启用时，只允许打开单元格映射和刷新
        if ("1".equals(dyns.getString("status")) && !BTN_CELLMAPPING.equals(itemKey)
                && !BTN_REFRESH.equals(itemKey)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s方案已经启用，可以禁用后重试。", "ISSchemeSheetMappingListPlugin_10", "fi-bcm-formplugin"),
                    dyns.getString("name")));
            return;
        }

        // Keys go through String to Long, so any numeric key type parses. With no selection
        // (mapping or refresh) the list is empty and nothing below indexes it.
        List<Long> ids = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            ListSelectedRow row = coll.get(i);
            ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }
        switch (itemKey) {
            case BTN_MAPPING:
                mapping();
                break;
            case BTN_UP:
            case BTN_DOWN:
                // Reordering works on exactly one row; with several selected the list only
                // refreshes. ids.get(0) is safe here because the selection check above already
                // rejected an empty selection.
                if (ids.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单行数据。", "ISSchemeSheetMappingListPlugin_11", "fi-bcm-formplugin"));
                } else {
                    DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(ids.get(0),
                            "bcm_issheetmapping");
                    int rowCount = BusinessDataServiceHelper.loadFromCache("bcm_issheetmapping",
                            new QFilter[]{this.getFilter()}).size();
                    // changeSeq writes only when a neighbour exists in the chosen direction.
                    // Either way the list is refreshed so the saved order shows.
                    this.changeSeq(dynObj, itemKey, rowCount);
                }
                this.refreshBillList(this.getFilter());
                break;
            case BTN_CELLMAPPING:
                if (ids.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单行数据。", "ISSchemeSheetMappingListPlugin_11", "fi-bcm-formplugin"));
                } else {
                    DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingleFromCache(ids.get(0),
                            "bcm_issheetmapping");
                    // Cell mapping needs a template on the row. Otherwise the tip is shown and no
                    // page is opened or logged.
                    if (sheetMapping.get("template") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("该数据未设置表格映射，请检查。",
                                "ISSchemeSheetMappingListPlugin_12", "fi-bcm-formplugin"));
                        return;
                    }
                    this.cellMapping(Long.parseLong(String.valueOf(ids.get(0))));
                    // The log is written once the page is asked to open, under the row's sheet
                    // name.
                    this.writeOperationLog(this.getOperationCellMapping(), "", sheetMapping.getString("sheetname"),
                            this.getOperationStstusSuccess());
                }
                break;
            case BTN_BATCHMAPPING:
                // Loads every selected row. If any row lacks a template, or its template is not
                // saved by dimension, the whole batch is rejected before a confirmation appears.
                Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(coll.getPrimaryKeyValues(), "bcm_issheetmapping");
                for (DynamicObject dyn : dynMap.values()) {
                    if (dyn.get("template") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("存在数据未设置表格映射，请检查。",
                                "ISSchemeSheetMappingListPlugin_13", "fi-bcm-formplugin"));
                        return;
                    }
                    // 无维度报表提示
                    if (this.reportNotSaveByDim(dyn.getLong("template.id"))) {
                        this.getView().showTipNotification(String.format(ResManager
                                        .loadKDString("编码为%s的报表模板是无维度报表模板，无法按Excel行列映射，请筛选后重试。",
                                                "ISSchemeSheetMappingListPlugin_32", "fi-bcm-formplugin"),
                                dyn.getString("template.number")));
                        return;
                    }
                }
                // Rows with effectstatus "1" are never remapped. Example: three rows selected, one
                // effective. The confirm says 1 mapping is effective and lists its sheet name, and
                // the cache holds only the two ids whose status is "0".
                List<String> efficient = dynMap.values().stream().filter(dyn -> "1".equals(dyn.getString("effectstatus")))
                        .map(dyn -> dyn.getString("sheetname")).collect(Collectors.toList());
                if (efficient.isEmpty()) {
                    // With nothing effective, all selected ids are cached. The reply comes back in
                    // confirmCallBack under the "batchMapping" id, in a separate request, which is
                    // why the ids travel through the page cache.
                    this.getPageCache().put(BATCHMAPPING_DATA, this.toByteSerialized(ids));
                    this.getView().showConfirm(ResManager.loadKDString("覆盖生成映射，是否继续？",
                                    "ISSchemeSheetMappingListPlugin_14", "fi-bcm-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("batchMapping", this));
                } else {
                    List<Long> needMappingIds = dynMap.values().stream()
                            .filter(dyn -> "0".equals(dyn.getString("effectstatus")))
                            .map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                    this.getPageCache().put(BATCHMAPPING_DATA, this.toByteSerialized(needMappingIds));
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("覆盖生成映射时，发现%d条映射已生效，是否忽略已生效继续？",
                                    "ISSchemeSheetMappingListPlugin_15", "fi-bcm-formplugin"), efficient.size()),
                            String.join("\n", efficient),  MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("batchMapping", this));
                }
                break;
            case BTN_ENABLE:
            case BTN_DISENABLE:
                // Enable maps to effectstatus "1", disable to "0". changeEnable then checks
                // templates row by row and reports any rows it skipped.
                String status = BTN_ENABLE.equals(itemKey) ? "1" : "0";
                this.changeEnable(status, ids);
                this.refreshBillList(this.getFilter());
                break;
            case BTN_REFRESH:
                this.refreshBillList(this.getFilter());
                break;
            case BTN_DELETE:
                // Nothing is deleted here. delete runs from confirmCallBack only after a Yes on
                // "confirm_del".
                this.getPageCache().put(DELETE_IDS, this.toByteSerialized(ids));
                this.getView().showConfirm(
                        ResManager.loadKDString("确定删除所选记录？", "ISSchemeSheetMappingListPlugin_26", "fi-bcm-formplugin")
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_del", this));
                break;
            default:
                break;

        }
    }

    /**
     * <h3>根据ID判断是否是无维度报表</h3>
     *
     * @param id : 报表ID
     * @return boolean
     */
    private boolean reportNotSaveByDim(long id) {
        // Reads the template's issavebydim flag and returns its negation. A template with
        // issavebydim false returns true, and batch mapping rejects it.
        QFilter filter = new QFilter("id", "=", id);
        return !QueryServiceHelper
                .queryOne("bcm_templateentity", "issavebydim", filter.toArray())
                .getBoolean("issavebydim");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs when the list opens. It reads the cached scheme id, hides the "pagedim" control
        // when the scheme's source number is "JQ", and warns if the scheme has no attachment yet.
        Long schemeId = Long.parseLong(this.getPageCache().get(SCHEME));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        if ("JQ".equals(dynamicObject.getString("issrc.number"))){
            this.getView().setVisible(Boolean.FALSE, "pagedim");
        }
        List<String> fileUrls = getTempUrl(schemeId);
        if (fileUrls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("方案无附件，请上传附件后再进行操作。",
                    "ISSchemeSheetMappingListPlugin_16", "fi-bcm-formplugin"));
            return;
        }
    }

    /**
     * <h3>映射【SchemeSheetMapping】</h3>
     *
     **/
    private void mapping() {
        // Opening the mapping dialog requires at least one attachment. Otherwise it stops with the
        // same tip as afterCreateNewData.
        Long schemeId = Long.parseLong(this.getPageCache().get(SCHEME));
        List<String> fileUrls = getTempUrl(schemeId);
        if (fileUrls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("方案无附件，请上传附件后再进行操作。",
                    "ISSchemeSheetMappingListPlugin_16", "fi-bcm-formplugin"));
            return;
        }
        // 获取文件中的sheet名
        List<String> sheetNames = getSheetNameList(fileUrls);

        // The close-callback id matches the case in closedCallBack, which refreshes the list and
        // clears the selection when this modal closes. The scheme id, sheet names, isExcelImport
        // and KEY_MODEL_ID are passed on to the dialog.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_issheetmappingedit");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_issheetmappingedit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam(SCHEME, this.getPageCache().get(SCHEME));
        formShowParameter.setCustomParam("sheetNameList", sheetNames);
        formShowParameter.setCustomParam("isExcelImport",this.getView().getFormShowParameter().getCustomParam("isExcelImport"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 上移 - 下移
     *
     * @param selectRow ： 点击的行
     * @param action    ： 移动的方向
     * @param rowCount  ：行数
     */
    private void changeSeq(DynamicObject selectRow, String action, int rowCount) {
        // Loads every row matching the scheme filter, sorted by seqnum, and finds the selected row
        // by primary key. It swaps seqnum with the row before (up) or after (down). Example: A=1,
        // B=2, C=3; moving B up saves B=1 and A=2. Moving the first row up or the last row down
        // finds no match, so nothing is saved or logged.
        int tmpSeq = selectRow.getInt("seqnum");
        if (BTN_UP.equals(action)) {

            DynamicObject[] toOrder = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,seqnum",
                    new QFilter[]{this.getFilter()}, "seqnum");
            for (int i = 0; i < toOrder.length; i++) {
                if (toOrder[i].getPkValue().equals(selectRow.getPkValue()) && i != 0) {
                    tmpSeq = toOrder[i].getInt("seqnum");
                    toOrder[i].set("seqnum", toOrder[i - 1].getInt("seqnum"));
                    toOrder[i - 1].set("seqnum", tmpSeq);

                    // Only the two swapped rows are written back. The other rows keep their seqnum
                    // untouched.
                    DynamicObject[] updateDyns = new DynamicObject[]{toOrder[i], toOrder[i - 1]};
                    SaveServiceHelper.update(updateDyns);
                    this.writeOperationLog(this.getOperationUp(), "", selectRow.getString("sheetname"),
                            this.getOperationStstusSuccess());
                    return;
                }

            }
        } else if (BTN_DOWN.equals(action)) {

            DynamicObject[] toOrder = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,seqnum",
                    new QFilter[]{this.getFilter()}, "seqnum");
            for (int i = 0; i < toOrder.length; i++) {
                // The index guard stops the last row from swapping past the end, just as i != 0
                // guards the first row in the up branch.
                if (toOrder[i].getPkValue().equals(selectRow.getPkValue()) && i != toOrder.length - 1) {
                    tmpSeq = toOrder[i].getInt("seqnum");
                    toOrder[i].set("seqnum", toOrder[i + 1].getInt("seqnum"));
                    toOrder[i + 1].set("seqnum", tmpSeq);

                    DynamicObject[] updateDyns = new DynamicObject[]{toOrder[i], toOrder[i + 1]};
                    SaveServiceHelper.update(updateDyns);
                    this.writeOperationLog(this.getOperationDown(), "", selectRow.getString("sheetname"),
                            this.getOperationStstusSuccess());
                    return;
                }
            }
        }
    }

    /**
     * <h3>单元格映射 - 打开页面</h3>
     *
     * @param id : 表格映射ID
     */
    private void cellMapping(Long id) {
        // Opens cell mapping in a new main tab with the cached scheme id and the sheet-mapping id.
        // Its callback id "bcm_iscellmapping" has no case in closedCallBack, so closing that tab
        // does not refresh this list.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_iscellmapping");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_iscellmapping");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam(SCHEME, this.getPageCache().get(SCHEME));
        formShowParameter.setCustomParam("sheetmappingid", id);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * <h3>批量映射</h3>
     *
     * @param ids ： 映射数据的ID
     */
    private void batchMapping(List<Long> ids) {
        // Sheet names are read first so the log can name the mapped sheets. Names are joined with
        // a full-width comma.
        DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping",
                "id,sheetname", new QFilter[]{new QFilter("id", "in", ids)});
        String sheetnames = sheetMappings.stream().map(dyn -> dyn.getString("sheetname")).collect(Collectors.joining("，"));
        // CellMappingHandle returns an empty string when every sheet mapped. Otherwise it returns
        // text naming the sheets whose row/column mapping came out empty.
        String bmResult = CellMappingHandle.batchSheetCellMapping(Long.parseLong(this.getPageCache().get(SCHEME)), ids);
        // Success shows a notification and writes an operation log. In the other case the tip
        // shows the returned text whole, while writeLog records it without its last character.
        if (StringUtils.isEmpty(bmResult)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "ISSchemeSheetMappingListPlugin_17", "fi-bcm-formplugin"));
            this.writeOperationLog(this.getOperationBatchMapping(), "", sheetnames, this.getOperationStstusSuccess());
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s行列映射为空。",
                    "ISSchemeSheetMappingListPlugin_18", "fi-bcm-formplugin"), bmResult));
            this.writeLog(this.getOperationBatchMapping(), String.format(ResManager
                    .loadKDString("批量映射表格 %1$s;其中 %2$s 行列映射为空。", "ISSchemeSheetMappingListPlugin_21", "fi-bcm-formplugin"), sheetnames, bmResult.substring(0, bmResult.length() - 1)));
        }
    }

    /**
     * <h3>生效 失效</h3>
     *
     * @param status : 生效状态
     * @param ids    : 实际需要修改的行
     */
    private void changeEnable(String status, List<Long> ids) {
        // Loads the chosen rows, then walks a copy of the list. Rows with template id 0 are
        // recorded by sheet name and dropped from the copy without changes. Every other row gets
        // the new effectstatus, the current user as modifier, the current time, and a disable
        // reason: the localized manual-disable text on "0", cleared on "1".
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", ids);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_issheetmapping",
                "sheetname,template.id,mappingstatus,effectstatus,disablereason,modifier,modifiedtime",
                qfBuilder.toArray());
        List<DynamicObject> dynamicObjectList = new ArrayList<>(Arrays.asList(dos));
        ArrayList<String> noTempMapping = new ArrayList<>(10);
        ArrayList<String> noCellMapping = new ArrayList<>(10);
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dy = iterator.next();
            // A missing template reads as 0 here. Such rows are reported as failures rather than
            // stopping the whole operation.
            if (dy.getLong("template.id") == 0L) {
                noTempMapping.add(dy.getString("sheetname"));
                iterator.remove();
                continue;
            }

            dy.set("effectstatus", status);
            dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            dy.set("modifiedtime", TimeServiceHelper.now());
            if ("0".equals(status)) {
                // 手动失效的批量操作，给予系统提示：手动失效
                dy.set("disablereason",
                        ResManager.loadKDString("手动失效", "ISSchemeSheetMappingListPlugin_19", "fi-bcm-formplugin"));
            } else {
                dy.set("disablereason", "");
            }
        }
        // Saves the original array. Rows removed from the copy are in it but carry no changes.
        SaveServiceHelper.save(dos);
        // When every row had a template, each row gets a success log under its sheet name and one
        // success notification is shown.
        if (noTempMapping.isEmpty()) {

            for (DynamicObject dy : dos) {
                this.writeOperationLog(
                        "0".equals(status) ? this.getOperationDisable() : this.getOperationEnable(), "", dy.getString("sheetname"),
                        this.getOperationStstusSuccess());
            }
            this.getView().showSuccessNotification("0".equals(status) ? this.getEnableNotification() : this.getAbleNotification());
        } else {
            // 选中的数据存在未映射模板的数据
            StringBuilder sb = new StringBuilder();
            // Builds the message body listing each sheet that had no template, one per line, under
            // a localized heading.
            if (!noTempMapping.isEmpty()) {
                sb.append(ResManager.loadKDString("没有映射模板：", "ISSchemeSheetMappingListPlugin_23", "fi-bcm-formplugin"))
                        .append("\n").append(String.join("\n", noTempMapping)).append("\n");
            }

            // The OK-only box uses callback id "message". confirmCallBack only refreshes the list
            // for it.
            this.getView().showConfirm(
                    ResManager.loadKDString("操作完成，部分映射操作失败", "ISSchemeSheetMappingListPlugin_22", "fi-bcm-formplugin"),
                    sb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
                    new ConfirmCallBackListener("message", this));

            // Rows that were updated are logged as successes, and the skipped sheet names as
            // failures, each under the enable or disable operation name.
            for (DynamicObject dy : dynamicObjectList) {
                this.writeOperationLog(
                        "0".equals(status) ? this.getOperationDisable() : this.getOperationEnable(), "", dy.getString("sheetname"),
                        this.getOperationStstusSuccess());
            }
            for (String sheetName : noTempMapping) {
                this.writeOperationLog("0".equals(status) ? this.getOperationDisable() : this.getOperationEnable(),
                        "", sheetName, this.getOperationStstusFail());
            }
            for (String sheetName : noCellMapping) {
                this.writeOperationLog("0".equals(status) ? this.getOperationDisable() : this.getOperationEnable(),
                        "", sheetName, this.getOperationStstusFail());
            }
        }
    }

    /**
     * <h3>删除表格映射数据</h3>
     *
     * @param ids : 入参待删除的表格映射数据
     */
    private void delete(List<Long> ids) {
        // If any chosen row has effectstatus "1", nothing is deleted. The effective sheet names
        // are listed in a message box and one failure log joins them all.
        ArrayList<String> effectSheetNames = new ArrayList<>(10);
        DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping",
                "id,sheetname,effectstatus", new QFilter[]{new QFilter("id", "in", ids)});
        sheetMappings.forEach(dyn -> {
            if ("1".equals(dyn.getString("effectstatus"))) {
                effectSheetNames.add(dyn.getString("sheetname"));
            }
        });

        if (!effectSheetNames.isEmpty()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("存在已生效的映射，无法删除", "ISSchemeSheetMappingListPlugin_28", "fi-bcm-formplugin"),
                    String.join("\n", effectSheetNames), MessageBoxOptions.OK, ConfirmTypes.Default,
                    new ConfirmCallBackListener("deleteMessage", this));
            this.writeOperationLog(this.getOperationDelete(), "", String.join("，", effectSheetNames), this.getOperationStstusFail());
        } else {
            // Cell-mapping data is matched by the ids the query actually returned, so ids that no
            // longer exist are left out of that delete.
            ArrayList<Long> mappingIds = new ArrayList<>(sheetMappings.size());
            sheetMappings.forEach(dyn -> {
                mappingIds.add(dyn.getLong("id"));
            });
            // Deletes the sheet-mapping rows first, then their cell-mapping data by
            // sheetmappingid, then logs the deleted sheet names as one success.
            DeleteServiceHelper.delete("bcm_issheetmapping",
                    new QFilter[]{new QFilter("id", "in", ids)});
            DeleteServiceHelper.delete("bcm_iscellmappingdata",
                    new QFilter[]{new QFilter("sheetmappingid", "in", mappingIds)});
            this.writeOperationLog(this.getOperationDelete(), "", sheetMappings.stream().map(dyn -> dyn.getString("sheetname")).collect(Collectors.joining("，")), this.getOperationStstusSuccess());
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "ISSchemeSheetMappingListPlugin_27", "fi-bcm-formplugin"));
        }
    }

    /**
     * <h3>根据方案ID获取附件文件路径</h3>
     *
     * @param schemeId : 方案ID
     * @return java.util.List<java.lang.String>
     */
    private List<String> getTempUrl(Long schemeId) {
        // Finds attachments filed under the bcm_isscheme bill type whose inter id equals the
        // scheme id as a string. No match returns an empty list, which callers treat as "no
        // attachment".
        DynamicObjectCollection dynObj = QueryServiceHelper.query("bos_attachment", "fFileId",
                new QFilter[]{new QFilter("fbilltype", "=", "bcm_isscheme"),
                        new QFilter("fInterID", "=", String.valueOf(schemeId))});
        if (dynObj.isEmpty()){
            return new ArrayList<>(1);
        }
        ArrayList<String> fFileIds = new ArrayList<>(dynObj.size());
        dynObj.forEach(dyn -> {
            String fFileId = dyn.getString("fFileId");
            // File ids ending in .xls, .xlsx or .xml (any case) are used as stored. Any other id
            // is resolved through the attachment file-service extension's getRealPath first.
            if(!fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xls") && !fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xlsx") && !fFileId.toLowerCase(Locale.ENGLISH).endsWith(".xml")){
                fFileId = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
            }
            fFileIds.add(fFileId);
        });
        return fFileIds;
    }

    /**
     * <h3>根据文件路径列表获取sheet表名</h3>
     *
     * @param fileUrls : 文件路径列表
     * @return list ： sheet页名称
     */
    private List<String> getSheetNameList(List<String> fileUrls) {
        // Concatenates each file's sheet names in attachment order, without removing duplicates.
        ArrayList<String> names = new ArrayList<>(10);
        fileUrls.forEach(url -> {
            names.addAll(getSheetNameList(url));
        });
        return names;
    }

    /**
     * <h3>获取Excel的sheet名</h3>
     *
     * @param fileUrl : 文件路径
     * @return java.util.List<java.lang.String>
     */
    private List<String> getSheetNameList(String fileUrl) {
        // Opens the file through the attachment file service and closes the stream with
        // try-with-resources. A .xls file is read with HSSFWorkbook and a .xlsx file with
        // XSSFWorkbook. Any other ending, such as .xml, yields an empty list.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fs.getInputStream(fileUrl)) {
            ArrayList<String> names = new ArrayList<>(10);
            if (fileUrl.toLowerCase(Locale.ENGLISH).endsWith(".xls")) {
                HSSFWorkbook wb = new HSSFWorkbook(in);
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    names.add(wb.getSheetAt(i).getSheetName());
                }
            } else if (fileUrl.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                XSSFWorkbook wb = new XSSFWorkbook(in);
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    names.add(wb.getSheetAt(i).getSheetName());
                }
            }
            return names;
        } catch (Exception e) {
            // Each failure is logged and rethrown as a KDBizException. A POI RecordFormatException
            // gets a localized message about POI's array-size limit; anything else keeps its own
            // message.
            log.error(e);
            if (e instanceof RecordFormatException){
                throw new KDBizException(String.format(ResManager.loadKDString("读取文件超过org.apache.poi的100,000,000个数组限制,请更换上传的文件后重试。"
                ,"ISSchemeSheetMappingListPlugin_31", "fi-bcm-formplugin")));
            }else {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * <h3>刷新表格列表</h3>
     *
     * @param filter ： 刷新列表的过滤条件
     */
    private void refreshBillList(QFilter filter) {
        // Sets the filter on the list's filter parameter before refreshing, so the reload applies
        // it. Every caller passes getFilter().
        BillList billList = this.getControl("billlistap");
        billList.getFilterParameter().setFilter(filter);
        billList.refresh();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ccbe) {
        super.closedCallBack(ccbe);
        // Only closing the sheet-mapping edit dialog refreshes the list and clears the selection.
        // Other callback ids are ignored.
        switch (ccbe.getActionId()) {
            case "bcm_issheetmappingedit":
                this.refreshBillList(this.getFilter());
                BillList billList = this.getControl("billlistap");
                billList.clearSelection();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Delete runs only on Yes. For "batchMapping", the cached ids are used on Yes and removed
        // on any answer. The list is refreshed after every confirm box, including the OK-only
        // "message" and "deleteMessage" ones.
        int result = mbce.getResult().getValue();
        if ("confirm_del".equals(callBackId) && MessageBoxResult.Yes.getValue() == result) {
            // The cast matches what itemClick serialized under DELETE_IDS. The selection is
            // cleared so deleted rows do not stay selected.
            List<Long> ids = (List<Long>) this.deSerializedBytes(this.getPageCache().get(DELETE_IDS));
            this.delete(ids);
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
        } else if ("batchMapping".equals(callBackId)) {
            if (MessageBoxResult.Yes.getValue() == result) {
                List<Long> ids = (List<Long>) this.deSerializedBytes(this.getPageCache().get(BATCHMAPPING_DATA));
                this.batchMapping(ids);
            }
            this.getPageCache().remove(BATCHMAPPING_DATA);
        }
        this.refreshBillList(this.getFilter());
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        super.writeLog(opName, opDescriotion);
    }
}
