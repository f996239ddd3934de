/*
 * Supplies a non-null debug text for a given camera preview.
 */
package com.lorlebex.meterreading;

import android.support.annotation.NonNull;

interface Labeler {
    @NonNull
    String getDebugText(final CameraPreview preview);
}
