/*
 * Checks whether the selected models (体系) can be deleted and builds the failure message. A model
 * fails if any bcm_reportentity row points to it, or if the current user is not a manager of the
 * application and has no bcm_modelperm entry for that model. The two-argument validate reports
 * only the report conflicts when there are any, otherwise the permission failures, and returns ""
 * when every model passes. The three-argument form reports both kinds of failure and collects the
 * passing models.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class ModelDeleteUtil {

	/**
	 * Names are joined with commas, so ["A","B"] gives "A,B". A model can land in both lists, but
	 * the permission message is shown only when no report conflict exists. An empty array returns
	 * "".
	 */
	public static String validate(DynamicObject[] dys, String appNumber) {
		List<String> list = new ArrayList();
		List<String> listperm = new ArrayList();
		for (int i = 0; i < dys.length; i++) {
			DynamicObject dot = dys[i];
			// Two queries run for each model.
			if (isExitReport(dot.getLong("id"))) {
				list.add(dot.getString("name"));
			}
			if (!isHaveDeletePerm(dot.getLong("id"), appNumber)) {
				listperm.add(dot.getString("name"));
			}
		}
		StringBuilder sb = new StringBuilder(2);
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i != list.size() - 1) {
					sb.append(list.get(i)).append(",");
				} else {
					sb.append(list.get(i));
				}
			}
			return String.format(
					ResManager.loadKDString("“%s”已经存在报表记录，删除失败。", "ModelDeleteValidator_0", "fi-bcm-opplugin"), sb);
		}
		if (listperm.size() > 0) {
			for (int i = 0; i < listperm.size(); i++) {
				if (i != listperm.size() - 1) {
					sb.append(listperm.get(i)).append(",");
				} else {
					sb.append(listperm.get(i));
				}
			}
			return String.format(ResManager.loadKDString("您没有 %s  体系的删除权限，删除失败。", "ModelDeleteValidator_1", "fi-bcm-opplugin"), sb);
		}
		
		return "";
	}

	/**
	 * Returns true when at least one report entity's model.id equals id.
	 */
	private static boolean isExitReport(long id) {
		//判断当前体系在报表中是否存在记录
		QFilter filter = new QFilter("model.id", "=", id);
		QFilter[] filters = new QFilter[] { filter };
		return QueryServiceHelper.exists("bcm_reportentity", filters);
	}



	/**
	 * An empty appNumber skips the manager check. A manager of the application is always allowed;
	 * anyone else needs a bcm_modelperm row for this model whose entry users include the current
	 * user id.
	 */
	private static boolean isHaveDeletePerm(long id, String appNumber) {
		if (StringUtils.isNotEmpty(appNumber)) {

			ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(appNumber);
			if(MemberPermHelper.isManager(application)) {
				return true;
			}
		}
		QFilter qfmodel = new QFilter("model", "=", id);
		QFilter qfuser = new QFilter("modelpermentry.eusers", "=", RequestContext.get().getUserId());
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_modelperm",
				"modelpermentry.id", new QFilter[] { qfmodel, qfuser });
		if (doc != null)
			return true;

		return false;
	}

	/**
	 * leaveDys must be a non-null, mutable list; the models that pass both checks are appended to
	 * it in input order.
	 */
	public static String validate(DynamicObject[] dys, String appNumber, List<DynamicObject> leaveDys) {
		List<String> list = new ArrayList();
		List<String> listperm = new ArrayList();
		boolean exitReport = false;
		boolean haveDeletePerm = false;
		for (int i = 0; i < dys.length; i++) {
			DynamicObject dot = dys[i];
			exitReport = isExitReport(dot.getLong("id"));
			// haveDeletePerm is true when the user lacks permission, so a model passes only when
			// both flags are false.
			haveDeletePerm = !isHaveDeletePerm(dot.getLong("id"), appNumber);
			if (!exitReport && !haveDeletePerm) {
				leaveDys.add(dot);
			} else {
				if (exitReport) list.add(dot.getString("name"));
				if (haveDeletePerm) listperm.add(dot.getString("name"));
			}
		}
		StringBuilder sb = new StringBuilder(2);
		String msg1 = "", msg2 = "";
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i != list.size() - 1) {
					sb.append(list.get(i)).append(",");
				} else {
					sb.append(list.get(i));
				}
			}
			msg1 = String.format(
					ResManager.loadKDString("“%s”已经存在报表记录，删除失败。", "ModelDeleteValidator_0", "fi-bcm-opplugin"), sb);
		}

		// A new builder keeps the permission names from being appended after the report names.
		sb = new StringBuilder(2);
		if (listperm.size() > 0) {
			for (int i = 0; i < listperm.size(); i++) {
				if (i != listperm.size() - 1) {
					sb.append(listperm.get(i)).append(",");
				} else {
					sb.append(listperm.get(i));
				}
			}
			msg2 = String.format(ResManager.loadKDString("您没有 %s  体系的删除权限，删除失败。", "ModelDeleteValidator_1", "fi-bcm-opplugin"), sb);
		}
		// When both checks fail, the report message comes first, then a line separator, then the
		// permission message.
		if(StringUtils.isNotEmpty(msg1)) {
			if(StringUtils.isNotEmpty(msg2)) {
				return msg1 + System.lineSeparator() + msg2;
			}
			return msg1;
		}
		if(StringUtils.isNotEmpty(msg2)) return msg2;
		return "";
	}
}
