/*
 * Holds the operation log records and two enums that turn status names and category codes into
 * localized display texts. An OpEventLog captures the user, user id and IP from the request
 * context, then gets its app, model, source, category, phases and status set. doneOneValidate and
 * doneOneBiz note finished steps. isFinished reads the business count and the status of each
 * phase. getCostTime stays 0 until an end time is set. MQCommonPublisher writes such a record to
 * the log and stores its fields.
 */
package kd.fi.bcm.common.oplog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * The records of the operation log: one {@link OpEventLog} per operation, with a phase
 * ({@link EventPhaseLog}) per plug-in step (validation or business).
 */
public class OpLogs {

    private OpLogs() {
    }

    /** How an operation or phase ended. */
    public enum OpStatus {
        RUNNING, DONE, CANCEL, ABORT;

        /**
         * Texts come from the resource manager under keys OpLogs_0 to OpLogs_3, so they follow the
         * user's language. RUNNING falls to the default branch.
         */
        public String getText() {
            switch (this) {
                case DONE:
                    return ResManager.loadKDString("成功", "OpLogs_0", "fi-bcm-common", new Object[0]);
                case CANCEL:
                    return ResManager.loadKDString("取消", "OpLogs_1", "fi-bcm-common", new Object[0]);
                case ABORT:
                    return ResManager.loadKDString("失败", "OpLogs_2", "fi-bcm-common", new Object[0]);
                default:
                    return ResManager.loadKDString("执行中", "OpLogs_3", "fi-bcm-common", new Object[0]);
            }
        }

        /** The display text of the status with this name; the name itself when unknown. */
        public static String getTextByName(String name) {
            for (OpStatus s : values()) {
                // Case is ignored, so "done" gives DONE's text. A null name matches nothing and
                // comes back as null.
                if (s.name().equalsIgnoreCase(name)) {
                    return s.getText();
                }
            }
            return name;
        }
    }

    /** Kinds of operations, by code. */
    public enum OpCategory {
        /**
         * OTHER's code 0 is also the opCategory of an OpEventLog that never had one set.
         */
        QUERY(1, "查询"), ADD(2, "新增"), MODIFY(3, "修改"), DELETE(4, "删除"), EXECUTE(5, "执行"), OTHER(0, "其他");

        private final int code;
        private final String text;

        OpCategory(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public int getCode() {
            return code;
        }

        public String getText() {
            // The resource key is built from the code: DELETE looks up "OpLogs_OpCategory_4", and
            // the constant's text is passed as the default text.
            return ResManager.loadKDString(text, "OpLogs_OpCategory_" + code, "fi-bcm-common", new Object[0]);
        }

        /** The display text of the category with this code (number or text); the code itself when unknown. */
        public static String getTextByCode(Object code) {
            if (code == null) {
                return null;
            }
            for (OpCategory c : values()) {
                // Compares as strings, so both the Integer 4 and the String "4" find DELETE, while
                // "04" or " 4" do not.
                if (String.valueOf(c.code).equals(code.toString())) {
                    return c.getText();
                }
            }
            // An unknown code such as 9 is shown as "9".
            return code.toString();
        }
    }

    /** One plug-in step of an operation. */
    public static class EventPhaseLog implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Date startTime;
        private Date endTime;
        private String pluginClass;
        /**
         * True for a validating plug-in phase, false for a business one.
         */
        private boolean isValidator;
        /**
         * A phase left RUNNING keeps isFinished of its operation false.
         */
        private OpStatus status = OpStatus.RUNNING;

        public EventPhaseLog(Date startTime) {
            this.startTime = startTime;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public String getPluginClass() {
            return pluginClass;
        }

        public void setPluginClass(String pluginClass) {
            this.pluginClass = pluginClass;
        }

        public boolean isValidator() {
            return isValidator;
        }

        public void setIsValidator(boolean isValidator) {
            this.isValidator = isValidator;
        }

        public OpStatus getStatus() {
            return status;
        }

        public void setStatus(OpStatus status) {
            this.status = status;
        }
    }

    /**
     * One operation: who ran it where, when, its phases and how it ended. It is finished once its
     * business step ran and every validating plug-in that started has ended.
     */
    public static class OpEventLog implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;
        private final String proxyName;
        private final Date startTime;
        private Date endTime;
        /**
         * 0 when no request context was given.
         */
        private final long userId;
        private final String userName;
        private final String clientIp;
        private String appId;
        private String modelNumber;
        private String sourceKey;
        private String subSourceKey;
        /**
         * An OpCategory code, 0 (OTHER) until set.
         */
        private int opCategory;
        private OpStatus status = OpStatus.RUNNING;
        private String errMsg;
        private final List<EventPhaseLog> phases = new ArrayList<>();
        /**
         * Holds class names, so the same plug-in class noted twice is kept once.
         */
        private final Set<String> validatedPlugins = new HashSet<>();
        /**
         * isFinished needs this above zero.
         */
        private int bizCount;

        public OpEventLog(String id, String proxyName, Date startTime, RequestContext ctx) {
            this.id = id;
            this.proxyName = proxyName;
            this.startTime = startTime;
            // A null context leaves user id 0 and user name and IP null, so a record can be built
            // outside a request.
            this.userId = ctx == null ? 0L : ctx.getCurrUserId();
            this.userName = ctx == null ? null : ctx.getUserName();
            this.clientIp = ctx == null ? null : ctx.getLoginIP();
        }

        public String getId() {
            return id;
        }

        public String getProxyName() {
            return proxyName;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getClientIp() {
            return clientIp;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getModelNumber() {
            return modelNumber;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        public String getSourceKey() {
            return sourceKey;
        }

        public void setSourceKey(String sourceKey) {
            this.sourceKey = sourceKey;
        }

        public String getSubSourceKey() {
            return subSourceKey;
        }

        public void setSubSourceKey(String subSourceKey) {
            this.subSourceKey = subSourceKey;
        }

        public int getOpCategory() {
            return opCategory;
        }

        public void setOpCategory(int opCategory) {
            this.opCategory = opCategory;
        }

        public OpStatus getStatus() {
            return status;
        }

        public void setStatus(OpStatus status) {
            this.status = status;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public List<EventPhaseLog> getPhases() {
            return phases;
        }

        /** Notes that a validating plug-in finished its check. */
        public void doneOneValidate(Class<?> pluginClass) {
            // Keyed by class name, so a null class throws a NullPointerException.
            validatedPlugins.add(pluginClass.getName());
        }

        /** Notes that a business step finished. */
        public void doneOneBiz() {
            bizCount++;
        }

        /** Whether a business step ran and no phase is still running. */
        public boolean isFinished() {
            // Before any doneOneBiz the operation counts as unfinished, even when all its phases
            // have ended or it has none.
            if (bizCount == 0) {
                return false;
            }
            // With bizCount 1, phases [DONE, RUNNING] give false and [DONE, ABORT] give true,
            // because only RUNNING blocks.
            for (EventPhaseLog p : phases) {
                if (p.getStatus() == OpStatus.RUNNING) {
                    return false;
                }
            }
            return true;
        }

        /** Milliseconds from start to end (0 while running). */
        public long getCostTime() {
            // For example, a start at 1000 ms and an end at 3500 ms give 2500.
            return endTime == null ? 0L : endTime.getTime() - startTime.getTime();
        }
    }
}
