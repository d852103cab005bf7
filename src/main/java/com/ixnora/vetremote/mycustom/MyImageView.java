/*
 * Image view that, just before its first draw, sets its width to two-thirds of its laid-out height
 * and scales its padding to that size.
 */
package com.ixnora.vetremote.mycustom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MyImageView extends ImageView {

	private MyImageView view = MyImageView.this;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 通过ViewTreeObserver，预先获取imageview的高度，达到设置imageview的width的目的
	 */
	private void init() {
		ViewTreeObserver vto = this.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed at once so the resize runs only on the first pre-draw pass.
				MyImageView.this.getViewTreeObserver().removeOnPreDrawListener(
						this);

				int height = view.getHeight();
				int width = height * 2 / 3;
				LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
						width, height);
				view.setLayoutParams(par);
				// For example, a height of 300 gives a width of 200 and padding of 7 left and
				// right, 9 top and 13 bottom.
				view.setPadding(width / 26, height / 26 - 2, width / 26, height
						/ 26 + 2);

				// Returning false cancels this draw so the view is drawn at its new size.
				return false;
			}
		});
	}

}
