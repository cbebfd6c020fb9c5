/*
 * Supports linking a consolidation cell to its extended data. getTotalDimStr turns the cell's
 * dimension members into a dimstr key. existExtData checks whether bcm_extendsynlog holds a record
 * for that key in the model. getLinkExtDataParameter prepares the list form that shows the data in
 * a new main tab.
 */
package kd.fi.bcm.formplugin.intergration.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkExtDataUtil {

    /**
     * Joins every dimension of the model as dim.member, separated by commas, in keySet order; a
     * missing member is written as null. Before joining, for process EIRpt or ERAdj it resolves
     * the entity from the currency member, using the text after the first underscore if there is
     * one. When the converted currency equals that member, it strips the leading character of the
     * process, so EIRpt becomes IRpt, and this change also lands in the caller's map.
     */
    public static String getTotalDimStr(Map<String, String> targetDimMap, Long modelId) {
        StringBuilder sb = new StringBuilder();
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        int i = 0;

        String bpNum = targetDimMap.get(DimTypesEnum.PROCESS.getNumber());
        String currencyNum = targetDimMap.get(DimTypesEnum.CURRENCY.getNumber());
        if ("EIRpt".equalsIgnoreCase(bpNum) || "ERAdj".equalsIgnoreCase(bpNum)) {
            String modelNumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode entityNode;
            if (currencyNum.contains("_")) {
                String[] member = currencyNum.split("_", 2);
                entityNode = MemberReader.findEntityMemberByNum(modelNumber, member[1]);
            } else {
                entityNode = MemberReader.findEntityMemberByNum(modelNumber, currencyNum);
            }
            if (currencyNum.equalsIgnoreCase(TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, modelId, bpNum, currencyNum).p2)) {
                targetDimMap.put(DimTypesEnum.PROCESS.getNumber(), bpNum.substring(1));
            }
        }
        for (String dim : dims) {
            String memberNum = targetDimMap.get(dim);
            sb.append(dim).append(".").append(memberNum);
            if (i != dims.size() - 1) {
                sb.append(",");
            }
            i++;
        }

        return sb.toString();
    }

    public static Boolean existExtData(String dimStr, Long modelID) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelID));
        qfBuilder.add(new QFilter("dimstr", "=", dimStr));
        return QueryServiceHelper.exists("bcm_extendsynlog", qfBuilder.toArray());
    }

    public static ListShowParameter getLinkExtDataParameter(Long modelD, Map<String, String> dimNumber, String dimStr) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_linkqueryextdimdata");
        parameter.setCustomParam("modelD", modelD);
        parameter.setCustomParam("dimNumber", dimNumber);
        parameter.setCustomParam("dimStr", dimStr);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String name = ResManager.loadKDString("联查拓展数据", "LinkExtDataUtil_0", "fi-bcm-formplugin", new Object[0]);
        parameter.setCaption(name);

        return parameter;
    }


    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");

    /**
     * Returns the parent number, an underscore and the member number; for example, G01 and E01
     * give G01_E01.
     */
    public static String parent2ChildEntity(Long modelID, Long memberID) {
        IDNumberTreeNode member = MemberReader.findMemberById(modelID, "bcm_entitymembertree", memberID);
        return member.getParent().getNumber() + "_" + member.getNumber();
    }

}
