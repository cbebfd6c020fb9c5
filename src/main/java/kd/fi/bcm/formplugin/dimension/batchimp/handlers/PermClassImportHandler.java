/*
 * Creates or updates permission-class items for imported member rows. Both the insert path and the
 * overwrite path pair each member tree object with its import row and pass the pairs to one
 * routine. That routine builds an item per row through PermClassUtils and drops rows that need
 * none. Items with a non-zero id are saved in one call, and new items with id 0 in a second.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PermClassUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

public class PermClassImportHandler  extends AbstractDimensionImportHandler {

    public PermClassImportHandler(DimensionImportContext context) {
        super(context);
    }
    
    @Override 
    public void postInsert(List<PersistEntry> persistEntries) {
        List<Pair<DynamicObject,ImportBillData>> pairs = new ArrayList<>(16);
         for (PersistEntry persistEntry : persistEntries) {
             pairs.add(new Pair<DynamicObject, ImportBillData>(persistEntry.getMemberTreeDy(), persistEntry.getBillWrap().getBill()));
         }
         importPermClass(pairs);
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
        List<Pair<DynamicObject,ImportBillData>> pairs = new ArrayList<>(16);
        for (OverrideResultEntry overrideEntry : overrideEntries) {
            pairs.add(new Pair<DynamicObject, ImportBillData>(overrideEntry.getOverridDy(), overrideEntry.getBillWrap().getBill()));
        }
        importPermClass(pairs);
   }
    
    private void importPermClass(List<Pair<DynamicObject,ImportBillData>> pairs) {
    	//构建权限分类，去除不需要的数据，如没有配置权限分类的数据和共享成员
        List<DynamicObject> needImports = pairs.stream().map(x -> createPermClass(context.getEntityName(),x.p1,x.p2)).filter(x->x!=null).collect(Collectors.toList());
        
        if(!needImports.isEmpty()) {
        	//按id去重，新增和覆盖的数据进行分开
        	DynamicObject[] overWrites = needImports.stream().filter(x->x.getLong("id")!=0).collect(Collectors.toSet()).toArray(new DynamicObject[0]);
        	DynamicObject[] newDys = needImports.stream().filter(x->x.getLong("id")==0).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        	if(overWrites.length>0) {
        		SaveServiceHelper.save(overWrites);
        	}
        	if(newDys.length>0) {
        		SaveServiceHelper.save(newDys);
        	}
        }
        
    }
    
    /**
     * 创建权限分类项实体
     * @param entityName 所属成员树的实体
     * @param memberTreeDy 所属成员树行
     * @param data 导入数据表数据
     * @return 权限分类项，无需创建时返回null
     */
    private DynamicObject createPermClass(String entityName,DynamicObject memberTreeDy,ImportBillData data) {
    	//如果所属维度为期间维度或财年维度或行维度为共享成员，则不创建权限分类项
    	if("bcm_periodmembertree".equalsIgnoreCase(entityName) || "bcm_fymembertree".equalsIgnoreCase(entityName) || StorageTypeEnum.SHARE.index.equals(memberTreeDy.get("storagetype"))) {
    		return null;
    	}
    	//扩展维度按permclass字段获取权限分类编码，其他维度按sectoryclass字段获取
    	String permClassNumber = "";
    	if("bcm_structofextend".equals(entityName)) {
    		// String.valueOf turns a missing value into the text "null", which the check below
    		// treats as no class configured.
    		permClassNumber = String.valueOf(data.getData().get("permclass")); 		
    	}else {
    		permClassNumber = String.valueOf(data.getData().get("sectoryclass"));
    	}
    	//没有配置权限分类时不导入
    	if(permClassNumber.equalsIgnoreCase("null") ||permClassNumber == null) {
    		return null;
    	}
    	
    	//根据权限编码获取或创建
    	DynamicObject permClass = PermClassUtils.addPermClassForExcelInput(entityName,memberTreeDy.getLong("id"), getModelId(), permClassNumber);
    
    	return permClass;
    }

}
