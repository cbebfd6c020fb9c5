// Stand-in for the host platform: reads the rows of a list page from the entity store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();
    private List<ListField> keyFields = new ArrayList<>();
    private QueryBuilder queryBuilder;
    private QueryResult queryResult = new QueryResult();

    public ListDataProvider() {
    }

    /** What the list queries: its entity, filters and order; the bill list sets them before each query. */
    public void setQuery(String entityName, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters == null ? new ArrayList<QFilter>() : new ArrayList<>(filters);
        this.orderBy = orderBy;
        this.queryBuilder = null;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The filters of the query, to be added to; the next query is built from them anew. */
    public List<QFilter> getQFilters() {
        queryBuilder = null;
        return filters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.filters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
        this.queryBuilder = null;
    }

    public String getOrderByExpr() {
        return orderBy;
    }

    public void setOrderByExpr(String orderBy) {
        this.orderBy = orderBy;
        this.queryBuilder = null;
    }

    /** The entity types the query reads: the list's entity type. */
    public List<IDataEntityType> getDataEntityTypes() {
        List<IDataEntityType> types = new ArrayList<>();
        if (getEntityType() != null) {
            types.add(getEntityType());
        }
        return types;
    }

    public MainEntityType getEntityType() {
        return entityName == null ? null : EntityMetadataCache.getDataEntityType(entityName);
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields == null ? new ArrayList<ListField>() : listFields;
    }

    /** The fields that identify a row of the list (its primary key fields). */
    public List<ListField> getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(List<ListField> keyFields) {
        this.keyFields = keyFields == null ? new ArrayList<ListField>() : keyFields;
    }

    public QueryBuilder getQueryBuilder() {
        if (queryBuilder == null) {
            queryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, Integer.MAX_VALUE, false);
        }
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The fields to read: id and the list's own fields (number and name when it has none). */
    public String getSelectFields() {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (ListField field : listFields) {
            fields.add(field.getFieldName());
        }
        if (fields.size() == 1) {
            fields.add("number");
            fields.add("name");
        }
        return String.join(",", fields);
    }

    /** One page of rows: the rows from start, at most limit of them; the count of all rows goes to the query result. */
    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder builder = getQueryBuilder();
        DynamicObjectCollection all = QueryServiceHelper.query(builder.getEntityName(), builder.getSelectFields(),
                builder.getFilters(), builder.getOrderBys());
        // a record once, however many rows of a collection of it the filter matched: rows alike in the list's fields and in
        // its order's are one (the rows of an entry the list shows or is ordered by differ there and stay); the rows are read
        // again with the order's fields only where the list's fields lack one of them
        Set<String> keyFields = new LinkedHashSet<>(Arrays.asList(builder.getSelectFields().split(",")));
        int selected = keyFields.size();
        EntityStore.parseOrder(builder.getOrderBys()).forEach(order -> keyFields.add(order[0]));
        Iterator<DynamicObject> keys = keyFields.size() == selected ? null
                : QueryServiceHelper.query(builder.getEntityName(), String.join(",", keyFields), builder.getFilters(), builder.getOrderBys()).iterator();
        Set<List<Object>> shown = new HashSet<>();
        all.removeIf(row -> !shown.add(new ArrayList<>((keys == null ? row : keys.next()).getValueMap().values())));
        DynamicObjectCollection page = new DynamicObjectCollection();
        int from = Math.max(start, 0);
        int to = limit <= 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        for (int i = from; i < to; i++) {
            DynamicObject row = all.get(i);
            page.add(row);
        }
        for (ListField field : listFields) { // a reference field holds the record it refers to, as the platform's list rows do
            String target = referenceOf(field.getFieldName());
            if (target == null) {
                continue;
            }
            for (DynamicObject row : page) {
                Object id = row.get(field.getFieldName());
                row.set(field.getFieldName(), id instanceof DynamicObject || id == null ? id : EntityStore.load(target, id));
            }
        }
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        queryResult.setBillDataCount(all.size());
        return page;
    }

    /** The entity a list field refers to (a reference of the header or of an entry's rows), else null. */
    private String referenceOf(String fieldName) {
        DynamicObjectType type = getEntityType();
        String[] path = fieldName.split("\\.");
        for (int i = 0; i < path.length - 1 && type != null; i++) {
            DynamicProperty property = type.getProperty(path[i]);
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType() : null;
        }
        DynamicProperty field = type == null ? null : type.getProperty(path[path.length - 1]);
        return field == null || field instanceof DynamicComplexProperty ? EntityStore.refTarget(type, path[path.length - 1]) : null;
    }

    /** The number of all rows the last query found. */
    public int getRealCount() {
        return queryResult.getDataCount();
    }
}
