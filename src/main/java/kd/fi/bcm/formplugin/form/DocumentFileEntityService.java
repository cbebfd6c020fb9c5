/*
 * Builds the two collections behind a document tree for one model, returned under "document" and
 * "template". The "document" collection holds catalog rows of type '0' that the current user may
 * see. The "template" collection holds bcm_filelistentity rows filtered by data permission, by
 * template version and by filter-scheme scope. Users with root permission on the model skip every
 * permission check: catalogs are kept whole, and placeholder 1=1 filters stand in for the
 * permission filters.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 *文件目录实体 Service
 *
 */
public class DocumentFileEntityService {

    public static Map<String, DynamicObjectCollection> getDocumentFileEntity(long modelId){

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, modelId));
        qfBuilder.add(new QFilter("catalogtype", QCP.equals, '0'));

        // This single flag drives both the catalog pruning below and the file-list permission
        // filters.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        DynamicObjectCollection catalogori = QueryServiceHelper.query("bcm_templatecatalog","id,name,number,parent.id parent_id,longnumber", qfBuilder.toArray(),"sequence ASC");

        //目录权限处理
        DynamicObjectCollection catalog = new DynamicObjectCollection();
        if(!adminUserBol){
            //数据权限
            ArrayListMultimap<String,Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(modelId),RequestContext.get().getUserId());
            // Catalog ids granted the NO data type are dropped. All other catalogs, including
            // those with no permission entry at all, stay visible.
            List<Long> noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
            for(DynamicObject obj : catalogori){
                Long id = obj.getLong("id");
                if(!noPerms.contains(id)){
                    catalog.add(obj);
                }
            }
        }else {
            catalog.addAll(catalogori);
        }

        //文件树权限
        QFilter qf = new QFilter("catalog", "!=", "0");
        QFilter qf2 = new QFilter("model", QCP.equals, modelId);
        // Keeps file entries whose permission class the user holds data permission on, or that
        // carry no permission class (permid 0).
        QFilter qf3 = new QFilter("permid.id", QCP.in, PermClassEntityHelper.getHasDataPermission(modelId));
        qf3.or(new QFilter("permid.id", QCP.equals, 0));
        QFilter noPermqf = getNoPermFilter2(qf2,adminUserBol, modelId);
        DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity",
                "id,number,versionnumber",
                new QFilter[]{qf2});
		// Ids are taken only after the template collection has passed through the version filter,
		// so they come from whatever that call leaves in it.
		TemplateUtil.filterVersionTemplateTree(temps);
        List<Long> ids = temps.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Adding 0 lets rows with neither a template nor a scheme (template 0, scheme 0) pass qf4.
        ids.add(0L);
        // The three alternatives accept template rows without a scheme, rows of a scheme with
        // scope "0" and no template, and rows of a scope "1" scheme created by the current user.
        QFilter qf4 = new QFilter("template.id", QCP.in, ids).and("scheme", QCP.equals, 0);
        QFilter qf5 = new QFilter("scheme.scope", QCP.equals, "0").and("template", QCP.equals, 0);
        QFilter qf6 = new QFilter("scheme.scope", QCP.equals, "1").and("scheme.createuserid", QCP.equals, LongUtil.toLong(RequestContext.getOrCreate().getUserId())).and("template", QCP.equals, 0);
        //目录+过滤器
        DynamicObjectCollection template = QueryServiceHelper.query("bcm_filelistentity","id,catalog,number,name,parent.id parent_id,longnumber", new QFilter[]{qf, qf2,adminUserBol?new QFilter("1",QCP.equals,1):qf3, qf4.or(qf5.or(qf6)),noPermqf},
                "catalog, longnumber");
        Map<String,DynamicObjectCollection> result= new HashMap<>(2);
        result.put("document",catalog);
        result.put("template",template);
        return result;
    }

    /**
     * For non-admins, this looks up the file entries in the model whose permission class the user
     * lacks. It returns a longnumber filter that hides their descendants; otherwise it returns a
     * 1=1 filter.
     */
    private static QFilter getNoPermFilter2(QFilter qf2,boolean adminUserBol,long modelId){
        if(!adminUserBol) {
            Set<Long> hasDataPermission = PermClassEntityHelper.getHasDataPermission(modelId);
            // Adding 0 keeps entries without a permission class out of the no-permission lookup.
            hasDataPermission.add(0L);
            QFilter noPermqf = new QFilter("permid.id", QCP.not_in, hasDataPermission);
            DynamicObjectCollection noPermCol = QueryServiceHelper.query("bcm_filelistentity","longnumber", new QFilter[]{qf2, noPermqf});
            if(noPermCol!=null && !noPermCol.isEmpty()){
                QFilter longNumberQF = new QFilter("longnumber", "not like",noPermCol.get(0).getString("longnumber") + "!");
                for (DynamicObject obj : noPermCol) {
                    // Each pattern "X!%" removes everything below an entry with longnumber X. For
                    // example, a no-permission entry "A!B" hides "A!B!C". "A!B" itself is removed
                    // by qf3 in the caller, not here.
                    longNumberQF.and("longnumber", "not like",obj.getString("longnumber") + "!%");
                }
                return longNumberQF;
            }else {
                return new QFilter("1",QCP.equals,1);
            }
        }else {
            return new QFilter("1",QCP.equals,1);
        }
    }
}
