package kd.fi.bcm.computing.bizrule;

// AUTO-SKELETON
import java.io.Serializable;

public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum executeType;
    private String paperTemplateNumber;
    private String calcTypeWay;

    public BizRuleExecParam(String p0) {
    }

    public BizRuleExecParam() {
    }

    public Object getCommonParam() {
        return null;
    }

    public kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum getExecuteType() {
        return executeType;
    }

    public void setPaperTemplateNumber(String p0) {
        this.paperTemplateNumber = p0;
    }

    public void setCalcTypeWay(String p0) {
        this.calcTypeWay = p0;
    }

    public Object getModelNum() {
        return null;
    }

    public Object getEntityNumber() {
        return null;
    }

    public Object getCurrencyNumber() {
        return null;
    }

    public void addCommonParamPair(String p0, Long p1, String p2) {
        
    }

    public void addCommonParamPair(String p0, long p1, String p2) {
        
    }

    public void setExecuteType(kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum p0) {
        this.executeType = p0;
    }

    public void addExternalCommParams(String p0, String[] p1) {
        
    }
}
