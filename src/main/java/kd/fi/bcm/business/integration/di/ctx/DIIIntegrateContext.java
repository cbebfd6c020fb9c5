package kd.fi.bcm.business.integration.di.ctx;

import java.util.List;
import java.util.Map;

/** The mappings a data-integration run resolves members with. */
public interface DIIIntegrateContext {

    /** The simple mapping rows whose target dimension has this number; null when there are none. */
    List<DIMappedRow> getSimpleMappingByKey(String targetDimNumber);

    /** Target dimension number -> its default target member numbers. */
    Map<String, List<String>> getDefMapping();
}
