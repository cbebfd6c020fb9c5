package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.Map;
import java.util.StringJoiner;

/** The members that a copy reads from: dimension short number -> member; its script is the cell text "E@E01,BP@IRpt". */
public class BizRuleComponentCopySource extends BizRuleComponent {
    private final Map<String, String> dim2Member;

    public BizRuleComponentCopySource(Map<String,String> dim2Member) {
        this.dim2Member = dim2Member;
    }

    /** Sets the member of a dimension (a later one of the same dimension replaces the earlier). */
    public void add(String index, String dropElement) {
        dim2Member.put(index, dropElement);
    }

    @Override
    public Object generateJsScript() {
        StringJoiner cell = new StringJoiner(",");
        for (Map.Entry<String, String> member : dim2Member.entrySet()) {
            cell.add(member.getKey() + "@" + member.getValue());
        }
        return cell.toString();
    }

    @Override
    public String toString() {
        return generateJsScript().toString();
    }
}
