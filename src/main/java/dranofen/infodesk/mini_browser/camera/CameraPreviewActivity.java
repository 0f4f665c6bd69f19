package dranofen.infodesk.mini_browser.camera;

/**
 * The type of MiniBrowser.mCameraPreviewActivity, a field that nothing sets or reads yet.
 */
public class CameraPreviewActivity {
}
