/*
 * Read-only view of a resolved fetch: id and number pairs per base dimension, process and template
 * lists, extra dimension filters, and the EC/DC currency mapping.
 */
package kd.fi.bcm.formplugin.intergration.bifetch.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

public interface IBIFetchContext {
    Pair<Long, String> getCurrency();
    Pair<Long, String> getYear();
    Pair<Long, String> getPeriod();
    Pair<Long, String> getOrg();
    Pair<Long, String> getModel();
    Pair<Long, String> getScene();
    List<String> getProcessList();
    List<String> getTmplList();
    Map<String, Object> getScope();
    Pair<String, String> getEC2RealCurrency();
}
