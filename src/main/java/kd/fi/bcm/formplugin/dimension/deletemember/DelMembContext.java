/*
 * Holds the state shared by one member-deletion check: the model, dimension, target tree and
 * selected members, plus fields that validators read and write. The constructor fills the four
 * identity fields and looks up the model number once, so modelNum is ready before any validator
 * runs. Every other field starts null or false and must be set by the caller before a check reads
 * it. All validators of one check receive this same instance, so a change one of them makes, such
 * as setDimensionNum or setResultShowType, is seen by the ones that run after it.
 */
package kd.fi.bcm.formplugin.dimension.deletemember;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 删除成员检查上下文信息
 */
public class DelMembContext {

    private Long modelId;

    private String modelNum;

    /**
     * 前端界面已选择的成员ID列表。
     */
    private List<Long> selectMemberIds;


    /**
     * 当前维度下的所有成员ID。
     */
    private List<Long> allMemberIds;

    /**
     * Name of the member tree entity, such as bcm_entitymembertree. MemberDelete and
     * BasicValidator compare it against fixed names to choose which checks run, and BasicValidator
     * also uses it as the table to query.
     */
    private String entityId;

    private Long dimensionId;

    private String dimensionNum;

    /**
     * BasicValidator compares this with 0L for the organisation tree, which unboxes it. It must
     * therefore be non-null before that check runs on that tree.
     */
    private Long schemeId;

    private boolean olapCheck;

    /**
     * Numbers of the members being deleted. validators4Org uses them to find matching members in
     * the internal-company and my-company trees.
     */
    private List<String> memberNums;

    private List<String> orgMembRelNums;

    private List<String> internalCompanyMembers;

    /**
     * AbstractDeleteMemberValidator.doValidate writes MemberDelete.SHOW_FORM here when a validator
     * answers with that marker, and it never clears the value.
     */
    private String resultShowType;

    private IPageCache pageCache;

    /**
     * Each validator copies this reference when it is constructed. validators4Org replaces the
     * validators' copies rather than this field when it switches to other trees.
     */
    private Map<Long,String> idNameMap;

    public DelMembContext(Long modelId, String entityId, Long dimensionId, String dimensionNum){
        this.modelId = modelId;
        this.entityId = entityId;
        this.dimensionId = dimensionId;
        this.dimensionNum = dimensionNum;
        // Resolved from modelId at construction, so a later setModelId does not refresh it.
        // BasicValidator passes it to MemberReader.findMemberByNumber.
        this.modelNum = MemberReader.findModelNumberById(modelId);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public List<Long> getSelectMemberIds() {
        return selectMemberIds;
    }

    public void setSelectMemberIds(List<Long> selectMemberIds) {
        this.selectMemberIds = selectMemberIds;
    }

    public List<Long> getAllMemberIds() {
        return allMemberIds;
    }

    public void setAllMemberIds(List<Long> allMemberIds) {
        this.allMemberIds = allMemberIds;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNum() {
        return dimensionNum;
    }

    public void setDimensionNum(String dimensionNum) {
        this.dimensionNum = dimensionNum;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isOlapCheck() {
        return olapCheck;
    }

    public void setOlapCheck(boolean olapCheck) {
        this.olapCheck = olapCheck;
    }

    public List<String> getMemberNums() {
        return memberNums;
    }

    public void setMemberNums(List<String> memberNums) {
        this.memberNums = memberNums;
    }

    public List<String> getOrgMembRelNums() {
        return orgMembRelNums;
    }

    public void setOrgMembRelNums(List<String> orgMembRelNums) {
        this.orgMembRelNums = orgMembRelNums;
    }

    public List<String> getInternalCompanyMembers() {
        return internalCompanyMembers;
    }

    public void setInternalCompanyMembers(List<String> internalCompanyMembers) {
        this.internalCompanyMembers = internalCompanyMembers;
    }

    public String getResultShowType() {
        return resultShowType;
    }

    public void setResultShowType(String resultShowType) {
        this.resultShowType = resultShowType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Map<Long, String> getIdNameMap() {
        return idNameMap;
    }

    public void setIdNameMap(Map<Long, String> idNameMap) {
        this.idNameMap = idNameMap;
    }

}
