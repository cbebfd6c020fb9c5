/*
 * Re-parents a form view by reflection. It finds a field named parentView in the view's class
 * hierarchy and clears it, then sets the given parent page id on the show parameter and re-caches
 * that parameter so the new id is kept.
 */
package kd.fi.bcm.formplugin.util;

import java.lang.reflect.Field;

import kd.bos.form.IFormView;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;

public class CloseCallBackUtil {

    public static void reSetParentView(IFormView formView, String parentPageid){
        try {
            // Nothing changes when parentPageid is empty or no class below Object declares
            // parentView; any exception raised along the way is discarded.
            if (StringUtils.isNotEmpty(parentPageid)) {
                Field field= searchParentView(formView.getClass());
                if (field != null) {
                    ReflectionUtils.makeAccessible(field);
                    field.set(formView, null);
                    formView.getFormShowParameter().setParentPageId(parentPageid);
                    formView.cacheFormShowParameter();
                }
            }
        }catch (Exception e){
            // 吞掉异常
        }
    }

    /**
     * getDeclaredField sees only one class's own fields, so each miss recurses to the superclass
     * until Object ends the search with null.
     */
    private static Field searchParentView(Class formViewclass){
        if(formViewclass == Object.class){
            return null;
        }
        try {
            // 沿父类逐级查找 parentView 字段
            return formViewclass.getDeclaredField("parentView");
        }catch (Exception e){
            return searchParentView(formViewclass.getSuperclass());
        }
    }
}
