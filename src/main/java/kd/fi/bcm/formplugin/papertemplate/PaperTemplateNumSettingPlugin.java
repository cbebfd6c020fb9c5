/*
 * Lets the user set import codes for paper templates and returns them to the opener.
 * afterCreateNewData deserializes the "tmpList" custom parameter and fills one grid row per map
 * with oldtmpnum, version and importnum. Clicking OK validates every row's importnum, stopping at
 * the first bad row with a message that gives its 1-based row number. If all rows pass, it returns
 * a list of maps in row order to the parent and closes.
 */
package kd.fi.bcm.formplugin.papertemplate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class PaperTemplateNumSettingPlugin extends AbstractBaseListPlugin {

	private static final String CONTROL_TMPL_ENTRY = "tmplentity";
	private static final String BTN_OK = "btnok";

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		List<Map<String, String>> tmpList = null;
		Object tmpListObj = this.getFormCustomParam("tmpList");
		if (tmpListObj != null) {
			// The parameter is taken as a serialized string and turned back into a list of maps.
			tmpList = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(tmpListObj.toString());
		}
		this.refreshGrid(tmpList);
	}

	private void refreshGrid(List<Map<String, String>> tmpList) {
		// 清空数据
		this.getModel().deleteEntryData(CONTROL_TMPL_ENTRY);

		
		EntryGrid grid = this.getControl(CONTROL_TMPL_ENTRY);
		if (tmpList != null && !tmpList.isEmpty()) {
			// 加载模板编码数据
			grid.getModel().batchCreateNewEntryRow(CONTROL_TMPL_ENTRY, tmpList.size());
			int row = 0;
			this.getModel().beginInit();
			for (Map<String, String> item : tmpList) {
				DynamicObject rowObj = this.getModel().getEntryRowEntity(CONTROL_TMPL_ENTRY, row);
				rowObj.set("oldtmpnum", item.get("oldtmpnum"));
				rowObj.set("version", item.get("version"));
				rowObj.set("importnum", item.get("importnum"));
				row ++;
			}
			this.getModel().endInit();
			this.getView().updateView(CONTROL_TMPL_ENTRY);
		} else {
			return;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button)evt.getSource()).getKey();
		
		if (BTN_OK.equals(key)) {
			// 返回模板标识信息
			int row = 1;
			List<Map<String, String>> result = new ArrayList<>(16);
			for (DynamicObject dyn : this.getModel().getEntryEntity(CONTROL_TMPL_ENTRY)) {
				String importnum = dyn.getString("importnum");
				if (StringUtils.isBlank(importnum)) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行请填入“导入模板编码”。", "PaperTemplateNumSettingPlugin_1", "fi-bcm-formplugin"), row));
					return;
				}
				
				// At most 45 characters are allowed: a 46-character code is rejected.
				if (importnum.length() > 45) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行“导入模板编码”长度不能超过45个字符。", "PaperTemplateNumSettingPlugin_2", "fi-bcm-formplugin"), row));
					return;
				}
				
				if (!BCMNumberRule.checkNumber(importnum)) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行“导入模板编码”不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符。", "PaperTemplateNumSettingPlugin_3", "fi-bcm-formplugin"), row));
					return;
				}
				
				// {"oldtmpnum": '', "version": '', "importnum": ''}
				result.add(MapInitHelper.ofMap("oldtmpnum", dyn.getString("oldtmpnum"), "version", dyn.getString("version"), "importnum", importnum));
				row++;
			}
			// Data reaches the parent only when every row has passed all three checks.
			this.getView().returnDataToParent(result);
			this.getView().close();
		}
	}
}
