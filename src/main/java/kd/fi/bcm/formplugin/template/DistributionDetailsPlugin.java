/*
 * Shows which organisation members each template reaches, given the bcm_distributionentity ids (a
 * JSON string) and the modelid passed in as custom parameters. For each distinct template, it
 * collects the member ranges of its distribution rows: ranges whose effect way applies are added,
 * and the others are removed after both are converted to base members. It then writes entryentity1
 * grouped by template and entryentity2 grouped by member. The temororgcombo value decides which of
 * the two entries is visible.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;

/**
 * 分配明细
 */
public class DistributionDetailsPlugin extends AbstractFormPlugin {
	private static final String TEMPLATE = "template";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object[] ids = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
		String modelid = (String) this.getView().getFormShowParameter().getCustomParam("modelid");

		String selectFields = "template,template.name,template.number,template.templatecatalog.name,entity,memrangdecombo,effectway,definedpropertyvalue.id,definedpropertyvalue.number";
		String orderBys = "template";
		// Rows are ordered by template; the loop below keeps templates in first-seen order.
		DynamicObjectCollection doc = querCollectionByParams("bcm_distributionentity", ids, selectFields, orderBys);// 查询所有分配明细

		List<Map<Long, String[]>> tmlist = new ArrayList<>();// 存储要赋值编码,名称,套表分类的list
		List<Long> tlist = new ArrayList<>();// 存储要赋值模板id的list
		Set<Long> set = new HashSet<>();// 存储已处理的模板id集合
		for (DynamicObject d : doc) {
			Long tid = d.getLong(TEMPLATE);
			// Set.add returns false for a repeated template, so tlist and tmlist stay aligned:
			// tmlist.get(i) holds the number, name and catalog for tlist.get(i).
			if (set.add(tid)) {// 为了去重
				tlist.add(tid);
				Map<Long, String[]> tmap = new HashMap<Long, String[]>();
				tmap.put(tid, new String[] { d.getString("template.number"), d.getString("template.name"), d.getString("template.templatecatalog.name") });
				tmlist.add(tmap);
			}
		}

		Set<Long> allOrgSet = new HashSet<>();// 存储所有组织的set
		Map<Long, DynamicObjectCollection> dmap = new HashMap<>(tlist.size());

		// 处理模板对应要count的组织，并设置组织的明细
		for (int i = 0; i < tlist.size(); i++) {
			Set<Long> orgSet = new HashSet<>();// 生成后的组织成员
			Set<Long> delSet = new HashSet<>(16);// 不生成的设置删除的组织成员
			Long id = tlist.get(i);
			for (DynamicObject dd : doc) {
				if (id == dd.getLong(TEMPLATE)) {
					Set<Long> range;
					// An entity of 0 means the range comes from the defined property value
					// (dynamic); otherwise, it is expanded from the fixed member (static).
					if (dd.getLong("entity") == 0) {// 动态
						range = QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree", Long.valueOf(dd.getLong("definedpropertyvalue.id")),
								dd.getString("definedpropertyvalue.number"), dd.getInt("memrangdecombo"), modelid, DetailTypeEnum.TEMPLATEDIS);
					} else {// 静态
						range = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", dd.getLong("entity"), dd.getInt("memrangdecombo"), modelid, DetailTypeEnum.TEMPLATEDIS);
					}
					// Example: an applying row covers {A,B,C} and a non-applying row covers {B},
					// so the template reaches {A,C}.
					if (DisEffectWayEnum.isApply(dd.getInt("effectway"))) {// true为生效false为失效
						orgSet.addAll(range);
					} else {
						delSet.addAll(range);
					}
				}
			}
			// Both sets are converted before removal so that the exclusion compares base member
			// ids with base member ids.
			orgSet = QueryMemberDetailsHelper.change2BaseMember(orgSet);// 转换为基础成员
			if (!delSet.isEmpty()) {// 删除失效的
				delSet = QueryMemberDetailsHelper.change2BaseMember(delSet);
				orgSet.removeAll(delSet);
			}

			selectFields = "id,number,name";
			orderBys = "longnumber";
			// The query also filters out exchange-rate members, so orgdoc can hold fewer members
			// than orgSet.
			DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", orgSet.toArray(), selectFields, orderBys);// 查询所有成员树信息
			dmap.put(id, orgdoc);// 存储模板以及其对应的组织

			// Writes one entryentity1 row per member found for this template, in longnumber order.
			setEntryForTemplate(tmlist.get(i).get(id), orgdoc, "entryentity1", new String[] { "tempnumber1", "template1", "tempcatalog1" }, "entity1");
			allOrgSet.addAll(orgSet);
		}
		// Only members returned across all templates are passed on; dmap supplies each template's
		// member list for matching.
		setDetailsCollectionForOrg(allOrgSet.toArray(),tlist,tmlist,dmap);
		setEntityVisibleByCombo();
	}

	// 以id in ids 范围条件查询。
	private DynamicObjectCollection querCollectionByParams(String entitytype, Object[] ids, String selectFields, String orderBys) {
		QFilter filter = new QFilter("id", "in", ids);
		if ("bcm_entitymembertree".equals(entitytype)) {
			// The isexchangerate condition is added only for member-tree queries, not for
			// distribution rows.
			filter.and("isexchangerate", "=", '0');
		}
		return QueryServiceHelper.query(entitytype, selectFields, new QFilter[] { filter }, orderBys);
	}

	// 通过组织查分配
	private void setDetailsCollectionForOrg(Object[] ids,List<Long> tlist,List<Map<Long, String[]>> tmlist,Map<Long, DynamicObjectCollection> dmap) {
		String selectFields;
		String orderBys;
		selectFields = "id,number,name";
		orderBys = "longnumber";
		DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", ids , selectFields, orderBys);// 查询所有组织成员
		List<String[]> temlist = new ArrayList<>();
		for (DynamicObject all : orgdoc) {
			for (int i = 0; i < tlist.size(); i++) {
				Long tid = tlist.get(i);
				for (DynamicObject dd : dmap.get(tid)) {// 找出该组织的模板
					if (all.getLong("id") == dd.getLong("id")) {
						temlist.add(tmlist.get(i).get(tid));
						// A member appears at most once in one template's list, so the search
						// stops at the first match.
						break;
					}
				}
			}
			for (String[] ss : temlist) {
				setEntryForOrg(all.getString("name"), ss);
			}
			// The list is reused for the next member, so it must be emptied here.
			temlist.clear();
		}
	}

	private void setEntryForTemplate(String[] t, DynamicObjectCollection doc, String entry, String[] temcol, String orgcol) {
		IDataModel model = this.getModel();
		for (DynamicObject dd : doc) {
			int index = model.createNewEntryRow(entry);
			// Copies number, name and catalog from t into the three template columns in that
			// order, matching how the arrays were built.
			for (int i = 0; i < 3; i++) {
				model.setValue(temcol[i], t[i], index);
				model.setValue(orgcol, dd.get("name"), index);
			}
		}
	}

	private void setEntryForOrg(String oname, String[] temp) {
		IDataModel model = this.getModel();
		int index = model.createNewEntryRow("entryentity2");
		model.setValue("tempnumber2", temp[0], index);
		model.setValue("template2", temp[1], index);
		model.setValue("tempcatalog2", temp[2], index);
		model.setValue("entity2", oname, index);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "temororgcombo":
			setEntityVisibleByCombo();
			break;
		default:
			break;
		}
	}

	private void setEntityVisibleByCombo() {
		// A value of "1" shows the template-grouped entry. Any other value, including an unset
		// combo, shows the member-grouped one.
		String value = String.valueOf(this.getModel().getValue("temororgcombo"));
		if ("1".equals(value)) {
			this.getView().setVisible(false, new String[] { "entryentity2" });
			this.getView().setVisible(true, new String[] { "entryentity1" });
		} else {
			this.getView().setVisible(false, new String[] { "entryentity1" });
			this.getView().setVisible(true, new String[] { "entryentity2" });
		}
	}
}
