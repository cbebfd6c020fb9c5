// Stand-in for another app of the host platform, the general ledger (fi/gl): whether the account books are closed for a
// period, from the books entered on the plain page gl_accountbook (their organisation and current period, bd_period).
package kd.bos.servicehelper.apps.fi.gl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLAccountBookService {

    /**
     * For each organisation (number) with an account book (of the book type, any when none is given): whether its books are
     * closed for the year and period, that is each book's current period lies after it. Organisations without a book are
     * not answered.
     */
    public Map<String, Boolean> isAccountBookCloseBatch(List<String> orgNumbers, Long bookTypeId, String year, String period) {
        QFilter filter = new QFilter("org.number", "in", orgNumbers);
        if (bookTypeId != null) {
            filter.and(new QFilter("bookstype", "=", bookTypeId));
        }
        int asked = Integer.parseInt(year) * 100 + Integer.parseInt(period);
        Map<String, Boolean> closed = new LinkedHashMap<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org.number,curperiod.periodyear,curperiod.periodnumber", filter.toArray())) {
            int current = book.getInt("curperiod.periodyear") * 100 + book.getInt("curperiod.periodnumber");
            closed.merge(book.getString("org.number"), current > asked, Boolean::logicalAnd);
        }
        return closed;
    }
}
