/*
 * Models one loss-carry scheme of a model in memory and turns it back into a bcm_annualaccount
 * row. The row constructor reads the before entry into DimensionScope objects: organisation rows
 * go to the entity scope, scenario rows to the scenario scope, and the rest into schemeDetails
 * keyed by dimension. It then reads the after members from the fields mapped by each carry
 * dimension. toDy reverses this, writing one before row per member and range and setting the after
 * fields. Both directions take their dimensions from getLossCarryDimCtx, a SchemeContext of the
 * model without year and period.
 */
package kd.fi.bcm.business.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * One cross-year (loss) carry scheme of a model, a bcm_annualaccount row: the scopes of the
 * dimensions before the carry (entry annualaccountbefore: dimension, dimensionmember, scope,
 * applytype; the organisation and scenario scopes say where the scheme applies) and the member
 * each dimension carries to (the field named by the dimension's mapped field).
 */
public class LossCarryScheme implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean repeat;
    private int rowIndex;
    private int seq;
    private Boolean open;
    private Map<Dimension,DynamicObject> afterDimenSopeInfo;
    private Map<Dimension,DimensionScope> schemeDetails;
    private DimensionScope applyEntityScope;
    private DimensionScope applySceneScope;
    private long model;

    public LossCarryScheme(DynamicObject annualAccount) {
        Object modelValue = annualAccount.get("model");
        // The model field may hold a loaded reference or a raw id; either way only the id is kept.
        this.model = modelValue instanceof DynamicObject ? ((DynamicObject) modelValue).getLong("id") : LongUtil.toLong(modelValue);
        this.seq = annualAccount.getInt("dseq");
        this.open = annualAccount.getBoolean("isopen");
        this.schemeDetails = new LinkedHashMap<>(8);
        this.afterDimenSopeInfo = new LinkedHashMap<>(8);
        // Dimensions are looked up in a context without year and period, so before rows naming
        // those dimensions find no Dimension and are skipped below.
        SchemeContext ctx = getLossCarryDimCtx(model);
        for (DynamicObject before : annualAccount.getDynamicObjectCollection("annualaccountbefore")) {
            DynamicObject dimensionRow = before.getDynamicObject("dimension");
            Dimension dimension = dimensionRow == null ? null : ctx.getDimensionById(dimensionRow.getLong("id"));
            if (dimension == null) {
                continue;
            }
            String scopeText = before.getString("scope");
            // An empty scope defaults to RangeEnum.VALUE_10, the member alone; any other text must
            // be an integer or parseInt throws.
            int range = scopeText == null || scopeText.isEmpty() ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(scopeText);
            DimensionScope scope;
            if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())) {
                // The first organisation row creates the entity scope and later organisation rows
                // add to that same scope; the scenario branch works the same way.
                scope = applyEntityScope == null ? applyEntityScope = new DimensionScope(String.valueOf(model), dimension) : applyEntityScope;
            } else if (DimTypesEnum.SCENARIO.getNumber().equals(dimension.getNumber())) {
                scope = applySceneScope == null ? applySceneScope = new DimensionScope(String.valueOf(model), dimension) : applySceneScope;
            } else {
                // Keyed by Dimension, whose equality is by id, so rows of one dimension collect in
                // one scope in row order.
                scope = schemeDetails.computeIfAbsent(dimension, d -> new DimensionScope(String.valueOf(model), d));
            }
            // A member repeated within one dimension keeps only its last range, since the scope
            // maps member id to range.
            scope.addDimeMemRange(before.getLong("dimensionmember"), range);
        }
        // Organisation and scenario are excluded here, so only the other carry dimensions read an
        // after member; a dimension whose mapped field is empty on the row is left out of
        // afterDimenSopeInfo.
        for (Dimension dimension : getDimensions(model)) {
            DynamicObject after = annualAccount.getDynamicObject(dimension.getFieldmapped());
            if (after != null) {
                afterDimenSopeInfo.put(dimension, after);
            }
        }
    }

    /**
     * Starts with no seq, no open flag and null apply scopes until the setters fill them.
     */
    public LossCarryScheme(long model) {
        this.model = model;
        this.schemeDetails = new LinkedHashMap<>(8);
        this.afterDimenSopeInfo = new LinkedHashMap<>(8);
    }

    public Map<Dimension,DynamicObject> getAfterDimenSopeInfo() {
        return afterDimenSopeInfo;
    }

    public DimensionScope getApplyEntityScope() {
        return applyEntityScope;
    }

    public DimensionScope getApplySceneScope() {
        return applySceneScope;
    }

    /** The dimensions a carry moves between members: all but the organisation and scenario (which say where it applies) and the year and period. */
    public static List<Dimension> getDimensions(long model) {
        // Works on a copy of the context's dimension list before removing organisation and
        // scenario.
        List<Dimension> dimensions = new ArrayList<>(getLossCarryDimCtx(model).getDimensions());
        dimensions.removeIf(d -> DimTypesEnum.ENTITY.getNumber().equals(d.getNumber()) || DimTypesEnum.SCENARIO.getNumber().equals(d.getNumber()));
        return dimensions;
    }

    /** The model's dimensions a carry scheme names: all but the year and period, which the carry itself moves. */
    public static SchemeContext getLossCarryDimCtx(long model) {
        SchemeContext ctx = new SchemeContext(model);
        ctx.removeIf(d -> DimTypesEnum.YEAR.getNumber().equals(d.getNumber()) || DimTypesEnum.PERIOD.getNumber().equals(d.getNumber()));
        return ctx;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    @SuppressWarnings("rawtypes")
    public Map getSchemeDetails() {
        return schemeDetails;
    }

    public int getSeq() {
        return seq;
    }

    public Boolean isOpen() {
        return open;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setApplyEntityScope(DimensionScope applyEntityScope) {
        this.applyEntityScope = applyEntityScope;
    }

    public void setApplySceneScope(DimensionScope applySceneScope) {
        this.applySceneScope = applySceneScope;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public DynamicObject toDy() {
        // The scopes keep no apply type (except flags), so every before row is saved with applytype "0".
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
        row.set("model", model);
        row.set("dseq", seq);
        row.set("isopen", open);
        DynamicObjectCollection before = row.getDynamicObjectCollection("annualaccountbefore");
        // Before rows come out in detail-dimension insertion order, then organisation, then
        // scenario; a null apply scope is skipped in the loop.
        List<DimensionScope> scopes = new ArrayList<>(schemeDetails.values());
        scopes.add(applyEntityScope);
        scopes.add(applySceneScope);
        for (DimensionScope scope : scopes) {
            if (scope == null) {
                continue;
            }
            Dimension dimension = scope.getDimension();
            Map<Long, String> numbers = new HashMap<>(8);
            // One query per scope fetches its members' numbers for dimmembernum; a member not
            // found in the entity gets a null number.
            for (DynamicObject member : QueryServiceHelper.query(dimension.getEntity(), "id,number",
                    new QFilter[]{new QFilter("id", "in", scope.getMemberRanges().keySet())})) {
                numbers.put(member.getLong("id"), member.getString("number"));
            }
            scope.getMemberRanges().forEach((memberId, range) -> {
                DynamicObject detail = before.addNew();
                detail.set("dimension", dimension.getId());
                detail.set("dimmembernum", numbers.get(memberId));
                detail.set("dimensionmember", memberId);
                detail.set("scope", String.valueOf(range));
                detail.set("applytype", "0");
            });
        }
        // Sets each after member back on the field its dimension maps to, mirroring the
        // constructor.
        afterDimenSopeInfo.forEach((dimension, member) -> row.set(dimension.getFieldmapped(), member));
        return row;
    }
}
