package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.TemplateUtil;

/**
 * @description: 多维报表列表插件
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private boolean withoutOrgTree = false;


    //这里是递归获取下级的所有模版
    private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean includeAllSubordinate,
                                          boolean includeDirectLevel, Set<Long> templateIdSet) {
        if (templateTreeNode == null) {
            return;
        }
        if (templateTreeNode.isIstemplate()) {
            templateIdSet.add(Long.valueOf(templateTreeNode.getId()));
        } else {
            if (withoutOrgTree) {
                DynamicObjectCollection tempColls;

                List<ITreeNode<Object>> childNodeList = new ArrayList<>(16);
                getAllChildNode(templateTreeNode, childNodeList);
                QFilter qFilter = new QFilter("model", "=", getModelId());
                QFilter usageFilter = new QFilter("usage", "=", '1');
                // Query reports do not restrict templates by usage, so the usage condition is
                // dropped.
                if("queryreport".equals(getFormCustomParam("used"))){//查询报表查询时，业务属性不做限制
                    usageFilter = null;
                }
                if (usageFilter != null) {
                    qFilter.and(usageFilter);
                }
                QFilter typeFilter = new QFilter("templatetype", "in",
                        Lists.newArrayList(TemplateTypeEnum.FIX.getType()+"", TemplateTypeEnum.DYNA.getType()+""));
                qFilter.and(typeFilter);
                qFilter.and( new QFilter("status", "=", '1'));
                qFilter.and(new QFilter("templatecatalog","in", DataTypeConvertUtil.convert(childNodeList.stream().map(n ->n.getId()).collect(Collectors.toList()))));
                GuidePageUtils.filterCatalogTree(getView(),qFilter);
                // Keeps only templates the current user is permitted to see in this model.
                kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(qFilter, getModelId(),Long.valueOf(RequestContext.get().getUserId()));//添加基于用户权限的过滤
                tempColls = TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[]{qFilter}, null);
                templateIdSet.addAll(tempColls.stream().map(t ->t.getLong("id")).collect(Collectors.toList()));
                return;
            }
            List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
            for (ITreeNode<Object> node : treeNodeList) {
                if (((TemplateTreeNode) node).isIstemplate()) {
                    templateIdSet.add(Long.valueOf(node.getId()));
                } else {
                    // With neither flag, only templates directly under this node are kept.
                    // includeDirectLevel adds the templates of each child catalog, and
                    // includeAllSubordinate also recurses into deeper catalogs.
                    if (includeAllSubordinate || includeDirectLevel) {
                        List<ITreeNode<Object>> childNodeList = node.getChildren();
                        for (ITreeNode<Object> childNode : childNodeList) {
                            if (((TemplateTreeNode) childNode).isIstemplate()) {
                                templateIdSet.add(Long.valueOf(childNode.getId()));
                            } else {
                                if (includeAllSubordinate) {
                                    getTemplateIdsByTreeNode((TemplateTreeNode) childNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects leaves plus every inner node. An inner node is added once per child, so it can
     * appear more than once. The list only feeds an "in" filter, where repeats do not change the
     * result.
     */
    private void getAllChildNode(ITreeNode<Object> node, List<ITreeNode<Object>> childNodeList){
        if (node.getChildren() == null || node.getChildren().isEmpty()){
            childNodeList.add(node);
        }else{
            for (ITreeNode<Object> childNode: node.getChildren()) {
                getAllChildNode(childNode, childNodeList);
                childNodeList.add(node);
            }
        }
    }


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("entity.name".equals(key)) {
                // The deserialized org display map is cached per thread, so each row does not
                // deserialize the page cache again.
                Map<String, String> treeCacheMap = ThreadCache.get("RLPKDTM", ()->(Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("treeCacheMap")));
                String orgNumber = e.getRowData().getString("entity.number");
                String formatValue = treeCacheMap.get(orgNumber);
                // Falls back to the plain org name when the map has no display text for this org
                // number.
                if(org.apache.commons.lang3.StringUtils.isEmpty(formatValue)){
                   formatValue= e.getRowData().getString("entity.name");
                }
                e.setFormatValue(formatValue);
            }else if ("datacollectstatus".equals(key) || "datacollecttime".equals(key)){
                // Built once per thread and shared by every row and both collect columns.
                Table<String, String, DynamicObject> status = ThreadCache.get("STATUS", ()-> this.getDataCollectStatus());
                // No scenario, year or period, or no collect records, leaves the cell's default
                // value.
                if (status == null || status.size()  == 0){
                    return;
                }
                String orgNumber = e.getRowData().getString("entity.number");
                String templateNum = e.getRowData().getString("template.number");
                // Stays empty when the status code is not one of 1 to 5.
                Object value = "";
                if (status.contains(orgNumber,templateNum)){
                    DynamicObject dy = status.get(orgNumber,templateNum);
                    if ("datacollectstatus".equals(key)){
                        switch (dy.getInt("collectstatus")){
                            case 1:
                                value =  DataCollectRecordEnum.TOEXCUTE.getValue();
                                break;
                            case 2:
                                value = DataCollectRecordEnum.EXCUTING.getValue();
                                break;
                            case 3:
                                value = DataCollectRecordEnum.EXECUTED.getValue();
                                break;
                            case 4:
                                value = DataCollectRecordEnum.BREAK.getValue();
                                break;
                            case 5:
                                value = DataCollectRecordEnum.READY.getValue();
                                break;
                            default:
                        }
                    }else{
                        // 待执行状态不显示采集时间
                        if (DataCollectRecordEnum.TOEXCUTE.index - 48 != dy.getInt("collectstatus")) {
                            // Converted with the server's default time zone before formatting.
                            LocalDateTime localDateTime = LocalDateTime.ofInstant(dy.getDate("modifydate").toInstant(), ZoneId.systemDefault());
                            value = dateTimeFormatter.format(localDateTime);
                        }
                    }
                    e.setFormatValue(value);
                }
            }
        }
    }
    /**
     * DateTimeFormatter is immutable, so one static instance can serve all threads.
     */
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    private Table<String, String, DynamicObject> getDataCollectStatus(){
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        // Returns an empty table unless scenario, year and period are all chosen.
        if (getModel().getValue("scenario") == null || getModel().getValue("year") == null || getModel().getValue("period") == null){
            return statusTable;
        }
        Set<Long> orgRange = getOrgRange();
        // Collect records are matched against base members, so the selected org range is converted
        // first.
        Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgRange);

        long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
        long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("org", "in", selectOrgIdSet);
        qFilter.and("scenario", "=", scenarioid);
        qFilter.and("fy", "=", yearid);
        qFilter.and("period", "=", periodid);

        DynamicObjectCollection status = QueryServiceHelper.query("bcm_datacollect", "org.number, template.number, collectstatus, modifydate", qFilter.toArray());
        for (DynamicObject dy : status) {
            String org = dy.getString("org.number");
            String template = dy.getString("template.number");
            // Rows lacking either number cannot form a table key and are skipped.
            if (StringUtils.isEmpty(org) || StringUtils.isEmpty(template)) {
                continue;
            }
            // Keyed by org number and template number. A later record for the same pair replaces
            // the earlier one.
            statusTable.put(org, template, dy);
        }
        return statusTable;
    }
}
