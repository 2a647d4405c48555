/*
 * Abstract BundleListWidget subclass that declares no members of its own.
 */
package com.brivalor.widget;

public abstract class WidgetListWidget extends BundleListWidget {
}
