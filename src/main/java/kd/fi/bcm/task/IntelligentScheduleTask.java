/*
 * Scheduler entry point that reads the plan id from the job parameters, runs an optional custom
 * check class, and then runs IntelligentSchedulePlan.process as a scheduled, not by-hand, run with
 * the job's language and appId.
 */
package kd.fi.bcm.task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.MapUtils;

public class IntelligentScheduleTask extends AbstractTask{
	
	private static final Log logger = LogFactory.getLog(IntelligentScheduleTask.class);
	
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		if (MapUtils.isNotEmpty(map)) {
			// The value is cast to Long when the plan runs, so the job must store the id as a
			// Long.
			Object object=map.get("intelligentSchedulePlanId");
			if (Objects.isNull(object)) {
				logger.error("智能调度任务方案ID为空");
				return;
			}
			boolean customizeCheck=customizeCheck(map);
			if(!customizeCheck){
				logger.info("CustomizeCheck is false,Dispatch termination.");
				return;
			}
			String langStr = (String) map.get("lang");
			Lang lang = null;
			if (langStr!=null) {
				lang = Lang.from(langStr);
			}
			String appId  = (String) map.get("appId");
			Map<String, Object> param = new HashMap<>(8);
			param.put("appId", appId);
			// Passing false applies the plan's end-date check and runs it as the plan's configured
			// executor.
			new IntelligentSchedulePlan().process((Long)object,false,lang,param);
		}else {
			logger.error("智能调度任务未配置参数");
		}
	}
	
	private boolean customizeCheck(Map<String, Object> map) {
		Object intelligentSchedulePlanId = map.get("intelligentSchedulePlanId");
		String className = (String) map.get("customizeCheck");
		// A missing or empty class name lets the plan run.
		if (StringUtils.isEmpty(className)) {
			logger.info("intelligentSchedulePlanId:"+intelligentSchedulePlanId+";className is null or empty");
			return true;
		}
		return customizeCheckByClass(className, intelligentSchedulePlanId);
	}


	private boolean customizeCheckByClass(String className, Object intelligentSchedulePlanId) {
		try {
			// The class must implement CustomizeCheck and have a public check(Long); it is built
			// with its no-arg constructor. Any reflection failure, or an exception thrown by
			// check, returns false and stops the plan.
			Class customizeClass = Class.forName(className);
			if(!CustomizeCheck.class.isAssignableFrom(customizeClass)) {
				logger.error("intelligentSchedulePlanId:"+intelligentSchedulePlanId+";isAssignableFrom CustomizeCheck is false，Dispatch termination.");
				return false;
			}
			Method method = customizeClass.getMethod("check", Long.class);
			return (boolean) method.invoke(customizeClass.newInstance(), intelligentSchedulePlanId);
		} catch (ClassNotFoundException e) {
			logger.error("intelligentSchedulePlanId:" + intelligentSchedulePlanId + ";ClassNotFoundException className is:" + className + ";Dispatch termination.");
			return false;
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("intelligentSchedulePlanId:" + intelligentSchedulePlanId + ";SecurityException is:" + e.getMessage() + ";Dispatch termination.");
			return false;
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
			logger.error("intelligentSchedulePlanId:" + intelligentSchedulePlanId + ";method.invoke error is:" + e.getMessage() + ";Dispatch termination.");
			return false;
		}
	}
}
