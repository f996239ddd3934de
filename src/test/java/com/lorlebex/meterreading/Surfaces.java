package com.lorlebex.meterreading;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric never creates a surface by itself: this tells a preview's SurfaceView or TextureView
 * callbacks that its surface exists, as the platform would once the view is on screen.
 */
final class Surfaces {
    private Surfaces() {
    }

    static void create(final CameraPreview preview) {
        if (preview.textureView != null) {
            preview.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
            return;
        }
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview.surfaceView).getFakeSurfaceHolder();
        for (final SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
