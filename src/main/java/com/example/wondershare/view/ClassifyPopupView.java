/*
 * Builds a full-screen PopupWindow from a layout that holds four category items, a cancel button
 * and a body panel. The caller's listener handles category clicks, so closing the popup after a
 * choice is left to it.
 */
package com.example.wondershare.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.example.wondershare.R;

/**
 * A full-screen popup with the four post categories; a category click goes to the given
 * listener, cancel or a touch above the panel only closes it.
 */
public class ClassifyPopupView extends PopupWindow {

	public ClassifyPopupView(Activity context, View.OnClickListener onClassifySelected) {
		super(context);
		final View classifyView = LayoutInflater.from(context).inflate(R.layout.window_classify, null);
		int[] ids = { R.id.ll_connotation, R.id.ll_funny, R.id.ll_crosstalk, R.id.ll_meitu };
		for (int id : ids) {
			// One listener serves all four items, so it has to tell them apart by the clicked
			// view's id.
			classifyView.findViewById(id).setOnClickListener(onClassifySelected);
		}
		classifyView.findViewById(R.id.btn_classify_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		classifyView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The panel's top is read at touch time, after layout, so it reflects the panel's
				// real position.
				int top = classifyView.findViewById(R.id.ll_classify_body).getTop();
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				// Returning true keeps this view receiving the rest of the gesture, which is what
				// lets the ACTION_UP check above run.
				return true;
			}
		});
		setContentView(classifyView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.HalfAlphaAnimation);
		setBackgroundDrawable(new ColorDrawable(0x000000));
	}
}
