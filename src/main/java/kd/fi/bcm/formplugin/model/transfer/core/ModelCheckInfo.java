package kd.fi.bcm.formplugin.model.transfer.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The outcome of checking a model import or transfer: the error messages found, none when it may go on. */
public class ModelCheckInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> errors = new ArrayList<>(4);

    /** The error messages (a live list: checks add to it). */
    public List<String> getErrors() {
        return errors;
    }
}
