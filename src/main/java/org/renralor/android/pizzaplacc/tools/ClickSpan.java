package org.renralor.android.pizzaplacc.tools;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable part of a text that reports taps to its listener (see Tools.clickify).
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private final OnClickListener listener;

	public ClickSpan(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		// The listener may be null; a tap then does nothing.
		if (listener != null) {
			listener.onClick();
		}
	}
}
