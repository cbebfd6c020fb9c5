/*
 * Loads the model's dimensions once, ordered by dseq, and answers lookups from that list. Lookups
 * by number ignore case and return the first match; the lookup by id scans for an equal id.
 * Nothing is reloaded, so dimensions added after construction are not seen.
 */
package kd.fi.bcm.business.dimension.data;

import java.util.List;
import kd.fi.bcm.business.scheme.Dimension;

public class DimensionMsgCache {
    private List<Dimension> allDimensionMsg;

    public DimensionMsgCache(long modelId) {
        // The model's dimensions, in their order.
        allDimensionMsg = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension",
                "id,number,name,shortnumber,fieldmapped,membermodel,issysdimension,dseq",
                new kd.bos.orm.query.QFilter("model", "=", modelId).toArray(), "dseq")) {
            allDimensionMsg.add(new Dimension(row));
        }
    }

    public List<Dimension> getAllDimensionMsg() {
        return allDimensionMsg;
    }

    /**
     * 0 when the model has no dimension with that number.
     */
    public long getDimId(String dimnumber) {
        Dimension dim = findDim(dimnumber);
        return dim == null ? 0L : dim.getId();
    }

    /**
     * Null when no loaded dimension has the id.
     */
    public String getNUmberById(long dimensionId) {
        for (Dimension dim : getAllDimensionMsg()) {
            if (dim.getId() == dimensionId) {
                return dim.getNumber();
            }
        }
        return null;
    }

    public String getName(String dimnumber) {
        Dimension dim = findDim(dimnumber);
        return dim == null ? null : dim.getName();
    }

    public int getSeq(String number) {
        // The dimension's sequence (dseq), which the member pickers open with; 0 when the model has no such dimension.
        Dimension dim = findDim(number);
        return dim == null ? 0 : dim.getSeq();
    }

    /** The dimension with the number (case ignored, so control keys match too). */
    private Dimension findDim(String number) {
        // A null number finds nothing.
        if (number == null || allDimensionMsg == null) {
            return null;
        }
        for (Dimension dim : allDimensionMsg) {
            if (number.equalsIgnoreCase(dim.getNumber())) {
                return dim;
            }
        }
        return null;
    }
}
