package com.zaldefen.gostreaming.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import tw.com.fensavia.streaminglib.MessageType;

/**
 * One camera tile; its tag is the channel index ("0" to "3").
 */
public class Frame extends RelativeLayout {
	public Frame(Context context) {
		super(context);
	}

	public Frame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * While on, a tap on the tile's picture asks MainActivity to zoom to this tile or back.
	 */
	public void toggleImageViewOnTouchListener(boolean on) {
		View imageView = findViewById(R.id.imageView);
		if (!on) {
			imageView.setOnTouchListener(null);
			return;
		}
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP posts, so one tap sends one toggle message and not one for each
				// move event.
				if (event.getAction() == MotionEvent.ACTION_UP)
					MainActivity.handler.obtainMessage(
							MessageType.ToggleFrameZoom.ordinal(), Frame.this)
							.sendToTarget();
				// Returning true for ACTION_DOWN as well is what lets the later ACTION_UP reach
				// this listener.
				return true;
			}
		});
	}
}
