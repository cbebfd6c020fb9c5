// Stand-in for the host platform: a call of a named store function with its parameters.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo {
    private final String functionName;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String functionName, PropertyBag parameters) {
        this.functionName = functionName;
        this.parameters = parameters;
    }

    public String getFunctionName() {
        return functionName;
    }

    public PropertyBag getParameters() {
        return parameters;
    }
}
