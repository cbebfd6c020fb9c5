/*
 * Dialog plugin for filling in the parameters of an integration formula and returning the finished
 * formula text to the parent view. When new data is created, the formula definition named by the
 * custom parameter "accttype" supplies an ordered parameter list, and any existing formula text
 * from the "formula" parameter is parsed back into the form fields by position. Some parsed values
 * are also stored in the page cache under cache_ plus the field key. On confirm, parameters marked
 * needcache read that cached text instead of the field. Values are gathered in the same parameter
 * order, quoted and joined, wrapped as accttype(...), then returned and the dialog closed.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 集成公式引用插件
 */
public class RefFormulaPlugin extends AbstractBaseFormPlugin{

	/**
	 * Prefix for page-cache keys; the full key is this prefix plus a parameter's field key,
	 * written in reLoadData and read back on confirm.
	 */
	private static final String cache_prefix="cache_";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The lookups in this class filter by getModelId(), so the model field is set first.
		getModel().setValue("model", getModelId());
		//1.获取公式
		String formulaNumber = (String) this.getFormCustomParam("accttype");
		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(formulaNumber);
		String formulaStr = "";
		Object forObj = this.getFormCustomParam("formula");
		if(forObj != null){
			String forStr = forObj.toString();
			// Keeps the text between the first "(" and the last ")"; for acct("a","b") it yields
			// "a","b". If either bracket is missing, formulaStr stays empty and nothing is
			// reloaded.
			int i = forStr.indexOf("(");
			int j = forStr.lastIndexOf(")");
			if (i != -1 && j != -1) {
				formulaStr = forStr.substring(i + 1, j);
			}
		}
		List<Map<String, Object>> params = formula.getParam();
		//2.如果有公式，则重新装载
		if(StringUtils.isNotEmpty(formulaStr)){
			// Any parse failure, such as more values than configured parameters, only shows a tip;
			// fields already set before the failure keep their values.
			try {
				reLoadData(formulaNumber, formulaStr, params);	
			} catch (Exception ex) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"\u516c\u5f0f\u4e0d\u89c4\u8303\uff0c\u4e0d\u4f1a\u751f\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u53c2\u6570\u3002","RefFormulaPlugin_0",
						"fi-bcm-formplugin", new Object[] {}));
			}
		}
	}

	/**
	 * 重新装载数据
	 * @param formulaNumber ： 公式编码
	 * @param formulaParamV ： 公式参数值
	 * @param params ： 参数的配置
	 */
	private void reLoadData(String formulaNumber,String formulaParamV, List<Map<String, Object>> params) {
		// Comma pieces are matched to params by position j, so an empty piece still uses up its
		// parameter slot and leaves that field unset.
		String[] parameters = formulaParamV.split(",");
		List<String> accounts = Lists.newArrayList();
		int accountIndex=2;
		int accountSum=0;
		int j=0;
		// Any "[" anywhere in the text marks the account as a range.
		boolean has_MiddleNum= formulaParamV.contains("[");	//判断是否有没有中括号，若有，则为区间科目取数
		for (String parameter : parameters) {
			// Trims the piece and strips every double quote, so "1001" becomes 1001.
			String str = StringUtils.remove(parameter.trim(), '"');
			if (StringUtils.isNotEmpty(str)) {
				String type = params.get(j).get("type").toString();
				if ("basedatafield".equals(type) || "mulbasedatafield".equals(type)) {
					if (str.contains("|")) {
						// Only the part before the first "|" is used as the lookup number.
						str = str.split("\\|")[0];
					}
					if("account".equals(params.get(j).get("number")) && "acct".equals(formulaNumber)){
						accountSum++;
						str = StringUtils.remove(str, "[");
						str = StringUtils.remove(str, "]");
						accounts.add(str);
						// For the acct formula the account parameter absorbs pieces until it has
						// parameters.length - 6 of them. The continue skips j++, so the next piece
						// maps to the same parameter. With 8 pieces such as "[1001","1002]",...
						// the first two become accounts 1001 and 1002. With 7 pieces it takes one
						// piece and falls through at once.
						if(accountSum < (parameters.length - 6)){
							continue;
						}
					}
					// For a range, the second collected number is removed before the query. All
					// remaining numbers are looked up together, and their ids fill the
					// multi-select field.
					if (getView().getControl((String)params.get(j).get("number")) instanceof MulBasedataEdit){
						if(has_MiddleNum){
							accounts.remove(1);
						}
						DynamicObjectCollection doc = queryEntityIdByNumbers(params.get(j).get("value").toString(), accounts.toArray(new String[0]));
						Long[] ids = DynamicObjectCollectionUtil.getPKArray(doc);
						getModel().setValue(params.get(j).get("number").toString(), ids);
					}else {
						// A number with no match in the current model sets id 0.
						long id = queryEntityIdByNumber(params.get(j).get("value").toString(), str);
						getModel().setValue(params.get(j).get("number").toString(), id);
					}
				} else if("combofield".equals(type)){
					// Compares case-insensitively but stores the item key in its own casing; no
					// match leaves the field unchanged.
					Map<String,String> comboMap = (Map<String,String>)params.get(j).get("items");
					Set<String> keys = comboMap.keySet();
					for(String key:keys){
						if(key.equalsIgnoreCase(str)){
							getModel().setValue(params.get(j).get("number").toString(), key);
						}
					}
				} else {
					getModel().setValue(params.get(j).get("number").toString(), str);
				}
				this.getView().updateView(params.get(j).get("number").toString());
				if(params.get(j).get("needcache")!= null && (boolean)params.get(j).get("needcache")){
					if("account".equals(params.get(j).get("number").toString())){
						// The account text is rebuilt from the collected numbers, bracketed again
						// for a range. It is stored under the key of the parameter at index 2
						// rather than index j.
						String accounttStr = has_MiddleNum?"["+String.join(",", accounts)+"]":String.join(",", accounts);
						this.getPageCache().put(cache_prefix + params.get(accountIndex).get("number").toString(), accounttStr);
					}else{
						// Non-account values are cached as parsed, after quote removal and, for
						// base data, the "|" cut.
						this.getPageCache().put(cache_prefix + params.get(j).get("number").toString(), str);
					}
				}
			}
			j++;
		}
	}

	/**
	 * 根据number查询实体id
	 */
	private long queryEntityIdByNumber(String entityNumber, String number) {
		// The lookup is limited to the current model. Template entities are further limited to the
		// common template types.
		QFilter filter1 = new QFilter("model", "=", getModelId());
		QFilter filter2 = new QFilter("number", "=",number);
		if(entityNumber.equals("bcm_templateentity")){
			filter2.and("templatetype","in",TemplateTypeEnum.getCommonTemplateType());
		}
		// Only id and number are read, and the first match gives the id.
		DynamicObject object = QueryServiceHelper.queryOne(entityNumber, "id,number",
				new QFilter[] { filter1,  filter2});

		if (object != null) {
			return object.getLong("id");
		}
		return 0;
	}

	/**
	 * 通过维的number串，获取维数据DynamicObjectCollection
	 */
	private DynamicObjectCollection queryEntityIdByNumbers(String entityNumber, String[] numbers) {
		// Like queryEntityIdByNumber, this lookup is limited to the current model.
		QFilter filter1 = new QFilter("model", "=", getModelId());
		QFilter filter2 = new QFilter("number", "in",numbers);
		return QueryServiceHelper.query(entityNumber, "id,number", new QFilter[] { filter1, filter2 });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("confirm");
		BasedataEdit periodmember = (BasedataEdit) this.getControl("periodmember");
		// The scene is read each time the period picker opens, so the filter uses the scene
		// chosen on the form.
		periodmember.addBeforeF7SelectListener(l->{
			DynamicObject sceneDyn = this.getModel().getDataEntity().getDynamicObject("scenemember");
			List<QFilter> list = new ArrayList<>();
			if(sceneDyn ==null){
				// With no scene chosen, the always-true filter leaves the period list
				// unrestricted.
				list.add(new QFilter("1","=",1));
			}else{
				List<Long> ids = new ArrayList<>();
				DynamicObjectCollection dync = sceneDyn.getDynamicObjectCollection("sceneperiod");
				for(DynamicObject dyn:dync){
					long id = dyn.getLong("fbasedataid_id");
					ids.add(id);
				}
				// Offers the scene's own periods, plus this model's LastPeriod and CurrentPeriod
				// members.
				list.add((new QFilter("id","in",ids).or(new QFilter("model","=",getModelId()).and("number","in",new Object[]{"LastPeriod","CurrentPeriod"}))));
			}
			l.setCustomQFilters(list);
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("confirm".equals(key)) {
			String formulaNumber = (String) this.getFormCustomParam("accttype");
			Formula formula = ResourcesLoaderUtil.getFormulaByNumber(formulaNumber);
			// valueList gets one entry per parameter in definition order; getFormulaParamString
			// depends on that index match.
			List<Map<String, Object>> params = formula.getParam();
			List<String> valueList = new ArrayList<>();
			for (Map<String, Object> param : params) {
				if ("basedatafield".equals(param.get("type")) || "mulbasedatafield".equals(param.get("type"))) {
					if(addF7Data2ValueList(valueList, param)){
						// A missing mandatory F7 stops confirm, so nothing is returned and the
						// dialog stays open.
						return;
					}
				} else {
					Object obj = getModel().getValue(param.get("number").toString());
					String value = "";
					// A null value is allowed only when mustinput is false and then contributes an
					// empty string; mustinput must be present for the cast.
					if (obj == null) {
						if((boolean)param.get("mustinput")) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u4e0d\u80fd\u4e3a\u7a7a\u3002","RefFormulaPlugin_1",
									"fi-bcm-formplugin", new Object[] {}), param.get("name").toString()),3000);
							return;
						}
					} else if (StringUtils.isEmpty(obj.toString())) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"RefFormulaPlugin_1", "fi-bcm-formplugin", new Object[] {}), param.get("name").toString()),3000);
						return;
					}else {
						value = obj.toString();
					}
					// The cached text replaces the field value for cached parameters.
					if (param.get("needcache") != null && (boolean) param.get("needcache")) {
						value = this.getPageCache().get(cache_prefix + param.get("number").toString());
					}
					// Date formatting runs after the cache read, so for date fields the field
					// value wins over any cached text.
					if(obj!=null && "datefield".equals(param.get("type"))){
						value = DateTimeUtils.format((Date)obj,"yyyy-MM-dd");
					}
					if (obj != null && "datetimefield".equals(param.get("type"))) {
						value = DateTimeUtils.format((Date) obj, "yyyy-MM-dd HH:mm:ss");
					}
					valueList.add(value);
				}
			}
			StringBuilder stringBuilder = getFormulaParamString(params, valueList);
			String type = (String)this.getFormCustomParam("accttype");
			// For type acct and parameters "a",1 the result is acct("a",1).
			String str = type + "(" + stringBuilder + ")";
			this.getView().returnDataToParent(str);
			this.getView().close();
		}
	}

	/**
	 * 将F7字段的值加入参数值列表；必录项为空时提示并返回true
	 */
	private boolean addF7Data2ValueList(List<String> valueList, Map<String, Object> param) {
		if ("mulbasedatafield".equals(param.get("type"))) {
			DynamicObjectCollection objs = (DynamicObjectCollection) getModel()
					.getValue(param.get("number").toString());
			String value = "";
			// The cached text, when marked, replaces the member numbers; otherwise the selected
			// members' numbers are joined with commas.
			if ((objs == null || objs.isEmpty()) && (boolean) param.get("mustinput")) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u4e0d\u80fd\u4e3a\u7a7a\u3002","RefFormulaPlugin_1",
						"fi-bcm-formplugin", new Object[] {}), param.get("name").toString()),3000);
				return true;
			}
			if (param.get("needcache") != null && (boolean) param.get("needcache")) {
				value = this.getPageCache().get(cache_prefix + param.get("number").toString());
			} else {
				List<String> ls = Lists.newArrayList();
				for (DynamicObject obj : objs) {
					if (obj != null)
						ls.add(obj.getDynamicObject("fbasedataid").getString("number"));
				}
				value = String.join(",", ls);
			}
			valueList.add(value);
		} else {
			DynamicObject obj = (DynamicObject) getModel().getValue(param.get("number").toString());
			String value = "";
			if (obj == null && (boolean) param.get("mustinput")) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%s\u4e0d\u80fd\u4e3a\u7a7a\u3002","RefFormulaPlugin_1",
						"fi-bcm-formplugin", new Object[] {}), param.get("name").toString()),3000);
				return true;
			}else {
				// With no cache flag and no selection on an optional field, the value stays empty.
				if(param.get("needcache")!= null && (boolean)param.get("needcache")){
					value = this.getPageCache().get(cache_prefix + param.get("number").toString());
				}else if(obj!=null ){
					value = obj.getString("number");
				}
			}
			valueList.add(value);
		}
		return false;
	}

	/**
	 * 拼接公式参数串，科目区间时第3个参数替换为[起始科目,结束科目]
	 */
	private StringBuilder getFormulaParamString(List<Map<String, Object>> params, List<String> valueList) {
		StringBuilder stringBuilder = new StringBuilder();
		String startAccount = "";
		String endAccount = "";
		String[] s = new String[0];
		// Every type except rptdate and rptinfo must have at least three values, because the third
		// one is read as the start account.
		if (!"rptdate".equals(this.getFormCustomParam("accttype")) && !"rptinfo".equals(this.getFormCustomParam("accttype"))){
			s = valueList.get(2).split("\\|");
			// For "1001|x" the start account is 1001; a value without "|" is used whole.
			startAccount = s.length > 1 ? s[0] : valueList.get(2);
			endAccount = this.getPageCache().get("endAccount");
		}
		// Without an end account every value is quoted except integer fields, e.g. "a",5,"b".
		if (StringUtils.isEmpty(endAccount)) {
			for (int i = 0; i < params.size(); i++) {
				if ("integerfield".equals(params.get(i).get("type"))) {
					stringBuilder.append(valueList.get(i)).append(',');
				} else {
					stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
				}
			}
		} else {
			for (int i = 0; i < params.size(); i++) {
				if ("integerfield".equals(params.get(i).get("type"))) {
					stringBuilder.append(valueList.get(i)).append(',');
				} else {
					if (i == 2) {
						// With a different end account, the start inside the third value is
						// replaced by the range. For "1001|x" with end 1002 this gives
						// "[1001,1002]|x".
						if (startAccount.equals(endAccount)) {
							stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
						} else {
							StringBuilder sb = new StringBuilder();
							sb.append('[');
							sb.append(startAccount).append(',');
							sb.append(endAccount);
							sb.append(']');
							String params_third = valueList.get(i).replace(startAccount, sb.toString());
							stringBuilder.append('"').append(params_third).append('"').append(',');
						}
					} else {
						stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
					}
				}
			}
		}
		// Drops the trailing comma left by the loop.
		stringBuilder.deleteCharAt(stringBuilder.toString().length() - 1);
		return stringBuilder;
	}
}
