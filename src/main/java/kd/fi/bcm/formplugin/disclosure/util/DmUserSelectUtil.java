/*
 * Reads the disclosure model id from the user's saved selection for a view. An id is returned only
 * if a fidm_model record with that id has status '1'; otherwise the result is an empty string.
 * Within one thread the result for a page is cached. Saving resolves the view's application and
 * passes it on with the id.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DmUserSelectUtil
{
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DmUserSelectUtil.class);

    public static String getDmModelIdAfterCreateNewData(IFormView formView){
        // The key is the page id plus "dmmodel", so repeated calls in the same thread query the
        // selection and model only once per page.
        return ThreadCache.get(formView.getPageId()+"dmmodel",()-> getDmSelectModelId(formView));
    }

    public static UserSelectModel getDmSelectModel(IFormView formView){
        UserSelectModel userselect =UserSelectUtil.getDmUserSelectAfterCreateNewData(formView);
        return userselect;
    }
    public static String getDmSelectModelId(IFormView formView){
        UserSelectModel userselect =UserSelectUtil.getDmUserSelectAfterCreateNewData(formView);
        // Missing selection and disabled model both give "", so callers must treat an empty string
        // as no model.
        if(Objects.isNull(userselect)){
            return "";
        }
        String dmModel = userselect.getDmmodel();
        boolean isEnable = isEnableModel(dmModel);
        if(isEnable){
            return dmModel;
        }else{
            return "";
        }
    }
    private static boolean isEnableModel(String dmModel) {
        Long dmModelId = LongUtil.toLong(dmModel);
        QFBuilder qfBuilder=new QFBuilder();
        qfBuilder.add("id","=",dmModelId);
        // Status is compared with the char '1' as the enabled value.
        qfBuilder.add("status","=", '1');
        return  QueryServiceHelper.exists("fidm_model", qfBuilder.toArray());
    }

    public static void savetDmUserSelectModel(IFormView formView,String dmmodelId){
        // The application is taken from the view, so the selection is saved against the app the
        // form belongs to.
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        UserSelectUtil.savetDmUserSelectModel(dmmodelId,application);
    }




}
