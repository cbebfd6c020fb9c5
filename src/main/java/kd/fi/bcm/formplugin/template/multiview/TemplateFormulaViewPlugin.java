/*
 * Shows the first sheet of a template or report in a spreadsheet control as a formula view, where
 * each cell formula is displayed as its '=' text instead of being evaluated, and lets the user
 * edit formulas and save them as an organisation's own template copy. The SpreadManager model is
 * loaded lazily from the page cache or the 'sm' show parameter, and it is written back to the
 * cache after changes so later requests see the same model. On creation, template mode only turns
 * formulas into text. Report mode also fills floating-area cells with formulas matched by their
 * dimension and member keys. Saving runs as a round trip: toolbar click, confirm dialog, a client
 * request for the spread JSON, then actionSave, which merges the model formulas into that JSON and
 * stores a bcm_orgrpttemplate row.
 */
package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Supplies the spread model through getSpreadModel, toSerialSpreadModel and cacheSpreadModel,
 * which keep one in-memory SpreadManager per request backed by the page cache.
 */
public class TemplateFormulaViewPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier{

    /**
     * Key of the spreadsheet control; every client call in this class targets it.
     */
    private static final String SPREADKEY = "template_spread";
    /**
     * Per-request copy of the model; null until getSpreadModel loads it, and replaced by
     * cacheSpreadModel(sm).
     */
    private SpreadManager spreadManager;

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        // After a value changes in the model, text starting with '=' is turned back into a model
        // formula while the client keeps showing it as plain text.
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell)e.getSource();
            Object value = cell.getValue();
            String formula = null;
            if (value != null) {
                // Control and format characters are removed first, so an invisible character
                // before '=' does not hide a formula. A leading apostrophe from a text-forced
                // entry such as "'=A1+B1" is dropped, giving "=A1+B1".
                formula = value.toString().replaceAll("\\p{C}", "");
                if (formula.startsWith("'=")) {
                    formula = formula.substring(1);
                }
            }
            // Numbers are never treated as formulas. For "=A1+B1" the model gets value 0 and
            // formula "A1+B1", while the client cell gets the text "=A1+B1" with no live formula,
            // so it stays unevaluated.
            if (formula != null && (!(value instanceof BigDecimal)) && formula.startsWith("=")) {
                cell.setValue(BigDecimal.ZERO);
                cell.setFormula(formula.substring(1));
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
                invoker.setBatch(true);
                invoker.updataValue(cell.getRow(), cell.getCol(), formula);
                invoker.setFormula(cell.getRow(), cell.getCol(), null);
                invoker.startToInvoke();
            } else {
                // Any other non-numeric entry clears the model formula, so typing plain text over
                // a formula cell removes it; a numeric value keeps any formula.
                if (!(value instanceof BigDecimal)) {
                    cell.setFormula(null);
                }
            }
        });
        // When a formula is set directly, the model keeps it and the client shows it as text with
        // a leading '=' and no formula, matching the value handler above.
        registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            Cell cell2 = (Cell)e.getSource();
            String formula2 = cell2.getFormula();
            if (!StringUtils.isEmpty(formula2)) {
                cell2.setFormula(formula2);
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), SPREADKEY);
                invoker.setBatch(true);
                invoker.updataValue(cell2.getRow(), cell2.getCol(), "=" + formula2);
                invoker.setFormula(cell2.getRow(), cell2.getCol(), null);
                invoker.startToInvoke();
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        if(fromReport()){
            handelReport();
        }else{
            handelTemplate();
        }
        checkItemAuthForHide("bar_save");
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 0);
        // In template mode the whole effective sheet is locked, so formulas can be viewed but not
        // edited; showFormulaPanel likewise only works in report mode.
        if (!fromReport()) {
            Sheet sheet = getEffectiveSheet();
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), SPREADKEY, Collections.singletonList(sheet.getSheetName()));
        }
        // With the new my-template option on, cells that already hold my-template formulas are
        // colored. The template id comes from 'templateId' when the parent is the multi-view
        // template form, and from 'tmpid' together with 'orgNum' when the parent is the
        // consolidation report process.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")) {
            /**
             *  标记自定义模板已经存在的公式
             */
            if ("bcm_multiviewtemplate".equalsIgnoreCase(getView().getParentView().getEntityId())) {
                Object templateId = getView().getFormShowParameter().getCustomParam("templateId");
                TempFormulaUtil.markColor(getModelId(), getSpreadModel(), getClientViewProxy(), SPREADKEY, LongUtil.toLong(templateId), " ");
            }

            if ("bcm_cslreportprocess".equalsIgnoreCase(getView().getParentView().getEntityId())) {
                String tmpid = (String) getView().getFormShowParameter().getCustomParam("tmpid");
                String orgNum = (String) getView().getFormShowParameter().getCustomParam("orgNum");
                TempFormulaUtil.markColor(getModelId(), getSpreadModel(), getClientViewProxy(), SPREADKEY, LongUtil.toLong(tmpid), orgNum);
            }

            // For an organisation view, the default style is applied only while that organisation
            // has no own template data saved.
            if (this.getFormCustomParam("orgid") != null) {

                DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), getOrgMemId());

                if(orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data"))){
                    TempFormulaUtil.setStyle(getSpreadModel(), getClientViewProxy(), SPREADKEY);
                }
            }
        }

        // Template mode without an organisation always gets the default style.
        if ( this.getFormCustomParam("orgid") == null && !fromReport()) {
            TempFormulaUtil.setStyle(getSpreadModel(), getClientViewProxy(), SPREADKEY);
        }

        // Each area with extend info is locked from its top-left cell, with y as row and x as
        // column, across its row and column counts; each area goes in its own client call.
        for (PositionInfo posInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
                List<Map<String, Object>> cells = new ArrayList<>();
                Map<String, Object> cell = new HashMap<>(4);
                cell.put(SpreadProperties.LockCellMethod.R.k(), rangeModel.getY_start());
                cell.put(SpreadProperties.LockCellMethod.C.k(), rangeModel.getX_start());
                cell.put(SpreadProperties.LockCellMethod.RC.k(), rangeModel.getRowSize());
                cell.put(SpreadProperties.LockCellMethod.CC.k(), rangeModel.getColSize());
                cells.add(cell);
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), SPREADKEY, cells);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        if(!fromReport()){
            getView().setVisible(false, new String[]{"toolbarap"});
        }
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREADKEY, MapInitHelper.ofMap("isHide", true));
    }

    /**
     * Shows each formula cell of the first sheet as text. A formula "SUM(A1:A2)" becomes the model
     * value "=SUM(A1:A2)" while the model formula stays. The client cell gets that value with its
     * formula cleared, so nothing is evaluated.
     */
    private void handelTemplate(){
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
            if(cell.hasFormula()){
                String formula = cell.getFormula();
                if(!formula.startsWith("=")){
                    formula = "="+formula;
                }
                cell.setValue(formula);
                invoker.setFormula(cell.getRow(),cell.getCol(),null);
                invoker.updataValue(cell.getRow(),cell.getCol(),formula);
            }
        });
        // The JSON from the 'json' show parameter is sent to the client here, and the batched
        // value updates follow at startToInvoke.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,getJson());
        invoker.lockAllToolbarItems(true,SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol);
        invoker.startToInvoke();
    }

    /**
     * Report mode: after the template conversion, formulas defined for floating areas are expanded
     * for the member combinations actually present in the report and written into the matching
     * cells.
     */
    private void handelReport(){
        handelTemplate();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);

        String tmpid = (String) getView().getFormShowParameter().getCustomParam("tmpid");
        // 'tmpid' must be present and numeric or parseLong throws. The loaded formulas are then
        // grouped by their 'floatarea' range so that each base point can fetch its own list.
        List<DynamicObject> formulaDyo = AnalysisFormulaUtil.getFormulaDyo(getSpreadModel(), Long.parseLong(tmpid), "", false);
        //浮动区域和公式的map
        Map<String, List<DynamicObject>> floatarea2formula = formulaDyo.stream().collect(Collectors.groupingBy(formula -> formula.getString("floatarea")));
        Sheet sheet = getSpreadModel().getBook().getSheet(0);

        //将所有算出来用于填充的唯维度成员组合全部计算
        List<DynamicObject> allFillFormulas = new ArrayList<>(16);
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            // Only areas with base points are handled; a base point whose range holds no cells
            // with members is skipped.
            if(positionInfo.getBasePoints()!=null && !positionInfo.getBasePoints().isEmpty()){
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {

                    //收集浮动区域的维度和每行维度成员信息
                    Pair<List<String>, List<List<String>>> dimsAndMems4Float = collectFloatMems(sheet, basePointInfo);
                    if(dimsAndMems4Float.p2.isEmpty()){
                        continue;
                    }
                    // collectFloatMems scans getDynaRange, but formulas are looked up by
                    // getOriginalDynaRange, the key they were grouped by. The list passed on is
                    // null if that area has no formulas.
                    List<DynamicObject> formulas = floatarea2formula.get(basePointInfo.getOriginalDynaRange());
                    List<DynamicObject> fillformulas = TemplateFloatUtil.analysisFloat(formulas, dimsAndMems4Float.p2, dimsAndMems4Float.p1, getModelId());
                    allFillFormulas.addAll(fillformulas);
                }
            }
        }

        // With nothing to fill, the same ending as below runs: the toolbar is locked, the pending
        // batch is sent and the model is cached.
        if(allFillFormulas==null || allFillFormulas.isEmpty()){
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREADKEY, true);
            invoker.startToInvoke();
            cacheSpreadModel();
            return;
        }

        // Keys the filled formulas by dimension key and member key, so a later row with the same
        // pair overwrites an earlier one. The 'datafrom' text is stored whole: its first character
        // is cut off for the model formula but kept for the client value.
        Table<String,String,String> table = HashBasedTable.create();
        for (DynamicObject d : allFillFormulas) {
            table.put(d.getString("dimkey"),d.getString("membkey"),d.getString("datafrom"));
        }
        // Buffers reused for every cell. A cell with member A of dimension D1 and member B of
        // dimension D2 gives dimKey "D1|D2|" and membKey "A|B|", which matches a table key only if
        // that key was built in the same member order.
        StringBuilder dimKey = new StringBuilder(); StringBuilder membKey = new StringBuilder();
        getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
            // The early returns happen before anything is appended, so the buffers are already
            // empty for the next cell.
            if(!cell.isMdDataDomain()){
                return;
            }
            if(cell.getMemberFromUserObject()==null){
                return;
            }
            cell.getMemberFromUserObject().forEach(m->{
                membKey.append(m.getNumber()).append('|');
                dimKey.append(m.getDimension().getNumber()).append('|');
            });

            if(table.contains(dimKey.toString(),membKey.toString())){
                String str = table.get(dimKey.toString(), membKey.toString());
                // An empty or null 'datafrom' is kept as it is instead of being cut.
                String formula = StringUtils.isEmpty(str) ? str : str.substring(1);
                cell.setFormula(formula);
                // A filled cell with no value gets 0, the same value the update handler gives new
                // formulas.
                if(cell.getValue() == null){
                    cell.setValue(BigDecimal.ZERO);
                }
                invoker.setFormula(cell.getRow(), cell.getCol(),null);
                invoker.updataValue(cell.getRow(), cell.getCol(),table.get(dimKey.toString(),membKey.toString()));
            }else{
                // Unmatched cells that hold a value but no formula are blanked on the client only;
                // this code leaves the model value as it is.
                if(cell.getValue() !=null && !cell.hasFormula()){
                    //匹配不到公式，且有值无公式的单元格则清掉
                    invoker.updataValue(cell.getRow(), cell.getCol(),null);
                    invoker.updataValue(cell.getRow(), cell.getCol(),null);
                    invoker.setFormula(cell.getRow(), cell.getCol(),null);
                }
            }
            // Reset here so the next cell starts with empty keys.
            dimKey.setLength(0);membKey.setLength(0);
        });
        // Locks the whole toolbar and caches the model with the new formulas, so later requests
        // load them from the page cache.
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREADKEY, true);
        invoker.startToInvoke();
        cacheSpreadModel();
    }

    /**
     * Reads member numbers line by line across a floating range. dims holds each dimension number
     * once, in first-seen order, and p2 holds the member lists. An empty p2 means no cell in the
     * range carries members.
     */
    private static Pair<List<String>, List<List<String>>> collectFloatMems(Sheet sheet, BasePointInfo basePointInfo) {
        // Expects a range of the form "start:end"; without ':' the index floatRange[1] throws.
        String[] floatRange = basePointInfo.getDynaRange().split(":");
        Point floatStart = ExcelUtils.pos2Point(floatRange[0]), floatEnd = ExcelUtils.pos2Point(floatRange[1]);
        boolean directHoriz = basePointInfo.isDirectHoriz();
        int startX = floatStart.x, startY = floatStart.y,
                endX = floatEnd.x, endY = floatEnd.y;
        List<List<String>> dimMems4Float = new ArrayList<>(16);
        List<String> dims = new ArrayList<>(10);
        // Point x is the column and y is the row. A vertical area walks rows in the outer loop and
        // columns in the inner loop; a horizontal area does the reverse, and getCell always
        // receives (row, column).
        int fixStart = directHoriz ? startY : startX;
        int fixEnd = directHoriz ? endY : endX;

        //浮动区域各行列
        int startFloat = directHoriz ? startX : startY,
                endFloat = directHoriz ? endX : endY;

        for (int i = startFloat; i <= endFloat; i++) {
            List<String> mems = new ArrayList<>(10);
            for (int j = fixStart; j <= fixEnd; j++) {
                Cell cell = directHoriz ? sheet.getCell(j, i) : sheet.getCell(i, j);

                List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                if(memberFromUserObject!=null){
                    for (IDimMember iDimMember : memberFromUserObject) {
                        if (!dims.contains(iDimMember.getDimension().getNumber())) {
                            dims.add(iDimMember.getDimension().getNumber());
                        }
                        mems.add(iDimMember.getNumber());
                    }
                    // A line's mems list is added once for each member-bearing cell in that line,
                    // so one list can appear more than once.
                    dimMems4Float.add(mems);
                }
            }
        }
        return new Pair<>(dims, dimMems4Float);
    }

    private String getJson(){
        return (String)getView().getFormShowParameter().getCustomParam("json");
    }

    /**
     * Report mode depends only on whether 'isreport' is present, whatever its value, so "false"
     * also counts.
     */
    private boolean fromReport(){
        return getView().getFormShowParameter().getCustomParam("isreport")!=null;
    }

    @Override
    public void spreadF7Click(int r, int c){

    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs ags){
        //不允许参照
    }

    @Override
    public SpreadManager getSpreadModel(){
        if (spreadManager == null) {
            String cacheModel = getPageCache().get(KEY_SPREAD_MODEL);
            if (cacheModel == null) {
                spreadManager = JsonSerializerUtil.toSpreadManager((String) getView().getFormShowParameter().getCustomParam("sm"));
            } else {
                spreadManager = JsonSerializerUtil.toSpreadManager(cacheModel);
            }
        }
        return spreadManager;
    }

    @Override
    public String toSerialSpreadModel(SpreadManager sm) {
        return toByteSerialized(sm);
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm){
        if (sm != null) {
            getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(sm));
        }
        this.spreadManager = sm;
    }

    /**
     * With key "value", each formula cell shows "=formula" as text with its live formula cleared,
     * the same display as on load. Any other key restores live formulas and clears the values.
     * Only cells with a non-empty model formula are touched.
     */
    private void updateClientView(String key){
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
            String formula = cell.getFormula();
            if(!StringUtils.isEmpty(formula)){
                if("value".equals(key)){
                    invoker.updataValue(cell.getRow(),cell.getCol(),String.format("=%s",formula));
                    invoker.setFormula(cell.getRow(),cell.getCol(),null);
                }else{
                    invoker.updataValue(cell.getRow(),cell.getCol(),null);
                    invoker.setFormula(cell.getRow(),cell.getCol(),formula);
                }
            }
        });
        invoker.startToInvoke();
    }


    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key){
            case "bar_save":
                long modelId = getModelId();
                Object yearId=getView().getFormShowParameter().getCustomParam("yearId");
                Object periodId=getView().getFormShowParameter().getCustomParam("periodId");
                Object sceneId=getView().getFormShowParameter().getCustomParam("sceneId");
                Object orgId=getView().getFormShowParameter().getCustomParam("reportOrgId");
                Object isfloat=getView().getFormShowParameter().getCustomParam("isfloat");
                // 'isfloat' must be supplied or toString throws. The text is parsed leniently, so
                // anything other than "true" (in any case) means not floating.
                boolean isFloat=Boolean.parseBoolean(isfloat.toString());
                if (isFloat) {
                    getView().showTipNotification(ResManager.loadKDString("浮动报表或者拓展维报表，不可保存。",
                            "AbstractMultiReportPlugin_249", "fi-bcm-formplugin"));
                    break;
                }
                if (MergeControlHelper.isQuoteLocked(modelId, LongUtil.toLong(sceneId), LongUtil.toLong(yearId), LongUtil.toLong(periodId), LongUtil.toLong(orgId))) {
                    getView().showTipNotification(ResManager.loadKDString("版本化情景下，未执行版本化的组织不可保存。",
                            "AbstractMultiReportPlugin_262", "fi-bcm-formplugin"));
                    break;
                }
                // The callback id "bar_save" routes the answer to the matching case in
                // confirmCallBack.
                getView().showConfirm(ResManager.loadKDString("将要保存当前表样数据到我的模板，保存前请先执行整表清除，确认是否继续保存？", "TemplateFormulaViewPlugin_0", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bar_save", this));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        String callBackId = e.getCallBackId();
        switch(callBackId){
            case "bar_save":
                // Only OK continues. A report whose status is anything other than unwoven must be
                // cleared first; a missing reportStatus passes the check.
                if (MessageBoxResult.Yes== e.getResult()) {
                    //判断是否操作过，如果操作过不允许保存
                    Object reportStatus = getView().getFormShowParameter().getCustomParam("reportStatus");
                    if (reportStatus != null && !ReportStatusEnum.UNWEAVE.status().equals(reportStatus.toString())) {
                        getView().showErrorNotification(ResManager.loadKDString("存在编制记录，保存前请先执行整表清除", "TemplateFormulaViewPlugin_7", "fi-bcm-formplugin"));
                        return;
                    }
                    // Requests the spread JSON from the client; the params name invokeAction and
                    // actionSave as the callback that receives it, so the actual save runs later
                    // with that JSON.
                    Map<String, String> params = new HashMap<>();
                    params.put("callback", "invokeAction");
                    params.put("invokemethod", "actionSave");
                    SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREADKEY, params);
                    // The default style is applied again while the organisation still has no own
                    // template data, as on creation.
                    if (ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")) {
                        if(this.getFormCustomParam("orgid") != null){
                            DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), getOrgMemId());
                            if(orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data"))){
                                TempFormulaUtil.setStyle(getSpreadModel(), getClientViewProxy(), SPREADKEY);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every caller checks that 'orgid' is set before calling this.
     */
    private long getOrgMemId(){
        return LongUtil.toLong(getFormCustomParam("orgid"));
    }

    /**
     * Receives the client's spread JSON and does nothing unless an organisation is given. It
     * merges model formulas into the JSON, finds or creates the organisation's row for the current
     * template version, fills it and saves it.
     */
    public void actionSave(String spreadJson){
        if (this.getFormCustomParam("orgid") != null) {
            TemplateModel template = getTemplateModel();

            spreadJson = addFormula(spreadJson);
            SpreadManager spreadModel = getSpreadModel();
            // The filter is cleared on the model before serializing, so the stored data carries
            // none.
            spreadModel.setFilter(null);
            String serial = toSerialSpreadModel(spreadModel);

            // Rows for template version V use numbers strictly between V*100 and (V+1)*100. For
            // version 3 that is 301 to 399, and a new row starts at 301. The load sorts by version
            // descending, so docs[0] is the newest matching row.
            int version = template.getVersionNumber().intValue();
            QFilter versionfilter = new QFilter("version", ">", version * 100).and("version", "<", (version + 1) * 100);
            // Only this organisation's rows for this template that are still marked not-updated
            // are matched.
            QFilter filter = new QFilter("template", "=", template.getId())
                    .and("org", "=", getOrgMemId())
                    .and("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
            DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_orgrpttemplate", "spreadjson,data,modifier,modifytime,creator,createtime,isorgrpt,isupdate", new QFilter[]{filter, versionfilter}, "version desc");
            DynamicObject obj;
            if (docs.length > 0) {
                obj = docs[0];
                // An existing row gets modifier fields, and also creator fields when its creator
                // is missing.
                CommonSqlMsgUtil.modifi(obj);
                if(obj.get("creator") == null || (obj.get("creator")=="0")){
                    CommonSqlMsgUtil.create(obj);
                }
            } else {
                obj = BusinessDataServiceHelper.newDynamicObject("bcm_orgrpttemplate");
                obj.set("model", getModelId());
                obj.set("template", template.getId());
                obj.set("org", getOrgMemId());
                obj.set("version", version * 100 + 1);
                obj.set("status", 1);
                obj.set("isupdate", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());

                CommonSqlMsgUtil.create(obj);
            }

            // With the new my-template option on and no 'data' on the row, formulas go to the
            // my-template store, this template's cached model is dropped, and spreadjson and data
            // stay unset. Otherwise the row stores the merged JSON and the serialized model.
            obj.set("isorgrpt", 1);
            if (ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate") && StringUtil.isEmptyString(obj.getString("data"))) {
                String orgNumber = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), getOrgMemId()).getNumber();
                SpreadManager sm = getSpreadModel();
                NewMyTemplateUtil.saveMyTemplateDyos(getModelId(), template.getId(), orgNumber, sm, true);
                TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), new Object[]{template.getId()});
                //将结果保存到缓存和全局变量中
                cacheSpreadModel(sm);
            } else {
                obj.set("spreadjson", spreadJson);
                obj.set("data", serial);
            }

            CommonSqlMsgUtil.modifi(obj);

            SaveServiceHelper.save(new DynamicObject[]{obj});
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TemplateFormulaViewPlugin_1", "fi-bcm-formplugin"));
            // After the save, client cells show formulas as text again, and the 'change' flag
            // makes beforeClosed return formulas to the parent.
            updateClientView("value");
            getPageCache().put("change", "true");
            writeLog(ResManager.loadKDString("保存公式", "TemplateFormulaViewPlugin_8", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,保存成功", "TemplateFormulaViewPlugin_9", "fi-bcm-formplugin"), MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), getOrgMemId()).getNumber(), template.getNumber(), template.getName()));
        }
    }

    /**
     * Returns the client JSON with each model formula written into its cell and the value cleared,
     * so the stored sheet keeps formulas rather than numbers. The JSON is returned unchanged when
     * the model has no formulas.
     */
    private String addFormula(String json){
        /**
         * 将模型中浮动行/列区域段第一行的单元格中的公式，添加到保存数据中
         */
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), getOrgMemId());
        // The reference sheet is the organisation's own data when it has any, and the template's
        // report data otherwise. With the new option on and no own data, my-template formulas and
        // locks are loaded onto it.
        String data = ((orgTemplate != null) && (!StringUtil.isEmptyString(orgTemplate.getString("data")))) ? orgTemplate.getString("data") : getTemplateModel().getRptData();
        SpreadManager templateManager = JsonSerializerUtil.toSpreadManager(data);

        if (ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")) {
            if ((orgTemplate == null) || (StringUtil.isEmptyString(orgTemplate.getString("data")))) {
                SpecialCalLogic.loadMyTemplateFormulasAndLocks(templateManager, getModelId(), template.getId(), getOrgMemId(), false);
            }

        }

        Sheet sheet = templateManager.getBook().getSheet(0);
        TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
        // Points hold (column, row), matching the Point built below for each cell.
        Set<Point> points = service.getFloatFirst(getSpreadModel());

        final List<Cell> formulaPas = new ArrayList<>();
        // Every formula cell loses its model value. For dimension-saved templates, a floating
        // first cell whose formula has no '@' takes the reference sheet's formula at the same
        // position, minus one leading '='. If that cell has no formula, the formula becomes null
        // and the cell is not collected.
        getSpreadModel().getBook().getSheet(0).iteratorCells(cell1 -> {
            Point point = new Point(cell1.getCol(), cell1.getRow());
            if (cell1.hasFormula()){
                cell1.setValue(null);
            }
            if ((getTemplateModel().isSaveByDim()) && (points.contains(point)) && (cell1.hasFormula()) && (!cell1.getFormula().contains("@"))) {
                cell1.setChangeVal(false);
                cell1.setValue(null);
                Cell cellTemplate = sheet.getCell(cell1.getRow(), cell1.getCol());
                String formulaStr = null;
                if ((cellTemplate != null) && (cellTemplate.hasFormula())) {
                    formulaStr = cellTemplate.getFormula();
                    formulaStr = formulaStr.startsWith("=") ? formulaStr.replaceFirst("=", "") : formulaStr;
                }
                cell1.setFormula(formulaStr);
            }
            if(cell1.hasFormula()){
                formulaPas.add(cell1);
            }
        });
        // Caches the model so the cleared values and replaced formulas persist.
        cacheSpreadModel(getSpreadModel());
        if(formulaPas.size()>0){
            // The client JSON is handled as Base64 text of GZIP-compressed UTF-8 JSON. After
            // dealBase64Str it is decoded, decompressed and parsed with key order kept.
            json = TempFormulaUtil.dealBase64Str(json);
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json)), java.nio.charset.StandardCharsets.UTF_8);
            JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
            String sheetname = getSpreadModel().getBook().getSheet(0).getSheetName();
            JSONObject dataTable = DataAndJsonTranslator.getDataTable(obj, sheetname);
            for (Cell c : formulaPas) {
                // The data table is keyed by row and then column as strings; each collected
                // formula cell must exist in it.
                JSONObject cell = (JSONObject)((JSONObject)dataTable.get(c.getRow()+"")).get(c.getCol()+"");
                cell.put("value",null);
                cell.put("formula",c.getFormula());
            }
            // Compressed and encoded back into the same form, with a "base64" prefix, and handed
            // to actionSave as the new spreadjson.
            byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(obj.toJSONString()));
            String base64Text = new String(base64Bytes);
            return "base64"+base64Text;
        }
        return json;
    }

    @Override
    public void showFormulaPanel(int row,int col){
        if(!fromReport()){
            return;
        }
        if(getEffectiveSheet()==null || row<0 || col<0){
            return;
        }
        Cell cell = getEffectiveSheet().getCell(row, col);
        String msg = checkCanAddFormula(row,col);
        if(StringUtils.isNotEmpty(msg)){
            getView().showTipNotification(msg);
            return;
        }
        String formula = cell.getFormula();
        if(StringUtils.isEmpty(formula)){
            showFormulaList(formula);
        }
        else{
            try{
                // Control characters are stripped before parsing, as on value update; any parse
                // failure becomes a business error.
                formula = formula.replaceAll("\\p{C}", "");
                Expression e = ExcelFormulaPaserHelper.parse(formula);
                openFormulaEdit(e,formula);
            }catch(Exception ee){
                throw new KDBizException(ResManager.loadKDString("公式解析错误！","TemplateFormulaViewPlugin_2", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * Opens the general formula picker as a modal, prefilled with the current text, which may be
     * null. Its result comes back through closedCallBack under id "selectFormula".
     */
    public void showFormulaList(String formula){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * A single function call whose name FormulaConfig registers opens that function's guide page
     * with the lowercased formula. Binary operations, unregistered functions and other expressions
     * fall back to the picker. Matching ignores case, so "ABC(...)" matches a registered number
     * "abc".
     */
    private void openFormulaEdit(Expression e, String formula){
        if(e instanceof BinaryOperationExpr){
            showFormulaList(formula);
        }else if(e instanceof FunctionExpr){
            String selectedNodeNumber = ((FunctionExpr)e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            if (exitformula) {
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter,getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            }
            else{
                showFormulaList(formula);
            }
        }else{
            showFormulaList(formula);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        super.closedCallBack(evt);
        if(evt.getReturnData()!=null){
            handleCallBackFormula(evt.getReturnData().toString());
        }
    }

    /**
     * Uses the cell at the selection start. The model gets the formula with an empty value. The
     * client first receives a live formula, then the batch replaces it with "=formula" text and an
     * empty formula, leaving the text display. The model is cached so the formula survives the
     * request.
     */
    private void handleCallBackFormula(String returndata){
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        cell.setFormula(returndata);
        cell.setValue("");
        Map<String, Object> formula = new HashMap<>(16);
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), SPREADKEY, Lists.newArrayList(formula));

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        invoker.updataValue(cell.getRow(),cell.getCol(),"="+returndata);
        invoker.setFormula(cell.getRow(),cell.getCol(),"");
        invoker.startToInvoke();
        cacheSpreadModel();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        if(getPageCache().get("change")!=null){
            Table<Integer,Integer,String> formulas = HashBasedTable.create();
            getSpreadModel().getBook().getSheet(0).iteratorCells(c->{
                if(c.hasFormula()){
                    formulas.put(c.getRow(),c.getCol(),c.getFormula());
                }
            });
            getView().returnDataToParent(formulas);
        }
    }
}
