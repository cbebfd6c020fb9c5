/*
 * Turns the result of an extension-data clearing run, passed in through the form's custom
 * parameters, into a plain-text log that the user downloads. On load, the model id is put in the
 * page cache, and the model's show number is looked up and cached as well. When the detail button
 * is clicked, six result lists are parsed. In two of them, scene, year and period ids are replaced
 * by member numbers, and an overall flag of success, partial success or failure is worked out. The
 * log is built in one StringBuilder in a fixed order (header, chosen dimensions, result lines),
 * stored in the temp file cache and sent to the client as a download, and then the form closes.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * Description 拓展数据清除
 */
public class ExtendsDataDumpLogPlugin extends AbstractBaseFormPlugin implements DynamicPage {
    /**
     * Shared logger; the text built so far and the result flag are written to it before the result
     * lines are added.
     */
    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtendsDataDumpLogPlugin.class);

    // 详细日志
    private static final String BTN_MORE = "btn_more";

    /**
     * Key of the custom parameter that carries the model id; toString is called on its value
     * directly, so it must be present.
     */
    private static final String MODEL_ID = "model";
    /**
     * Appended after every log line, so the file uses CRLF line breaks.
     */
    private static final String enter = "\r\n";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the detail button is registered; click ignores any other key.
        this.addClickListeners(BTN_MORE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id from the show parameter goes into the page cache before the lookup below,
        // and the model's show number is then cached under a second key.
        getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam(MODEL_ID).toString());

        QFilter qf = new QFilter("id", "=", getModelId());
        String modelNumber = QueryServiceHelper.queryOne("bcm_model", "id, shownumber", qf.toArray()).getString("shownumber");
        getPageCache().put("KEY_MODEL_NUMBER", modelNumber);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        if (BTN_MORE.equals(key)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // result_log maps each list name to a JSON array, and each array is re-parsed from its
            // text into a list of strings, so all six keys must be present.
            Map<String, JSONArray> result = (Map<String, JSONArray>) formShowParameter.getCustomParam("result_log");
            // Entries here and in noFitMergeDims are semicolon-joined strings: field 0 is printed
            // as the extension model, field 1 as the organisation, and fields 2 to 4 hold scene,
            // year and period ids.
            List<String> noOpenDims = JSONArray.parseArray(result.get("noOpenDims").toString(), String.class); // 未开启的维度
            List<String> noFitMergeDims = JSONArray.parseArray(result.get("noFitMergeDims").toString(), String.class); // 不符合合并的维度
            List<String> noCompleteRepDims = JSONArray.parseArray(result.get("noCompleteRepDims").toString(), String.class); // 未完成编报的维度
            // Entries in mapped and mappedInv carry six semicolon-separated fields, with field 5
            // being the referencing report or sheet, and they are printed without any id lookup.
            List<String> mapped = JSONArray.parseArray(result.get("mapped").toString(), String.class); // 引用关系
            List<String> noInvSheetsDims = JSONArray.parseArray(result.get("noInvSheetsDims").toString(), String.class);
            List<String> mappedInv = JSONArray.parseArray(result.get("mappedInv").toString(), String.class);

            // 把noOpenDims、noFitMergeDims中的维度id映射为对应的维度编码
            List<String[]> noOpenDimNums = new ArrayList<>(16);
            List<String[]> noFitMergeDimNums = new ArrayList<>(16);
            // Fills the two output lists with copies of the entries in which the scene, year and
            // period ids are replaced by member numbers.
            getAllNumsByIds(noOpenDims, noFitMergeDims, noOpenDimNums, noFitMergeDimNums);

            String dumpResultFlag = "0"; // 0成功，1部分成功，2失败
            // The flag weighs two groups: the failure lists (noOpenDims, noFitMergeDims, mapped,
            // mappedInv) and the pair noCompleteRepDims and noInvSheetsDims. Both groups non-empty
            // gives 1, e.g. one noOpenDims entry plus two noCompleteRepDims entries; only the
            // failure group non-empty gives 2; an empty failure group gives 0 whatever the other
            // group holds.
            if (!((noOpenDims.size() == 0 && noFitMergeDims.size() == 0 && mapped.size() == 0 && mappedInv.size() == 0) || (noCompleteRepDims.size() == 0 && noInvSheetsDims.size() == 0))) {
                dumpResultFlag = "1";
            } else if ((noOpenDims.size() != 0 || noFitMergeDims.size() != 0 || mapped.size() != 0 || mappedInv.size() != 0) && noCompleteRepDims.size() == 0 && noInvSheetsDims.size() == 0) {
                dumpResultFlag = "2";
            }
            // 最终拼接完成的日志文件信息
            printDetailLog(mapped, mappedInv, noOpenDimNums, noFitMergeDimNums, dumpResultFlag);
        }
    }

    /**
     * 生成文件
     */
    private void printDetailLog(List<String> mapped, List<String> mappedInv, List<String[]> noOpenDimNums, List<String[]> noFitMergeDimNums, String dumpResultFlag) {

        // 文件头编写
        StringBuilder fileContent = new StringBuilder(32);
        // 首先拼接文件头信息
        splicingFileHeader(fileContent);
        // 拼接选择的数据模型维度
        splicingChoiceDims(fileContent);
        // splicingResult finishes the text and also saves it, starts the download and closes the
        // form, so it must run after the header and dimension sections.
        splicingResult(fileContent, mapped, mappedInv, noOpenDimNums, noFitMergeDimNums, dumpResultFlag);

    }

    /**
     * Appends the headline chosen by the flag and, for any flag other than 0, one line per failure
     * entry; then stores the whole text as a timestamped temp file and sends its URL to the
     * client.
     */
    private void splicingResult(StringBuilder fileContent, List<String> mapped, List<String> mappedInv, List<String[]> noOpenDimNums, List<String[]> noFitMergeDimNums, String dumpResultFlag) {
        LOG.info("fileContent = " + fileContent);
        LOG.info("dumpResultFlag = " + dumpResultFlag);

        // Any flag value other than 0 or 1 falls through to the failure headline.
        if ("0".equals(dumpResultFlag)) {
            // 拓展数据清除成功。
            fileContent.append(ResManager.loadKDString("拓展数据清除成功。", "ExtendsDataDumpPlugin_21", "fi-bcm-formplugin", new Object[]{})).append(enter);
        } else if ("1".equals(dumpResultFlag)) {
            // 部分成功，失败清单如下：
            fileContent.append(ResManager.loadKDString("部分成功，失败清单如下：", "ExtendsDataDumpPlugin_22", "fi-bcm-formplugin", new Object[]{})).append(enter);
        } else {
            // 拓展数据清除失败，失败清单如下：
            fileContent.append(ResManager.loadKDString("拓展数据清除失败，失败清单如下：", "ExtendsDataDumpPlugin_23", "fi-bcm-formplugin", new Object[]{})).append(enter);
        }

        if (!"0".equals(dumpResultFlag)) {
            for (String[] noOpenDimNum : noOpenDimNums) {
                //  拓展数据模型“%1$s”数据清除失败，失败原因是期间未开启或已关闭（组织：%5$s，财年：%3$s，期间：%4$s，情景：%2$s）。
                String appendInfo = ResManager.loadKDString("拓展数据模型“%1$s”数据清除失败，失败原因是期间未开启或已关闭（组织：%5$s，财年：%3$s，期间：%4$s，情景：%2$s）。", "ExtendsDataDumpPlugin_24", "fi-bcm-formplugin", new Object[]{});

                // The arguments are reordered to fit the placeholders: field 0 fills %1 (model),
                // field 2 fills %2 (scene), field 3 fills %3 (year), field 4 fills %4 (period) and
                // field 1 fills %5 (organisation); a member that was not found prints as null.
                fileContent.append(String.format(appendInfo, noOpenDimNum[0], noOpenDimNum[2], noOpenDimNum[3], noOpenDimNum[4], noOpenDimNum[1])).append(enter);
            }
            for (String[] noFitMergeDimNum : noFitMergeDimNums) {
                //拓展数据清除失败，失败原因：智能合并流程已提交或已归档。（拓展数据模型：%1$s，情景：%2$s，财年：%3$s，期间：%4$s，组织：%5$s）。
                String appendInfo = ResManager.loadKDString("拓展数据清除失败，失败原因：智能合并流程已提交或已归档。（拓展数据模型：%1$s，情景：%2$s，财年：%3$s，期间：%4$s，组织：%5$s）。", "ExtendsDataDumpPlugin_25", "fi-bcm-formplugin", new Object[]{});

                fileContent.append(String.format(appendInfo, noFitMergeDimNum[0], noFitMergeDimNum[2], noFitMergeDimNum[3], noFitMergeDimNum[4], noFitMergeDimNum[1])).append(enter);
            }
            // mapped entries are split only here, so their scene, year and period fields print
            // exactly as received, and field 5 fills %6.
            for (String ext2Tem : mapped) {
                String[] mapping = ext2Tem.split(";");
                // 拓展数据模型“%1$s”数据清除失败，失败原因：引用模型的“%6$s”报表已经编制完成或已上报。（组织：%5$s，财年：%3$s，期间：%4$s，情景：%2$s）。
                String appendInfo = ResManager.loadKDString("拓展数据模型“%1$s”数据清除失败，失败原因：引用模型的“%6$s”报表已经编制完成或已上报。（组织：%5$s，财年：%3$s，期间：%4$s，情景：%2$s）。", "ExtendsDataDumpPlugin_26", "fi-bcm-formplugin", new Object[]{});

                fileContent.append(String.format(appendInfo, mapping[0], mapping[2], mapping[3], mapping[4], mapping[1], mapping[5])).append(enter);
            }

            // Same six-field layout and argument order as mapped, but with the sheet-specific
            // message.
            for (String ext2Tem : mappedInv) {
                String[] mapping = ext2Tem.split(";");
                // %1$s拓展数据模型，%2$s情景，%3$s财年，%4$s期间，%5$s组织，拓展数据清除失败，失败原因：引用模型的%6$s底稿已经存在编制记录。
                String appendInfo = ResManager.loadKDString("%1$s拓展数据模型，%2$s情景，%3$s财年，%4$s期间，%5$s组织，拓展数据清除失败，失败原因：引用模型的%6$s底稿已经存在编制记录。", "ExtendsDataDumpPlugin_35", "fi-bcm-formplugin", new Object[]{});

                fileContent.append(String.format(appendInfo, mapping[0], mapping[2], mapping[3], mapping[4], mapping[1], mapping[5])).append(enter);
            }
        }

        // The content is encoded as UTF-8, so the Chinese text in the file does not depend on the
        // server's default charset.
        InputStream is = new ByteArrayInputStream(fileContent.toString().getBytes(StandardCharsets.UTF_8));
        // The name carries year, month, day and the 24-hour time, so it is unique only to the
        // second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String format = sdf.format(new Date());
        // The localized file-name pattern takes the yyyyMMddHHmmss stamp as its only argument.
        String path = String.format(ResManager.loadKDString("拓展数据清除日志_%s.log", "ExtendsDataDumpPlugin_34", "fi-bcm-formplugin", new Object[]{}), format);
        String tempUrl = saveTempFile(is, path);
        // Queues a client download of the cached file's URL, then closes this log form.
        this.getClientViewProxy().addAction("download", tempUrl);
        getView().close();

    }

    /**
     * 存入临时文件缓存
     */
    private String saveTempFile(InputStream is, String path) {
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 20 * 60 = 1200 is passed as the timeout for the file kept behind the URL.
        int timeout = 20 * 60;

        return tfc.saveAsUrl(path, is, timeout);
    }


    /**
     * 拼接选择的数据模型维度
     */
    private void splicingChoiceDims(StringBuilder fileContent) {
        // ext_model_list is a JSON array of maps; only each map's nu value is used, and the values
        // are joined with commas for the model line.
        List<Map> extModelList = JSONArray.parseArray(((JSONArray) (this.getView().getFormShowParameter().getCustomParam("ext_model_list"))).toJSONString(), Map.class);
        List<String> extModelNums = extModelList.stream().map(x -> (String) x.get("nu")).collect(Collectors.toList());
        String extModelStr = String.join(",", extModelNums);


        Map<String, Object> params = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("params");

        // Organisations are optional: without entitys, entStr stays empty and the organisation
        // line is left out.
        Object orgs = params.get("entitys");
        List<String> entitys = null;
        String entStr = "";
        if (orgs != null) {
            entitys = (List<String>) orgs;
            entStr = String.join(",", entitys);
        }

        // Scenes, years and periods must be present and are listed as given, comma-joined, so two
        // scenes a and b print as a,b.
        List<String> scenes = JSONArray.parseArray(params.get("scenes").toString(), String.class);
        String sceneStr = String.join(",", scenes);
        List<String> years = JSONArray.parseArray(params.get("years").toString(), String.class);
        String yearStr = String.join(",", years);
        List<String> periods = JSONArray.parseArray(params.get("periods").toString(), String.class);
        String periodStr = String.join(",", periods);
        LOG.info("user choices dimension info is ：" + entStr + "," + sceneStr + "," + yearStr + "," + periodStr);
        fileContent.append(String.format(ResManager.loadKDString("#拓展数据模型：%s", "ExtendsDataDumpPlugin_16", "fi-bcm-formplugin", new Object[]{}), extModelStr)).append(enter);
        fileContent.append(String.format(ResManager.loadKDString("#情景：%s", "ExtendsDataDumpPlugin_17", "fi-bcm-formplugin", new Object[]{}), sceneStr)).append(enter);
        fileContent.append(String.format(ResManager.loadKDString("#财年：%s", "ExtendsDataDumpPlugin_18", "fi-bcm-formplugin", new Object[]{}), yearStr)).append(enter);
        fileContent.append(String.format(ResManager.loadKDString("#期间：%s", "ExtendsDataDumpPlugin_19", "fi-bcm-formplugin", new Object[]{}), periodStr)).append(enter);
        // The line is also skipped when entitys is an empty list, because joining it gives an
        // empty string.
        if (StringUtils.isNotEmpty(entStr)) {
            fileContent.append(String.format(ResManager.loadKDString("#组织：%s", "ExtendsDataDumpPlugin_20", "fi-bcm-formplugin", new Object[]{}), entStr)).append(enter);
        }
    }

    /**
     * 拼接文件头信息
     */
    private void splicingFileHeader(StringBuilder fileContent) {
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(currUserId);
        // Looks up the current user alone and takes the first returned map; its name is a
        // multilingual value read in the current locale.
        Map<String, Object> users = UserServiceHelper.get(userIds).get(0);
        String username = ((OrmLocaleValue) users.get("name")).getLocaleValue();


        // The execution date is taken here, separately from the file-name stamp in splicingResult,
        // so the two can differ by the time the log takes to build.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        fileContent.append(ResManager.loadKDString("拓展数据清除执行日志", "ExtendsDataDumpPlugin_12", "fi-bcm-formplugin", new Object[]{})).append(enter);
        fileContent.append(String.format(ResManager.loadKDString("#体系：%s", "ExtendsDataDumpPlugin_13", "fi-bcm-formplugin", new Object[]{}), getModelNumber())).append(enter);
        fileContent.append(String.format(ResManager.loadKDString("#执行人：%s", "ExtendsDataDumpPlugin_14", "fi-bcm-formplugin", new Object[]{}), username)).append(enter);
        fileContent.append(String.format(ResManager.loadKDString("#执行日期：%s", "ExtendsDataDumpPlugin_15", "fi-bcm-formplugin", new Object[]{}), date)).append(enter);
    }


    /**
     * 通过几个维度id组装成可供提示显示的维度编码
     * @param noOpenDims 期间未开启或已关闭的维度数据
     * @param noFitMergeDims 不符合合并维度数据
     * @param noOpenDimNums 期间未开启或已关闭相应的显示信息
     * @param noFitMergeDimNums 不符合合并相应的显示信息
     */
    private void getAllNumsByIds(List<String> noOpenDims, List<String> noFitMergeDims, List<String[]> noOpenDimNums, List<String[]> noFitMergeDimNums) {
        // 收集情景、财年、期间的id
        Set<Long> scensIds = new HashSet<>(16);
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);

        // Index 0 is noOpenDims and index 1 is noFitMergeDims; the same indices send results to
        // the matching output list at the end.
        List<List<String>> lists = Arrays.asList(noOpenDims, noFitMergeDims);
        for (int i = 0; i < 2; i++) {
            lists.get(i).forEach(y -> {
                String[] arrs = y.split(";");
                // An empty id field maps to 0, which is removed below so that only real ids reach
                // the IN filters.
                scensIds.add(StringUtils.isEmpty(arrs[2]) ? 0L : Long.parseLong(arrs[2]));
                yearIds.add(StringUtils.isEmpty(arrs[3]) ? 0L : Long.parseLong(arrs[3]));
                periodIds.add(StringUtils.isEmpty(arrs[4]) ? 0L : Long.parseLong(arrs[4]));
            });
        }
        scensIds.remove(0L); // 去空
        yearIds.remove(0L);
        periodIds.remove(0L);

        QFilter qf = new QFilter("id", "in", scensIds);
        // One query per dimension fetches all collected ids at once, rather than one query per
        // entry.
        DynamicObjectCollection sceneList = QueryServiceHelper.query("bcm_scenemembertree", "id, number, name", qf.toArray());
        QFilter qf1 = new QFilter("id", "in", yearIds);
        DynamicObjectCollection yearList = QueryServiceHelper.query("bcm_fymembertree", "id, number, name", qf1.toArray());
        QFilter qf2 = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periodList = QueryServiceHelper.query("bcm_periodmembertree", "id, number, name", qf2.toArray());

        // 转换为map
        Map<String, String> sceneMap = sceneList.stream().collect(Collectors.toMap(x -> x.getString("id"), y -> y.getString("number")));
        Map<String, String> yearMap = yearList.stream().collect(Collectors.toMap(x -> x.getString("id"), y -> y.getString("number")));
        Map<String, String> periodMap = periodList.stream().collect(Collectors.toMap(x -> x.getString("id"), y -> y.getString("number")));
        // The maps are keyed by id as text so the raw split field can be looked up directly. Each
        // entry is split again into a fresh array whose fields 2 to 4 are overwritten, e.g.
        // E1;O1;101;202;303 becomes E1, O1 and the numbers of scene 101, year 202 and period 303;
        // an id with no row becomes null.
        for (int i = 0; i < 2; i++) {
            List<String> mems = lists.get(i);
            for (String mem : mems) {
                String[] arrs = mem.split(";");
                arrs[2] = sceneMap.get(arrs[2]);
                arrs[3] = yearMap.get(arrs[3]);
                arrs[4] = periodMap.get(arrs[4]);

                if (i == 0) {
                    noOpenDimNums.add(arrs);
                } else {
                    noFitMergeDimNums.add(arrs);
                }
            }
        }

    }
}
