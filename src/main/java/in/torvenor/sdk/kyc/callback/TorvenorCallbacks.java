/*
 * Routes face detection events from the detector to whichever listener registered last, through
 * one process-wide instance.
 */
package in.torvenor.sdk.kyc.callback;

import com.google.mlkit.vision.face.Face;

import java.util.List;

/**
 * Hands face detection results to the screen that listens for them. The last registered listener
 * gets them.
 */
public class TorvenorCallbacks {
    private static TorvenorCallbacks instance;
    private TorvenorFaceListener faceListener;

    private TorvenorCallbacks() {
    }

    /**
     * Synchronized lazy creation, so concurrent first callers get the same instance.
     */
    public static synchronized TorvenorCallbacks getInstance() {
        if (instance == null) {
            instance = new TorvenorCallbacks();
        }
        return instance;
    }

    public void listenFaceDetection(TorvenorFaceListener listener) {
        // Replaces any earlier listener; passing null drops later events.
        faceListener = listener;
    }

    public void onFaceDetected(List<Face> faces) {
        // Events that arrive with no listener are dropped.
        if (faceListener != null) {
            faceListener.faceDetected(faces);
        }
    }

    public void onFaceModuleLoadFailure() {
        if (faceListener != null) {
            faceListener.onFaceModuleLoadFailure();
        }
    }

    /**
     * Both methods run on the thread that calls onFaceDetected or onFaceModuleLoadFailure.
     */
    public interface TorvenorFaceListener {
        void faceDetected(List<Face> face);

        void onFaceModuleLoadFailure();
    }
}
