/*
 * Wraps the base list query result so that every summary result strips trailing zeros from its
 * displayed numbers.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.bos.entity.list.QueryResult;
import kd.bos.mvc.list.ListDataProvider;

public class ListDataProviderExt4AdjustDate extends ListDataProvider {

	@Override
    public QueryResult getQueryResult(){
        QueryResult queryResult = super.getQueryResult();
        queryResult.getSummaryResults().forEach(p->p.getNumberPrecision().setStripTrailingZeros(true));
        return queryResult;
    }
}
