package kd.fi.bcm.business.member;

import java.util.List;
import kd.bos.orm.query.QFilter;

public class MemberListUtil {

    public static QFilter buildFilter(long arg0, String arg1, Object arg2) {
        // TODO behaviour
        return null;
    }

    public static List<Long> getMemberList(long arg0, long arg1, int arg2) {
        // TODO behaviour
        return null;
    }
}
