package kd.fi.bcm.common.util;

import java.io.Serializable;

public class DataEntityUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void addComboToMainEntity(kd.bos.form.container.Container p0, kd.bos.entity.MainEntityType p1, String p2, Object p3, kd.bos.entity.datamodel.IDataModel p4, kd.bos.form.IFormView p5) {
        
    }

    public static void addBasedataF7ToMainEntity(kd.bos.form.container.Container p0, kd.bos.entity.MainEntityType p1, String p2, String p3, Object p4, Object p5) {
        
    }

    public static void addBasedataF7ToMainEntity(kd.bos.form.container.Container p0, kd.bos.entity.MainEntityType p1, String p2, String p3, kd.bos.entity.datamodel.IDataModel p4, kd.bos.form.IFormView p5) {
        
    }

    public static void addBasedataF7ToMainEntity(kd.bos.form.control.Control p0, kd.bos.entity.MainEntityType p1, String p2, String p3, Object p4, kd.bos.form.IFormView p5) {
        
    }

    public static void addBasedataF7ToMainEntity(kd.bos.form.control.Control p0, kd.bos.entity.MainEntityType p1, String p2, String p3, Object p4, Object p5) {
        
    }

    public static kd.bos.metadata.form.control.EntryFieldAp addField2Panel(kd.bos.metadata.form.ContainerAp p0, Class<? extends kd.bos.metadata.entity.commonfield.Field> p1, String p2, String p3, boolean p4) {
        return null;
    }

    public static void addF72Panel(kd.bos.metadata.form.ContainerAp p0, String p1, String p2, String p3, boolean p4) {
        
    }

    public static void addTextFieldToMainEntity(kd.bos.form.container.Container p0, kd.bos.entity.MainEntityType p1, String p2, Object p3, Object p4) {
        
    }

    public static boolean isIncludeShareField(String p0) {
        return false;
    }

    public static boolean checkExistInherentAttribute(String p0, String p1) {
        return false;
    }

    public static void addMultiBasedataF7ToMainEntity(kd.bos.form.container.Container p0, kd.bos.entity.MainEntityType p1, String p2, String p3, kd.bos.entity.datamodel.IDataModel p4, kd.bos.form.IFormView p5) {
        
    }

    public static kd.bos.form.field.BasedataEdit createF7Component(String p0, Object p1, Object p2, kd.bos.orm.query.QFilter p3, Object p4) {
        return null;
    }
}
