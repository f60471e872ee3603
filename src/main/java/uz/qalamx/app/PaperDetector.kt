package uz.qalamx.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF

import androidx.camera.core.ImageProxy

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lightweight on-device detector that finds the JAVOBLAR QOG'OZI bounds in the
 * camera feed. Runs purely on the camera's Y (luma) plane.
 *
 * Strategy:
 *  1) Downsample the Y plane to ~160px long edge.
 *  2) 3x3 box blur + global threshold (Otsu) to find the bright paper area.
 *  3) Morphological closing, then keep the largest connected component.
 *  4) Convex hull of its boundary, reduced to 4 corners and sanity-checked.
 *
 * Result is in normalized image coords (0..1) for the upright image.
 */
object PaperDetector {

    /** The four sheet corners (TL, TR, BR, BL) in normalized 0..1 coords. */
    data class Quad(val pts: Array<PointF>) {
        /**
         * Accessors assume pts has at least four points. The generated equals and hashCode compare
         * pts by array reference.
         */
        val tl: PointF get() = pts[0]
        val tr: PointF get() = pts[1]
        val br: PointF get() = pts[2]
        val bl: PointF get() = pts[3]
    }

    /**
     * Perspective-rectifies [srcBitmap] so the area inside [quad] becomes a flat
     * rectangular sheet whose longer side is at most [maxDim] pixels.
     */
    fun warpSheet(srcBitmap: Bitmap, quad: Quad, maxDim: Int = 1950): Bitmap {
        val w = srcBitmap.width.toFloat()
        val h = srcBitmap.height.toFloat()
        // Source quad in pixels
        val src = Array(4) { PointF(quad.pts[it].x * w, quad.pts[it].y * h) }
        // Inflate corners outward around the centroid to keep the full sheet content.
        val cxSrc = (src[0].x + src[1].x + src[2].x + src[3].x) / 4f
        val cySrc = (src[0].y + src[1].y + src[2].y + src[3].y) / 4f
        // Each corner moves 2.2% farther from the centroid. A corner 100 px away ends up 102.2 px
        // away before clamping to the image.
        val grow = 1.022f   // 2.2% margin
        for (i in src.indices) {
            src[i].x = (cxSrc + (src[i].x - cxSrc) * grow).coerceIn(0f, w)
            src[i].y = (cySrc + (src[i].y - cySrc) * grow).coerceIn(0f, h)
        }
        // The PointFs in src are new objects, so the caller's quad is never modified.
        // Estimate target rectangle dimensions from the longer of each pair of opposite edges
        val wTop = dist(src[0], src[1])
        val wBot = dist(src[3], src[2])
        val hLeft = dist(src[0], src[3])
        val hRight = dist(src[1], src[2])
        var outW = max(wTop, wBot).coerceAtLeast(320f)
        var outH = max(hLeft, hRight).coerceAtLeast(320f)

        // Cap the longer side at maxDim
        val scale = maxDim.toFloat() / max(outW, outH)
        // This only ever shrinks, never enlarges. For example, 2600 x 1800 gives scale 0.75 and an
        // output of 1950 x 1350.
        if (scale < 1f) { outW *= scale; outH *= scale }
        // At least 320 px per side
        val finalW = outW.roundToInt().coerceAtLeast(320)
        val finalH = outH.roundToInt().coerceAtLeast(320)

        val mx = Matrix()
        // With four point pairs this sets a perspective mapping. The source order TL, TR, BR, BL
        // must match the order that orderCorners produces.
        mx.setPolyToPoly(
            floatArrayOf(
                src[0].x, src[0].y,
                src[1].x, src[1].y,
                src[2].x, src[2].y,
                src[3].x, src[3].y
            ),
            0,
            floatArrayOf(
                0f, 0f,
                finalW.toFloat(), 0f,
                finalW.toFloat(), finalH.toFloat(),
                0f, finalH.toFloat()
            ),
            0,
            4
        )
        val out = Bitmap.createBitmap(finalW, finalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The white fill shows wherever the mapped source does not cover the output, such as areas
        // outside the clamped corners.
        canvas.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        canvas.drawBitmap(srcBitmap, mx, p)
        return out
    }


    /**
     * Sheet tilt angle, in degrees, of the averaged top and bottom edges vs horizontal.
     * 0 = perfectly level.
     */
    fun tiltAngleDeg(q: Quad): Float {
        // Average the two horizontal edges (top + bottom) for stability.
        val topDx = q.tr.x - q.tl.x
        val topDy = q.tr.y - q.tl.y
        val botDx = q.br.x - q.bl.x
        val botDy = q.br.y - q.bl.y
        val avgDx = (topDx + botDx) * 0.5f
        val avgDy = (topDy + botDy) * 0.5f
        // Angle the lines make with the +x axis (image y-down → CCW on screen).
        val ccwAngle = atan2(avgDy.toDouble(), avgDx.toDouble())            // -π..π
        val tiltDeg = (ccwAngle * 180.0 / Math.PI).toFloat()
        // tiltDeg > 0 → edges slope downward to the right (in screen coords).
        return tiltDeg
    }

    /**
     * Samples the Y (luma) plane of [image] into an upright, downsampled grayscale
     * grid and runs the detector on it.
     */
    fun detectFromImageProxy(image: ImageProxy): Quad? {
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return null
        // This normalizes any rotation value into 0..359, so -90 becomes 270. Only 90, 180 and 270
        // get special handling; anything else is sampled unrotated.
        val rot = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
        val srcRotW = if (rot == 90 || rot == 270) h else w
        val srcRotH = if (rot == 90 || rot == 270) w else h
        // Downsample so the longer edge is ≈ 160px
        val targetEdge = 160
        // For example, a 640 x 480 frame at 90° is 480 x 640 upright. It gets scale 0.25 and
        // becomes a 120 x 160 grid.
        val scale = targetEdge.toFloat() / max(srcRotW, srcRotH)
        val targW = (srcRotW * scale).roundToInt().coerceAtLeast(32)
        val targH = (srcRotH * scale).roundToInt().coerceAtLeast(32)
        val plane = image.planes[0]
        val buf = plane.buffer
        val rs = plane.rowStride
        val ps = plane.pixelStride
        val gray = IntArray(targW * targH)
        for (y in 0 until targH) {
            // The + 0.5 samples at cell centres rather than at cell corners.
            val ny = (y + 0.5f) / targH
            for (x in 0 until targW) {
                val nx = (x + 0.5f) / targW
                val srcX: Int
                val srcY: Int
                when (rot) {
                    // Each branch maps an upright grid position back to the unrotated sensor
                    // plane, so gray comes out upright. For 90°, upright x runs against sensor y
                    // and upright y runs along sensor x. The clamps keep indices in range when nx
                    // or ny reaches 1.
                    90 -> { srcX = (w * ny).toInt().coerceIn(0, w - 1); srcY = ((1f - nx) * h).toInt().coerceIn(0, h - 1) }
                    180 -> { srcX = ((1f - nx) * w).toInt().coerceIn(0, w - 1); srcY = ((1f - ny) * h).toInt().coerceIn(0, h - 1) }
                    270 -> { srcX = ((1f - ny) * w).toInt().coerceIn(0, w - 1); srcY = (nx * h).toInt().coerceIn(0, h - 1) }
                    else -> { srcX = (nx * w).toInt().coerceIn(0, w - 1); srcY = (ny * h).toInt().coerceIn(0, h - 1) }
                }
                val off = srcY * rs + srcX * ps
                // Offsets past the buffer limit read as 0 (black) instead of throwing. The
                // absolute get does not move the buffer position.
                val v = if (off in 0 until buf.limit()) (buf.get(off).toInt() and 0xFF) else 0
                gray[y * targW + x] = v
            }
        }
        return detectFromGray(gray, targW, targH)
    }

    private fun detectFromGray(gray: IntArray, w: Int, h: Int): Quad? {
        // 3x3 box-blur to kill ceiling-light noise
        val blurred = IntArray(w * h)
        for (y in 0 until h) {
            val y0 = maxOf(0, y - 1); val y2 = min(h - 1, y + 1)
            for (x in 0 until w) {
                val x0 = maxOf(0, x - 1); val x2 = min(w - 1, x + 1)
                var s = 0; var c = 0
                for (yy in y0..y2) {
                    val row = yy * w
                    for (xx in x0..x2) { s += gray[row + xx]; c++ }
                }
                // c is 4 at grid corners, 6 along edges and 9 inside, so edge pixels are averaged
                // over in-bounds neighbours only.
                blurred[y * w + x] = s / c
            }
        }
        // Otsu threshold
        val hist = IntArray(256)
        for (v in blurred) hist[v]++
        var sum = 0.0
        for (t in 0 until 256) sum += t * hist[t]
        var sumB = 0.0
        var wB = 0.0
        var maxVar = -1.0
        var thresh = 128
        var meanBestB = 0.0
        var meanBestF = 0.0
        val total = (w * h).toDouble()
        for (t in 0 until 256) {
            wB += hist[t]
            if (wB == 0.0) continue
            val wF = total - wB
            // Stopping once the foreground is empty avoids dividing by zero when computing mF.
            if (wF == 0.0) break
            sumB += t * hist[t]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            // This is the unnormalized between-class variance. Scaling by total² does not change
            // which threshold t maximizes it.
            val varBetween = wB * wF * (mB - mF) * (mB - mF)
            if (varBetween > maxVar) { maxVar = varBetween; thresh = t; meanBestB = mB; meanBestF = mF }
        }
        // The bright and dark class means must differ by at least 22 grey levels.
        if (meanBestF - meanBestB < 22.0) return null  // not enough contrast

        // Threshold + cross-shaped closing (dilate then erode) to fill in text strokes/grid lines
        val bin = ByteArray(w * h)
        for (i in blurred.indices) if (blurred[i] >= thresh) bin[i] = 1
        // Dilate — fills text holes inside the paper bbox
        val dil = ByteArray(w * h)
        // Dilation and erosion both skip the one-pixel frame, and erosion also needs the frame's
        // dilated neighbours, so er is always 0 on the two outer rings. Components therefore start
        // at index 2, which is why the border tests below use <= 2 and >= h - 3.
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                val any = bin[i].toInt() == 1 ||
                        bin[i - 1].toInt() == 1 ||
                        bin[i + 1].toInt() == 1 ||
                        bin[i - w].toInt() == 1 ||
                        bin[i + w].toInt() == 1
                if (any) dil[i] = 1
            }
        }
        // Erode — removes single-pixel speckle and ambient highlights
        val er = ByteArray(w * h)
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                val all = dil[i].toInt() == 1 &&
                        dil[i - 1].toInt() == 1 &&
                        dil[i + 1].toInt() == 1 &&
                        dil[i - w].toInt() == 1 &&
                        dil[i + w].toInt() == 1
                if (all) er[i] = 1
            }
        }
        // Flood-fill (BFS) connected paper region; pick the biggest
        val visited = ByteArray(w * h)
        // Each pixel is marked visited when it is enqueued, so it enters the queue at most once
        // and w*h slots always suffice.
        val queue = IntArray(w * h)
        var best = IntArray(0); var bestCount = 0
        for (start in er.indices) {
            if (er[start].toInt() == 0 || visited[start].toInt() == 1) continue
            queue[0] = start; visited[start] = 1
            var tail = 1
            var head = 0
            while (head < tail) {
                val i = queue[head++]
                val x = i % w; val y = i / w
                if (x > 0 && er[i - 1].toInt() == 1 && visited[i - 1].toInt() == 0) { visited[i - 1] = 1; queue[tail++] = i - 1 }
                if (x < w - 1 && er[i + 1].toInt() == 1 && visited[i + 1].toInt() == 0) { visited[i + 1] = 1; queue[tail++] = i + 1 }
                if (y > 0 && er[i - w].toInt() == 1 && visited[i - w].toInt() == 0) { visited[i - w] = 1; queue[tail++] = i - w }
                if (y < h - 1 && er[i + w].toInt() == 1 && visited[i + w].toInt() == 0) { visited[i + w] = 1; queue[tail++] = i + w }
            }
            // The queue is reused for every component, so the best one is copied out. Because of
            // the strict >, an equally large later component does not replace an earlier one.
            if (tail > bestCount) { bestCount = tail; best = queue.copyOf(tail) }
        }
        val ratio = bestCount.toFloat() / (w * h).toFloat()
        // The largest region must cover between 11% and 90% of the grid.
        if (ratio < 0.11f || ratio > 0.9f) return null

        // Reject a component that touches all four frame borders — that is the
        // background surface rather than a sheet.
        val inComp = ByteArray(w * h)
        var touchT = false; var touchB = false; var touchL = false; var touchR = false
        for (i in best) {
            inComp[i] = 1
            val x = i % w; val y = i / w
            if (y <= 2) touchT = true
            if (y >= h - 3) touchB = true
            if (x <= 2) touchL = true
            if (x >= w - 3) touchR = true
        }
        if (touchT && touchB && touchL && touchR) return null  // table, not a sheet

        // Collect boundary pixels (paper pixels with at least one non-paper neighbor)
        val pts = ArrayList<PointF>(best.size / 6 + 16)
        for (i in best) {
            val x = i % w; val y = i / w
            if (x <= 0 || x >= w - 1 || y <= 0 || y >= h - 1) { pts.add(PointF(x.toFloat(), y.toFloat())); continue }
            if (inComp[i - 1].toInt() == 0 || inComp[i + 1].toInt() == 0 ||
                inComp[i - w].toInt() == 0 || inComp[i + w].toInt() == 0) {
                pts.add(PointF(x.toFloat(), y.toFloat()))
            }
        }
        if (pts.size < 12) return null

        // Convex hull (Andrew's monotone chain)
        val hull = convexHull(pts)
        if (hull.size < 4) return null

        // Extract a 4-corner approximation by repeatedly removing
        // the vertex spanning the smallest triangle with its neighbours
        val quad = simplifyToQuad(hull) ?: return null
        // Sanity checks
        val corners = orderCorners(quad)
        val area = polygonArea(corners)
        // Quad area must roughly match the component's pixel count.
        val compArea = bestCount.toFloat()
        // The hull quad is compared with the region's pixel count. Its area must lie between 0.72
        // and 1.45 times that count.
        if (area < 0.72f * compArea || area > compArea * 1.45f) return null

        // Each interior angle should be a sane perspective-warped rectangle angle
        for (i in 0 until 4) {
            val a = corners[(i + 3) % 4]
            val b = corners[i]
            val c = corners[(i + 1) % 4]
            val angle = cornerAngleDeg(a, b, c)
            // Degenerate corners return 0 from cornerAngleDeg and so fail this check.
            if (angle < 42f || angle > 142f) return null
        }
        // Minimum edge length — each edge must be at least 18% of the shorter frame side
        val minEdge = min(w, h) * 0.18f
        for (i in 0 until 4) {
            if (dist(corners[i], corners[(i + 1) % 4]) < minEdge) return null
        }

        // Normalized, clamped coords
        return Quad(Array(4) {
            PointF((corners[it].x / w).coerceIn(0f, 1f), (corners[it].y / h).coerceIn(0f, 1f))
        })
    }

    private fun polygonArea(p: Array<PointF>): Float {
        var a = 0f
        for (i in p.indices) {
            val q = p[(i + 1) % p.size]
            a += p[i].x * q.y - q.x * p[i].y
        }
        return abs(a) * 0.5f
    }

    private fun cornerAngleDeg(a: PointF, b: PointF, c: PointF): Float {
        val v1x = a.x - b.x; val v1y = a.y - b.y
        val v2x = c.x - b.x; val v2y = c.y - b.y
        val d1 = hypot(v1x.toDouble(), v1y.toDouble())
        val d2 = hypot(v2x.toDouble(), v2y.toDouble())
        // A zero-length edge has no direction, so it is reported as a 0° angle.
        if (d1 < 1e-4 || d2 < 1e-4) return 0f
        // Rounding can push the cosine slightly outside -1..1, which would make acos return NaN.
        val dot = ((v1x * v2x + v1y * v2y) / (d1 * d2)).coerceIn(-1.0, 1.0)
        return Math.toDegrees(kotlin.math.acos(dot)).toFloat()
    }

    private fun dist(a: PointF, b: PointF): Float =
        hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()

    private fun convexHull(input: List<PointF>): List<PointF> {
        val pts = input.sortedWith(compareBy({ it.x }, { it.y }))
        fun cross(o: PointF, a: PointF, b: PointF) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
        val lower = ArrayList<PointF>()
        for (p in pts) {
            // Using <= 0 also drops collinear points, so the hull keeps only strict turning
            // points.
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 0) lower.removeAt(lower.size - 1)
            lower.add(p)
        }
        val upper = ArrayList<PointF>()
        for (i in pts.indices.reversed()) {
            val p = pts[i]
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 0) upper.removeAt(upper.size - 1)
            upper.add(p)
        }
        // The last point of each chain is the first point of the other, so both are removed to
        // avoid duplicates.
        lower.removeAt(lower.size - 1); upper.removeAt(upper.size - 1)
        return lower + upper
    }

    /** Iteratively remove the vertex whose removal keeps the polygon closest to original. */
    private fun simplifyToQuad(hull: List<PointF>): Array<PointF>? {
        val poly = hull.toMutableList()
        while (poly.size > 4) {
            val n = poly.size
            var bestIdx = 0; var bestCost = Float.MAX_VALUE
            for (i in 0 until n) {
                val a = poly[(i - 1 + n) % n]
                val b = poly[i]
                val c = poly[(i + 1) % n]
                // Triangle area a,b,c — small area means removal pushes polygon inward less
                val area = abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) * 0.5f
                // On equal areas the lowest index is removed.
                if (area < bestCost) { bestCost = area; bestIdx = i }
            }
            poly.removeAt(bestIdx)
        }
        if (poly.size != 4) return null
        return poly.toTypedArray()
    }

    /** Order corners as TL, TR, BR, BL (in image coords). */
    private fun orderCorners(pts: Array<PointF>): Array<PointF> {
        // Compute centroid
        var cx = 0f; var cy = 0f
        for (p in pts) { cx += p.x; cy += p.y }
        cx /= 4f; cy /= 4f
        // Sort by angle around centroid
        val sorted = pts.sortedBy { atan2((it.y - cy).toDouble(), (it.x - cx).toDouble()) }
        // Find top-left by minimizing x+y among the four
        var startIdx = 0; var best = Float.MAX_VALUE
        for (i in 0 until 4) {
            // The corner with the smallest x + y is taken as top-left.
            val s = sorted[i].x + sorted[i].y
            if (s < best) { best = s; startIdx = i }
        }
        // With y pointing down, ascending atan2 runs clockwise on screen,
        // so starting at TL yields TL → TR → BR → BL.
        return Array(4) { sorted[(startIdx + it) % 4] }
    }
}
