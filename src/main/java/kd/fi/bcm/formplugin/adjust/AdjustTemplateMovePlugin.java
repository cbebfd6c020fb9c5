/*
 * Adjustment-template version of the model move form. Its tree building fills the given catalog
 * node for the model in one call. The algorithm key, entity, fields, filter and extra parameters
 * are ignored.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;

public class AdjustTemplateMovePlugin extends AdjModelMovePlugin {
    
    @Override
    protected void buildOldTemplateTree(IPageCache pageCache, Long modelID, TreeNode templatecatalog,
            String algoKey, String entityName, String selectFields, QFilter customQfilter,
            Map<String, Object> extendParam) {
        TemplatePermCrossUtil.buildAdjustCalogTree(pageCache, modelID, templatecatalog);
    }
}
