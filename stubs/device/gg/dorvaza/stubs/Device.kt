/*
 * Stand-ins for the phone's parts that Robolectric lacks, for the tests and the start (registered
 * in src/test/resources/robolectric.properties):
 * - the screen: each ImageReader's surface is kept, frame() draws on the newest one, and its images
 *   get a plane of pixels in Device.color (Robolectric's getPlanes() throws);
 * - the thermal service: PowerManager.addThermalStatusListener(executor, listener) keeps the
 *   listener, which ShadowPowerManager.setCurrentThermalStatus then calls;
 * - the screen-capture consent's answer (consent()) and the H.264 encoder (install()).
 */
package gg.dorvaza.stubs

import android.content.Intent
import android.media.Image
import android.media.ImageReader
import android.os.Binder
import android.os.PowerManager
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowPowerManager

object Device {
    /** The colour of every pixel the screen shows (ARGB). */
    @Volatile var color = 0xFF3366CC.toInt()
    @Volatile var surface: Surface? = null

    /** The keystore and an encoder sized for frames up to 480 x 1080. */
    fun install() {
        AndroidKeyStore.install()
        val size = 480 * 1080 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(size, size) { i, o -> o.put(i) })
    }

    /** What the system's consent screen answers on OK: the projection's binder. */
    fun consent(): Intent = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())

    /** The screen changes: one frame on the newest reader. */
    fun frame() = surface?.let { it.unlockCanvasAndPost(it.lockCanvas(null)) }
}

@Implements(ImageReader::class)
class ShadowScreenReader : ShadowImageReader() {
    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { Device.surface = it }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowScreenImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val w = getWidth()
        val pixels = ByteBuffer.allocate(w * getHeight() * 4)
        val c = Device.color
        // RGBA_8888 byte order, as Bitmap.copyPixelsFromBuffer reads it.
        val rgba = byteArrayOf((c shr 16).toByte(), (c shr 8).toByte(), c.toByte(), (c ushr 24).toByte())
        while (pixels.hasRemaining()) pixels.put(rgba)
        pixels.rewind()
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels
        })
    }
}

@Implements(PowerManager::class)
class ShadowThermal : ShadowPowerManager() {
    @Implementation
    fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) =
        addThermalStatusListener(listener)
}
