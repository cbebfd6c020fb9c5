/*
 * Static helpers shared by form plugins: a scenario/year change handler that clears the period
 * field when it no longer fits, a permission check that picks the isolation dimension by
 * application, and key builders for member F7 controls. propertyChanged reads and writes the
 * plugin's view model directly and queries member trees to decide whether the chosen period is
 * still valid.
 */
package kd.fi.bcm.formplugin;

import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.util.PeriodUtils;

public class BcmBasePluginUtil {


    /**
     * Application ids compared with appId in checkPermission; either one selects fidm_model as the
     * permission dimension.
     */
    private final static String FIDM_APP_ID = "2IFNVZ0SS0W4";
    private final static String FAR_APP_ID = "2K++OWYYMS5J";



    /**
     * Acts only on "scenario" and "year" edits, and only when the form has a "period" field that
     * holds a record.
     */
    public static void propertyChanged(AbstractFormPlugin plugin,PropertyChangedArgs e){
        String propertyName = e.getProperty().getName();
        if("scenario".equals(propertyName)){
            if (plugin.getView().getModel().getDataEntityType().getProperties().containsKey("period") && (plugin.getView().getModel().getValue("period") instanceof DynamicObject)) {
                Object obj =  plugin.getView().getModel().getValue("scenario");
                DynamicObject periodObj =  (DynamicObject)plugin.getView().getModel().getValue("period");
                // The period is cleared when the scenario is empty, or when no bcm_scenemembertree
                // row has this scenario id with the period among its sceneperiod entries.
                boolean isNeedClean = false;
                if(obj == null) {
                    isNeedClean = true;
                }else{
                    if(obj instanceof DynamicObject){
                        DynamicObject sceneObj =  (DynamicObject) plugin.getView().getModel().getValue("scenario");
                        long sceneId = sceneObj.getLong("id");
                        long periodId = periodObj.getLong("id");
                        QFilter idFilter = new QFilter("id", "=",sceneId);
                        QFilter filter = new QFilter("sceneperiod.fbasedataid", "=",periodId);
                        if(!QueryServiceHelper.exists("bcm_scenemembertree",new QFilter[]{idFilter,filter})){
                            isNeedClean = true;
                        }
                    }
                }
                if(isNeedClean){
                    // Set on the data entity and then refreshed with updateView so the view shows
                    // the cleared period.
                    plugin.getView().getModel().getDataEntity().set("period", null);
                    plugin.getView().updateView("period");
                }
            }

        }else if("year".equals(propertyName)){
            if(plugin.getView().getModel().getValue("year") instanceof DynamicObject && plugin.getView().getModel().getDataEntityType().getProperties().containsKey("period") && (plugin.getView().getModel().getValue("period") instanceof DynamicObject)){
                DynamicObject yearObj = (DynamicObject) plugin.getView().getModel().getValue("year");
                DynamicObject periodObj = (DynamicObject) plugin.getView().getModel().getValue("period");
                if(yearObj == null || periodObj == null) {
                    return;
                }
                String periodNum = periodObj.getString("number");
                // Only non-standard periods whose number starts with "M_M" are checked against the
                // year; standard month periods are kept.
                if(periodNum.startsWith("M_M") && !PeriodUtils.isStandardMonthPeriod(periodNum)){
                    long periodId = periodObj.getLong("id");
                    String yearNum = yearObj.getString("number");
                    // The year number is matched as a substring of the period's useyear in
                    // bcm_periodmembertree. If no row matches the period id, the period is
                    // cleared.
                    QFilter filter = new QFilter("useyear", "like","%"+yearNum+"%");
                    filter.and(new QFilter("isadjust", "=","1"));
                    filter.or(new QFilter("isadjust", "!=","1"));
                    QFilter idFilter = new QFilter("id", "=",periodId);
                    if(!QueryServiceHelper.exists("bcm_periodmembertree",new QFilter[]{filter,idFilter})){
                        plugin.getView().getModel().getDataEntity().set("period", null);
                        plugin.getView().updateView("period");
                    }
                }
            }
        }
    }

    public static int checkPermission(long userId, long dimObjId, String appId, String entityNum, String permItemId){
        // When the system property isGalaxySystem is "true" (any case), the check runs against
        // bos_org with dimension id 0 and dimObjId is not used. Otherwise the dimension type is
        // bcm_model, or fidm_model for the two application ids above.
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        int permResult;
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
           permResult = PermissionServiceHelper.checkPermission(userId, "bos_org", 0L, appId, entityNum, permItemId);
        }else{
            String permIsoDimType = "bcm_model";
            if(Objects.equals(FIDM_APP_ID, appId)|| Objects.equals(FAR_APP_ID, appId)){
                permIsoDimType = "fidm_model";
            }
            permResult = PermissionServiceHelper.checkPermission(userId, permIsoDimType, dimObjId, appId, entityNum, permItemId);
       }
        return permResult;
    }

    /**
     * For example, ("bcm_userdefinedmembertree", "UD1") gives "bcm_userdefinedmembertree_ud1",
     * while ("bcm_entitymembertree", "X") gives "bcm_entitymembertree". Locale.ENGLISH keeps the
     * lowercasing independent of the server locale.
     */
    public static String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return (isUserDefineDimension(memberEntityNumber) ? memberEntityNumber + "_" + dimNumber : memberEntityNumber)
                .toLowerCase(Locale.ENGLISH);
    }

    public static boolean isUserDefineDimension(String memberEntityNumber) {
        // Prefix match, so any entity number that starts with this name counts.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }

}
