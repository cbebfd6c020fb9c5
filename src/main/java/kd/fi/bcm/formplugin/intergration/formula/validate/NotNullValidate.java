/*
 * Rejects a null value or a value whose toString() is empty by throwing a KDBizException, with a
 * localized message that names the ticket's tips.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class NotNullValidate<T> implements IValidate<T> {


    private static final long serialVersionUID = 1L;
    @Override
    public void validate(T t, FTicket<T> ticket){
        if (t == null || StringUtils.isEmpty(t.toString())){
            throw  new KDBizException(String.format(ResManager.loadKDString("请检查公式，维度【%s】不允许为空。","NotNullValidate_0","fi-bcm-formplugin",new Object[0]),ticket.getTips()));
        }

    }
}
