package kd.fi.bcm.business.websocket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * A message sent over the application's web socket: its type, the identify type of the channel,
 * who consumes it (consumer: account, tenant, receiving user, page, service and method to call),
 * the command tags it carries, and a unique id (pkId) under which large parameters are parked.
 */
public class BcmWebSocketCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The classes a message holds (itself, its consumer, the command tags sent and their values, a tab's remembered members): its reading takes no other. */
    private static final String MESSAGE_CLASSES = "java.lang.*;java.math.*;java.util.*;kd.fi.bcm.business.websocket.BcmWebSocketCommand;"
            + "kd.fi.bcm.business.websocket.BcmWebSocketCommand$Consumer;kd.fi.bcm.formplugin.pageinteraction.CommandParam;"
            + "kd.fi.bcm.formplugin.report.multi.ReportTabManager;kd.fi.bcm.formplugin.report.multi.ReportTabInfo;kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;"
            + "kd.bos.dataentity.**;kd.bos.entity.**";

    /** Where and by what a message is consumed. */
    public static class Consumer implements Serializable {

        private static final long serialVersionUID = 1L;

        private String accountId;
        private String tenantId;
        private String receiver;
        private String userSpceKey = "";
        private String applymenu;
        private String pageId;
        private String serviceName;
        private String method;
        private String cloudId = "fi";
        private String appid = "bcm";

        public String getAccountId() {
            return accountId;
        }

        public String getTenantId() {
            return tenantId;
        }

        public String getReceiver() {
            return receiver;
        }

        public String getUserSpceKey() {
            return userSpceKey;
        }

        public void setUserSpceKey(String userSpceKey) {
            this.userSpceKey = userSpceKey;
        }

        public String getApplymenu() {
            return applymenu;
        }

        public void setApplymenu(String applymenu) {
            this.applymenu = applymenu;
        }

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getCloudId() {
            return cloudId;
        }

        public String getAppid() {
            return appid;
        }
    }

    private final String wsMsgType;
    private final Consumer consumer = new Consumer();
    private final List<Object> commandList = new ArrayList<>();
    private final Long pkId = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
    private String identifyType;
    private transient IFormView wsView;

    /** A message of the type from the current user, account and tenant. */
    public BcmWebSocketCommand(String wsMsgType) {
        this.wsMsgType = wsMsgType;
        RequestContext ctx = RequestContext.get();
        if (ctx != null) {
            consumer.accountId = ctx.getAccountId();
            consumer.tenantId = ctx.getTenantId();
            consumer.receiver = ctx.getUserId();
        }
    }

    public String getWsMsgType() {
        return wsMsgType;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public List<Object> getCommandList() {
        return commandList;
    }

    public void addCommandTag(Object command) {
        commandList.add(command);
    }

    public Long getPkId() {
        return pkId;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(String identifytype) {
        this.identifyType = identifytype;
    }

    /** The view that received the message (set on the receiving side; not sent). */
    public IFormView getWsView() {
        return wsView;
    }

    public void setWsView(IFormView view) {
        this.wsView = view;
    }

    /** The message as text for sending. */
    public String toByteSerialized() {
        return ObjectSerialUtil.toByteSerialized(this);
    }

    /**
     * The message from its text; null when the text is not a message. A message holds only the message, its consumer, the
     * command tags the adjustment pages send (CommandParam, a report tab list: ReportTabManager, ReportTabInfo,
     * ReportModelTypeEnum, with the data objects of the members a tab remembers) and JDK values (java.lang, java.math,
     * java.util); a text holding any other class is refused (null).
     */
    public static BcmWebSocketCommand deSerializedBytes(String eventArgs) {
        try {
            Object o = ObjectSerialUtil.deSerializedBytes(eventArgs, MESSAGE_CLASSES);
            return o instanceof BcmWebSocketCommand ? (BcmWebSocketCommand) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
