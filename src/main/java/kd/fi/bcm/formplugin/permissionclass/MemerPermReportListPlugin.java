/*
 * Builds a report of which users or user groups hold which permission on the members of one
 * dimension in one model. It merges two kinds of grant: direct member assignments, and permission
 * classes that cover sets of members. Grants may be held directly or inherited through a group.
 * The report's query first reads the filter into instance fields, then fills the candidate user
 * map, then loads class grants and member grants into per-subject maps. From those maps it builds
 * one merged row per user and member, or per group and member, and then filters the resulting
 * DataSet by source and state. The steps share these instance maps, so their order matters: later
 * steps read what earlier ones filled.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.PermSourceEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * Report data plugin whose instance fields carry one query's filter values and intermediate maps
 * from parameter parsing through row building.
 */
public class MemerPermReportListPlugin extends AbstractReportListDataPlugin {

    private final static String MODEL = "model";
    public final static String ORG = "org";
    private final static String USER = "user";
    private final static String GROUP = "group";
    private final static String MEMBERTYPE = "membertype";
    private final static String PERMSOURCE = "permsource";
    private final static String PERMSTATE = "permstate";
    private final static String MEMBER = "member";
    private final static String NUMBER = "number";
    private final static String NAME = "name";
    private final static String ENTITYID = "entityid";
    private final static String ID = "id";
    /**
     * Value of the queryselect filter that switches the report from per-user rows to per-group
     * rows; any other value keeps per-user mode.
     */
    private final static String QUERY_BY_GROUP = "2";
    private final static String QUERYELECT = "queryselect";
    private final static String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Joins user type and id into grouping keys in memberPermHandler, and joins multi-valued text
     * such as source descriptions, group numbers and user lists inside one cell.
     */
    private final static String SEPARATOR = ";";
    /**
     * Joins subject id and member id into the row key, for example user 1001 and member 55 give
     * "1001#55".
     */
    private final static String PLACEHOLDER = "#";
    private static final String USER_ID = "user.id";
    /**
     * Key in the custom parameters whose value is a JSON list of member numbers chosen in the
     * filter.
     */
    private static final String MEMBER_NUM = "member_num";
    /**
     * Column names of the result DataSet, in the same order as the values buildObjArray writes and
     * the types in ALL_FILEDS_TYPE; the last two columns hold the raw source and state values that
     * buildFilter tests.
     */
    private final static String[] ALL_FILEDS = {"list_model","list_username",
			"list_worknumber", "list_group", "list_groupname", "list_membertype",
            "list_membernumber", "list_membername", "list_permsource", "list_permstate",
            "list_permsourcegroup", "list_permsourceuser", "list_permsourcenumber", PERMSOURCE,PERMSTATE};
    /**
     * One type per column in ALL_FILEDS, same length (15) and order; positions 9, 13 and 14 are
     * integers to match the numeric values buildObjArray puts there.
     */
    private final static DataType[] ALL_FILEDS_TYPE = {DataType.StringType,DataType.StringType,
            DataType.StringType,DataType.StringType, DataType.StringType,DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType,DataType.IntegerType,
            DataType.StringType,DataType.StringType,DataType.StringType, DataType.IntegerType, DataType.IntegerType};
    /**
     * Maps a dimension number to the tree entity name used as membertype for member grants and as
     * entityname for permission classes; any dimension not listed falls back to
     * bcm_userdefinedmembertree through getOrDefault at each use.
     */
    private final static Map<String, String> formMap = new ImmutableMap.Builder<String, String>()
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
            .put(DimEntityNumEnum.EXTENDS.getNumber(), "bcm_structofextend")
            .build();
    /**
     * Translates the numeric source code from the filter into a PermSourceEnum; a code outside 1
     * to 4 yields null, so no source filter is applied.
     */
    private final static Map<Integer, PermSourceEnum> sourceMap = new ImmutableMap.Builder<Integer, PermSourceEnum>()
            .put(1, PermSourceEnum.USER_MEMBER)
            .put(2, PermSourceEnum.USER_PERMCLASS)
            .put(3, PermSourceEnum.GROUP_MEMBER)
            .put(4, PermSourceEnum.GROUP_PERMCLASS)
            .build();
    /**
     * Translates codes 1 to 3 into PermEnum; it serves both the state filter value and the
     * data_auth field of permission class assignments.
     */
    private final static Map<Integer,PermEnum> permClassToPermMap = new ImmutableMap.Builder<Integer, PermEnum>()
            .put(1, PermEnum.NOPERM)
            .put(2,PermEnum.READONLY)
            .put(3, PermEnum.READWRITE)
            .build();

    /**
     * Set from the model filter item; modelId scopes every query below and model supplies the id
     * written into each row.
     */
    private Long modelId = null;
    private DynamicObject model = null;
    /**
     * Dimension number from the filter; it picks the tree entity through formMap and the member
     * lookups in MemberReader.
     */
    private String memberType = null;
    private PermSourceEnum permSource = null;
    private Integer permState = null;
    /**
     * 查询模式：true 按照用户查询 false 按照用户组查询
     */
    private boolean queryByUser = true;
    /**
     * Member ids resolved from the member filter; when empty the report covers every member found
     * in the grants, otherwise it restricts both the permission class query and the rows to these
     * members.
     */
    private final Set<Long> memberIds = Sets.newHashSetWithExpectedSize(16);
    /**
     * 是否指定用户
     */
    private boolean selectUser = false;

    /**
     * key userGroupId, value number and name
     */
    private final Map<Long, Pair<String, String>> groupMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * key userId, value number and name
     */
    private final Map<Long, Pair<String, String>> userMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * key userId, value (key memberId, value permission) taken from permission classes; filled for
     * users present in userMap.
     */
    private final Map<Long, Map<Long, Integer>> userPermClass = Maps.newHashMapWithExpectedSize(16);

    /**
     * key groupId, value (key entityId , value permission)
     */
    private final Map<Long, Map<Long, Integer>> userGroupPermClass = Maps.newHashMapWithExpectedSize(16);
    /**
     * key userId, value (key entityId , value permission)
     */
    private final Map<Long, Map<Long, Integer>> userMemberPerm = Maps.newHashMapWithExpectedSize(16);
    /**
     * key groupId, value (key entityId , value permission)
     */
    private final Map<Long, Map<Long, Integer>> userGroupMemberPerm = Maps.newHashMapWithExpectedSize(16);
    /**
     * key memberId, value number and name
     */
    private final Map<Long, Pair<String, String>> memberMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * key entityId, value 权限分配number
     */
    private final Map<Long, String> permClassNumberMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Localised description shown as the source text for direct member grants.
     */
    private String getMemberDesc() {
        return ResManager.loadKDString("成员权限分配", "MemerPermReportListPlugin_2",
                FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Localised text shown in the source group column when a grant is held by the user directly
     * rather than through a group.
     */
    private String getDisFunDesc() {
        return ResManager.loadKDString("直接授权", "MemerPermReportListPlugin_1",
                FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Error text carrying the number of fetched assignment records and the configured limit, for
     * example 25000 against 20000.
     */
    private String getMaxSelectCountDesc(Integer curCount, Integer maxCount) {
        return String.format(ResManager.loadKDString("权限分配记录过多,请添加查询条件查询。(当前:%1$s,限制:%2$s)", "MemerPermReportListPlugin_3",
                FI_BCM_FORMPLUGIN, new Object[0]), curCount, maxCount);
    }

    /**
     * Order is required: filter values must be set before any query, userMap must be filled before
     * the handlers check it, and getAllPermClassIds inside permClassHandler fills
     * permClassNumberMap that row building reads.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //参数处理
        this.paramHandler(reportQueryParam.getFilter().getFilterItems(), reportQueryParam.getCustomParam());
        //初始化权限分配使用者 管理员用户不在报表显示
        this.initAllPermUser();
        //权限分配
        this.permClassHandler();
        //成员分配
        this.memberPermHandler();
        //构建值
        Collection<Object[]> value = buildDataSetValue();
        //构建DataSet
        DataSet result = this.initDataSet(value);
        //过滤
        String filter = buildFilter();
        // The source and state filters run on the built DataSet instead of the database, since
        // both values are only known after grants are merged per row.
        if (StringUtils.isNotEmpty(filter)) {
            return result.filter(filter);
        }
        return result;
    }

    /**
     * Chooses per-user or per-group rows from queryByUser, which paramHandler set.
     */
    private Collection<Object[]> buildDataSetValue() {
        Collection<Object[]> value = new ArrayList<>(16);
        if (queryByUser) {
            buildDataSetByUser(value);
        } else {
            buildDataSetByUserGroup(value);
        }
        return value;
    }

    /**
     * 参数处理
     *
     * @param filterItems 自定义过滤器元素集合
     */
    private void paramHandler(List<FilterItemInfo> filterItems, Map<String, Object> customParam) {
        // The member case reads modelId and memberType, so it relies on the model and member type
        // items appearing earlier in this list.
        for (FilterItemInfo filterItem : filterItems) {
            //获取过滤条件值。
            Object value = filterItem.getValue();
            //获取过滤条件字段名。
            switch (filterItem.getPropName()) {
                case MODEL:
                    model = (DynamicObject) value;
                    modelId = model.getLong(ID);
                    break;
                case MEMBERTYPE:
                    memberType = String.valueOf(value);
                    break;
                case PERMSOURCE:
                    // The value is parsed through its text, so a non-numeric value throws
                    // NumberFormatException; an unknown code resets permSource to null.
                    Integer val = Integer.valueOf(String.valueOf(value));
                    permSource = sourceMap.get(val);
                    break;
                case PERMSTATE:
                    Integer state = Integer.valueOf(String.valueOf(value));
                    PermEnum permEnum = permClassToPermMap.get(state);
                    // For example state 2 maps to READONLY and stores that enum's value; an
                    // unknown code leaves permState null and the state filter off.
                    permState = Objects.nonNull(permEnum) ? permEnum.getValue() : null;
                    break;
                case QUERYELECT:
                    if (Objects.equals(String.valueOf(value), QUERY_BY_GROUP)) {
                        queryByUser = false;
                    }
                    break;
                case USER:
                    if (Objects.isNull(value)) break;
                    selectUser = true;
                    // Collectors.toMap without a merge function throws IllegalStateException if
                    // the selection holds the same id twice.
                    DynamicObjectCollection users = (DynamicObjectCollection)value;
                    userMap.putAll(users.stream().collect(Collectors.toMap(k -> k.getLong(ID),
                            v -> new Pair<>(v.getString(NUMBER), v.getString(NAME)))));
                    break;
                case GROUP:
                    if (Objects.isNull(value)) break;
                    DynamicObjectCollection groups = (DynamicObjectCollection)value;
                    groupMap.putAll(groups.stream().collect(Collectors.toMap(k -> k.getLong(ID),
                            v -> new Pair<>(v.getString(NUMBER), v.getString(NAME)))));
                    break;
                case MEMBER:
                    // Member numbers come from the custom parameters, not from the filter item's
                    // own value.
                    Object memNumsObj = customParam.get(MEMBER_NUM);
                    if (Objects.isNull(memNumsObj)) break;
                    String memNumsStr = memNumsObj.toString();
                    if (StringUtils.isNotBlank(memNumsStr)) {
                        // Each number is resolved in the model's tree for the chosen dimension;
                        // numbers that are not found are dropped, and found ones pre-fill
                        // memberMap so getMember needs no second lookup.
                        List<?> memNums = SerializationUtils.fromJsonStringToList(memNumsStr, String.class);
                        memNums.forEach(t -> {
                            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                                    memberType, t.toString());
                            // NotFoundTreeNode is the reader's marker for a missing member, so it
                            // is rejected alongside null.
                            if (Objects.nonNull(node) && !Objects.equals(IDNumberTreeNode.NotFoundTreeNode, node)) {
                                memberIds.add(node.getId());
                                memberMap.put(node.getId(), new Pair<>(t.toString(), node.getName()));
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 权限分配处理
     */
    private void permClassHandler() {
        //permClassId - entityIds
        Map<Long, Set<Long>> allPermClassIds = getAllPermClassIds();
        // With no permission class covering the dimension, or the selected members, no class
        // grants are loaded and userPermClass and userGroupPermClass stay empty.
        if (CollectionUtils.isEmpty(allPermClassIds)) {
            return;
        }
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.and(new QFilter("authclass", "in", allPermClassIds.keySet()));
        // Adds the user and group restrictions shared with memberPermHandler, so both grant kinds
        // are fetched for the same subjects.
        this.addFilter(qfBuilder);
        //users usertype authclass data_auth
        String selectFields = "users,usertype,authclass,data_auth";
        DynamicObjectCollection permClassAuth = QueryServiceHelper.query("bcm_auth_info", selectFields,
                qfBuilder.toArray());
        if (CollectionUtils.isEmpty(permClassAuth)) {
            return;
        }
        // The record limit comes from the PDataPermReportLimit setting and is checked before any
        // record is processed.
        int count = setPDataPermReportLimit(ConfigServiceHelper.getStringParamNoModel("PDataPermReportLimit"));
        if (permClassAuth.size() > count) {
            throw new KDBizException(getMaxSelectCountDesc(permClassAuth.size(), count));
        }
        permClassAuth.forEach(auth -> {
            long users = auth.getLong("users");
            long permClassId = auth.getLong("authclass");
            int perm = auth.getInt("data_auth");
            String userType = auth.getString("usertype");
            // data_auth carries a code of 1 to 3 that is turned into the PermEnum value used for
            // all states in this report.
            perm = permClassToPermMap.get(perm).getValue();
            // User grants are kept only for users in userMap, which excludes admins; group grants
            // are kept for every group the query returned.
            if (Objects.equals(UserTypeEnum.USER.getName(), userType)) {
                if (userMap.containsKey(users)) {
                    permClassHandler(userPermClass, users, permClassId, perm, allPermClassIds);
                }
            } else {
                permClassHandler(userGroupPermClass, users, permClassId, perm, allPermClassIds);
            }
        });
    }

    /**
     * 处理成员权限分配
     */
    private void memberPermHandler() {
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        // Member grants are stored under the tree entity name of the dimension, taken from the
        // same formMap fallback as permission classes.
        qfBuilder.and(new QFilter("membertype", "=", formMap.getOrDefault(memberType, "bcm_userdefinedmembertree")));
        this.addFilter(qfBuilder);
        MemberPermSpreadLogic mpsl = new MemberPermSpreadLogic();
        DynamicObjectCollection allMemberPerms = mpsl.getAllMemberPerms(formMap.getOrDefault(memberType, "bcm_userdefinedmembertree"),
                qfBuilder.toArray());
        // Same record limit as for permission class assignments, applied to the raw member grant
        // rows.
        int count = setPDataPermReportLimit(ConfigServiceHelper.getStringParamNoModel("PDataPermReportLimit"));
        if (allMemberPerms.size() > count) {
            throw new KDBizException(getMaxSelectCountDesc(allMemberPerms.size(),count));
        }
        // Groups grant rows by subject, for example all rows with user type T and users 1001 share
        // the key "T;1001", so each subject's rows are merged once.
        Map<String, List<DynamicObject>> map = allMemberPerms.stream()
                .collect(Collectors.groupingBy(memberPerm -> new StringJoiner(SEPARATOR)
                        .add(memberPerm.getString("usertype"))
                        .add(memberPerm.getString("users"))
                        .toString()));
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            String[] split = entry.getKey().split(SEPARATOR);
            // String.split drops trailing empty strings, so a row with an empty users value gives
            // one element and is skipped.
            if (split.length < 2) {
                continue;
            }
            //key 成员id value 权限
            Map<Long, Integer> permMap = mpsl.buildMemberPerm(entry.getValue(), formMap.getOrDefault(memberType, "bcm_userdefinedmembertree"), modelId);
            Long userId = LongUtil.toLong(split[1]);
            // Group grants are kept for every group returned; user grants only for users in
            // userMap.
            if (Objects.equals(UserTypeEnum.USERGROUP.getName(), split[0])) {
                userGroupMemberPerm.put(userId, permMap);
            } else {
                if (userMap.containsKey(userId)) {
                    userMemberPerm.put(userId, permMap);
                }
            }
        }
    }

    /**
     * 添加过滤条件
     *
     * @param qfBuilder 过滤条件
     */
    private void addFilter(QFBuilder qfBuilder) {
        // Adds the subject restrictions to a grant query; it changes qfBuilder in place and is
        // shared by permClassHandler and memberPermHandler.
        String usertype;
        // In user mode with no users picked, no users condition is added and all grants of the
        // model are read.
        if (queryByUser) {
            if (selectUser && !CollectionUtils.isEmpty(userMap)) {
                Set<Long> userIds = userMap.keySet();
                //针对已知用户查询权限分配时 此处一并将组分配也查询出来
                Set<Long> selectIds = Sets.newHashSetWithExpectedSize(16);
                for (Long userId : userIds) {
                    selectIds.add(userId);
                    selectIds.addAll(UserDistributeServiceHelper.queryAllGroupByUserId(userId));
                }
                qfBuilder.and(new QFilter("users", "in", selectIds));
            }
        } else {
            // In group mode only rows whose user type is the UserTypeEnum entry at index 0 are
            // fetched.
            usertype = UserTypeEnum.getUserTypeEnumByIndex(0).getName();
            qfBuilder.and(new QFilter("usertype", "=", usertype));
        }
        // This condition is ANDed with the one above: with users and groups both picked in user
        // mode, a row's users value must be in both sets, so only grants of selected groups that
        // contain a selected user remain.
        if (!CollectionUtils.isEmpty(groupMap)) {
            qfBuilder.and(new QFilter("users", "in", groupMap.keySet()));
        }
    }

    /**
     * 按照用户查询
     *
     * @param value 结果集
     */
    private void buildDataSetByUser(Collection<Object[]> value) {
        //key userId ,value groupId
        Map<Long, Set<Long>> userGroupMap = getUserGroupMap(userMap.keySet());
        //key userId#memberId, value columnEntity
        Map<String, ReportColumn> res = Maps.newHashMap();
        for (Long userId : userMap.keySet()) {
            //key memberId, value perm
            Map<Long, Integer> userMember = userMemberPerm.getOrDefault(userId, Collections.emptyMap());
            //key memberId, value perm
            Map<Long, Integer> userClass = userPermClass.getOrDefault(userId, Collections.emptyMap());

            Set<Long> allMemberIds = Sets.newHashSet();
            // Without a member filter, the members are the union of the user's own grants and the
            // grants of the user's groups.
            if (CollectionUtils.isEmpty(memberIds)) {
                allMemberIds.addAll(userMember.keySet());
                allMemberIds.addAll(userClass.keySet());
                Set<Long> groupIds = userGroupMap.getOrDefault(userId, Collections.emptySet());
                groupIds.forEach(groupId -> {
                    allMemberIds.addAll(userGroupMemberPerm.getOrDefault(groupId, Collections.emptyMap()).keySet());
                    allMemberIds.addAll(userGroupPermClass.getOrDefault(groupId, Collections.emptyMap()).keySet());
                });
            } else {
                // With a member filter, every selected member is tried, but a row is made only
                // when some source yields a permission or the member belongs to a permission
                // class.
                allMemberIds.addAll(memberIds);
            }
            for (Long memberId : allMemberIds) {
                String key = new StringJoiner(PLACEHOLDER).add(userId.toString()).add(memberId.toString()).toString();
                ReportColumn reportColumn = res.get(key);
                //用户成员
                Integer perm = userMember.get(memberId);
                // Each buildReportColumnByUser call merges one source into the same row; a null
                // permission leaves the row as it was, so a row can gather several sources and
                // keep the highest state.
                reportColumn = buildReportColumnByUser(userId, memberId, perm, reportColumn
                        , getMemberDesc(), PermSourceEnum.USER_MEMBER.getValue(), null);
                //用户权限分配 单独记录是否存在分配
                boolean hasReportColumn = false;
                perm = userClass.get(memberId);
                if (userClass.get(memberId) != null) {
                    hasReportColumn = true;
                }
                reportColumn = buildReportColumnByUser(userId, memberId, perm, reportColumn
                        , permClassNumberMap.get(memberId), PermSourceEnum.USER_PERMCLASS.getValue(), null);

                // Passing the group id makes the row's source group column show that group's
                // number instead of the direct grant text.
                Set<Long> groupIds = userGroupMap.getOrDefault(userId, Collections.emptySet());
                for (Long groupId : groupIds) {
                    //用户组成员
                    Map<Long, Integer> groupMember = userGroupMemberPerm.getOrDefault(groupId, Collections.emptyMap());
                    perm = groupMember.get(memberId);
                    reportColumn = buildReportColumnByUser(userId, memberId, perm, reportColumn
                            , getMemberDesc(), PermSourceEnum.GROUP_MEMBER.getValue(), groupId);
                    //用户组权限分配 单独记录是否存在分配
                    Map<Long, Integer> groupClass = userGroupPermClass.getOrDefault(groupId, Collections.emptyMap());
                    perm = groupClass.get(memberId);
                    if (groupClass.get(memberId) != null) {
                        hasReportColumn = true;
                        //此处不能加continue 否则用户或用户组对应身份权限设置没有权限时 不显示记录
                    }
                    reportColumn = buildReportColumnByUser(userId, memberId, perm, reportColumn
                            , permClassNumberMap.get(memberId), PermSourceEnum.GROUP_PERMCLASS.getValue(), groupId);
                }

                //成员属于权限分配但没有分配记录时 按无权限显示
                if (!hasReportColumn) {
                    String permClassNumber = permClassNumberMap.get(memberId);
                    if (StringUtils.isNotEmpty(permClassNumber)) {
                        // buildReportColumnByUser can still return null here if the member was
                        // deleted or the user is not in userMap.
                        if (reportColumn == null) {
                            reportColumn = buildReportColumnByUser(userId, memberId, PermEnum.NOPERM.getValue()
                                    , reportColumn, permClassNumber, PermSourceEnum.USER_PERMCLASS.getValue(), null);
                        } else {
                            reportColumn.setPermSource(PermSourceEnum.USER_PERMCLASS.getValue(), permClassNumber);
                            reportColumn.setPermState(PermEnum.NOPERM.getValue());
                        }
                    }
                }
                // Rows stay absent when every source was empty or was dropped.
                if (reportColumn != null) {
                    res.put(key, reportColumn);
                }
            }
        }
        res.values().forEach(rc -> value.add(buildObjArray(rc)));
    }

    /**
     * 按照用户组查询
     *
     * @param value 结果集
     */
    private void buildDataSetByUserGroup(Collection<Object[]> value) {
        // Without any group grant the group report has no rows.
        if (CollectionUtils.isEmpty(userGroupPermClass) && CollectionUtils.isEmpty(userGroupMemberPerm)) {
            return;
        }
        Set<Long> groupIds = Sets.newHashSet();
        groupIds.addAll(userGroupMemberPerm.keySet());
        groupIds.addAll(userGroupPermClass.keySet());
        //key groupId, value user
        Map<Long, List<Pair<String, String>>> userGroupUser = buildUserGroupUserMap(groupIds);
        //key groupId#memberId, value columnEntity
        Map<String, ReportColumn> res = Maps.newHashMap();
        for (Long groupId : groupIds) {
            //key memberId, value perm
            Map<Long, Integer> member = userGroupMemberPerm.getOrDefault(groupId, Collections.emptyMap());
            //key memberId, value perm
            Map<Long, Integer> permClass = userGroupPermClass.getOrDefault(groupId, Collections.emptyMap());

            Set<Long> allMemberIds = Sets.newHashSet();
            // Without a member filter, the members are those this group holds a member grant or a
            // class grant for.
            if (CollectionUtils.isEmpty(memberIds)) {
                allMemberIds.addAll(member.keySet());
                allMemberIds.addAll(permClass.keySet());
            } else {
                allMemberIds.addAll(memberIds);
            }
            for (Long memberId : allMemberIds) {
                String key = new StringJoiner(PLACEHOLDER).add(groupId.toString()).add(memberId.toString()).toString();
                ReportColumn reportColumn = res.get(key);
                //用户组成员
                Integer memberPerm = member.get(memberId);
                reportColumn = buildReportColumnByGroup(userGroupUser, groupId, memberId, memberPerm, reportColumn
                        , getMemberDesc(), PermSourceEnum.GROUP_MEMBER.getValue());
                //用户组权限分配
                Integer classPerm = permClass.get(memberId);
                reportColumn = buildReportColumnByGroup(userGroupUser, groupId, memberId, classPerm, reportColumn
                        , permClassNumberMap.get(memberId), PermSourceEnum.GROUP_PERMCLASS.getValue());

                //成员属于权限分配但没有分配记录时 按无权限显示
                if (classPerm == null) {
                    String permClassNumber = permClassNumberMap.get(memberId);
                    if (StringUtils.isNotEmpty(permClassNumber)) {
                        if (reportColumn == null) {
                            reportColumn = buildReportColumnByGroup(userGroupUser, groupId, memberId, PermEnum.NOPERM.getValue()
                                    , reportColumn, permClassNumber, PermSourceEnum.GROUP_PERMCLASS.getValue());
                        } else {
                            reportColumn.setPermSource(PermSourceEnum.GROUP_PERMCLASS.getValue(), permClassNumber);
                            reportColumn.setPermState(PermEnum.NOPERM.getValue());
                        }
                    }
                }

                // Rows stay absent when no source produced one.
                if (reportColumn != null) {
                    res.put(key, reportColumn);
                }
            }
        }
        res.values().forEach(rc -> value.add(buildObjArray(rc)));
    }


    /**
     * 初始化DataSet
     *
     * @param coll value
     * @return 结果集
     */
    private DataSet initDataSet(Collection<Object[]> coll) {
        // Each row in coll must hold 15 values in ALL_FILEDS order, as buildObjArray produces.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(ALL_FILEDS, ALL_FILEDS_TYPE);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * 构建过滤
     *
     * @return 过滤表达式
     */
    private String buildFilter() {
        StringBuilder filterStr = new StringBuilder();
        boolean first = true;
        // The permsource column holds values merged by addPermSource, so the filter matches the
        // list PermSourceEnum.allPermSource returns for the chosen source; for example it gives
        // "permsource in (a,b)" where a and b are the listed values.
        if (this.permSource != null) {
            List<Integer> permSource = PermSourceEnum.allPermSource(this.permSource);
            filterStr.append("permsource in (")
                    .append(permSource.stream().map(Object::toString).collect(Collectors.joining(",")))
                    .append(")");
            first = false;
        }
        // With both filters set the result is "permsource in (...) and permstate = v"; with
        // neither it is empty and query returns the DataSet unfiltered.
        if (this.permState != null) {
            if (!first) {
                filterStr.append(" and ");
            }
            filterStr.append("permstate = ").append(this.permState);
        }
        return filterStr.toString();
    }

    private void initAllPermUser() {
        // Users picked in the filter are used as they are; the model's full user list is built
        // only when none were picked.
        if (!CollectionUtils.isEmpty(userMap)) {
            return;
        }
        // ORG holds the model id: users with a data permission on the DIM_BCM_MODEL dimension of
        // this model are read first.
        QFBuilder qb = new QFBuilder(ORG, "=", modelId);
        qb.add(new QFilter("dimtype", "=", "DIM_BCM_MODEL"));
        String selectField = "user.id,user.number,user.name";
        DynamicObjectCollection records = QueryServiceHelper.query("perm_userperm", selectField, qb.toArray());
        //获取模型下角色用户
        QFBuilder qfBuilder = new QFBuilder(ORG, "=", modelId);
        // Users holding a role in the model are added, so users with only roles also appear.
        DynamicObjectCollection roleUser = QueryServiceHelper.query("perm_userrole", selectField, qfBuilder.toArray());

        Set<Long> uIds = records.stream().map(t -> t.getLong(USER_ID)).collect(Collectors.toSet());
        uIds.addAll(roleUser.stream().map(t -> t.getLong(USER_ID)).collect(Collectors.toSet()));

        //排除管理员用户
        Set<Long> adminUIds = MemberPermHelper.checkUsersIsAdmin(uIds, modelId);
        userMap.putAll(records.stream().filter(t -> !adminUIds.contains(t.getLong(USER_ID)))
                .collect(Collectors.toMap(dy -> dy.getLong(USER_ID),
                        dy -> new Pair<>(dy.getString("user.number"), dy.getString("user.name")), (v1, v2) -> v1)));
        userMap.putAll(roleUser.stream().filter(t -> !adminUIds.contains(t.getLong(USER_ID)))
                .collect(Collectors.toMap(dy -> dy.getLong(USER_ID),
                        dy -> new Pair<>(dy.getString("user.number"), dy.getString("user.name")), (v1, v2) -> v1)));
    }

    /**
     * 构建userGroup user
     *
     * @param groupIds group Id
     * @return key groupId, value pair
     */
    private Map<Long, List<Pair<String, String>>> buildUserGroupUserMap(Set<Long> groupIds) {
        // Reads the staff of all given groups in one query.
        DynamicObjectCollection userAndGroupRelation = getUserAndGroupRelationFromDb(groupIds);
        //只有用户组没有对应用户时 关系数据查不到该用户组 需单独补充用户组信息
        Set<Long> results = userAndGroupRelation.stream().map(dy1 -> dy1.getLong("usergroup.id")).collect(Collectors.toSet());
        // A group with no staff has no relation row, so when the counts differ group labels are
        // read from the group table instead.
        if (groupIds.size() != results.size()) {
            buildUserGroup(groupIds);
        }
        Map<Long, List<Pair<String, String>>> map = Maps.newHashMap();
        for (DynamicObject dy : userAndGroupRelation) {
            long userId = dy.getLong(USER_ID);
            long groupId = dy.getLong("usergroup.id");
            String groupName = dy.getString("usergroup.name");
            String groupNumber = dy.getString("usergroup.number");
            // The label is recorded for every relation row, even when the user is skipped below.
            groupMap.put(groupId, new Pair<>(groupNumber, groupName));
            // Users outside userMap are left out of the group's user list.
            if (!userMap.containsKey(userId)) {
                continue;
            }
            Pair<String, String> userPair = new Pair<>(dy.getString("user.number"), dy.getString("user.name"));
            if (map.containsKey(groupId)) {
                map.get(groupId).add(userPair);
            } else {
                map.put(groupId, Lists.newArrayList(userPair));
            }
        }
        return map;
    }

    /**
     * 构建userGroup relation
     *
     * @param groupIds group Id
     */
    private void buildUserGroup(Set<Long> groupIds) {
        // Fills groupMap with the number and name of each group id found in the group table.
        DynamicObjectCollection userGroupFromDb = getUserGroupFromDb(groupIds);
        for (DynamicObject dy : userGroupFromDb) {
            groupMap.put(dy.getLong("id"), new Pair<>(dy.getString("number"), dy.getString("name")));
        }
    }

    /**
     * 按照用户组构建数据行对象
     *
     * @param userGroupUser userGroupMap
     * @param groupId       用户组ID
     * @param memberId      成员ID
     * @param perm          成员权限
     * @param reportColumn  数据行对象
     * @param permSourceStr 分配来源（描述）
     * @param permSource    分配来源
     * @return 数据行对象
     */
    private ReportColumn buildReportColumnByGroup(Map<Long, List<Pair<String, String>>> userGroupUser, Long groupId,
            Long memberId, Integer perm, ReportColumn reportColumn, String permSourceStr, Integer permSource) {
        //过滤权限值为空的情况
        if (perm == null) {
            return reportColumn;
        }
        // Returns the row unchanged when the permission is null, the member cannot be resolved, or
        // the group has no label; otherwise it creates the row if needed and sets its fields.
        Pair<String, String> memberPair = getMember(memberId);
        //成员被删除场景
        if (memberPair == null) {
            return reportColumn;
        }
        if (Objects.isNull(groupMap.get(groupId))) {
            return reportColumn;
        }
        if (reportColumn == null) {
            reportColumn = new ReportColumn();
        }
        // The user lists are joined with ";" into names and numbers; a group with no listed users
        // gets empty strings. These columns are overwritten on each call with the same values for
        // a group.
        List<Pair<String, String>> userList = userGroupUser.get(groupId);
        return reportColumn.setModelId(model.getLong(ID))
                .setGroupNumber(groupMap.get(groupId).p1)
                .setGroupName(groupMap.get(groupId).p2)
                .setMemberType(DimEntityNumEnum.getNameByNumber(memberType))
                .setMemberNumber(memberPair.p1)
                .setMemberName(memberPair.p2)
                .setPermSource(permSource, permSourceStr)
                .setPermState(perm)
                .setPermSourceUser(CollectionUtils.isEmpty(userList) ? "" : userList.stream()
                        .map(l -> l.p2).collect(Collectors.joining(SEPARATOR)))
                .setPermSourceNumber(CollectionUtils.isEmpty(userList) ? "" : userList.stream()
                        .map(l -> l.p1).collect(Collectors.joining(SEPARATOR)));
    }

    /**
     * 构建数据行 Obj
     *
     * @param rc 数据行对象
     * @return 数据行Obj
     */
    private Object[] buildObjArray(ReportColumn rc) {
        // Writes the 15 values in ALL_FILEDS order; permState is non-null here because rows are
        // created only with a non-null permission.
        Object[] objects = new Object[15];
        objects[0] = rc.getModelId();
        objects[1] = rc.getUserName();
        objects[2] = rc.getWorkNumber();
        objects[3] = rc.getGroupNumber();
        objects[4] = rc.getGroupName();
        objects[5] = rc.getMemberType();
        objects[6] = rc.getMemberNumber();
        objects[7] = rc.getMemberName();
        objects[8] = rc.getPermSourceStr();
        // This display column holds 4 minus the state, so a state of 1 becomes 3 and 3 becomes 1,
        // while position 14 keeps the raw state for buildFilter.
        objects[9] = 4 - rc.getPermState();
        objects[10] = rc.getPermSourceGroup();
        objects[11] = rc.getPermSourceUser();
        objects[12] = rc.getPermSourceNumber();
        objects[13] = rc.getPermSource();
        objects[14] = rc.getPermState();
        return objects;
    }

    /**
     * 用户用户分配（用户组数据）
     *
     * @param groupIds 用户组id
     * @return 用户用户分配
     */
    private DynamicObjectCollection getUserAndGroupRelationFromDb(Set<Long> groupIds) {
        String selectFields = "user.id,user.number,user.name,usergroup.id,usergroup.name,usergroup.number";
        // Relation rows of users and groups for the given group ids, with both sides' id, number
        // and name.
        return QueryServiceHelper.query("bos_usergroupstaff", selectFields, new QFilter[]{new QFilter("usergroup", "in", groupIds)});
    }

    /**
     * 用户用户组（用户组数据）
     *
     * @param groupIds 用户组id
     * @return 用户组
     */
    private DynamicObjectCollection getUserGroupFromDb(Set<Long> groupIds) {
        String selectFields = "id,number,name";
        // Basic data of the given groups, used when a group has no staff rows.
        return QueryServiceHelper.query("bos_usergroup", selectFields, new QFilter[]{new QFilter(ID, "in", groupIds)});
    }

    /**
     * 获取成员 number & name pair
     *
     * @param memberId 成员id
     * @return 成员 number and name
     */
    private Pair<String, String> getMember(Long memberId) {
        // Cached pairs come from the member filter or from earlier lookups.
        if (memberMap.containsKey(memberId)) {
            return memberMap.get(memberId);
        }
        //处理成员已被删除的情况
        IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId)
                , DimEntityNumEnum.getEntieyNumByNumber(memberType), memberId);
        // A member deleted from the dimension tree resolves to null, and the calling builders then
        // drop that source.
        if (node == null || IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
            return null;
        }
        Pair<String, String> pair = new Pair<>(node.getNumber(), node.getName());
        // Cached so repeated sources for the same member need one tree lookup.
        memberMap.put(memberId, pair);
        return pair;
    }

    /**
     * 按照用户构建数据行对象
     *
     * @param userId        用户ID
     * @param memberId      成员ID
     * @param perm          权限
     * @param reportColumn  数据行对象
     * @param permSourceStr 权限来源(描述)
     * @param permSource    权限来源
     * @param groupId       用户组ID
     * @return 数据行对象
     */
    private ReportColumn buildReportColumnByUser(Long userId, Long memberId, Integer perm, ReportColumn reportColumn
            , String permSourceStr, Integer permSource, Long groupId) {
        //过滤权限值为空的情况
        if (perm == null) {
            // Returns the row unchanged when the permission is null, the member cannot be
            // resolved, or the user is not in userMap; otherwise it creates the row if needed and
            // merges this source.
            return reportColumn;
        }
        Pair<String, String> memberPair = getMember(memberId);
        //成员被删除场景
        if (memberPair == null) {
            return reportColumn;
        }
        if (Objects.isNull(userMap.get(userId))) {
            return reportColumn;
        }
        if (reportColumn == null) {
            reportColumn = new ReportColumn();
        }
        // A group id comes from getUserGroupMap, which recorded that group's label in groupMap; a
        // null id marks a direct grant.
        String permSourceGroup = groupId == null ? getDisFunDesc() : groupMap.get(groupId).p1;
        // User, member and model columns are overwritten with the same values each call; source,
        // state and source group merge through their setters.
        return reportColumn.setModelId(model.getLong(ID))
                .setWorkNumber(userMap.get(userId).p1)
                .setUserName(userMap.get(userId).p2)
                .setMemberType(DimEntityNumEnum.getNameByNumber(memberType))
                .setMemberNumber(memberPair.p1)
                .setMemberName(memberPair.p2)
                .setPermSource(permSource, permSourceStr)
                .setPermState(perm)
                .setPermSourceGroup(permSourceGroup);
    }

    /**
     * 按照用户构建 UserGroup Map
     *
     * @param userIds 已知的用户ids
     * @return <userId, GroupId>
     */
    private Map<Long, Set<Long>> getUserGroupMap(Set<Long> userIds) {
        // Only groups holding a member grant or a class grant are looked up; with none, every user
        // gets no groups.
        Map<Long, Set<Long>> map = Maps.newHashMap();
        Set<Long> groupIds = Sets.newHashSet();
        groupIds.addAll(userGroupMemberPerm.keySet());
        groupIds.addAll(userGroupPermClass.keySet());
        if (groupIds.isEmpty()) {
            return map;
        }
        DynamicObjectCollection userAndGroupRelation = getUserAndGroupRelationFromDb(groupIds);
        Set<Long> results = userAndGroupRelation.stream().map(dy1 -> dy1.getLong("usergroup.id")).collect(Collectors.toSet());
        // Groups without staff rows get their labels from the group table.
        if (groupIds.size() != results.size()) {
            buildUserGroup(groupIds);
        }
        for (DynamicObject dy : userAndGroupRelation) {
            long userId = dy.getLong(USER_ID);
            // Relations of users outside the requested set are skipped, so their groups do not get
            // labels from these rows.
            if (!userIds.contains(userId)) {
                continue;
            }
            long groupId = dy.getLong("usergroup.id");
            String groupName = dy.getString("usergroup.name");
            String groupNumber = dy.getString("usergroup.number");
            groupMap.put(groupId, new Pair<>(groupNumber, groupName));
            if (map.containsKey(userId)) {
                map.get(userId).add(groupId);
            } else {
                map.put(userId, Sets.newHashSet(groupId));
            }
        }
        return map;
    }

    private void permClassHandler(Map<Long, Map<Long, Integer>> permClass, long users, long permClassId, int perm,
                                         Map<Long, Set<Long>> allPermClassIds) {
        // Gives the subject the class's permission on every member of the class; when a subject
        // holds two classes covering the same member, the class processed later overwrites the
        // earlier value.
        if (permClass.containsKey(users)) {
            permClass.computeIfPresent(users, (k, v) -> {
                for (Long id : allPermClassIds.get(permClassId)) {
                    v.put(id, perm);
                }
                return v;
            });
        } else {
            HashMap<Long, Integer> permMap = Maps.newHashMap();
            for (Long id : allPermClassIds.get(permClassId)) {
                permMap.put(id, perm);
            }
            permClass.put(users, permMap);
        }
    }

    /**
     * 根据成员类型和过滤条件获取 权限分配Id -> entityId's
     *
     * @return <权限分配Id , <entityId's>>
     */
    private Map<Long, Set<Long>> getAllPermClassIds() {
        // Selects permission class entries of this model and dimension, narrowed to the selected
        // members when there are any.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.and(new QFilter("entityname", "=", formMap.getOrDefault(memberType, "bcm_userdefinedmembertree")));
        if (!CollectionUtils.isEmpty(memberIds)) {
            qfBuilder.and(new QFilter(ENTITYID, "in", memberIds));
        }
        DynamicObjectCollection dys = PermClassEntityHelper.getPermClassListFromDb(qfBuilder.toArray(), "permclass.id,permclass.number,entityid");
        // Records a class number per member, keeping the first number read when a member appears
        // in several classes.
        this.permClassNumberMap.putAll(dys.stream().collect(Collectors
                .toMap(dy -> dy.getLong(ENTITYID), dy -> dy.getString("permclass.number"), (v1, v2) -> v1)));

        // Groups member ids by class id, for example class 7 covering members 55 and 56 gives 7
        // mapped to the set of 55 and 56.
        return dys.stream().collect(Collectors
                .groupingBy(k -> k.getLong("permclass.id")
                        , Collectors.mapping(v -> v.getLong(ENTITYID), Collectors.toSet())));
    }

    /**
     * 最大行数整理
     *
     * @param pDataPermReportLimit 配置内容
     * @return 整理后行数
     */
    private int setPDataPermReportLimit(String pDataPermReportLimit) {
        // A setting that is no number (or none: never saved) falls back to 20000; a value too
        // large for int throws.
        Pattern pattern = Pattern.compile("[0-9]+");
        // matches needs the whole text to be digits, so "500" gives 500 while " 500", "-1" or "5k"
        // give 20000.
        Matcher isNum = pattern.matcher(pDataPermReportLimit);
        if (!isNum.matches()) {
            pDataPermReportLimit = "20000";
        }
        return Integer.parseInt(pDataPermReportLimit);
    }

    /**
     * 数据行对象
     */
    public static class ReportColumn {
        /**
         * One report row; plain setters overwrite, while setPermSource, setPermState and
         * setPermSourceGroup merge values from several sources.
         */
        private Long modelId;
        private String userName;
        private String workNumber;
        private String groupNumber;
        private String groupName;
        private String memberType;
        private String memberNumber;
        private String memberName;
        private Integer permSource;
        private String permSourceStr;
        private Integer permState;
        private String permSourceGroup;
        private String permSourceUser;
        private String permSourceNumber;

        public Long getModelId() {
            return modelId;
        }

        public ReportColumn setModelId(Long modelId) {
            this.modelId = modelId;
            return this;
        }

        public String getUserName() {
            return userName;
        }

        public ReportColumn setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public String getWorkNumber() {
            return workNumber;
        }

        public ReportColumn setWorkNumber(String workNumber) {
            this.workNumber = workNumber;
            return this;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public ReportColumn setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
            return this;
        }

        public String getGroupName() {
            return groupName;
        }

        public ReportColumn setGroupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        public String getMemberType() {
            return memberType;
        }

        public ReportColumn setMemberType(String memberType) {
            this.memberType = memberType;
            return this;
        }

        public String getMemberNumber() {
            return memberNumber;
        }

        public ReportColumn setMemberNumber(String memberNumber) {
            this.memberNumber = memberNumber;
            return this;
        }

        public String getMemberName() {
            return memberName;
        }

        public ReportColumn setMemberName(String memberName) {
            this.memberName = memberName;
            return this;
        }

        public Integer getPermSource() {
            return permSource;
        }

        /**
         * The first source is stored as given; later ones are combined through addPermSource, and
         * their text is appended unless already present, so a member grant text then "PC01" gives
         * "<member text>;PC01" and a second "PC01" adds nothing.
         */
        public ReportColumn setPermSource(Integer permSource, String permSourceStr) {
            if (this.permSource == null) {
                this.permSourceStr = permSourceStr;
                this.permSource = permSource;
            } else {
                this.permSource = PermSourceEnum.addPermSource(this.permSource, PermSourceEnum.getByValue(permSource));
                String[] split = this.permSourceStr.split(SEPARATOR);
                if (!Lists.newArrayList(split).contains(permSourceStr)) {
                    this.permSourceStr = new StringJoiner(SEPARATOR).add(this.permSourceStr).add(permSourceStr).toString();
                }
            }
            return this;
        }

        public String getPermSourceStr() {
            return permSourceStr;
        }

        public Integer getPermState() {
            return permState;
        }

        public ReportColumn setPermState(Integer permState) {
            if (this.permState == null) {
                this.permState = permState;
            } else {
                // When one user and member get permission from several sources, the highest value
                // wins: NOPERM (3) over READONLY (2) over READWRITE (1).
                this.permState = Math.max(permState, this.permState);
            }
            return this;
        }

        public String getPermSourceGroup() {
            return permSourceGroup;
        }

        /**
         * Accumulates distinct source groups, for example the direct grant text and then group
         * number G1 give "<direct text>;G1".
         */
        public ReportColumn setPermSourceGroup(String permSourceGroup) {
            if (this.permSourceGroup == null) {
                this.permSourceGroup = permSourceGroup;
            } else {
                String[] split = this.permSourceGroup.split(SEPARATOR);
                if (!Lists.newArrayList(split).contains(permSourceGroup)) {
                    this.permSourceGroup = new StringJoiner(SEPARATOR).add(this.permSourceGroup).add(permSourceGroup).toString();
                }
            }
            return this;
        }

        public String getPermSourceUser() {
            return permSourceUser;
        }

        public ReportColumn setPermSourceUser(String permSourceUser) {
            this.permSourceUser = permSourceUser;
            return this;
        }

        public String getPermSourceNumber() {
            return permSourceNumber;
        }

        public ReportColumn setPermSourceNumber(String permSourceNumber) {
            this.permSourceNumber = permSourceNumber;
            return this;
        }

    }

}
