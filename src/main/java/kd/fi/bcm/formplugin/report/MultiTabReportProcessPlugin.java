/*
 * Drives a multi-tab report entry form around a serialized report postman. preOpenForm turns a
 * bare reportId into a postman by querying the report record and stores it in the custom params.
 * afterCreateNewData reads that postman back, initialises the tab environment and registers two
 * custom spreadsheet formulas. initBtnState sets button visibility from query-only mode,
 * organisation-version read-only state, application type and submit status. IC member background
 * colours are reapplied after each report load and each property change.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 多页签报表填报插件
 *
 */
public class MultiTabReportProcessPlugin extends AbstractMultiReportPlugin {

    @Override
    public void initialize() {
        super.initialize();
        //非过程报表时隐藏联查及数据采集按钮
        String processtype = (String) getView().getFormShowParameter().getCustomParam("processtype");
        // Only an empty processtype hides these buttons; any non-empty value leaves them as the
        // parent set them.
        if(StringUtil.isEmptyString(processtype)) {
            getView().setVisible(Boolean.FALSE, "linkquery", "linkgl", "linkdetailaccount", "linkvoucher", "btn_datacollect");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    protected boolean willExecuteBizRule() {
        return super.willExecuteBizRule();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The history-copy button marks the list for refresh after the parent has handled the
        // click.
        if (StringUtil.equals(evt.getItemKey(), "btn_copyhis")) {
            super.setRefreshListFlag();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Mocked new-data creation returns before any postman is read, so it needs no
        // reportpostman parameter.
        if(isMockCreateNewData()){
            return;
        }
        // Either the caller or preOpenForm supplies this value; an empty or missing value aborts
        // with an exception.
        String postmanSerial = (String)this.getFormCustomParam("reportpostman");
        if(StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }

        // Reads back the string that preOpenForm stores with toByteSerialized when the form is
        // opened by reportId.
        AbstractReportPostman postman = (AbstractReportPostman)deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);
        registerFormula();
        //报表应用下隐藏方案采集按钮
        if (ApplicationTypeEnum.RPT.appnum.equals(getBizAppId())) {
            this.getView().setVisible(Boolean.FALSE, "btn_schemecollect");
        }

    }


    /**
     * 按报表ID打开报表时，根据报表记录构建报表信息
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 未传入报表信息但传入了报表ID
        Map<String, Object> cp = e.getFormShowParameter().getCustomParams();
        // A postman passed explicitly wins; reportId is consulted only when no postman was given.
        if (!cp.containsKey("reportpostman") && cp.containsKey("reportId")){
            // The value's string form is parsed, so a non-numeric reportId throws
            // NumberFormatException.
            long reportid = Long.parseLong(cp.get("reportId").toString());
            // Fetches the entity, scene, year, period, currency, model and template ids that the
            // factory uses to build the postman.
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "entity.id,scene.id,fyear.id,period.id,currency.id,model.id,template.id",
                    new QFilter[]{new QFilter("id", "=", reportid)});
            if (report == null){ // 报表已被删除，无法打开
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("报表记录已被删除，无法打开。", "MultiTabReportProcessPlugin_10", "fi-bcm-formplugin"), reportid));
                return;
            }
            // Builds the postman from the queried record, then records the template id paired with
            // this report id on it.
            AbstractReportPostman postman = ReportPostmanFactory.getReportPostman(true, report);
            postman.addPair(report.get("template.id"), reportid);
            // Written back under the same key, which afterCreateNewData later reads.
            cp.put("reportpostman", toByteSerialized(postman));

        }

    }



    @Override
    protected void setPageComponentEnable() {
        // The entity tree stays editable only when isVarDimension is true for it; otherwise it is
        // disabled.
        if(!isVarDimension("bcm_entitymembertree")) {
            getView().setEnable(Boolean.valueOf(false), "bcm_entitymembertree");
        }
    }

    @Override
    protected boolean isCsl() {
        return false;
    }

    @Override
    protected void initBtnState(){
        // Computed up front but consulted only on the non-query-only path.
        boolean isReadOnlyByOrgVersioning = isReadOnlyByOrgVersioning();
        // 只查询时只留查询及导出功能
        String isOnlyQuery = (String)this.getView().getFormShowParameter().getCustomParam("isonlyquery");
        // Query-only mode requires the exact string "true"; any other value, including null, takes
        // the normal path.
        if ("true".equals(isOnlyQuery)) {
           getView().setEnable(Boolean.FALSE, "attachmentpanelap");// 附件
           setBtnVisible(false);
           this.getView().setVisible(false, "btn_datacollect","btn_mergesum");
           this.getView().setVisible(true, "btn_refresh","query_export");
        }else {
            this.getView().setVisible(false, "query_export");// 查询导出只给到只查询的时候才能使用
            // 组织版本结束日期之外不提供填报功能
            if (isReadOnlyByOrgVersioning) {
                setBtnVisible(false);
            } else{
                super.initBtnState();// 默认状态设置
            }
        }if (isRPT()) {
            hideBtn("btn_mergeext");
        }
        // Submitted status runs after super.initBtnState, so it hides edit buttons that the
        // default state may have shown.
        if (checkECSubmitStatus()) {//已提交时隐藏编辑类按钮
            hideBtn("btn_mergeext");
            this.getView().setVisible(false, "btn_save","btn_complete",
                    "btn_datacollect",  "btn_weaving",  "btn_commit",
                    "btn_back",  "btn_copyhis",  "btn_batchoprt",
                    "btn_calculate","btn_ybcarried");
        }

        // The link-query and business-rule buttons are hidden last, after every earlier visibility
        // change.
        hideLinkQueryBtn();// 隐藏联查功能
        this.getView().setVisible(false, "btn_exec_bizrule");
        GuidePageUtils.afterCreateNewData4Rpt(this.getView());

    }

    /**
     * Toggles the edit buttons as one group; here it is only called with false, for query-only and
     * organisation-version read-only cases.
     */
    private void setBtnVisible(boolean isVisible){
        this.getView().setVisible(isVisible, "btn_save","btn_complete",
                "btn_datacollect",  "btn_weaving",  "btn_commit",
                "btn_back",  "btn_copyhis",  "btn_batchoprt",
                "btn_calculate","btn_more_normal","btn_convert");
    }

    @Override
    public void actionSave() {
        super.actionSave();
    }

    @Override
    protected void afterLoadReport() {
        super.afterLoadReport();
        // Reapplied here and in propertyChanged, so colouring follows both report loads and field
        // edits.
        setICMemeberBackgroundColor();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        setICMemeberBackgroundColor();
    }


    /**
     * 注册函数
     */
    private void registerFormula() {
        registerGetAttrFormula();

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
    }


    /**
     * 维度属性函数注册
     */
    private void registerGetAttrFormula(){
        // Each number is looked up in the formula resources and registered separately with the
        // spreadsheet control.
        registerFormular("get_dim_attr");
        registerFormular("getjlentry");
    }

    private void registerFormular(String formulaStr){
        // The formula's number, name and parameter list all feed the client registration below.
        Formula f =  ResourcesLoaderUtil.getFormulaByNumber(formulaStr) ;
        Map<String,Object> formula = new HashMap<>();
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
        // Argument count equals the size of the formula's parameter list; three declared
        // parameters register a three-argument function.
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
        // Return type is fixed at 1 for every formula registered here.
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);

        Map<String,Object> description = new HashMap<>();
        description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
        description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());

        // The description map nests under its own key inside the formula map.
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);

        // Sent under the "report" key as a one-element list, so each formula takes its own client
        // call.
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(),"report",
                Lists.newArrayList(formula));
    }

}
