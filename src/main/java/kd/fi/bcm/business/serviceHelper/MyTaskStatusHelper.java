package kd.fi.bcm.business.serviceHelper;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class MyTaskStatusHelper {

    public static Date completeOrUndo(String arg0, Long[] arg1) {
        // TODO behaviour
        return null;
    }

    public static void completeOrUndo4Report(String arg0, Long[] arg1, boolean arg2) {
        // TODO behaviour
    }

    public static void deleteTaskStatusRecord(QFilter[] arg0) {
        // TODO behaviour
    }

    public static void refreshTaskStatusRecord(DynamicObjectCollection arg0) {
        // TODO behaviour
    }

    public static void refreshTaskStatusRecord(DynamicObject[] arg0) {
        // TODO behaviour
    }

    public static void refreshTaskStatusRecord4Model(String arg0) {
        // TODO behaviour
    }

    public static void refreshTaskStatusRecord4TempleteID(Long[] arg0) {
        // TODO behaviour
    }

    public static void synchronizeTaskStatus(DynamicObject[] arg0, boolean arg1) {
        // TODO behaviour
    }

    public static void synchronizeTaskStatusForPK(Object[] arg0, boolean arg1) {
        // TODO behaviour
    }
}
