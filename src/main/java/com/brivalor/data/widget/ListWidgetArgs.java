/*
 * Empty abstract layer placing list widget arguments under widget arguments.
 */
package com.brivalor.data.widget;

public abstract class ListWidgetArgs extends WidgetArgs {
}
