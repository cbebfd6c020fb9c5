/*
 * Describes a page that shows organization and template trees and routes command messages between
 * itself and its parent view. Most tree methods are default no-ops or return "0" or null, for
 * implementers to override. Tree models are read from the page cache of the
 * "bcm_adjusttree_bottom" form. getTreeView finds that form either as the current view or through
 * the page pool held in a plugin's page cache.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public interface ITreePage extends MainPage {

    String tabap = "tabap";

    String tabpageap_entity = "myorg_tree";
    String tabpageap_template = "myreport_tree";
    String treeview_entity ="treeview_entity";
    String treeview_template ="treeview_template";
    String cache_treeorg = "cache_treeentity";
    String cache_treetemplate = "cache_treetemplate";
    String selectOrgPathStr="selectOrgPathStr";
    String selectOrgIdStr="selectOrgId";


    default void orgTreeNodeClick(TreeNodeEvent e){
    }

    default void templateTreeNodeClick(TreeNodeEvent e){
    }

    default  String getSelectTmpId(){

        return "0";
    }

    default void templateTreeNodeCheck(Long templateId){}

    default void  setSelectTmpId(String selectTmpId){

    }

    default  String getSelectOrgId(){

        return "0";
    }

    default void setSelectOrgId(String selectOrgId){

    }


    default void activeTreeTab(String tabKey){

    }

    default String getActiveTreeTabKey(){
        return null;
    }

    default TreeModel<?> getTreeModel(IFormView view,String treeKey) {
        return TreeModel.toTreeModel(getTreeViewPageCache(view),  treeKey);
    }

    default IPageCache getTreeViewPageCache(IFormView view)
    {
        return getTreeView(view).getPageCache();
    }

    default IFormView getTreeView(IFormView view)
    {
        // When the current form is the tree form, its own view is used directly.
        if("bcm_adjusttree_bottom".equals(view.getFormShowParameter().getFormId()))
        {
            return view;
        }
        final FormViewPluginProxy curproxy= view.getService(FormViewPluginProxy.class);
        IPageCache iPageCache=null;
        // If several plugins extend AbstractFormPlugin, the last one's page cache is used. If none
        // does, the method returns null.
        for( final IFormPlugin pl : curproxy.getPlugIns()){
            if(AbstractFormPlugin.class.isAssignableFrom(pl.getClass())){
                iPageCache=AbstractFormPlugin.class.cast(pl).getPageCache();
            }
        }

        if(iPageCache==null){return null;}

        final Map<String,String> pagePool= getPagePool(iPageCache);
        // Picks the first pool entry whose value is the tree form id and opens the view by that
        // entry's key. findFirst().get() throws NoSuchElementException when no such entry exists.
        final IFormView treeView=view.getView( pagePool.entrySet().stream().filter(p->p.getValue().equals("bcm_adjusttree_bottom")).findFirst().get().getKey());
        return   treeView;
    }


    @Override
    default void disPatchMsg(IFormView curview, CommandParam com) {

        String receiver=com.getReceiver();
        // With no receiver, the message goes both to the parent view and through the default
        // dispatch on this view. With a receiver equal to the parent's form id it goes only to the
        // parent; otherwise it goes only through the default dispatch.
        if(StringUtils.isEmpty(receiver))
        {
            this.disPatchMsgMsgToParent(curview,com);
            MainPage.super.disPatchMsg(curview,com);
        }
        else
        {
            if(curview.getParentView()!=null && curview.getParentView().getFormShowParameter().getFormId().equals(receiver))
            {
                this.disPatchMsgMsgToParent(curview, com);
            }
            else MainPage.super.disPatchMsg(curview,com);
        }

    }

    default void disPatchMsgMsgToParent(IFormView curview, CommandParam com) {
        if(curview!=null  && curview.getParentView()!=null) {
            MainPage.super.disPatchMsg(curview.getParentView(), com);
            // After dispatching on the parent, sendFormAction is called for it. A null view, or a
            // view with no parent, does nothing.
            curview.sendFormAction(curview.getParentView());
        }
    }

    String getSender();
}
