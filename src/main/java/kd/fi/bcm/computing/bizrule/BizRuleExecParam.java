package kd.fi.bcm.computing.bizrule;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * What business rules run with: the model, the members of the context dimensions (dimension number
 * to (id, number)), extra member numbers per dimension, the execution type, and the paper template
 * and calculation way when a rule runs for one.
 */
public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The context members of a rule run. */
    public static class CommonParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, Object> params = new LinkedHashMap<>();
        private final Map<String, String[]> externalParams = new LinkedHashMap<>();

        /** Dimension number to its member: a (id, number) pair. */
        public Map<String, Object> getParams() {
            return params;
        }

        public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            params.put(dimNumber, Pair.onePair(memberId, memberNumber));
        }

        @SuppressWarnings("unchecked")
        public Pair<Long, String> getDimMemberPair(String dimNumber) {
            Object v = params.get(dimNumber);
            return v instanceof Pair ? (Pair<Long, String>) v : null;
        }

        /** Member numbers of a dimension given besides the context (e.g. audit trail "CWP"). */
        public void addExternalCommParams(String dimNumber, String[] memberNumbers) {
            externalParams.put(dimNumber, memberNumbers);
        }

        public Map<String, String[]> getExternalParams() {
            return externalParams;
        }
    }

    private final String modelNum;
    private final CommonParam commonParam = new CommonParam();
    private BizRuleExecuteTypeEnum executeType;
    private String paperTemplateNumber;
    private String calcTypeWay;

    public BizRuleExecParam(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getModelNum() {
        return modelNum;
    }

    public CommonParam getCommonParam() {
        return commonParam;
    }

    public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
        commonParam.addCommonParamPair(dimNumber, memberId, memberNumber);
    }

    public void addExternalCommParams(String dimNumber, String[] memberNumbers) {
        commonParam.addExternalCommParams(dimNumber, memberNumbers);
    }

    private String memberNumber(String dimNumber) {
        Pair<Long, String> p = commonParam.getDimMemberPair(dimNumber);
        return p == null ? null : p.p2;
    }

    public String getEntityNumber() {
        return memberNumber("Entity");
    }

    public String getCurrencyNumber() {
        return memberNumber("Currency");
    }

    public BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setExecuteType(BizRuleExecuteTypeEnum executeType) {
        this.executeType = executeType;
    }

    public String getPaperTemplateNumber() {
        return paperTemplateNumber;
    }

    public void setPaperTemplateNumber(String paperTemplateNumber) {
        this.paperTemplateNumber = paperTemplateNumber;
    }

    public String getCalcTypeWay() {
        return calcTypeWay;
    }

    public void setCalcTypeWay(String calcTypeWay) {
        this.calcTypeWay = calcTypeWay;
    }
}
