/*
 * Contract for building a quick-analysis solution object from a model, the selected and common
 * members, and the dims the caller wants on rows.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IQuickAnalyticsService {

    /**
     *  生成方案
     */
    DynamicObject buildSolution(long modelId, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, Collection<String> rowDims);
}
