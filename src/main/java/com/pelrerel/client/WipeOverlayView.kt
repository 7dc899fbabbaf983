package com.pelrerel.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Region
import android.view.View
import kotlin.math.abs

/**
 * Draws a captured bitmap over the entire view, leaving out a wedge that
 * grows with [revealFraction] (0 -> 1) so whatever lies underneath shows
 * through. [angleDeg] leans the wipe edge; 0 degrees is a straight,
 * axis-perpendicular wipe. [vertical] switches the wipe axis from
 * horizontal (left-to-right) to vertical (top-to-bottom).
 */
class WipeOverlayView(context: Context) : View(context) {
    /**
     * Setting this or the fields below does not redraw, so callers must call invalidate().
     * setSnapshot does that for the bitmap.
     */
    var bitmap: Bitmap? = null

    var revealFraction: Float = 0f

    var angleDeg: Float = 0f

    var vertical: Boolean = false

    fun setSnapshot(snapshot: Bitmap?) {
        bitmap = snapshot
        invalidate()
    }

    /**
     * Reused across draws so onDraw allocates nothing.
     */
    private val wedge = Path()
    private val dest = Rect()

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        val w = width
        val h = height
        // Nothing is drawn until layout gives the view a size.
        if (w == 0 || h == 0) return

        val angleRad = Math.toRadians(angleDeg.toDouble())
        // Offset of the wipe edge across the other axis. For a horizontal wipe with h = 1000 at 10
        // degrees, tan ≈ 0.176, so skew ≈ 176 px. The edge ends sit skew/2 either side of
        // leadEdge.
        val skew = (Math.tan(angleRad) * (if (vertical) w else h)).toFloat()
        val axisLength = if (vertical) h else w
        val totalSweep = axisLength + abs(skew)
        val leadEdge = totalSweep * revealFraction - abs(skew) / 2f

        wedge.reset()
        if (vertical) {
            wedge.moveTo(0f, 0f)
            wedge.lineTo(w.toFloat(), 0f)
            wedge.lineTo(w.toFloat(), leadEdge + skew / 2f)
            wedge.lineTo(0f, leadEdge - skew / 2f)
        } else {
            wedge.moveTo(0f, 0f)
            wedge.lineTo(leadEdge + skew / 2f, 0f)
            wedge.lineTo(leadEdge - skew / 2f, h.toFloat())
            wedge.lineTo(0f, h.toFloat())
        }
        wedge.close()

        canvas.save()
        // DIFFERENCE draws the bitmap everywhere except the wedge, which stays uncovered.
        canvas.clipPath(wedge, Region.Op.DIFFERENCE)
        dest.set(0, 0, w, h)
        // A null source rect scales the whole bitmap to fill the view.
        canvas.drawBitmap(bmp, null, dest, null)
        canvas.restore()
    }
}
