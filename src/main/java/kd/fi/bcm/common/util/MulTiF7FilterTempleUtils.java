package kd.fi.bcm.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Opens the multi-member picker of a dimension for a filter template.
 */
public class MulTiF7FilterTempleUtils {

    /** The member picker form; intercompany members have their own. */
    public static final String FORM_ID = "bcm_mulmemberf7base_tem";
    public static final String FORM_ID_IC = "bcm_mulmemberf7_tem_ic";

    private MulTiF7FilterTempleUtils() {
    }

    /**
     * The show parameter of the modal picker for the dimension's members: dimension id, model id
     * (also put in the page cache as "KEY_MODEL_ID") and the dimension's name as caption.
     */
    public static FormShowParameter createMulTiF7ShowParameter(IPageCache pageCache, long modelId, String dimNumber,
            String dimName) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("InternalCompany".equals(dimNumber) ? FORM_ID_IC : FORM_ID);
        para.getOpenStyle().setShowType(ShowType.Modal);
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        para.setCustomParam("dimensionid", dimId);
        para.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        if (dimName != null) {
            para.setCaption(dimName);
        }
        if (pageCache != null) {
            pageCache.put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        return para;
    }
}
