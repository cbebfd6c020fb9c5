/*
 * Wraps one method call so it can be reported as an operation-log event. createInstance fixes the
 * application id, model number and source class in an IWatchableInstance. Each execute or
 * executeWithResult call makes a MethodCallEvent with a fresh id and asks isMonitor whether the
 * event and model are enabled; if so, the call runs between OpLogJoinPoint.startEvent and
 * endEvent. Calls that are not monitored run directly and raise no events.
 */
package kd.fi.bcm.formplugin;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.auditlog.OpLogHelper;
import kd.fi.bcm.common.oplog.IBcmEventProxy;
import kd.fi.bcm.common.oplog.IWatchableInstance;
import kd.fi.bcm.common.oplog.IWatchableMethod;
import kd.fi.bcm.common.oplog.MethodCallEvent;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @Description 操作事件记录的代理对象
 */
public class MethodOpProxy implements IBcmEventProxy<MethodCallEvent> {
    private static final Log LOG = LogFactory.getLog(MethodOpProxy.class);
    private final Class<?> instanceClazz;
    private final String methodName;
    private IWatchableInstance source;

    /**
     * @Description 创建操作记录代理对象
     * @param bizAppId
     * @param modelNumber
     * @param instanceClazz 实例类
     * @param methodName 方法名
     */
    private MethodOpProxy(String bizAppId, String modelNumber, Class<?> instanceClazz, String methodName){
        this.instanceClazz = instanceClazz;
        this.methodName = methodName;
        // The watched instance is keyed by the class name, and its app id and model number stay as
        // given at creation.
        this.source = new IWatchableInstance() {
            @Override
            public String getSourceKey() {
                return instanceClazz.getName();
            }

            @Override
            public String getBizAppId() {
                return bizAppId;
            }

            @Override
            public String getCurModelNumber() {
                return modelNumber;
            }
        };
    }

    /**
     * @Description 创建操作记录代理对象
     * @param bizAppId
     * @param modelNumber
     * @param instanceClazz 实例类
     * @param methodName 方法名
     */
    public static MethodOpProxy createInstance(String bizAppId, String modelNumber, Class<?> instanceClazz, String methodName){
        return new MethodOpProxy(bizAppId, modelNumber, instanceClazz, methodName);
    }

    @Override
    public IWatchableInstance getWatchInstance() {
        return this.source;
    }

    /**
     * 是否符合监控范围
     * @param eventMeta 事件元数据
     * @return y/n
     */
    @Override
    public boolean isMonitor(MethodCallEvent eventMeta) {
        // 总开关、事件的配置开关
        boolean isCare = OpLogHelper.checkEventEnable(getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey());
        // 模型开关
        if (isCare) {
            // The model switch is checked only after the global and per-event switches allow the
            // event.
            isCare = OpLogHelper.checkModelEnable(getWatchInstance().getCurModelNumber(),
                    getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey());
        }

        if (!isCare) {
            // Skipped events are logged at info level with their source key and sub-source key.
            LOG.info(String.format("ignore op_log_event: %s[%s]", getWatchInstance().getSourceKey(),
                    eventMeta.getSubSourceKey()));
        }
        return isCare;
    }
    
    /**有返回值
     * @Description 执行方法
     * @param watchableMethod
     */
    public <R> R executeWithResult(IWatchableMethod<R> watchableMethod){
        // Each call gets a new event id from GlobalIdUtil.
        MethodCallEvent methodCallEvent = new MethodCallEvent(GlobalIdUtil.genStringId(), this.methodName);
        boolean isMonitor = isMonitor(methodCallEvent);
        if (!isMonitor) {
            return watchableMethod.call();
        }
        // The category is looked up from the same source and sub-source keys before the start
        // event is raised.
        int opCategory = OpLogHelper.getOpCategory(getWatchInstance().getSourceKey(), methodCallEvent.getSubSourceKey());
        OpLogJoinPoint.startEvent(this, methodCallEvent, opCategory);
        try {
            //执行方法
            R result = watchableMethod.call();
            OpLogJoinPoint.endEvent(this, methodCallEvent, null);
            return result;
        } catch (Exception e) {
            // A failing call still ends its event, with the exception attached, before the
            // exception is rethrown unchanged.
            OpLogJoinPoint.endEvent(this, methodCallEvent, e);
            throw e;
        } 
    }

    
    /**
     * @Description 执行方法
     * @param watchableMethod
     */
    public void execute(IWatchableMethod watchableMethod){
        MethodCallEvent methodCallEvent = new MethodCallEvent(GlobalIdUtil.genStringId(), this.methodName);
        boolean isMonitor = isMonitor(methodCallEvent);
        if (!isMonitor) {
            watchableMethod.call();
            return;
        }
        int opCategory = OpLogHelper.getOpCategory(getWatchInstance().getSourceKey(), methodCallEvent.getSubSourceKey());
        OpLogJoinPoint.startEvent(this, methodCallEvent, opCategory);
        try {
            //执行方法
            watchableMethod.call();
            OpLogJoinPoint.endEvent(this, methodCallEvent, null);
        } catch (Exception e) {
            OpLogJoinPoint.endEvent(this, methodCallEvent, e);
            throw e;
        }
    }
}
