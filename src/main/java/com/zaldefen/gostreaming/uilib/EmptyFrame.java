package com.zaldefen.gostreaming.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Fills a quad slot whose channel is off.
 */
public class EmptyFrame extends RelativeLayout {
	public EmptyFrame(Context context) {
		super(context);
	}

	/**
	 * Layout XML inflation calls this two-argument constructor, so it must stay.
	 */
	public EmptyFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
