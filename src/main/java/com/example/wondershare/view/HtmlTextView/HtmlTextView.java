/*
 * Renders an HTML string with Html.fromHtml, optionally resolving img sources to app drawables and
 * adding bullets for list items through a custom tag handler.
 */
package com.example.wondershare.view.HtmlTextView;

import org.xml.sax.XMLReader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView showing simple HTML: font colours, and ul/li as bullet lines.
 */
public class HtmlTextView extends TextView {

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With useLocalDrawables, an img src names a drawable of the app.
	 */
	public void setHtmlFromString(String html, boolean useLocalDrawables) {
		Html.ImageGetter imageGetter = null;
		if (useLocalDrawables) {
			imageGetter = new Html.ImageGetter() {
				public Drawable getDrawable(String source) {
					Context context = getContext();
					// The src is a drawable resource name looked up in this app's package; 0 means
					// there is no such resource.
					int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
					if (id == 0) {
						return null;
					}
					Drawable d = context.getResources().getDrawable(id);
					// The span draws within these bounds, so this shows the drawable at its own
					// size.
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					return d;
				}
			};
		}
		setText(Html.fromHtml(html, imageGetter, new Html.TagHandler() {
			// Only called for tags Html doesn't know itself (ul/li before API 24).
			public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
				if (tag.equalsIgnoreCase("li") && opening) {
					// Each item starts on a new line unless the text already ends with one, then
					// gets a bullet and a space.
					if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
						output.append("\n");
					}
					output.append("\u2022 ");
				} else if (tag.equalsIgnoreCase("ul") && !opening) {
					// Closing the list ends the last item's line.
					output.append("\n");
				}
			}
		}));
	}
}
