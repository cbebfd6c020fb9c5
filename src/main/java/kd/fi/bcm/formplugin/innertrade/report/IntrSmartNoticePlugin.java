/*
 * Backs a notice dialog about internal-trade reconciliation differences. When it opens, it
 * prefills the message and a format note from IntrConstant's message parameters. On confirm it
 * checks the input and passes the chosen recipients and text back to the caller. The click
 * handling works only because registerListener adds listeners for btnok and btncancel.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 内部交易智能通知弹窗
 */
public class IntrSmartNoticePlugin extends AbstractBaseFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok", "btncancel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, String> messageParam = IntrConstant.getMessageParam();
		// %1$s gets the mcOrg, year, period and report values joined with no separator, and %2$s
		// gets icOrg. Any null entry is concatenated as the text null.
		String content = String.format(
				ResManager.loadKDString("     你好，你已填报的%1$s的数据与对方%2$s对账存在差异，请确认。",
						"IntrSmartNoticePlugin_1", "fi-bcm-formplugin", new Object[0]),
				messageParam.get("mcOrg") + messageParam.get("year") + messageParam.get("period")
						+ messageParam.get("report"),
				messageParam.get("icOrg"));
		this.getModel().setValue("content", content);
		// Lists the same parameters again, joined with the enumeration comma, to show which
		// placeholders are supported.
		this.getModel().setValue("explain", String.format(ResManager.loadKDString(
				"说明：其中需按所选底稿内容解析成具体维度成员的请按特定格式填写，目前可支持：%1$s和%2$s。",
				"IntrSmartNoticePlugin_2", "fi-bcm-formplugin", new Object[0]),
				String.join("、", messageParam.get("mcOrg"), messageParam.get("year"), messageParam.get("period"),
						messageParam.get("report")),
				messageParam.get("icOrg")));
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case "btnok":
				Boolean isSendSeller = (Boolean) this.getModel().getValue("issendseller");
				Boolean isSendBuyer = (Boolean) this.getModel().getValue("issendbuyer");
				// At least one recipient must be ticked before the content is checked. Each
				// failure shows a notification and leaves the dialog open.
				if (!isSendSeller && !isSendBuyer) {
					getView().showErrorNotification(ResManager.loadKDString("至少选择其中一方发送通知。",
							"IntrSmartNoticePlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				Object content = this.getModel().getValue("content");
				if (content == null || StringUtils.isBlank(content.toString())) {
					getView().showErrorNotification(ResManager.loadKDString("请输入通知内容。",
							"IntrSmartNoticePlugin_3", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// The parent reads the keys isSendSeller, isSendBuyer and content. The map is
				// returned to the parent and also set as return data before the dialog closes.
				Map<String, Object> returnData = new HashMap<>(3);
				returnData.put("isSendSeller", isSendSeller);
				returnData.put("isSendBuyer", isSendBuyer);
				returnData.put("content", content);
				this.getView().returnDataToParent(returnData);
				this.getView().setReturnData(returnData);
				this.getView().close();
				break;
			case "btncancel":
				// Cancel closes without setting any return data.
				this.getView().close();
				break;
			default:
				break;
		}
	}
}
