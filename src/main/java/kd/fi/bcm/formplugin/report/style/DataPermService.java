/*
 * Combines member-level permissions for one model into a single permission type. initService
 * creates both caches once, and cycleComparedPermType folds each member's permission into a shared
 * PermTypePack. Once the pack reaches NOPERM, no later member changes it. filterNoPermData passes
 * straight to DataCollectUtil and does not use the caches.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.spread.model.IDimMember;

public class DataPermService{
    private MembPermCacheManager permMng;
    private MemPermClassCacheManager permClass;
    
    
    /**
     * Leaves both caches null, so call initService before cycleComparedPermType.
     */
    public DataPermService() {
        
    }
    
    public DataPermService(long modelId) {
        initService(modelId);
    }
    
    /**
     * Runs only while both caches are null, so a later call with another modelId keeps the first
     * model's caches.
     */
    public final void initService(long modelId) {
        if(permMng == null && permClass==null) {
            permMng = new MembPermCacheManager(modelId);
            permClass = new MemPermClassCacheManager(modelId);
        }
    }
    
    /**
     * When a member has neither a member permission nor a class permission, its default permission
     * is used. Otherwise whichever is set is used, or the stronger of the two by comparedPerm.
     */
    protected void cycleComparedPermType(List<IDimMember> membs, PermTypePack remainPack) {
        membs.iterator().forEachRemaining(m -> {
            if (PermEnum.NOPERM == remainPack.permType) {
                // Returning from the lambda skips only this member, but every later member is
                // skipped the same way, so NOPERM is final.
                return;
            } else {
                PermEnum memPerm = permMng.getMemPermControlTypeAllowNull(m.getDimension().getNumber(), m.getNumber());
                if (PermEnum.NOPERM == memPerm) {
                    remainPack.permType =  PermEnum.NOPERM;
                } else {
                    PermEnum classPerm = permClass.getMemPermClassType(m.getDimension().getNumber(), m.getNumber());
                    if(memPerm == null && classPerm == null) {
                        remainPack.permType = comparedPerm(remainPack.permType, permMng.getMemDefaultPermType(m.getDimension().getNumber(),m.getNumber()));
                    }else if(classPerm == null) {
                        remainPack.permType = comparedPerm(remainPack.permType, memPerm);
                    }else if(memPerm == null) {
                        remainPack.permType = comparedPerm(remainPack.permType, classPerm);
                    }else {
                        remainPack.permType = comparedPerm(remainPack.permType, comparedPerm(memPerm, classPerm));
                    }
                }
            }
        });
    }
    
    
    /**
     * Returns the type with the larger getValue, and ties return targPermType; for example, values
     * 2 and 1 give srcPermType.
     */
    private PermEnum comparedPerm(PermEnum srcPermType, PermEnum targPermType) {
        return srcPermType.getValue() - targPermType.getValue() > 0 ? srcPermType : targPermType;
    }
    
    /**
     * Takes its own modelid rather than the one given to initService.
     */
    public Set<String> filterNoPermData(String dimNum,Set<String> membs,Long modelid){
        return DataCollectUtil.getReadOrWritePermMembersByNums(modelid,dimNum,membs);
    }
}
