package app.viewer.core.ui.render.support

import app.cache.RendererHolder
import app.model2.LansatorRecord
import app.render.factory.MatrixHolder
import com.beltevik.sdk.common.Magic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import lansator.viewer.input.LansatorDataAdapter
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

/**
 * The one home of the small helpers that the code imports as CoroutineLauncher: null checks,
 * coroutine start and wait, the frame pair of a video swipe, the rotation mode handed to the
 * model, and reading a record's magic.
 */
object CoroutineLauncher {

    @JvmStatic
    fun <T> checkNotNull(value: T?): T {
        if (value == null) throw NullPointerException()
        return value
    }

    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T {
        if (value == null) throw NullPointerException(message)
        return value
    }

    /** Starts [block] in [scope] on [context]; the result is awaited or polled by the caller. */
    @JvmStatic
    fun <T> launch(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> T): Deferred<T> =
        scope.async(context, block = block)

    @JvmStatic
    suspend fun delay(millis: Long) = kotlinx.coroutines.delay(millis)

    /**
     * The frames a video swipe shows at [info]: the frame below the position and, when the
     * position lies between two frames, the next one, which the renderer blends in by the scale.
     */
    @JvmStatic
    fun launch(info: MatrixHolder, adapter: LansatorDataAdapter): RendererHolder<MatrixHolder>? {
        val first = adapter.getFrame(info.index) ?: return null
        val holder = RendererHolder<MatrixHolder>()
        holder.addRenderer(first, info.index)
        if (info.scale - info.index > 1.0E-4f) {
            adapter.getFrame(info.index + 1)?.let { holder.addRenderer(it, info.index + 1) }
        }
        holder.tweeningInfo = info
        return holder
    }

    /**
     * The model's rotation mode for a capture of [captureMode] (0 = 0°, 1 = 180°, 2 = -90°,
     * 3 = 90°) seen on a display at Surface rotation [rotation] (0..3 quarter turns), mirrored for the front camera.
     */
    @JvmStatic
    fun computeRotationMode(rotation: Int, captureMode: Int, mirrored: Boolean): Int {
        val captureDegrees = when (captureMode) { 1 -> 180; 2 -> 270; 3 -> 90; else -> 0 }
        var degrees = captureDegrees + (if (mirrored) -rotation else rotation) * 90
        degrees = ((degrees % 360) + 360) % 360
        return when (degrees) { 90 -> 3; 180 -> 1; 270 -> 2; else -> 0 }
    }

    /**
     * Gives [record] the [magic] that the rest of its constructor fills from [json]'s "fy", with the frame range
     * that it leaves unset: the end frame is the last of the "f" processed frames (20 give 19).
     */
    @JvmStatic
    fun readInto(record: LansatorRecord, magic: Magic, json: JSONObject) {
        record.setMagic(magic)
        magic.setEndFrame(json.getJSONObject("fy").getInt("f") - 1)
    }
}
