package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dimension mappings of an integration scheme: for each target dimension (by id) its single
 * dimension mapping (the mapped source dimension, if any) and the default members it takes.
 */
public class DimMappedRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A dimension with the default members it takes when no member is mapped. */
    public static class DimAndDefValRela implements Serializable {

        private static final long serialVersionUID = 1L;

        private final MappedDimItem dimension;

        private final List<MappedDimItem> defVals = new ArrayList<>();

        public DimAndDefValRela(MappedDimItem dimension) {
            this.dimension = dimension;
        }

        public MappedDimItem getDimension() {
            return dimension;
        }

        public List<MappedDimItem> getDefVals() {
            return defVals;
        }
    }

    /** One side of a single dimension mapping. */
    public static class MappedSide implements Serializable {

        private static final long serialVersionUID = 1L;

        private final MappedDimItem dimItem;

        public MappedSide(MappedDimItem dimItem) {
            this.dimItem = dimItem;
        }

        public MappedDimItem getDimItem() {
            return dimItem;
        }
    }

    /** The mapping of one target dimension: the stored mapping's id and the source side (null when no source is mapped). */
    public static class SingleDimRelation implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Long dimMappedId;

        private final MappedSide sourceDimItem;

        public SingleDimRelation(Long dimMappedId, MappedSide sourceDimItem) {
            this.dimMappedId = dimMappedId;
            this.sourceDimItem = sourceDimItem;
        }

        public Long getDimMappedId() {
            return dimMappedId;
        }

        public MappedSide getSourceDimItem() {
            return sourceDimItem;
        }
    }

    private final Map<Long, SingleDimRelation> singleByTargetDim = new HashMap<>();

    public void putSingleDimRelation(Long targetDimId, SingleDimRelation relation) {
        singleByTargetDim.put(targetDimId, relation);
    }

    /** The mapping of the target dimension; a relation without source when the dimension is not mapped. */
    public SingleDimRelation getSingeDimRelationByDimId(Long targetDimId) {
        SingleDimRelation r = singleByTargetDim.get(targetDimId);
        return r == null ? new SingleDimRelation(null, null) : r;
    }
}
