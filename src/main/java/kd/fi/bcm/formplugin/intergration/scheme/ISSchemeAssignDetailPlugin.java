/*
 * Shows which organizations the selected scheme assignments cover, in two grids. It loads the
 * bcm_isschemeassignentity rows for the "ids" parameter. For each scheme it builds an entity set
 * by adding included ranges and removing excluded ones, and writes one entryentity1 row per scheme
 * and organization. It then writes one entryentity2 row per organization and scheme, using the
 * per-scheme results kept in dmap. The temororgcombo value chooses which grid is visible.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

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

public class ISSchemeAssignDetailPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object[] ids = SerializationUtils
				.fromJsonString((String) getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
		String modelid = (String) getView().getFormShowParameter().getCustomParam("modelid");
		// 先查询所有的方案相关数据，然后分组实体和组织
		String selectFields = "scheme,scheme.name,scheme.number,scheme.versionnumber,scheme.templatecatalog.name,entity,range,propertyvalue.id,propertyvalue.number, applytype";
		// Rows come grouped by scheme. Sorting applytype descending places a "0" row after any
		// higher-valued row of the same scheme, so the exclusions trim what those inclusions
		// added.
		String orderBys = "scheme, applytype desc";
		DynamicObjectCollection doc = querCollectionByParams("bcm_isschemeassignentity", ids, selectFields,
				orderBys);
		// 每个方案id对应的方案显示信息
		List<Map<Long, String[]>> tmlist = new ArrayList<>(10);
		// tlist keeps scheme ids in first-seen order. tmlist holds, at the same index, a one-entry
		// map from that id to its number, name, version and catalog. The set skips repeats.
		List<Long> tlist = new ArrayList<>();
		Set<Long> set = new HashSet<>();
		for (DynamicObject d : doc) {
			Long tid = d.getLong("scheme");
			if (set.add(tid)) {
				tlist.add(tid);
				Map<Long, String[]> tmap = new HashMap<>();
				tmap.put(tid,
						new String[] { d.getString("scheme.number"), d.getString("scheme.name"),
								String.format("V%.1f", d.getBigDecimal("scheme.versionnumber").floatValue()),
								d.getString("scheme.templatecatalog.name") });
				tmlist.add(tmap);
			}
		}
		
		Set<Long> allOrgSet = new HashSet<>();  
		Map<Long, DynamicObjectCollection> dmap = new HashMap<>(tlist.size());
		
		// 按方案填充方案分录的四列及组织
		for (int i = 0; i < tlist.size(); i++) {
			Set<Long> orgSet = new HashSet<>(); // 放组织id
			Long id = tlist.get(i); // 要遍历的方案id
			for (DynamicObject dd : doc) {
				if (id == dd.getLong("scheme")) {
					String applytype =  dd.getString("applytype");
					if(dd.getLong("entity")==0) {// 按维度取
						Set<Long> range = QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree", dd.getLong("propertyvalue.id"),
								dd.getString("propertyvalue.number"), dd.getInt("range"),modelid,DetailTypeEnum.TEMPLATEDIS);
						range = QueryMemberDetailsHelper.change2BaseMember(range); 
						// applytype "0" removes the range from this scheme's set; any other value
						// adds it.
						if("0".equals(applytype))
							orgSet.removeAll(range); // 按维度的排除
						else
							orgSet.addAll(range);
					}else { // 按实体取
						Set<Long> range = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
								dd.getLong("entity"), dd.getInt("range"), modelid,DetailTypeEnum.TEMPLATEDIS);
						range = QueryMemberDetailsHelper.change2BaseMember(range); 
						if("0".equals(applytype))
							orgSet.removeAll(range); // 按实体的排除
						else
							orgSet.addAll(range);
					}
				}
			}
			selectFields = "id,number,name";
			orderBys = "longnumber"; // 按编码顺排
			// The scheme's organizations, sorted by longnumber, are kept in dmap for the second
			// grid and each becomes one entryentity1 row.
			DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", orgSet.toArray(),
					selectFields, orderBys); // 查到所有组织名称顺排
			dmap.put(id, orgdoc);
			setEntryForTemplate(tmlist.get(i).get(id), orgdoc, "entryentity1", new String[] { "schemenumber1",
					"scheme1", "versionnumber1", "schemecatalog1" }, "entity1");
			// allOrgSet gathers the organizations of every scheme for the per-organization grid.
			allOrgSet.addAll(orgSet);
		}
		
		setDetailsCollectionForOrg(allOrgSet.toArray(), tlist,tmlist,dmap);
		/* 设定实体是否显示 */
		setEntityVisibleByCombo();
	}
	
	/**
	 * Queries entitytype for the rows whose id is in ids, returning selectFields sorted by
	 * orderBys.
	 */
	private DynamicObjectCollection querCollectionByParams(String entitytype, Object[] ids, String selectFields,
			String orderBys) {
		QFilter filter = new QFilter("id", "in", ids);
		return QueryServiceHelper.query(entitytype, selectFields, new QFilter[] { filter }, orderBys);
	}

	// 按组织填充其所属方案
	private void setDetailsCollectionForOrg(Object[] ids, List<Long> tlist, List<Map<Long, String[]>> tmlist,
			Map<Long, DynamicObjectCollection> dmap) {
		// 查到所有的ORG
		String selectFields = "id,number,name";
		String orderBys = "longnumber"; // 按编码顺排
		DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", ids,
				selectFields, orderBys); // 查到所有组织名称顺排
		// 装载方案
		List<String[]> temlist = new ArrayList<>();
		
		// For each organization in longnumber order, every scheme whose dmap result contains it
		// adds one row. An organization in schemes S1 and S2 gets two rows, in tlist order.
		for (DynamicObject all : orgdoc) {
			for (int i = 0; i < tlist.size(); i++) {
				Long tid = tlist.get(i);
				for (DynamicObject dd : dmap.get(tid)) {
					if (all.getLong("id") == dd.getLong("id")) {
						temlist.add(tmlist.get(i).get(tid));
						break;// 找到就跳出
					}
				}
			}
			for (String[] ss : temlist) {
				setEntryForOrg(all.getString("name"), ss);
			}
			// The list is cleared for each organization so that schemes do not carry over to the
			// next one.
			temlist.clear();
		}
	}
	
	/**
	 * t holds number, name, version and catalog in the same order as temcol. Each organization in
	 * doc gets one new row that repeats the scheme's four values.
	 */
	private void setEntryForTemplate(String[] t, DynamicObjectCollection doc, String entry, String[] temcol,
			String orgcol) {
		IDataModel model = getModel();
		for (DynamicObject dd : doc) {
			int index = model.createNewEntryRow(entry);
			for (int i = 0; i < 4; i++) {
				model.setValue(temcol[i], t[i], index);
				model.setValue(orgcol, dd.get("name"), index);
			}
		}
	}

	private void setEntryForOrg(String oname, String[] temp) {
		IDataModel model = getModel();
		int index = model.createNewEntryRow("entryentity2");
		model.setValue("schemenumber2", temp[0], index);
		model.setValue("scheme2", temp[1], index);
		model.setValue("versionnumber2", temp[2], index);
		model.setValue("schemecatalog2", temp[3], index);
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
		}
	}

	/* 设定实体是否显示 */
	private void setEntityVisibleByCombo() {
		// "1" shows the per-scheme grid. Any other value, including an unset one read as "null",
		// shows the per-organization grid.
		String value = String.valueOf(getModel().getValue("temororgcombo"));
		if ("1".equals(value)) {
			getView().setVisible(false, new String[] { "entryentity2" });
			getView().setVisible(true, new String[] { "entryentity1" });
		} else {
			getView().setVisible(false, new String[] { "entryentity1" });
			getView().setVisible(true, new String[] { "entryentity2" });
		}
	}
}
