/*
 * Builds, prepares and reads back WebSocket commands for the adjustment entry pages.
 * createBcmWebSocketCommand fills the consumer target (menu, receiver page, service
 * AdjustWSMsgProcessService, method dealMsg, sender key) and adds each extra argument as a
 * command. dealProducerWSOrder then stamps an identify type. For returnEntry commands on the
 * bcm_adjustoffset_entry menu, it moves the payload out of the message into a store keyed by the
 * command's pkId. sendCommandParam runs these steps in order and then sends, and on receipt
 * dealConsumerWSOrder puts the stored payload back into the same CommandParam.
 */
package kd.fi.bcm.formplugin.adjust.websocket;

import com.google.common.collect.Lists;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

/**
 * 调整模板分录WebSocket消息命令处理器
 */
public class AdjustWebSocketCommandProcessor {
	private static final Log logger = LogFactory.getLog(AdjustWebSocketCommandProcessor.class);

	/**
	 * 调整模板分录WebSocket消息命令发送接口
	 * 
	 * @param wsMsgType: BcmWebSocketCommand 的 WS消息类型/用于识别哪个模板的消息
	 * @param receiverPageId: 接收消息者的界面
	 * @param userSpceKey: 消息发送者的标识
	 * @param commandParams
	 */
	public static void sendCommandParam(String wsMsgType, String applymenu, String receiverPageId, String userSpceKey,
			Object... commandParams) {
		// Any failure in building, preparing or sending is logged and then rethrown, so callers
		// still see it.
		try {
			BcmWebSocketCommand webSocketOrder = createBcmWebSocketCommand(wsMsgType, applymenu, receiverPageId,
					userSpceKey, commandParams);
			// Preparation must come before sending: it sets the identify type and strips
			// returnEntry payloads that would otherwise travel inside the message.
			dealProducerWSOrder(webSocketOrder);
			BcmWebSocketManger.sendMsg(webSocketOrder);
		} catch (Throwable t) {
			logger.error(t);
			throw t;
		}

	}

	public static BcmWebSocketCommand createBcmWebSocketCommand(String wsMsgType, String applymenu, String receiverPageId,
			String userSpceKey, Object... commandParams) {
		BcmWebSocketCommand webSocketOrder = new BcmWebSocketCommand(wsMsgType);
		webSocketOrder.getConsumer().setApplymenu(applymenu);
		webSocketOrder.getConsumer().setPageId(receiverPageId);
		webSocketOrder.getConsumer().setServiceName("AdjustWSMsgProcessService");
		webSocketOrder.getConsumer().setMethod("dealMsg");
		webSocketOrder.getConsumer().setUserSpceKey(userSpceKey);
		// Each vararg becomes one command tag in argument order; with no extra arguments the
		// command list stays empty.
		for (Object command : commandParams) {
			webSocketOrder.addCommandTag(command);
		}
		return webSocketOrder;
	}

	/**
	 * 消息发送前处理，多数情况可以不存在
	 * 
	 * @param bcmWebSocketOrder
	 */
	public static void dealProducerWSOrder(BcmWebSocketCommand bcmWebSocketOrder) {
		// The identify type combines the message type with the consumer's account, tenant,
		// receiver and sender key, all read back from the command rather than passed in.
		String wsMsgType = bcmWebSocketOrder.getWsMsgType();
		String accountId = bcmWebSocketOrder.getConsumer().getAccountId();
		String tenantId = bcmWebSocketOrder.getConsumer().getTenantId();
		String userName = bcmWebSocketOrder.getConsumer().getReceiver();
		String userSpceKey = bcmWebSocketOrder.getConsumer().getUserSpceKey();
		// 设置本次传送消息标识
		String identifytype = BcmWebSocketManger.buildWSIdentifytype(wsMsgType, accountId, tenantId, userName,
				userSpceKey);
		bcmWebSocketOrder.setIdentifyType(identifytype);

		for (Object command : bcmWebSocketOrder.getCommandList()) {
			if (command instanceof CommandParam) {
				// 数据消息传送前处理
				dealProducerWSCommandParam(bcmWebSocketOrder, (CommandParam) command);
			}
		}
	}

	/**
	 * 消息发送前处理，多数情况可以不存在
	 * 
	 * @param webSocketOrder
	 * @param command
	 */
	private static void dealProducerWSCommandParam(BcmWebSocketCommand webSocketOrder, CommandParam command) {
		// Only commands whose consumer menu is bcm_adjustoffset_entry are touched; any other
		// command goes out as it is.
		if ("bcm_adjustoffset_entry".equals(webSocketOrder.getConsumer().getApplymenu())) {
			// 如果是分录集合数据消息
			switch (command.getOperation()) {
			case "returnEntry":
				// 当方法是返回分录集合, 数据消息传送前存储命令参数
				BcmWebSocketManger.setParam(webSocketOrder.getPkId(), "returnEntry",
						ObjectSerialUtil.toByteSerialized(command.getParam()), 60);
				// The param is swapped for an empty list after its serialized copy is stored under
				// the command's pkId, so the message carries no entries and the consumer refills
				// this same list from the store.
				command.setParam(Lists.newArrayList());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 接受消息的时候回调，用来解析命令具体内容
	 * 
	 * @param webSocketOrder
	 */
	public static void dealConsumerWSOrder(BcmWebSocketCommand webSocketOrder) {
		// Only CommandParam entries are processed; other command tags are left as they are.
		for (Object command : webSocketOrder.getCommandList()) {
			if (command instanceof CommandParam) {
				dealConsumerWSCommandParam(webSocketOrder, (CommandParam) command);
			}
		}
	}

	/**
	 * 消费者消息解析回调，用来解析命令具体内容
	 * 
	 * @param webSocketOrder
	 * @param command
	 */
	private static void dealConsumerWSCommandParam(BcmWebSocketCommand webSocketOrder, CommandParam command) {
		if ("bcm_adjustoffset_entry".equals(webSocketOrder.getConsumer().getApplymenu())) {
			// 如果本次发送的是分录集合列表
			switch (command.getOperation()) {
			case "returnEntry":
				// 当方法是返回分录集合数据消息传送后处理
				String entryCache = BcmWebSocketManger.getParam(webSocketOrder.getPkId(), "returnEntry");
				// An empty or absent stored value leaves the param as the empty list set on the
				// producer side; otherwise the deserialized collection is appended to it,
				// restoring the entries.
				if (StringUtils.isNotEmpty(entryCache)) {
					command.getParam().addAll((Collection) ObjectSerialUtil.deSerializedBytes(entryCache));
				}
				break;
			default:
				break;
			}
		}
	}

}
