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

    void afterCreateNewData(EventObject arg0);

    void afterDoOperation(AfterDoOperationEventArgs arg0);

    void beforeClosed(BeforeClosedEvent arg0);

    void beforeCreateListColumns(BeforeCreateListColumnsArgs arg0);

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs arg0);

    void beforeF7Select(BeforeF7SelectEvent arg0);

    void beforePackageData(BeforePackageDataEvent arg0);

    void checkPerm(String arg0);

    void click(EventObject arg0);

    void closedCallBack(ClosedCallBackEvent arg0);

    void confirmCallBack(MessageBoxClosedEvent arg0);

    long getModelId();

    void initialize();

    void itemClick(ItemClickEvent arg0);

    void listRowDoubleClick(ListRowClickEvent arg0);

    void packageData(PackageDataEvent arg0);

    void propertyChanged(PropertyChangedArgs arg0);

    void registerListener(EventObject arg0);

    void setFilter(SetFilterEvent arg0);

    void setSelectId(String arg0, String arg1);

    void tabSelected(TabSelectEvent arg0);

    void treeNodeClick(TreeNodeEvent arg0);
}
