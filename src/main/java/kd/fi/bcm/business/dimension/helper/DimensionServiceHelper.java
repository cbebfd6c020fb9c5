package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.LinkedHashMultimap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class DimensionServiceHelper {
    public static final List<String> sortDims = java.util.Collections.emptyList();

    public static void addChkFormula(Long arg0, String arg1, String arg2) {
        // TODO behaviour
    }

    public static void afterCreateDim(Long arg0, long arg1, long arg2, boolean arg3) {
        // TODO behaviour
    }

    public static void assemModifyField(DynamicObject arg0) {
        // TODO behaviour
    }

    public static List<Long> buildCslschemeFilter(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static void buildPeriodFilter(long arg0, long arg1, FormShowParameter arg2) {
        // TODO behaviour
    }

    public static boolean checkSPConfig(boolean arg0, DynamicObject arg1, long arg2, IDataModel arg3, String arg4) {
        // TODO behaviour
        return false;
    }

    public static DynamicObject createCurrencyMember(long arg0, String arg1, String arg2, String arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static void createICMember(List<DynamicObject> arg0, List<DynamicObject> arg1, Long arg2, long arg3, long arg4, String arg5, String arg6, String arg7, String arg8, int arg9, int arg10, String arg11) {
        // TODO behaviour
    }

    public static void createProcessMember(long arg0, DynamicObject arg1, String arg2, String arg3) {
        // TODO behaviour
    }

    public static List<String> getAdjATMember(long arg0) {
        // TODO behaviour
        return null;
    }

    public static String getAllUseYear(long arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,Map<Long,String>> getCusValuesOfMems(long arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static String getDefaultScenarioNumber(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static List<String> getExitUserDefinedDim(Object arg0) {
        // TODO behaviour
        return null;
    }

    public static QFilter getFilter(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static LinkedHashMultimap<String,Map<String,String>> getNotSyncDimensionMember(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getScenePeriod(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<String,List<String>> getScenePeriodMap(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static void hazySearch(long arg0, long arg1, BasedataEditSingleMemberF7 arg2) {
        // TODO behaviour
    }

    public static void initObject4BaseInfo(DynamicObject arg0) {
        // TODO behaviour
    }

    public static boolean isCM02Model(long arg0) {
        // TODO behaviour
        return false;
    }

    public static Map<String,Map<String,DynamicObject>> queryDimShortNumbers(List<String> arg0, Long arg1) {
        // TODO behaviour
        return null;
    }

    public static void saveDefaultData4RptAdjust(Long arg0, long arg1, long arg2, String arg3) {
        // TODO behaviour
    }

    public static void syncCustomValuesOfMembers(long arg0, long arg1, String arg2, List<DynamicObject> arg3) {
        // TODO behaviour
    }

    private static final String DIMENSION = "bcm_dimension";
    private static final String USER_DEFINED_MEMBER = "bcm_userdefinedmembertree";

    private static QFilter modelFilter(Object modelId) {
        return new QFilter("model", "=", Long.valueOf(String.valueOf(modelId)));
    }

    private static DynamicObjectCollection dimensions(Object modelId, String fields) {
        return QueryServiceHelper.query(DIMENSION, fields, new QFilter[]{modelFilter(modelId)}, "dseq");
    }

    /** The member entity of a dimension number; user-defined dimensions share one entity. */
    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        return entity == null || entity.isEmpty() ? USER_DEFINED_MEMBER : entity;
    }

    /** The member (id, number, name) of the given member entity with that number in the model. */
    public static DynamicObject queryMemberIdByNumber(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "=", number)});
    }

    public static DynamicObject queryMemberNameByNumber(String entity, long modelId, String number) {
        return queryMemberIdByNumber(entity, modelId, number);
    }

    /** A member by the short number of its dimension (fields id, number, name). */
    public static DynamicObject getMemberDy(String dimShortNumber, long modelId, Object memberNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "number,membermodel",
                new QFilter[]{modelFilter(modelId), new QFilter("shortnumber", "=", dimShortNumber)});
        if (dim == null) {
            return null;
        }
        String entity = dim.getString("membermodel");
        if (entity == null || entity.isEmpty()) {
            entity = getDimMembEntityNumByDimNum(dim.getString("number"));
        }
        QFilter filter = new QFilter("number", "=", String.valueOf(memberNumber));
        if (USER_DEFINED_MEMBER.equals(entity)) {
            filter.and(new QFilter("dimension.number", "=", dim.getString("number")));
        }
        return QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{modelFilter(modelId), filter});
    }

    /** The id of the row of the entity with that number in the model, or null. */
    public static Long getIdByNum(String entity, long modelId, Object number) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "=", String.valueOf(number))});
        return row == null ? null : row.getLong("id");
    }

    /** The dimension row of the model whose members live in the given entity. */
    public static DynamicObject getDimensionMessage(long modelId, String memberEntity, String fields, String orderBy) {
        return QueryServiceHelper.queryOne(DIMENSION, fields,
                new QFilter[]{modelFilter(modelId), new QFilter("membermodel", "=", memberEntity)});
    }

    /** dimension number -> its mapped field (fieldmapped) in the model. */
    public static Map<String, String> getDimensionNumMapped(Object modelId) {
        Map<String, String> mapped = new LinkedHashMap<>(16);
        for (DynamicObject dim : dimensions(modelId, "number,fieldmapped")) {
            mapped.put(dim.getString("number"), dim.getString("fieldmapped"));
        }
        return mapped;
    }

    public static List<String> getDimensionNumListByModel(long modelId) {
        List<String> numbers = new ArrayList<>(16);
        for (DynamicObject dim : dimensions(modelId, "number")) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    public static List<String> getAllDim(long modelId) {
        return getDimensionNumListByModel(modelId);
    }

    public static List<Long> getDimensionIdListByModel(long modelId) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject dim : dimensions(modelId, "id")) {
            ids.add(dim.getLong("id"));
        }
        return ids;
    }

    private static DynamicObjectCollection userDefinedDims(long modelId) {
        QFilter filter = modelFilter(modelId);
        filter.and(new QFilter("membermodel", "=", USER_DEFINED_MEMBER));
        return QueryServiceHelper.query(DIMENSION, "number,name", new QFilter[]{filter}, "dseq");
    }

    public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
        List<String> numbers = new ArrayList<>(8);
        for (DynamicObject dim : userDefinedDims(modelId)) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    /** number -> name of the user-defined dimensions (name -> number when byName). */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean byName) {
        Map<String, String> map = new LinkedHashMap<>(8);
        for (DynamicObject dim : userDefinedDims(modelId)) {
            if (byName) {
                map.put(dim.getString("name"), dim.getString("number"));
            } else {
                map.put(dim.getString("number"), dim.getString("name"));
            }
        }
        return map;
    }

    public static Map<String, String> getUserDefineDimensionNameAndMapByModel(long modelId, boolean byName) {
        return getUserDefineDimensionNumAndNameByModel(modelId, !byName);
    }

    public static DynamicObject queryMyCompanyDim(long modelId) {
        return QueryServiceHelper.queryOne(DIMENSION, "id,number,name,shortnumber",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "=", "MyCompany")});
    }

    public static boolean existsMyCompanyDim(long modelId) {
        return queryMyCompanyDim(modelId) != null;
    }

    public static Boolean existsMGMultiGAAPDim(long modelId) {
        return QueryServiceHelper.exists(DIMENSION, new QFilter[]{modelFilter(modelId), new QFilter("number", "=", "MultiGAAP")});
    }

    /** Ids of the fiscal-year members of the model ("FY..." numbers), in dimension order. */
    public static List<Long> getYearIdsByModel(long modelId) {
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "id",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "like", "FY%")}, "dseq")) {
            ids.add(fy.getLong("id"));
        }
        return ids;
    }

    /** The largest dseq of the rows of the entity in the model (0 when none). */
    public static int getDSeq(long modelId, String entity, String dimNumber) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "dseq", new QFilter[]{modelFilter(modelId)}, "dseq desc", 1);
        return rows.isEmpty() ? 0 : rows.get(0).getInt("dseq");
    }

    private static void setIfPresent(DynamicObject dy, String field, Object value) {
        if (dy.getDataEntityType().getProperties().containsKey(field)) {
            dy.set(field, value);
        }
    }

    /** Fills the bookkeeping fields of a new member or tree row (creator, modifier and times). */
    public static void initDimensionDyObject(DynamicObject dy) {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        setIfPresent(dy, "creator", userId);
        setIfPresent(dy, "modifier", userId);
        setIfPresent(dy, "createtime", now);
        setIfPresent(dy, "modifytime", now);
    }

    /** As initDimensionDyObject, and the creating/using organisation is the current one. */
    public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
        initDimensionDyObject(dy);
        long orgId = kd.bos.context.RequestContext.get().getOrgId();
        setIfPresent(dy, "createorg", orgId);
        setIfPresent(dy, "useorg", orgId);
    }

    public static void initCommonDyObject(DynamicObject dy) {
        initDimensionDyObject(dy);
    }

    /** The number of a member given by id or as a loaded object (null when none). */
    public static String getMemberNumber(String entity, Object member) {
        if (member == null) {
            return null;
        }
        if (member instanceof DynamicObject) {
            return ((DynamicObject) member).getString("number");
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(member)))});
        return row == null ? null : row.getString("number");
    }

    /** The numbers among the given ones that the entity already has in the model (and dimension). */
    public static List<String> existsNumber(String entity, long modelId, long dimensionId, java.util.Set<String> numbers) {
        QFilter filter = modelFilter(modelId);
        filter.and(new QFilter("number", "in", numbers));
        if (USER_DEFINED_MEMBER.equals(entity)) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        List<String> exist = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter[]{filter})) {
            exist.add(row.getString("number"));
        }
        return exist;
    }

    /** org id -> (currency id, currency number) of the given organisations. */
    public static Map<Long, kd.fi.bcm.common.Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, List<Long> orgIds) {
        Map<Long, kd.fi.bcm.common.Pair<Long, String>> result = new HashMap<>(orgIds.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,currency,currency.number",
                new QFilter[]{modelFilter(modelId), new QFilter("id", "in", orgIds)})) {
            result.put(row.getLong("id"), kd.fi.bcm.common.Pair.onePair(row.getLong("currency"), row.getString("currency.number")));
        }
        return result;
    }

    public static Map<Long, kd.fi.bcm.common.Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, Long[] orgIds) {
        return getCurrencyDynaByOrgIds(modelId, java.util.Arrays.asList(orgIds));
    }
}
