/*
 * Runtime-retained marker that DbHelper.update finds by reflection to pick and order migration
 * methods.
 */
package eu.symevia.cb2g.client.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DbUpdate {
    public int oldVersion();
    public int newVersion();
    public int order();
}
