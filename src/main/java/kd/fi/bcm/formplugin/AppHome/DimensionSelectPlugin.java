/*
 * Dialog for choosing one member per dimension of a model, plus currency and unit, then saving
 * that choice as a bcm_dimensionselect record and returning its OLAP amount to the parent view.
 * Entity, year, period and currency come fixed from custom parameters and are kept in the page
 * cache. The other dimensions are shown as single-member F7 fields, keyed by the lower-cased
 * system dimension number or by userdefined1, userdefined2 and so on, in query order.
 * setDimensionDefaultValue caches the key-to-dimension-name map under userdfined, which
 * onGetControl, beforeSingleMemberF7Select and the OK click all read, so it must run at data
 * creation or load first.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DimensionSelectPlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {
	/**
	 * Prefixes for the unit combo. Index i becomes combo value i+1, so the empty prefix is unit 1,
	 * the default set in afterCreateNewData.
	 */
	private String[] quantificats = new String[] { "", ResManager.loadKDString("千", "DimensionSelectPlugin_0", "fi-bcm-formplugin", new Object[0]),
			ResManager.loadKDString("万", "DimensionSelectPlugin_1", "fi-bcm-formplugin", new Object[0]),  ResManager.loadKDString("百万", "DimensionSelectPlugin_2", "fi-bcm-formplugin", new Object[0])};
	/**
	 * Dimensions fixed by the caller: they get no F7 field, and their member numbers are read from
	 * the page cache.
	 */
	private static final Set<String> notvisiable = Sets.newHashSet(new String[] { "Entity", "Year", "Period", "Currency" });
	/**
	 * Every F7 field the form may show; setDimensionDefaultValue hides those that match no
	 * dimension of the model.
	 */
	private static final List<String> f7Keys=Lists.newArrayList("account","scenario","process","audittrail","changetype",
			"internalcompany","multigaap","mycompany","datasort","userdefined1","userdefined2","userdefined3",
			"userdefined4","userdefined5","userdefined6");

	/**
	 * 初始化，注册事件
	 */
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners("buttonok");
		Map<String, SingleF7TypeEnum> map = new HashMap();
		// All listed keys are registered as common single-member F7 controls.
		asMapF7toType(f7Keys, SingleF7TypeEnum.COMMON, map);
		initSingleMemberF7(map);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		boolean isFalse = false;
		// The ids are turned into strings with toString below, so each id parameter must be given
		// or the call throws.
		Long model = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		Long entity = (Long) this.getView().getFormShowParameter().getCustomParam("entity");
		Long year = (Long) this.getView().getFormShowParameter().getCustomParam("year");
		Long period = (Long) this.getView().getFormShowParameter().getCustomParam("period");
		Long currency = (Long) this.getView().getFormShowParameter().getCustomParam("currency");
		String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		String yearnumber = (String) this.getView().getFormShowParameter().getCustomParam("yearnumber");
		String periodnumber = (String) this.getView().getFormShowParameter().getCustomParam("periodnumber");
		String currencynumber = (String) this.getView().getFormShowParameter().getCustomParam("currencynumber");
		this.getPageCache().put("KEY_MODEL_ID", model.toString());
		this.getPageCache().put("entity", entity.toString());
		this.getPageCache().put("year", year.toString());
		this.getPageCache().put("period", period.toString());
		this.getPageCache().put("currency", currency.toString());
		this.getPageCache().put("entitynumber", entitynumber);
		this.getPageCache().put("yearnumber", yearnumber);
		this.getPageCache().put("periodnumber", periodnumber);
		this.getPageCache().put("currencynumber", currencynumber);
		this.getModel().setValue("model", model);
		this.getModel().setValue("currency", currency);
		// Read back from the model so loadCurrency gets the currency object rather than the bare
		// id.
		DynamicObject currencyDy = (DynamicObject)this.getModel().getValue("currency");
		loadCurrency(currencyDy);
		// Unit 1 matches the first combo item, the one with the empty prefix.
		this.getModel().setValue("unit", 1);
		// These start hidden; setDimensionDefaultValue shows each one the model has a dimension
		// for.
		this.getView().setVisible(isFalse, new String[] {"multigaap","userdefined1","userdefined2","userdefined3",
				"userdefined4","userdefined5","userdefined6"});
		// true fills each field with its default member; loadData passes false and leaves the
		// loaded values.
		setDimensionDefaultValue(model, true);
	}


	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
		boolean isFalse = false;
		Long model = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		Long entity = (Long) this.getView().getFormShowParameter().getCustomParam("entity");
		Long year = (Long) this.getView().getFormShowParameter().getCustomParam("year");
		Long period = (Long) this.getView().getFormShowParameter().getCustomParam("period");
		Long currency = (Long) this.getView().getFormShowParameter().getCustomParam("currency");
		String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		String yearnumber = (String) this.getView().getFormShowParameter().getCustomParam("yearnumber");
		String periodnumber = (String) this.getView().getFormShowParameter().getCustomParam("periodnumber");
		String currencynumber = (String) this.getView().getFormShowParameter().getCustomParam("currencynumber");
		this.getPageCache().put("KEY_MODEL_ID", model.toString());
		this.getPageCache().put("entity", entity.toString());
		this.getPageCache().put("year", year.toString());
		this.getPageCache().put("period", period.toString());
		this.getPageCache().put("currency", currency.toString());
		this.getPageCache().put("entitynumber", entitynumber);
		this.getPageCache().put("yearnumber", yearnumber);
		this.getPageCache().put("periodnumber", periodnumber);
		this.getPageCache().put("currencynumber", currencynumber);
		// The saved record is loaded only to read its currency for the unit combo.
		DynamicObject dyobj = BusinessDataServiceHelper.loadSingle(e.getPkId(), "bcm_dimensionselect");
		DynamicObject currencyDy = dyobj.getDynamicObject("currency");
		loadCurrency(currencyDy);
		this.getView().setVisible(isFalse, new String[] {"multigaap","userdefined1","userdefined2","userdefined3",
				"userdefined4","userdefined5","userdefined6"});
		setDimensionDefaultValue(model, false);
		// pkid marks edit mode: on OK the record with this id is deleted and a new one saved. The
		// parameter must be present or toString throws.
		this.getPageCache().put("pkid", this.getView().getFormShowParameter().getCustomParam("pkid").toString());
		
	}

	private void loadCurrency(DynamicObject currency) {
		// For CNY the combo keeps its designed items. Any other currency gets the currency name
		// alone and then with each prefix, valued 1 to 4.
		if (StringUtil.equals("CNY",currency.getString("number"))) {
			return;
		}
		ComboEdit dbCombo = (ComboEdit) this.getView().getControl("unit");
		ArrayList<ComboItem> dbInstenceItem = new ArrayList<ComboItem>();
		int amount = quantificats.length;
		for (int i = 0; i < amount; i++) {
			ComboItem item = new ComboItem(new LocaleString(String.format("%s%s", new Object[] {quantificats[i],currency.getString("name")})), String.valueOf(i + 1));	
			dbInstenceItem.add(item);
		}
		dbCombo.setComboItems(dbInstenceItem);
	}

	/**
	 * button点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		boolean isTrue=true;
		boolean isFalse = false;
		Button bn = (Button) evt.getSource();
		if ("buttonok".equals(bn.getKey())) {
			// Every dimension key shown by setDimensionDefaultValue must have a member before
			// anything is saved.
			Map<String,String> userdfined = SerializationUtils.fromJsonString(this.getPageCache().get("userdfined"), HashMap.class);
			Set<String> keypro = userdfined.keySet();
			for (String s : keypro) {
				if (this.getModel().getValue(s) == null) {
					this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DimensionSelectPlugin_3", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
			String userID = RequestContext.get().getUserId();
			Date date = TimeServiceHelper.getCurrentSystemTime();
			DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionselect");
			dot.set("model", this.getPageCache().get("KEY_MODEL_ID"));
			dot.set("creator", userID);
			dot.set("currency", this.getPageCache().get("currency"));
			dot.set("createtime", date);
			dot.set("unit", this.getModel().getValue("unit"));
			// The always-true 1=1 start lets the member conditions be chained with and in the loop
			// below.
			QFilter qf1 = new QFilter("1", "=", 1);
			// The filter matches an existing record with the same currency and the same members;
			// model and unit are not part of it.
			qf1.and("currency", "=", Long.valueOf(this.getPageCache().get("currency")));
			for (String s : keypro) {
				qf1.and(s, "=", (((DynamicObject) this.getModel().getValue(s)).getLong("id")));
				dot.set(s, (((DynamicObject) this.getModel().getValue(s)).getLong("id")));
			}
			// Queried before the transaction opens; an empty result counts as zero.
			BigDecimal money = getOlapNum();
			if(money==null) {
				money=new BigDecimal(0);
			}
			
			Map<String,Object> map = new HashMap<String,Object>();
			DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
			DynamicObject exist = QueryServiceHelper.queryOne("bcm_dimensionselect", "id", new QFilter[] { qf1 });
			String beforepkid = this.getPageCache().get("pkid");
			try(TXHandle tx = TX.required()){
				try {
					// In edit mode the earlier record is deleted first, so the save below replaces
					// it.
					if (StringUtils.isNotEmpty(beforepkid)) {
						DeleteServiceHelper.delete(dot.getDataEntityType(), new Object[] {beforepkid});
					}	
					// A match found when not in edit mode only refreshes creator, time and unit on
					// the existing record, and tells the parent to refresh instead of adding a
					// row.
					if (exist != null&&!StringUtils.isNotEmpty(beforepkid)) {
						map.put("addrow", isFalse);
						map.put("needRefresh", isTrue);
						DynamicObject single = BusinessDataServiceHelper.loadSingle(Long.valueOf(exist.getLong("id")), "bcm_dimensionselect");
						single.set("creator", userID);
						single.set("createtime", date);
						single.set("unit", this.getModel().getValue("unit"));
						SaveServiceHelper.save(new DynamicObject[] { single });
					} else {
						// Otherwise a new record with a fresh global id is saved. The parent adds
						// a row for a new choice and refreshes for an edited one.
						map.put("addrow", isTrue);
						Long pkid = DB.genGlobalLongId();
						dot.set("id", pkid);
						map.put("billselect", pkid);
						SaveServiceHelper.save(new DynamicObject[] { dot });
						if (StringUtils.isNotEmpty(beforepkid)) {
							map.put("addrow", isFalse);
							map.put("needRefresh", isTrue);
						} 
					}	
				}catch (Exception e1) {
					// Any failure rolls back both the delete and the save, and surfaces as a
					// business error carrying the cause's message.
					tx.markRollback();
					throw new KDBizException(e1.getMessage());
				}
			}
			map.put("currency", currency.get("id"));
			// The amount is rounded half up to two decimals.
			map.put("money", money.setScale(2, RoundingMode.HALF_UP));
			map.put("Account", ((DynamicObject) this.getModel().getValue("account")).getLong("id"));
			map.put("unit", this.getModel().getValue("unit"));
			// Cleared before close so the view closes with no pending changes.
			this.getModel().setDataChanged(false);
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}

	/**
	 * 根据下来选择的维度，给自定义F7设置值
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		boolean isFalse=false;
		Control c = e.getControl();
		if ((c instanceof BasedataEditSingleMemberF7)) {
			BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) c;
			// Only custom dimensions are pointed at the member tree entity. Their dimension is
			// looked up by model, by the name cached for this key, and among non-system dimensions
			// only.
			if (f7.getDimNumber().startsWith("userdefined")) {
				f7.setEntity("bcm_userdefinedmembertree");
				Long model = (Long) this.getView().getFormShowParameter().getCustomParam("model");
				QFilter modelqfilter = new QFilter("model", "=", model);
				Map<String,String> userdfined = SerializationUtils.fromJsonString(this.getPageCache().get("userdfined"), HashMap.class);
				QFilter nameQfilter = new QFilter("name", "=",userdfined.get(f7.getDimNumber()));
				QFilter issysdimensionQfilter = new QFilter("issysdimension", "=", isFalse);
				DynamicObject userdefine = QueryServiceHelper.queryOne("bcm_dimension",
						"id,name,dseq", new QFilter[] { modelqfilter, nameQfilter,issysdimensionQfilter });
				// With no matching dimension, the F7 keeps its previous settings.
				if (userdefine != null) {
				    f7.setDimId(userdefine.getLong("id"));
				    f7.setF7title(userdefine.getString("name"));
				    f7.setF7Value(userdefine.getInt("dseq"));
				}
			}
		}
	}

	/**
	 * 根据条件查询数据计算出发生额
	 */
	private BigDecimal getOlapNum() {
		QFilter modelqfilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(getPageCache().get("KEY_MODEL_ID")));
		DynamicObjectCollection dimencol = QueryServiceHelper.query("bcm_dimension", "id,number,issysdimension,name",
				new QFilter[] { modelqfilter });
		SQLBuilder sql = new SQLBuilder((((DynamicObject) this.getModel().getValue("model")).getString("number")));
		String key=null;
		// Custom dimensions are numbered in query order here, as in setDimensionDefaultValue, so
		// userdefined1 names the same dimension in both. This relies on both queries listing
		// dimensions in the same order.
		int i = 1;
		for (DynamicObject s : dimencol) {
			if(!s.getBoolean("issysdimension")) {
				key="userdefined"+i;
				i=i+1;
			}else {
				key=s.getString("number").toLowerCase(Locale.ENGLISH);
			}	
			String dimensionmembernumber=null;
			// Fixed dimensions use the numbers cached from the parameters; for example, key year
			// reads yearnumber. The rest use the selected member's number.
			if(notvisiable.contains(s.getString("number"))) {
				dimensionmembernumber=this.getPageCache().get(key+"number");
			}else {
				DynamicObject dot=(DynamicObject)this.getModel().getValue(key);
				dimensionmembernumber=dot.getString("number");
			}
			// Each dimension is filtered to exactly one member number.
			sql.addFilter(s.getString("number"), new String[] {dimensionmembernumber });
		}
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		sql.addSelectField(new String[] { "Account" });
		MDResultSet set = OlapServiceHelper.queryData(sql);
		BigDecimal value=null;
		// If several rows come back, the last row's amount is kept; no rows gives null.
		while (set.next()) {
			value=set.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
		}
		return value;
	}

	/**
	 * 给维度控件设置默认值并根据条件控件是否显示
	 * @param model
	 * @param issetvalue
	 */
	private void setDimensionDefaultValue(Long model, boolean issetvalue) {
		boolean isTrue=true;
		boolean isFalse = false;
		QFilter modelqfilter = new QFilter("model", "=", model);
		DynamicObjectCollection dimencol = QueryServiceHelper.query("bcm_dimension",
				"id,number,issysdimension,name,membermodel,shortnumber", new QFilter[] { modelqfilter });
		int i = 1;
		Map<String,String> userdfined = new HashMap<String,String>();
		HashSet<String> dims = new HashSet<String>();
		for (DynamicObject dot : dimencol) {
			String number = dot.getString("number");
			if (notvisiable.contains(number))
				continue;
			boolean issysdimension = dot.getBoolean("issysdimension");
			String key=null;
			if(!issysdimension) {
				key="userdefined"+i;
				i=i+1;
			}else {
				key=number.toLowerCase(Locale.ENGLISH);
			}
			dims.add(key);
			this.getView().setVisible(isTrue, new String[] {key});
			BasedataEdit base = (BasedataEdit) this.getControl(key);
			userdfined.put(key, dot.getString("name"));
			QFilter dimensionqfilter = new QFilter("dimension", "=", dot.get("id"));
			// Limits the F7 to members of this dimension; the same filter also scopes the default
			// lookup below.
			base.setQFilter(dimensionqfilter);
			base.setCaption(new LocaleString(dot.getString("name")));
			if (issetvalue) {
				//按维度设置默认成员
				QFilter numberfilter=getNumberQfilter(key,dot.getString("shortnumber"),model);
				DynamicObject memberobj = QueryServiceHelper.queryOne(dot.getString("membermodel"), "id",
						new QFilter[] {dimensionqfilter,numberfilter});
				// With no match the field stays empty, which later blocks OK.
				if (memberobj != null) {
					this.getModel().setValue(key, memberobj.getLong("id"));
				}
			}
		}
		// Fields for dimensions the model lacks are hidden.
		for(String f7keys:f7Keys) {
			if(!dims.contains(f7keys)) {
				this.getView().setVisible(isFalse, new String[] {f7keys});
			}
		}
		// Cached for the OK check, onGetControl and the F7 captions.
		this.getPageCache().put("userdfined", SerializationUtils.toJsonString(userdfined));
		
	}
	
	/**
	 * 获取默认值过滤条件
	 * @param key
	 * @param shortnumber
	 * @param modelId
	 * @return
	 */
	private QFilter getNumberQfilter(String key,String shortnumber,long modelId) {
		// Starts as an always-false filter, so keys with no rule here, such as account, find no
		// default member.
		QFilter qfilter=new QFilter("1", "!=", 1);
		switch(key) {
		case "scenario":
			qfilter=new QFilter("number","=",DimensionServiceHelper.getDefaultScenarioNumber(modelId, 0L));
			break;
		case "process":
			qfilter=new QFilter("number","=","IRpt");
			break;
		case "audittrail":
			qfilter=new QFilter("number","=","EntityInput");
			break;
		case "multigaap":
			qfilter=new QFilter("number","=","PRCGAAP");
			break;
		case "internalcompany":
			// The internal company and custom dimensions use the dimension's short number plus
			// None; for example, short number IC gives ICNone.
			qfilter=new QFilter("number","=",shortnumber+"None");
			break;
		}
		if(key.startsWith("userdefined")) {
			qfilter=new QFilter("number","=",shortnumber+"None");
		}
 		return qfilter;
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
		Map<String,String> userdfined = SerializationUtils.fromJsonString(this.getPageCache().get("userdfined"), HashMap.class);
		// The F7 popup is titled with the dimension name cached for the field, so custom
		// dimensions show their real names.
		event.getFormShowParameter().setCaption(userdfined.get(event.getProperty().getName()));
	}
}
