/*
 * Plain widget that shows the button styles layout under the button-styles label string.
 */
package com.brivalor.stdapp;

import com.brivalor.widget.Widget;

public class DebugWidget extends Widget
{
	/** Constructor */
	public DebugWidget()
	{
	}
	
	
	@Override
	protected int getLabelId() {
		return R.string.stdApp_buttonStyles_label;
	}
	
	
	@Override
	protected int getDefaultLayoutId() {
		return R.layout.stdapp_buttonstyles;
	}
}
