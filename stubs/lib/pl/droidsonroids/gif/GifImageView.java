// Stand-in for android-gif-drawable's GifImageView: an ImageView that shows a GIF Uri as a GifDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {
	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A GIF becomes a GifDrawable; anything else, or what can't be read, goes to ImageView.
	 */
	@Override
	public void setImageURI(Uri uri) {
		if (uri != null) {
			try {
				InputStream in = getContext().getContentResolver().openInputStream(uri);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				in.close();
				byte[] bytes = out.toByteArray();
				if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
					setImageDrawable(new GifDrawable(bytes));
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.setImageURI(uri);
	}
}
