/*
 * Builds a permission-grant report for one model by turning the report filter items into a query
 * filter and a few flags. It then queries either class-grant or member-grant records and resolves
 * the display values: user-group numbers and names, or member numbers and names. It emits
 * nine-column rows. The filter loop must run first, since it sets modelId, memberType, isUser,
 * isClass and the entity name that the later steps read.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.Permission.EntitySelectEnum;
import kd.fi.bcm.common.enums.Permission.UserSelectEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class PermGrantAuthReportListPlugin extends AbstractReportListDataPlugin {
	private final static String ID = "id";
	private final static String MEMBER = "member";
	private final static String USERS = "users";
	private final static String MEMBER_NUM = "member_num";
	/**
	 * These fields are written by the filter loop in query and read later in the same call. The
	 * member case reads modelId and memberType as set by filter items handled before it.
	 */
	private long modelId = 0;
	private String memberType = null;
	private boolean isClass = true;
	private boolean isUser = true;
	private final static String MEMBER_TYPE = "membertype";
	private final static String USER_TYPE = "usertype";
	private final static String INCLUDE_SUB = "includesub";

	/**
	 * Maps a dimension number to the membertype value stored on grant records. Any dimension not
	 * listed falls back to bcm_userdefinedmembertree in query.
	 */
	private final static Map<String, String> formMap = (new ImmutableMap.Builder<String, String>())
			.put(DimEntityNumEnum.ENTITY.getNumber(), "bcm_entitymembertree")
			.put(DimEntityNumEnum.ACCOUNT.getNumber(), "bcm_accountmembertree")
			.put(DimEntityNumEnum.SCENARIO.getNumber(), "bcm_scenemembertree")
			.put(DimEntityNumEnum.YEAR.getNumber(), "bcm_fymembertree")
			.put(DimEntityNumEnum.PERIOD.getNumber(), "bcm_periodmembertree")
			.put(DimEntityNumEnum.PROCESS.getNumber(), "bcm_processmembertree")
			.put(DimEntityNumEnum.CURRENCY.getNumber(), "bcm_currencymembertree")
			.put(DimEntityNumEnum.AUDITTRIAL.getNumber(), "bcm_audittrialmembertree")
			.put(DimEntityNumEnum.CHANGETYPE.getNumber(), "bcm_changetypemembertree")
			.put(DimEntityNumEnum.DATASORT.getNumber(), "bcm_datasortmembertree")
			.put(DimEntityNumEnum.MULTIGAAP.getNumber(), "bcm_rulemembertree")
			.put(DimEntityNumEnum.MYCOMPANY.getNumber(), "bcm_mycompanymembertree")
			.put(DimEntityNumEnum.INTERCOMPANY.getNumber(), "bcm_icmembertree")
			.put(DimEntityNumEnum.EXTENDS.getNumber(), "bcm_structofextend").build();

	/**
	 * Output columns by index: each row array fills slots at these positions, for example 6 is
	 * includesub and 7 and 8 are the class number and name.
	 */
	private final static String[] ALL_FILEDS = new String[] { "list_username", "list_worknumber", "list_group",
			"list_group_num", "list_membernumber", "list_membername", "includesub", "class_num", "class_name" };
	/**
	 * Must match ALL_FILEDS in length and order, because the row meta pairs names and types by
	 * position; includesub at index 6 is the only boolean.
	 */
	private final static DataType[] ALL_FILEDS_TYPE = new DataType[] { DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BooleanType,
			DataType.StringType, DataType.StringType };

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) {
		QFBuilder qfb = new QFBuilder();
		String entity = "";

		for (FilterItemInfo filterItem : reportQueryParam.getFilter().getFilterItems()) {
			Object value = filterItem.getValue();
			// Filter items with a null value add no condition.
			if (Objects.isNull(value)) {
				continue;
			}
			switch (filterItem.getPropName()) {
			case "model":
				DynamicObject model = (DynamicObject) value;
				modelId = model.getLong(ID);
				qfb.and("model", "=", modelId);
				break;
			case "queryselect":
				// A queryselect value matching neither USER nor GROUP adds no usertype condition
				// and leaves isUser at its current value.
				if (Objects.equals(String.valueOf(value), UserSelectEnum.USER.getValue())) {
					qfb.and(USER_TYPE, "=", UserTypeEnum.USER.getName());
					isUser = true;
				} else if (Objects.equals(String.valueOf(value), UserSelectEnum.GROUP.getValue())) {
					qfb.and(USER_TYPE, "=", UserTypeEnum.USERGROUP.getName());
					isUser = false;
				}
				break;
			case "user":
			case "group":
				DynamicObjectCollection c = (DynamicObjectCollection) value;
				// The user picker and the group picker both filter on users.id.
				qfb.and("users.id", "in", c.stream().map(t -> t.getLong(ID)).collect(Collectors.toSet()));
				break;
			case "entity_query_select":
				// Chooses the grant entity queried below; isClass then selects which field list is
				// read.
				String type = value.toString();
				if (Objects.equals(type, EntitySelectEnum.CLASS.getValue())) {
					entity = "bcm_class_grant";
					isClass = true;
				} else if (Objects.equals(type, EntitySelectEnum.MEMBER.getValue())) {
					entity = "bcm_member_grant";
					isClass = false;
				}
				break;
			case "membertype":
				memberType = String.valueOf(value);
				qfb.and(MEMBER_TYPE, "=", formMap.getOrDefault(memberType, "bcm_userdefinedmembertree"));
				break;
			case "member":
				// Member numbers come from the member_num custom parameter as a JSON string list,
				// not from the filter value. Each number is resolved to a member id through
				// MemberReader, using the model's number and memberType.
				Object memNumsObj = reportQueryParam.getCustomParam().get(MEMBER_NUM);
				if (Objects.nonNull(memNumsObj)) {
					String memNumsStr = memNumsObj.toString();
					if (StringUtils.isNotBlank(memNumsStr)) {
						List<?> memNums = SerializationUtils.fromJsonStringToList(memNumsStr, String.class);
						qfb.and(MEMBER + "." + ID, "in",
								memNums.stream()
										.map(t -> MemberReader.findMemberByNumber(
												MemberReader.findModelNumberById(modelId), memberType, t.toString())
												.getId())
										.collect(Collectors.toSet()));
					}
				}
				break;
			case "perm_class":
				DynamicObjectCollection permClass = (DynamicObjectCollection) value;
				qfb.and("permclass.id", "in",
						permClass.stream().map(t -> t.getLong(ID)).collect(Collectors.toSet()));
				break;
			default:
				break;
			}
		}

		// Class grants read the permission class number and remark; member grants read the member
		// type, the member id and includesub.
		String field;
		if (isClass) {
			field = USER_TYPE + ",users,users.name,users.number,permclass.number,permclass.remark";
		} else {
			field = USER_TYPE + ",users,users.name,users.number,membertype,member,includesub";
		}
		DynamicObjectCollection query = QueryServiceHelper.query(entity, field, qfb.toArray());

		// user group id -> (number, name)
		Map<Long, Pair<String, String>> group = null;
		// For group grants the users field holds a user-group id. All group ids are looked up in
		// bos_usergroup in one query and mapped to a (number, name) pair.
		if (!isUser) {
			Set<Long> groups = query.stream().map(t -> t.getLong(USERS)).collect(Collectors.toSet());
			group = QueryServiceHelper
					.query("bos_usergroup", "id,number,name", new QFBuilder(ID, "in", groups).toArray()).stream()
					.collect(Collectors.toMap(t -> t.getLong(ID),
							t -> Pair.onePair(t.getString("number"), t.getString("name"))));
		}

		RowMeta rowMeta = RowMetaFactory.createRowMeta(ALL_FILEDS, ALL_FILEDS_TYPE);
		Collection<Object[]> coll = Lists.newArrayListWithExpectedSize(query.size());
		Input inputs = new CollectionInput(rowMeta, coll);
		// With no grant records, an empty dataset with the same row meta is returned.
		if (CollectionUtils.isEmpty(query)) {
			return Algo.create(this.getClass().getName()).createDataSet(inputs);
		}

		for (DynamicObject midObj : query) {
			// Slots that are not filled stay null; for example, a user row leaves group slots 2
			// and 3 empty.
			Object[] objects = new Object[9];

			if (Objects.equals(midObj.getString(USER_TYPE), UserTypeEnum.USER.getName())) {
				objects[0] = midObj.getString("users.name");
				objects[1] = midObj.getString("users.number");
			} else {
				// A group row whose id was not found in bos_usergroup is left out of the report.
				if (MapUtils.isEmpty(group)) {
					continue;
				}
				Pair<String, String> pair = group.get(midObj.getLong(USERS));
				if (pair == null) {
					continue;
				}
				// Pair holds (number, name), so p2 goes to list_group and p1 to list_group_num.
				objects[2] = pair.p2;
				objects[3] = pair.p1;
			}

			if (Objects.equals(entity, "bcm_class_grant")) {
				// The class_name column is filled from permclass.remark.
				objects[8] = midObj.getString("permclass.remark");
				objects[7] = midObj.getString("permclass.number");
			} else if (Objects.equals(entity, "bcm_member_grant")) {
				// Member number and name come from the member cache, keyed by model id, the stored
				// member type and the member id.
				IDNumberTreeNode memeber = MemberReader.findMemberById(modelId,
						midObj.getString(MEMBER_TYPE), midObj.getLong(MEMBER));
				objects[4] = memeber.getNumber();
				objects[5] = memeber.getName();
				objects[6] = midObj.getBoolean(INCLUDE_SUB);
			}
			coll.add(objects);
		}

		return Algo.create(this.getClass().getName()).createDataSet(inputs);
	}
}
