package kd.fi.bcm.common.papertemplate;

// AUTO-SKELETON
import java.io.Serializable;

public class PaperTemplateSceneSettingHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object formateDisplay(String p0, String p1, String p2, String p3) {
        return null;
    }

    public static kd.fi.bcm.common.Pair<String, java.util.List<java.util.Map<String, Object>>> getItemAndNameByDyn(kd.bos.dataentity.entity.DynamicObjectCollection p0) {
        return null;
    }
}
