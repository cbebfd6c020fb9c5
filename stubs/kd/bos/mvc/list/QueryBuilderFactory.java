// Stand-in for the host platform: builds the query of a list data provider for a page.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class QueryBuilderFactory {
    private QueryBuilderFactory() {
    }

    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean countOnly) {
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityName(provider.getEntityName());
        MainEntityType type = null;
        try {
            type = provider.getEntityType();
        } catch (RuntimeException e) {
            type = null;
        }
        builder.setEntityType(type);
        builder.setReturnEntityType(type != null ? type : new DynamicObjectType(provider.getEntityName()));
        builder.setSelectFields(countOnly ? "id" : provider.getSelectFields());
        builder.setFilters(provider.getFilters().toArray(new QFilter[0]));
        builder.setOrderBys(provider.getOrderBy());
        builder.setStart(start);
        builder.setLimit(limit);
        List<ListField> pk = new ArrayList<>();
        pk.add(new ListField("id"));
        builder.setPkFields(pk);
        List<ListField> decimals = new ArrayList<>();
        for (ListField field : provider.getListFields()) {
            if (field.getFieldProp() != null && field.getFieldProp().getPropertyType() != null
                    && java.math.BigDecimal.class.isAssignableFrom(field.getFieldProp().getPropertyType())) {
                decimals.add(field);
            }
        }
        builder.setDecimalFields(decimals);
        return builder;
    }
}
