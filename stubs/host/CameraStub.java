/*
 * The picture is read again at open, when the parameters are first filled in, at each startPreview
 * and at each takePicture. The system property therefore decides each of these calls separately,
 * and a file that becomes unreadable after opening makes the later calls throw.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the camera device (android.hardware.Camera) under Robolectric. Its sensor sees one
 * picture: the file that the system property camera.picture names, else stubs/host/camera.jpg.
 * takePicture stops the preview, as a camera does, and hands over that file's bytes as the JPEG;
 * while previewing, the preview callback gets
 * that picture as NV21 frames at the preview size, posted on the main looper at the preview frame
 * rate. The parameters give a focal length in mm, the picture's size and half of it as preview and
 * picture sizes, and the focus modes. A picture that cannot be read means the camera cannot open.
 */
@Implements(Camera.class)
public class CameraStub extends ShadowCamera {

	private static final String FOCAL_LENGTH_MM = "4.0";
	private static final String DEFAULT_PICTURE = "stubs/host/camera.jpg";

	@RealObject
	private Camera camera;
	private final Handler main = new Handler(Looper.getMainLooper());
	private byte[] frame;

	private final Runnable deliverFrame = new Runnable() {
		@Override
		public void run() {
			if (isPreviewing() && !isReleased()) {
				invokePreviewCallback(frame);
				main.postDelayed(this, 1000 / getParameters().getPreviewFrameRate());
			}
		}
	};

	@Implementation
	protected static Camera open() {
		picture();
		return ShadowCamera.open();
	}

	@Resetter
	public static void reset() {
		clearCameraInfo();
	}

	static byte[] picture() {
		return read(System.getProperty("camera.picture", DEFAULT_PICTURE));
	}

	private static byte[] read(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new RuntimeException("Fail to connect to camera service", e);
		}
	}

	/** What the sensor sees; bytes that are no picture leave it seeing the default picture. */
	private static Bitmap sensor() {
		byte[] data = picture();
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			data = read(DEFAULT_PICTURE);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("focal-length") == null) {
			Bitmap sensor = sensor();
			String sizes = sensor.getWidth() + "x" + sensor.getHeight() + ","
					+ sensor.getWidth() / 2 + "x" + sensor.getHeight() / 2;
			parameters.set("focal-length", FOCAL_LENGTH_MM);
			parameters.set("preview-size-values", sizes);
			parameters.set("picture-size-values", sizes);
			parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO + ","
					+ Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		return parameters;
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		Camera.Size size = getParameters().getPreviewSize();
		frame = toNv21(Bitmap.createScaledBitmap(sensor(), size.width, size.height, true));
		main.removeCallbacks(deliverFrame);
		main.post(deliverFrame);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		// Unlike android.hardware.Camera, which also calls the shutter callback and the raw
		// callback, this stub ignores both and posts only the JPEG callback.
		final byte[] data = picture();
		stopPreview();
		main.post(new Runnable() {
			@Override
			public void run() {
				jpeg.onPictureTaken(data, camera);
			}
		});
	}

	/** ITU-R BT.601 RGB to NV21: a full Y plane, then V and U interleaved for each 2x2 block. */
	static byte[] toNv21(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] argb = new int[w * h];
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				nv21[y * w + x] = (byte) YuvImageStub.clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (y % 2 == 0 && x % 2 == 0) {
					int i = w * h + (y / 2) * w + x;
					nv21[i] = (byte) YuvImageStub.clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					nv21[i + 1] = (byte) YuvImageStub.clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return nv21;
	}
}
