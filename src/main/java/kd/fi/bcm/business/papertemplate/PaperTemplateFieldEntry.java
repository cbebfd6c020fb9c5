/*
 * One field row of an inner-trade template: the data model row it refers to, whether that row is a
 * dimension or an extended field, and the formula settings made on it.
 * InnerTradeTemplateModel.genDynamicObject reads fieldId, dimModelField, the number and the
 * formula values to write a papertemplatefield row.
 */
package kd.fi.bcm.business.papertemplate;

public class PaperTemplateFieldEntry implements java.io.Serializable {
    private Long fieldId;
    private int executeSeq;
    private String formula;
    private String formulaName;
    private String formulaDes;
    private boolean merge;
    private String extModelFieldNumber;
    private long extModelId;
    private int seq;
    /**
     * Null until setFieldId is called with "dim"; genDynamicObject treats null or 0 here as an
     * extended field.
     */
    private Long dimModelField;
    private long extModelField;
    private long entryId;
    private long id;

    /**
     * The template is not stored; every field starts at its default (null, 0 or false).
     */
    public PaperTemplateFieldEntry(InnerTradeTemplateModel template) {
    }

    public Long getDimModelField() {
        return dimModelField;
    }

    public int getExecuteSeq() {
        return executeSeq;
    }

    public long getExtModelField() {
        return extModelField;
    }

    public String getExtModelFieldNumber() {
        return extModelFieldNumber;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public String getFormula() {
        return formula;
    }

    public String getFormulaDes() {
        return formulaDes;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public boolean isMerge() {
        return merge;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public void setExecuteSeq(int executeSeq) {
        this.executeSeq = executeSeq;
    }

    public void setExtModelFieldNumber(String extModelFieldNumber) {
        this.extModelFieldNumber = extModelFieldNumber;
    }

    public void setExtModelId(long extModelId) {
        this.extModelId = extModelId;
    }

    /**
     * Always sets fieldId, and records the same id in dimModelField or extModelField by type.
     * Calling it twice with different types leaves both set, and any other type sets neither.
     * Example: ("dim", 7) gives fieldId 7 and dimModelField 7, so the stored fieldtype is "dim".
     */
    public void setFieldId(Object fieldType, long referencedFieldId) {
        // fieldType is the field reference type ("dim" or "ext"), referencedFieldId the referenced field id.
        this.fieldId = referencedFieldId;
        if ("dim".equals(fieldType)) {
            this.dimModelField = referencedFieldId;
        } else if ("ext".equals(fieldType)) {
            this.extModelField = referencedFieldId;
        }
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setFormulaDes(String formulaDes) {
        this.formulaDes = formulaDes;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsMerge(boolean merge) {
        this.merge = merge;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
