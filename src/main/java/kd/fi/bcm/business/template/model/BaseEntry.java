package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One dimension setting of a template (a row of one of the template entity's entries): the
 * dimension and its order (seq).
 */
public abstract class BaseEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    /** Name of the template entity's entry that holds settings of this kind. */
    protected abstract String entryName();

    /**
     * An empty row of this kind's entry, with seq set: its type is the entry's type, so callers
     * can make more rows like it.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(TemplateModel.ENTITY);
        DynamicObjectCollection rows = template.getDynamicObjectCollection(entryName());
        DynamicObject row = rows.addNew();
        row.set(SEQ, getSeq());
        return row;
    }

    /** The dimension of a row's dimension field, which holds the dimension entity or its id. */
    static Dimension toDimension(Object value) {
        DynamicObject dy = null;
        if (value instanceof DynamicObject) {
            if (((DynamicObject) value).getDataEntityType().getProperty("membermodel") != null) {
                dy = (DynamicObject) value;
            } else {
                value = ((DynamicObject) value).getPkValue();
            }
        }
        if (dy == null) {
            long id = toLong(value);
            if (id == 0L) {
                return null;
            }
            dy = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,shortnumber,fieldmapped",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", id)});
            if (dy == null) {
                return null;
            }
        }
        Dimension dim = new Dimension();
        dim.setId(dy.getLong("id"));
        dim.setNumber(dy.getString("number"));
        dim.setName(dy.getString("name"));
        dim.setDataEntityNumber("bcm_dimension");
        dim.setMemberEntityNumber(dy.getString("membermodel"));
        if (dy.getDataEntityType().getProperty("shortnumber") != null) {
            dim.setShortNumber(dy.getString("shortnumber"));
        }
        if (dy.getDataEntityType().getProperty("fieldmapped") != null) {
            dim.setFieldmapped(dy.getString("fieldmapped"));
        }
        return dim;
    }

    /** The member with the given id of the dimension's member entity; null for no id. */
    static Member toMember(Dimension dim, Object memberId) {
        long id = toLong(memberId);
        if (id == 0L || dim == null || dim.getMemberEntityNumber() == null) {
            return null;
        }
        DynamicObject dy = QueryServiceHelper.queryOne(dim.getMemberEntityNumber(), "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", id)});
        Member member = new Member();
        member.setId(id);
        if (dy != null) {
            member.setNumber(dy.getString("number"));
            member.setName(dy.getString("name"));
        }
        member.setDataEntityNumber(dim.getMemberEntityNumber());
        member.setDimension(dim);
        return member;
    }

    /**
     * Groups entry rows by their dimension (in the order of first appearance) and makes one setting
     * per dimension with the factory; the seq of a setting is the seq of its first row.
     */
    static <E extends BaseEntry> List<E> groupByDimension(DynamicObjectCollection rows, String dimField,
            Function<Dimension, E> factory, RowReader<E> reader) {
        Map<Long, E> byDim = new LinkedHashMap<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object dimValue = row.get(dimField);
                long dimId = toLong(dimValue instanceof DynamicObject ? ((DynamicObject) dimValue).getPkValue() : dimValue);
                E entry = byDim.get(dimId);
                if (entry == null) {
                    Dimension dim = toDimension(dimValue);
                    if (dim == null) {
                        continue;
                    }
                    entry = factory.apply(dim);
                    entry.setDimension(dim);
                    if (row.getDataEntityType().getProperty(SEQ) != null) {
                        entry.setSeq(row.getInt(SEQ));
                    }
                    byDim.put(dimId, entry);
                }
                reader.read(entry, row);
            }
        }
        return new ArrayList<>(byDim.values());
    }

    /** Reads one entry row into a setting. */
    interface RowReader<E> {
        void read(E entry, DynamicObject row);
    }

    static boolean has(DynamicObject row, String field) {
        return row.getDataEntityType().getProperty(field) != null;
    }
}
