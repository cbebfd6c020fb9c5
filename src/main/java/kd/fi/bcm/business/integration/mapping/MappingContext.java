package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;


public class MappingContext {
    private boolean srcNg;
    private MappingSide target;
    private MappingSide source;

    public boolean isSrcNg() {
        return srcNg;
    }

    public MappingSide getTarget() {
        return target;
    }

    public MappingSide getSource() {
        return source;
    }

    /**
     * The two sides of the scheme: the side whose product is the own consolidation (NG) maps on the
     * consolidation model's dimensions, the other side on the scheme's third-party dimension list.
     */
    private long schemeId;

    /** The id of the scheme the context is for (0 when none). */
    public long getSchemeId() {
        return schemeId;
    }

    public MappingContext(DynamicObject scheme) {
        this.schemeId = scheme == null ? 0L : scheme.getLong("id");
        String srcProduct = scheme == null ? null : scheme.getString("issrc.number");
        this.srcNg = IntegrateProductEnum.NGProduct.getNumber().equals(srcProduct);
        long schemeId = scheme == null ? 0L : scheme.getLong("id");
        long modelId = scheme == null ? 0L : scheme.getLong("model.id");
        MappingSide own = new MappingSide(true, schemeId, modelId);
        MappingSide other = new MappingSide(false, schemeId, modelId);
        this.source = srcNg ? own : other;
        this.target = srcNg ? other : own;
    }

    /** One side of a dimension mapping: the own model's dimensions ("1") or the scheme's third-party dimensions ("2"). */
    public static class MappingSide {
        private final boolean ownModel;
        private final long schemeId;
        private final long modelId;

        MappingSide(boolean ownModel, long schemeId, long modelId) {
            this.ownModel = ownModel;
            this.schemeId = schemeId;
            this.modelId = modelId;
        }

        /** Entity of this side's dimensions. */
        public String getDimEntity() {
            return ownModel ? "bcm_dimension" : "bcm_isbaseentlist";
        }

        /** Where the dimensions come from: "1" the own model, "2" the integration scheme. */
        public String byFrom() {
            return ownModel ? "1" : "2";
        }

        /** Filter of the dimensions that may be picked on this side. */
        public QFilter getDimQFilter(IDataModel model, IFormView view) {
            return ownModel ? new QFilter("model", "=", modelId) : new QFilter("scheme", "=", schemeId);
        }

        /**
         * Filter of the members that may be picked on this side: on the own model, the members of the dimension the page
         * passes in its custom parameter dimDyn (dimensions sharing a member entity, such as the user-defined ones, each list
         * their own).
         */
        public QFilter getDimDetailQFilter(IDataModel model, IFormView view) {
            if (!ownModel) {
                return new QFilter("scheme", "=", schemeId);
            }
            QFilter filter = new QFilter("model", "=", modelId);
            Object dim = view == null ? null : view.getFormShowParameter().getCustomParam("dimDyn");
            if (dim instanceof DynamicObject) {
                filter.and(new QFilter("dimension", "=", ((DynamicObject) dim).getLong("id")));
            }
            return filter;
        }

        /** Member entity of the dimension with this id on this side. */
        public String getDimEntityName(long dimId) {
            DynamicObject dim = ownModel
                    ? QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{new QFilter("id", "=", dimId)})
                    : QueryServiceHelper.queryOne("bcm_isbaseentlist", "entitynumber", new QFilter[]{new QFilter("id", "=", dimId)});
            if (dim == null) {
                return null;
            }
            return ownModel ? dim.getString("membermodel") : dim.getString("entitynumber");
        }

        /** Whether values of this side may be given by fetch formulas (only third-party sides). */
        public boolean hasExpr() {
            return !ownModel;
        }
    }

}
