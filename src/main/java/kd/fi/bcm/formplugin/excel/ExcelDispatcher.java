/*
 * Routes an Excel request to a service method by reflection. invoke loads WordService when AppId
 * equals the FIDM application index and ExcelSerivce otherwise, then creates a new instance for
 * the call. invokeService is then tried against each public method of that class. It calls a
 * method only when the method's name equals the requested name and its parameter count equals the
 * number of supplied arguments. The first such call's data is returned, and when no method
 * qualifies, invoke returns null.
 */
package kd.fi.bcm.formplugin.excel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;

public final class ExcelDispatcher {
    /**
     * Created eagerly. The dispatcher holds no state of its own, because each call creates a fresh
     * service instance.
     */
    private static final ExcelDispatcher INSTANCE = new ExcelDispatcher();

    private ExcelDispatcher() {
    }

    public static ExcelDispatcher getInstance() {
        return INSTANCE;
    }

    public Object invoke(Map<String, Object> params) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        String appId = StringUtils.getStringValue(params.get(ExcelConstant.APP_ID));

        Class<?> clazz;
        if (ApplicationTypeEnum.FIDM.getOIndex().equals(appId)) {
            clazz = Class.forName("kd.fi.bcm.formplugin.excel.WordService");
        } else {
            clazz = Class.forName("kd.fi.bcm.formplugin.excel.ExcelSerivce");
        }
        Object instanceObj = clazz.newInstance();
        // A matched method that returns null still counts as success. A null result can therefore
        // mean either a matched call or no match at all.
        for (Method m : clazz.getMethods()) {
            ExcelApiOutput output = invokeService(params, instanceObj, m);
            if (output.isSuccess()) {
                return output.getData();
            }
        }
        return null;
    }

    /**
     * Returns an output with success unset on a name or argument-count mismatch. Otherwise it
     * invokes the method and marks the output successful.
     */
    private ExcelApiOutput invokeService(Map<String, Object> params, Object instanceObj, Method method) throws IllegalAccessException, InvocationTargetException {
        ExcelApiOutput output = new ExcelApiOutput();
        try {
            String methodName = StringUtils.getStringValue(params.get(ExcelConstant.METHOD_NAME));
            if (!method.getName().equals(methodName)) {
                return output;
            }
            Object param = params.get(ExcelConstant.PARAM);

            int count = method.getParameterCount();
            int paramCount;
            if (param instanceof List) {
                paramCount = ((List) param).size();
            } else if (param instanceof Object[]) {
                paramCount = ((Object[]) param).length;
            } else {
                // A list or array counts as one argument per element; a list of two or more
                // elements is spread into the arguments, a one-element list is passed whole.
                paramCount = (param == null) ? 0 : 1;
            }

            if (count != paramCount) {
                return output;
            }

            // For example, param ["a", 5] against a two-argument method is spread into two
            // arguments. A plain "a" against a one-argument method is passed as it is.
            if (count == 0) {
                output.setData(method.invoke(instanceObj));
            } else if (count > 1 && param instanceof List) {
                output.setData(method.invoke(instanceObj, ((List<?>) param).toArray()));
            } else {
                output.setData(method.invoke(instanceObj, param));
            }
            output.setSuccess(true);
            return output;
        } catch (InvocationTargetException e) {
            if (e.getTargetException().toString().contains("KDBizException")) {
                throw new KDBizException(e.getTargetException().getMessage());
            }
            throw e;
        }
    }
}
