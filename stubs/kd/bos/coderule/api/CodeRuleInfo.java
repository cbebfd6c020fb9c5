// Stand-in for the host platform: the numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityNumber;
    private boolean isAddView = true;
    private boolean isModifiable = true;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean getIsAddView() {
        return isAddView;
    }

    public void setIsAddView(boolean isAddView) {
        this.isAddView = isAddView;
    }

    public boolean getIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(boolean isModifiable) {
        this.isModifiable = isModifiable;
    }
}
