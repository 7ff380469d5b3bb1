/*
 * Shows a live camera preview on a SurfaceView. The view registers itself as its own holder's
 * callback and starts the already-opened camera when the surface appears. On every size or format
 * change it stops the preview, resets the display orientation and starts the preview again.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    String tag = "CameraPreview";
    Context context;
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.context = context;
        this.holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();

        } catch (Exception exception) {

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.holder.getSurface() == null) return;
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }

        try {

            // context must be an Activity; otherwise the cast throws, the catch below swallows it,
            // and the preview stays stopped.
            camera.setDisplayOrientation(AppUtils.getCameraRotation((Activity)context, 1, camera));
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {

        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
