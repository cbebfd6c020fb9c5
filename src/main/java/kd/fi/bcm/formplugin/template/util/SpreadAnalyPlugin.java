/*
 * A form plugin that reads serialized text from the "largetextfield_tag" field. On the
 * "btn_analytxt" click it decodes that text into an array of templates, shows how many it found,
 * and loads one template's spread JSON into the "spreadap" control. The index comes from
 * "largetextfield" and defaults to 0 when that field is empty.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

public class SpreadAnalyPlugin extends AbstractBaseFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_analytxt");
	}
	@Override
	public void click(EventObject evt){
		super.click(evt);
		String key = ((Button) evt.getSource()).getKey();
		if("btn_analytxt".equals(key)){
			String tagValue = this.getModel().getValue("largetextfield_tag").toString();
			try{
				// A decoding failure, a non-numeric index or an index outside the array range all
				// end in the catch below. There the raw field text is loaded into the spread
				// as-is.
				TemplateModel[] templateModels = (TemplateModel[]) ObjectSerialUtil.deSerializedBytes(tagValue, TemplateExportPlugin.FILE_CLASSES);
				//显示解析出的模板数量
				this.getModel().setValue("dec","total "+templateModels.length+" temp");
				//要显示的模板索引
				int num=0;
				String txt = this.getModel().getValue("largetextfield").toString();
				if(StringUtils.isNotEmpty(txt)){
					num = Integer.parseInt(this.getModel().getValue("largetextfield").toString());
				}
				SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(),"spreadap",templateModels[num].getSpreadJson());
			}catch (Exception e){
				//解析出错时直接按原文设置表格数据
				SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(),"spreadap",tagValue);
			}
		}
	}
}
