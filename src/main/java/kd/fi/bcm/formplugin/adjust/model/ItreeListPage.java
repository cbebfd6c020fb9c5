/*
 * Stores per-tree selection state in the page cache for a page that lists several trees, each
 * identified by a tree sign. Each key is a fixed prefix plus the sign, so the sign "org" gives
 * "selectId_org" and "selectPathStr_org". The selected id is kept as a plain string and the
 * selection path as a serialized list. The active tab is stored under one shared "tabSelected"
 * key.
 */
package kd.fi.bcm.formplugin.adjust.model;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public interface ItreeListPage {

    String tabpageap_keyStr = "tabpageap_";
    String treeview_keyStr = "treeview_";
    String cache_keyStr = "cache_";
    String selectPathStr="selectPathStr_";
    String selectIdStr="selectId_";

    default String getSelectId(String treeSign){
        String selectId=getPageCache().get(getSelectIdKey(treeSign));
        // A missing or empty entry reads as "0".
        return  StringUtils.isEmpty(selectId)?"0":selectId;
    }

    default void setSelectId(String treeSign,String selectedId){
        getPageCache().put(getSelectIdKey(treeSign),selectedId);
        List<String> selectnodes = getSelectPathList(treeSign);
        // Removing the id before adding it moves a reselected id to the end. The path then holds
        // it once with the latest selection last; for example, [1, 2] followed by selecting 1
        // gives [2, 1].
        selectnodes.remove(selectedId);
        selectnodes.add(selectedId);
        getPageCache().put(getSelectPathKey(treeSign), ObjectSerialUtil.toByteSerialized(selectnodes));
    }

    default List<String> getSelectPathList(String treeSign){
        String selectPathCache = getPageCache().get(getSelectPathKey(treeSign));
        // Returns a new empty list when nothing is cached.
        return StringUtils.isEmpty(selectPathCache) ? Lists.newArrayList() :
                (List<String>)ObjectSerialUtil.deSerializedBytes(selectPathCache);
    }

    default void clearSelectPath(String treeSign){
        getPageCache().remove(getSelectPathKey(treeSign));
        getPageCache().remove(getSelectIdKey(treeSign));
    }


    default void setActiveTreeTab(String treeSign){
        getPageCache().put("tabSelected",treeSign);
    }

    default String getActiveTreeTabKey(){
        return getPageCache().get("tabSelected");
    }

    default TreeModel<?> getTreeModel(String treeSign) {
        return TreeModel.toTreeModel(getPageCache(),  getTreeCacheKey(treeSign));
    }



    default String getSelectIdKey(String treeSign) {
        return selectIdStr+treeSign;
    }


    default String getSelectPathKey(String treeSign){
        return selectPathStr+treeSign;
    }


    default String getTreeCacheKey(String treeSign) {
        return cache_keyStr+treeSign;
    }

    default String getTreeViewKey(String treeSign){
        return treeview_keyStr+treeSign;
    }

    default String getTabPageKey(String treeSign){
        return tabpageap_keyStr+treeSign;
    }

    IPageCache getPageCache();

    IFormView getView();
}
