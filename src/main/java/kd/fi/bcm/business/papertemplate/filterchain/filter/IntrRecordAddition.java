/*
 * Stores neither constructor's arguments; a filter chain given this filter leaves its template ids
 * unchanged.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

public class IntrRecordAddition {

    public IntrRecordAddition(Object templateIds, Long sceneId) {
    }

    public IntrRecordAddition(Set<Long> templateIds, HashSet<Long> orgIds, long sceneId, long yearId, long periodId) {
    }
}
