/*
 * Encodes the NV21 pixels in the rectangle to JPEG through a Bitmap; unlike the platform, it
 * ignores the stored strides and format and never checks that the rectangle fits the image.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the platform's native YUV to JPEG encoder (YuvImage.compressToJpeg), which
 * Robolectric lacks: the NV21 data in the rectangle is turned into RGB with ITU-R BT.601 and
 * written as a real JPEG.
 */
@Implements(YuvImage.class)
public class YuvImageStub {

	@RealObject
	private YuvImage image;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		byte[] yuv = image.getYuvData();
		int w = image.getWidth();
		int h = image.getHeight();
		int[] argb = new int[rectangle.width() * rectangle.height()];
		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				int i = w * h + (y / 2) * w + (x / 2) * 2;
				int c = 298 * ((yuv[y * w + x] & 0xff) - 16);
				int v = (yuv[i] & 0xff) - 128;
				int u = (yuv[i + 1] & 0xff) - 128;
				argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xff000000
						| clamp((c + 409 * v + 128) >> 8) << 16
						| clamp((c - 100 * u - 208 * v + 128) >> 8) << 8
						| clamp((c + 516 * u + 128) >> 8);
			}
		}
		return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
