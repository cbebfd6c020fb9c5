// Stand-in for the host platform: the data of an open form (header fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setItemValueByID(String key, Object id);

    void setItemValueByID(String key, Object id, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryEntity(String entryKey, int row);

    DynamicObject[] getEntryEntity(String entryKey, int start, int end);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    int createNewEntryRow(String entryKey, int index, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    int[] batchCreateNewEntryRow(String entryKey, DynamicObject rowData, int count);

    int insertEntryRow(String entryKey, int index);

    int[] batchInsertEntryRow(String entryKey, int index, int count);

    int[] appendEntryRow(String entryKey, int parentRow, int count);

    int[] getEntryNextRows(String entryKey, int row, boolean includeSelf);

    void copyEntryRow(String entryKey, int[] rows, boolean append);

    void moveEntryRowUp(String entryKey, int[] rows);

    default void moveEntryRowUp(String entryKey, int row) {
        moveEntryRowUp(entryKey, new int[] {row});
    }

    void moveEntryRowDown(String entryKey, int[] rows);

    default void moveEntryRowDown(String entryKey, int row) {
        moveEntryRowDown(entryKey, new int[] {row});
    }

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void beginInit();

    void endInit();

    boolean isInitialized();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    String getChangeDesc();

    DynamicObject loadReferenceData(MainEntityType type, Object pkId);

    void createNewData();

    void createNewData(Object dataEntity);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection entry);

    void addDataModelChangeListener(IDataModelChangeListener listener);

    void putContextVariable(String key, Object value);

    void clearNoDataRow();
}
