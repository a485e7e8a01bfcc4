// Stand-in for net.bozho.easycamera (EasyCamera), written for this project,
// with only the members the app calls. A thin wrapper over android.hardware.Camera.
package net.bozho.easycamera;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

public class DefaultEasyCamera implements EasyCamera {
    private final Camera camera;
    private final int cameraId;

    private DefaultEasyCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    /** Opens the camera with this id; throws a RuntimeException when it can't be opened. */
    public static EasyCamera open(int cameraId) {
        return new DefaultEasyCamera(Camera.open(cameraId), cameraId);
    }

    @Override
    public void alignCameraAndDisplayOrientation(WindowManager windowManager) {
        int degrees;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's image is mirrored
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public CameraActions startPreview(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return new CameraActions(camera);
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public void close() {
        camera.release();
    }

    @Override
    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    @Override
    public void setParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    @Override
    public boolean enableShutterSound(boolean enabled) {
        return camera.enableShutterSound(enabled);
    }
}
