/*
 * Gathers the outcome of a batch action into a platform OperationResult and shows it in the modal
 * form "bcm_operationresult". The showOperationMsg overloads turn lists of successful primary keys
 * and report names into success ids and Error-level messages, then pass the result to a
 * showOperationResultMulti variant. That variant sends the form a summary line, a map of success
 * ids, and an HTML block holding the first few messages. It also serializes the whole result into
 * the current view's page cache under "operationresult" before opening the form.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;

/**
 * Holds no state, so every method works only from its arguments and the view it is given.
 */
public class ShowOperationMsgUtil {
    /**
     * 显示操作执行结果信息
     *
     * @param successIds 执行成功的主键id
     * @param fromview   当前view
     */
    public static void showOperationMsg(List<Long> successIds, List<String> TabName, String showmsg, IFormView fromview) {
        OperationResult operationResult = new OperationResult();
        // The bill count is successes plus report names, so each name counts as one failed bill;
        // for example 3 ids and 2 names give 5 bills.
        operationResult.setBillCount(successIds.size() + TabName.size());
        if (!TabName.isEmpty()) {
            for (String ss : TabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                // The name and showmsg are joined with no separator, so showmsg must supply its
                // own leading text.
                operateErrorInfo.setMessage(ss+showmsg);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);//添加监测错误信息
            }
        }
        for (Long l : successIds) {
            operationResult.addSuccessPkId(l);//添加成功默认id
        }
        // The empty message makes the four-argument variant compute the summary; with 5 bills and
        // 3 successes it shows 5 total, 3 succeeded, 2 failed.
        showOperationResultMulti(operationResult, "", fromview, "");//操作成功提示信息
    }

    /**
     * Every list here may be null. The summary counts come only from taskSum's "successtask" and
     * "failtask" entries, not from the lists, and the bill count is set only when successIds is
     * present.
     */
    public static void showOperationMsg(List<Long> successIds, List<String> TabName,List<String> makingTabName, IFormView fromview,String taskmessage,Map<String,Integer> taskSum) {
        OperationResult operationResult = new OperationResult();
        if(successIds!=null) {
            operationResult.setBillCount(successIds.size());
            for (Long l : successIds) {
                operationResult.addSuccessPkId(l);//添加成功默认id
            }
        }
        // Added before the per-report messages, so it is the first of the at most five lines the
        // form shows.
        if(StringUtils.isNotEmpty(taskmessage)){
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(taskmessage);
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);//添加监测错误信息
        }
        if(TabName!=null&&!TabName.isEmpty()) {
            for (String ss : TabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                // The localized template is loaded once per name and the report name replaces its
                // single %s.
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("“%s”报表未编制，已自动生成报表并执行对应操作。", "ShowOperationMsgUtil_0", "fi-bcm-formplugin",
                        new Object[0]), ss));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);//添加监测错误信息
            }
        }
        if(makingTabName!=null&&!makingTabName.isEmpty()){
            for (String ss : makingTabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("“%s”报表编制中，已自动修改报表状态并执行对应操作。", "ShowOperationMsgUtil_1", "fi-bcm-formplugin",
                        new Object[0]), ss));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);//添加监测错误信息
            }
        }
        // Passing a non-empty message skips the computed summary. The total is successtask plus
        // failtask; for example 4 and 1 give 5 total, 4 succeeded, 1 failed.
        showOperationResultMulti(operationResult, "", fromview, String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "ShowOperationMsgUtil_2", "fi-bcm-formplugin", new Object[0])
                             ,taskSum.get("successtask")+taskSum.get("failtask"),taskSum.get("successtask"),taskSum.get("failtask")));//操作成功提示信息
    }

    /**
     * @param operationResult 原始操作结果
     * @param successIds      执行成功的主键id
     * @param fromview        当前view
     */
    public static void showOperationMsg(OperationResult operationResult, List<Long> successIds, List<String> TabName,List<String> checkFailTabName,String errmsg, String showmsg, IFormView fromview) {
        // Overwrites any bill count already on the passed result; messages and success ids are
        // added to the same instance.
        operationResult.setBillCount(successIds.size() + TabName.size() + checkFailTabName.size());
        // Counts only the messages added in this method, not errors the passed result already
        // held, and becomes the failure figure in the summary.
        int error = 0;
        if (!TabName.isEmpty()) {
            for (String ss : TabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss + showmsg);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);//添加监测错误信息
                error = error + 1;
            }
        }
        if (!checkFailTabName.isEmpty()) {
            for (String ss : checkFailTabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss + errmsg);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);//添加监测错误信息
                error = error + 1;
            }
        }
        for (Long l : successIds) {
            operationResult.addSuccessPkId(l);//添加成功默认id
        }
        // A limit of 5 keeps the five-line display. The error count is used only when successes
        // differ from the bill count.
        showOperationResultMulti(operationResult, "", fromview, "",error,5);//操作成功提示信息
    }


    /**
     * This variant is built from plain strings, not an OperationResult. Every line is shown with
     * no limit or "hasMore" flag, nothing goes into the page cache, and operateName appears in the
     * caption.
     */
    public static void showOperationResultMulti(List<String> infoList, String operateName, IFormView thisView, String message) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCaption(String.format(ResManager.loadKDString("%s已完成", "ShowOperationMsgUtil_5", "fi-bcm-formplugin", new Object[0]), operateName));
        parameters.setFormId("bcm_operationresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("operateName", ResManager.loadKDString("执行操作", "ShowOperationMsgUtil_7", "fi-bcm-formplugin", new Object[0]));
        Map<Object, Object> pkNumbers = new HashMap<Object, Object>(16);

        parameters.setCustomParam("pkNumbers", pkNumbers);

        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);

        parameters.setCustomParam("title", message);

        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        // A null list is treated as empty, so the form gets only the empty wrapper div.
        int infoSize = infoList == null ? 0 : infoList.size();
        for (int i = 0; i < infoSize; i++) {
            buf.append(infoList.get(i)).append("<br/>");
        }
        buf.append("</div>");
        parameters.setCustomParam("errorMsg", buf.toString().trim());
        thisView.showForm(parameters);
    }

    /**
     * 显示操作结果出错多行信息
     *
     * @param operationResult 操作的返回结果
     * @param thisView        当前视图
     */
    public static void showOperationResultMulti(OperationResult operationResult, IFormView thisView) {
        // A null message makes the summary be computed from the result's bill count and success
        // ids.
        showOperationResultMulti(operationResult, "", thisView, null);
    }

    /**
     * 显示操作结果出错多行信息
     *
     * @param operationResult 操作的返回结果
     * @param thisView        当前视图
     */
    public static void showOperationResultMulti(OperationResult operationResult, String operateName, IFormView thisView, String message) {
        // 准备错误信息
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // Here the caption is fixed text and does not use operateName.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCaption(ResManager.loadKDString("已完成", "ShowOperationMsgUtil_6", "fi-bcm-formplugin", new Object[0]));
        parameters.setFormId("bcm_operationresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("operateName", ResManager.loadKDString("执行操作", "ShowOperationMsgUtil_7", "fi-bcm-formplugin", new Object[0]));
        Map<Object, Object> pkNumbers = new HashMap<>();
        // Each success id maps to itself, so the form receives ids as both keys and values.
        if (!operationResult.getSuccessPkIds().isEmpty()) {
            for (Object pkId : operationResult.getSuccessPkIds()) {
                pkNumbers.put(pkId, pkId);//生成pkNumbers
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);

        // 操作结果序列化后放入页面缓存
        IPageCache pageCache = thisView.getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // Complex properties are included so the nested error and validation entries are
        // serialized along with the counts.
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);

        // Written before showForm, so the serialized result is already in the cache when the form
        // opens.
        pageCache.put("operationresult", serialResult);
        StringBuilder buf = new StringBuilder();
        if (StringUtils.isNotEmpty(message)) {
            buf.append(message);
        } else {
            // Failures are the bill count minus the successes, clamped at zero. With 5 bills and 3
            // successes that is 2. With 6 successes and 5 bills it is -1, which becomes 0, so the
            // summary reads 5, 5, 0.
            int errorSize = operationResult.getBillCount() - operationResult.getSuccessPkIds().size();//统一将失败排除出来
            errorSize = errorSize < 0 ? 0 : errorSize;
            buf = new StringBuilder(String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "ShowOperationMsgUtil_8", "fi-bcm-formplugin", new Object[0]), operationResult.getBillCount(),
                    operationResult.getBillCount() - errorSize, errorSize));
        }
        parameters.setCustomParam("title", buf.toString());
        // The same buffer is cleared and reused for the HTML message block after the title has
        // been taken from it.
        buf.setLength(0);
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        //只提示前5条错误信息
        int len = errorInfos.size();
        // Only the first five messages are written; the "hasMore" flag below is true when more
        // than five exist.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        //增加是否显示查看的标识
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        thisView.showForm(parameters);

    }

    /**
     * Here error is the failure count to report and hasMore is the number of messages to show, not
     * a flag. It otherwise works like the four-argument variant.
     */
    public static void showOperationResultMulti(OperationResult operationResult, String operateName, IFormView thisView, String message,int error,int hasMore) {
        // 准备错误信息
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCaption(ResManager.loadKDString("已完成", "ShowOperationMsgUtil_6", "fi-bcm-formplugin", new Object[0]));
        parameters.setFormId("bcm_operationresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("operateName", ResManager.loadKDString("执行操作", "ShowOperationMsgUtil_7", "fi-bcm-formplugin", new Object[0]));
        Map<Object, Object> pkNumbers = new HashMap<>();
        if (!operationResult.getSuccessPkIds().isEmpty()) {
            for (Object pkId : operationResult.getSuccessPkIds()) {
                pkNumbers.put(pkId, pkId);//生成pkNumbers
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);

        // 操作结果序列化后放入页面缓存
        IPageCache pageCache = thisView.getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);

        pageCache.put("operationresult", serialResult);
        StringBuilder buf = new StringBuilder();
        if (StringUtils.isNotEmpty(message)) {
            buf.append(message);
        } else {
            // Failures are zero when successes equal the bill count, otherwise the caller's count.
            // For example 5 bills, 3 successes and error 2 give 5 total, 3 succeeded, 2 failed.
            int errorSize = operationResult.getSuccessPkIds().size()==operationResult.getBillCount()?0:error;
            buf = new StringBuilder(String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "ShowOperationMsgUtil_8", "fi-bcm-formplugin", new Object[0]), operationResult.getBillCount(),
                    operationResult.getBillCount() - errorSize, errorSize));
        }
        parameters.setCustomParam("title", buf.toString());
        // A limit of 0 also sets a separate form title. In that case no message lines are written,
        // and "hasMore" is true whenever any error exists.
        if(hasMore==0) {
            parameters.setCustomParam("formTitle", ResManager.loadKDString("状态重置处理结果", "ShowOperationMsgUtil_11", "fi-bcm-formplugin", new Object[0]));
        }
        buf.setLength(0);
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        //只提示前hasMore条错误信息
        int len = errorInfos.size();
        // Writes at most hasMore messages; a negative limit writes none, like zero.
        for (int i = 0; i < hasMore && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        //增加是否显示查看的标识
        parameters.setCustomParam("hasMore", errorInfos.size() > hasMore);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        thisView.showForm(parameters);

    }

}
