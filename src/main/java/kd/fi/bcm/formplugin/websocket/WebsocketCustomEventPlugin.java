/*
 * Form plugin that links a page to its websocket custom control and consumes the messages the
 * control raises. After data binding, it hands the control an identity map built from the request
 * context. Each custom event is deserialized into a command and routed by message type. Any
 * actions the handler returns are pushed to this page's client as one sendDynamicFormAction.
 * Connect and close messages produce no actions. Other messages reach a business service only when
 * the consumer they name is in an allow-list. Subclasses change the identity by overriding
 * getApplyWSMsgType and getUserSpceKey.
 */
package kd.fi.bcm.formplugin.websocket;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class WebsocketCustomEventPlugin extends AbstractBaseFormPlugin {

    private final Log logger = LogFactory.getLog(WebsocketCustomEventPlugin.class);

    /** The services a message may name (cloud/app/service/method): the adjustment entries' message service. */
    private static final Set<String> MSG_CONSUMERS = Collections.singleton("fi/bcm/AdjustWSMsgProcessService/dealMsg");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The control receives the identity map here, once binding is done.
        getCustomControl().setData(getCustomParmMap());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            // A null command means the event payload could not be deserialized, so nothing is
            // dispatched.
            BcmWebSocketCommand webSocketOrder = BcmWebSocketCommand.deSerializedBytes(e.getEventArgs());
            if (webSocketOrder == null) {
                logger.error("参数解析失败，请检查是否为json格式,数据为:");
                return;
            }

            consumerBcmWebSocketCommand(webSocketOrder);
        } catch (Throwable t) {
            logger.error("bcm--ws链接消费失败，原因为 ： ", t);
        }
    }

    public void consumerBcmWebSocketCommand(BcmWebSocketCommand webSocketOrder) {
        // The view is attached before routing, so the page id read back below is this plugin's
        // page.
        webSocketOrder.setWsView(this.getView());
        List<Object> actionList;
        // Message types are compared ignoring case; any type other than onClose or onConnect is
        // routed to the consumer it names, when that one is allowed.
        if ("onClose".equalsIgnoreCase(webSocketOrder.getWsMsgType())) {
            actionList = onClose(webSocketOrder);
        } else if ("onConnect".equalsIgnoreCase(webSocketOrder.getWsMsgType())) {
            actionList = onConnect(webSocketOrder);
        } else {
            actionList = onMessage(webSocketOrder);
        }

        // A null or empty action list sends nothing to the client.
        if (!CollectionUtil.isEmpty(actionList)) {
            ((AbstractFormView) this.getView()).getClientProxy().addAction("sendDynamicFormAction", MapInitHelper.ofMap("pageId", webSocketOrder.getWsView().getPageId(), "actions", actionList));
        }
    }

    /**
     * The identity type combines the message type, account, tenant, user and user-space key; the
     * tenant id is also sent on its own.
     */
    protected Map<String, Object> getCustomParmMap() {
        String accountId = RequestContext.getOrCreate().getAccountId();
        String tenantId = RequestContext.getOrCreate().getTenantId();
        String userId = RequestContext.getOrCreate().getUserId();
        return MapInitHelper.ofMap("identifytype", BcmWebSocketManger.buildWSIdentifytype(getApplyWSMsgType(), accountId, tenantId, userId, getUserSpceKey()), "tenantId", RequestContext.getOrCreate().getTenantId());

    }

    /**
     * Empty by default; subclasses return a key to narrow the identity.
     */
    protected String getUserSpceKey() {
        return "";
    }

    /**
     * Default message type; subclasses override it to subscribe to another kind.
     */
    protected String getApplyWSMsgType() {
        return "CONSOLE";
    }

    private List<Object> onConnect(BcmWebSocketCommand webSocketOrder) {
        return null;
    }

    private List<Object> onMessage(BcmWebSocketCommand webSocketOrder) {
        // Only a consumer of MSG_CONSUMERS is called, with the command re-serialized; its result
        // must be a List of actions, or the cast fails. Any other consumer pushes nothing.
        BcmWebSocketCommand.Consumer consumer = webSocketOrder.getConsumer();
        // The four consumer parts are joined with "/" and must equal an allowed entry exactly,
        // case included.
        if (!MSG_CONSUMERS.contains(String.join("/", consumer.getCloudId(), consumer.getAppid(), consumer.getServiceName(), consumer.getMethod()))) {
            return null;
        }
        return (List<Object>) DispatchServiceHelper.invokeBizService(webSocketOrder.getConsumer().getCloudId(), webSocketOrder.getConsumer().getAppid(), webSocketOrder.getConsumer().getServiceName(), webSocketOrder.getConsumer().getMethod(), new Object[]{webSocketOrder.toByteSerialized()});
    }

    private List<Object> onClose(BcmWebSocketCommand webSocketOrder) {
        return null;
    }

    /**
     * Key of the websocket custom control on the form.
     */
    public CustomControl getCustomControl() {
        return this.getControl("bcmapphomewebsocket");
    }

}
