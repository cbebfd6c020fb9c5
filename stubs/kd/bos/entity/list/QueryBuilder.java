// Stand-in for the host platform: what a list queries (entity, fields, filters, order, paging).
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private String entityName;
    private MainEntityType entityType;
    private DynamicObjectType returnEntityType;
    private String selectFields = "id";
    private QFilter[] filters = new QFilter[0];
    private String orderBys;
    private int start;
    private int limit = Integer.MAX_VALUE;
    private List<ListField> pkFields = new ArrayList<>();
    private List<ListField> decimalFields = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public void setReturnEntityType(DynamicObjectType returnEntityType) {
        this.returnEntityType = returnEntityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<ListField> getPkFields() {
        return pkFields;
    }

    public void setPkFields(List<ListField> pkFields) {
        this.pkFields = pkFields;
    }

    public List<ListField> getDecimalFields() {
        return decimalFields;
    }

    public void setDecimalFields(List<ListField> decimalFields) {
        this.decimalFields = decimalFields;
    }
}
