/*
 * Shows a live camera preview that is resized and, below a scale of 0.99, warped, to simulate the
 * framing of a chosen 35mm-equivalent focal length; it also captures and saves framed pictures and
 * manages user presets. onCreate checks the camera and storage permissions and calls prepareApp,
 * which builds the layout, reads the preferences and registers the activity as surface callback.
 * surfaceChanged then calls startCamera, which opens the camera, picks sizes, computes the scale-1
 * view size and, on first run, stores the device focal length read from a test picture's EXIF
 * data. Seek bar changes flow through updateProgress into scaleView, and preview frames flow
 * through simulateDistortion into distortBitmap. The flags previewRunning and isFreezed, together
 * with currentScale and pictureJpg, are shared by these paths and decide which view is visible.
 */
package com.jalmefen.focalfinder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.List;

/**
 * This activity will open the camera view and show the currently selected focal length.
 * The view can be zoomed in and out with the seek bar.
 * The activity can also add and remove presets, will take images and store them
 * to the picture directory and will track orientation and permissions.
 *
 * If the app can not determine the 35mm equivalent focal length of the camera, it falls back to a default value
 * and informs the user about it using a dialog.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Both request codes are 0, but they travel on separate channels: one goes to
	 * startActivityForResult and the other to the permission request.
	 */
	private static final int OPEN_SETTINGS = 0;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;

	/**
	 * Fallback divisor for the APS-C label when the preference apscFactor is unset; at 96 mm full
	 * format it shows round(96 / 1.5) = 64 mm.
	 */
	protected float APSC_FACTOR = 1.5f;
	/**
	 * Set only after startPreview succeeds and cleared in surfaceDestroyed; scaleView and
	 * simulateDistortion do nothing while it is false, and startCamera returns early while it is
	 * true.
	 */
	private boolean previewRunning = false;

	/**
	 * Cache filled by the first getPreviewSize call and returned by every later call, whatever
	 * argument those calls pass.
	 */
	private Size previewSize;
	Context context;
	/**
	 * Largest preview size and the largest picture size with the same aspect ratio; both are
	 * computed only while one of them is still null.
	 */
	private Size maxiPreview, maxiCapture;
	private Camera camera;
	/**
	 * View size at scale 1, fitted to the AspectView with the preview's aspect ratio; scaleView
	 * multiplies both values by the current scale.
	 */
	private int defaultWidth, defaultHeight;
	private int usableWidth, usableHeight;
	/**
	 * Replaced in startCamera by the camera's reported focal length times FOCAL_LENGTH_FACTOR;
	 * used when the EXIF tag is missing or unreadable.
	 */
	private int defaultFocalLength = 28;
	Database database;
	private AlertDialog presetDialog = null;
	/**
	 * True while the captured picture is shown instead of the live preview; it switches the
	 * capture button to saving and makes the back button unfreeze.
	 */
	private boolean isFreezed = false;
	/**
	 * Last value shown on the focal length label, rounded; addPreset uses it as the default entry.
	 */
	private int currentFocalLength;
	/**
	 * Scale last passed to scaleView; below 0.99 the warped bitmap replaces the live surface.
	 */
	private float currentScale = 1;
	private byte[] callbackBuffer;
	/**
	 * Volatile because the orientation thread reads it in its loop while onDestroy sets it on the
	 * UI thread.
	 */
	private volatile boolean destroyed = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SeekBar sb = (SeekBar)findViewById(R.id.focalLength);
		// Null while permissions are pending, as in onResume.
		if(sb!=null) outState.putInt("focalLength",sb.getProgress());
	}

	/**
	 * After a 500 ms delay, replays the seek bar value so that scaleView can size the views once
	 * the preview is running; scaleView ignores calls made before that point.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		final SeekBar sb = (SeekBar)findViewById(R.id.focalLength);
		if(sb!=null) sb.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateProgress(sb.getProgress());
			}
		}, 500);
	}

	/**
	 * Both permissions must be granted before the layout is built; if either is denied, or the
	 * request was cancelled, the activity shows a toast and finishes.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CAMERA: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {

				prepareApp();

			} else {

				Toast.makeText(context, R.string.permissionsRequired, Toast.LENGTH_LONG).show();
				finish();

			}
			return;
		}
		}
	}

	/**
	 * On creating the activity, this will either start the Activity directly, or ask the user for permissions
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		context = this;
		database = new Database(this);
		
		// Both camera and storage permission must already be granted; otherwise the layout is not
		// set until onRequestPermissionsResult calls prepareApp.
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
			
			prepareApp();
			
			// Restores the seek bar value saved in onSaveInstanceState; updateProgress is called
			// directly so the views are sized even when the restored value equals the current one.
			if(savedInstanceState != null) {
				SeekBar sb = (SeekBar)findViewById(R.id.focalLength);
				sb.setProgress(savedInstanceState.getInt("focalLength"));
				updateProgress(sb.getProgress());
				Log.d("savedInstanceState","true");
			}

		} else {

			ActivityCompat.requestPermissions(
					MainActivity.this,
					new String[]{
							Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					MY_PERMISSIONS_REQUEST_CAMERA);

		}
		
	}
	
	/**
	 * Prepares the activity AFTER the user has granted the necessary permissions
	 */
	private void prepareApp() {
		// setContentView must run first, because every later step looks up views from this layout.
		setContentView(R.layout.activity_main);
		setVisiblePresets();

		setRangeSize();
		orientationListener();

		ImageButton settingsButton = (ImageButton)findViewById(R.id.settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});

		ImageButton presetsButton = (ImageButton)findViewById(R.id.presets);
		presetsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showPresets();
			}
		});
		
		ImageButton captureButton = (ImageButton)findViewById(R.id.capture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				captureTemporary();
			}
		});
		// The crop overlay and grid are read from the preferences here, so a change in Settings
		// takes effect only after prepareApp runs again.
		setCrop();
		SurfaceView surfaceView = (SurfaceView)findViewById(R.id.surface);
		surfaceView.setKeepScreenOn(true);

		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// The surface is sized from the layout and will later be resized through its layout params
		// by scaleView.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setSizeFromLayout();
		surfaceHolder.addCallback(this);

		SeekBar sb = (SeekBar)findViewById(R.id.focalLength);

		// Searches for the progress whose curved zoom is closest to 0.4, which updateProgress
		// turns into scale 1.0. With max 800, progress 109 gives (109/800)^1.5 * 8 ≈ 0.402, which
		// is nearer than 108 (≈ 0.397), so the bar starts at 109.
		if(distortionSupported()) {
			float nearestValue = 1;
			int nearest = 0;
			for(int i=0; i< sb.getMax(); i++) {
				float zoom = i/100f;
				float max = sb.getMax()/100f;
				zoom = (float) Math.pow(zoom/max,1.5) * max;
				if(Math.abs(zoom-0.4f) < nearestValue) {
					nearestValue = Math.abs(zoom-0.4f);
					nearest = i;
				}
			}
			sb.setProgress(nearest);
		}

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				updateProgress(progress);
			}
		});
	}

	/**
	 * simulates focal length change
	 * on newer devices this will start a simulated mechanical zoom effect
	 * on older devices this will start a digital zoom
	 * @param progress current progress of the focal length seek bar
	 */
	private void updateProgress(int progress) {
		// Maps progress to scale through a 1.5-power curve plus an offset. With max 800 and
		// progress 400, the value is (0.5)^1.5 * 8 ≈ 2.83, plus 0.6 gives a scale of about 3.43.
		// At progress 0 the scale is 0.6, or 1.0 when distortion is not supported.
		SeekBar seekBar = (SeekBar)findViewById(R.id.focalLength);
		float zoom = progress/100f;
		float max = seekBar.getMax()/100f;
		zoom = (float) Math.pow(zoom/max,1.5) * max;
		if(!distortionSupported()){
			zoom += 1;
		}else {
			zoom += 0.6f;
		}
		// While frozen there are no preview frames, so the captured JPEG is re-warped here for the
		// new scale.
		if(isFreezed){
			simulateDistortion(null,false);
		}
		scaleView(zoom);
	}

	/**
	 * a thread that checks for recent device orientation changes until the activity is destroyed
	 */
	private void orientationListener() {
		// Polls the display rotation once a second until onDestroy sets destroyed, and sets the
		// preview orientation to match.
		Thread thread = new Thread() {
			@Override
			public void run() {
				while(!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = windowManager.getDefaultDisplay();
					// getRotation returns 0 to 3, so orientation 2 means rotation 3 (270 degrees),
					// which is shown turned by 180; every other rotation uses 0.
					final int orientation =display.getRotation() - 1;
					// Camera errors are swallowed, for example calls made after closeCamera
					// released the camera, so the thread keeps polling.
					if(camera!=null) try { 
						if(orientation == 2) {
							camera.setDisplayOrientation(180);
						} else {
							camera.setDisplayOrientation(0);
						}
					}catch (Throwable t) {}
				}
			}
		};
		thread.start();
	}

	/**
	 * returns true if digital distortion simulation is supported on current device (at least SDK version 8)
	 * @return true if digital distortion simulation is supported on current device (at least SDK version 8)
	 */
	private boolean distortionSupported() {
		return Build.VERSION.SDK_INT >= 8;
	}
	
	/**
	 * Read what focal range has been set in the settings from the preferences
	 */
	private void setRangeSize() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SeekBar sb = (SeekBar)findViewById(R.id.focalLength);

		// Maps the focalRange preference to the seek bar maximum; any unknown value falls back to
		// 800. The top scale is max/100 + 0.6, for example 8.6 for 800 and 20.6 for 2000.
		String mode = prefs.getString("focalRange", "normal");
		int value;
		if(mode.equals("small")) {
			value = RANGE_SMALL;
		} else if(mode.equals("large")) {
			value = RANGE_LARGE;
		} else if(mode.equals("big")) {
			value = RANGE_BIG;
		} else {
			value = RANGE_NORMAL;
		}
		sb.setMax(value);
		
	}
	
	/**
	 * If the back button is pressed, the captured image will be hidden or the activity will be finished.
	 */
	@Override
	public void onBackPressed() {
		// Back first returns from the frozen picture to the live preview, and only a second press
		// leaves the activity.
		if(isFreezed) {
			setFreezed(false);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Copies the decor view's drawing cache into a new bitmap before turning the cache off again.
	 */
	public Bitmap getScreen() {
		View v1 = getWindow().getDecorView().getRootView();
		v1.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);
		return bitmap;
	}
	
	/**
	 * Draws the view at its measured size onto a new ARGB_8888 bitmap; the view is laid out at the
	 * origin first, so draw has bounds to use.
	 */
	public Bitmap loadBitmapFromView(View view) {
		view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		view.layout(0, 0, width, height);
		view.draw(c);
		return b;
	}

	/**
	 * Uses the system display density and truncates the result, so 60 dp at density 2.0 gives 120
	 * px.
	 */
	public static int dpToPx(int dp) {
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	
	/**
	 * Stores the full screen to a file to the picture folder and shows the file in the gallery app.
	 */
	protected void saveJpg() {
		// Saves a screenshot of the frozen view under DCIM in a folder named after the app,
		// registers it with the MediaStore and opens it in a viewer. The progress dialog is
		// cancelled on success and on failure.
		final ProgressDialog progress = ProgressDialog.show(context, getString(R.string.loading), getString(R.string.loading));
		Thread thread = new Thread() {
			public void run() {
				// The background thread only posts the work back to the UI thread, because reading
				// and drawing views must happen there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						File jpg;
						try {
							File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
							Calendar cal = Calendar.getInstance();
							// Builds a name of the form year-month-day-hour-minute-second.jpg,
							// each part after the year padded to two digits by date.
							String name = cal.get(Calendar.YEAR) + "-" + date(cal.get(Calendar.MONTH) + 1)
									+ "-" + date(cal.get(Calendar.DAY_OF_MONTH)) + "-" + date(cal.get(Calendar.HOUR_OF_DAY))
									+ "-" + date(cal.get(Calendar.MINUTE)) + "-" + date(cal.get(Calendar.SECOND)) + ".jpg";
							File albumDir = new File(path, getString(R.string.app_name));
							albumDir.mkdirs();
						    jpg = new File(albumDir, name);
						    FileOutputStream fos = new FileOutputStream(jpg);

							// Redraws the captured picture with the fullSize sample rate before
							// the screenshot; this has a visible effect only below scale 0.99.
							simulateDistortion(null, true);
							Bitmap b = getScreen();
							// Drops the bottom 60 dp of the screenshot from the saved image.
							b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight()-dpToPx(60));
							b.compress(Bitmap.CompressFormat.JPEG,90, fos);
						    fos.close();

							// Adds a MediaStore row with the file path, so gallery apps can list
							// the picture.
							ContentValues values = new ContentValues();
						    values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());

						    values.put(Images.Media.MIME_TYPE, "image/jpeg");
						    values.put(MediaStore.MediaColumns.DATA, jpg.toString());

						    context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
						    Toast.makeText(MainActivity.this, getString(R.string.fileSavedTo)+jpg.getAbsolutePath(), Toast.LENGTH_LONG).show();

							Intent newIntent = new Intent(Intent.ACTION_VIEW);
							// The authority is the package name plus .provider; it must match a
							// FileProvider declared for this app, or getUriForFile throws and the
							// catch below only closes the dialog.
							Uri photoURI = FileProvider.getUriForFile(context,
									context.getApplicationContext().getPackageName() + ".provider",
									jpg);
							newIntent.setDataAndType(photoURI, "image/jpeg");
							newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(newIntent);

							progress.cancel();
						} catch (Throwable t) {
							t.printStackTrace();
							progress.cancel();
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * returns the value as a two digit string, e.g. 1 as '01'.
	 * @param m date or time value
	 * @return 0-9 as '00' to '09' and higher values unchanged
	 */
	private String date(int m) {
		// Pads a single digit with a leading zero, so 7 becomes 07 while 12 stays 12.
		return m < 10 ? "0"+m : ""+m;
	}

	/**
	 * First press takes a picture and freezes on it; a press while frozen saves the screen
	 * instead.
	 */
	protected void captureTemporary() {
		if(isFreezed) {
			saveJpg();
		} else {
			camera.takePicture(null, null, new PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					int sampleSize = 1;
					// Retries the decode with sample sizes 1, 2, 4, 8, 16 and 32, so a failure
					// such as running out of memory at full size can succeed at a smaller size. If
					// all six tries fail, the view stays unfrozen.
					while(sampleSize <= 32) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = sampleSize;
						try {
							// The raw JPEG bytes are kept so that simulateDistortion can re-decode
							// and warp the picture while frozen.
							pictureJpg = data;

							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
							ImageView iv = (ImageView) findViewById(R.id.captured);
							iv.setImageBitmap(bitmap);
							setFreezed(true);
							break;
						} catch(Throwable t) {
							sampleSize *= 2;
						}
					}

				}
			});
		}
	}

	/**
	 * Raw JPEG from the last capture; it is read by simulateDistortion when it gets null frame
	 * data.
	 */
	byte[] pictureJpg;
	/**
	 * Switches between the frozen picture and the live preview, changing the capture button icon
	 * to match.
	 */
	protected void setFreezed(boolean freezed) {
		ImageView iv = (ImageView) findViewById(R.id.captured);
		ImageButton captureButton = (ImageButton) findViewById(R.id.capture);
		SeekBar bar = (SeekBar)findViewById(R.id.focalLength);
		isFreezed = freezed;
		// The surface is shrunk to 1x1 so that only the captured image shows.
		if(isFreezed) {
			hideCameraView();
			iv.setVisibility(View.VISIBLE);
			captureButton.setImageResource(R.drawable.ic_save_white_48dp);
		} else {
			// Restores the surface size that hideCameraView shrank to 1x1, and the preview that
			// the picture stopped.
			scaleView(currentScale);
			camera.startPreview();
			iv.setVisibility(View.GONE);
			captureButton.setImageResource(R.drawable.ic_camera_alt_white_48dp);
		}
	}

	/**
	 * Shrinks the surface to 1x1 instead of hiding it, so its holder is kept; scaleView restores
	 * its size.
	 */
	private void hideCameraView() {
		SurfaceView sv = (SurfaceView)findViewById(R.id.surface);
	    sv.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
	}

	/**
	 * read from shared preferences if an aspect ratio and a raster/grid has been selected
	 * the crop will be changed accordingly
	 */
	private void setCrop() {
		// An aspect of off disables the crop, and any other value is converted to a factor by the
		// Database. The grid is changed only for the values rot and fbf.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AspectView av = (AspectView)findViewById(R.id.formatCrop);

		String mode = prefs.getString("aspect", "off");
		if(mode.equals("off")) {
			av.setMode(AspectView.MODE_OFF);
		} else {
			av.setMode(Database.getAspectFactor(mode));
		}

		String grid = prefs.getString("grid", "none");
		if(grid.equals("rot")) {
			av.setGrid(AspectView.GRID_RULE_OF_THIRD);
		} else if(grid.equals("fbf")) {
			av.setGrid(AspectView.GRID_FOUR_BY_FOUR);
		}
	}
	
	/**
	 * shows a dialog reporting the focal length that has been set
	 * @param focal the focal length to report to the user
	 * @param generic if the device was not recognized a hint to the settings will be appended
	 */
	private void showFocalDialog(String focal, boolean generic) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.focalLengthSet);
		builder.setMessage(generic ? focal+"\n"+getString(R.string.focalLengthSettings) : focal);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		     
		builder.show();
	}

	/**
	 * reads the 35mm equivalent focal length Exif tag from a captured image and saves it
	 */
	private void setFocalLength() {
		// Runs the calibration only while the preference focalLengthV2 is 0, which is the case on
		// first start. It takes a picture, reads the 35mm-equivalent EXIF tag and stores the
		// result, so later starts skip straight to scaleView(1).
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int savedLength = prefs.getInt("focalLengthV2", 0);
		if(savedLength == 0) {
			final ProgressDialog progress = ProgressDialog.show(MainActivity.this, getString(R.string.preparing), getString(R.string.preparingInfo));
			camera.takePicture(null, null, new PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// Kept when no directory holds a positive tag value; in that case no dialog is
					// shown, but the default is still stored.
					int length = defaultFocalLength;
					try{
						Metadata metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(data));
						for(Directory directory : metadata.getDirectories()) {
							Log.d("directory", directory.getName());
							// Every directory is checked, so if several carry the tag, the last
							// positive value wins and each one shows its own dialog.
							if(directory.containsTag(ExifDirectoryBase.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)) {
								int value = directory.getInt(ExifDirectoryBase.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
								if(value > 0) {
									length = value;
									showFocalDialog(getString(R.string.deviceRecognized)+" "+length+" mm", false);
								}
							}
						}
					}catch(Throwable t) {
						t.printStackTrace();
						showFocalDialog(getString(R.string.deviceNotRecognized)+" "+length+" mm", true);
					}finally {
						progress.cancel();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("focalLengthV2", length);
						editor.commit();
						// Taking the picture stopped the preview.
						camera.startPreview();
						// Shows the stored focal length at scale 1 now that the preview is running
						// again.
						scaleView(1);
					}
				}
			});
		} else {
			scaleView(1);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.menu_settings:
			openSettings();
			result=true;
			break;
		default:
			result=super.onOptionsItemSelected(item);
		}

		return(result);
	}
	
	/**
	 * Seek bar maximum values, chosen by the focalRange preference in setRangeSize.
	 */
	private final static int RANGE_NORMAL = 800;
	private final static int RANGE_SMALL = 500;
	private final static int RANGE_LARGE = 1200;
	private final static int RANGE_BIG = 2000;
	/**
	 * Multiplier from the camera's reported focal length to the default length; for example, 4.0
	 * mm gives round(4.0 * 6.25) = 25.
	 */
	private static final float FOCAL_LENGTH_FACTOR = 6.25f;
	
	/**
	 * opens the settings activity
	 */
	private void openSettings() {
		// The activity finishes after opening the settings, so it is created again later, and
		// prepareApp then rereads the range, crop and grid preferences.
		startActivityForResult(new Intent(this, Settings.class), OPEN_SETTINGS);
		finish();
	}

	
	
	/**
	 * Clears the preview callback before stopping and releasing the camera, so no more frames
	 * reach simulateDistortion; any error is ignored.
	 */
	private void closeCamera() {
		try {
		     if (camera != null) {
		         camera.setPreviewCallback(null);
		         camera.stopPreview();
		         camera.release();
		     }   
		} catch(Throwable t){}
	}
	
	
	/**
	 * starts the camera preview
	 * If the camera is already running it will be aborted.
	 */
	public void startCamera(SurfaceHolder h) {
		// Opens the camera, configures sizes, focus and stabilisation once per instance, computes
		// the scale-1 size, then starts the preview and calls setFocalLength. Errors during setup
		// are only logged, and the preview start is still attempted afterwards.
		try {
		// surfaceChanged can fire several times; the guard keeps a running camera from being
		// opened a second time.
		if(previewRunning == true) {
			Log.d("camera", "preview running, abort");
			return;
		}else{

			try {
				// If the camera cannot be opened, the error is shown and the activity finishes.
				camera = Camera.open();
			} catch (Throwable t) {
				t.printStackTrace();
				cameraError(t);
				finish();
				return;
			}
			
	        SurfaceHolder mHolder = h;
	        if(h == null) {
	        	SurfaceView mSurfaceView = (SurfaceView)findViewById(R.id.surface);
	        	mHolder = mSurfaceView.getHolder();
	        }
	        Camera.Parameters parameters = camera.getParameters();

			for(int format : parameters.getSupportedPreviewFormats()) {
				Log.d("format", ""+format);
			}
			
			Log.d("focal length", ""+parameters.getFocalLength());
			// For example, a reported 4.2 mm gives round(26.25) = 26 mm as the fallback.
			defaultFocalLength = Math.round(parameters.getFocalLength() * FOCAL_LENGTH_FACTOR);
			
	        // Stabilisation is tried, and a failure from an unsupported device is only logged.
	        try{
		        parameters.setVideoStabilization(true);
				Log.d("stabilisation", "video stabilisation enabled");
	        }catch(Throwable t) {
				Log.d("warning", "video stabilisation not supported");
	        }
	        

    		Log.d("SurfaceChanged", "ok");

	        List<String> focus = parameters.getSupportedFocusModes();
	        if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				Log.d("AutoFocus", "AutoFocus supported and enabled");
	        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	        }
	        // Continuous picture focus, when available, overrides the auto mode set just above.
	        if (focus != null && focus.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
	        	parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	        }

			// Sizes are chosen only on the first camera start of this instance.
			if(maxiPreview==null || maxiCapture == null) {
				maxiPreview = getPreviewSize(true);
				maxiCapture = parameters.getSupportedPictureSizes().get(0);
				// Zeroing the start entry lets any size with a matching aspect count as larger in
				// the loop below.
				maxiCapture.width = 0;
				maxiCapture.height = 0;
				for(Size s : parameters.getSupportedPictureSizes()) {
					Log.d("image size", s.width + "x" + s.height);
					// Keeps the largest picture size whose aspect is within 0.01 of the preview's.
					// With a 1920x1080 preview (1.778), 4000x3000 (1.333) is skipped and 3840x2160
					// is taken.
					if(Math.abs(maxiCapture.width*maxiCapture.height) < Math.abs(s.width*s.height) && Math.abs(getAspect(maxiPreview) - getAspect(s)) < 0.01f) {
						maxiCapture = s;
					}
				}
				// A width still 0 means no size matched the preview's aspect, so the first listed
				// size is used.
				if(maxiCapture.width == 0) {
					maxiCapture = parameters.getSupportedPictureSizes().get(0);
				}
				Log.d("max preview size", maxiPreview.width + "x" + maxiPreview.height);
				Log.d("max image size", maxiCapture.width + "x" + maxiCapture.height);
				parameters.setPreviewSize(maxiPreview.width, maxiPreview.height);
				parameters.setPictureSize(maxiCapture.width, maxiCapture.height);
				parameters.setPictureFormat(ImageFormat.JPEG);
			}
			camera.setPreviewCallback(new PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					simulateDistortion(data, false);
				}
			});
			// Sized for one NV21 frame of the largest preview at 12 bits per pixel; 1920x1080
			// gives 3,110,400 bytes.
			if(callbackBuffer == null) {
				callbackBuffer = new byte[maxiPreview.width * maxiPreview.height
						* ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
			}
			camera.addCallbackBuffer(callbackBuffer);
	        camera.setParameters(parameters);
	        // Reads back the preview size actually in the parameters, which is used for the fit
	        // below.
	        int w = parameters.getPreviewSize().width;
			int h2 = parameters.getPreviewSize().height;

			SurfaceView sv = (SurfaceView)findViewById(R.id.surface);
			AspectView av = (AspectView)findViewById(R.id.formatCrop);
			float aspectPreview = (float)w/h2;
	        float aspectView = (float)av.getWidth()/av.getHeight();
			usableWidth = sv.getWidth();
			usableHeight = sv.getHeight();
			// Fits the preview aspect inside the AspectView. With a 1920x1080 preview (1.778) in a
			// 1800x1000 view (1.8), the height decides, giving 1777x1000.
			if(aspectPreview > aspectView) {
				defaultWidth = av.getWidth();
				defaultHeight = (int) (defaultWidth / aspectPreview);
			} else {
				defaultHeight = av.getHeight();
				defaultWidth = (int) (defaultHeight * aspectPreview);				
			}
			av.setSize(sv.getWidth(), sv.getHeight());

	        camera.setPreviewDisplay(mHolder);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
        // Sets previewRunning before setFocalLength, because its scaleView calls do nothing while
        // the flag is false.
        try{
        	camera.startPreview();
			previewRunning = true;
        	setFocalLength();
        }catch(RuntimeException e) {
        	e.printStackTrace();
			cameraError(e);
			finish();
        }
		
	}
	
	/**
	 * Width divided by height, for example 1.778 for 1920x1080.
	 */
	private float getAspect(Size size) {
		return ((float)size.width)/size.height;
	}
	
	/**
	 * Returns the largest (maximum true) or smallest size by area; the result is cached in
	 * previewSize, so the first call decides for all later ones.
	 */
	private Size getPreviewSize(boolean maximum) {
		Size largest = null;
		
		if(previewSize != null) {
			return previewSize;
		}
		for(Size s : camera.getParameters().getSupportedPreviewSizes()) {
			if(largest == null) {
				largest = s;
				continue;
			}
			if(maximum == true && Math.abs(largest.width*largest.height)<Math.abs(s.width*s.height)) {
				largest = s;
				continue;
			}
			if(maximum == false && Math.abs(largest.width*largest.height)>Math.abs(s.width*s.height)) {
				largest = s;
				continue;
			}
		}
		previewSize = largest;
		return previewSize;
	}
	
	/**
	 * shows a dialog to unselect each preset
	 */
	public void showPresets() {
		// Only one preset dialog is kept open; a previous one is cancelled before a new one is
		// built.
		if(presetDialog != null) {
			presetDialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final int ids[] = database.getPresetIds();
		final boolean active[] = database.getPresetsActive();
		String[] presets = database.getPresets(true);
		
		// Without preset ids the dialog shows only its buttons.
		if(ids != null) {
			builder.setMultiChoiceItems(presets,
					active, new OnMultiChoiceClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Saves the visibility right away and also updates the shared array
							// that the delete button reads.
							database.setPresetVisible(ids[which], isChecked);
							active[which] = isChecked;
						}
					});
		}
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				setVisiblePresets();
			}
		});
		builder.setPositiveButton(R.string.ok, new OnClickListener() {
		
		    public void onClick(DialogInterface dialog, int which) {
		    	setVisiblePresets();
		    }
		});
		builder.setNeutralButton(R.string.addPreset, new OnClickListener() {
		
		    public void onClick(DialogInterface dialog, int which) {
		    	addPreset();
		    }
		});
		builder.setNegativeButton(R.string.deleteSelected, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every preset whose box is checked at that moment, then reopens the
				// dialog with the updated list.
				removePresets(ids, active);
				dialog.cancel();
				presetDialog.cancel();
				showPresets();
			}
		});
		builder.setTitle(R.string.presetDialog);
		presetDialog = builder.show();
	}
	
	/**
	 * removes checked presets ids from database
	 * @param ids ids to remove
	 * @param active to check if checked for removal
	 */
	protected void removePresets(int ids[], boolean[] active) {
		if(ids != null) {
			for(int i=0; i<ids.length; i++) {
				if(active[i]) database.removePreset(ids[i]);
			}
		}
	}
	
	/**
	 * allows user to add new preset consisting of a focal length, a caption and an aspect ratio.
	 */
	protected void addPreset() {
		// Builds a form for focal length, caption and aspect, and saves a preset only when all
		// three are valid; the dialog stays open after an error.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.addPreset);

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);

		final EditText focalLength = new EditText(this);
		focalLength.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
		// Defaults to the focal length currently on screen.
		focalLength.setText(""+currentFocalLength);
		focalLength.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
		
		TextView focalDesc = new TextView(this);
		focalDesc.setText(R.string.focalLength);
		row.addView(focalDesc);
		row.addView(focalLength);
		TextView mmText = new TextView(this);
		mmText.setText("mm");
		row.addView(mmText);
		container.addView(row);
		
		final EditText caption = new EditText(this);
		caption.setHint(R.string.captionHint);
		container.addView(caption);
		// The first entry is replaced by a hint, so position 0 serves as "nothing selected" and is
		// rejected on OK.
		String aspects[] = getResources().getStringArray(R.array.aspectEntries);
		aspects[0] = getString(R.string.aspectHint);
		final String factors[] = getResources().getStringArray(R.array.aspectValues);
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, aspects);
		final Spinner aspect = new Spinner(this);
		aspect.setAdapter(dataAdapter);
		container.addView(aspect);
		
		builder.setView(container);
		
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
			}
		});
		// The OK handler is attached after show so that a click does not close the dialog on its
		// own; only a successful save calls cancel.
		builder.setPositiveButton(R.string.ok, null);
		final AlertDialog dialog = builder.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String capt = caption.getEditableText().toString();
				int aspectId = aspect.getSelectedItemPosition();
				// Checks run in order: the caption first, then the aspect, then the number. A
				// number that cannot be parsed shows the focal length label as a toast and keeps
				// the dialog open.
				if(capt.equals("")) {
					Toast.makeText(context, R.string.errorCaption, Toast.LENGTH_LONG).show();
				} else if(aspectId == 0) {
					Toast.makeText(context, R.string.errorAspect, Toast.LENGTH_LONG).show();
				} else {
					int length;
					try {
						length = Integer.parseInt(focalLength.getEditableText().toString());
					} catch(NumberFormatException e) {
						Toast.makeText(context, R.string.focalLength, Toast.LENGTH_LONG).show();
						return;
					}
					// factors holds values at the same positions as the spinner entries, so the
					// chosen index selects the matching value.
					database.addPreset(capt, factors[aspectId], length);
					dialog.cancel();
					showPresets();
				}
			}
		});
	}

	/**
	 * marks all visible presets to be drawn in the AspectView
	 */
	protected void setVisiblePresets() {
		final AspectView av = (AspectView)findViewById(R.id.formatCrop);
		av.setVisibleCrops(database.getPresetObjects(true));
	}

	/**
	 * converts the camera image data to bitmap, simulates the distortion and draws the image
	 * to the screen.
	 * @param data byte array data of a preview frame, null to use the captured image
	 * @param fullSize if the image should be drawn as big as possible
	 */
	protected void simulateDistortion(byte[] data, boolean fullSize) {
		// A frozen state forces data to null, so the stored picture is used instead of any frame.
		if (previewRunning) {
			if (isFreezed)
				data = null;

			ImageView distortionView = (ImageView) findViewById(R.id.distortion);
			distortionView.setVisibility(View.VISIBLE);
			ImageView capturedView = (ImageView) findViewById(R.id.captured);

			// At scale 0.99 or above no warping is needed; the warped view is hidden and the live
			// surface, or the captured picture, shows instead.
			if (currentScale >= 0.99f) {
				distortionView.setVisibility(View.GONE);
				if (data == null) {
					capturedView.setVisibility(View.VISIBLE);
				}
			} else {
				Bitmap bitmap = null;
				Parameters parameters = camera.getParameters();
				// Only NV21 previews are decoded; for any other format the bitmap stays null.
				if (parameters.getPreviewFormat() == ImageFormat.NV21) {
					try {
						if (data != null) {
							Rect rect = new Rect(0, 0,
									parameters.getPreviewSize().width,
									parameters.getPreviewSize().height);
							YuvImage img = new YuvImage(data, ImageFormat.NV21,
									parameters.getPreviewSize().width,
									parameters.getPreviewSize().height, null);
							ByteArrayOutputStream outStream = new ByteArrayOutputStream(
									data.length);

							// The frame is converted to a JPEG at quality 85 and decoded again,
							// which gives a mutable bitmap that distortBitmap can edit.
							img.compressToJpeg(rect, 85, outStream);
							outStream.flush();
							outStream.close();

							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inMutable = true;
							// Live frames are decoded at 1/8 of each side, which cuts per-frame
							// cost; fullSize uses every pixel.
							opts.inSampleSize = fullSize ? 1 : 8;
							bitmap = BitmapFactory.decodeByteArray(
									outStream.toByteArray(), 0,
									outStream.size(), opts);

						} else {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inMutable = true;
							// The captured picture is larger than a preview frame, so it is
							// sampled at 1/16, or 1/8 when saving.
							opts.inSampleSize = fullSize ? 8 : 16;
							bitmap = BitmapFactory.decodeByteArray(pictureJpg,
									0, pictureJpg.length, opts);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				distortBitmap(bitmap);
				distortionView.setVisibility(View.VISIBLE);
				capturedView.setVisibility(View.GONE);
				distortionView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * simulates a mechanical zoom/distortion by non-linear copying pixels of the source
	 * @param bitmap the effect image
	 */
	protected void distortBitmap(Bitmap bitmap) {
		// Strength grows as the scale drops below 1; at scale 0.6 it is 0.2, and at 0.98 it is
		// 0.01.
		float strength = (1-currentScale)*0.5f;
    	int w = bitmap.getWidth();
    	int h = bitmap.getHeight();
    	int[] pixels = new int[w * h];
    	bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

    	// Each quadrant is walked from the center outward, because every pixel reads a source
    	// farther out that has not been overwritten yet. Truncating the offsets toward zero keeps
    	// the source on the same side of the center.
    	for(int x=w/2; x<w; x++) {
    		for(int y=h/2; y<h; y++) {
    			process(pixels, strength, x, y, w, h);
    		}
    	}

    	for(int x=w/2-1; x>=0; x--) {
    		for(int y=h/2-1; y>=0; y--) {
    			process(pixels, strength, x, y, w, h);
    		}
    	}

    	for(int x=w/2-1; x>=0; x--) {
    		for(int y=h/2; y<h; y++) {
    			process(pixels, strength, x, y, w, h);
    		}
    	}

    	for(int x=w/2; x<w; x++) {
    		for(int y=h/2-1; y>=0; y--) {
    			process(pixels, strength, x, y, w, h);
    		}
    	}
    	
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	
	/**
	 * Moves each pixel outward by a fraction of its offset from the center, so the image edges
	 * stretch most.
	 */
	private void process(int[] pixels, float strength, int x, int y, int w, int h) {
		float distance = (float)Math.sqrt(Math.pow(x - w/2,2) + Math.pow(y - h/2,2));
		int newX, newY;
		
		// cubic falloff towards the edges:
		float peek = (float) Math.pow((float) (distance / Math.sqrt(Math.pow(w/2,2) + Math.pow(h/2,2))),3) * strength;
		
		// For example, with w=240 and h=135 at strength 0.2, the corner (239,134) has offset
		// (119,67), which is pushed to about (262,147), outside the image.
		newX = x - w/2;
		newY = y - h/2;
		newX = (int) (newX*peek);
		newY = (int) (newY*peek);
		newX += x;
		newY += y;
		// Sources outside the bitmap become fully transparent, which clears the corners at strong
		// settings.
		if(newX >= 0 && newY >= 0 && newX < w && newY < h) {
			pixels[y * w + x] = pixels[newY * w + newX];
		} else {
			pixels[y * w + x] = 0x00000000;
		}
	}

	/**
	 * changes the camera preview orientation as the user changes the orientation of his phone
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("orientation", ""+getResources().getConfiguration().orientation);
	    // Any orientation other than landscape shows the preview turned by 180 degrees.
	    if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE) {
			camera.setDisplayOrientation(180);
	    } else {
			camera.setDisplayOrientation(0);
	    }
	}

	/**
	 * changes the FrameLayout.Params of different FrameLayouts to match the new size used for simulation
	 * @param scale by how much to scale compared to unscaled
	 */
	private void scaleView(float scale) {
		// Resizes the preview and image views to the default size times the scale and updates the
		// labels; before the preview runs, the call changes nothing.
		if(previewRunning) {
			Log.d("scale", scale+"");
			currentScale = scale;
			SurfaceView sv = (SurfaceView)findViewById(R.id.surface);
			ImageView capturedView = (ImageView)findViewById(R.id.captured);
			ImageView distortionView = (ImageView)findViewById(R.id.distortion);
			// The warped view and the captured view share one params object, while the surface
			// gets lp2.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					(int) (defaultWidth * scale),
					(int) (defaultHeight * scale));
			lp.gravity = Gravity.CENTER;
			lp.layoutAnimationParameters = null;
			distortionView.setLayoutParams(lp);
			capturedView.setLayoutParams(lp);

			camera.getParameters();

			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
					(int) (defaultWidth * scale),
					(int) (defaultHeight * scale));
			lp2.gravity = Gravity.CENTER;
			capturedView.setLayoutParams(lp2);
			sv.setLayoutParams(lp2);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored focal length is kept within 5 to 100 mm, and 0 before calibration becomes
			// 5.
			int length = prefs.getInt("focalLengthV2", 0);
			if (length < 5)
				length = 5;
			if (length > 100)
				length = 100;

			// Below 0.99 the surface is shrunk right after being sized, and the warped bitmap
			// takes its place.
			if (currentScale < 0.99f) {
				hideCameraView();
			}
			float apscFactor = prefs.getFloat("apscFactor", APSC_FACTOR);
			AspectView av = (AspectView) findViewById(R.id.formatCrop);
			// With a stored 28 mm at scale 3.43 the label reads round(96.04) = 96 mm, and 64 mm
			// APS-C at factor 1.5.
			currentFocalLength = Math.round(length * scale);
			av.setCurrentLength(currentFocalLength);
			TextView focalText = (TextView) findViewById(R.id.focalText);
			focalText.setText(currentFocalLength + " mm "
					+ getString(R.string.fullFormat));
			TextView focalApsc = (TextView) findViewById(R.id.focalApsc);
			focalApsc.setText(Math.round(currentFocalLength / apscFactor)
					+ " mm " + getString(R.string.apsc));
		}
	}
	
	/**
	 * Shows the camera error text followed by the exception's string.
	 */
	private void cameraError(Throwable t) {
		Toast.makeText(this, getString(R.string.cameraError)+"\n"+t.toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the orientation thread at its next poll.
		destroyed = true;
	}

	
	/**
	 * Each surface change calls startCamera, which returns early while the preview already runs.
	 */
	@Override
	@SuppressLint("NewApi")
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		startCamera(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Clearing the flag lets the next surfaceChanged open the camera again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
		previewRunning = false;
		Log.d("surfaceDestroyed", "close camera");
	}
	

	
	/**
	 * Copies the pixels through a memory-mapped file in the app's files directory, recycles the
	 * input, and rebuilds a bitmap of the same size and config. If an error occurs, the current
	 * value of imgIn is returned.
	 */
	public static Bitmap convertToMutable(Context context, Bitmap imgIn) {
        try {
            ContextWrapper wrapper = new ContextWrapper(context);
            //this is the file going to use temporally to save the bytes. 
            // This file will not be a image, it will store the raw image data.
            File file = new File(wrapper.getFilesDir() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

        // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            // Maps exactly row bytes times height; for example, an ARGB_8888 bitmap 100 pixels
            // wide and 50 high needs 400 * 50 = 20,000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();

            //Create a new bitmap to load the bitmap again.
            imgIn = Bitmap.createBitmap(width, height, type);
            // The position is reset so the copy back starts at the first byte written.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temporary file
            file.delete();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return imgIn;
	}

	
}
