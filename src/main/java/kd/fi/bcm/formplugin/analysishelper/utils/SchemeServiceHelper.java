/*
 * Loads the analysis-helper scheme whose number is "default" and whose model is 0. If no such
 * record exists, it creates one with preset values and saves it. The caller gets back either the
 * loaded record or the newly saved one.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class SchemeServiceHelper {


	public static final String DEFAULT = "default";
	public static final String SYSTEM_TYPE = "fi-bcm-formplugin";

	/**
	 * 初始化默认方案
	 */
	public static DynamicObject initDefaultScheme() {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("number", QCP.equals, DEFAULT));
		qfBuilder.add(new QFilter("model", QCP.equals, 0L));

		// Only id and analysistype are selected here, while the create branch below fills every
		// preset field, so the two return paths carry different sets of fields.
		DynamicObject defaultSch = BusinessDataServiceHelper.loadSingle("bcm_analysishelper", "id,analysistype",
				qfBuilder.toArray());
		if (Objects.isNull(defaultSch)) {
			defaultSch = BusinessDataServiceHelper.newDynamicObject("bcm_analysishelper");
			defaultSch.set("number", DEFAULT);
			defaultSch.set("status", "1");
			defaultSch.set("name",ResManager.loadKDString("默认方案", "AnalysisHelperPlugin_2", SYSTEM_TYPE, new Object[0]));
			defaultSch.set("model", Long.valueOf(0L));
			defaultSch.set("analysistype", "1");
			defaultSch.set("isbling", "0");// 默认不勾选
			defaultSch.set("showpredimmember", 12);
			defaultSch.set("serieslimit", 3);
			SaveServiceHelper.save(new DynamicObject[] { defaultSch });// 保存系统默认方案
		}
		return defaultSch;
	}

}
