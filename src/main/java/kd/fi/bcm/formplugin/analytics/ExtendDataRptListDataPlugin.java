/*
 * Builds and runs the extended-data report query for one model, entity, scenario, year, period,
 * currency, process and audit-trail selection taken from the report filter. query reads those
 * members and hands them to buildQueryCommand, which turns them into an EdQueryComInfo of
 * dimension filters, a parent organisation and the extension and dimension columns left visible in
 * the saved grid layout. The query then goes to ExtDataServiceHelper. The row count is stored in
 * the thread cache under "amount", and the entity column is returned renamed to src_entity.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;

/**
 * Report data source; the caller must put "extendDataEntity" and an ExtendsModel under
 * "extendsModel" in the custom parameters.
 */
public class ExtendDataRptListDataPlugin extends AbstractReportListDataPlugin {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtendDataRptListDataPlugin.class);

    /**
     * Every filter member (model, entity, scenario, year, period, currency, process_new,
     * audittrail) must be set, since each is read without a null check.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        Map<String, Object> customParam = param.getCustomParam();
        // 扩展属性实体
        String extendDataEntity = customParam.get("extendDataEntity").toString();
        // 扩展属性实体对应的过滤条件
        QFilter commonFilter = param.getFilter().getCommFilter().get(extendDataEntity);

        String modelNumber = param.getFilter().getDynamicObject("model").getString("shownumber");
        long modelId = param.getFilter().getDynamicObject("model").getLong("id");
        long entityId = param.getFilter().getDynamicObject("entity").getLong("id");
        String scenarioNumber = param.getFilter().getDynamicObject("scenario").getString("number");
        String yearNumber = param.getFilter().getDynamicObject("year").getString("number");
        String periodNumber = param.getFilter().getDynamicObject("period").getString("number");
        String currencyNumber = param.getFilter().getDynamicObject("currency").getString("number");
        // 流程
        String processNumber = param.getFilter().getDynamicObject("process_new").getString("number");
        // 审计轨迹
        String auditNumber = param.getFilter().getDynamicObject("audittrail").getString("number");

        EdQueryComInfo edQueryComInfo = buildQueryCommand(modelId, modelNumber,entityId, processNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber, auditNumber);
        // An entity with no parent gets an empty result; the 1 != 1 filter keeps only the id
        // column, read from the common or business table depending on the model's group type.
        if(edQueryComInfo.getParentOrg() == null){
            // 无上级组织时返回空结果集
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype())?
                    "bcm_extenddata":"bcm_extenddata_bus";
            return  QueryServiceHelper.queryDataSet("bcm_ext", extendEntity, "id", new QFilter("1", "!=", 1).toArray(),null);
        }
        // The user's own filter for the extended-data entity is only attached when one was
        // entered.
        if(commonFilter != null){
            edQueryComInfo.setCustomFilter(commonFilter);
        }

        DataSet rows;
        try {
            rows = ExtDataServiceHelper.queryDataset(edQueryComInfo);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("模型查询出现异常", "ExtendDataRptListDataPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        // The count walks a copy, leaving rows untouched for the select at the end.
        DataSet res = rows.copy();
        RowMeta rowMeta = res.getRowMeta();
        // 记录查询结果的行数
        ThreadCache.remove("amount");
        if (rowMeta.getFields().length > 0 && !res.isEmpty() ){
            int count = 0;
            Iterator<Row> rowIterator = res.iterator();
            while (rowIterator.hasNext()) {
                count ++;
                Row re = rowIterator.next();
            }

            ThreadCache.put("amount", count);
        }else {
            ThreadCache.put("amount", 0);
        }

        // Rebuilds the column list with the same aliases, except entity becomes src_entity, the
        // key the grid layout uses when the entity column is hidden.
        StringJoiner stringJoiner = new StringJoiner(",");
        for (Field field : rowMeta.getFields()) {
            if(field.getAlias().equals("entity")){
                stringJoiner.add("entity src_entity");// 重命名实体维度
            }else{
                stringJoiner.add(field.getAlias());
            }
        }
        return rows.select(stringJoiner.toString());
    }

    /**
     * Turns the selected members into dimension filters and decides which columns to select, using
     * the user's grid layout to leave out hidden ones.
     */
    private EdQueryComInfo buildQueryCommand(long modelId, String modelShowNum, long entityId, String processNumber, String scenarioNumber,
                                             String yearNumber, String periodNumber, String currencyNumber, String auditNumber) {
        ExtendsModel extendsModel = (ExtendsModel) getQueryParam().getCustomParam().get("extendsModel");

        // Looks in the cached member tree first and only queries the database when the entity is
        // not cached; a root entity ends with a null parentNum.
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", entityId);
        String entityNum, parentNum;
        if (treeNode == IDNumberTreeNode.NotFoundTreeNode) {
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "number,parent.number",
                    new QFilter("id", "=", entityId).toArray());
            entityNum = dyn.getString("number");
            parentNum = dyn.getString("parent.number");
        } else {
            entityNum = treeNode.getNumber();
            parentNum = treeNode.getParent() == null ? null : treeNode.getParent().getNumber();
        }

        EdQueryComInfo queryComInfo = new EdQueryComInfo(modelShowNum,
                extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        // The currency filter takes the second element of the helper's result for this entity,
        // process and currency, not the raw selected currency number.
        String realCurNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityId, processNumber, currencyNumber, 0L, 0L).p2;

        queryComInfo.addDimFilter(DimTypesEnum.ENTITY.getNumber(), entityNum);
        queryComInfo.addDimFilter(DimTypesEnum.SCENARIO.getNumber(), scenarioNumber);
        queryComInfo.addDimFilter(DimTypesEnum.YEAR.getNumber(),yearNumber);
        queryComInfo.addDimFilter(DimTypesEnum.PERIOD.getNumber(),periodNumber);
        queryComInfo.addDimFilter(DimTypesEnum.PROCESS.getNumber(),processNumber);
        queryComInfo.addDimFilter(DimTypesEnum.CURRENCY.getNumber(),realCurNum);
        queryComInfo.addDimFilter(DimTypesEnum.AUDITTRIAL.getNumber(),auditNumber);
        queryComInfo.setParentOrg(parentNum);

        // 组装隐藏维度和扩展字段
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Reads the saved column layout of the report list; each column marked hidden adds its
        // field key to hideFields.
        List<GridConfigurationRow> gridConfigs = gridConfigDAO.getGridConfig("bcm_analyticsextendata", "reportlistap");
        Set<String> hideFields = new HashSet<>();
        if (CollectionUtils.isNotEmpty(gridConfigs)) {
            for (GridConfigurationRow gridConfig : gridConfigs) {
                String fieldKey = gridConfig.getFieldKey();
                boolean hide = gridConfig.isHide();
                if (hide) {
                    hideFields.add(fieldKey);
                }
            }
        }

        // 当有列被隐藏时，需要求和查询
        if (!hideFields.isEmpty()) {
            // Hiding a column drops it from the grouping, so the remaining values have to be
            // summed.
            queryComInfo.setNeedSum(true);
        }
        // 自定义属性字段
        Map<String,String> fieldToColumn = new HashMap<>(8);
        // Maps each extension field number to its mapped column; a repeated number keeps the last
        // mapping.
        extendsModel.getExtFieldEntry().stream().forEach(ext->{
            String s = fieldToColumn.put(
                    ext.getExtField().getNumber()
                    , ext.getExtField().getMapped());
        });

        if(fieldToColumn.size() > 0){
            List<String> extList = new ArrayList<>(fieldToColumn.keySet());
            if (!hideFields.isEmpty()) {
                //移除隐藏维度和扩展字段
                extList.removeIf(ext -> hideFields.contains(fieldToColumn.get(ext)));
            }

            // When every extension field is hidden, no extension select is set at all.
            if (!extList.isEmpty()) {
                queryComInfo.setExtselects(extList.toArray(new String[0]));
            }
        }

        //维度自定义属性
        List<String> dimList = extendsModel.getDimFieldEntry().stream()
                .map(ext -> ext.getDimension().getNumber()).collect(Collectors.toList());
        // 添加实体维度
        if (!hideFields.contains("src_entity")) {
            dimList.add(DimTypesEnum.ENTITY.getNumber());
        }

        if (CollectionUtils.isNotEmpty(dimList)) {
            // Looks up each dimension's field name, then removes dimensions whose field column is
            // hidden.
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            //移除隐藏维度和扩展字段
            dimList.removeIf(dim -> hideFields.contains(dimFieldMapped.get(dim)));

            if (!dimList.isEmpty()) {
                queryComInfo.setDimselects(dimList.toArray(new String[0]));
            }
        }

        return queryComInfo;

    }
    /**
     * Returns the columns from the base class unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    /**
     * 获取维度的字段名映射，未配置映射时取系统维度标识
     * @return Map<维度number, 字段名>
     */
    private Map<String, String> getDimFieldMapped() {

        // Reads the model from the current query parameter's filter, the same model query uses.
        long modelId = ((DynamicObject) getQueryParam().getFilter().getFilterItem("model").getValue()).getLong("id");

        Map<String, String> fieldMapped = Maps.newLinkedHashMap();

        QFilter filter = new QFilter("model", "=", modelId);
        Map<String, String> dimsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped",
                new QFilter[] {filter})).collect(Collectors.toMap(
                dynamicObject -> dynamicObject.getString("number"),
                dynamicObject -> dynamicObject.getString("fieldmapped")));

        dimsLoadMap.forEach((k, v)-> {
            String mapped = v;
            // A dimension with an empty field mapping falls back to the sign of the system
            // dimension with that number.
            if (StringUtils.isEmpty(v)) {
                mapped = SysDimensionEnum.getEnumByNumber(k).getSign();
            }
            fieldMapped.put(k, mapped);
        });
        return fieldMapped;
    }
}
