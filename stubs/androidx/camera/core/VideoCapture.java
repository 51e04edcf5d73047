// Stand-in for the old CameraX VideoCapture use case (androidx.camera.core.VideoCapture; not served
// by any registry: no served CameraX version holds it). A real UseCase, so it binds beside the other
// use cases; the device here yields no frames, so a recording is a plain placeholder MP4 file
// (an "ftyp" box only) that startRecording opens and stopRecording finishes.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.net.Uri;
import android.util.Size;

import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageInputConfig;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType;
import androidx.camera.core.internal.TargetConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    public static final int ERROR_FILE_IO = 4;
    public static final int ERROR_INVALID_CAMERA = 5;
    private static final Config.Option<CameraSelector> OPTION_CAMERA_SELECTOR =
            Config.Option.create("camerax.core.videoCapture.cameraSelector", CameraSelector.class);
    private static final Config.Option<Integer> OPTION_VIDEO_FRAME_RATE =
            Config.Option.create("camerax.core.videoCapture.recordingFrameRate", Integer.class);
    private static final byte[] FTYP = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};

    private OutputFileOptions options;
    private FileOutputStream out;
    private Executor executor;
    private OnVideoSavedCallback callback;

    VideoCapture(UseCaseConfig<?> config) {
        super(config);
    }

    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, UseCaseConfigFactory factory) {
        Config config = factory.getConfig(CaptureType.VIDEO_CAPTURE, ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
        // When applyDefaultConfig is true, CameraX's VideoCapture merges its own defaults, such as
        // frame rate and bit rates. This stub merges only what its Builder constructor sets:
        // target class and name, input format and capture type.
        if (applyDefaultConfig) config = Config.mergeConfigs(config, new Builder().getMutableConfig());
        return config == null ? null : getUseCaseConfigBuilder(config).getUseCaseConfig();
    }

    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(Config config) {
        return new Builder(MutableOptionsBundle.from(config));
    }

    /** Opens the placeholder recording; the callback hears of it on stopRecording or on failure. */
    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        if (getCamera() == null) {
            executor.execute(() -> callback.onError(ERROR_INVALID_CAMERA, "Not bound to a Camera", null));
            return;
        }
        // A call while a recording runs is not refused here: it opens the new file and replaces
        // the stream, executor and callback. CameraX's VideoCapture instead reports
        // ERROR_RECORDING_IN_PROGRESS to the callback.
        try {
            out = new FileOutputStream(options.file);
            out.write(FTYP);
            this.options = options;
            this.executor = executor;
            this.callback = callback;
        } catch (IOException e) {
            executor.execute(() -> callback.onError(ERROR_FILE_IO, e.getMessage(), e));
        }
    }

    /** Finishes the recording in progress, if any, and reports its file's Uri. */
    public void stopRecording() {
        if (out == null) return;
        OnVideoSavedCallback done = callback;
        Uri uri = Uri.fromFile(options.file);
        try {
            out.close();
            executor.execute(() -> done.onVideoSaved(new OutputFileResults(uri)));
        } catch (IOException e) {
            executor.execute(() -> done.onError(ERROR_FILE_IO, e.getMessage(), e));
        }
        out = null;
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    static final class VideoCaptureConfig implements UseCaseConfig<VideoCapture>, ImageOutputConfig {
        private final Config config;

        VideoCaptureConfig(Config config) {
            this.config = config;
        }

        @Override
        public Config getConfig() {
            return config;
        }
    }

    public static final class Builder implements UseCaseConfig.Builder<VideoCapture, VideoCaptureConfig, Builder> {
        private final MutableOptionsBundle config;

        public Builder() {
            this(MutableOptionsBundle.create());
            set(TargetConfig.OPTION_TARGET_CLASS, VideoCapture.class);
            set(TargetConfig.OPTION_TARGET_NAME, "VideoCapture");
            set(ImageInputConfig.OPTION_INPUT_FORMAT, ImageFormat.PRIVATE);
            set(UseCaseConfig.OPTION_CAPTURE_TYPE, CaptureType.VIDEO_CAPTURE);
        }

        Builder(MutableOptionsBundle config) {
            this.config = config;
        }

        private <T> Builder set(Config.Option<T> option, T value) {
            config.insertOption(option, value);
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return set(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO, aspectRatio);
        }

        public Builder setTargetRotation(int rotation) {
            return set(ImageOutputConfig.OPTION_TARGET_ROTATION, rotation);
        }

        public Builder setMaxResolution(Size resolution) {
            return set(ImageOutputConfig.OPTION_MAX_RESOLUTION, resolution);
        }

        public Builder setCameraSelector(CameraSelector cameraSelector) {
            return set(OPTION_CAMERA_SELECTOR, cameraSelector);
        }

        public Builder setVideoFrameRate(int videoFrameRate) {
            return set(OPTION_VIDEO_FRAME_RATE, videoFrameRate);
        }

        @Override public Builder setTargetClass(Class<VideoCapture> targetClass) { return set(TargetConfig.OPTION_TARGET_CLASS, targetClass); }
        @Override public Builder setTargetName(String targetName) { return set(TargetConfig.OPTION_TARGET_NAME, targetName); }
        @Override public Builder setDefaultSessionConfig(SessionConfig c) { return set(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, c); }
        @Override public Builder setDefaultCaptureConfig(CaptureConfig c) { return set(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, c); }
        @Override public Builder setSessionOptionUnpacker(SessionConfig.OptionUnpacker u) { return set(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, u); }
        @Override public Builder setCaptureOptionUnpacker(CaptureConfig.OptionUnpacker u) { return set(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, u); }
        @Override public Builder setSurfaceOccupancyPriority(int priority) { return set(UseCaseConfig.OPTION_SURFACE_OCCUPANCY_PRIORITY, priority); }
        @Override public Builder setZslDisabled(boolean disabled) { return set(UseCaseConfig.OPTION_ZSL_DISABLED, disabled); }
        @Override public Builder setHighResolutionDisabled(boolean disabled) { return set(UseCaseConfig.OPTION_HIGH_RESOLUTION_DISABLED, disabled); }
        @Override public Builder setCaptureType(CaptureType captureType) { return set(UseCaseConfig.OPTION_CAPTURE_TYPE, captureType); }
        @Override public Builder setStreamUseCase(StreamUseCase streamUseCase) { return set(UseCaseConfig.OPTION_STREAM_USE_CASE, streamUseCase); }
        @Override public MutableConfig getMutableConfig() { return config; }
        @Override public VideoCaptureConfig getUseCaseConfig() { return new VideoCaptureConfig(OptionsBundle.from(config)); }

        @Override
        public VideoCapture build() {
            return new VideoCapture(getUseCaseConfig());
        }
    }
}
