/*
 * Lays out up to MAX short strings as TextViews with random colours and sizes in a two-column
 * grid, and animates them in. Callers fill the list with feedKeyword, can clear it with
 * rubKeywords, and then call go2Show, which rebuilds every child view from the current list. The
 * same click listener is attached to every word.
 */
package com.example.wondershare.gamemarket.activity.search;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 关键字云:关键字分行散布,go2Show(1)从中心飞入,go2Show(2)从四周飞入,点击时以该TextView回调
 */
public class KeywordsFlow extends FrameLayout {

	public static final int MAX = 10;
	public static final int ANIMATION_IN = 1;

	private static final int[] COLORS = { 0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA };

	private List<String> keywords = new ArrayList<String>();
	private long duration = 800;
	private OnClickListener itemClickListener;
	private Random random = new Random();

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Returns false and adds nothing once MAX (10) keywords are held; duplicates are accepted.
	 */
	public boolean feedKeyword(String keyword) {
		if (keywords.size() >= MAX) {
			return false;
		}
		return keywords.add(keyword);
	}

	public void rubKeywords() {
		keywords.clear();
	}

	/**
	 * If the view has no size yet, the call is retried once, after the next layout pass, through
	 * post. If the retry still sees zero width, it gives up without showing anything.
	 */
	public void go2Show(final int animType) {
		if (getWidth() == 0 || getHeight() == 0) {
			// 尚未布局时,布局后再显示
			post(new Runnable() {
				@Override
				public void run() {
					if (getWidth() > 0) {
						go2Show(animType);
					}
				}
			});
			return;
		}
		removeAllViews();
		int width = getWidth(), height = getHeight();
		// Two keywords share a row, so rows is the count rounded up: 5 keywords give (5+1)/2 = 3
		// rows, each height/3 tall. An empty list skips the loop, so a rows value of 0 is never
		// used as a divisor.
		int rows = (keywords.size() + 1) / 2;
		for (int i = 0; i < keywords.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setText(keywords.get(i));
			tv.setTextColor(COLORS[random.nextInt(COLORS.length)]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(10));
			tv.setOnClickListener(itemClickListener);
			tv.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int w = Math.min(tv.getMeasuredWidth(), width);
			int h = tv.getMeasuredHeight();
			// 每行左右各一个,列内横向随机
			int half = width / 2;
			// Even indices go in the left half and odd ones in the right, each shifted by a random
			// amount that keeps a word narrower than half the width inside its half. Example:
			// width 400 and w 120 give half 200 and an offset from 0 to 80, so an odd word starts
			// between 200 and 280. Math.max keeps nextInt from receiving 0.
			int x = (i % 2) * half + random.nextInt(Math.max(1, half - Math.min(w, half) + 1));
			// Pulls back words that would run past the right edge. Since w was capped at width, x
			// never goes negative.
			x = Math.min(x, width - w);
			// Row i/2 starts at (i/2)*height/rows and gets a random drop that keeps the word
			// inside its row when it fits. The Math.max(1, …) stops nextInt from receiving zero or
			// less when the word is taller than the row.
			int y = (i / 2) * height / rows + random.nextInt(Math.max(1, height / rows - h + 1));
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = x;
			params.topMargin = Math.max(0, Math.min(y, height - h));
			addView(tv, params);
			AnimationSet set = new AnimationSet(true);
			float fromX, fromY;
			// ANIMATION_IN starts every word at the centre of the view. Any other type slides the
			// word in horizontally from the nearer side edge, starting fully outside the view.
			if (animType == ANIMATION_IN) {
				fromX = width / 2 - x;
				fromY = height / 2 - params.topMargin;
			} else {
				fromX = (x + w / 2 < width / 2) ? -x - w : width - x;
				fromY = 0;
			}
			set.addAnimation(new TranslateAnimation(fromX, 0, fromY, 0));
			set.addAnimation(new AlphaAnimation(0f, 1f));
			set.setDuration(duration);
			tv.startAnimation(set);
		}
	}
}
