package kd.fi.bcm.common.util;

import java.io.Serializable;

/** Tells whether a form runs under the platform's unit-test runner. */
public class UnitTestUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether the view is driven by the unit-test runner (which fills the model, not the controls).
     * The stand-in has no such runner: its views always have their controls.
     */
    public static boolean checkUnitTestView(Object view) {
        // missing: a unit-test runner view in the stand-in
        return false;
    }
}
