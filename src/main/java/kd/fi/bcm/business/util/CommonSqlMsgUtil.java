package kd.fi.bcm.business.util;

import java.util.Date;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/** Fills the common audit fields (creator, create time, modifier, modify time) of a record to save. */
public class CommonSqlMsgUtil {

    /** A new record: creator and modifier the current user, both times now. */
    public static void create(DynamicObject easmap) {
        if (easmap == null) {
            return;
        }
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        setIfPresent(easmap, "creator", user);
        setIfPresent(easmap, "createtime", now);
        setIfPresent(easmap, "modifier", user);
        setIfPresent(easmap, "modifytime", now);
    }

    /** A changed record: modifier the current user, modify time now. */
    public static Object modifi(DynamicObject dyo) {
        if (dyo == null) {
            return null;
        }
        setIfPresent(dyo, "modifier", RequestContext.get().getCurrUserId());
        setIfPresent(dyo, "modifytime", new Date());
        return dyo;
    }

    private static void setIfPresent(DynamicObject dy, String field, Object value) {
        if (dy.getDataEntityType().getProperties().containsKey(field)) {
            dy.set(field, value);
        }
    }

}
