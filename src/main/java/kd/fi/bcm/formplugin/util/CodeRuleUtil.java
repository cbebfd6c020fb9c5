/*
 * Wraps the platform code rule service to issue, read, batch-issue and recycle numbers for an
 * entity. Each method gets the service by name. Most pass the service a blank object of the
 * entity, optionally with a date property set to the current time, so the rule has an object to
 * evaluate. getCodeRuleNumberWithDim loads an existing record instead, and getDimensionNumber uses
 * the caller's object.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.spread.model.DimMember;

public class CodeRuleUtil {

	public static String getCodeRuleNumber(String entityNumber,String property) {
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		// With a null property the blank object is passed without any date set.
		if(property!=null)dy.set(property, TimeServiceHelper.getCurrentSystemTime());
		return service.getNumber(entityNumber, dy, null);
	}
	
	
	public static String[] getBatchCodeRuleNumber(String entityNumber,String property,int num) {
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		// Unlike the single-number methods, the batch variant stamps the date with
		// TimeServiceHelper.now().
		if(property!=null)dy.set(property, TimeServiceHelper.now());
		return service.getBatchNumber(entityNumber, dy, null,num);
	}

	public static String getCodeRuleNumberWithDim(String entityNumber,String property, DimMember addtomember){
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		// The record loaded is the one whose id equals the member's id, parsed with Long.valueOf,
		// so entityNumber must name the entity that holds that member.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(addtomember.getId()), entityNumber);
		if(property!=null)dy.set(property, TimeServiceHelper.getCurrentSystemTime());
		return service.getNumber(entityNumber, dy, null);
	}

	
	/**
	 * The caller's object is passed unchanged with no date stamped, and num numbers are requested
	 * in one call.
	 */
	public static String[] getDimensionNumber(String entityNumber,DynamicObject member,int num) {
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		return service.getBatchNumber(entityNumber, member, null,num);
	}
	
	public static CodeRuleInfo getCodeRuleInfo(String entityNumber) {
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		// The rule is resolved against a blank object, so it does not depend on any field values.
		return service.getCodeRule(entityNumber, dy, null);
	}

	/**
	 * 读取编码
	 *
	 * @param entityNumber
	 * @param property
	 * @return
	 */
	public static String readCodeRuleNumber(String entityNumber, String property){
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		if(property!=null)dy.set(property, TimeServiceHelper.getCurrentSystemTime());
		return service.readNumber(entityNumber, dy, null);
	}

	/**
	 * 回收编码
	 *
	 * @param entityNumber
	 * @param recycleNumber
	 */
	public static boolean recycleCodeRuleNumber(String entityNumber, String recycleNumber){
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		// Recycling needs the rule info, which getCodeRuleInfo resolves with its own blank object;
		// the service's boolean result is returned as is.
		CodeRuleInfo codeRuleInfo = getCodeRuleInfo(entityNumber);
		return service.recycleNumber(codeRuleInfo, dy, recycleNumber);
	}

	/**
	 * 批量号回收
	 *
	 * @param entityNumber
	 * @param recycleNumber
	 */
	public static void batchRecycleCodeRuleNumber(String entityNumber, String[] recycleNumber){
		ICodeRuleService service = (ICodeRuleService)ServiceFactory.getService("ICodeRuleService");
		// One blank object is created per number, index-aligned with recycleNumber; an empty array
		// passes an empty object array to the service.
		DynamicObject[] dys = new DynamicObject[recycleNumber.length];
		for (int i = 0; i < recycleNumber.length; i++) {
			dys[i] = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		}
		service.recycleBatchNumber(entityNumber, dys, null, recycleNumber);
	}
}
