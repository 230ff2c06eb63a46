// Stand-in for android-gif-drawable's GifDrawable (its decoder is device-only native code): shows the first frame.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

/**
 * Play state is kept, but the picture stays on the first frame.
 */
public class GifDrawable extends BitmapDrawable implements Animatable {
	private boolean running;

	public GifDrawable(byte[] bytes) throws IOException {
		super(null, decoded(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
	}

	public GifDrawable(String filePath) throws IOException {
		super(null, decoded(BitmapFactory.decodeFile(filePath)));
	}

	private static Bitmap decoded(Bitmap bitmap) throws IOException {
		if (bitmap == null) {
			throw new IOException("not a picture");
		}
		return bitmap;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	/** Back to the first frame. */
	public void reset() {
	}

	/** Every position shows the first frame. */
	public void seekTo(int position) {
	}
}
