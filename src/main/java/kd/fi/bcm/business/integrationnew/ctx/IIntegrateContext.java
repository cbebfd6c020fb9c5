package kd.fi.bcm.business.integrationnew.ctx;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.common.Pair;

/**
 * The context of one run of a data-integration scheme: the data address (model, year, period,
 * organisation, currency as id and number), the scheme, the templates, the dimension mappings
 * and further named parameters.
 */
public interface IIntegrateContext {

    Pair<Long, String> getModel();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getOrg();

    Pair<Long, String> getCurrency();

    /** The scheme (its id and number). */
    Pair<Long, String> getSchema();

    Set<Long> getTemplateIds();

    /** Default members of the target dimensions, by target dimension id. */
    Map<Long, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap();

    DimMappedRelation getMappedRelation();

    void putCustomParam(String key, Object value);

    /** A named parameter, typed as the caller needs it. */
    <T> T getCustomParam(String key);
}
