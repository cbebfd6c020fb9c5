/*
 * Serves spreadsheet F7 lookups and a few sheet helpers. The lookup overloads turn the typed text
 * into a name/number filter and query one page of id/number/name rows from the given entity.
 * Depending on the overload, the query is also narrowed by model, dimension, write permission,
 * share type and merge structure. The rows go to the client spread control's setLookupData with
 * the requesting row and column. The other methods clear cell change flags, find custom-dimension
 * members by property values, run a consumer over an A1-style range and locate the last filled
 * row.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;

public class SpreadUtils {

    private static final String NUMBER = "number";

    /**
     * Delegates with needShare false and needPerm true, so share-type members are hidden wherever
     * the entity has the share field, and the write-permission filter applies.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args, long modelId,
                                          QFilter filtdetail, String yearNum, String periodId, String sceneId) {
        spreadF7lookUpData(clientViewProxy, spreadKey, entityNum, dimNum, args, modelId, filtdetail, yearNum, periodId, false, sceneId, true);
    }

    /**
     * Builds the filters, runs one query ordered by number, pages the result, optionally filters
     * organisations by merge structure, then sends the rows to the client as [id, number, name]
     * triples.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args, long modelId,
                                          QFilter filtdetail, String yearNum, String periodId, boolean needShare, String sceneId, boolean needPerm) {
        ORM orm = ORM.create();
        // The global parameter chooses between full-text "ftlike" matching on name and number
        // together and plain "like" on either field, using the wildcards supplied by args on both
        // sides of the trimmed text.
        boolean isUseFtlike = ConfigServiceHelper.getGlobalBoolParam("isUseFtlike");

        QFilter nameAndNumberfilter = new QFilter("1", "ftlike", "name,number#" + args.getValue().trim());
        QFilter filtname = new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtnumber = new QFilter(NUMBER, "like", args.getLeft() + args.getValue().trim() + args.getRight());
        if (!isUseFtlike) {
            nameAndNumberfilter = filtname.or(filtnumber);
        }
        QFilter filtmodel = new QFilter("model", "=", Long.valueOf(modelId));
        QFilter filtdim = new QFilter("dimension.number", "=", dimNum);
        // top is both the query row limit and the page size. It starts at 20 and takes args'
        // countEnd when the isNotBlank check on the boxed value passes.
        int top = 20;
        if (StringUtils.isNotBlank(Integer.valueOf(args.getCountEnd()))) {
            top = args.getCountEnd();
        }

        // May be null: when needPerm is false, and also when getPermissonFilter finds the model in
        // the user's limited-model list.
        QFilter filtpermisson = needPerm ? getPermissonFilter(entityNum, dimNum, Long.valueOf(modelId)) : null;
        // 没有需要共享的维度，则默认不显示共享成员
        QFilter shareTypeFilter = null;
        // Only entities reported to carry the share field get the storagetype condition, so
        // entities without it are not filtered on a column they lack.
        if (!needShare && DataEntityUtils.isIncludeShareField(entityNum)) {
            shareTypeFilter = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }

        DataSet ds;
        // These two entities skip the model, permission, share and dimension conditions, and their
        // limit is forced back to 20 whatever countEnd asked for.
        if ("bcm_fetchtype".equals(entityNum) || "bcm_reclassparam".equals(entityNum)) {
            top = 20;
            ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name", new QFilter[]{nameAndNumberfilter, filtdetail}, "number", top);
        } else {
            ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name", new QFilter[]{nameAndNumberfilter, filtmodel, filtpermisson, shareTypeFilter, filtdetail, filtdim}, "number", top);
        }
        // countStart is one-based, so subtracting one gives the start offset. For example,
        // countStart 1 with top 20 yields rows at indexes 0 to 19 of the data set.
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);

        // Merge-structure filtering needs year, period and scene and applies only to the entity
        // member tree. The collection is passed in and not reassigned, so filterOrgsByMergeStruct
        // must change it in place for the filter to reach the client.
        if (StringUtils.isNotBlank(yearNum) && StringUtils.isNotBlank(periodId)) {
            if ("bcm_entitymembertree".equals(entityNum)) {
                if (StringUtils.isNotEmpty(sceneId)) {
                    FilterOrgStructParam param = new FilterOrgStructParam(modelId, Long.parseLong(sceneId), yearNum, Long.parseLong(periodId));
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, queryCollection);
                }
            } else if ("bcm_accountmembertree".equals(entityNum)) {
            }
        }

        // The r and c values echo the requesting cell so the client can place the lookup list; an
        // empty result still sends an empty data list.
        Map<String, Object> data = new HashMap<>();
        List<Object> arrs = new ArrayList<>();
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while (iterator.hasNext()) {
            List<Object> arr = new ArrayList<>();
            DynamicObject dynamicObject = iterator.next();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString(NUMBER));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());

        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});
    }


    /**
     * Lighter overload that uses only the caller's detail filter and the text filter, with no
     * model, dimension, permission or share conditions and no merge-structure step.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, LookUpDataArgs args, QFilter filtdetail) {
        ORM orm = ORM.create();
        boolean isUseFtlike = ConfigServiceHelper.getGlobalBoolParam("isUseFtlike");

        QFilter nameAndNumberfilter = new QFilter("1", "ftlike", "name,number#" + args.getValue().trim());
        QFilter filtname = new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtnumber = new QFilter(NUMBER, "like", args.getLeft() + args.getValue().trim() + args.getRight());
        if (!isUseFtlike) {
            nameAndNumberfilter = filtname.or(filtnumber);
        }
        int top = 20;
        if (StringUtils.isNotBlank(Integer.valueOf(args.getCountEnd()))) {
            top = args.getCountEnd();
        }
        DataSet ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name", new QFilter[]{filtdetail, nameAndNumberfilter}, "number", top);
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);
        Map<String, Object> data = new HashMap<>();
        List<Object> arrs = new ArrayList<>();
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while (iterator.hasNext()) {
            List<Object> arr = new ArrayList<>();
            DynamicObject dynamicObject = iterator.next();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString(NUMBER));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});
    }

    /**
     * For the entity member tree, members with isexchangerate "1" are excluded. Year, period and
     * scene are passed as null, so the merge-structure step is skipped.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args, long modelId) {
        QFilter filtdetail = null;
        if ("bcm_entitymembertree".equals(entityNum)) {
            filtdetail = new QFilter("isexchangerate", "!=", "1");
        }
        spreadF7lookUpData(clientViewProxy, spreadKey, entityNum, dimNum, args, modelId, filtdetail, null, null, null);
    }

    /**
     * 获取权限过滤条件
     */
    public static QFilter getPermissonFilter(String entityName, String dimNum, Object modelid) {
        // Returns null when the model id is in the user's limited-model list, so callers then add
        // no permission condition.
        if (MemberPermHelper.getLimitedModelListByUser().contains(modelid)) {
            return null;
        }

        // A null model id becomes 0 before the dimension id is resolved from the dimension number.
        long modelId = modelid != null ? Long.parseLong(modelid.toString()) : 0L;
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        // The write-permission filter targets the "id" column of the member entity that the
        // dimension number maps to.
        return PermissionServiceImpl.getInstance(modelId).getWritePermFilter(dimensionId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id");
    }

    /**
     * Defaults to resetting only cells in the md data domain.
     */
    public static void updateCellOnUnchangeState(Book book) {
        updateCellOnUnchangeState(book, true);
    }

    public static void updateCellOnUnchangeState(Book book, boolean isOnlyMdDomain) {
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell -> {
                // Because && binds tighter than ||, every cell is reset when isOnlyMdDomain is
                // false; otherwise only md data-domain cells are.
                if (isOnlyMdDomain && cell.isMdDataDomain() || !isOnlyMdDomain)
                    cell.setChangeVal(false);
            });
        }
    }

    /**
     * 根据自定义成员属性查找自定义维度成员
     *
     * @param property  自定义成员属性
     * @param membProps 维度成员属性
     * @param dim       维度
     */
    public static DynamicObjectCollection queryMemberByMembProperty(CustomProperty property, List<MembProperty> membProps, Dimension dim) {
        // Wraps the single property in a list so both overloads share one lookup path.
        return queryMemberByMembProperty(Collections.singletonList(property), membProps, dim);
    }

    /**
     * 根据自定义成员属性查找自定义维度成员
     *
     * @param property  自定义成员属性
     * @param membProps 维度成员属性
     * @param dim       维度
     */
    public static DynamicObjectCollection queryMemberByMembProperty(List<CustomProperty> property, List<MembProperty> membProps, Dimension dim) {
        // Reads each property's "propertyn" value, the member column that holds that property,
        // from the entity type of the first property. The list therefore must not be empty.
        List<Object> pids = new ArrayList<>();
        property.forEach(e -> pids.add(Long.valueOf(e.getId())));
        DynamicObjectCollection propertyDy = QueryServiceHelper.query(property.get(0).getDataEntityNumber(), "propertyn", new QFilter[]{new QFilter("id", "in", pids)});
        //获取自定义属性值代表的成员id
        Set<Long> set = new HashSet<Long>();
        QFilter qf = new QFilter("id", "=", Long.valueOf(dim.getId()));
        // The model id comes from the dimension record and is passed as text to the range lookup
        // below.
        DynamicObject dymodel = QueryServiceHelper.queryOne("bcm_dimension", "model.id", new QFilter[]{qf});
        String modelid = String.valueOf(dymodel.get("model.id"));
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        // Each member property's scope expands its value id into a set of property-value ids, and
        // all results are merged into one set, so duplicates collapse.
        for (MembProperty p : membProps) {
            int range = p.getScope();
            Long valueid = p.getId();
            set.addAll(ddsl.chooseMethodByRange("bcm_definedpropertyvalue", range, valueid, modelid, "parentid", DetailTypeEnum.OTHERS));
        }
        DynamicObjectCollection members = null;
        // Tries each property column in query order and returns the first non-empty match. If the
        // set is empty the result is null; if no column matches, it is the last empty query
        // result.
        for (int i = 0; i < propertyDy.size(); i++) {
            if (!set.isEmpty()) {
                members = QueryServiceHelper.query(dim.getMemberEntityNumber(), "id,name,number", new QFilter[]{new QFilter(propertyDy.get(i).getString("propertyn"), "in", set)});
                if (members != null && members.size() > 0) {
                    return members;
                }
            }
        }
        return members;
    }

    /**
     * area must be two cell addresses joined by a colon. For each end, pos2XY's index-1 part is
     * passed before its index-0 part, giving the range bounds in the order iteratorRangeCells
     * takes them.
     */
    public static void cleanCellInfoBySpecifiedArea(Sheet sheet, String area, Consumer<Cell> s) {
        String splitArr[] = area.split(":");
        int from[] = ExcelUtils.pos2XY(splitArr[0]);
        int end[] = ExcelUtils.pos2XY(splitArr[1]);
        sheet.iteratorRangeCells(from[1], end[1], from[0], end[0], s);
    }

    /**
     * Scans rows from the bottom up to first and returns the index of the last row with a
     * non-empty value plus one. For example, with max 10 and first 3, a value only in row 5
     * returns 6, while all-empty rows return 4. When first exceeds max, first is returned
     * unchanged.
     */
    public static int getMaxNotNullRow(Sheet sheet, int first) {
        int max = sheet.getMaxRowCount();
        if (first > max) {
            return first;
        }
        for (int i = max - 1; i >= first; i--) {
            sheet.getRow(i);
            boolean notallnull = sheet.getRow(i).stream().anyMatch(c -> c.getValue() != null && StringUtils.isNotEmpty(c.getValue().toString()));
            if (notallnull) {
                return i + 1;
            }
            // Tracks the row just below the current empty one, so an all-empty scan ends at first
            // plus one.
            max = i + 1;
        }
        return max;
    }
}
