// Stand-in for the host platform: a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String listFieldKey);

    String getEntityName();

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    int getVisible();

    void setVisible(int visible);

    void setHyperlink(boolean hyperlink);

    void setWidth(LocaleString width);

    void setColumnFilter(boolean columnFilter);

    void setColumnOrder(boolean columnOrder);
}
