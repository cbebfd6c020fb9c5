/*
 * Declares the event hooks that a data-permission controller handles for an adjustment form or
 * list. They cover the form lifecycle (new data, initialize, listener registration, data
 * packaging, property changes, closing), list columns, data providers and filters, F7 selection,
 * and clicks on toolbar items, tree nodes, tabs and list rows. They also cover callbacks from
 * closed child forms and message boxes. Besides the events, implementations provide a model id, a
 * permission check keyed by an operation key, and a way to set the selected id of a named tree.
 */
package kd.fi.bcm.business.adjust;

import java.util.EventObject;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface IDataPermControl {

    void afterCreateNewData(EventObject evt);

    void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs);

    void beforeClosed(BeforeClosedEvent evt);

    void beforeCreateListColumns(BeforeCreateListColumnsArgs columnsArgs);

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs providerArgs);

    void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent);

    void beforePackageData(BeforePackageDataEvent beforePackage);

    void checkPerm(String opkey);

    void click(EventObject evt);

    void closedCallBack(ClosedCallBackEvent closedCallBackEvent);

    void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent);

    long getModelId();

    void initialize();

    void itemClick(ItemClickEvent evt);

    void listRowDoubleClick(ListRowClickEvent evt);

    void packageData(PackageDataEvent packageDataEvent);

    void propertyChanged(PropertyChangedArgs event);

    void registerListener(EventObject evt);

    void setFilter(SetFilterEvent filter);

    void setSelectId(String treeSign, String selectedId);

    void tabSelected(TabSelectEvent event);

    void treeNodeClick(TreeNodeEvent evt);
}
