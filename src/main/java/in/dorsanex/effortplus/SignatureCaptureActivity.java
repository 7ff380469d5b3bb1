/*
 * Lets the user draw a signature and writes it as a PNG to the URI passed in the
 * MediaStore.EXTRA_OUTPUT extra, and can take a front-camera photo first. When the
 * frontCameraCaptureSignature setting is on and permission is held, setUpCameraPreview detects and
 * opens the front camera and shows a live preview. A save then goes through capturePhoto to
 * pictureCallback, which shows the rotated photo before saveAndFinish draws signatureLayout into
 * the file. Without a usable front camera, or with the setting off, capturePhoto goes straight to
 * saveAndFinish. The result is RESULT_OK only when signatureSaved was set by a successful write,
 * and the camera is released on pause, on rotation and on each finish path.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.SettingsCache;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SignatureCaptureActivity extends ThemedActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set to this activity in onCreate; the picture callback casts it back to Activity for the
     * rotation lookup.
     */
    Context appContext;
    private SignatureView signatureView;
    private RelativeLayout signatureHolder;
    private RelativeLayout signatureLayout;
    private Camera camera;
    private CameraPreview cameraPreview;
    FrameLayout cameraPreviewLayout;
    private Toolbar toolbar;
    private ProgressBar progressSpinner;
    ImageView userImageView;

    /**
     * Filled by detectFrontCamera, and cleared again by openCamera or detectFrontCamera when
     * opening a camera throws; capturePhoto and releaseCamera both test it.
     */
    boolean hasFrontCamera = false;
    int frontCameraId = 0;

    private Uri outputUri;

    /**
     * True once any touch reaches the SignatureView; it enables the save menu item and is reset by
     * the clear button and by rotation.
     */
    private boolean signatureDrawn;

    private SettingsCache prefs;
    /**
     * Read once in onCreate from SettingsCache with a default of true; it gates both preview setup
     * and photo capture.
     */
    private boolean frontCameraCapture;

    /**
     * Decoded only on the first picture callback; any later callback reuses it.
     */
    private Bitmap capturedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture);
        toolbar = findViewById(R.id.toolbar);
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        appContext=this;
        EffortApplication.setCurrentScreen((String) null);
        Intent intent = getIntent();
        applyButtonTextColor((Button) findViewById(R.id.saveButton));
        applyButtonTextColor((Button) findViewById(R.id.clearButton));
        // Destination of the PNG, written through the content resolver in saveToFile and deleted
        // by discardAndFinish.
        outputUri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        prefs = SettingsCache.getInstance(getApplicationContext());
        frontCameraCapture = prefs.getBoolean("frontCameraCaptureSignature",
                true);

        // finish() does not return from onCreate, so the view setup below still runs before the
        // activity closes.
        if (outputUri == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
        signatureLayout = findViewById(R.id.signatureLayout);
        signatureHolder = findViewById(R.id.signatureHolder);
        userImageView= findViewById(R.id.userImage);
        cameraPreviewLayout = findViewById(R.id.camera_preview);


        // Built in code with no attributes and sized to fill signatureHolder; the white background
        // is part of what gets saved.
        signatureView = new SignatureView(this, null);
        signatureView.setBackgroundColor(Color.WHITE);
        signatureHolder.addView(signatureView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        Button clearButton = findViewById(R.id.clearButton);

        Toast.makeText(this, "Changing orientation after capturing signature will clear it.", Toast.LENGTH_LONG).show();
        // Clearing also resets signatureDrawn and rebuilds the menu, so the save item is disabled
        // again until the next stroke.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signatureView.clear();
                signatureDrawn = false;
                supportInvalidateOptionsMenu();

            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(actionBar);
        // Without permission, camera setup is deferred to onRequestPermissionsResult, which checks
        // for this request code 1. onResume also calls setUpCameraPreview on every resume.
        if(frontCameraCapture){
            boolean hasNeededCameraPermissions = AppUtils.hasPermissions(EffortProvider.CAMERA_PERMISSIONS, appContext);
            if (!hasNeededCameraPermissions && !AppUtils.permissionsNotRequired()) {
                ActivityCompat.requestPermissions(this, EffortProvider.CAMERA_PERMISSIONS, 1);
                return;
            }
            setUpCameraPreview();
        }

    }


    /**
     * Returns null when Camera.open throws, for example when the camera is busy, and marks the
     * front camera as unavailable so that capture is skipped.
     */
    private Camera openCamera(int cameraId) {
        Camera c = null;
        try {
            c = Camera.open(cameraId);
        } catch (Exception e) {
            hasFrontCamera = false;
        }
        return c;

    }

    /**
     * For content URIs, existence is tested by opening a read descriptor through the resolver and
     * closing it at once; any exception counts as absent. Other URIs are treated as file paths,
     * and a null URI gives false.
     */
    private boolean outputFileExists() {
        if (outputUri != null) {
            if (ContentResolver.SCHEME_CONTENT.equals(outputUri.getScheme())) {
                try {
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(outputUri, "r");
                    if (pfd != null) {
                        pfd.close();
                    }
                    return pfd != null;
                } catch (Exception e) {
                    return false;
                }
            }
            File file = new File(outputUri.getPath());
            return file.exists();
        }
        return false;
    }

    /**
     * Falls back to saving without a photo when there is no front camera, no open camera or the
     * setting is off. takePicture is asynchronous, and the save continues in pictureCallback.
     */
    private void capturePhoto() {
        if (!hasFrontCamera || camera == null || !frontCameraCapture) {
            saveAndFinish();
            return;
        }
        camera.startPreview();
        camera.takePicture(null,null,pictureCallback);
    }


    /**
     * Removes whatever is already at the output URI, through the resolver for content URIs, where
     * a failed delete is ignored. It then cancels, releases the camera and finishes.
     */
    private void discardAndFinish() {
        if (outputFileExists()) {
            if (ContentResolver.SCHEME_CONTENT.equals(outputUri.getScheme())) {
                try {
                    getContentResolver().delete(outputUri, null, null);
                } catch (Exception e) {
                }
            } else {
                File file = new File(outputUri.getPath());
                file.delete();
            }
        }
        setResult(RESULT_CANCELED);
        releaseCamera();
        finish();
    }

    /**
     * Checks every camera for one that faces the front; each one found is opened and released at
     * once to show it can be opened. If several face the front, frontCameraId ends as the highest
     * such index. Any exception clears hasFrontCamera.
     */
    private void detectFrontCamera() {
        try {
            // Camera.getNumberOfCameras and getCameraInfo exist only from GINGERBREAD on; older
            // devices keep hasFrontCamera false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {


                Camera mCamera;

                int numCameras = Camera.getNumberOfCameras();
                System.out.println("num of cameras " + numCameras);
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        System.out.println("has front cam");
                        mCamera = Camera.open(i);
                        hasFrontCamera = true;
                        frontCameraId = i;
                        mCamera.release();
                    }
                }
            }
        } catch (Exception e) {
            hasFrontCamera = false;
        }

    }


    /**
     * Releases only when hasFrontCamera is set; nulling the field lets setUpCameraPreview open the
     * camera again later.
     */
    private void releaseCamera() {
        if (hasFrontCamera && camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * The picture is decoded and rotated only once. If decoding throws, capturedBitmap stays null;
     * if the rotation throws, it keeps the unrotated decode. Saving continues in both cases.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            if (capturedBitmap == null) {
                try {
                    capturedBitmap = AppUtils.decodeBitmap(bytes, appContext);
                    Matrix matrix = new Matrix();
                    // The camera rotation gets 360 added in landscape and 180 in portrait; a value
                    // of 90 becomes 450, which is the same as 90, in landscape and 270 in
                    // portrait.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        matrix.postRotate(AppUtils.getCameraRotation((Activity) appContext, 1, camera) + 360);
                    else matrix.postRotate(AppUtils.getCameraRotation((Activity) appContext, 1, camera) + 180);
                    capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), matrix, true);
                } catch (Exception e) {
                }
            }

            // The photo is shown and the live preview is hidden before saveAndFinish draws
            // signatureLayout.
            userImageView.setVisibility(View.VISIBLE);
            userImageView.setImageBitmap(capturedBitmap);
            cameraPreviewLayout.setVisibility(View.GONE);
            saveAndFinish();

        }
    };

    /**
     * saveToFile draws the whole signatureLayout, not just the SignatureView, into the output. The
     * launching intent is then returned with an orientation extra of landscape or portrait.
     */
    void saveAndFinish() {
        signatureLayout.setDrawingCacheEnabled(true);
        signatureView.saveToFile(signatureLayout);
        Intent intent = getIntent();
        if (intent != null) {
            intent.putExtra("orientation",
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? "landscape" : "portrait");
        }
        // signatureSaved is set only after the PNG was written and the stream closed; otherwise
        // the caller gets RESULT_CANCELED with the same intent.
        setResult(signatureSaved ? RESULT_OK : RESULT_CANCELED, intent);
        releaseCamera();
        finish();
    }

    /**
     * Rotation releases the camera, and setUpCameraPreview reopens it. A visible signature is wiped, as the
     * toast in onCreate warns.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        releaseCamera();
        if (signatureView != null && signatureView.isShown()) {
            signatureView.clear();
            signatureDrawn = false;
        }
        setUpCameraPreview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signature_capture, menu);
        // Save is enabled only after a stroke; each supportInvalidateOptionsMenu call rebuilds the
        // menu, so this reflects the current signatureDrawn.
        menu.findItem(R.id.saveSignature).setEnabled(signatureDrawn);
        menu.findItem(R.id.discardSignature).setEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Up navigation saves through capturePhoto only when a file already exists at the output
        // URI; otherwise it discards and cancels.
        if (itemId == android.R.id.home) {
            if (!outputFileExists()) {
                discardAndFinish();
            } else {
                capturePhoto();
            }
        } else if (itemId == R.id.discardSignature) {
            discardAndFinish();
        } else if (itemId == R.id.saveSignature) {
            // Disabling the item blocks a second tap while the picture is being taken.
            item.setEnabled(false);
            capturePhoto();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();

        EffortApplication.activityPaused(
                this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);

        AppUtils.handlePermissionsResult(appContext, permissions, grantResults);

        // Request code 1 matches the request in onCreate. A denial only shows a toast, so the
        // activity runs without a camera and a save writes the file directly.
        if (requestCode == 1) {
            boolean hasNeededCameraPermissions = AppUtils.allPermissionsGranted(grantResults, permissions, true,
                    getApplicationContext());
            if (!hasNeededCameraPermissions) {
                Toast.makeText(this, "App needs camera permissions to continue.",
                         Toast.LENGTH_LONG).show();
            } else {
                setUpCameraPreview();

            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.onActivityResumed(this);
        AppUtils.refreshOnResume(appContext);
        AppUtils.checkOnResume(appContext);

        EffortApplication.activityResumed();
        // onPause releases the camera, so it is reopened here. setUpCameraPreview only opens a camera when
        // none is held.
        setUpCameraPreview();
    }

    /**
     * Public click handler that disables the clicked view against repeat taps and starts the same
     * capture-then-save path as the menu item.
     */
    public void onSaveButtonClick(View view) {

        AppUtils.trackEvent(
                "actionClick", "save", "From signature capture",
                this.getClass().getSimpleName());

        view.setEnabled(false);
        capturePhoto();
    }


    /**
     * Detection runs only when no camera is held, so a held camera keeps its id. The front camera
     * is opened and any earlier preview view is replaced. When there is no front camera or the
     * setting is off, the preview and photo views are hidden instead.
     */
    void setUpCameraPreview() {

        if (camera == null) {
            detectFrontCamera();
        }
        cameraPreviewLayout = findViewById(R.id.camera_preview);
        if (hasFrontCamera && frontCameraCapture) {

            if (camera == null) {
                camera = openCamera(frontCameraId);
                cameraPreview = new CameraPreview(this, camera);
                cameraPreviewLayout.removeAllViews();
                cameraPreviewLayout.addView(cameraPreview);
            }
        } else {
            cameraPreviewLayout.setVisibility(View.GONE);
            userImageView.setVisibility(View.GONE);
        }
    }


    /**
     * Records strokes as one Path plus a list of single-point taps, and draws both with a 5-pixel
     * black anti-aliased stroke with round joins.
     */
    @SuppressLint("ClickableViewAccessibility")
    public class SignatureView extends View {
        private float lastX;
        private float lastY;
        private Paint paint;
        private Path path;
        /**
         * Dirty rectangle of the current touch event, so only the area that changed is redrawn.
         */
        private final RectF bounds;
        List<Point> points;
        /**
         * Set by clear so the next onDraw skips the tap points once; onDraw resets it.
         */
        boolean cleared = false;

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.paint = new Paint();
            this.path = new Path();
            this.bounds = new RectF();
            this.points = new ArrayList<>();

            this.paint.setAntiAlias(true);
            this.paint.setColor(Color.BLACK);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            this.paint.setStrokeWidth(5f);
        }

        /**
         * Grows bounds to include (x, y). Because of the else-if, a point is compared with right
         * only when it is not left of left; this holds once resetBounds has made bounds span two
         * points.
         */
        private void expandBounds(float x, float y) {
            if (x < bounds.left) {
                bounds.left = x;
            } else if (x > bounds.right) {
                bounds.right = x;
            }

            if (y < bounds.top) {
                bounds.top = y;
            } else if (y > bounds.bottom) {
                bounds.bottom = y;
            }
        }

        /**
         * Starts the dirty rectangle as the box spanned by the last point and the new one; last
         * (10,20) and new (30,5) give left 10, right 30, top 5 and bottom 20.
         */
        private void resetBounds(float x, float y) {
            bounds.left = Math.min(lastX, x);
            bounds.right = Math.max(lastX, x);
            bounds.top = Math.min(lastY, y);
            bounds.bottom = Math.max(lastY, y);
        }

        /**
         * The list of tap points is replaced with a new one rather than cleared in place.
         */
        public void clear() {
            path.reset();
            cleared = true;
            this.points = new ArrayList<>();
            invalidate();
        }

        /**
         * The bitmap is created once, at the layout's size at the first save, in RGB_565 without
         * alpha. PNG ignores the quality value of 90. A copy is also inserted into the MediaStore
         * image collection. Errors are swallowed; if the file was not written, the caller reports
         * RESULT_CANCELED.
         */
        public void saveToFile(View v) {
            if (signatureBitmap == null) {
                signatureBitmap = Bitmap.createBitmap(
                        signatureLayout.getWidth(), signatureLayout.getHeight(),
                        Bitmap.Config.RGB_565);
            }
            Canvas canvas = new Canvas(signatureBitmap);
            try {
                // The output is a file or a FileProvider content URI, so it is opened through the resolver.
                OutputStream mFileOutStream;
                mFileOutStream = getContentResolver().openOutputStream(outputUri);

                // The layout is drawn only after the stream has opened, so a failed open leaves
                // signatureSaved false.
                v.draw(canvas);
                signatureBitmap.compress(
                        Bitmap.CompressFormat.PNG, 90, mFileOutStream);
                mFileOutStream.flush();
                mFileOutStream.close();
                signatureSaved = true;

                // Runs after signatureSaved is set, so a failure of the gallery insert does not
                // change the result.
                MediaStore.Images.Media.insertImage(
                        getContentResolver(), signatureBitmap, "title", null);

            } catch (Exception e) {
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
            // While cleared is true the tap points are skipped; clear also empties the list, so
            // this affects only that one frame.
            if(!cleared) {
                for (int i = 0; i < points.size(); i++) {
                    canvas.drawPoint(points.get(i).x, points.get(i).y, paint);
                }
            } else {
                cleared = false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();
            // Any touch, even one whose action ends in the default branch, marks the signature as
            // drawn and refreshes the menu.
            signatureDrawn = true;
            supportInvalidateOptionsMenu();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(eventX, eventY);
                    lastX = eventX;
                    lastY = eventY;
                    return true;

                // MOVE falls through to UP, so both add the batched historical samples and then
                // the current point.
                case MotionEvent.ACTION_MOVE:

                case MotionEvent.ACTION_UP:
                    resetBounds(eventX, eventY);
                    // Start tracking the touch area
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        float historicalX = event.getHistoricalX(i);
                        float historicalY = event.getHistoricalY(i);
                        expandBounds(historicalX, historicalY);
                        path.lineTo(historicalX, historicalY);
                    }
                    // A line is added when x or y changed; otherwise a dot is stored. A
                    // tap at (10,20) with no movement keeps lastX == eventX, so it becomes a dot.
                    if (lastX != eventX || lastY != eventY) {
                        path.lineTo(eventX, eventY);
                    } else {
                        Point point = new Point();
                        point.x = (int) eventX;
                        point.y = (int) eventY;
                        points.add(point);
                    }
                    lastX = eventX;
                    lastY = eventY;
                    // Invalidates bounds widened by half the stroke width on each side; with a
                    // width of 5 that is 2.5, so a bounds.left of 10 gives 7 after the int cast.
                    invalidate((int) (bounds.left - paint.getStrokeWidth() / 2),
                            (int) (bounds.top - paint.getStrokeWidth() / 2),
                            (int) (bounds.right + paint.getStrokeWidth() / 2),
                            (int) (bounds.bottom + paint.getStrokeWidth() / 2));
                    break;
                default:
                    // Other actions, such as cancel, are not consumed.
                    return false;
            }
            return true;
        }
    }

    /**
     * The bitmap is created once and reused by later saves; signatureSaved decides RESULT_OK in
     * saveAndFinish.
     */
    private Bitmap signatureBitmap;
    private boolean signatureSaved;
}
