/*
 * Keeps no user id; a filter chain leaves ids unchanged for it.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class ReadOrWriteAuthFilter {

    public ReadOrWriteAuthFilter(long userId) {
    }
}
