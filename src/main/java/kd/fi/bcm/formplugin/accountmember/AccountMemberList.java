/*
 * Replaces the list's standard data provider so that, when the list is opened with a model and a
 * member scope, rows come from an in-memory member tree rather than a paged database query.
 * beforeCreateListDataProvider installs the inner provider. Its getData expands each scoped member
 * into IDs by scope code, keeps those matching the list's fuzzy search text and the user's read or
 * write permission, then loads only the current page's IDs from the database. DataSetMapper turns
 * the loaded rows into DynamicObjects, and the total ID count is stored in the page cache, where
 * getRealCount reads it back for the pager.
 */
package kd.fi.bcm.formplugin.accountmember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Member列表自定义插件，读取内存
 */
@SuppressWarnings("serial")
public class AccountMemberList extends AbstractListPlugin{

    /**
     * Called by the list framework before it builds its data provider; the provider set here
     * serves every later page load, search and refresh of this list.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new AccountMemberDataProvider());
    }


    /**
     * Inner, non-static class so it can reach the enclosing plugin's view, form show parameter and
     * page cache.
     */
    class AccountMemberDataProvider extends ListDataProvider {

        /**
         * Separator used both to split order-by strings and to join select field lists.
         */
        private static final String COMMA = ",";

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The custom parameters are read again on every call; member_scope maps a member ID,
            // held as a string, to one of the scope codes handled in getIDList.
            FormShowParameter showParam = AccountMemberList.this.getView().getFormShowParameter();
            String model = (String) showParam.getCustomParam("model_number");
            String dimension = (String) showParam.getCustomParam("dimension_number");
            Object isCustomObj = showParam.getCustomParam("isCustom");
            // A missing isCustom parameter counts as false.
            boolean isCustom =  isCustomObj == null ? false : (Boolean) isCustomObj;
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Map<String, Integer> scopes = (Map) showParam.getCustomParam("member_scope");

            // Any of these conditions hands paging back to the standard provider. The in-memory
            // path runs only for a non-custom list with a model, a non-empty member scope and
            // ordering by exactly "number". It runs again for every later page, search or refresh,
            // so the rows and the cached count follow the member scope.
            if (isCustom || model == null || scopes == null
                || scopes.isEmpty() || !"number".equals(getQueryBuilder().getOrderBys())) {
                return super.getData(start, limit);
            } 
            // A fresh query builder is created for this page, and its return entity type,
            // order-bys and primary key fields are used below.
            setQueryBuilder(QueryBuilderFactory.createQueryBuilder(this, start, limit, false));
            // The whole ID list is rebuilt on each call, so rowCount is the total across all
            // pages, not the size of this page.
            List<Long> idList = getIDList(model, dimension, scopes);
            int rowCount = idList.size();
            DynamicObjectCollection collection = null;
            // Past the end, e.g. start 40 with 35 IDs, an empty collection of the return type is
            // returned, while the count below is still set to 35.
            if (start >= rowCount) {
                collection = new DynamicObjectCollection
                    (getQueryBuilder().getReturnEntityType(), null);
            } else {
                // Example: start 20, limit 20 and 35 IDs give end 40, clamped to 35, so
                // subList(20, 35) loads the last 15 rows.
                int end = start + limit;
                end = end < idList.size() ? end : idList.size();
                try (DataSet ds = getDataSetByPks(getQueryBuilder(), idList.subList(start, end))) {
                    // Rows are copied into a list before mapping, because dataSetToRowList closes
                    // the set once it has read it.
                    List<Row> dsLs = dataSetToRowList(ds);
                    collection = getDynamicObjectCollection(
                        getQueryBuilder().getReturnEntityType(), dsLs, 
                        ds.getRowMeta(), getQueryBuilder().getPkFields());
                }
            }
            // Both data count and bill count are the full filtered ID count, so the pager works
            // out its page total from all matching members.
            setQueryResult(collection, rowCount, rowCount, getQueryBuilder());
            // The key is built as page row cache key plus control key, the same way as in
            // getRealCount; if the two formulas differ, the lookup misses and the count falls back
            // to the standard one.
            String cacheKey = PageRowCacheUtils.getCacheKey();
            String controlKey = PageRowCacheUtils.getControlKey();
            String mapKeyPrfix = StringUtils.isEmpty(controlKey) ? "" : controlKey;
            PageRowCacheUtils.touchFlag();
            String cacheId = cacheKey + mapKeyPrfix;
            AccountMemberList.this.getPageCache().put(cacheId, String.valueOf(idList.size()));
            
            return collection;
        }

        /**
         * nodeIds is a list, so overlapping scope entries can add the same ID more than once
         * before the permission step; entries are handled in the map's iteration order.
         */
        private List<Long> getIDList(String model, String dimension,
            Map<String, Integer> scopes) {
            String searchTxt = getSearchTxt();
            List<Long> nodeIds = new ArrayList<>();
            // The model ID selects the permission service instance and resolves the dimension ID
            // for the final permission filter.
            long modelId = MemberReader.findModelIdByNum(model);
            // 按每个成员的范围代码收集成员ID
            for(Map.Entry<String,Integer> en: scopes.entrySet()){
                List<IDNumberTreeNode> nodes = null;
                // The scope key is parsed as a long, so a non-numeric key throws
                // NumberFormatException; the member is looked up under this list's entity name.
                IDNumberTreeNode node =
                    MemberReader.findMemberById(model, getEntityType().getName(), Long.parseLong(en.getKey()));
                // Codes: 10 the member itself; 20 and 30 its leaf direct children; 40 and 50 every
                // node from getAllChildren(); 60 and 70 its siblings, itself included; 90 leaves
                // and 110 non-leaves. Codes 20, 40 and 60 also take the member's own ID back out.
                // Any other code adds nothing.
                switch (en.getValue()) {
                    //仅本级
                    case 10:
                        if(isMatch(node, searchTxt)){
                            nodeIds.add(node.getId());
                        }
                        // Only the member itself is added, and only when it matches the search
                        // text.
                        continue;

                    case 20:
                        nodes = node.getChildren();
                        for (IDNumberTreeNode child : nodes) {
                            if (child.isLeaf() && isMatch(child, searchTxt)) {
                                nodeIds.add(child.getId());
                            }
                        }
                        // remove(Object) takes out the first occurrence of the member's own ID,
                        // which can be one collected from an earlier scope entry.
                        nodeIds.remove(node.getId());
                        continue;

                    case 30:
                        nodes = node.getChildren();
                        for (IDNumberTreeNode child : nodes) {
                            if (child.isLeaf() && isMatch(child, searchTxt)) {
                                nodeIds.add(child.getId());
                            }
                        }
                        continue;
                    case 40:
                        // No leaf check here, so every node returned by getAllChildren() that
                        // matches the search is kept.
                        nodes = node.getAllChildren();
                        for (IDNumberTreeNode child : nodes) {
                            if (isMatch(child, searchTxt)) {
                                nodeIds.add(child.getId());
                            }
                        }
                        nodeIds.remove(node.getId());
                        continue;
                    case 50:
                        nodes = node.getAllChildren();
                        for (IDNumberTreeNode child : nodes) {
                            if (isMatch(child, searchTxt)) {
                                nodeIds.add(child.getId());
                            }
                        }
                        continue;
                    //同级
                    case 60:
                        // The siblings are read from the parent's children, which include the
                        // member itself.
                        IDNumberTreeNode parent = node.getParent();
                        if (null != parent) {
                            List<IDNumberTreeNode> brothers = node.getParent().getChildren();
                            for (IDNumberTreeNode brother : brothers) {
                                if (isMatch(brother, searchTxt)) {
                                    nodeIds.add(brother.getId());
                                }
                            }
                        } else {
                            // A member with no parent is added alone, without the search check.
                            nodeIds.add(node.getId());
                        }
                        // This removes one copy of the member's ID, including the one added just
                        // above for a member with no parent.
                        nodeIds.remove(node.getId());
                        continue;
                    case 70:
                        parent = node.getParent();
                        if (null != parent) {
                            List<IDNumberTreeNode> brothers = node.getParent().getChildren();
                            for (IDNumberTreeNode brother : brothers) {
                                if (isMatch(brother, searchTxt)) {
                                    nodeIds.add(brother.getId());
                                }
                            }
                        } else {
                            nodeIds.add(node.getId());
                        }
                        continue;
                    case 90:
                        nodes = node.getAllChildren(2);
                        // The member itself is added when it is a leaf, without the search check
                        // applied to the nodes below it.
                        if (node.isLeaf())
                            nodeIds.add(node.getId());
                        for (IDNumberTreeNode child : nodes) {
                            if (child.isLeaf() && isMatch(child, searchTxt)) {
                                nodeIds.add(child.getId());
                            }
                        }
                        continue;
                    case 110:
                        nodes = node.getAllChildren(1);
                        // Mirror of code 90: the member is added when it is not a leaf, again
                        // without the search check.
                        if (!node.isLeaf())
                            nodeIds.add(node.getId());
                        for (IDNumberTreeNode child : nodes) {
                            if (!child.isLeaf() && isMatch(child, searchTxt)) {
                                nodeIds.add(child.getId());
                            }
                        }
                        continue;
                    default:
                        continue;
                }
            }
            //控制粒度判读权限
            return PermissionServiceImpl.getInstance(modelId)
                .matchReadOrWritePermMembers(MemberReader.getDimensionIdByNum(modelId, dimension), "bcm_accountmembertree", nodeIds)
                .stream().collect(Collectors.toList());
        }


        /**
         * 获取内存中方案成员模糊查询输入的文本
         */
        private String getSearchTxt() {
            // Scans every filter; when several use "ftlike", the last one decides the search text.
            String searchTxt = null;
            for (QFilter qf : getQFilters()) {
                if (qf.getCP().equals("ftlike")) {
                    // Keeps the part after the first '#', e.g. "a#bc#d" yields "bc"; a value with
                    // no '#' throws ArrayIndexOutOfBoundsException.
                    searchTxt = ((String) qf.getValue()).split("#")[1];
                }
            }
            // An empty result becomes null, so isMatch then accepts every node.
            searchTxt = StringUtils.isNotEmpty(searchTxt) ? searchTxt : null;
            return searchTxt;
        }


        /**
         * 判断成员是否满足当前查询条件
         */
        private boolean isMatch(IDNumberTreeNode node, String txt) {
            // Case-sensitive substring match on the node's own search text; null text accepts any
            // node.
            return txt == null || node.getSearchTxt().contains(txt);
        }


        /**
         * Builds one "in" filter per primary key field, each holding the whole page of IDs, adds
         * any key or order-by field missing from the select list, and queries with the builder's
         * order so the page rows come back sorted.
         */
        private DataSet getDataSetByPks(QueryBuilder qb, List<Long> idList) {
            List<ListField> pkFields = qb.getPkFields();
            int pkSize = pkFields.size();
            int rowSize = idList.size();
            QFilter[] filters = new QFilter[pkSize];
            int index = 0;
            for (ListField field : pkFields) {
                List<Object> pkObjValues = new ArrayList<>(rowSize);
                String filterPk = field.getFieldName();
                for (int i = 0; i < rowSize; i++) {
                    Object pkObj = idList.get(i);
                    pkObjValues.add(pkObj);
                }
                filters[index] = new QFilter(filterPk, "in", pkObjValues);
                index++;
            }
            
            List<QFilter> qfs = new ArrayList<>();
            qfs.addAll(Arrays.asList(filters));
            
            List<ListField> selectFiledList = new ArrayList<>();
            selectFiledList.addAll(qb.getPkFields());
            Set<String> selectFiledSet = new HashSet<>(selectFiledList.size());
            
            for (ListField field : selectFiledList) {
                selectFiledSet.add(field.getFieldName());
            }

            String[] tempStrs = qb.getOrderBys().split(COMMA);
            for (String temp : tempStrs) {
                // An order-by entry such as "number desc" reduces to its field name "number".
                selectFiledSet.add(temp.trim().split(" ")[0]);
            }
            
            // The lowercased select string gets a trailing comma so every field is followed by a
            // space or a comma; e.g. "id,name" becomes "id,name,", where "name" matches ",name,"
            // and "number" matches nothing and is appended.
            String lowerSelectFields = qb.getSelectFields().toLowerCase(Locale.ENGLISH) + COMMA;
            StringBuilder selectFileds = new StringBuilder(qb.getSelectFields());
            selectFileds.append(COMMA);

            for (String field : selectFiledSet) {
                boolean exists = false;
                String lowerField = field.toLowerCase(Locale.ENGLISH);
                // Checking for a space or comma after the prefix stops a field like "num" from
                // counting as present just because "number," starts the list.
                if (lowerSelectFields.startsWith(lowerField)) {
                    exists = lowerSelectFields.startsWith(lowerField + " ")
                            || lowerSelectFields.startsWith(lowerField + COMMA);
                }
                if (!exists) {
                    exists = lowerSelectFields.indexOf(" " + lowerField + " ") != -1
                            || lowerSelectFields.indexOf(COMMA + lowerField + " ") != -1
                            || lowerSelectFields.indexOf(COMMA + lowerField + COMMA) != -1
                            || lowerSelectFields.indexOf(" " + lowerField + COMMA) != -1;
                }
                if (!exists) {
                    selectFileds.append(field);
                    selectFileds.append(COMMA);
                }
            }
            // The trailing comma is dropped and the builder's select fields are replaced in place,
            // so later readers of qb see the extended list.
            qb.setSelectFields(selectFileds.substring(0, selectFileds.length() - 1));

            // Registering the builder's entity type lets the ORM resolve the field names of this
            // entity.
            ORM orm = ORM.create();
            orm.setDataEntityType(qb.getEntityName(), qb.getEntityType());
            return orm.queryDataSet(this.getClass().getName(),
                qb.getEntityName(), qb.getSelectFields(), qfs.toArray(new QFilter[0]), qb.getOrderBys());
        }
        
        private List<Row> dataSetToRowList(DataSet ds){
            try {
                List<Row> dsLs = new ArrayList<> ();
                for (Row row : ds) {
                    // RowUtil.persist copies each row so it stays readable after the set is closed
                    // in the finally block.
                    dsLs.add(RowUtil.persist(row));
                }
                return dsLs;
            } finally{
                ds.close();
            }
        }

        
        /**
         * Selects only the primary key and order-by fields, with order-by names lowercased, then
         * queries with the builder's filters, order, row cap and entry-distinct option; since a
         * HashSet collects the fields, their order in the select string is unspecified.
         */
        protected DataSet queryDB(QueryBuilder queryBuilder, int maxRowCount) {
            List<ListField> pkFields = queryBuilder.getPkFields();
            Set<String> selectFiledSet = new HashSet<>(pkFields.size());

            List<ListField> selectFiledList = new ArrayList<>();
            selectFiledList.addAll(pkFields);

            // select fields in selectFiledList must exist in SELECT clause!
            for (ListField field : selectFiledList) {
                selectFiledSet.add(field.getFieldName());
            }
            String orderByStr = queryBuilder.getOrderBys();
            if (!StringUtils.isEmpty(orderByStr)) {
                String[] tempStrs = orderByStr.trim().split(COMMA);
                for (String temp : tempStrs) {
                    selectFiledSet.add(temp.trim().split(" ")[0].toLowerCase(Locale.ENGLISH));
                }
            }
            StringBuilder selectFileds = new StringBuilder();
            for (String field : selectFiledSet) {
                selectFileds.append(field);
                selectFileds.append(COMMA);
            }

            ORM orm = ORM.create();
            orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
            // Extra entity types known to the provider are registered as well, so fields reaching
            // into them can be resolved.
            if (this.getDataEntityTypes() != null) {
                for (IDataEntityType iDataEntityType : this.getDataEntityTypes()) {
                    orm.setDataEntityType(iDataEntityType.getName(), iDataEntityType);
                }
            }

            String order = queryBuilder.getOrderBys();
            return orm.queryDataSet(this.getClass().getName(),
                queryBuilder.getEntityName(), selectFileds.substring(0, selectFileds.length() - 1),
                queryBuilder.getFilters(), order, maxRowCount, WithEntityEntryDistinctable.get());
        }

        private DynamicObjectCollection getDynamicObjectCollection(DynamicObjectType dt,
            List<Row> rowList,
            RowMeta rowMeta, List<ListField> pkListFields) {
            
            DataSetMapper dataSetMapper = new DataSetMapper(dt, rowMeta, rowList, pkListFields);
            return dataSetMapper.getDynamicObjectCollection();
        }

        
        /**
         * Fills the shared query result; each decimal field gets a FmtField keyed by its list key
         * with dots replaced by underscores, e.g. "a.b" becomes "a_b", plus its control field name
         * and key, or empty strings when it has none.
         */
        public void setQueryResult(DynamicObjectCollection collection, int dataCount,
            int billDataCount, QueryBuilder qb) {
            QueryResult qr = getQueryResult();
            qr.setCollection(collection);
            qr.setDataCount(dataCount);
            qr.setBillDataCount(billDataCount);
            List<ListField> decimalFields = qb.getDecimalFields();
            List<FmtField> fmtFields = new ArrayList<>(decimalFields.size());
            for (ListField field : decimalFields) {
                FmtField fmtField =
                    new FmtField(field.getSrcFieldProp(), field.getListFieldKey().replace('.', '_'), field
                        .getControlField() != null ? field.getControlField().getFieldName() : "");
                fmtField.setControlFieldKey(
                    field.getControlField() != null ? field.getControlField().getListFieldKey()
                        : "");
                fmtFields.add(fmtField);
            }
            NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, collection);
            qr.setNumberFormatProvider(numberFormatProvider);
        }

        public int getBillDataCount() {
            // Reports the same cached total as getRealCount.
            return getRealCount();
        }

        @Override
        public int getRealCount() {
            // Reads the count that getData stored under the same key; when none is cached, as when
            // only the standard path has run, the standard count is used.
            String cacheKey = PageRowCacheUtils.getCacheKey();
            String controlKey = PageRowCacheUtils.getControlKey();
            String mapKeyPrfix = StringUtils.isEmpty(controlKey) ? "" : controlKey;
            PageRowCacheUtils.touchFlag();
            String cacheId = cacheKey + mapKeyPrfix;
            String rowCount = AccountMemberList.this.getPageCache().get(cacheId);
            return rowCount == null ? super.getRealCount() : Integer.parseInt(rowCount);
        }
    }

    /**
     * Maps persisted rows onto new DynamicObjects of the return type by matching column names to
     * property names, then loads referenced base data.
     */
    private static final class DataSetMapper {

        private RowMeta rowMeta;
        private DynamicObjectType dt;
        private List<Row> rowList;
        private List<ListField> pkFields;
        /**
         * Stays -1 when no column matches the first primary key field.
         */
        private int pkIndex = -1;

        DataSetMapper(DynamicObjectType dt, RowMeta rowMeta, List<Row> rowList,
            List<ListField> pkFields) {
            this.dt = dt;
            this.rowMeta = rowMeta;
            this.rowList = rowList;
            this.pkFields = pkFields;
        }

        DynamicObjectCollection getDynamicObjectCollection() {
            int n = rowMeta.getFieldCount();
            for (int i = 0; i < n; i++) {
                // Assumes at least one primary key field; if several columns match, the last index
                // wins.
                if (rowMeta.getField(i).getName().equals(pkFields.get(0).getFieldName())) {
                    pkIndex = i;
                }
            }
            return createDynamicObjectCollection(pkIndex);
        }

        private DynamicObjectCollection createDynamicObjectCollection(int pkIndex) {
            return createDynamicObjectCollection();
            
        }

        private DynamicObjectCollection createDynamicObjectCollection() {
            int n = rowMeta.getFieldCount();
            Iterator<Row> iterator = rowList.iterator();
            DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
            // beginInit and endInit bracket the bulk adds to the collection.
            ret.beginInit();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                DynamicObject obj = new DynamicObject(dt);
                for (int i = 0; i < n; i++) {
                    setPropertyValue(row, obj, i);
                }
                ret.add(obj);
            }
            ret.endInit();
            // Rows set only the reference IDs of base data properties; this call loads the
            // referenced objects for the whole page at once.
            BusinessDataReader.loadRefence(ret.toArray(new DynamicObject[ret.size()]), dt);
            
            return ret;
        }
        
        private void setPropertyValue(Row row, DynamicObject obj, int i) {
            IDataEntityProperty property = this.dt.getProperty(this.rowMeta.getField(i).getName());
            // Columns with no matching property, such as extra selected fields, are skipped.
            if (property == null) {
                return;
            }
            if (property instanceof BasedataProp) {
                // For base data the row holds the referenced ID, so it is written to the ID
                // property rather than the object property.
                property = ((BasedataProp) property).getRefIdProp();
            }
            property.setValueFast(obj, row.get(i));
        }

    }
}
