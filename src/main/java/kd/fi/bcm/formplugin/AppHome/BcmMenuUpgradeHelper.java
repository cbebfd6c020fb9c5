/*
 * Decides whether a user should see the menu upgrade notice for the bcm or rpt app type and builds
 * the localized text for it. getMenuUpgradeDescription loads the user's bcm_menuupgrade record for
 * the matching apptype code. If no record exists, or the stored edition is lower than MENUEDITION,
 * the record is created or raised to MENUEDITION and saved, and the text is returned. Otherwise an
 * empty string comes back. A user therefore sees the notice once per edition and app type. Any
 * exception is logged and turns the result into an empty string.
 */
package kd.fi.bcm.formplugin.AppHome;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * BCM助手类:用于BCM应用中管理菜单升级功能
 */
public class BcmMenuUpgradeHelper {
    /**
     * 菜单版本号
     */
    private static final Long MENUEDITION = 20220318L;
    /**
     * Field on bcm_menuupgrade that stores the last menu edition recorded for the user.
     */
    private static final String ME = "menuedition";
    /**
     * 菜单升级分类
     */
    private static final String BCMTYPE = "bcm";
    /**
     * The app-type argument accepted alongside BCMTYPE; any other value selects neither branch in
     * getMenuUpgradeDescription.
     */
    private static final String RPTTYPE = "rpt";

    /**
     * Codes written to and filtered on the apptype field: "bcm" maps to "1" and "rpt" maps to "2".
     */
    private static final String BCM = "1";
    private static final String RPT = "2";

    /**
     * bcm/rpt菜单升级文本区分
     */
    private static final String APPTYPE = "apptype";

    /**
     * Each line is fetched through ResManager.loadKDString with its resource key in the
     * fi-bcm-formplugin project. Section headings are indented by one tab and items by two, lines
     * are separated by "\n", and the final line has no trailing newline.
     */
    private static String getBcmMenuAppUpgradeDescription(){
        StringBuilder description =
                new StringBuilder();
        description.append("\t");
        description.append(ResManager.loadKDString("随着新特性的发布，重新调整了菜单结构及部分命名。","BcmAppHomePlugin_1",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t");
        description.append(ResManager.loadKDString("主要结构变化：","BcmAppHomePlugin_2",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("新增“系统配置”一级菜单，整合原“合并体系”内容；","BcmAppHomePlugin_3",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("新增“智能应用”一级菜单。","BcmAppHomePlugin_4",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("取消“合并录入”二级菜单，整合至“报表编制”；","BcmAppHomePlugin_5",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("取消“期初数初始期间设置”二级菜单，整合至“报表编制”；","BcmAppHomePlugin_6",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("取消“股权查询参数配置”二级菜单，整合至“合并所有权设置”；","BcmAppHomePlugin_7",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("取消“分录折算设置”二级菜单，整合至“调整抵销分录”。","BcmAppHomePlugin_8",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t");
        description.append(ResManager.loadKDString("主要命名变化：","BcmAppHomePlugin_9",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("报表编报（原报表编制）；","BcmAppHomePlugin_10",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("合并所有权设置（原股权关系查询）；","BcmAppHomePlugin_11",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("应用体系（原体系管理）；","BcmAppHomePlugin_12",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("多维数据源配置（原数据源配置）；","BcmAppHomePlugin_13",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("集成取数（原数据集成）。","BcmAppHomePlugin_14",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t");
        description.append(ResManager.loadKDString("更多内容请参考相关社区文档。","BcmAppHomePlugin_15",
                "fi-bcm-formplugin",new Object[0]));

        return description.toString();
    }

    /**
     * Uses the same layout with fewer items. Keys shared with the bcm text are reused; _16 and _17
     * are separate keys for items that end their list here and so close with a full stop.
     */
    private static String getRptMenuAppUpgradeDescription(){
        StringBuilder description =
                new StringBuilder();
        description.append("\t");
        description.append(ResManager.loadKDString("随着新特性的发布，重新调整了菜单结构及部分命名。","BcmAppHomePlugin_1",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t");
        description.append(ResManager.loadKDString("主要结构变化：","BcmAppHomePlugin_2",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("新增“系统配置”一级菜单，整合原“合并体系”内容；","BcmAppHomePlugin_3",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("新增“智能应用”一级菜单。","BcmAppHomePlugin_4",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("取消“期初数初始期间设置”二级菜单，整合至“报表编制”。","BcmAppHomePlugin_16",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t");
        description.append(ResManager.loadKDString("主要命名变化：","BcmAppHomePlugin_9",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("报表编报（原报表编制）；","BcmAppHomePlugin_10",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("应用体系（原体系管理）；","BcmAppHomePlugin_12",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t\t");
        description.append(ResManager.loadKDString("多维数据源配置（原数据源配置）。","BcmAppHomePlugin_17",
                "fi-bcm-formplugin",new Object[0]));
        description.append("\n");
        description.append("\t");
        description.append(ResManager.loadKDString("更多内容请参考相关社区文档。","BcmAppHomePlugin_15",
                "fi-bcm-formplugin",new Object[0]));

        return description.toString();
    }
    /**
     * Used only in the catch block of getMenuUpgradeDescription.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, BcmMenuUpgradeHelper.class);


    /**
     * 获取菜单升级后需要展示的描述文本
     *
     * @return 用户尚未看过当前菜单版本时返回描述文本，否则返回空串
     */
    public static String getMenuUpgradeDescription(Long userId, String appType) {
        // Stays empty when the stored edition is already current, so the caller shows nothing.
        String result = "";
        String description = "";
        // The edition and apptype are loaded so the same object can be modified and saved back.
        String selectField = "user.id,menuedition,apptype";
        QFBuilder menuUpgradeFilter = new QFBuilder();
        menuUpgradeFilter.add(new QFilter("user", "=", userId));
        // For an appType other than "bcm" or "rpt", no apptype filter is added and description
        // stays empty, so the method returns an empty string even when it creates or updates a
        // record.
        if (BCMTYPE.equals(appType)) {
            menuUpgradeFilter.add(new QFilter("apptype", "=", BCM));
            description = getBcmMenuAppUpgradeDescription();
        } else if (RPTTYPE.equals(appType)) {
            menuUpgradeFilter.add(new QFilter("apptype", "=", RPT));
            description = getRptMenuAppUpgradeDescription();
        }
        try {
            DynamicObject isShowTip = BusinessDataServiceHelper.loadSingle("bcm_menuupgrade", selectField, menuUpgradeFilter.toArray());
            // Example: if the stored edition is lower than MENUEDITION, it is raised to
            // MENUEDITION, saved, and the text is returned; the next call then finds equal
            // editions and returns an empty string.
            if(isShowTip != null && MENUEDITION > isShowTip.getLong(ME)){
                isShowTip.set(ME, MENUEDITION);
                result = description;
                SaveServiceHelper.save(new DynamicObject[]{isShowTip});
            }else if(isShowTip == null){
                DynamicObject userData = BusinessDataServiceHelper.newDynamicObject("bcm_menuupgrade");
                userData.set("user", userId);
                userData.set(ME, MENUEDITION);
                if (BCMTYPE.equals(appType)) {
                    userData.set("apptype",BCM);
                } else if (RPTTYPE.equals(appType)) {
                    userData.set("apptype",RPT);
                }
                SaveServiceHelper.save(new DynamicObject[]{userData});
                result = description;
            }

        } catch (Exception e) {
            logger.error(e);
            // Reset is needed because result may already hold the description when the save
            // throws, and in that case no notice should be shown.
            result = "";
        }
        return result;
    }

}
