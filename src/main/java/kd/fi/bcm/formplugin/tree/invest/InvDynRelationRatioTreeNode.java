/*
 * Tree node that wraps one investment ratio row; it passes a null name to the base node and keeps
 * the row as its data.
 */
package kd.fi.bcm.formplugin.tree.invest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.tree.AbstractTreeNode;

public class InvDynRelationRatioTreeNode extends AbstractTreeNode<DynamicObject> {

    private static final long serialVersionUID = 7230481961856551677L;
    
    public InvDynRelationRatioTreeNode(String id,  DynamicObject data){
        super(id, null);
        this.setData(data);
    }
}
