/*
 * Describes one row or column insert or delete on a spread grid: its kind (0 row, 1 column), the
 * execute method, the action name and the target indexes. It can be built directly, from a
 * BatchOperationList, or from a front-end SpreadPostDataInfo, which cacheInfo parses from its
 * "data" and "method" invoke parameters. Index lists are sorted descending, so acting on a larger
 * index first leaves smaller indexes unchanged. Batch entries instead iterate in ascending
 * position. Flags for linkage, space checking, undo and formula conversion travel with the request
 * for callers to read.
 */
package kd.fi.bcm.formplugin.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AskExcuteInfo {
    /**
     * -1 means unset; cacheInfo fills it from the method name, or from the "area" entry for copied
     * cells.
     */
    private int operation = -1; // 操作类型 0： 行，1： 列
    private RowColExcuteEnum excutemethod; // 操作（插入，删除）
    private ActionName actionname; // 操作（插入，删除）
    /**
     * Indexes kept in descending order; a copied-cell insert repeats its start index once per
     * copied row or column.
     */
    private List<Integer> operationdata = new ArrayList<>(1); // 操作行
    private Map<String, Object> operationDataMap = new HashMap<>(10);
    /**
     * Starts as an empty list, so the getter returns a non-null list unless a setter or the batch
     * constructor replaces it.
     */
    private BatchOperationList batchOperationData = new BatchOperationList();
    private boolean isCon = false;//是否联动
    private boolean isCheck = true;//空间检测
    private boolean isUndo = false;
    private boolean isRev = false;//插入行列或粘贴复制的行列，是否使用插入后的数据转公式

    public boolean isUndo() {
        return isUndo;
    }

    public final void setUndo(boolean undo) {
        this.isUndo = undo;
    }

    public AskExcuteInfo() {
    }

    public AskExcuteInfo(int operation, RowColExcuteEnum excutemethod, List<Integer> operationdata) {
        this.operation = operation;
        this.excutemethod = excutemethod;
        // Sorts the caller's list in place before storing it, so the list passed in is reordered
        // as well.
        operationdata.sort(compare());
        this.operationdata = operationdata;
    }

    /**
     * 批量操作行列
     */
    public AskExcuteInfo(int operation, RowColExcuteEnum excutemethod, BatchOperationList batchOperationData) {
        this.operation = operation;
        this.excutemethod = excutemethod;
        this.batchOperationData = batchOperationData;
    }


    /**
     * 解析前端的参数
     */
    public AskExcuteInfo(SpreadPostDataInfo data) {
        // Undo is read before parsing; the value must be a Boolean for the cast to work.
        if (data.getInvokeParams() != null && data.getInvokeParams().get("isUndo") != null)
            setUndo((boolean) data.getInvokeParams().get("isUndo"));

        cacheInfo(data);
    }

    /**
     * 缓存请求前端参数
     */
    @SuppressWarnings("unchecked")
    private void cacheInfo(SpreadPostDataInfo data) {
        LinkedHashMap<String, Object> invokeParams = data.getInvokeParams();
        List<Integer> val = new ArrayList<>(8);
        // "data" comes in two shapes: a list of indexes for plain insert or delete, or a map for
        // copied cells, from which the index list is built.
        if (invokeParams.get("data") instanceof List)
            val = (List<Integer>) invokeParams.get("data"); // 获取操作行
        else if (invokeParams.get("data") instanceof Map) { //复制剪切功能调用比较特殊,将前端的参数放到该对象中
            operationDataMap = (Map<String, Object>) invokeParams.get("data");
            operation = dealOperation();
            // Example: a row area (operation 0) with RC count 3 and TOROW 5 yields [5, 5, 5]; a
            // column area reads CC and TOCOL instead.
            Integer count = operation == 0 ? (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.RC.k()) : (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.CC.k());
            Integer startIndex = operation == 0 ? (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.TOROW.k()) : (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.TOCOL.k());
            for (int i = 0; i < count; i++) {
                val.add(startIndex);
            }
        }
        val.sort(compare()); //从大往小排序

        operationdata = val;

        String method = (String) invokeParams.get("method");
        // For plain insert and delete, the method name overrides operation. For insertCopiedCell,
        // operation keeps the value derived from "area" and picks INSERTROW or INSERTCOL. Any
        // other name leaves operation, actionname and excutemethod as they were.
        switch (method) {
            case "deleteCol":
                operation = 1;
                actionname = ActionName.REMOVE_COL;
                excutemethod = RowColExcuteEnum.DELETECOL;
                break;
            case "insertCol":
                operation = 1;
                actionname = ActionName.ADD_COL;
                excutemethod = RowColExcuteEnum.INSERTCOL;
                break;
            case "deleteRow":
                operation = 0;
                actionname = ActionName.REMOVE_ROW;
                excutemethod = RowColExcuteEnum.DELETEROW;
                break;
            case "insertRow":
                operation = 0;
                actionname = ActionName.ADD_ROW;
                excutemethod = RowColExcuteEnum.INSERTROW;
                break;
            case "insertCopiedCell":
                excutemethod = operation == 0 ? RowColExcuteEnum.INSERTROW : RowColExcuteEnum.INSERTCOL;
                actionname = ActionName.INSERT_COPIED_CELL;
                break;
            default: {
                break;
            }

        }
    }

    /**
     * 得到整个动作是行还是列的操作
     */
    private int dealOperation() {
        // Expects an "area" entry; "colHeader" in any case means column (1), anything else means
        // row (0).
        return "colHeader".equalsIgnoreCase(operationDataMap.get("area").toString()) ? 1 : 0;
    }

    public Map<String, Object> getOperationDataMap() {
        return operationDataMap;
    }

    public void setOperationDataMap(Map<String, Object> operationDataMap) {
        this.operationDataMap = operationDataMap;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public ActionName getActionname() {
        return actionname;
    }

    public void setActionname(ActionName actionname) {
        this.actionname = actionname;
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public BatchOperationList getBatchOperationData() {
        return batchOperationData;
    }

    public void setOperationdata(List<Integer> operationdata) {
        this.operationdata = operationdata;
    }

    public void setBatchOperateData(BatchOperationList batchOperateData) {
        this.batchOperationData = batchOperateData;
    }

    public RowColExcuteEnum getMethod() {
        return excutemethod;
    }

    public void setMethod(RowColExcuteEnum excutemethod) {
        this.excutemethod = excutemethod;
    }

    /**
     * 对行列坐标进行降序排序,优先执行最大的行和列进行操作
     */
    private Comparator<Integer> compare() {
        return new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                // 降序
                return Integer.compare(y, x);
            }
        };
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCon(boolean isCon) {
        this.isCon = isCon;
    }

    public boolean isCon() {
        return isCon;
    }

    public boolean isRev() {
        return isRev;
    }

    public void setRev(boolean isRev) {
        this.isRev = isRev;
    }

    /**
     * One batch entry: a start position and how many rows or columns follow from it. The private
     * constructor means entries are created only through addBatchOperationInfo.
     */
    public static class BatchOperateInfo {
        private int oprtPosition = -1; // 操作行或列位置
        private int size = 0; // 批量操作，从position操作后操作的行或列数

        private BatchOperateInfo(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }

    }

    public static class BatchOperationList implements Iterable<BatchOperateInfo> {
        private List<BatchOperateInfo> batchOperationData = new ArrayList<>();

        @Override
        public Iterator<BatchOperateInfo> iterator() {
            // 对象按照oprtPosition，从小到大排序
            batchOperationData.sort(Comparator.comparingInt(c -> c.oprtPosition));
            return batchOperationData.iterator();
        }

        public void addBatchOperationInfo(int oprtPosition, int batchSize) {
            batchOperationData.add(new BatchOperateInfo(oprtPosition, batchSize));
        }

        public boolean isEmpty() {
            return batchOperationData.isEmpty();
        }
    }
}
