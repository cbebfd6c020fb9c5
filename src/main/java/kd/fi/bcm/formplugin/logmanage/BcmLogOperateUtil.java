/*
 * Holds static helpers shared by the log list plugins: one checks that two forms exist as form
 * metadata, and one opens a given bill form as a list in a new main tab.
 */
package kd.fi.bcm.formplugin.logmanage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class BcmLogOperateUtil {

    /**
     * 校验元数据是否都存在
     */
    public static boolean checkClassification(String webFormNum, String inhFormNum) {
        boolean isExistWebData = MetadataDao.getIdByNumber(webFormNum, MetaCategory.Form) != null;
        boolean isExistVData = MetadataDao.getIdByNumber(inhFormNum, MetaCategory.Form) != null;
        // True only when both numbers resolve to a form metadata id; if either lookup returns
        // null, the result is false.
        return (isExistWebData && isExistVData);
    }

    /**
     * 打开新日志列表
     */
    public static void oppenNewLog(String billFormId, IFormView formView) {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId(billFormId);
        // The list is shown through the standard bos_list form, with billFormId choosing which
        // records it lists.
        show.setFormId("bos_list");
        show.setCaption(ResManager.loadKDString("上机操作日志", "BcmLogOperactionListPlugin_4", "fi-bcm-formplugin",
            new Object[0]));
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formView.showForm(show);
    }
}
