package kd.fi.bcm.formplugin;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;

public abstract class AbstractBCMIndividuationPlugin extends AbstractBasedataController  {

    private static final long serialVersionUID = 1L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // Filters are added only when the event comes from an F7 picker. Other callers get no
        // custom filter.
        if(isFromF7(event)){
            addCustomF7Filter(event);
        }
    }

    /**
     * 增加个性化F7.
     *
     * @param event the base data custom controller event
     */
    protected abstract void addCustomF7Filter(BaseDataCustomControllerEvent event) ;

    /**
     * 判断是否来自F7
     *
     * @param event the base data custom controller event
     */
    private  boolean isFromF7(BaseDataCustomControllerEvent event ){
        Object source = event.getSource();
        boolean needAddFilter = false ;
        if(source instanceof BillList){
            BillList temp = (BillList) source;
            // A list counts as an F7 only when it is shown in the bos_listf7 form. A list with no
            // view is never filtered.
            needAddFilter = temp.getView()!=null
                    && "bos_listf7".equals(temp.getView().getFormShowParameter().getFormId());
        }else if(source instanceof BasedataEdit){
            needAddFilter =true;
        }
        return needAddFilter ;
    }

}
