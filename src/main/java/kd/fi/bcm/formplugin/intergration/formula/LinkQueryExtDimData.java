/*
 * Drives a list view of the records linked to one cell of a consolidation model, which the caller
 * identifies through the form parameters "modelD", "dimNumber" and "dimStr". When the form's data
 * is created, afterCreateNewData hides the columns of dimensions that were not passed in, fills
 * the header fields with each member as "number|name", and then refreshes the list. The query
 * button repeats that refresh. Each refresh reads the cell's money measure from the OLAP cube into
 * "fmoney". setFilter limits the rows to the same dimStr and model, and packageData renders each
 * dimension cell of a row as "number|name".
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.computing.util.OlapQueryHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;

import org.apache.commons.lang3.StringUtils;

public class LinkQueryExtDimData extends AbstractBaseListPlugin {

	private static final String KEY_BTNQUERY = "btnquery";
	private static final String KEY_BTNCLOSE = "btnclose";
	/**
	 * Control key of the embedded bill list that doRefreshBillList clears, sorts and reloads.
	 */
	private static final String BILLLISTAP = "billlistap";

	@Override
	public void initialize() {
		super.initialize();
		// Both buttons get listeners, but itemClick acts only on the query button; the close
		// button reaches the default branch there and does nothing in this class.
		addClickListeners(KEY_BTNQUERY, KEY_BTNCLOSE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// modelID and dimNumber come from the caller's show parameters. dimNumber maps each
		// dimension number to the member number of the cell, for example Entity to a plain number
		// or to "P_C" for a parent/child pair.
		Long modelID = (Long) this.getFormCustomParam("modelD");
		Map<String, String> dimNumber = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam("dimNumber");
		List<String> dimList = getDimList(dimNumber);
		// 将启用字段映射的自定义维度替换为其映射字段
		replaceCustomDimension(dimList, modelID);
		// Every dimension column not in dimList is hidden below. removeAll compares exact strings,
		// so the passed keys must match the case of the numbers from getAllColumn.
		List<String> allcol = getAllColumn();
		allcol.removeAll(dimList);
		this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("modelD"));
		this.getView().setVisible(false, allcol.toArray(new String[allcol.size()]));
		// The *_name list columns are hidden no matter which dimensions were passed.
		this.getView().setVisible(false, getDocumentListBusColumn().toArray(new String[0]));
		// These two maps give, for a custom dimension, its mapped text field and the caption for
		// that field, which is the dimension's own name.
		Map<String, String> userDimNumberMap = userDimNumberMap(modelID);
		Map<String, String> userDimNameMap = userDimNameMap(modelID);
		for (Map.Entry<String, String> entry : dimNumber.entrySet()) {
			if (userDimNumberMap.containsKey(entry.getKey())) {
				TextEdit textEdit = getControl(userDimNumberMap.get(entry.getKey()));
				textEdit.setCaption(new LocaleString(userDimNameMap.get(userDimNumberMap.get(entry.getKey()))));
				// The member is looked up by model number, dimension number and member number, and
				// the mapped field receives "number|name".
				IDNumberTreeNode member = MemberReader.findMemberByNumber(
						MemberReader.findModelNumberById(modelID), entry.getKey(), dimNumber.get(entry.getKey()));
				this.getModel().setValue(userDimNumberMap.get(entry.getKey()),
						member.getNumber() + "|" + member.getName());
			} else {
				if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(entry.getKey())) {
					// An entity value holding "_" is a parent/child pair. For "P_C" the field gets
					// "P|parentName_C|childName", the same shape packageData uses for the org
					// column. The continue statement skips the single-member handling below.
					if (dimNumber.get(entry.getKey()).contains("_")) {
						String[] parent2child = dimNumber.get(entry.getKey()).split("_");
						IDNumberTreeNode parentMember = MemberReader.findMemberByNumber(
								MemberReader.findModelNumberById(modelID), entry.getKey(), parent2child[0]);
						IDNumberTreeNode childMember = MemberReader.findMemberByNumber(
								MemberReader.findModelNumberById(modelID), entry.getKey(), parent2child[1]);
						this.getModel().setValue(entry.getKey().toLowerCase(), parentMember.getNumber() + "|"
								+ parentMember.getName() + "_" + childMember.getNumber() + "|" + childMember.getName());
						continue;
					}

				}
				// Any other dimension is written to the field whose key is the lower-cased
				// dimension number.
				IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelID),
						entry.getKey(), dimNumber.get(entry.getKey()));
				this.getModel().setValue(entry.getKey().toLowerCase(), member.getNumber() + "|" + member.getName());
			}
		}
		// The refresh runs last, so fmoney and the list reflect the values just set.
		doRefreshBillList();

	}

	/**
	 * Pins every passed dimension to its single member and asks for the money measure. Returns the
	 * measure as text only when exactly one row comes back; zero rows, several rows, a null row or
	 * a null measure all give null.
	 */
	private String getOlapMoney(Long modelID, Map<String, String> dims) {
		SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
		dims.forEach((key, value) -> selectCommandInfo.addFilter(key, new String[] { value }));
		selectCommandInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		OlapConnection olapConnection = RuleExecuteServiceHelper
				.getOlapConnection(MemberReader.findModelNumberById(modelID));
		List<Map<String, Object>> resultList = OlapQueryHelper.queryData(selectCommandInfo, olapConnection);
		if (resultList.size() == 1) {
			Map<String, Object> result = resultList.get(0);
			if (result != null) {
				Object measure = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
				if (measure == null) {
					return null;
				}
				return measure.toString();
			}
		}
		return null;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only the query button key triggers work here; every other item key falls to the default
		// branch.
		switch (key) {
		case KEY_BTNQUERY:
			doRefreshBillList();
			break;
		default:
			break;
		}
	}

	private void doRefreshBillList() {
		Long modelID = (Long) this.getFormCustomParam("modelD");
		Map<String, String> dimNumber = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam("dimNumber");
		// The OLAP result is written into row 0 of fmoney, including a null from getOlapMoney.
		this.getModel().setValue("fmoney", getOlapMoney(modelID, dimNumber), 0);
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		// Selection is cleared before the reload, and rows are sorted by createdate.
		billList.clearSelection();
		billList.setOrderBy("createdate");
		billList.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Long modelID = (Long) this.getFormCustomParam("modelD");
		String dimStr = (String) this.getFormCustomParam("dimStr");
		List<QFilter> filters = Lists.newArrayList();
		// Rows must match both the dimStr passed by the caller and the model ID. These filters are
		// set as the event's custom filters after the superclass call.
		filters.add(new QFilter("dimStr", "=", dimStr).and("model", "=", modelID));
		e.setCustomQFilters(filters);
	}

	@Override
	public void packageData(PackageDataEvent e) {

		// Only column cells are formatted. For each dimension column, the member under
		// entryentity.<sign> is rendered as "number|name", and a missing member leaves the default
		// text. Branch order matters because the tests use contains, so a key is handled by the
		// first sign it contains.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if (key.contains(SysDimensionEnum.Scenario.getSign())) {
				DynamicObject member = (DynamicObject) e.getRowData()
						.get("entryentity." + SysDimensionEnum.Scenario.getSign());
				if (member != null) {
					e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
				}
			} else if (key.contains(SysDimensionEnum.Year.getSign())) {
				DynamicObject member = (DynamicObject) e.getRowData()
						.get("entryentity." + SysDimensionEnum.Year.getSign());
				if (member != null) {
					e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
				}
			} else if (key.contains(SysDimensionEnum.Period.getSign())) {
				DynamicObject member = (DynamicObject) e.getRowData()
						.get("entryentity." + SysDimensionEnum.Period.getSign());
				if (member != null) {
					e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
				}
			} else if (key.contains("org")) {
				// For the org column, when the row's process member number is in
				// LinkExtDataUtil.processByAdj, the cell shows org and entity as a pair, e.g.
				// "P|parentName_C|childName". If either member is missing, the default text stays.
				if (e.getRowData().get("entryentity." + SysDimensionEnum.Process.getSign()) != null
						&& LinkExtDataUtil.processByAdj.contains(((DynamicObject) e.getRowData()
								.get("entryentity." + SysDimensionEnum.Process.getSign())).getString("number"))) {
					DynamicObject parentMember = (DynamicObject) e.getRowData().get("entryentity.org");
					DynamicObject childMember = (DynamicObject) e.getRowData().get("entryentity.entity");
					if (parentMember != null && childMember != null) {
						e.setFormatValue(parentMember.getString("number") + "|" + parentMember.getString("name") + "_"
								+ childMember.getString("number") + "|" + childMember.getString("name"));
					}

				} else {
					// Outside those process members, only the org member is shown.
					DynamicObject member = (DynamicObject) e.getRowData().get("entryentity.org");
					if (member != null) {
						e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
					}
				}
			} else if (key.contains(SysDimensionEnum.Currency.getSign())) {
				DynamicObject member = (DynamicObject) e.getRowData()
						.get("entryentity." + SysDimensionEnum.Currency.getSign());
				if (member != null) {
					e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
				}
			} else if (key.contains(SysDimensionEnum.Process.getSign())) {
				DynamicObject member = (DynamicObject) e.getRowData()
						.get("entryentity." + SysDimensionEnum.Process.getSign());
				if (member != null) {
					e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
				}
			} else if (key.contains(SysDimensionEnum.AuditTrail.getSign())) {
				DynamicObject member = (DynamicObject) e.getRowData()
						.get("entryentity." + SysDimensionEnum.AuditTrail.getSign());
				if (member != null) {
					e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
				}
			} else if (key.equalsIgnoreCase("entity.number") || key.equalsIgnoreCase("entity.name")) {
				DynamicObject member = (DynamicObject) e.getRowData()
						.get("entryentity." + SysDimensionEnum.Entity.getSign());
				if (member != null) {
					e.setFormatValue(member.getString("number") + "|" + member.getString("name"));
				}
			}
		}

	}

	/**
	 * 获取维度编码列表
	 */
	public List<String> getDimList(Map<String, String> map) {
		// Returns the keys in the map's iteration order. The list is mutable, so
		// replaceCustomDimension can edit it in place.
		List<String> dimList = new ArrayList<>(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			dimList.add(entry.getKey());
		}
		return dimList;
	}

	/**
	 * For each model dimension with a non-blank fieldmapped, removes the dimension number from
	 * diList if present and appends the mapped field. The append happens even when the number was
	 * absent, so every mapped field of the model ends up in the list and stays visible.
	 */
	private void replaceCustomDimension(List<String> diList, Long modelID) {
		String selectFields = "number,fieldmapped";
		DynamicObjectCollection collections = QueryServiceHelper.query("bcm_dimension", selectFields,
				QFilter.of("model = ?", modelID).toArray());
		for (DynamicObject collection : collections) {
			if (StringUtils.isNotBlank(collection.getString("fieldmapped"))) {
				diList.remove(collection.getString("number"));
				diList.add(collection.getString("fieldmapped"));
			}
		}
	}

	/**
	 * 启用字段映射的维度编码与映射字段对应
	 */
	private Map<String, String> userDimNumberMap(Long modelID) {
		// Keys are dimension numbers and values are mapped fields. Dimensions with a blank
		// fieldmapped are left out, so containsKey tells whether a dimension uses a mapped field.
		Map<String, String> userDimName = new HashMap<>();
		String selectFields = "number,fieldmapped";
		DynamicObjectCollection collections = QueryServiceHelper.query("bcm_dimension", selectFields,
				QFilter.of("model = ?", modelID).toArray());
		for (DynamicObject collection : collections) {
			if (StringUtils.isNotBlank(collection.getString("fieldmapped"))) {
				userDimName.put(collection.getString("number"), collection.getString("fieldmapped"));
			}
		}
		return userDimName;
	}

	/**
	 * 映射字段与维度名称对应
	 */
	private Map<String, String> userDimNameMap(Long modelID) {
		// Keyed the other way, by mapped field, with the dimension name as value. If two
		// dimensions share a mapped field, the later row overwrites the earlier one.
		Map<String, String> userDimName = new HashMap<>();
		String selectFields = "name,fieldmapped";
		DynamicObjectCollection collections = QueryServiceHelper.query("bcm_dimension", selectFields,
				QFilter.of("model = ?", modelID).toArray());
		for (DynamicObject collection : collections) {
			if (StringUtils.isNotBlank(collection.getString("fieldmapped"))) {
				userDimName.put(collection.getString("fieldmapped"), collection.getString("name"));
			}
		}
		return userDimName;
	}

	/**
	 * 所有维度列
	 */
	private List<String> getAllColumn() {
		// Candidate columns that afterCreateNewData hides unless they are named in dimList: the
		// system dimension numbers plus the custom columns dim1 to dim6.
		List<String> allDimList = new ArrayList<>(32);
		allDimList.add(SysDimensionEnum.Account.getNumber());
		allDimList.add(SysDimensionEnum.Scenario.getNumber());
		allDimList.add(SysDimensionEnum.Year.getNumber());
		allDimList.add(SysDimensionEnum.Period.getNumber());

		allDimList.add(SysDimensionEnum.Process.getNumber());
		allDimList.add(SysDimensionEnum.Currency.getNumber());
		allDimList.add(SysDimensionEnum.AuditTrail.getNumber());
		allDimList.add(SysDimensionEnum.ChangeType.getNumber());
		allDimList.add(SysDimensionEnum.MyCompany.getNumber());
		allDimList.add(SysDimensionEnum.InternalCompany.getNumber());

		allDimList.add(SysDimensionEnum.MultiGAAP.getNumber());
		allDimList.add(SysDimensionEnum.DataSort.getNumber());

		allDimList.add("dim1");
		allDimList.add("dim2");
		allDimList.add("dim3");
		allDimList.add("dim4");
		allDimList.add("dim5");
		allDimList.add("dim6");

		return allDimList;
	}

	private List<String> getDocumentListBusColumn() {
		// Name columns of the list that afterCreateNewData hides every time the form opens.
		List<String> allBusList = new ArrayList<>();
		allBusList.add("scenario_name");
		allBusList.add("year_name");
		allBusList.add("period_name");
		allBusList.add("org_name");
		allBusList.add("currency_name");
		allBusList.add("process_name");
		allBusList.add("audittrail_name");
		allBusList.add("entity_name");
		return allBusList;
	}

}
