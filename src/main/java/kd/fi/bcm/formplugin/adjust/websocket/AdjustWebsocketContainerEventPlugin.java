/*
 * Hosts the split-screen add-entry page. It titles itself from the passed number and name and
 * records the split-screen and main page ids. It opens bcm_adjustoffset_bottom inside its
 * flexpanelap panel under the main page id, refusing a second open while a view with that id
 * exists. Its toolbar drives the embedded page: add entry builds a getEntry command and hands it
 * to the inherited consumer, and close first asks the embedded RptAdjustOffsetTemplatePlugin
 * whether report data still needs turning into entries. The main page id also serves as the user
 * key for its WebSocket messages.
 */
package kd.fi.bcm.formplugin.adjust.websocket;

import java.util.EventObject;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.websocket.IAdjustSpiltScrean;
import kd.fi.bcm.formplugin.websocket.WebsocketCustomEventPlugin;

/**
 * 调整添加分录容器插件，用来协调调整添加分录和调整列表操作的同步
 * 
 *
 */
public class AdjustWebsocketContainerEventPlugin extends WebsocketCustomEventPlugin
		implements IAdjustSpiltScrean {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the toolbarap toolbar so clicks on btn_addentry and btn_close reach itemClick.
		addItemClickListeners("toolbarap");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setTitle();
		// 分屏界面Id
		String spiltScreanPageId = (String) this.getFormCustomParam("spiltscrean_pageId");
		String mainPageId = (String) this.getFormCustomParam("mainview_pageId");
		setPageRelation(spiltScreanPageId, mainPageId);

		// 界面禁止重复打开
		if (getView().existView(getMainPageId())) {
			getView().setEnable(Boolean.FALSE, "btn_addentry", "btn_close");
			this.getView().showTipNotification(
							ResManager.loadKDString("分屏页面不可重复打开。", "AdjustWebsocketContainerEventPlugin_4", "fi-bcm-formplugin"));
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_adjustoffset_bottom");
			// Fixing the page id lets the close handler find this view again through
			// SessionManager and lets the duplicate check above detect it.
			formShowParameter.setPageId(getMainPageId()); 
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
			// Every custom param of this container, including number, name and the page ids, is
			// copied into the embedded form's params.
			formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
			getView().showForm(formShowParameter);
		}
	}
	
	/**
	 * 动态设置标题
	 */
	private void setTitle() {
		Label label_title = getControl("labelap");
		String number = (String) this.getFormCustomParam("number");
		String name = (String) this.getFormCustomParam("name");
		// The two labelled parts are joined by ' ； ', so number A01 and name Sales give the code
		// label with A01, the separator, then the name label with Sales.
		String titleCode = new StringJoiner(" ； ")
				.add(ResManager.loadKDString("编码|", "AdjustWebsocketContainerEventPlugin_1", "fi-bcm-formplugin").concat(number))
				.add(ResManager.loadKDString("名称|", "AdjustWebsocketContainerEventPlugin_2", "fi-bcm-formplugin").concat(name)).toString();
		label_title.setText(titleCode);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "btn_addentry":
			disPatchAddEntryCommand();
			break;
		case "btn_close":
			// 关闭前若报表中已填写数据，询问是否生成分录
	        IFormView mainView = SessionManager.getCurrent().getView(getMainPageId());
	        if(mainView != null){
	        	 FormViewPluginProxy proxy = mainView.getService(FormViewPluginProxy.class);
	 	        Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream()
	 	               .filter(p -> p instanceof RptAdjustOffsetTemplatePlugin)
	 	               .findFirst();
	 	        if (pluginOp.isPresent()) {
	 	            RptAdjustOffsetTemplatePlugin p = (RptAdjustOffsetTemplatePlugin) pluginOp.get();
	 	            if (p.needUpdateListToMainPage()) {
	 	            	 getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "AdjustWebsocketContainerEventPlugin_3", "fi-bcm-formplugin"),
	 	                         MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
	 	                 // Returning here leaves the container open; it closes in confirmCallBack
	 	                 // once the user answers.
	 	                 return;
	 	            }
	 	        } 
	        }
			getView().close();
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		 if ("addEntry_comfirm".equals(callBackId)) {
	            // Yes sends the add-entry command first; either answer then closes the container.
	            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
	            	disPatchAddEntryCommand();
	            }
	            getView().close();
	        }
	}
	
	/**
	 * 发送添加分录命令
	 */
	private void disPatchAddEntryCommand() {
		// getEntry is not returnEntry and the menu here is bcm_adjustoffset_bottom, so producer
		// preparation only sets the identify type and stores no payload.
		CommandParam com = new CommandParam("bcm_adjustoffset_entry",
				"bcm_adjustoffset_bottom", "getEntry");
		// Message type bcm_adjustoffset_entry is addressed to menu bcm_adjustoffset_bottom, with
		// the main page id used as both receiver page and sender key.
		BcmWebSocketCommand webSocketOrder = AdjustWebSocketCommandProcessor.createBcmWebSocketCommand(
				"bcm_adjustoffset_entry", "bcm_adjustoffset_bottom",
				getMainPageId(), getMainPageId(), com);
		AdjustWebSocketCommandProcessor.dealProducerWSOrder(webSocketOrder);
		// The command is not passed to BcmWebSocketManger.sendMsg; it goes straight to the
		// inherited consumer method after producer preparation.
		consumerBcmWebSocketCommand(webSocketOrder);
	}
	
	@Override
	protected String getApplyWSMsgType() {
		return "bcm_adjustoffset_bottom";
	}
	
	@Override
	protected String getUserSpceKey() {
		return getMainPageId();
	}
	
	@Override
	public boolean isSpiltScreanModel() {
		// Split-screen mode holds only when the recorded split-screen page id is non-empty.
		return StringUtils.isNotEmpty(getSpiltScreanPageId());
	}
	
	@Override
	public CustomControl getCustomControl() {
		return getControl("bcmspiltscreanwebsocket");
	}
}
