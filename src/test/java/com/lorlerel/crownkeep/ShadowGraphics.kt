package com.lorlerel.crownkeep

import com.badlogic.gdx.backends.android.AndroidGraphics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric has no EGL: GL 2.0 is taken as present and there is no GL context to tear down. */
@Implements(AndroidGraphics::class)
class ShadowGraphics {
    @Implementation fun checkGL20() = true
    @Implementation fun destroy() {}
}
