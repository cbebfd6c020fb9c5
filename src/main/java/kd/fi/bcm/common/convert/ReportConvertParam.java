package kd.fi.bcm.common.convert;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * A report currency conversion: the path of currencies (id, number) from the entity currency to
 * the target, and the conversion scope.
 */
public class ReportConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Pair<Long, String>> cvtPath;
    private final String cvtScope;

    public ReportConvertParam(List<Pair<Long, String>> cvtPath, String cvtScope) {
        this.cvtPath = cvtPath;
        this.cvtScope = cvtScope;
    }

    public List<Pair<Long, String>> getCvtPath() {
        return cvtPath;
    }

    public String getCvtScope() {
        return cvtScope;
    }
}
