// Stand-in for net.bozho.easycamera (EasyCamera), written for this project,
// with only the members the app calls.
package net.bozho.easycamera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/** An opened camera (see DefaultEasyCamera.open) with its preview and picture taking. */
public interface EasyCamera {

    /** Turns the preview to match the display rotation. */
    void alignCameraAndDisplayOrientation(WindowManager windowManager);

    /** Starts the preview in the holder's surface; the returned actions take pictures. */
    CameraActions startPreview(SurfaceHolder holder) throws IOException;

    void stopPreview();

    /** Releases the camera. */
    void close();

    Camera.Parameters getParameters();

    void setParameters(Camera.Parameters parameters);

    /** Returns false when the device does not allow turning the sound off. */
    boolean enableShutterSound(boolean enabled);

    /** Called with the JPEG data of a taken picture. */
    interface PictureCallback {
        void onPictureTaken(byte[] data, CameraActions actions);
    }

    /** The callbacks of one picture. */
    class Callbacks {
        PictureCallback jpegCallback;

        public static Callbacks create() {
            return new Callbacks();
        }

        public Callbacks withJpegCallback(PictureCallback jpegCallback) {
            this.jpegCallback = jpegCallback;
            return this;
        }
    }

    /** What can be done while the preview runs. */
    class CameraActions {
        private final Camera camera;

        CameraActions(Camera camera) {
            this.camera = camera;
        }

        /** Takes a picture; the preview stops until startPreview is called again. */
        public void takePicture(Callbacks callbacks) {
            final PictureCallback jpeg = callbacks.jpegCallback;
            camera.takePicture(null, null, jpeg == null ? null : new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    jpeg.onPictureTaken(data, CameraActions.this);
                }
            });
        }
    }
}
