// Stand-in for the host platform: where the fonts for printing and PDF export are kept.
package com.kingdee.bos.ctrl.swing;

import kd.bos.context.RequestContext;

public class KDFont {
    /** The fonts folder (setting "font.dir", default target/fonts). */
    public static String getFontFilesDir() {
        return RequestContext.settings().getProperty("font.dir", "target/fonts");
    }
}
