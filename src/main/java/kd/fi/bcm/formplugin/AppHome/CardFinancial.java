/*
 * Runs a financial dashboard card on a consolidation form. It keeps a saved model, entity, year,
 * period and currency selection, and restores it when the form opens. It lists the user's saved
 * dimension-selection records as card rows, each priced by an OLAP query. It also draws five ratio
 * progress bars from a second OLAP query, scaled against standard values held in an app cache.
 * Changing any of the five selection fields saves the selection and reloads the rows. The buttons
 * and the modal forms' close callbacks add, edit, delete or refresh rows and redraw the bars.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts as the form's click and row-click listener, its single-member F7 handler and its general F7
 * listener, so one instance gets every event registered in registerListener.
 */
public class CardFinancial extends AbstractBaseFormPlugin implements RowClickEventListener, SingleMemberF7Util.ISingleMemberF7Handle,BeforeF7SelectListener{
	
    private WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());
  
	/**
	 * The five PROCESS_* names do two jobs: each is the key of a ProgressBar control in drawPie
	 * and the key of its standard value in formulaValues.
	 */
	public static final String PROCESS_BALANCESHEET_RATE = "progresszcfzbl";
	public static final String PROCESS_LDBL = "progressldbl";
	public static final String PROCESS_CQBL = "progresscqbl";
	public static final String PROCESS_XSMLL = "progressxsmll";
	public static final String PROCESS_XSJLL = "progressxsjll";
	/**
	 * Key under which AppCacheServiceHelper keeps the standard-value map, so setFormulaValues
	 * reads it and setDefaultFormulaValues writes it.
	 */
	public static final String DASHBOARD_FORMLUA_VALUES_CACHE_NAME = "DASHBOARD_FORMLUA_VALUES_CACHE_NAME";
    public static final String MODEL = "model";
    public static final String ENTITY = "entity";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String CURRENCY = "currency";
    public static final String ID = "id";
    
    /**
     * Money values from the latest dashboard OLAP query, looked up by getValueByAP under
     * "changeType|account" keys; null until initMdResultMap succeeds.
     */
    private Map<String, Object> mdResultMap;
    /**
     * Standard value for each ratio, keyed by the PROCESS_* names; filled by setFormulaValues
     * before drawAllPies reads it.
     */
    private Map<String, Object> formulaValues;
    /**
     * Last bcm_userselect record loaded by initMdResultMap for this user, application and
     * dashboard form id.
     */
    private DynamicObject userSelectObj;
    
    

    @SuppressWarnings("unchecked")
    private static final List<String> f7keys = Lists.newArrayList(ENTITY,YEAR,PERIOD,CURRENCY);
    /**
     * Fixed process argument passed to TransMemberUtil when the page currency is "DC".
     */
    private static final String PROCESS_EIRPT="EIRPT";

    /**
     * Unit labels indexed by unit code minus one: code 1 has no prefix, codes 2 to 4 add the
     * thousand, ten-thousand and million labels that getUnit puts before the currency name.
     */
    private String[] quantificats={"",ResManager.loadKDString("千", "CardFinancial_0", "fi-bcm-formplugin", new Object[0]),ResManager.loadKDString("万", "CardFinancial_1", "fi-bcm-formplugin", new Object[0]),ResManager.loadKDString("百万", "CardFinancial_2", "fi-bcm-formplugin", new Object[0])};
	
    
    /**
     * Account numbers that presetNewData seeds as default card rows, one per account found in the
     * model.
     */
    private static final String [] strColl=new String[]{"R1050","R1099","R1150","R1199"};
    

    
    /**
     * Maps each of the four selection fields to SingleF7TypeEnum.LEAF and registers them with the
     * single-member F7 helper, so their pickers work in leaf mode.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(f7keys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }
    

	/**
	 * Wires the five buttons, row clicks on the card entry, and the model-required check on the
	 * four selection F7s. It also adds the extra list filters for the model and entity pickers.
	 */
	@Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_add","btn_setvalues","btn_refresh","btn_edit","btn_del");
        CardEntry entryentityfi=this.getControl("menuentry_fi");
        entryentityfi.addRowClickListener(this);
        for(String s:f7keys){
        	BasedataEdit base=this.getControl(s);
        	if(base!=null){
        		base.addBeforeF7SelectListener(this);
        	}
        }
        BasedataEdit base=getControl(MODEL);
        if(base!=null){
            // Narrows the model picker to report types allowed by the current application, then to
            // models the user is limited to or has the function right for.
            base.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent event) {
                    ListShowParameter l=(ListShowParameter)event.getFormShowParameter();   
                    List<QFilter> f=l.getListFilterParameter().getQFilters();
                    ApplicationTypeEnum sign=ModelUtil.queryApp(getView());
                    QFilter qf;
                    // In the CM application only report type "1" is listed; in every other
                    // application only type "3" is left out.
                    if(ApplicationTypeEnum.CM==sign){
                        qf=new QFilter("ReportType", "=", "1");
                    }else{
                        qf=new QFilter("ReportType", "!=", "3");
                    }
                    
                    // The two id filters are joined with OR, so a model passes if either
                    // permission source lists it. That result is then ANDed with the report-type
                    // filter.
                    QFilter superid = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser());
                    QFilter perRoleids = new QFilter("id", QCP.in, BcmFunPermissionHelper.getFuncAuthModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model",ModelUtil.queryApp(getView()),getView().getEntityId(),"47150e89000000ac", false, true));
                    qf.and(superid.or(perRoleids));
                    
                    // Adds to the picker's filter list when there is one, and otherwise installs a
                    // new list, so filters set elsewhere are kept.
                    if(f!=null){
                        f.add(qf);
                    }else{
                        ArrayList<QFilter> lq=new ArrayList<>();
                        lq.add(qf);
                        l.getListFilterParameter().setQFilters(lq);
                    }
                    
                }
            });
        }
        // The entity picker gets its extra filter only when the show parameter is a list, and only
        // in the CM application.
        BasedataEdit baseentity = getControl(ENTITY);
        baseentity.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
            	if(event.getFormShowParameter() instanceof ListShowParameter){
                    ListShowParameter l=(ListShowParameter)event.getFormShowParameter();   
                    List<QFilter> f=l.getListFilterParameter().getQFilters();
                    // 获取当前系统
                    ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
                    if (ApplicationTypeEnum.CM == sign) {
                        // Restricts CM entity choices to members whose storagetype is STORAGE.
                        QFilter qf = new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index);
                        if (f != null) {
                            f.add(qf);
                        } else {
                            ArrayList<QFilter> lq = new ArrayList<>();
                            lq.add(qf);
                            l.getListFilterParameter().setQFilters(lq);
                        }
                    }
            	}
            }
        });
    }
   
    /**
     * Restores the last saved selection first, so the model check and the report-type check below
     * see the restored values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	try {
    		setDefaultByModelSelect();
    		// 获取当前系统
    		ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
    		// Thrown here and caught below, so an empty model ends the setup with a tip message
    		// and no error.
    		if (getModel().getValue(MODEL) == null) {
    			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "CardFinancial_10", "fi-bcm-formplugin", new Object[0]));
    		}
    		Long modelid = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
    		// Both the app in use and the chosen model must be RPT; only then are the bars drawn
    		// and the default rows seeded.
    		QFilter filter = new QFilter(ID, QCP.equals, modelid)
    				.and("reporttype", QCP.equals, ApplicationTypeEnum.RPT.getOIndex());
    		boolean isRpt = QueryServiceHelper.exists("bcm_model", new QFilter[] { filter });
    		if (ApplicationTypeEnum.RPT == sign && isRpt) {
    			initDashboard();
    			presetNewData();
    		}
    	} catch (KDBizException e1) {
    		this.getView().showTipNotification(e1.getMessage());
    	}
    }
    
    /**
     * Keeps the saved user selection and the card rows in step with the five header fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	if (MODEL.equals(e.getProperty().getName())) {
    		// When the model changes, the four dependent fields are cleared between beginInit and
    		// endInit, and each view is then refreshed one by one.
    		getModel().beginInit();
            for (String s : f7keys) {
                getModel().setValue(s, null);
            }
            getModel().endInit();
            for (String s : f7keys) {
                getView().updateView(s);
            }
            
            DynamicObject d = (DynamicObject) getModel().getValue("model");
            // Caches "0" when the model was cleared, so KEY_MODEL_ID always holds a string.
            String id = (d == null) ? "0" : d.getString("id");
            // 缓存当前体系ID
            getPageCache().put("KEY_MODEL_ID", id);
    	}
    	// Any header change saves all five current F7 ids as this user's selection for the
    	// application, so the next afterCreateNewData can restore them.
    	List<String> userSelectFields = Lists.newArrayList(MODEL, ENTITY, YEAR, PERIOD, CURRENCY);
    	if (userSelectFields.contains(e.getProperty().getName())) {
    		
    		UserSelectModel usermodel = new UserSelectModel();
    		usermodel.setApplication(ModelUtil.queryApp(this.getView()));

            String currency = UserSelectUtil.getF7SelectId(this.getView(), CURRENCY);
            usermodel.setCurrency(currency);
    		String model = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
    		usermodel.setModel(model);
            String entity = UserSelectUtil.getF7SelectId(this.getView(), ENTITY);
            usermodel.setOrg(entity);
            String period = UserSelectUtil.getF7SelectId(this.getView(), PERIOD);
            usermodel.setPeriod(period);
            String year = UserSelectUtil.getF7SelectId(this.getView(), YEAR);
            usermodel.setYear(year);
    		usermodel.setModifier(RequestContext.getOrCreate().getUserId());
    		UserSelectUtil.savetUserSelect(usermodel);

    		// 获取当前系统
    		ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
    		QFilter filter = new QFilter(ID, QCP.equals, LongUtil.toLong(usermodel.getModel()))
    				.and("reporttype", QCP.equals, ApplicationTypeEnum.RPT.getOIndex());
    		boolean isRpt = QueryServiceHelper.exists("bcm_model", new QFilter[] { filter });
    		// Seeding runs on every header change in an RPT model, but presetNewData returns at
    		// once after the user has saved any selection for that model.
    		if(ApplicationTypeEnum.RPT == sign && isRpt) {
                presetNewData();
        	}
    		
    		// 有一个为空，则清空维度录入卡
    		if(StringUtils.isEmpty(currency) || StringUtils.isEmpty(model) || StringUtils.isEmpty(entity)
    				|| StringUtils.isEmpty(period) || StringUtils.isEmpty(year)) {
    			getModel().deleteEntryData("menuentry_fi");
    		}else {
    			refreshDimenRow();
    		}
    	}
    }
    

	/**
	 * Rebuilds the card rows from this user's bcm_dimensionselect records for the current model,
	 * oldest first. It gives each row a value from one OLAP query, built from that record's
	 * members plus the header's entity, year, period and currency.
	 */
	private void refreshDimenRow() {
    	boolean isFasle = false;
    	List<String> list = Lists.newArrayList(ENTITY,YEAR,PERIOD,CURRENCY);
    	Long userId = Long.valueOf(RequestContext.get().getUserId());
    	QFilter qf = new QFilter("creator", QCP.equals, userId);
    	
    	if(getModel().getValue(MODEL)==null){
    	    return;
    	}
    	long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
		QFilter modelqfilter = new QFilter("model", QCP.equals, modelId);
    	qf.and(modelqfilter);
    	String selectfields="currency.number,currency.name,id,account,account.number,audittrail.number,changetype.number,internalcompany.number,process.number,"
    			+ "scenario.number,multigaap.number,datatype.number,userdefined1.number,mycompany.number,datasort.number,userdefined2.number,userdefined3.number,userdefined4.number,"
    			+ "userdefined5.number,userdefined6.number,userdefined1.dimension.number,userdefined2.dimension.number,userdefined3.dimension.number,userdefined4.dimension.number,"
    			+ "userdefined5.dimension.number,userdefined6.dimension.number,unit";
    	// Query order by createtime fixes the order of the rows and of the batch values below.
    	DynamicObjectCollection dot = QueryServiceHelper.query("bcm_dimensionselect", selectfields, new QFilter[]{qf},"createtime");
    	IDataModel dataModel = this.getModel();
		// 先删除list列表中的所有行,释放内存对象
        dataModel.deleteEntryData("menuentry_fi");
    	if(dot!=null && dot.size()>0) {
    		AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
            model.beginInit();
    		TableValueSetter vs = new TableValueSetter();
    		vs.addField("value");
    		vs.addField("account");
    		vs.addField("billselect");
    		vs.addField("unit");
    		// 按系统维与自定义维分组
    		DynamicObjectCollection dimencol = QueryServiceHelper.query("bcm_dimension", "number,issysdimension,shortnumber", new QFilter[]{modelqfilter});
		    Map<String, DynamicObject> sysdimen = new HashMap<>();
		    Map<String, DynamicObject> notsysdimen = new HashMap<>();
		    int userd = 0;
		    for (DynamicObject d : dimencol) {
		        if (d.getBoolean("issysdimension")) {
		            sysdimen.put(d.getString("number").toLowerCase(Locale.ENGLISH), d);
		        } else {
		            userd++;
		            notsysdimen.put("userdefined"+userd, d);
		        }
		    }
		    String orgcurrencynum = null;
		    if (getModel().getValue(CURRENCY)== null|| getModel().getValue(ENTITY) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择完整维度。", "CardFinancial_3", "fi-bcm-formplugin", new Object[0]));
                // This return happens after beginInit and after the entry was cleared, so endInit
                // is called first on this path. The return at 365 does the same.
                model.endInit();
                return;
    		}
    		String pageCurrency = ((DynamicObject)getModel().getValue(CURRENCY)).getString("number");
    		Long orgId =getModel().getValue(ENTITY) == null ? null :((DynamicObject) getModel().getValue(ENTITY)).getLong("id");
    		//期初、期末取值根据币别动态设置
    		if("EC".equals(pageCurrency)) {
    			Long yearId = getModel().getValue(YEAR) == null ? null : ((DynamicObject) getModel().getValue(YEAR)).getLong("id");
    	    	Long periodId = getModel().getValue(PERIOD) == null ? null : ((DynamicObject) getModel().getValue(PERIOD)).getLong("id");
    	    	DynamicObject currencyObj = null;
    	    	if (orgId != null && yearId != null && periodId != null) {
    	    		currencyObj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId,yearId,periodId);
    	    	}
    			if(currencyObj == null) {
    				orgcurrencynum = pageCurrency;
    			}else {
    				orgcurrencynum = currencyObj.getString("number"); 
    			}
    		}else if("DC".equals(pageCurrency)) {
    			orgcurrencynum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, PROCESS_EIRPT, pageCurrency, 0L, 0L).p2;
    			if(StringUtils.isEmpty(orgcurrencynum)) {
    				orgcurrencynum = pageCurrency;
    			}
    		}else {
    			orgcurrencynum = pageCurrency;
    		}
    		// One OLAP query per saved record; the row value stays zero when the query is skipped,
    		// fails or returns nothing.
    		for (DynamicObject d : dot) {
    			BigDecimal big = null;
    			SQLBuilder sql = new SQLBuilder(((DynamicObject) getModel().getValue(MODEL)).getString("number"));
    			
    			
    			// For each custom dimension of the model, the record's userdefinedN member is used
    			// only when that slot was saved for the same dimension.
    			for (Map.Entry<String, DynamicObject> obj : notsysdimen.entrySet()) {
    			    String trueNum = obj.getValue().getString("number");
    			    String dimennumber = d.getString(obj.getKey() + ".dimension.number");
    			    if (trueNum.equals(dimennumber)) {
                        sql.addFilter(dimennumber, new String[] { d.getString(obj.getKey() + ".number") });
                    } else {
                        // Otherwise the dimension is pinned to its shortnumber plus "None". For
                        // example, shortnumber "UD1" gives member "UD1None".
                        sql.addFilter(trueNum, new String[] { obj.getValue().getString("shortnumber") + "None" });
                    }
                }
    			
    			// Cleared when the record has no member for a system dimension outside the header
    			// four. The loop then keeps adding the other filters, but the query is skipped.
    			boolean issearch = true;
    			for (Map.Entry<String, DynamicObject> obj : sysdimen.entrySet()) {
                    String dimensionnumber = obj.getValue().getString("number");
    				// Entity, Year, Period and Currency take their members from the header,
    				// matched case-insensitively. Every other system dimension takes it from the
    				// saved record.
    				if(list.contains(dimensionnumber.toLowerCase(Locale.ENGLISH))) {
    					// The comparison is case-sensitive; the currency filter uses the resolved
    					// orgcurrencynum, not the raw header value.
    					if("Currency".equals(dimensionnumber)) {
    						sql.addFilter(dimensionnumber, new String[] {orgcurrencynum});
    					}else {
    					    if(getModel().getValue(dimensionnumber.toLowerCase(Locale.ENGLISH)) == null) {
    					        model.endInit();
    	    					this.getView().showTipNotification(ResManager.loadKDString("请选择完整维度。", "CardFinancial_3", "fi-bcm-formplugin", new Object[0]));
    	    					return;
    	    					
    	    				}
    						sql.addFilter(dimensionnumber, new String[] {((DynamicObject)getModel().getValue(dimensionnumber.toLowerCase(Locale.ENGLISH))).getString("number")});
    					}
    				}else{
    				    if(d.getString(obj.getKey() + ".number")==null) {
                            issearch = false;
                            continue;
                        }
                        sql.addFilter(dimensionnumber, new String[] { d.getString(obj.getKey() + ".number") });
    				}
    			}
    			sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
    			sql.addSelectField(new String[] { "Account" });
    			if(issearch) {
	    			try {
	        			// When several result rows come back, the loop keeps the last row's money
	        			// value.
	        			MDResultSet set = OlapServiceHelper.queryData(sql);
	        			while (set.next())
	        				big =set.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
	        				
	        		} catch (Throwable e) {
	        			this.getView().showTipNotification(ThrowableHelper.toString(e));
	        		}
    			}
    			// A skipped, empty or failed query shows as 0.00.
    			if(big==null){
    		        big=BigDecimal.valueOf(0D);
    		    }
    			// Pattern gives grouping and two decimals. For example, 1234567.891 formats as
    			// "1,234,567.89" and 0 as "0.00".
    			DecimalFormat df=new DecimalFormat("###,##0.00");
    			DynamicObject currency=BusinessDataServiceHelper.newDynamicObject("bcm_currencymembertree");
    			currency.set("number",d.getString("currency.number"));
    			currency.set("name",d.getString("currency.name"));
    			Object []obj=getUnit(d.getString("unit"),big,currency);
    			vs.addRow(df.format(obj[1]),d.getLong("account"),d.getLong("id"),obj[0]);
    		}
    		model.batchCreateNewEntryRow("menuentry_fi",vs);
    		model.endInit();
    		this.getView().setVisible(true, "menuentry_fi");
    		this.getView().updateView("menuentry_fi");
    	}else {
    		this.getView().setVisible(isFasle, "menuentry_fi");
    	}
	}

	/**
	 * Builds the unit label and scales the amount by unit code: 1 leaves it as is, and 2, 3 and 4
	 * divide by 1,000, 10,000 and 1,000,000. It returns {label, scaled amount}.
	 */
	private Object[] getUnit(String dunit, BigDecimal big,DynamicObject currency) {
		String realunit = currency.getString("name");
		if(StringUtil.equals("CNY",currency.getString("number"))) {
			realunit = ResManager.loadKDString("元", "CardFinancial_4", "fi-bcm-formplugin", new Object[0]);
		}
		int[] dunits = {1000,10000,1000000};
		// The CNY currency shows the localized yuan label; any other currency shows its name. For
		// example, code "3" with CNY gives "(万元)", and 250000 becomes 25.
		String unit=String.format("(%s%s)", quantificats[Integer.parseInt(dunit)-1],realunit);
		// Dividing a BigDecimal with no scale or rounding argument needs an exact result; every
		// divisor here is a power of ten, so one exists.
		if(big!=null && Integer.parseInt(dunit)>=2) {
			big=big.divide(new BigDecimal(dunits[Integer.parseInt(dunit)-2]));
		}
		return new Object[] {unit,big};
	}

	/**
	 * Every button needs a model; without one the click raises the business exception before any
	 * action.
	 */
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (getModel().getValue(MODEL) == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "CardFinancial_10", "fi-bcm-formplugin", new Object[0]));
        }
        switch (key) {
        case "btn_add":
        	OpenDimensionSelect(0L);
        	break;
        case "btn_setvalues":
        	openSelectValuesForm();
            break;
        case "btn_refresh":
        	initDashboard();
            refreshDimenRow();
            break;
        case "btn_edit":
        	// Edit and delete also need the four other header fields, and checkDimension shows a
        	// tip when any is missing.
        	if(checkDimension()) {
        		showEditDimension();
        	}
        	break;
        case "btn_del":
        	if(checkDimension()) {
        		// The confirm prompt opens only if a row is selected; confirmCallBack reads the
        		// selection again with callback id "del".
        		int[] rows = getSelectRow();
        		if(rows != null) {
        			getView().showConfirm(ResManager.loadKDString("确认要删除选中的卡片吗？","CardFinancial_12",
    						"fi-bcm-formplugin",new Object[0]),MessageBoxOptions.OKCancel,
    						new ConfirmCallBackListener("del", this));
        		}
        	}
        	break;
        default:
            break;
        }
	
    }
	
	/**
	 * Returns false, and shows one tip, when any of the five header F7 values is unset.
	 */
	private boolean checkDimension() {
		IDataModel formmodel = this.getModel();
		Long model = formmodel.getValue(MODEL) == null ? null :((DynamicObject)formmodel.getValue(MODEL)).getLong("id");
		Long entity = formmodel.getValue(ENTITY) == null ? null : ((DynamicObject)formmodel.getValue(ENTITY)).getLong("id");
		Long year = formmodel.getValue(YEAR) == null ? null : ((DynamicObject)formmodel.getValue(YEAR)).getLong("id");
		Long period = formmodel.getValue(PERIOD) == null ? null : ((DynamicObject)formmodel.getValue(PERIOD)).getLong("id");
		Long currency = formmodel.getValue(CURRENCY) == null ? null : ((DynamicObject)formmodel.getValue(CURRENCY)).getLong("id");
		if(model==null || entity==null || year==null || period==null || currency==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择完整维度。", "CardFinancial_3", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Opens the selection form in edit mode only when exactly one card row is selected. The row's
	 * billselect value gives the record id.
	 */
	public void showEditDimension() {
    	int[] selectRow = getSelectRow();
    	if(selectRow!=null && selectRow.length==1) {
    		IDataModel dataModel = this.getModel();
    		Long pkId = ((DynamicObject) dataModel.getValue("billselect", selectRow[0])).getLong("id");
    		OpenDimensionSelect(pkId);
    	}
    }
    
    /**
     * Handles only "del" answered with Yes: it deletes the selected rows' records, then redraws
     * the bars and reloads the rows.
     */
    @Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if(StringUtils.isEmpty(callBackId))return;
		if("del".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			int[] rows=getSelectRow();
			IDataModel dataModel=this.getModel();
            List<Object> pkIds=null;
			if(rows!=null){
				pkIds = new ArrayList<Object>(rows.length);
                Object pkId=null;
                for(int row:rows){
                	// Each selected row's billselect reference holds the bcm_dimensionselect
                	// record id to delete.
                	pkId = ((DynamicObject) dataModel.getValue("billselect", row)).get(ID);
                    pkIds.add(pkId);
                }
                DeleteServiceHelper.delete("bcm_dimensionselect", new QFilter(ID, QCP.in, pkIds).toArray());
                // The reload runs between beginInit and endInit, and the entry view is refreshed
                // after.
                getModel().beginInit();
				initDashboard();
				refreshDimenRow();
				getModel().endInit();
				getView().updateView("menuentry_fi");
				getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CardFinancial_13", 
                         "fi-bcm-formplugin",new Object[0]));   
			}
		}
	}


	/**
	 * Returns null instead of an empty array, so callers only need a null check.
	 */
	private int[] getSelectRow() {
		CardEntry entryentityfi=this.getControl("menuentry_fi");
        int[] selectRows=entryentityfi.getSelectRows();
        if(selectRows != null && selectRows.length > 0) {
        	return selectRows;
        }else {
            return null;
        }
	}
	

	/**
	 * Reacts to the selection form closing and to the standard-value form closing; other action
	 * ids are ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		
		if ("dimensionselectcloseaction".equals(actionId)) {
			Object returndata = closedCallBackEvent.getReturnData();
			if(returndata!=null){
				@SuppressWarnings("unchecked")
				Map<String, Object> returnmap = (Map<String, Object>) returndata;
				// Both flags are unboxed without a null check, so the selection form must return
				// "addrow" and, when that is false, "needRefresh" too.
				if((Boolean)returnmap.get("addrow")){
					addDimenRow(returnmap);
				}else if((Boolean)returnmap.get("needRefresh")){
				    refreshDimenRow();
				}
			}
        }else if("valuesFormClosed".equals(actionId)){
        	initDashboard();
        }
	}
	
	

	/**
	 * Appends one card row from the selection form's returned map, without requerying the other
	 * rows. The map gives the money, Account id, billselect id, unit code and currency id.
	 */
	private void addDimenRow(Map<String, Object> returnmap) {
		boolean isTrue = true;
		DecimalFormat df=new DecimalFormat("###,##0.00");
		BigDecimal value = (BigDecimal) returnmap.get("money");
		Long account = (Long) returnmap.get("Account");
		Long billselectid = (Long) returnmap.get("billselect");
		String dunit = (String) returnmap.get("unit");
		// 查询币别
		DynamicObject currency=BusinessDataServiceHelper.loadSingle(returnmap.get("currency"),"bcm_currencymembertree");
		
		// Formats the same way as refreshDimenRow: the unit code and the currency set the divisor
		// and label, and the value is shown with two decimals.
		Object []obj=getUnit(dunit,value,currency);
		IDataModel dataModel=this.getModel();
        // createNewEntryRow returns the new row's index, which each setValue below uses.
        int index=dataModel.createNewEntryRow("menuentry_fi");    //最后一行的索引
        dataModel.setValue("value", df.format(obj[1]), index);
        dataModel.setValue("account", account, index);
        dataModel.setValue("billselect", billselectid, index);
        dataModel.setValue("unit", obj[0], index);
        this.getView().setVisible(isTrue,"menuentry_fi");
	}
	
	
	 /**
	  * Opens the bcm_dimensionselect form modally, passing the header ids and numbers. A
	  * billselect of 0 means a new record; any other value opens that record for edit. The close
	  * callback id routes the result to closedCallBack.
	  */
	 private void OpenDimensionSelect(Long billselect){
		 	IDataModel formmodel = this.getModel();
			Long model = formmodel.getValue(MODEL) == null ? null :((DynamicObject)formmodel.getValue(MODEL)).getLong("id");
			String currencynumber = null;
			if(model == null) {
				this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "CardFinancial_5", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Long entity = formmodel.getValue(ENTITY) == null ? null : ((DynamicObject)formmodel.getValue(ENTITY)).getLong("id");
			if(entity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("组织不能为空。", "CardFinancial_6", "fi-bcm-formplugin", new Object[0]));
				return;
			}
				
			Long year = formmodel.getValue(YEAR) == null ? null : ((DynamicObject)formmodel.getValue(YEAR)).getLong("id");
			if(year == null) {
				this.getView().showTipNotification(ResManager.loadKDString("财年不能为空。", "CardFinancial_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Long period = formmodel.getValue(PERIOD) == null ? null : ((DynamicObject)formmodel.getValue(PERIOD)).getLong("id");
			if(period == null) {
				this.getView().showTipNotification(ResManager.loadKDString("期间不能为空。", "CardFinancial_8", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Long currency = formmodel.getValue(CURRENCY) == null ? null : ((DynamicObject)formmodel.getValue(CURRENCY)).getLong("id");
			if(currency == null) {
				this.getView().showTipNotification(ResManager.loadKDString("币别不能为空。", "CardFinancial_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			String entitynumber = formmodel.getValue(ENTITY) == null ? null : ((DynamicObject)formmodel.getValue(ENTITY)).getString("number");
			String yearnumber = formmodel.getValue(YEAR) == null ? null : ((DynamicObject)formmodel.getValue(YEAR)).getString("number");
			String periodnumber = formmodel.getValue(PERIOD) == null ? null : ((DynamicObject)formmodel.getValue(PERIOD)).getString("number");
	    	
			
			// For "EC" the entity's own currency for the year and period replaces the header
			// currency, when one is found. The id and number passed on then belong to that
			// currency.
			if("EC".equals(((DynamicObject)getModel().getValue(CURRENCY)).getString("number"))) {
				DynamicObject currencyobj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(entity,year,period);
				if(currencyobj == null) {
					currency = formmodel.getValue(CURRENCY) == null ? null : ((DynamicObject)formmodel.getValue(CURRENCY)).getLong("id");
					currencynumber = formmodel.getValue(CURRENCY) == null ? null : ((DynamicObject)formmodel.getValue(CURRENCY)).getString("number");
				}else {
					currency = formmodel.getValue(CURRENCY) == null ? null : currencyobj.getLong("id");
					currencynumber = formmodel.getValue(CURRENCY) == null ? null : currencyobj.getString("number");
				}
			}else {
				currency = formmodel.getValue(CURRENCY) == null ? null : ((DynamicObject)formmodel.getValue(CURRENCY)).getLong("id");
				currencynumber = formmodel.getValue(CURRENCY) == null ? null : ((DynamicObject)formmodel.getValue(CURRENCY)).getString("number");
			}
			
	    	BaseShowParameter base=new BaseShowParameter();
	    	base.setCloseCallBack(new CloseCallBack(this, "dimensionselectcloseaction"));
	    	base.getOpenStyle().setShowType(ShowType.Modal);
	    	// The record id is sent both as the primary key and as the custom parameter "pkid".
	    	if(billselect != 0L) {
	    		base.setPkId(billselect);
	    		base.setCustomParam("pkid", billselect);
	    		base.setBillStatus(BillOperationStatus.EDIT);
	    	}else {
	    		base.setBillStatus(BillOperationStatus.ADDNEW);
	    	}
	    	base.setCustomParam("entity", entity);
	    	base.setCustomParam(YEAR, year);
	    	base.setCustomParam(PERIOD, period);
	    	base.setCustomParam(CURRENCY, currency);
	    	base.setCustomParam("entitynumber", entitynumber);
	    	base.setCustomParam("yearnumber", yearnumber);
	    	base.setCustomParam("periodnumber", periodnumber);
	    	base.setCustomParam("currencynumber", currencynumber);
	    	base.setCustomParam("model", model);
	    	base.setFormId("bcm_dimensionselect");
	    	this.getView().showForm(base);
	}

	

	 /**
	  * The single-member F7 hook and the plain F7 hook both refuse to open a picker before a model
	  * is chosen.
	  */
	 @Override
	 public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
	     if(getModel().getValue(MODEL)==null){
	         throw new KDBizException(ResManager.loadKDString("请先选择体系。", "CardFinancial_10", "fi-bcm-formplugin", new Object[0])); 
	     }
     }
	    

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
	    if(getModel().getValue(MODEL)==null){
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "CardFinancial_10", "fi-bcm-formplugin", new Object[0])); 
        }
	}
 
	/**
	 * Restores the last saved selection for this form. It returns without changes when none is
	 * saved or its model is not in the user's function-authorized set.
	 */
	private void setDefaultByModelSelect() {
		Set<Long> funcAuthModel;
        boolean isFalse = false;
        UserSelectModel um = UserSelectUtil.getUserSelectAfterCreateNewData(getView(), MODEL, false);
        if (um == null) {
            return;
        }
        // Same permission query as the model picker filter, here for the current user id.
        funcAuthModel = BcmFunPermissionHelper.getFuncAuthModel(RequestContext.get().getCurrUserId(), 
                "bcm_model",ModelUtil.queryApp(getView()),getView().getEntityId(),"47150e89000000ac", false, true);
        if(CollectionUtils.isEmpty(funcAuthModel) || !funcAuthModel.contains(LongUtil.toLong(um.getModel()))){
            return;
        }
        // These setValue calls fire propertyChanged, so each one also saves the selection again
        // and may reload rows.
        getModel().setValue(MODEL, um.getModel());
        getPageCache().put("KEY_MODEL_ID", um.getModel());
        getModel().setValue(ENTITY, um.getOrg());
        getModel().setValue(YEAR, um.getYear());
        getModel().setValue(PERIOD, um.getPeriod());
        getModel().setValue(CURRENCY, um.getCurrency());
        // Rows are loaded only when all four saved fields are set; otherwise the card entry is
        // hidden.
        if(StringUtils.isNotEmpty(um.getOrg()) && StringUtils.isNotEmpty(um.getYear()) 
        		&& StringUtils.isNotEmpty(um.getPeriod()) && StringUtils.isNotEmpty(um.getCurrency())) {
        	refreshDimenRow();
        }else {
			this.getView().setVisible(isFalse, "menuentry_fi"); 
        }
    }
	
	/**
     * 预制维度录入数据
     */
    private void presetNewData() {
    	
        // Seeds default card rows once per user and model. It needs the model's MRpt scenario,
        // IRpt process and ICNone member, plus EntityInput and EndingBalance when those dimensions
        // apply. If any required member is missing, nothing is saved.
        DynamicObject d = (DynamicObject) getModel().getValue("model");
        Long modelId = (d == null) ? 0L : d.getLong(ID);
        if (modelId == 0L) {
            return;
        }
        // 缓存一个体系ID
        getPageCache().put("modelId", modelId.toString());
        
        String userID = RequestContext.get().getUserId();
        QFilter qcreate = new QFilter("creator", QCP.equals, Long.valueOf(userID));
        QFilter qmodel = new QFilter("model.id", QCP.equals, modelId);
        // 用户有保存过，不再次预制数据
        if (QueryServiceHelper.exists("bcm_dimensionselect", new QFilter[] { qmodel, qcreate })) {
            return;
        }
        // getDimMemberId returns 0 for a missing member, which is why each lookup is tested
        // against 0.
        Long scenarioId = getDimMemberId("bcm_scenemembertree", modelId, "MRpt");
        if (scenarioId == 0L) {
            return;
        }
        Long processId = getDimMemberId("bcm_processmembertree", modelId, "IRpt");
        if (processId == 0L) {
            return;
        }

        // Stays 0 and is not set on the records when isExistAuditTrailDimension reports false.
        Long audittrailId = 0L;
        if (isExistAuditTrailDimension()) {
            audittrailId = getDimMemberId("bcm_audittrialmembertree", modelId, "EntityInput");
            if (audittrailId == 0L) {
                return;
            }
        }
        
        Long changetypeId = 0L;
        if (isExistChangeTypeDimension()) {
            changetypeId = getDimMemberId("bcm_changetypemembertree", modelId, "EndingBalance");
            if (changetypeId == 0L) {
                return;
            }
        }


        Long internalcompanyId = getDimMemberId("bcm_icmembertree", modelId, "ICNone");
        if (internalcompanyId == 0L) {
            return;
        }
        
        // Unlike the members above, a missing MCNone member does not stop seeding; the records
        // then get id 0.
        Long mycompanyId = getDimMemberId("bcm_mycompanymembertree", modelId, "MCNone");

        Date date = TimeServiceHelper.now();

        // 批量查询需要的科目
        Map<String, Long> dimMember = getDimMemberId("bcm_accountmembertree", modelId, strColl);
        List<DynamicObject> dyLst = new ArrayList<DynamicObject>();
        IDataEntityType dataEntityType = null;
        Long accountId = 0L;
        // Each seeded record takes the header currency (0 when unset) and unit code 1, meaning
        // unscaled amounts.
        for (int i = 0; i < strColl.length; i++) {
            accountId = dimMember.get(strColl[i]);
            if (accountId == null || accountId == 0L) {
                continue;
            }
            
            DynamicObject dyNewObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionselect");
            // The entity type of the first new object is kept for the batch save.
            if (dataEntityType == null) {
                dataEntityType = dyNewObj.getDataEntityType();
            }
            dyNewObj.set("account", accountId);
            dyNewObj.set("model", modelId);
            dyNewObj.set("scenario", scenarioId);
            dyNewObj.set("process", processId);
            DynamicObject curr = (DynamicObject) getModel().getValue("currency");
            Long currencyid = curr == null ? 0L : curr.getLong(ID);
            dyNewObj.set("currency", currencyid);
            if (isExistAuditTrailDimension()) {
                dyNewObj.set("audittrail", audittrailId);
            }
            // This check asks MemberReader directly by model number, whereas the lookup above used
            // isExistChangeTypeDimension.
            if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))) {
				dyNewObj.set("changetype", changetypeId);
            }
            dyNewObj.set("internalcompany", internalcompanyId);
            dyNewObj.set("mycompany", mycompanyId);

            dyNewObj.set("unit", 1);
            dyNewObj.set("creator", userID);
            dyNewObj.set("createtime", date);

            dyLst.add(dyNewObj);
        }
        // Nothing is saved when no strColl account exists in the model.
        if (dataEntityType == null || dyLst.isEmpty()) {
            return;
        }

        SaveServiceHelper.save(dataEntityType, dyLst.toArray(new DynamicObject[dyLst.size()]));
    }
    
    /**
     * 获取成员ID
     */
    private Long getDimMemberId(String entityNumber, Long modelId, String number) {
        // The key joins entity name, model id and member number, for example "bcm_scenemembertree"
        // + "1001" + "MRpt", so each lookup is cached per page.
        String cacheKey = entityNumber + String.valueOf(modelId) + number;
        String cacheValue = getPageCache().get(cacheKey);
        if (cacheValue != null) {
            return Long.valueOf(cacheValue);
        }

        QFilter qModelId = new QFilter("model.id", QCP.equals, modelId);
        QFilter qNumber = new QFilter("number", QCP.equals, number);
        DynamicObject dyObj = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[] { qModelId, qNumber });
        Long DimId = dyObj == null ? 0L : dyObj.getLong("id");
        // Only positive ids are cached, so a missing member is queried again on the next call.
        if (DimId > 0L) {
            getPageCache().put(cacheKey, String.valueOf(DimId));
        }

        return DimId;
    }
    
    
    /**
     * 获取成员Map
     */
    private Map<String, Long> getDimMemberId(String entityNumber, Long modelId, String[] numbers) {
        // Returns member number to id for the numbers that exist; absent numbers have no entry, so
        // callers must allow for null.
        Map<String, Long> dimMember = new HashMap<String, Long>();

        QFilter qModelId = new QFilter("model.id", QCP.equals, modelId);
        QFilter qNumber = new QFilter("number", QCP.in, numbers);
        DynamicObjectCollection dyObj = QueryServiceHelper.query(entityNumber, "number,id",
                new QFilter[] { qModelId, qNumber });
        if(dyObj == null) {
        	return dimMember;
        }
        for (DynamicObject obj : dyObj) {
            dimMember.put(obj.getString("number"), obj.getLong("id"));
        }

        return dimMember;
    }
    
    // 多维数据查询
    private void initMdResultMap() {
        // Cleared first, so any early return below leaves it null and initDashboard skips drawing.
        mdResultMap = null;
        // The saved selection is looked up by modifier, application index and the dashboard form
        // id; loadSingle returns null when none exists.
        QFilter qf1 = new QFilter("modifier", QCP.equals, Long.valueOf(RequestContext.get().getUserId()));
        QFilter qf2 = new QFilter("application", QCP.equals, String.valueOf(ModelUtil.queryApp(this.getView()).index));
        QFilter qf3 = new QFilter("formid", QCP.equals, "report_card_financialdata");
        this.userSelectObj = BusinessDataServiceHelper.loadSingle("bcm_userselect",
                "id,model,application,entity,year,period,scenario,currency", new QFilter[] { qf1, qf2, qf3 });

        if (userSelectObj == null) {
            return;
        }
        // 加载组织
        Object entity = userSelectObj.get("entity");
        // Entity, model, year, period and currency must all be saved; if any is missing, no query
        // is made.
        if (entity == null) {
            return;
        }
        String orgNumber = ((DynamicObject) entity).getString("number");
        String modelNumber;
        try {
            // A failure resolving the model number is logged, and the map stays null.
            String modelId = ((DynamicObject) userSelectObj.get("model")).getString(ID);
            modelNumber = QueryDimensionServiceHelper.getModelNumber(Long.parseLong(modelId));
        } catch (Exception ex) {
            logger.error("加载体系失败！", ex);
            return;
        }
        // Year, period and currency are checked only after the model lookup.
        if (userSelectObj.get("year") == null || userSelectObj.get("period") == null
                || userSelectObj.get("currency") == null) {
            return;
        }
        String recentFYear = ((DynamicObject) userSelectObj.get("year")).getString("number");
        // 用户选择的期间
        String recentPeriod = ((DynamicObject) userSelectObj.get("period")).getString("number");
        // 币别取非币别和所选币别
        String[] currencies = {"CNone",((DynamicObject) userSelectObj.get("currency")).getString("number")};
        
        // One query for the selection's entity, year and period, under MRpt, IRpt and EntityInput.
        // Both CNone and the chosen currency are included, and money is grouped by ChangeType and
        // Account.
        SQLBuilder sb = new SQLBuilder(modelNumber);
        sb.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });// 金额
        // 增加过滤条件
        sb.addFilter("Entity", new String[] {orgNumber});
        sb.addFilter("Year", new String[] { recentFYear });
        sb.addFilter("Period", new String[] { recentPeriod });
        sb.addFilter("Scenario", new String[] { "MRpt" });
        sb.addFilter("Process", new String[] { "IRpt" });
        sb.addFilter("Currency", currencies);
        sb.addFilter("AuditTrail", new String[] { "EntityInput" });
        // 增加查询字段
        sb.addSelectField(new String[] { "ChangeType","Account"});

        // 给查询字典赋值
        try {
            // A query failure is logged and the map stays null, so the bars are not drawn.
            mdResultMap = OlapServiceHelper.queryData(sb).asMap();
        } catch (Exception ex) {
            logger.error("报表工作台查询多维数据库失败。", ex);
        }
    }

    // 初始化所有环形图
    private void drawAllPies() {
        // 2.1 资产负债率 R1200/R1100
        String r1200="R1200";
        // Each ratio is drawn only when its denominator is above zero. Balance-sheet ratios use
        // EndingBalance amounts; sales ratios use CurrentPeriod amounts.
        String r1100="R1100";
        // getValueByAP returns absolute values, so a negative stored amount counts as positive
        // here.
        double divNum=0.0;
        divNum=getValueByAP(r1100,"EndingBalance");
        if(divNum>0.0)
        {
        	// Example: R1200 = 300 and R1100 = 600 give (int)(300/600*100) = 50, compared against
        	// the standard value in formulaValues.
        	drawPie(PROCESS_BALANCESHEET_RATE,(int)(getValueByAP(r1200,"EndingBalance")/divNum*100),Double.parseDouble(formulaValues.get(PROCESS_BALANCESHEET_RATE).toString()));
        }
        
        // 2.2 流动比例 R1050/R1150
        String r1050="R1050";
        String r1150="R1150";
        divNum=getValueByAP(r1150,"EndingBalance");
        if(divNum>0.0)
        {
        	drawPie(PROCESS_LDBL,(int)(getValueByAP(r1050,"EndingBalance")/divNum*100),Double.parseDouble(formulaValues.get(PROCESS_LDBL).toString()));
        }
        
        // 2.3 长期比例 1200/1299
        String r1299="R1299";
        divNum=getValueByAP(r1299,"EndingBalance");
        if(divNum>0.0)
        {
        	drawPie(PROCESS_CQBL,(int)(getValueByAP(r1200,"EndingBalance")/divNum*100),Double.parseDouble(formulaValues.get(PROCESS_CQBL).toString()));
        }
        
        // 2.4 销售毛利率 (2001-2002)/2001
        String r2001="R2001";
        String r2002="R2002";
        divNum=getValueByAP(r2001,"CurrentPeriod");
        if(divNum>0.0)
        {
        	// Example: R2001 = 1000 and R2002 = 850 give (1000-850)/1000*100 = 15.
        	drawPie(PROCESS_XSMLL,(int)((divNum-getValueByAP(r2002,"CurrentPeriod"))/divNum*100),Double.parseDouble(formulaValues.get(PROCESS_XSMLL).toString()));
        }
        
        // 2.5 销售净利率 2110/2001
        String r2110="R2110";
        divNum=getValueByAP(r2001,"CurrentPeriod");
        if(divNum>0.0)
        {
        	drawPie(PROCESS_XSJLL,(int)(getValueByAP(r2110,"CurrentPeriod")/divNum*100),Double.parseDouble(formulaValues.get(PROCESS_XSJLL).toString()));
        }
    }

    /**
     * 设置标准值
     */
    @SuppressWarnings("unchecked")
    private void setFormulaValues() {
        // Falls back to the built-in defaults, and stores them in the app cache, when no map is
        // cached.
        this.formulaValues = (Map<String,Object>) AppCacheServiceHelper.get(DASHBOARD_FORMLUA_VALUES_CACHE_NAME,
                Map.class);
        if (this.formulaValues == null) {
            this.setDefaultFormulaValues();
        }
		Label tag_zcfz = this.getView().getControl("tag_zcfzbl");
		// When the first label is missing the method stops, and the other four labels are not set.
		if (tag_zcfz == null) {
			return;
		}
        tag_zcfz.setText(String.format(ResManager.loadKDString("标准值：%s", "CardFinancial_11",
                "fi-bcm-formplugin", new Object[0]), decimalToString((Number) this.formulaValues.get(PROCESS_BALANCESHEET_RATE))));
        
        Label tag_ldbl = this.getView().getControl("tag_ldbl");
        tag_ldbl.setText(String.format(ResManager.loadKDString("标准值：%s", "CardFinancial_11",
                "fi-bcm-formplugin", new Object[0]), decimalToString((Number) this.formulaValues.get(PROCESS_LDBL))));
        
        Label tag_cqbl = this.getView().getControl("tag_cqbl");
        tag_cqbl.setText(String.format(ResManager.loadKDString("标准值：%s", "CardFinancial_11",
                "fi-bcm-formplugin", new Object[0]), decimalToString((Number) this.formulaValues.get(PROCESS_CQBL))));
        
        Label tag_xsmll = this.getView().getControl("tag_xsmll");
        tag_xsmll.setText(String.format(ResManager.loadKDString("标准值：%s", "CardFinancial_11",
                "fi-bcm-formplugin", new Object[0]), decimalToString((Number) this.formulaValues.get(PROCESS_XSMLL))));
        
        Label tag_xsjll = this.getView().getControl("tag_xsjll");
        tag_xsjll.setText(String.format(ResManager.loadKDString("标准值：%s", "CardFinancial_11",
                "fi-bcm-formplugin", new Object[0]), decimalToString((Number) this.formulaValues.get(PROCESS_XSJLL))));
    }

    /**
     * 设置默认标准值
     */
    private void setDefaultFormulaValues() {
        // Defaults in declared order: 0.7, 2.0, 1.2, 0.15 and 0.1 for the five ratios.
        this.formulaValues = new LinkedHashMap<>();
        this.formulaValues.put(PROCESS_BALANCESHEET_RATE, BigDecimal.valueOf(0.7));
        this.formulaValues.put(PROCESS_LDBL, BigDecimal.valueOf(2.0));
        this.formulaValues.put(PROCESS_CQBL, BigDecimal.valueOf(1.2));
        this.formulaValues.put(PROCESS_XSMLL, BigDecimal.valueOf(0.15));
        this.formulaValues.put(PROCESS_XSJLL, BigDecimal.valueOf(0.1));
        AppCacheServiceHelper.put(DASHBOARD_FORMLUA_VALUES_CACHE_NAME, this.formulaValues);
    }

 
    /**
     * 画指定的环形图
     * 
     * @param controlId 控件id
     * @param percent 百分比
     * @param baseCount 基准值
     */
    public void drawPie(String controlId, int percent, double baseCount) {
        // The bar fills in proportion to percent over twice the standard value, so the standard
        // value sits at the halfway mark.
        double baseRate = baseCount * 2D;
		ProgressBar progresszcfzbl = this.getControl(controlId);
        // Example: percent 50 with standard 0.7 gives 50/1.4 = 35.7, cut to 35% fill; the text
        // shows 50/100 as "0.5".
        progresszcfzbl.setPercent((int) (percent / baseRate), String.valueOf(percent / 100D));
    }

    /**
     * 获取指定科目下的指定变动类型金额
     */
    public double getValueByAP(String account, String changeType) {
		// Returns 0 when the current model has no change-type dimension. Otherwise it looks up
		// "changeType|account", so an absent key reads as 0 and a present one as its absolute
		// value.
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))) {
			Object valObj = this.mdResultMap.get(changeType + "|" + account);
			return valObj == null ? 0D : Math.abs(Double.parseDouble(valObj.toString()));
		}
		return 0;
    }
    
    /**
     * Opens the standard-value form modally as a child of this page; closing it returns
     * "valuesFormClosed" to closedCallBack, which redraws the bars.
     */
    private void openSelectValuesForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("report_dashboard_setvalue");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		CloseCallBack callBack = new CloseCallBack(this, "valuesFormClosed");
		formShowParameter.setCloseCallBack(callBack);

		this.getView().showForm(formShowParameter);
	}
    
    /**
     * Standard values are loaded before the OLAP query because drawAllPies reads both.
     */
    private void initDashboard() {
        setFormulaValues();// 初始化标准值
		initMdResultMap();
		// mdResultMap stays null when no complete user selection exists or the query fails, and
		// then the pies are left undrawn; a map left over from an earlier call is cleared first.
		if (this.mdResultMap != null) {
			drawAllPies();// 画所有环形图
		}
    }
    
    /**
     * Formats with the default DecimalFormat pattern but up to four decimals. For example, 0.15
     * shows as "0.15" and 2.0 as "2".
     */
    private String decimalToString(Number decimal) {
        NumberFormat nf = new DecimalFormat();
        // Values with more than four decimals are rounded by the formatter, not cut.
        nf.setMaximumFractionDigits(4);// 最多只显示四位小数
        return nf.format(new BigDecimal(decimal.toString()));
    }
        
}
