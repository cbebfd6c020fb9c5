/*
 * Builds the result text shown after a data clear, explaining which dimension combinations could
 * not be removed and why. When new data is created, setTextOfTips reads two custom parameters from
 * the show parameter: a Base64-serialized map of check results and a lead message. It passes them
 * to appendMsg, which writes the lead message and then one numbered section for each non-null
 * list: closed periods, submitted merge processes and audited adjustment entries. appendDim
 * formats each row, and the finished text is stored in the largetextfield field.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 数据清除结果提示界面
 */
public class ModelOlapClearCheckInfoPlugin extends AbstractBaseFormPlugin {


    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        setTextOfTips();
    }

    private void setTextOfTips() {

        FormShowParameter params = this.getView().getFormShowParameter();
        // The map is read under the keys noOpen, merged and adjust, each holding rows of
        // semicolon-separated dimension values; a missing key yields null, and that section is
        // left out of the text.
        Map<String, List<String>> map = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64((String) params.getCustomParam("checkInfos"));
        List<String> noOpen = map.get("noOpen");
        List<String> merged = map.get("merged");
        List<String> adjust = map.get("adjust");
        String msg = (String) params.getCustomParam("msg");
        appendMsg(noOpen, merged, adjust, msg);
    }

    private void appendMsg(List<String> noOpen, List<String> merged, List<String> adjust, String msg) {

        String noOpenMsg1 = ResManager.loadKDString("需要开启无法删维度组织对应的期间；", "ModelOlapClearCheckInfoPlugin_0", "fi-bcm-formplugin", new Object[0]);
        String noOpenMsg2 = ResManager.loadKDString("操作路径:【期间管理】-【打开数据期间】，打开期间后重新执行清除数据操作；", "ModelOlapClearCheckInfoPlugin_1", "fi-bcm-formplugin", new Object[0]);
        String noOpenMsg3 = ResManager.loadKDString("以下是无法删除维度组合的对应期间，仅展示了前10条：", "ModelOlapClearCheckInfoPlugin_2", "fi-bcm-formplugin", new Object[0]);
        String mergedMsg1 = ResManager.loadKDString("需要打回无法删除维度组织对应期间的流程；", "ModelOlapClearCheckInfoPlugin_3", "fi-bcm-formplugin", new Object[0]);
        String mergedMsg2 = ResManager.loadKDString("操作路径:【智能合并】-【流程处理】-【打回】，打回报表后重新执行清除数据操作；", "ModelOlapClearCheckInfoPlugin_4", "fi-bcm-formplugin", new Object[0]);
        String mergedMsg3 = ResManager.loadKDString("以下是无法删除维度组合对应智能合并流程已提交的期间，仅展示了前10条：", "ModelOlapClearCheckInfoPlugin_5", "fi-bcm-formplugin", new Object[0]);
        String adjustMsg1 = ResManager.loadKDString("需要对无法删除的维度组合的分录进行反审核；", "ModelOlapClearCheckInfoPlugin_6", "fi-bcm-formplugin", new Object[0]);
        String adjustMsg2 = ResManager.loadKDString("操作路径:【查询分析】-【调整抵销查询】-【新增】，在【维度过滤】中输入需要删除的维度组合点击【查询】按钮，找到审核的分录点击【打回】,打回后执行数据清除操作；", "ModelOlapClearCheckInfoPlugin_7", "fi-bcm-formplugin", new Object[0]);
        String adjustMsg3 = ResManager.loadKDString("以下是调整抵销分录生成的维度组合，需反审核调整抵销分录,仅展示前10条；", "ModelOlapClearCheckInfoPlugin_8", "fi-bcm-formplugin", new Object[0]);
        String org = ResManager.loadKDString("组织：", "ModelOlapClearCheckInfoPlugin_9", "fi-bcm-formplugin", new Object[0]);
        String scene = ResManager.loadKDString("情景：", "ModelOlapClearCheckInfoPlugin_10", "fi-bcm-formplugin", new Object[0]);
        String year = ResManager.loadKDString("财年：", "ModelOlapClearCheckInfoPlugin_11", "fi-bcm-formplugin", new Object[0]);
        String period = ResManager.loadKDString("期间：", "ModelOlapClearCheckInfoPlugin_12", "fi-bcm-formplugin", new Object[0]);
        String process = ResManager.loadKDString("过程：", "ModelOlapClearCheckInfoPlugin_13", "fi-bcm-formplugin", new Object[0]);
        String rptNum = ResManager.loadKDString("调整抵销分录编码：", "ModelOlapClearCheckInfoPlugin_14", "fi-bcm-formplugin", new Object[0]);
        // The lead message comes first; StringBuilder rejects a null string, so the msg parameter
        // must be present.
        StringBuilder sb = new StringBuilder(msg);
        // Uses the platform line separator, so line breaks follow the operating system the server
        // runs on.
        String enter = System.getProperty("line.separator");
        sb.append(enter);
        if (noOpen != null) {
            sb.append("1.");
            sb.append(noOpenMsg1).append(enter)
                    .append(noOpenMsg2).append(enter)
                    .append(noOpenMsg3).append(enter);
            noOpen.forEach(x -> appendDim(x, sb, org, scene, year, period, null, null, enter));
        }
        if (merged != null) {
            // Section numbers count only the sections actually shown: with no closed-period list
            // the merge section is 1, otherwise it is 2.
            String seq = noOpen != null ? "2." : "1.";
            sb.append(seq);
            sb.append(mergedMsg1).append(enter)
                    .append(mergedMsg2).append(enter)
                    .append(mergedMsg3).append(enter);
            merged.forEach(x -> appendDim(x, sb, org, scene, year, period, null, null, enter));
        }
        if (adjust != null) {
            // Example: noOpen null and merged present gives 2, both null gives 1, and both present
            // gives 3. Only adjustment rows pass the process and entry-number labels, which makes
            // appendDim print six parts.
            String seq = noOpen != null && merged != null ? "3." : ((noOpen == null && merged == null) ? "1." : "2.");
            sb.append(seq);
            sb.append(adjustMsg1).append(enter)
                    .append(adjustMsg2).append(enter)
                    .append(adjustMsg3).append(enter);
            adjust.forEach(x -> appendDim(x, sb, org, scene, year, period, process, rptNum, enter));
        }
        this.getModel().setValue("largetextfield", sb.toString());
    }

    /**
     * Formats one row as labelled organization, scenario, year and period values on a single line;
     * row must be non-null.
     */
    private void appendDim(String row, StringBuilder sb, String orgLabel, String scene, String year, String period, String process, String rptNum, String enter) {

        String[] dims = row.split(";");
        // Rows whose part count is neither 4 nor 6 are skipped without output. Example:
        // "E1;S1;FY1;P1" gives the four labelled values joined by commas.
        if (dims.length == 4 || dims.length == 6) {
            sb.append(orgLabel).append(dims[0]).append(",");
            sb.append(scene).append(dims[1]).append(",");
            sb.append(year).append(dims[2]).append(",");
            sb.append(period).append(dims[3]);
            // When either extra label is empty, as for closed-period and merge rows, only the
            // first four parts print; otherwise parts five and six follow as process and entry
            // number.
            if (StringUtils.isEmpty(process) || StringUtils.isEmpty(rptNum)) {
                sb.append(enter);
            } else {
                sb.append(",");
                sb.append(process).append(dims[4]).append(",");
                sb.append(rptNum).append(dims[5]).append(enter);
            }
        }
    }


}
