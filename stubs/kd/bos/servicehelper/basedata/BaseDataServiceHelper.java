// Stand-in for the host platform: the filter of base data usable by an organisation. The stand-in shares all
// base data with every organisation, so the filter lets every object of the entity pass.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        return QFilter.isNotNull("id");
    }
}
