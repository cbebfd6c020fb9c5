/*
 * Builds the report dataset of functional permission grants for one model, either per user or per
 * role, using the platform's Algo DataSet operations. query reads the filter and custom parameters
 * and sends control to querySysPermByUser or querySysPermByRole. The per-user path unions direct
 * grants from perm_userperm with role grants from perm_userrole joined to perm_roleperm, groups
 * them per user and permission, and then drops any row whose key matches a perm_disfunperm entry.
 * The per-role path joins user roles to role permissions, drops the same disabled entries, and
 * groups by role and permission. Both paths call checkCount, which adds row counts into the shared
 * resCount and throws once the configured limit is passed.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang3.StringUtils;

public class SystemPermRptData extends AbstractReportListDataPlugin {
    /**
     * Used only by maxCountHandler, to log limit text that cannot become a number.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SystemPermRptData.class);
    /**
     * The class name serves as the algo key for every queryDataSet call in both query paths.
     */
    private final String algoKey = getClass().getName();

    //ui fields
    private static final String ID = "id";
    private static final String ISBYUSER = "isbyuser";
    private static final String MODEL = "model";
    private static final String USERS = "users";
    private static final String APPID = "appid";
    private static final String USERNUMBER = "usernumber";
    private static final String USERID = "userid";
    private static final String USERNAME = "username";
    private static final String ENTITYNAME = "entityname";
    private static final String PERMITEMID = "permitemid";
    private static final String PERMITEMNAME = "permitemname";
    private static final String SOURCEROLE = "sourcerole";
    private static final String TEMPID = "tempid";
    private static final String SOURCEUSERNAME = "sourceusername";
    private static final String ROLEREMARK = "roleremark";
    private static final String ROLENUMBER = "rolenumber";
    private static final String ROLENAME = "rolename";
    private static final String ROLEID = "roleid";
    private static final String DIMTYPE = "dimtype";
    private static final String BCM_MODEL = "bcm_model";
    private static final String BIZAPP = "bizapp";
    private static final String ORG = "org";
    private static final String USER_ID = "user.id";
    private static final String PERMITEM_ID = "permitem.id";
    private static final String PERM_DISFUNPERM = "perm_disfunperm";
    private static final String ISDISABLED = "isdisabled";
    private static final String SOURCEUSERNUMBER = "sourceusernumber";
    private static final String MODELNUMBER = "modelnumber";
    private static final String ROLE_ID = "role.id";
    private static final String ROLEPERM_BIZAPP = "roleperm.bizapp";
    private static final String ROLE_BIZDOMAIN = "role.bizdomain";
    private static final String PERM_USERROLE = "perm_userrole";
    private static final String PERM_ROLEPERM = "perm_roleperm";
    private static final String DIM_BCM_MODEL = "DIM_BCM_MODEL";
    private static final String SHOWNUMBER = "shownumber";
    private static final String PERMITEMSEL = "permitemsel";
    private static final String ROLES = "roles";
    private static final String PERM_USERPERM = "perm_userperm";
    private static final String ENTRYENTITY_BIZAPP = "entryentity.bizapp";
    /**
     * Joins the values that GroupConcat aggregates, with a semicolon and a line break between
     * them.
     */
    private static final String SEPARATOR = ";\n";
    private static final String BYUSER = "byuser";
    /**
     * Replaces permitemid with a display form. Entity number E1 and permission id P1 give "E1
     * (P1)", and later keys are built from this text.
     */
    private static final String PERMITEMIDEXPRESSION = "entitynumber+' '+'('+permitemid+')' as permitemid";
    /**
     * Builds the per-role join key from the raw values. User 5, entity E1 and permission P1 give
     * "5_E1_P1".
     */
    private static final String TEMPIDEXPRESSION = "cast(userid as String)+'_'+entitynumber+'_'+permitemid as tempid";
    /**
     * Tags each start time with its role number, such as "R01:" followed by the time, so times
     * stay tied to roles once they are concatenated. A null time gives an empty string.
     */
    private static final String START_TIME_EXPRESSION = "case when starttime is null then '' else rolenumber+':' +cast(starttime as String) end as rolestarttime";
    private static final String END_TIME_EXPRESSION = "case when endtime is null then '' else rolenumber+':' + cast(endtime as String) end as roleendtime";
    private static final String ROLE_START_TIME = "rolestarttime";
    private static final String ROLE_END_TIME = "roleendtime";
    private static final String START_TIME = "starttime";
    private static final String END_TIME = "endtime";

    /**
     * Starting limit taken from the config enum text. maxCountHandler replaces it before each
     * check when the stored parameter is all digits.
     */
    private int maxCount = Integer.parseInt(ConfigEnum.P_SYSTEM_PERM_REPORT_LIMIT.getTextConfig());
    /**
     * Running total of rows counted with isAdd true. Only checkCount changes it, so it grows over
     * all queries made on this instance.
     */
    private int resCount = 0;

    /**
     * 读取应用参数中的布尔开关
     */
    private boolean getSystemParam(String key){
        // 查询参数
        AppParam appParam = new AppParam();
        // These fixed app, view type, org and book values pick the cached parameter set. They do
        // not depend on the report's model.
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(100000L);
        appParam.setActBookId(0L);
        @SuppressWarnings("unchecked")
        Map<String, Object> paramMap = SystemParamServiceHelper
                .loadAppParameterFromCache(appParam);

        // Returns false when no map is loaded. Otherwise the value's text goes through
        // Boolean.parseBoolean, so only "true", in any letter case, enables the switch.
        return paramMap != null && Boolean.parseBoolean(paramMap.get(key).toString());
    }


    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        // The filter carries the model plus the optional user, role and permission selections.
        FilterInfo filterInfo = queryParam.getFilter();
        long modelId = filterInfo.getDynamicObject(MODEL).getLong(ID);
        // With no model chosen, the report gets a dataset with no columns and no rows.
        if (modelId == 0) {
            return returnEmptyDataSet();
        }
        //过滤 用户
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
        // A null list means no restriction on that dimension. It is set only when the selection
        // has at least one entry.
        List<Long> userIds = null;
        if ((users != null) && (users.size() > 0)) {
            userIds = getIdList(users);
        }

        //过滤 角色
        DynamicObjectCollection roles = filterInfo.getDynamicObjectCollection(ROLES);
        List<String> roleIds = null;
        if ((roles != null) && (roles.size() > 0)) {
            roleIds = getIdStirngList(roles);
        }

        //过滤 功能权限
        DynamicObjectCollection permitemsels = filterInfo.getDynamicObjectCollection(PERMITEMSEL);
        List<String> permIds = null;
        if ((permitemsels != null) && (permitemsels.size() > 0)) {
            permIds = getIdStirngList(permitemsels);
        }
        // The model's show number is later added to every output row as a constant column. It
        // stays empty if no model row is found.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(BCM_MODEL, SHOWNUMBER, new QFilter[]{new QFilter(ID, "=", modelId)});
        String modelShowNumber = "";
        if (dynamicObject != null) {
            modelShowNumber = dynamicObject.getString(SHOWNUMBER);
        }
        //仅按用户查询
        String isbyuser = (String) queryParam.getCustomParam().get(ISBYUSER);
        if (filterInfo.getDynamicObject(MODEL) == null) {
            return null;
        }
        // The app id restricts every permission query below to one business app.
        String appid = (String) queryParam.getCustomParam().get(APPID);
        if (StringUtils.equals(BYUSER, isbyuser)) {
            return querySysPermByUser(modelId, userIds, permIds, appid, modelShowNumber);
        } else {
            return querySysPermByRole(modelId, roleIds, permIds, appid, modelShowNumber);
        }
    }


    private DataSet querySysPermByUser(Long modelId, List<Long> userIds, List<String> permIds,
            String appId, String modelShowNumber) {
        DataSet result = null;


        //用户直接被授予的 数据集权限
        QFilter directPermFilter = new QFilter(DIMTYPE, QCP.equals, DIM_BCM_MODEL);
        directPermFilter.and(ENTRYENTITY_BIZAPP, QCP.equals, appId);
        directPermFilter.and("org.id", "=", modelId);

        if (userIds != null && userIds.size() > 0) {
            directPermFilter.and(USER_ID, QCP.in, userIds);
        }

        if (permIds != null && permIds.size() > 0) {
            directPermFilter.and("entryentity.permitem.id", QCP.in, permIds);
        }

        //查询直接授权
        String userPermSelectFields="id,org.id as sysid,user.id as userid,user.name as username,user.number as usernumber,entryentity.entitytype.name as entityname,entryentity.permitem.name as permitemname,entryentity.entitytype.number as entitynumber,entryentity.permitem.id as permitemid";
        // distinct removes repeated entry rows, and the select turns permitemid into its "E1 (P1)"
        // display form.
        DataSet userPermDataSet = QueryServiceHelper
                .queryDataSet(algoKey, PERM_USERPERM, userPermSelectFields,
                        new QFilter[]{directPermFilter}, "")
                .distinct()
                .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME,
                        PERMITEMNAME, PERMITEMIDEXPRESSION});

        try (userPermDataSet) {
            // The direct rows count toward resCount.
            checkCount(userPermDataSet, true);
            // The loaded text is wrapped in single quotes, so addField puts it into every row as a
            // string constant that labels direct grants.
            result = userPermDataSet.addField(ResManager.loadKDString("'直接授权'", "SystemPermRptData_0", "fi-bcm-formplugin", new Object[0]),
                    SOURCEROLE);
            // Fixes the column order so it lines up with the role rows in the union below.
            result = result.select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME,
                    PERMITEMNAME, SOURCEROLE, PERMITEMID});
        }

        //查询用户和角色授权
        QFilter userRoleFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        userRoleFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId);
        userRoleFilter.and("role.enable", QCP.equals, "1");
        userRoleFilter.and(ORG, "=", modelId);
        if (userIds != null) {
            userRoleFilter.and(USER_ID, QCP.in, userIds);
        }
        DataSet userRoleDetail = null;
        String userRoleSelectFields = "id,role.id as roleid,role.name as rolename,role.number as rolenumber,user.id as userid,user.name as username,user.number as usernumber,starttime,endtime";
        DataSet userRole = QueryServiceHelper
                .queryDataSet(algoKey, PERM_USERROLE, userRoleSelectFields,
                        new QFilter[]{userRoleFilter}, null).select(
                        new String[]{ID, ROLEID, ROLENUMBER, USERID, USERNAME, USERNUMBER, START_TIME, END_TIME});
        try (userRole) {
            Set<String> rolesIdSet = new HashSet<>();
            // Iterates a copy so that userRole can still be used in the join below.
            for (Row row : userRole.copy()) {
                rolesIdSet.add(row.getString(ROLEID));
            }
            if (rolesIdSet.size() > 0) {
                // The number of distinct roles is checked against the limit but is not added to
                // resCount.
                checkCount(rolesIdSet.size(),false);
                QFilter roleDetailFilter = new QFilter(ROLEID, QCP.in, rolesIdSet);
                roleDetailFilter.and(ROLEPERM_BIZAPP, QCP.equals, appId);
                if (permIds != null) {
                    roleDetailFilter.and("roleperm.permitem.id", QCP.in, permIds);
                }
                String rolePermSelectFields = "id,roleperm.entity.name as entityname,roleperm.permitem.name as permitemname,roleperm.permitem.id as permitemid,roleperm.entity.number as entitynumber,roleid";
                DataSet rolePermDetail = QueryServiceHelper
                        .queryDataSet(algoKey, PERM_ROLEPERM, rolePermSelectFields,
                                new QFilter[]{roleDetailFilter}, null);
                try (rolePermDetail) {
                    // An inner join on roleid gives one row per user, role and permission. The
                    // role number becomes sourcerole, and the times are tagged with it.
                    userRoleDetail = userRole.select(
                                    new String[]{USERID, USERNAME, USERNUMBER, ROLENUMBER, ROLEID, START_TIME, END_TIME})
                            .join(rolePermDetail, JoinType.INNER).on(ROLEID, ROLEID)
                            .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME,
                                    PERMITEMNAME, ROLENUMBER + " as " + SOURCEROLE,
                                    PERMITEMIDEXPRESSION, START_TIME_EXPRESSION, END_TIME_EXPRESSION}).finish()
                            .distinct()
                            .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME,
                                    PERMITEMNAME, SOURCEROLE, PERMITEMID, ROLE_START_TIME, ROLE_END_TIME});
                }
            }
        }

        // userRoleDetail stays null when the user has no matching roles. result then holds only
        // direct grants, with no time columns.
        if (userRoleDetail != null) {
            // Counts on a copy so userRoleDetail is still available for the union.
            int mCount = userRoleDetail.copy().count(USERID, false);
            if (mCount > 0) {
                checkCount(mCount, true);
                // Direct rows get empty time columns so both sides of the union have the same nine
                // columns in the same order.
                result = result.addField("\"\"", ROLE_START_TIME);
                result = result.addField("\"\"", ROLE_END_TIME);
                // Grouping by user and permission leaves one row per grant. Its sources, start
                // times and end times are each aggregated by GroupConcat with SEPARATOR.
                result = result.union(userRoleDetail)
                        .groupBy(new String[]{USERID, USERNAME, USERNUMBER,
                                ENTITYNAME, PERMITEMNAME, PERMITEMID}).agg(
                                new GroupConcat(SEPARATOR),
                                SOURCEROLE, SOURCEROLE)
                        .agg(new GroupConcat(SEPARATOR), ROLE_START_TIME, ROLE_START_TIME)
                        .agg(new GroupConcat(SEPARATOR), ROLE_END_TIME, ROLE_END_TIME).finish()
                        .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME,
                                SOURCEROLE, PERMITEMID, ROLE_START_TIME, ROLE_END_TIME});
            }
        }
        //查询不授权
        QFilter disfunFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        disfunFilter.and(BIZAPP, QCP.equals, appId);
        disfunFilter.and(ORG, "=", modelId);
        if (userIds != null) {
            disfunFilter.and(USER_ID, QCP.in, userIds);
        }
        if (permIds != null) {
            disfunFilter.and(PERMITEM_ID, QCP.in, permIds);
        }
        String disfunPermSelectFields = "id,user.id as userid,user.name as username,user.number as usernumber,entitytype.name as entityname,permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";
        DataSet disfunPerm = QueryServiceHelper
                .queryDataSet(algoKey, PERM_DISFUNPERM, disfunPermSelectFields,
                        new QFilter[]{disfunFilter}, "")
                .distinct()
                .select(new String[]{ID, USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME,
                        PERMITEMIDEXPRESSION, "cast(userid as String)+'_'+entitynumber+' '+'('+permitemid+')' as tempid"}).addField("1", ISDISABLED);
        try (disfunPerm) {
            int mCount = disfunPerm.copy().count(ID, false);
            if (mCount > 0) {
                checkCount(mCount, true);
                // Adds the time columns only when the union step did not already add them, so the
                // select below always finds them.
                if (!Lists.newArrayList(result.getRowMeta().getFieldNames()).contains(ROLE_START_TIME)) {
                    result = result.addField("\"\"", ROLE_START_TIME);
                    result = result.addField("\"\"", ROLE_END_TIME);
                }
                // Here permitemid already reads "E1 (P1)", so the key becomes "5_E1 (P1)" and
                // matches the disabled key.
                result = result.select(
                        new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE
                                , PERMITEMID, "cast(userid as String)+'_'+permitemid as tempid", ROLE_START_TIME, ROLE_END_TIME});
                // The left join keeps every grant row. Rows whose key matches a disabled entry
                // carry isdisabled 1 and fail the filter.
                result = result.leftJoin(disfunPerm).on(TEMPID, TEMPID).select(
                                new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME,
                                        SOURCEROLE, PERMITEMID, TEMPID, ISDISABLED,ROLE_START_TIME, ROLE_END_TIME})
                        .finish().filter(ISDISABLED + "<>1");
            }
        }

        // The show number is wrapped in double quotes so addField treats it as a string constant.
        result = result.addField("\"" + modelShowNumber + "\"", MODELNUMBER);
        // When the time-validation switch is off, the time columns are removed. Each removal first
        // checks that the column exists, because neither role rows nor disabled rows may have
        // added them.
        if (!getSystemParam("enablepermvalidatetime")){
            List<String> fields = Lists.newArrayList(result.getRowMeta().getFieldNames());
            if (fields.contains(ROLE_START_TIME)){
                result = result.removeFields(new String[]{ROLE_START_TIME});
            }
            if (fields.contains(ROLE_END_TIME)){
                result = result.removeFields(new String[]{ROLE_END_TIME});
            }
        }
        return result;
    }

    private DataSet querySysPermByRole(Long modelId, List<String> roleIds, List<String> permIds,
            String appId, String modelShowNumber) {
        //查询用户和角色授权
        QFilter userRoleFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        userRoleFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId).and("role.enable", QCP.equals, "1");
        userRoleFilter.and(ORG, "=", modelId);
        if (roleIds != null) {
            userRoleFilter.and(ROLE_ID, QCP.in, roleIds);
        }
        // Role permissions are limited to the app and to the optional role and permission
        // selections.
        QFilter roleDetailFilter = new QFilter(ROLEPERM_BIZAPP, QCP.equals, appId);
        if (roleIds != null) {
            roleDetailFilter.and(ROLEID, QCP.in, roleIds);
        }
        if (permIds != null) {
            roleDetailFilter.and("roleperm.permitem.id", QCP.in, permIds);
        }
        DataSet result = null;
        // Collects the users holding the selected roles, which later narrow the disabled-grant
        // query.
        Set<Long> userIds = new HashSet<>();
        String userRoleSelectFields = "id,role.id as roleid,role.name as rolename,role.number as rolenumber,role.remark as roleremark,user.id as userid,user.name as username,user.number as usernumber";
        // The user name and number are renamed to the source columns, because the final grouping
        // concatenates them for each role permission.
        DataSet userRole = QueryServiceHelper.queryDataSet(algoKey, PERM_USERROLE, userRoleSelectFields,
                        new QFilter[]{userRoleFilter}, "")
                .select(new String[]{USERID, "username as " + SOURCEUSERNAME, "usernumber as " + SOURCEUSERNUMBER, ROLENAME, ROLENUMBER, ROLEID, ROLEREMARK});
        try (userRole) {
            DataSet rolePermDetail = QueryServiceHelper
                    .queryDataSet(algoKey, PERM_ROLEPERM,
                            "id,roleperm.entity.name as entityname,roleperm.permitem.name as permitemname,roleperm.permitem.id as permitemid,roleperm.entity.number as entitynumber,roleid",
                            new QFilter[]{roleDetailFilter}, "");
            try (rolePermDetail) {
                for (Row row : userRole.copy()) {
                    userIds.add(row.getLong(USERID));
                }
                // The number of distinct users is checked but not added to resCount.
                checkCount(userIds.size(),false);
                // The key uses the raw permitemid, for example "5_E1_P1", while the permitemid
                // column itself becomes "E1 (P1)".
                DataSet userRoleDetail = userRole.join(rolePermDetail, JoinType.INNER).on(ROLEID, ROLEID).select(
                        new String[]{USERID, SOURCEUSERNAME, SOURCEUSERNUMBER, ROLEID, ROLENAME,
                                ROLENUMBER, ROLEREMARK, ENTITYNAME, PERMITEMNAME,
                                PERMITEMIDEXPRESSION, "cast(userid as String)+'_'+entitynumber+'_'+permitemid as tempid"
                        }).finish();
                userRoleDetail = userRoleDetail.distinct();
                // The joined, de-duplicated rows count toward resCount.
                checkCount(userRoleDetail, true);
                result = userRoleDetail;
            }
        }

        QFilter disfunFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        disfunFilter.and(BIZAPP, QCP.equals, appId);
        // query already returns early for model 0, so here the org condition is added whenever a
        // model id is passed.
        if (!modelId.equals(0L)) {
            disfunFilter.and(ORG, "=", modelId);
        }
        // An empty user set leaves the disabled-grant query without a user condition.
        if (userIds.size() > 0) {
            disfunFilter.and(USER_ID, QCP.in, userIds);
        }
        if (permIds != null) {
            disfunFilter.and(PERMITEM_ID, QCP.in, permIds);
        }
        String disFunPermSelectFields = "id,user.id as userid,user.name as username,user.number as usernumber,entitytype.name as entityname,permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";
        DataSet disfunPerm = QueryServiceHelper
                .queryDataSet(algoKey, PERM_DISFUNPERM, disFunPermSelectFields,
                        new QFilter[]{disfunFilter}, "")
                .distinct()
                .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION, TEMPIDEXPRESSION}).addField("1", ISDISABLED);
        try (disfunPerm) {
            // Counts users on a copy so disfunPerm stays available for the join.
            int mCount = disfunPerm.copy().count(USERID, true);
            if (mCount > 0) {
                checkCount(mCount, true);
                // Keeps only the columns needed before the left join on tempid.
                result = result.select(
                        new String[]{USERID, SOURCEUSERNAME, SOURCEUSERNUMBER, ROLENAME, ROLEID,
                                ROLENUMBER, ROLEREMARK, ENTITYNAME, PERMITEMNAME, PERMITEMID,
                                TEMPID});
                // Rows whose tempid matches a disabled entry carry isdisabled 1 and fail the
                // filter.
                result = result.leftJoin(disfunPerm).on(TEMPID, TEMPID).select(
                                new String[]{USERID, SOURCEUSERNAME, SOURCEUSERNUMBER, ROLEID, ROLENAME,
                                        ROLENUMBER, ROLEREMARK, ENTITYNAME, PERMITEMNAME, PERMITEMID, TEMPID,
                                        "roleid+'_'+permitemid as newtempid", ISDISABLED})
                        .finish().filter(ISDISABLED + "<>1");
            }
        }
        // Groups by role and permission. The names and numbers of the users who hold each role
        // permission are aggregated with SEPARATOR, and then the model show number is appended.
        result = result.distinct().groupBy(
                        new String[]{ROLENAME, ROLENUMBER, ROLEREMARK, ENTITYNAME, PERMITEMNAME,
                                PERMITEMID})
                .agg(new GroupConcat(SEPARATOR), "sourceusername", SOURCEUSERNAME)
                .agg(new GroupConcat(SEPARATOR), SOURCEUSERNUMBER, SOURCEUSERNUMBER).finish()
                .addField("\"" + modelShowNumber + "\"", MODELNUMBER);
        return result;
    }


    /**
     * 返回一个空数据集
     */
    private DataSet returnEmptyDataSet() {
        // Zero columns and zero rows make a dataset that the report shows as empty.
        Collection<Object[]> coll = new ArrayList();
        String[] columns = new String[0];
        DataType[] dataTypes = new DataType[0];

        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * 将动态集合的类型转换为List类型,用于获取用户id的并集
     */
    private List<Long> getIdList(DynamicObjectCollection objList) {
        // Keeps the selection order and any duplicates. The ids end up in an IN condition on
        // user.id.
        List<Long> idList = new ArrayList(objList.size());
        for (DynamicObject object : objList) {
            idList.add(object.getLong(ID));
        }
        return idList;
    }

    /**
     * 将功能对象集合的类型转换为List类型,用于获取id的并集条件
     */
    private List<String> getIdStirngList(DynamicObjectCollection objList) {
        // The ids are read as strings for the role and permission item IN conditions.
        List<String> idList = new ArrayList(objList.size());
        for (DynamicObject object : objList) {
            idList.add(object.getString(ID));
        }
        return idList;
    }

    /**
     * 校验数据集行数是否超限
     */
    private void checkCount(DataSet ds, boolean isAdd) {
        RowMeta rowMeta = ds.getRowMeta();
        // A dataset with no columns is skipped. Otherwise its first column is counted on a copy,
        // so the caller can keep using ds.
        if(rowMeta.getFields().length>0) {
            //获取数据集第一列
            int count = ds.copy().count(ds.getRowMeta().getField(0).getName(), false);
            checkCount(count, isAdd);
        }
    }

    /**
     * 校验行数是否超限
     */
    private void checkCount(int count, boolean isAdd) {
        // The limit is reloaded on every call. With a limit of 1000, resCount 700 and count 400,
        // the single check passes but resCount becomes 1100 and throws.
        maxCountHandler();
        if (count > maxCount) {
            throwCountOutErr(count, maxCount);
        }
        if (isAdd) {
            resCount += count;
        }
        // This second check catches totals that pass the limit only when several separate counts
        // are added together.
        if (resCount > maxCount) {
            throwCountOutErr(resCount, maxCount);
        }
    }

    private void maxCountHandler() {
        // The pattern also matches an empty string. parseInt then throws, the error is logged, and
        // the previous maxCount stays in force, as it also does for digit strings too large for an
        // int.
        Pattern pattern = Pattern.compile("[0-9]*");
        String textCfg = ConfigServiceHelper.getStringParamNoModel("PSystemPermReportLimit");
        Matcher isNum = pattern.matcher(textCfg);
        if (isNum.matches()) {
            try {
                maxCount = Integer.parseInt(textCfg);
            } catch (Exception e) {
                log.error("字符串参数强转Integer数字错误，请检查参数内容：" + e.getMessage());
            }
        } else {
            log.error("参数内容包含非数字");
        }
    }

    /**
     * 抛出行数超出异常
     */
    private void throwCountOutErr(int resCount, int maxCount) {
        // The message reports the count that broke the limit and the limit itself, using the
        // localized template.
        throw new KDBizException(String.format(
                ResManager.loadKDString("权限分配记录过多,请添加查询条件查询。(当前:%1$s,限制:%2$s)",
                        "SystemPermRptData_2", "fi-bcm-formplugin", new Object[0]), resCount,
                maxCount));
    }
}
