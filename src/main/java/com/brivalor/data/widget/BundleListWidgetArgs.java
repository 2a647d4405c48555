/*
 * Empty abstract layer between list and share widget arguments.
 */
package com.brivalor.data.widget;

public abstract class BundleListWidgetArgs extends ListWidgetArgs {
}
