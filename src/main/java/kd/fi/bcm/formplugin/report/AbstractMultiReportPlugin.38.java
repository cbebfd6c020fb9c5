package kd.fi.bcm.formplugin.report;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * 走到这个里面的肯定是多模板情况
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    //每个模板中，每个sheet的基准数据定位
    private Map<String/**模板编码**/, Map<String/**sheet名称**/, Map<String/**基准数值**/, String/**单元格坐标**/>>> result = new HashMap<>(8);
    /**
     * Set from getModelId each time the analytics page is opened.
     */
    protected long modelId = 0;

    //跳转到数据选择方案主界面
    private void openAnalyticsPage(String type) {
        modelId = getModelId();
        // The permission check is outside the try block, so its failure is not turned into a tip
        // notification.
        QueryAnalysisPermHelper.checkMenuPerm(modelId, getBizAppId());

        Map<String, List<String>> selectDimMemberInfoMap = new LinkedHashMap<>(16);
        Map<String, String> commonMemberMap = new HashMap<>(16);
        Set<String> rowDims = new HashSet<>(16);
        try {
            //收集选中单元格的维度成员信息
            AnalyticsSolutionHelper.collectCellDimMember(modelId, getCurrentReportCommonParam("number",true), getSpreadModel(),
                    getSpreadSelector(), selectDimMemberInfoMap, commonMemberMap, rowDims);
            DynamicObject solution = AnalyticsSolutionHelper.buildSolution(getModelId(), getUserId(), selectDimMemberInfoMap, commonMemberMap, rowDims, type);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", getModelId());
            long schemeId = getSchemeId();
            showParameter.setCustomParam("schemeId", schemeId);
            // The solution is passed in byte-serialized form, not as the object itself.
            showParameter.setCustomParam("solutionSerial", toByteSerialized(solution));
            showParameter.setCustomParam("type", type);
            // Only org-based types ask the target page to open its first org.
            if ("ORG".equals(type) || "ORG_PERIOD".equals(type) || "ORG_YEAR".equals(type) ||"ORG_YEAR_PERIOD".equals(type))
                showParameter.setCustomParam("openFirstOrg", "open");
            showParameter.setCustomParam("open_from_report", true);
            showParameter.setFormId("bcm_analyticssolutiondata");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }


    }

    protected long getSchemeId() {
        long schemeId = 0L;
        // The cslscheme form parameter wins over the schemeId show parameter; the result is 0 when
        // neither is set.
        if (getFormCustomParam("cslscheme") != null) {
            schemeId =  LongUtil.toLong(getFormCustomParam("cslscheme").toString());
        } else if (getView().getFormShowParameter().getCustomParam("schemeId") != null) {
            schemeId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("schemeId").toString());
        }
        return schemeId;
    }

    private Map<String, ArrayList<Object>> getlogMessageMap() {

        Map<String, ArrayList<Object>> result = new HashMap<>(16);

        ArrayList<Object> list = new ArrayList<Object>();
        list.add(getCurrentOrgInfo().p2);

        list.add(getTemplateModel().getNumber());
        list.add(getTemplateModel().getName());

        // Keyed by the runtime class name, so each subclass logs under its own key.
        result.put(this.getClass().getName(),list);


        return result;
    }

    /**
     * Defaults to false; subclasses override it.
     */
    protected boolean noEntity() {
        return false;
    }

    private DynamicObjectCollection getLastYear(long yearId)
    {
        QFilter modelqfilter = new QFilter("model", "=", getModelId());
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] { new QFilter("id", "=", yearId) });
        // Takes the nearest earlier year by dseq: rows before this year, FY-numbered members of
        // this model only, dseq descending, one row. The collection is empty when no earlier year
        // exists.
        QFilter seqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
        QFilter numberqf=new QFilter("number","like","FY%");
        return QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] { seqfilter, modelqfilter,numberqf }, "dseq desc", 1);
    }
    //执行公式
    public void execcalculate() {
        // Unsaved edits stop the run first, then a closed period, then a submitted or archived
        // consolidation flow; the rule runs only when all three pass.
        if (this.isModified()) {
            getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请先保存后再执行报表计算。",
                    "AbstractMultiReportPlugin_821", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("期间管理状态未开启或已关闭，不能执行报表计算。",
                    "AbstractMultiReportPlugin_838", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (checkECSubmitStatus()){
            getView().showTipNotification(ResManager.loadKDString("智能合并流程状态已提交或已归档，不能执行报表计算。",
                    "AbstractMultiReportPlugin_839", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        this.execBizRule(ExecBizRuleActionEnum.CALCULATE.getValue(), false);

        // Subclass hook that reloads the view after calculation; it is empty here.
        itemClickFresh();
    }

    protected void itemClickFresh() {

    }

    public void onekeymerge() {
        Map<String, Object> cellInfo = this.getCellInfo();
        // Nothing happens when no cell info can be obtained.
        if (cellInfo == null) return;
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    public void fetchCellInfo() {
        Map<String, Object> cellInfo = this.getCellInfo(false, true);
        if (cellInfo == null) return;
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setCaption(ResManager.loadKDString("维度及字段信息","AbstractMultiReportPlugin_248","fi-bcm-formplugin",new Object[0]));
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        // infoText must be present in the cell info.
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);
    }

    public void linkExtData() {

        // Accepts exactly one cell: the start and end rows match and the start and end columns
        // match.
        if (getSelectorStartRow() == getSpreadSelector().getEndRow()
                && getSpreadSelector().getStartCol() == getSpreadSelector().getEndCol()) {
            Map<String, Object> cellInfo = this.getCellInfo();
            if (cellInfo == null) return;
            Long modelID = this.getModelId();
            Map<String, String> selectCellDimMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            // For adjustment processes, the entity is replaced with the child entity derived from
            // the current org id before the lookup.
            if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(), LinkExtDataUtil.parent2ChildEntity(modelID, orgPair.p1));
            }
            // EC and DC, in any case, are resolved to the org's actual currency through the DC
            // conversion.
            if (selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("EC")
                    || selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("DC")) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                Pair<String, String> currencyPair = TransMemberUtil.transOrgAndCurbyOrgId(MemberReader.findModelNumberById(modelID), orgPair.p1, selectCellDimMap.get(DimTypesEnum.PROCESS.getNumber()), "DC", 0L, 0L);
                selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), currencyPair.p2);
            }

            // Built after the entity and currency substitutions, so the lookup and the list both
            // use the resolved members.
            String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, getModelId());

            //判断单元格是否有拓展数据
            if (LinkExtDataUtil.existExtData(dimStr, modelID)) {
                //打开拓展数据列表
                ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, selectCellDimMap, dimStr);
                getView().showForm(parameter);

            } else {
                getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
        }

    }

    protected void afterSwitchChangeValue(boolean addTabListener) {

    }

    private void cacheOrgNum(){
        // Stored once per thread; later calls keep the first org number even if the org changes.
        if(!ThreadCache.exists("orgnum"))
            ThreadCache.put("orgnum",getRealOrgInfo().p2);
    }

    protected String getReportMsgForLog(){
        Map<DimTypesEnum, Object> commonNumParams = this.getCurrentReportCommonParam("number");
        String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR );
        String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD );
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        // %1s is a minimum width of one, not a position, so the values appear in the order given:
        // year,period,org,templateNumber templateName.
        return String.format("%1s,%2s,%3s,%4s %5s",yearNum,periodNum,orgNum,getTemplateModel().getNumber(),getTemplateModel().getName());
    }
    
    @Override
    protected void afterRefreshData() {
        super.afterRefreshData();
        // Runs after the parent refresh so that it converts the freshly loaded cell values.
        this.convertDateTypeCell();
    }

    private void convertDateTypeCell() {
        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                Object cellVlue = cell.getValue();
                DataTypeEnum cellDataType = getCellDataType(cell,true);
                if (cellVlue != null && DataTypeEnum.DATETP == cellDataType
                        && !cellVlue.toString().contains("OADate")) {
                    try {
                        Date date = DateTimeUtils.parseStrDate(cellVlue.toString());
                        DataTypeEnum oricelltype = getCellDataType(cell);
                        // Enum-typed cells get a yyyy-MM-dd text; all other date cells get an
                        // OADate value. If parsing fails, the cell keeps its original value.
                        if(DataTypeEnum.ENUMTP == oricelltype){
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            cellVlue = dateFormat.format(date);
                        }else{
                            cellVlue = DateTimeUtils.convertToOADate(date);
                        }
                        cell.setValue(cellVlue);
                    }catch (Exception e){}
                }
            }
        });
    }

    @Override
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier(){
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        // Year, period and scenario must all be present in the common parameters, since each one
        // is converted with toString.
        return new PeriodRelaMembSupplier(getModelNumber(), map.get(DimTypesEnum.YEAR).toString(),
                map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString());
    }
    /**
     * 批量设置编辑的只读状态
     */
    public void setRPTEnable(Boolean value, String... ctlKeys) {
        Map<String, Object> enableMap = new HashMap<>();
        enableMap.put("policy","");
        enableMap.put("enable",value);
        enableMap.put("keys",ctlKeys);
        // Sends one setEnable action that covers all the given keys at once.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setEnable", enableMap);
    }

    private static class ClickOnFloatRecord {
        private Boolean ison=false;
    }

    /**
     * 悬浮组建匹配单元格的数据源信息
     */


    public static class MatchBaseInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        private BasePointInfo basepoint; //基准点
        private PositionInfo positioninfo;//字段的定位


        private List<Integer> rowOrcols = new ArrayList<>();//同一行或同一列的单元格
        /**
         * Neither constructor sets this flag; it stays false until setOnlyOneRowCol is called.
         */
        private boolean isOnlyOneRowCol = false;
        public MatchBaseInfo(PositionInfo positioninfo,BasePointInfo basepoint,List<Integer> rowOrcols){
            this.positioninfo = positioninfo;
            this.setBasepoint(basepoint);
            this.rowOrcols = rowOrcols;
        }

        /**
         * Builds an instance with no base point; only the field position and the row or column
         * indices are kept.
         */
        public MatchBaseInfo(PositionInfo positioninfo,List<Integer> rowOrcols){
            this.positioninfo = positioninfo;
            this.setBasepoint(null);
            this.rowOrcols = rowOrcols;
        }


        public PositionInfo getPositioninfo() {
            return positioninfo;
        }

        public void setPositioninfo(PositionInfo positioninfo) {
            this.positioninfo = positioninfo;
        }

        public BasePointInfo getBasepoint() {
            return basepoint;
        }

        public final void setBasepoint(BasePointInfo basepoint) {
            this.basepoint = basepoint;
        }

        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }

        public void setRowOrcols(List<Integer> rowOrcols) {
            this.rowOrcols = rowOrcols;
        }

        public boolean isOnlyOneRowCol() {
            return isOnlyOneRowCol;
        }

        public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
            this.isOnlyOneRowCol = isOnlyOneRowCol;
        }
    }
}
