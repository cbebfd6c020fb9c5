/*
 * Dialog for editing an effective-period grid whose rows hold year, period and year scope. On
 * open, afterCreateNewData rebuilds the rows from an "effective" JSON parameter through
 * EffectiveYearPeriodUtil, and copies the scenario id into the page cache. The year and period F7
 * lookups are also filtered by that util, using the model id and page cache. propertyChanged keeps
 * year and year scope consistent on the current row. Confirm sends text, entryId and effective
 * back to the parent as JSON and closes.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 有效期前端模板
 */
public class ExpiredDatePlugin  extends AbstractBaseFormPlugin {
	/**
	 * Entry column keys; propertyChanged compares changed property names against them.
	 */
	private static final String year= "yearcol";
	private static final String period= "periodcol";
	private static final String yearscope= "yearscopecol";
	private static final String entryentity= "entryentity";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this .addClickListeners("btn_cancel" , "btn_confirm");
		BasedataEdit yearcol = (BasedataEdit) this.getControl(year);
		yearcol.addBeforeF7SelectListener(this);
		BasedataEdit periodCol = (BasedataEdit) this.getControl(period);
		periodCol.addBeforeF7SelectListener(this);
	}
	@Override
	public void beforeF7Select (BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String name = beforeF7SelectEvent.getProperty().getName();
		// The property name tells the util whether the year or the period lookup is being opened.
		EffectiveYearPeriodUtil.beforeF7Select(beforeF7SelectEvent,this.getModelId(),name,this.getModel(),this.getPageCache());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if( "btn_confirm" .equals( key)){
			JSONObject obj = new JSONObject();
			obj.put("text" , EffectiveYearPeriodUtil.buildPeriodTxt(this.getModel(),this.getModelId()));
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			obj.put("entryId" , formShowParameter.getCustomParam("entryId"));
			/**
			 * 返回有效期
			 */
			obj.put("effective" ,EffectiveYearPeriodUtil.saveEffectiveInfo(this.getModel()));
			// The parent receives a JSON string, not an object, and must parse the text, entryId
			// and effective keys.
			this .returnDataToParent(obj.toJSONString());
			this.getView().close();
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//获取effective数据进行加载
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object data = formShowParameter.getCustomParam("effective");
		if(null!=data){
			String effective = String .valueOf( data);
			if( StringUtils.isNotBlank(effective)){
				// The parameter must be a JSON object whose values are arrays of long ids; a blank
				// or null parameter leaves the grid as created.
				Map <String,Set<Long>> effectiveMap = JSON .parseObject(effective , new TypeReference<Map<String,Set<Long>>>(){});
				if(effectiveMap!=null){
					EffectiveYearPeriodUtil.loadEntitymember(this.getModel(),this.getPageCache(),effectiveMap);
				}
			}
		}
		/**
		 * create the pagecache value
		 */
		Long scenarioId = (Long) formShowParameter.getCustomParam( "KEY_SCENARIO_ID" );;
		// The scenario id is cached as a string under SCENARIO_ID only when the parameter is
		// present.
		if(scenarioId!=null){
			this .getPageCache().put("SCENARIO_ID", scenarioId.toString());
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// All adjustments below apply to the entry row that is current when the change arrives.
		int index = this.getModel().getEntryCurrentRowIndex(entryentity);

		// Only the first change in the set is read: a year set on a row that had none switches
		// scope to this year, and a cleared year switches scope to all years.
		if(year.equals(key)){
			//新增->本年
			if(e.getChangeSet()[0].getOldValue()==null){
				this.getModel().setValue(yearscope, YearScopeEnum.THISYEAR.getValue(), index);
				this.getView().updateView(yearscope,index);

			}
			//清空->全年
			if(e.getChangeSet()[0].getNewValue()==null){
				this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
				this.getView().updateView(yearscope,index);
			}
		}

		// A scope change on a row without a year is forced back to all years; choosing all years
		// on a row with a year clears the year.
		if(yearscope.equals(key)){
			if(this.getModel().getEntryRowEntity(entryentity,index).get(year) ==  null ){
				this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
				this.getView().updateView(yearscope,index);
			}else if( YearScopeEnum.ALLYEAR.getValue().equals( e.getChangeSet()[0].getNewValue())){
				this.getModel().setValue(year, null, index);
				this.getView().updateView(year,index);
			}
		}

	}

}
