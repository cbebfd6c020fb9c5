/*
 * Lists member permission records of the selected model that duplicate one another, and lets the
 * user delete the extra copies while keeping the selected ones. A custom list data provider
 * queries bcm_memberperm and groups the records by their permission key columns. It keeps the
 * groups that hold more than one record, pages them by hand and stores the total in the page cache
 * under REAL_COUNT. The search button reruns the query on the first search, once after a delete,
 * or when the model, user type or user differs from the previous search. Deletion takes its user
 * type and user from that cache, so it uses the filters of the last search, not the current field
 * values.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class MemberPermRepeatEditPlugin extends AbstractMemberPermEditPlugin {

    // 缓存分页真实总数
    private static final String REAL_COUNT = "real_count";

    // 缓存成功删除
    private static final String DEL_FlAG = "del_flag";

    // 缓存上一次的用户类型
    private static final String PCUR_USERTYPE = "pcur_usertype";
    /**
     * Page cache key for the user id of the last search. When no user was chosen it holds an empty
     * string, and yesDel then applies no user filter.
     */
    private static final String PCUR__USERS_ID = "pcur_users_id";

    // 空页的总数
    private static final Integer ZRC = 0;
    // 删除时查询选中行的字段
    private static final String UNSDCOL = "range,permission,membertype,member.id,dimension.id,iscustomprop,users.id";
    /**
     * Columns read for the selected rows when a user filter is set. yesDel reads this list by
     * position (0 range, 1 permission, 2 membertype, 3 member.id, 4 dimension.id, 5 iscustomprop),
     * so reordering it changes which fields the duplicate match compares.
     */
    private static final String UNNSDCOL = "range,permission,membertype,member.id,dimension.id,iscustomprop";
    /**
     * Columns loaded before grouping. model.id and usertype are also used in the query filter.
     */
    private static final String GBSCOLS = "username,id,range,permission,membertype,usertype,iscustomprop,users.id,dimension.id,member.id,model.id";

    /**
     * Java types of the list row properties, matched by position to the list fields without fseq.
     * Index 6 (Boolean) receives iscustomprop, 9 (Integer) the group count and 10 (Long) the id,
     * following the set order in getData. The list therefore needs at most eleven such fields, in
     * this order.
     */
    private static final Class<?>[] DATATYPES = {
            DataType.StringType.getJavaType(),
            DataType.StringType.getJavaType(),
            DataType.StringType.getJavaType(),
            DataType.StringType.getJavaType(),
            DataType.StringType.getJavaType(),
            DataType.StringType.getJavaType(),
            DataType.BooleanType.getJavaType(),
            DataType.StringType.getJavaType(),
            DataType.StringType.getJavaType(),
            DataType.IntegerType.getJavaType(),
            DataType.LongType.getJavaType()
    };
    /**
     * Records equal on all nine columns count as duplicates. In the grouped output these are
     * columns 0 to 8, followed by count at 9, id at 10 and username at 11, which is how getData
     * reads r.get(n).
     */
    private static final String[] GBCOLS = {"range", "permission", "model.id", "membertype", "member.id", "usertype", "users.id", "dimension.id", "iscustomprop"};
    /**
     * Shared aggregate that supplies the id and username columns of each group.
     */
    private static final GroupKeep1 groupKeep1Agg = new GroupKeep1();

    @Override
    public void initialize() {
        super.initialize();
        // 缓存的总数为空时，列表返回空数据
        if (isPCRCNull()) {
            BillList billList = (BillList) getControl("billlistap");
            // Before any search REAL_COUNT is absent, so this provider returns an empty page and a
            // zero total instead of querying.
            billList.addCreateListDataProviderListener((BeforeCreateListDataProviderArgs args) -> {
                args.setListDataProvider(new ListDataProvider() {
                    // 重写数据集合方法
                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        // 返回空 DynamicObjectCollection
                        return getEmptyPageRes();
                    }

                    // 重写获取实际的数据条数方法
                    @Override
                    public int getRealCount() {
                        return MemberPermRepeatEditPlugin.ZRC;
                    }
                });
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) getControl("billlistap");
        // 列表创建时
        billList.addCreateListDataProviderListener((BeforeCreateListDataProviderArgs args) -> {
            args.setListDataProvider(new ListDataProvider() {
                // 查询重复的成员权限，返回当前页的数据
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection rPMVis;
                    int resRealCount = 0;

                    // Model, user type and user are read on every page request, so each page
                    // reflects the current form fields.
                    long f7SCModelId = MemberPermRepeatEditPlugin.this.getModelId();
                    Object usertype = MemberPermRepeatEditPlugin.this.getModel().getValue("usertype");
                    String usersId = UserSelectUtil.getF7SelectId(MemberPermRepeatEditPlugin.this.getView(), "users");

                    // 没选模型或用户类型，返回空列表和空实际总数
                    if (!Objects.equals(f7SCModelId, 0L) && !Objects.isNull(usertype)) {
                        QFBuilder pMQFBuilder = new QFBuilder("model.id", "=", f7SCModelId);
                        pMQFBuilder.add("usertype", "=", usertype.toString());
                        if (Objects.nonNull(usersId)) {
                            pMQFBuilder.add("users.id", "=", ConvertUtil.convertStrToLong(usersId));
                        }

                        rPMVis = new DynamicObjectCollection();

                        // 模板表头
                        List<String> rowTitles = getListFields().stream().map(ListField::getFieldName).filter(fieldName -> !Objects.equals(fieldName, "fseq")).collect(Collectors.toList());
                        DynamicObjectType plainObject = MemberPermRepeatEditPlugin.createVOT();

                        // 按列表字段定义行类型
                        for (int i = 0; i < rowTitles.size(); i++) {
                            plainObject.addProperty(new DynamicSimpleProperty(rowTitles.get(i), DATATYPES[i], null));
                        }

                        // The whole filtered table is read and grouped for every page request.
                        // Paging is applied afterwards, while iterating the groups.
                        try (DataSet pMs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_memberperm", GBSCOLS, pMQFBuilder.toArray(), null)) {
                            GroupbyDataSet pMGB = pMs.groupBy(GBCOLS);
                            // Adds a per-group record count, read below as the "count" column.
                            pMGB.count();
                            pMGB.agg(groupKeep1Agg, "id", "id");
                            pMGB.agg(groupKeep1Agg, "username", "username");
                            try (DataSet finish = pMGB.finish()) {
                                for (Row r : finish) {
                                    int count = r.getInteger("count");
                                    // Only groups with more than one record are duplicates.
                                    // resRealCount counts all such groups, including those outside
                                    // the page, so it ends as the full total.
                                    if (count > 1) {
                                        resRealCount++;
                                        // dataEntities 行
                                        DynamicObject rMP = new DynamicObject(plainObject);

                                        // Column 11 is the username carried through the grouping.
                                        rMP.set(rowTitles.get(0), r.get(11));

                                        // Column 7 is dimension.id. It is resolved to the
                                        // dimension number and name shown in the next two fields.
                                        long dimId = ConvertUtil.convertObjToLong(r.get(7));
                                        rMP.set(rowTitles.get(1), MemberReader.getDimensionNumById(dimId));
                                        rMP.set(rowTitles.get(2), MemberReader.getDimensionNameById(dimId));
                                        rMP.set(rowTitles.get(3), r.get(3));

                                        // Columns 3 (membertype) and 4 (member.id) identify the
                                        // member within the current model, and the member's number
                                        // and name are shown.
                                        IDNumberTreeNode memberById = MemberReader.findMemberById(MemberPermRepeatEditPlugin.this.getModelId(), r.getString(3), ConvertUtil.convertObjToLong(r.get(4)));
                                        rMP.set(rowTitles.get(4), memberById.getNumber());
                                        rMP.set(rowTitles.get(5), memberById.getName());
                                        rMP.set(rowTitles.get(6), r.get(8));

                                        rMP.set(rowTitles.get(7), r.get(0));
                                        rMP.set(rowTitles.get(8), r.get(1));

                                        rMP.set(rowTitles.get(9), r.get(9));
                                        rMP.set(rowTitles.get(10), r.get(10));

                                        // 只收集当前页范围内的行
                                        if (!Objects.equals(rPMVis.size(), limit) && resRealCount > start) {
                                            // Example with start 20 and limit 10: duplicates 21 to
                                            // 30 are added, and later ones are skipped once the
                                            // page holds 10 rows. Counting still continues over
                                            // the remaining groups.
                                            rPMVis.add(rMP);
                                        }
                                    }
                                }
                            }
                        }
                        // 空页无法构造出集合的元素类型，需要特殊处理
                        if (CollectionUtils.isEmpty(rPMVis)) {
                            // An empty result is replaced by a collection built on the
                            // property-less PlainObject type.
                            rPMVis = getEmptyPageRes();
                        }
                        // The total is cached for getRealCount and for the search button's
                        // first-search check.
                        MemberPermRepeatEditPlugin.this.getPageCache().put(REAL_COUNT, String.valueOf(resRealCount));
                        getQueryResult().setCollection(rPMVis);
                        // The bill data count is only the page size. The pager takes the overall
                        // total from getRealCount.
                        getQueryResult().setBillDataCount(rPMVis.size());
                    } else {
                        // Caching zero here also marks a search as done, so isPCRCNull returns
                        // false afterwards.
                        MemberPermRepeatEditPlugin.this.getPageCache().put(REAL_COUNT, ZRC.toString());
                        return getEmptyPageRes();
                    }
                    return rPMVis;
                }

                // 重写获取实际的数据条数方法
                @Override
                public int getRealCount() {
                    // 取缓存的总数
                    return isPCRCNull() ? ZRC : Integer.parseInt(MemberPermRepeatEditPlugin.this.getPageCache().get(REAL_COUNT));
                }

            });
        });
        // Routes toolbar clicks to itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds the model field and KEY_MODEL_ID, so the first search compares against this model.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        if (StringUtils.isNotBlank(modelId)) {
            getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // If the model field is cleared, it is set back to getModelId(), so the query always has a
        // model.
        if ("model".equals(propName) && Objects.isNull(getModel().getValue("model"))) {
            getModel().setValue("model", getModelId());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // When getBizAppId() returns null, the form parameter gets the application's app number
        // before the F7 list opens.
        if (Objects.isNull(getBizAppId())) {
            getView().getFormShowParameter().setAppId(getApplicationType().getAppnum());
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_search":
                // The current model is compared with the one cached by the last search and cached
                // when it differs.
                String modelIdStr = String.valueOf(getModelId());

                // 模型
                boolean isME = !Objects.equals(getPageCache().get("KEY_MODEL_ID"), modelIdStr);
                if (isME) {
                    getPageCache().put("KEY_MODEL_ID", modelIdStr);
                }

                // 用户类型
                Object usertypeVal = getModel().getValue("usertype");
                // A null user type is passed as null, which makes checkIsFresh put the previous
                // value back into the field instead of refreshing.
                boolean isUTE = checkIsFresh(PCUR_USERTYPE, getPageCache().get(PCUR_USERTYPE), "usertype", Objects.isNull(usertypeVal) ? null : usertypeVal.toString());

                // 用户
                Object users = getModel().getValue("users");
                // An empty user selection is passed as an empty string, never null. It therefore
                // skips the backfill branch, and clearing the user counts as a change.
                boolean isUIE = checkIsFresh(PCUR__USERS_ID, getPageCache().get(PCUR__USERS_ID), "users", Objects.isNull(users) ? "" : ((DynamicObject) users).getString("id"));

                // 用户删除
                String delFlag = getPageCache().get(DEL_FlAG);
                // A missing flag counts as no pending delete.
                boolean isDel = Objects.nonNull(delFlag) && Boolean.parseBoolean(delFlag);

                // If none of the five conditions holds, the search button does nothing, and the
                // list keeps its current page.
                if (BooleanUtils.or(new boolean[]{isPCRCNull(), isME, isUTE, isUIE, isDel})) {
                    // 成功删除后的刷新，只做一次
                    if (isDel) {
                        // The flag is reset so that only the first search after a delete forces a
                        // refresh.
                        getPageCache().put(DEL_FlAG, Boolean.FALSE.toString());
                    }
                    // 页面刷新的情况：首次、模型、用户类型、用户、成功删除
                    refreshBillList();
                }
                break;
            case "btn_del":
                // The selected rows of billlistap are passed to yesDel as the callback, with the
                // given message for the case where nothing is selected.
                FormUtils.clickCheckBillListSelect(getView(), "billlistap", ResManager.loadKDString("请选中操作行。",
                                "MemberPermRepeatEditPlugin_1", "fi-bcm-formplugin"),
                        this::yesDel);
                break;
            case "btn_refresh":
                // Refreshes without comparing filters. The provider reads the current fields
                // again.
                refreshBillList();
                break;
            default:
        }
    }

    private boolean isPCRCNull() {
        // REAL_COUNT is only written by getData, so its absence means the list has not run a query
        // yet.
        return Objects.isNull(getPageCache().get(REAL_COUNT));
    }

    /**
     * Example: cached "1" with the field now null writes "1" back into the field and returns
     * false. Cached "1" with the field "2" caches "2" and returns true. Equal values return false
     * without writing anything.
     */
    private boolean checkIsFresh(String cKey, Object cValue, String pKey, String pValue) {
        if (Objects.isNull(pValue) && Objects.nonNull(cValue)) {
            // 当前值为空时，用缓存的上一次值回填
            getModel().setValue(pKey, cValue);
            return false;
        }
        if (Objects.equals(pValue, cValue)) {
            return false;
        }
        getPageCache().put(cKey, pValue);
        return true;
    }

    private DynamicObjectCollection getEmptyPageRes() {
        // A collection of the property-less PlainObject type, used wherever a page has no rows.
        return new DynamicObjectCollection(MemberPermRepeatEditPlugin.createVOT(), null);
    }

    private void refreshBillList() {
        BillList billList = (BillList) getControl("billlistap");
        // Clearing the selection after the refresh drops selected ids that a delete may have
        // removed.
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Keeps the selected records and deletes every other record of the last searched model, user
     * type and user that matches a selected row on the duplicate key.
     */
    private void yesDel(ListSelectedRowCollection rows) {

        QFBuilder delMPQFBuilder = new QFBuilder("model.id", "=", getModelId());
        // The user type comes from the cache of the last search, not from the form field.
        delMPQFBuilder.and("usertype", "=", getPageCache().get(PCUR_USERTYPE));

        String usersId = getPageCache().get(PCUR__USERS_ID);
        // 未选用户时，重复的判定需包含用户字段
        boolean isUserNull = StringUtils.isBlank(usersId);
        String delMPSF;
        // With no user filter the listed duplicates span users, so users.id is read and matched as
        // part of the key, as in GBCOLS.
        if (isUserNull) {
            delMPSF = MemberPermRepeatEditPlugin.UNSDCOL;
        } else {
            delMPQFBuilder.and("users.id", "=", ConvertUtil.convertStrToLong(usersId));
            delMPSF = MemberPermRepeatEditPlugin.UNNSDCOL;
        }
        // 排除选中的行
        List<Object> condMPIds = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Selected records are excluded, so each selected row survives as the one copy kept.
        delMPQFBuilder.and("id", "not in", condMPIds);
        // 加入固有条件中选中的值
        QFBuilder mPQFBuilder = new QFBuilder("model.id", "=", getModelId());
        // Looks up the selected ids within the current model to read their key columns.
        mPQFBuilder.and("id", "in", condMPIds).toArray();

        // 查出被选中行的内容
        DynamicObjectCollection delMP = QueryServiceHelper.query("bcm_memberperm", delMPSF, mPQFBuilder.toArray());

        // 按选中行的字段组合匹配未选中的重复记录
        QFBuilder rowsQFBuilder = null;
        // Builds one condition per selected row and joins them with OR. With two selected rows A
        // and B, a record is deleted if it matches A's key or B's key.
        for (DynamicObject rQF : delMP) {
            QFBuilder rowQFBuilder = new QFBuilder(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[3], "=", rQF.getLong(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[3]));
            rowQFBuilder.and(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[4], "=", rQF.getLong(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[4]));
            if (isUserNull) {
                rowQFBuilder.and(MemberPermRepeatEditPlugin.UNSDCOL.split(",")[6], "=", rQF.getLong(MemberPermRepeatEditPlugin.UNSDCOL.split(",")[6]));
            }
            rowQFBuilder.and(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[0], "=", rQF.getString(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[0]));
            rowQFBuilder.and(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[1], "=", rQF.getString(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[1]));
            rowQFBuilder.and(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[2], "=", rQF.getString(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[2]));
            // iscustomprop is compared as "1" or "0".
            rowQFBuilder.and(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[5], "=", rQF.getBoolean(MemberPermRepeatEditPlugin.UNNSDCOL.split(",")[5]) ? "1" : "0");
            if (rowsQFBuilder == null) {
                rowsQFBuilder = rowQFBuilder;
            } else {
                rowsQFBuilder.or(rowQFBuilder);
            }
        }
        // If none of the selected ids are found, nothing is deleted.
        if (Objects.isNull(rowsQFBuilder)) {
            return;
        }
        // 选中的不删除，未选中且与选中行重复的删除
        delMPQFBuilder.and(rowsQFBuilder);

        // 查询待删除记录的 id
        DynamicObjectCollection delMPIds = QueryServiceHelper.query("bcm_memberperm", "id", delMPQFBuilder.toArray());

        // 分批删除并写入操作日志
        int batCount = 200;
        // Holds up to 200 ids and is cleared after each successful batch.
        List<Object> aBatDelMPIds = Lists.newArrayListWithExpectedSize(batCount);

        // The inner do-while fills a batch and advances i, so the outer loop has no increment.
        // Example: 450 ids are deleted as 200, 200 and 50. With no ids the loop does not run.
        for (int i = 0; i < delMPIds.size(); ) {
            do {
                aBatDelMPIds.add(delMPIds.get(i++).get("id"));
            } while (aBatDelMPIds.size() < batCount && i < delMPIds.size());
            try {
                // 根据 id 删除
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_memberperm"), aBatDelMPIds.toArray());
                writeOperationLog(getOperationDelete(), getOperationSuccess());
            } catch (Exception e) {
                writeOperationLog(getOperationDelete(), getOperationFail());
                getView().showErrorNotification(ResManager.loadKDString("删除失败。", "MemberPermRepeatEditPlugin_3", "fi-bcm-formplugin"));
                break;
            }
            aBatDelMPIds.clear();
        }
        // These steps run even after a failed batch or when nothing matched. They refresh the list
        // and set the flag so the next search reruns the query.
        refreshBillList();
        getPageCache().put(DEL_FlAG, Boolean.TRUE.toString());
    }

    private static DynamicObjectType createVOT() {
        // Type with no properties; getData adds properties to a fresh instance for each request.
        return new DynamicObjectType("PlainObject");
    }

    private static String getOperationDelete() {
        // Localized operation name used in the delete operation log.
        return ResManager.loadKDString("删除", "MemberPermRepeatEditPlugin_2", "fi-bcm-formplugin");
    }
}
