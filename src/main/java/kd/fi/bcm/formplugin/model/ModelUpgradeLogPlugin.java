/*
 * Runs and records the dynamic-calculation upgrade for one consolidation model from a list form.
 * On form creation it fills the enable-year and exception-period combos, restores saved values
 * from bcm_upgrade_dyncalcinfo, filters the status list to the model and sets start/restart button
 * state from the bcm_upgradecontent record named by the "upgradeid" show parameter. Start or
 * restart builds an UpgradeContext, registers a dimension service plus the chosen item services on
 * an UpgradeServieceManager and runs it; on success it writes fiscal-year shield rules and the
 * dynamic-calc record. The progress bar listener keeps refreshing the list until no status row is
 * executing.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.AbstractUpgradeService;
import kd.fi.bcm.business.upgrade.AccountMulTransactionUpgradeService;
import kd.fi.bcm.business.upgrade.AnalyticsSolutionDataUpgradeService;
import kd.fi.bcm.business.upgrade.BaseDataConfigUpgradeService;
import kd.fi.bcm.business.upgrade.BizRuleManagerUpgradeService;
import kd.fi.bcm.business.upgrade.CHKUpgradeService;
import kd.fi.bcm.business.upgrade.ConvertRelatedUpgradeService;
import kd.fi.bcm.business.upgrade.DimensionUpgradeIService;
import kd.fi.bcm.business.upgrade.InvlimTempUpgradeService;
import kd.fi.bcm.business.upgrade.LinksourceUpgradeService;
import kd.fi.bcm.business.upgrade.PlatformPermUpgradeService;
import kd.fi.bcm.business.upgrade.RateCslSchemeUpgradeService;
import kd.fi.bcm.business.upgrade.ReportAdjustProcessUpgradeService;
import kd.fi.bcm.business.upgrade.ReportTempUpgradeService;
import kd.fi.bcm.business.upgrade.RptAdjustQuerySchemeUpgradeService;
import kd.fi.bcm.business.upgrade.UpgradeContext;
import kd.fi.bcm.business.upgrade.UpgradeServieceManager;
import kd.fi.bcm.business.upgrade.WorkPaperUpgradeService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * List plugin and progress listener in one, so onProgress can refresh the same view whose buttons
 * started the upgrade.
 */
public class ModelUpgradeLogPlugin extends AbstractBaseListPlugin implements ProgresssListener {
    
    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String BOS_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Key of the list control that shows bcm_upgradestatus rows for the current model.
     */
    private static final String BILL_LIST_AP = "billlistap";
    private static final String BTN_START = "btn_start";
    private static final String BTN_RE_START = "btn_re_start";
    /**
     * ENABLEYEAR and EXCEPERIOD are both form field keys and property names of
     * bcm_upgrade_dyncalcinfo, so the same constants read the form and the stored record.
     */
    private static final String ENABLEYEAR = "enableyear";
    private static final String EXCEPERIOD = "exceperiod";
    private static final String MODELCONSTANT = "model";
    private static final String STATUS = "status";
    private static final String NUMBER = "number";
    private static final String PARENTCHILD = "parentchild";
    private static final String DIMENSION = "dimension";
    private static final String PROGRESSBARAP = "progressbarap";
	/**
	 * Entity holding at most one record per model with the enable year, exception period and audit
	 * fields; every query here filters it by model.
	 */
	private static final String BCM_UPGRADE_DYNCALCINFO = "bcm_upgrade_dyncalcinfo";
	private static final String DATA = "data";
	/**
	 * Compared with the string value of a status row's status field in isUpgradedSuccessful.
	 */
	private static final String SUCCESS = "1";
    
    /**
     * Numbers of bcm_upgradestatus rows; on restart the numbers of the selected rows are checked
     * against these to decide which item services run.
     */
    private static final class UpgradeType{
        public static final String UPGRADE_INVELIM = "InvElim";
        public static final String UPGRADE_ACCOUNT_MUL = "AccountMul";
        public static final String UPGRADE_TEMPLE = "template";
        public static final String UPGRADE_CHK = "chk";
        public static final String UPGRADE_LINK_SOURCE = "Linksource";
        public static final String UPGRADE_REPORTADJUSTPROCESS = "ReportAdjustProcess";
        public static final String UPGRADE_RPTADJUSTQUERYSCHEME = "RptAdjustQueryScheme";
        public static final String UPGRADE_WORKPAPER = "WorkPaper";
        public static final String UPGRADE_CONVERT = "Convert";
        public static final String UPGRADE_RATE = "rate";
        public static final String UPGRADE_ANALYTICSSOLUTIONDATA = "AnalyticsSolutionData";
        public static final String UPGRADE_BASE_DATA = "baseDataConfig";
    }
    
    /**
     * Shared logger; exceptions caught in this plugin are logged here.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ModelUpgradeLogPlugin.class);
    
    /**
     * Besides the buttons, the plugin registers itself on the progress bar so the platform calls
     * onProgress while it runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_close", BTN_START, BTN_RE_START, "btn_re_process","save");
        ((ProgressBar) this.getControl(PROGRESSBARAP)).addProgressListener(this);
    }
    
    /**
     * Restart falls through into start; start alone leaves upgradeItemsSet null, which adds every
     * item guarded only by that set.
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        long modelId = getModelId();
        // Null means no selection filter; filled only by the restart branch.
        Set<String> upgradeItemsSet = null;
        // Set on restart when the model has at most one status row; it forces every optional item
        // back in whatever was selected.
        boolean dimensionUpgradedOnly=false;
        // Cleared on restart because restart already writes its own log entry before falling
        // through.
        boolean needLog=true;
        switch (key) {
            case BTN_RE_START:
                //勾选的升级项
                BillList billList = getControl(BILL_LIST_AP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // An empty selection stops the restart before anything is logged or run.
                if (selectedRows.size()<1){
                    getView().showTipNotification(ResManager.loadKDString("请勾选升级项。", "ModelUpgradeLogPlugin_24", BOS_BCM_FORMPLUGIN));
                    return;
                }
                // Selected rows give only primary keys, so the numbers are read back from
                // bcm_upgradestatus; duplicates collapse in the set.
                QFilter IdQf = new QFilter("id", "in", selectedRows.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet()));
                DynamicObjectCollection selectItems = QueryServiceHelper.query("bcm_upgradestatus", NUMBER, new QFilter[] { IdQf });
                upgradeItemsSet=selectItems.stream().map(x -> x.getString(NUMBER)).collect(Collectors.toSet());
                dimensionUpgradedOnly = isOnlyDimensionUpgraded(getModelId());
                
                writeLog(OpItemEnum.CLICK_UPGRADE.getName(), OpItemEnum.RE_CLICK.getName()+ ResultStatusEnum.SUCCESS.getName());
                // No break here: control continues into the BTN_START case with the restart filter
                // in place.
                needLog=false;
            case BTN_START:
                String enableYear = (String)getModel().getValue(ENABLEYEAR);
                if(StringUtils.isEmpty(enableYear)) {
                    getView().showTipNotification(ResManager.loadKDString("请设置动态计算启用年份。", "ModelUpgradeLogPlugin_0", BOS_BCM_FORMPLUGIN));
                    return;
                }
                // Year values have the form "FY" plus a four-digit year, so the split yields an
                // empty string and the year, and index 1 is parsed as "yyyy" into January 1 of
                // that year. If parsing fails the error is only logged and a null date goes into
                // the context.
                String[] enableDateArr = enableYear.split("FY");
                String dateValue = enableDateArr[1];
                DateFormat dateFormat = new SimpleDateFormat("yyyy");
                Date date = null;
                try {
                    date = dateFormat.parse(dateValue);
                } catch (ParseException e) {
                    log.error(e);
                }
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", NUMBER);
                // The model's cube must support dynamic calculation; otherwise a tip is shown and
                // nothing is started or written.
                boolean isSupportDy=OlapServiceHelper.checkCubeIsEnableDynamic(model.getString(NUMBER));
                if(!isSupportDy) {
                	getView().showTipNotification(ResManager.loadKDString("当前体系数据源不支持动态计算，无法升级。请先通知运维人员升级动态计算数据源，以支持动态计算。", "ModelUpgradeLogPlugin_1", BOS_BCM_FORMPLUGIN));
                    return;
                }
                // Starting the bar makes the platform call onProgress, which refreshes the list
                // while the services run.
                ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
                bar.start();
                UpgradeContext context = new UpgradeContext(model.getString(NUMBER), modelId, date);
                
                // The same upgrade id is used by initOldContextMemb, setExcuteDynacalTime and
                // isUpgraded to find this model's entry row.
                Long upgradeid = (Long) this.getView().getFormShowParameter().getCustomParam("upgradeid");
                
                //恢复之前的del_bps,del_at,del_c
                initOldContextMemb(context,upgradeid);
                // The context must be filled from the previous run before the manager and its
                // services receive it.
                UpgradeServieceManager upgrader = new UpgradeServieceManager(upgradeid, context);

                //维度升级
                upgrader.addUpgradeService(new DimensionUpgradeIService(Lists.newArrayList(), DIMENSION, ResManager.getLocaleString("维度", "ModelUpgradeLogPlugin_3", BOS_BCM_FORMPLUGIN), context));
                //权益表
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_INVELIM)||dimensionUpgradedOnly){
                    // Each item service passes DIMENSION, the number the dimension service is
                    // registered under, in its first list. An item is added when no selection
                    // filter exists, when its number was selected on restart, or when
                    // dimensionUpgradedOnly is set.
                    upgrader.addUpgradeService(new InvlimTempUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_INVELIM, ResManager.getLocaleString("权益", "ModelUpgradeLogPlugin_4", BOS_BCM_FORMPLUGIN), context));
                }
                //对账模板
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_ACCOUNT_MUL)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new AccountMulTransactionUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_ACCOUNT_MUL, ResManager.getLocaleString("对账模板", "ModelUpgradeLogPlugin_5", BOS_BCM_FORMPLUGIN), context));
                }
                //报表模板
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_TEMPLE)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new ReportTempUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_TEMPLE, ResManager.getLocaleString("报表模板", "ModelUpgradeLogPlugin_6", BOS_BCM_FORMPLUGIN), context));
                }
                //勾稽关系
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_CHK)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new CHKUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_CHK, ResManager.getLocaleString("勾稽关系", "ModelUpgradeLogPlugin_7", BOS_BCM_FORMPLUGIN), context));
                }
                //主附联动设置
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_LINK_SOURCE)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new LinksourceUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_LINK_SOURCE, ResManager.getLocaleString("主附联动设置", "ModelUpgradeLogPlugin_8", BOS_BCM_FORMPLUGIN), context));
                }
                //表式调整
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_REPORTADJUSTPROCESS)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new ReportAdjustProcessUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_REPORTADJUSTPROCESS, ResManager.getLocaleString("表式调整", "ModelUpgradeLogPlugin_9", BOS_BCM_FORMPLUGIN), context));
                }
                //调整抵消查询
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_RPTADJUSTQUERYSCHEME)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new RptAdjustQuerySchemeUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_RPTADJUSTQUERYSCHEME, ResManager.getLocaleString("调整抵消查询", "ModelUpgradeLogPlugin_10", BOS_BCM_FORMPLUGIN), context));
                }
                //工作底稿
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_WORKPAPER)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new WorkPaperUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_WORKPAPER, ResManager.getLocaleString("工作底稿", "ModelUpgradeLogPlugin_11", BOS_BCM_FORMPLUGIN), context));
                }
                //折算相关
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_CONVERT)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new ConvertRelatedUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_CONVERT, ResManager.getLocaleString("折算相关", "ModelUpgradeLogPlugin_12", BOS_BCM_FORMPLUGIN), context));
                }
                //业务规则
                if (!isUpgradedSuccessful(getModelId(),"BizRule")||dimensionUpgradedOnly){
                    // Business rules ignore the selection: they are added whenever their status
                    // row is missing or not successful, or dimensionUpgradedOnly is set, so a
                    // plain start skips them once they succeeded.
                    upgrader.addUpgradeService(new BizRuleManagerUpgradeService(Lists.newArrayList(DIMENSION), "BizRule", ResManager.getLocaleString("业务规则", "ModelUpgradeLogPlugin_13", BOS_BCM_FORMPLUGIN), context));
                }
                //汇率组织视图
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_RATE)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new RateCslSchemeUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_RATE, ResManager.getLocaleString("汇率组织视图", "ModelUpgradeLogPlugin_14", BOS_BCM_FORMPLUGIN), context));
                }
                //多维查询方案
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_ANALYTICSSOLUTIONDATA)||dimensionUpgradedOnly){
                    upgrader.addUpgradeService(new AnalyticsSolutionDataUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_ANALYTICSSOLUTIONDATA, ResManager.getLocaleString("多维查询方案", "ModelUpgradeLogPlugin_23", BOS_BCM_FORMPLUGIN), context));
                }
                //权限
                if (!isUpgradedSuccessful(getModelId(),"perm")||dimensionUpgradedOnly) {
        			// Permissions follow the same rule as business rules: added unless already
        			// successful, or when dimensionUpgradedOnly is set.
        			upgrader.addUpgradeService(new PlatformPermUpgradeService(Lists.newArrayList(DIMENSION), "perm",
        					ResManager.getLocaleString("权限", "perm_1", BOS_BCM_FORMPLUGIN),
        					context));
        		}
                
                //基础配置数据
                if (upgradeItemsSet == null || upgradeItemsSet.contains(UpgradeType.UPGRADE_BASE_DATA)||dimensionUpgradedOnly||
                		!isUpgradedSuccessful(getModelId(),UpgradeType.UPGRADE_BASE_DATA)){
                    // Base configuration combines both rules: selected or unfiltered,
                    // dimensionUpgradedOnly, or not yet successful.
                    upgrader.addUpgradeService(new BaseDataConfigUpgradeService(Lists.newArrayList(DIMENSION), UpgradeType.UPGRADE_BASE_DATA, ResManager.getLocaleString("基础配置数据", "ModelUpgradeLogPlugin_25", BOS_BCM_FORMPLUGIN), context));
                }
                // Shield rules and the dynamic-calc record are written only when the manager
                // reports success; on failure the buttons still switch and the log is still
                // written.
                boolean sucess = upgrader.excuteUpgrade();
                if(sucess) {
	                QFilter modelFilter = new QFilter(MODELCONSTANT, "=",modelId);
	                QFilter[] filters = {modelFilter};
		            // Existence is checked before saving so saveDynamicCalculateInfo knows whether
		            // to update or insert.
		            Boolean dynamicCalcInfoExist =QueryServiceHelper.exists(BCM_UPGRADE_DYNCALCINFO, filters);
	                try {
	                    // Either failure is rethrown as a KDBizException carrying the original
	                    // message; isSaveOperate false keeps the save notifications quiet during
	                    // an upgrade.
	                    saveMultiDimensional();
	                    //保存动态计算时间范围
	                    saveDynamicCalculateInfo(modelId, false,dynamicCalcInfoExist,filters);
	                } catch (Exception e) {
	                    log.error(e);
	                    throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s。", "ModelUpgradeLogPlugin_26", BOS_BCM_FORMPLUGIN),e.getMessage()));
	                }
                }
                // Start logs here; restart already logged before falling through.
                if(needLog) {
                	writeLog(OpItemEnum.CLICK_UPGRADE.getName(), OpItemEnum.CLICK.getName()+ResultStatusEnum.SUCCESS.getName());
                }
                
                // After any run, start is hidden and restart shown.
                getView().setVisible(false, BTN_START);
                getView().setVisible(true, BTN_RE_START);
                break;
            // Only refreshes the list control; no data is written.
            case "progrefresh":
                BillList billList1 = this.getView().getControl(BILL_LIST_AP);
                billList1.refresh();
                break;
            case "save":
                //保存动态计算期间设置
                String enableYearVal = (String)this.getModel().getValue(ENABLEYEAR);
                if(StringUtils.isEmpty(enableYearVal)) {
                    getView().showTipNotification(ResManager.loadKDString("请设置动态计算启用年份。", "ModelUpgradeLogPlugin_0", BOS_BCM_FORMPLUGIN));
                    return;
                }
				QFilter modelFilter = new QFilter(MODELCONSTANT, "=",modelId);
                QFilter[] filters = {modelFilter};
	            Boolean dynamicCalcInfoExist =QueryServiceHelper.exists(BCM_UPGRADE_DYNCALCINFO, filters);
                try {
                    saveMultiDimensional();
                    // True makes the helpers show the success or no-change notification.
                    saveDynamicCalculateInfo(modelId, true,dynamicCalcInfoExist,filters);
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s。", "ModelUpgradeLogPlugin_26", BOS_BCM_FORMPLUGIN),e.getMessage()));
                }
            // The save case falls through to here and ends.
            default:
                break;
        }
    }

    /**
     * Reloads the model number for the current model and writes the per-fiscal-year shield rules
     * from the form's enable year and exception period.
     */
    private void saveMultiDimensional() {
        long modelId = getModelId();
		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", NUMBER);
        handleFyShieldRule(model.getString(NUMBER),modelId);
    }
	
	/**
	 * Updates the model's existing record when the form differs from it, otherwise inserts a new
	 * one. The stored period is read from data first and the older exceperiod field second; the
	 * form's period is then compared against whichever was found.
	 */
	private void saveDynamicCalculateInfo(Long modelId,Boolean isSaveOperate,Boolean dynamicCalcInfoExist,QFilter[] filters) {
		String expPeriodVal = (String)this.getModel().getValue(EXCEPERIOD);
		String enableYearVal = (String)this.getModel().getValue(ENABLEYEAR);
		if(dynamicCalcInfoExist) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BCM_UPGRADE_DYNCALCINFO, "enableyear,exceperiod,modifier,modifydate,data", filters);
			String enableYear = (String)dynamicObject.get(ENABLEYEAR);
			Boolean modelChanged = false;
			// A null form year never overwrites the stored year.
			if(enableYearVal!=null && !enableYearVal.equals(enableYear)) {
				dynamicObject.set(ENABLEYEAR, enableYearVal);
				modelChanged=true;
			}
			String fianleExpPeriod =null;
			String expPeriod = (String)dynamicObject.get(EXCEPERIOD);
			String expPeriodData = (String)dynamicObject.get(DATA);
			// Whichever stored field held the period, exceperiod is cleared so the value lives
			// only in data, but the cleared field is saved only when some change sets
			// modelChanged.
			if(StringUtils.isNotEmpty(expPeriodData)) {
				fianleExpPeriod = expPeriodData;
				dynamicObject.set(EXCEPERIOD, null);
			}else if(StringUtils.isNotEmpty(expPeriod)) {
				fianleExpPeriod = expPeriod;
				dynamicObject.set(EXCEPERIOD, null);
			}
			// Detects both a different non-null value and a form value cleared while one was
			// stored; e.g. stored data present and form period null sets data to null and marks a
			// change.
			if((expPeriodVal!=null && !expPeriodVal.equals(fianleExpPeriod))||(expPeriodVal==null && fianleExpPeriod!=null)) {
				dynamicObject.set(DATA, expPeriodVal);
				modelChanged=true;
			}
			if(modelChanged) {
				updateCalculateInfo(dynamicObject,isSaveOperate);
			}else {
				// With nothing changed nothing is written, and only the save button shows the
				// no-change tip.
				if(isSaveOperate) {
					getView().showTipNotification(ResManager.loadKDString("数据无变更。", "ModelUpgradeLogPlugin_19", BOS_BCM_FORMPLUGIN));
				}
			}
		}else {
			addCalculateInfo(modelId,enableYearVal,expPeriodVal,isSaveOperate);
		}
	}
	
	/**
	 * Writes the modified record with audit fields; flag decides whether the success notification
	 * appears.
	 */
	private void updateCalculateInfo(DynamicObject dynamicObject,Boolean flag) {
		//维护修改人和修改时间
		Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
		// The modifier is replaced only when it differs from the current user; the modify date is
		// refreshed on every update.
		Long modifierId = dynamicObject.getLong("modifier.id");
		if(modifierId!=null&& !modifierId.equals(currentUserId)) {
			dynamicObject.set("modifier", currentUserId);
		}
		dynamicObject.set("modifydate", new Date());
		SaveServiceHelper.update(dynamicObject);
		if(flag) {
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelUpgradeLogPlugin_20", BOS_BCM_FORMPLUGIN));
		}
	}

	/**
	 * Inserts the model's first record with the form values; flag decides whether the success
	 * notification appears.
	 */
	private void addCalculateInfo(Long modelId, String enableYear,String expPeriodVal,Boolean flag) {
		//维护创建人和创建时间
		Long currentUserId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(BCM_UPGRADE_DYNCALCINFO);
		newDynamicObject.set(MODELCONSTANT, modelId);
		newDynamicObject.set(ENABLEYEAR, enableYear);
		// A null period leaves data unset rather than storing null explicitly.
		if(expPeriodVal!=null) {
			newDynamicObject.set(DATA, expPeriodVal);
		}
		newDynamicObject.set("creater", currentUserId);
		newDynamicObject.set("createdate", new Date());
		SaveServiceHelper.save(new DynamicObject[] {newDynamicObject});
		if(flag) {
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelUpgradeLogPlugin_20", BOS_BCM_FORMPLUGIN));
		}
	}

    /**
     * Walks each child of the model's AllYear fiscal-year member and saves dynamic OLAP info for
     * it. Years before the enable year, and the enable year itself when an exception period is
     * set, get a shield rule id; others get rule id 0. E.g. enable year FYn with exceptions: FYn-1
     * gets a rule with its number, FYn gets a rule with number null and hasExcePeriod true, FYn+1
     * gets rule 0.
     */
    private void handleFyShieldRule(String modelNum, long modelId) {
        String curr_Fy = (String)getModel().getValue(ENABLEYEAR);
        if(StringUtils.isNotEmpty(curr_Fy)) {
            IDNumberTreeNode allYearNode = MemberReader.findFyMemberByNum(modelNum, "AllYear");
            // Shield rules cover every dimension of the model except year, process, entity and
            // audit trail; dimsKey is their short numbers joined by commas.
            List<String> allDimsShortNum = new ArrayList<String>(MemberReader.getDimensionShortNumber2NumberMap(modelNum).keySet());
            allDimsShortNum.remove(DimTypesEnum.YEAR.getShortNumber());
            allDimsShortNum.remove(DimTypesEnum.PROCESS.getShortNumber());
            allDimsShortNum.remove(DimTypesEnum.ENTITY.getShortNumber());
            allDimsShortNum.remove(DimTypesEnum.AUDITTRIAL.getShortNumber());
            String dimsKey = Joiner.on(',').join(allDimsShortNum);
            String excePeriod = (String) getModel().getValue(EXCEPERIOD);
            Boolean hasExcePeriod = Boolean.FALSE;
            for(IDNumberTreeNode treeNode : allYearNode.getChildren()) {
                String number = treeNode.getNumber();
                // Years are ordered by string comparison, which matches numeric order for numbers
                // of equal length such as the FY-prefixed years.
                if(StringUtils.isNotEmpty(number) && (number.compareTo(curr_Fy) < 0 || ((number.equals(curr_Fy) && StringUtils.isNotEmpty(excePeriod))))) {
                    // A new builder is created per year; getShieldRule returns the rule id for
                    // that year member and the dimension key.
                    ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                    long srid = srb.getShieldRule(treeNode.getDimId(), dimsKey);
                    if(number.equals(curr_Fy)) {
                        //这里设置成null，不对当前财年进行控制
                        number = null;
                        if(StringUtils.isNotEmpty(excePeriod)) {
                            hasExcePeriod = Boolean.TRUE;
                        }
                    }
                    srb.saveDynOlapInfo(curr_Fy, number, treeNode.getDimId(), treeNode.getId(), srid, excePeriod, hasExcePeriod);
                    // Reset after each save so the flag never carries over to the next year.
                    hasExcePeriod = Boolean.FALSE;
                }else {
                    hasExcePeriod = Boolean.FALSE;
                    ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                    // Years not controlled are still saved, with rule id 0 and hasExcePeriod
                    // false.
                    srb.saveDynOlapInfo(curr_Fy, number, treeNode.getDimId(), treeNode.getId(), 0L, excePeriod, hasExcePeriod);
                }
            }
        }
    }
    
    /**
     * Finds this model's entry row in the upgrade content record and parses its JSON data. The
     * data must hold the objects del_bps, del_at and del_c; the entries of all three are copied,
     * values cast to Long, into the map returned by context.getDel_bps(). An empty data string
     * leaves the context unchanged.
     */
    private void initOldContextMemb(UpgradeContext context, Long upgradeid) {
        DynamicObject upgradeDy = BusinessDataServiceHelper.loadSingle(upgradeid, "bcm_upgradecontent");
        for (DynamicObject modelRecord : upgradeDy.getDynamicObjectCollection("entryentity")) {
            if (modelRecord.getLong("model.id") == context.getModelId()) {
                String data = modelRecord.getString(DATA);
                if (!StringUtils.isEmpty(data)) {
                    JSONObject contextJS = (JSONObject)JSONObject.parse(data);
                    JSONObject del_bps = (JSONObject) contextJS.get("del_bps");
                    JSONObject del_at = (JSONObject) contextJS.get("del_at");
                    JSONObject del_c = (JSONObject) contextJS.get("del_c");
                    for (Map.Entry<String, Object> bpentry : del_bps.entrySet()) {
                        context.getDel_bps().put(bpentry.getKey(), (Long)bpentry.getValue());
                    }
                    for (Map.Entry<String, Object> atentry : del_at.entrySet()) {
                        context.getDel_bps().put(atentry.getKey(), (Long)atentry.getValue());
                    }
                    for (Map.Entry<String, Object> centry : del_c.entrySet()) {
                        context.getDel_bps().put(centry.getKey(), (Long)centry.getValue());
                    }
                }
            }
        }
    }


    /**
     * Combos are filled before setDynCalcValue because the stored or default values must match
     * their items.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getModelId();
        
		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", NUMBER);
        String modelNum = model.getString(NUMBER);
        
        // The year list is reused to check that the current calendar year exists before it is set
        // as the default.
        List<String> yearList=setYearCombo(modelNum);
        
        setMounthCombo();
        //设置启用年份
        setDynCalcValue(modelId, yearList);
        
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        // The status list shows only rows of the current model.
        QFilter filter = new QFilter(MODELCONSTANT, "=", modelId);
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        
		// Button setup runs in this order, so the visibility from setBartonVisibleByUpgradeStatus
		// wins over setExcuteDynacalTime.
		setExcuteDynacalTime();
		setBartonVisibleByUpgradeStatus();
		
		this.getModel().setValue("textareafield",ResManager.loadKDString("本次升级将启用动态计算功能。动态计算指：非明细维成员值根据维成员父子结构自动计算，父值=聚合算法“+”的子值合计“减去”聚合算法“-”的子值合计。默认以下维度启用动态计算：科目维、过程维、审计线索维、变动类型维、往来组织维、自定义维。为确保在启用动态计算后，不对历史财年期间的Agg计算结果产生影响，请选择启用年和例外期间。示例说明：启用年选择2021年，例外期间不选，那么，2020年等历史财年均不执行动态计算；启用年选择2021年，例外期间选择1月和2月，那么，2021年1月和2021年2月及2020年等历史财年均不执行动态计算。","ModelUpgradeLogPlugin_15", BOS_BCM_FORMPLUGIN));		
      
    }
    
    /**
     * Restores the saved enable year and period, or defaults the year to "FY" plus the current
     * calendar year when that value is one of the model's fiscal years; otherwise the year stays
     * empty.
     */
    private void setDynCalcValue(Long modelId, List<String> yearList) {
    	Calendar cal = Calendar.getInstance();
    	int year = cal.get(Calendar.YEAR);
		String currentYear="FY"+year;

    	QFilter modelFilter = new QFilter(MODELCONSTANT, "=",modelId);
        QFilter[] filters = {modelFilter};
        Boolean dynamicCalcInfoExist =QueryServiceHelper.exists(BCM_UPGRADE_DYNCALCINFO, filters);
		
    	if(dynamicCalcInfoExist) {
    		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BCM_UPGRADE_DYNCALCINFO, "enableyear,exceperiod,data", filters);
    		String enableYear = (String)dynamicObject.get(ENABLEYEAR);
        	if(StringUtils.isNotEmpty(enableYear)) {
				getModel().setValue(ENABLEYEAR, enableYear);
			}else if(yearList.contains(currentYear)) {
				getModel().setValue(ENABLEYEAR, currentYear);
			}
			String periodData = (String)dynamicObject.get(DATA);
			String period = (String)dynamicObject.get(EXCEPERIOD);
			// The data field takes priority over the older exceperiod field, matching
			// saveDynamicCalculateInfo.
			if(StringUtils.isNotEmpty(periodData)) {
				getModel().setValue(EXCEPERIOD, periodData);
			}else if(StringUtils.isNotEmpty(period)) {
				getModel().setValue(EXCEPERIOD, period);
			}
    	}else {
    		if(yearList.contains(currentYear)) {
    			getModel().setValue(ENABLEYEAR, currentYear);
    		}
    	}
	}
    
    /**
     * Exception-period items are the model's leaf period members ordered by number, excluding
     * CurrentPeriod and LastPeriod; each item shows its number as its label.
     */
    private void setMounthCombo() {
		ComboEdit enableMonthCombo = (ComboEdit)getView().getControl(EXCEPERIOD);
		QFilter modelFilter = new QFilter(MODELCONSTANT, "=",getModelId());
		QFilter leafFilter = new QFilter("isleaf", "=",'1');
		List<String> notInNumbers=new ArrayList<>(2);
		notInNumbers.add("CurrentPeriod");
		notInNumbers.add("LastPeriod");
		QFilter nouNumberFilter = new QFilter(NUMBER, "not in", notInNumbers);
		QFilter[] filters = {modelFilter,leafFilter,nouNumberFilter};
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree", NUMBER, filters, "number asc");
		List<ComboItem> monthComboList = new ArrayList<>();
		for(DynamicObject dynamicObject :members) {
			String number = dynamicObject.getString(NUMBER);
			monthComboList.add(new ComboItem(new LocaleString(number), number));
		}
		enableMonthCombo.setComboItems(monthComboList);
	}

	/**
	 * Year items are the children of the model's AllYear member in tree order; the returned
	 * numbers are the only valid enable years.
	 */
	private List<String> setYearCombo(String modelNum) {
		IDNumberTreeNode allYearNode = MemberReader.findFyMemberByNum(modelNum, "AllYear");
		List<String> yearList = new ArrayList<>(allYearNode.getChildren().size());
		allYearNode.getChildren().forEach(c -> {
		    String yearNumber = c.getNumber();
		    yearList.add(yearNumber);
		});
	    ComboEdit enableYearCombo = (ComboEdit)getView().getControl(ENABLEYEAR);
	    // The capacity 16 is only a starting size; the list grows to the number of years.
	    List<ComboItem> FYYearComboList = new ArrayList<>(16);
	    for(String FYYear : yearList) {
	        FYYearComboList.add(new ComboItem(new LocaleString(FYYear), FYYear));
	    }
	    enableYearCombo.setComboItems(FYYearComboList);
	    return yearList;
	}
	
	/**
	 * For this model's entry row with a false status, enables start and hides restart. It also
	 * runs when the progress bar stops, after all items finish.
	 */
	private void setExcuteDynacalTime() {
		Long upgradeId = (Long) this.getView().getFormShowParameter().getCustomParam("upgradeid");
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(upgradeId, "bcm_upgradecontent");
		for (DynamicObject modelRecord : dy.getDynamicObjectCollection("entryentity")) {
		    if (modelRecord.getLong("model.id") == getModelId()&&!modelRecord.getBoolean(STATUS)) {
		    	//执行失败的按钮
		    	getView().setEnable(true, BTN_START);
		    	getView().setVisible(false, BTN_RE_START);
		    }
		}
	}
	
	/**
	 * Any entry row for the model hides start and shows restart; with no row, start stays and
	 * restart is hidden.
	 */
	private void setBartonVisibleByUpgradeStatus(){
        boolean isRestartButtonVisible=false;
        
        if(isUpgraded()) {
            isRestartButtonVisible=true;
            getView().setVisible(false, BTN_START);
        }
      
      getView().setVisible(isRestartButtonVisible, BTN_RE_START);  
    }
	
	/**
	 * True when the upgrade content record has any entry row for this model, whatever its status.
	 */
	private boolean isUpgraded(){
        Long upgradeId = (Long) this.getView().getFormShowParameter().getCustomParam("upgradeid");
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(upgradeId, "bcm_upgradecontent");
        for (DynamicObject modelRecord : dy.getDynamicObjectCollection("entryentity")) {
            if (modelRecord.getLong("model.id") == getModelId()) {
                return true;
            }
        }
        return false;
    }

    private boolean isUpgradedSuccessful(long modelId, String number){
        // A missing status row yields false, so callers treat that item as not yet upgraded and
        // add it again.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_upgradestatus", STATUS, getUpgradeRdsFilters(modelId, number));
        if(dy!=null && SUCCESS.equals(dy.getString(STATUS))){
            return true;
        }
        return false;
    }
    
    // 判断升级状态表中是否仅存在维度已升级的记录
    private boolean isOnlyDimensionUpgraded(long modelId){
        // Only the row count matters: no row or a single row returns true.
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        DynamicObject[] dys =BusinessDataServiceHelper
                .load("bcm_upgradestatus", STATUS, new QFilter[]{modelQf});
        if(dys==null ||dys.length<=1){
            return true;
        }
        return false;
    }

    /**
     * Matches the status row of one model and one item number.
     */
    private QFilter[] getUpgradeRdsFilters(long modelId, String number){
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        QFilter numberQf = new QFilter(NUMBER, "=", number);
        return new QFilter[]{modelQf, numberQf};
    }
    
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The bar stays hidden after binding; it is started from the click handler.
		this.getView().setVisible(Boolean.FALSE, PROGRESSBARAP);
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		Control control = (Control) progressEvent.getSource();
		// Only events from the upgrade progress bar trigger a refresh; a failing refresh is logged
		// and not rethrown.
		if (PROGRESSBARAP.equals(control.getKey())) {
			try {
				this.refreshBillList();
			} catch (Exception e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * Each progress tick resets the bar to 10 percent, reapplies the model filter, refreshes the
	 * list and selects and clicks its first row. The bar stops once every status row of the model
	 * has left the executing state.
	 */
	private void refreshBillList(){
       ProgressBar bar = this.getControl(PROGRESSBARAP);
	   bar.setPercent(10);
	   bar.start();
	   
       BillList billList = this.getView().getControl(BILL_LIST_AP);
       FilterParameter fp = new FilterParameter();
       long modelId = getModelId();
       QFilter filter = new QFilter(MODELCONSTANT, "=", modelId);
       fp.setFilter(filter);
       billList.setFilterParameter(fp);

       billList.refresh();
       billList.selectRows(0);
       billList.entryRowClick(0);
       
       //所有升级项都不再处于执行中时结束进度条
       DynamicObjectCollection doc = QueryServiceHelper.query("bcm_upgradestatus", STATUS, new QFilter[] { new QFilter(MODELCONSTANT, "=", getModelId()) });
       // allMatch is true on an empty collection, so with no status rows the bar stops on the
       // first tick.
       boolean isEnd = doc.stream().allMatch(d -> d.getInt(STATUS) != AbstractUpgradeService.ExcuteEnum.EXCUTING.getIndex());
       if(isEnd) {
           bar.stop();
           // Button state is re-evaluated only after the run ends, then the loading mask is hidden
           // and the list refreshed once more.
           setExcuteDynacalTime();
   		   this.getView().hideLoading();
 	       billList.refresh();
       }
    }
}
