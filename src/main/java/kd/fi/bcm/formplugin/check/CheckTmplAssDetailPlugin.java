/*
 * Shows check template assignments in two grids. entryentity1 lists each template with the
 * organizations it covers, and entryentity2 lists each organization with the templates covering
 * it. A combo chooses which grid is visible. On open, it reads assignment ids and the model id,
 * expands each assignment's entity range into organization ids, fills the first grid per template,
 * then cross-references those results to fill the second grid.
 */
package kd.fi.bcm.formplugin.check;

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
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class CheckTmplAssDetailPlugin extends AbstractFormPlugin {
	/**
	 * 页面打开之后读取传递过来的模板分配id数组
	 * 
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// ids arrive as a JSON array string; modelid is passed as a string to the member range
		// helpers.
		Object[] ids = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter()
				.getCustomParam("ids"), Object[].class);
		String modelid = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
		String selectFields = "template,template.name,template.number,template.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number";
		String orderBys = "template";
		// One template can have several assignment rows, one per entity range.
		DynamicObjectCollection doc = this.querCollectionByParams("bcm_checktmplassignentry", ids, selectFields,
				orderBys);
		List<Map<Long, String[]>> tmlist = new ArrayList<>(10);
		List<Long> tlist = new ArrayList<>(10);
		Set<Long> set = new HashSet<>(16);
		// Keeps each template once, in query order; tmlist holds at the same index as tlist a
		// one-entry map with number, name and catalog name, the column order both grids rely on.
		for (DynamicObject d : doc) {
			Long tid = d.getLong("template");
			if (set.add(tid)) {
				tlist.add(tid);
				Map<Long, String[]> tmap = new HashMap<>(16);
				tmap.put(tid, new String[] { d.getString("template.number"), d.getString("template.name"),
						d.getString("template.templatecatalog.name") });
				tmlist.add(tmap);
			}
		}
		Set<Long> allOrgSet = new HashSet<>(16);
		Map<Long, DynamicObjectCollection> dmap = new HashMap<>(tlist.size());
		// For each template, the organizations of all its assignment rows are merged into one set,
		// so overlapping ranges add no duplicate rows.
		for (int i = 0; i < tlist.size(); i++) {
			Set<Long> orgSet = new HashSet<>(16);
			Long id = tlist.get(i);
			for (DynamicObject dd : doc) {
				if (id == dd.getLong("template")) {
					// An entity id of 0 sends the row down the property-value path, where members
					// are resolved from the property value id and number instead of a concrete
					// entity.
					if (dd.getLong("entity") == 0) {
						orgSet.addAll(
								QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree",
										dd.getLong("propertyvalue.id"), dd.getString("propertyvalue.number"),
										dd.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
					} else
						orgSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
								dd.getLong("entity"), dd.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
				}
			}
			selectFields = "id,number,name";
			orderBys = "longnumber";
			// Runs only after every row of the template has been merged, and before the set is
			// queried and added to allOrgSet.
			QueryMemberDetailsHelper.change2BaseMember(orgSet);
			DynamicObjectCollection orgdoc = this.querCollectionByParams("bcm_entitymembertree", orgSet.toArray(),
					selectFields, orderBys);
			// dmap keeps each template's organization rows for the later per-organization pass.
			dmap.put(id, orgdoc);
			this.setEntryForTemplate(tmlist.get(i).get(id), orgdoc, "entryentity1",
					new String[] { "tempnumber1", "template1", "tempcatalog1" }, "entity1");
			allOrgSet.addAll(orgSet);
		}
		// Must follow the loop because it needs dmap and allOrgSet complete.
		this.setDetailsCollectionForOrg(allOrgSet.toArray(), tlist, tmlist, dmap);
		// Applies the combo's initial value so only one grid shows when the page opens.
		this.setEntityVisibleByCombo();
	}

	private DynamicObjectCollection querCollectionByParams(String entitytype, Object[] ids, String selectFields,
			String orderBys) {
		// Ids may arrive as mixed Object values, so they are converted to longs before the in
		// filter.
		QFilter filter = new QFilter("id", "in", ConvertUtil.convertArrayToLong(ids));
		return QueryServiceHelper.query(entitytype, selectFields, new QFilter[] { filter }, orderBys);
	}

	@SuppressWarnings("unchecked")
	private void setDetailsCollectionForOrg(Object[] ids, List<Long> tlist, List<Map<Long, String[]>> tmlist,
			Map<Long, DynamicObjectCollection> dmap) {
		String selectFields = "id,number,name";
		String orderBys = "longnumber";
		DynamicObjectCollection orgdoc = this.querCollectionByParams("bcm_entitymembertree", ids, selectFields,
				orderBys);
		List<String[]> temlist = new ArrayList<>(10);
		// Organizations are visited in longnumber order; for each, the templates whose lists
		// contain it are gathered in tlist order and written as rows. Example: T1 covers A and T2
		// covers A and B, giving rows A-T1, A-T2, B-T2.
		for (DynamicObject all : orgdoc) {
			for (int i = 0; i < tlist.size(); i++) {
				Long tid = tlist.get(i);
				for (DynamicObject dd : dmap.get(tid)) {
					if (all.getLong("id") == dd.getLong("id")) {
						temlist.add(tmlist.get(i).get(tid));
						break;
					}
				}
			}
			for (String[] ss : temlist) {
				this.setEntryForOrg(all.getString("name"), ss);
			}
			// Cleared for each organization so templates of one organization do not carry over to
			// the next.
			temlist.clear();
		}
	}

	private void setEntryForTemplate(String[] t, DynamicObjectCollection doc, String entry, String[] temcol,
			String orgcol) {
		IDataModel model = this.getModel();
		for (DynamicObject dd : doc) {
			// Each organization gets one new row that repeats the template's number, name and
			// catalog.
			int index = model.createNewEntryRow(entry);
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

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		// Only the combo field changes grid visibility.
		case "temororgcombo":
			this.setEntityVisibleByCombo();
		default:
			break;
		}
	}

	private void setEntityVisibleByCombo() {
		String value = String.valueOf(this.getModel().getValue("temororgcombo"));
		// "1" shows the per-template grid; any other value, including an empty combo, which
		// String.valueOf renders as "null", shows the per-organization grid.
		if ("1".equals(value)) {
			this.getView().setVisible(false, new String[] { "entryentity2" });
			this.getView().setVisible(true, new String[] { "entryentity1" });
		} else {
			this.getView().setVisible(false, new String[] { "entryentity1" });
			this.getView().setVisible(true, new String[] { "entryentity2" });
		}
	}
}
