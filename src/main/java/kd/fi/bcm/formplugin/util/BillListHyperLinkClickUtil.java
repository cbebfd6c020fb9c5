/*
 * Reads the focused row of the bill list that raised a hyperlink click, returning either its
 * primary key or one record of the list's entity, queried by that key.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillListHyperLinkClickUtil {

    public static DynamicObject getDynamicObjectFromEvt(HyperLinkClickArgs args, String selectFields){
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        list.getFocusRowPkId();
        QFilter filter = new QFilter("id", "=", list.getFocusRowPkId());
        // selectFields is passed straight to queryOne as the field list; the lookup matches on id
        // and returns at most one row.
        return QueryServiceHelper.queryOne(list.getEntityType().getName(), selectFields, new QFilter[]{filter});
    }

    public static Object getObjectPkIdFromEvt(HyperLinkClickArgs args){
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        return  billList.getFocusRowPkId();
    }

}
