/*
 * Extension functions that turn camera frames, views and remote images into bitmaps, reshape them,
 * shrink their JPEG size and write them to storage. A camera Image goes through one of three
 * format converters. Cropping, perspective correction, rotation and merging each produce a bitmap,
 * and some of them may return the receiver itself. Disk writes all end in saveToJPEG or saveToPNG,
 * or, for the MediaStore variants, in a compress call on a provider stream. Overloads without a
 * Context use the global application object, and no mutable state is shared between calls.
 */
package com.tormevex.base.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Size
import android.view.View
import androidx.annotation.RequiresApi
import androidx.exifinterface.media.ExifInterface
import com.tormevex.base.Constant
import com.tormevex.base.UserConfig
import com.tormevex.base.ApplicationKt.application
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.sqrt


/**
 * Treats srcCropRegion as given in srcBitmap's coordinate space by passing srcBitmap's width and
 * height as the reference size.
 */
fun Bitmap.cropBitmap(srcCropRegion: Rect, srcBitmap: Bitmap): Bitmap =
    cropBitmap(srcCropRegion, srcBitmap.width, srcBitmap.height)


/**
 * Scales the region by the ratio of this bitmap's size to the reference size. For example, if this
 * bitmap is 2000x1000, the reference is 1000x500 and the region is (100,50,300,150), the scale is
 * 2 and the crop is 400x200 pixels starting at (200,100). Fractional edges are truncated by toInt,
 * and callers must not assume a new bitmap is returned.
 */
fun Bitmap.cropBitmap(srcCropRegion: Rect, width: Int, height: Int): Bitmap {
    val scaleWidth = (this.width / width.toFloat())
    val scaleHeight = (this.height / height.toFloat())
    val left = srcCropRegion.left * scaleWidth
    val top = srcCropRegion.top * scaleHeight
    val right = srcCropRegion.right * scaleWidth
    val bottom = srcCropRegion.bottom * scaleHeight
    // Exact float comparison, so only a region that maps exactly onto the full bounds skips the
    // copy and returns the receiver.
    if (left == 0f && top == 0f &&
        right == this.width.toFloat() &&
        bottom == this.height.toFloat()) return this
    return Bitmap.createBitmap(
        this, left.toInt(), top.toInt(),
        (right - left).toInt(),
        (bottom - top).toInt()
    )
}

/**
 * Euclidean distance between two points, used to estimate the side lengths of the output
 * rectangle.
 */
private fun distance(p1: PointF, p2: PointF): Double {
    val x = p1.x - p2.x
    val y = p1.y - p2.y
    return sqrt((x * x + y * y).toDouble())
}

/**
 * referencedPoints记录的是四边形的四个顶点，而且这四个点之间的顺序必须是顺时针或者逆时针。言外之意就是对角点不能放在邻角点的位置
 */
fun Bitmap.cropRectFromQuadrangle(referencedPoints: Array<Point>, referencedBitmap: Bitmap): Bitmap {
    return cropRectFromQuadrangle(referencedPoints, referencedBitmap.width, referencedBitmap.height)
}

/**
 * Warps the quadrilateral into an upright rectangle, using the points as pixel coordinates of this
 * bitmap. Edge 0–1 becomes the top, 1–2 the right, 2–3 the bottom and 3–0 the left. The receiver
 * is returned unchanged when there are not exactly four points or no mapping can be found.
 */
fun Bitmap.cropRectFromQuadrangle(
    referencedPoints: Array<Point>, width: Int, height: Int): Bitmap {
    if (referencedPoints.size != 4) return this
    // Flattened into x,y pairs because setPolyToPoly takes interleaved float arrays.
    val src: FloatArray = floatArrayOf(
        referencedPoints[0].x.toFloat(), referencedPoints[0].y.toFloat(), referencedPoints[1].x.toFloat(), referencedPoints[1].y.toFloat(), referencedPoints[2].x.toFloat(), referencedPoints[2].y.toFloat(), referencedPoints[3].x.toFloat(), referencedPoints[3].y.toFloat()
    )
    //模拟Android drawing API， 先创建一个干净的不能再干净的画布-宽高并不知道，所以宽高给来一点冗余
    val widthAfterCrop = max(
        distance(PointF(src[0], src[1]), PointF(src[2], src[3])),
        distance(PointF(src[4], src[5]), PointF(src[6], src[7]))
    )
    // Width is the longer of the top edge (0–1) and the bottom edge (2–3). Height is the longer of
    // the left edge (0–3) and the right edge (1–2), times sqrt(2). For example, side edges of 100
    // and 120 give about 169.7, which the bitmap creation below truncates to 169.
    val heightAfterCrop = max(
        distance(PointF(src[0], src[1]), PointF(src[6], src[7])),
        distance(PointF(src[2], src[3]), PointF(src[4], src[5]))
    ) * sqrt(2.0)

    // A side shorter than one pixel truncates to zero here, and createBitmap rejects zero
    // dimensions with IllegalArgumentException.
    val result = Bitmap.createBitmap(
        widthAfterCrop.toInt(),
        heightAfterCrop.toInt(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(result)

    val matrix = Matrix()
    // Destination corners run top-left, top-right, bottom-right, bottom-left, matching the source
    // order, so the order of the points decides the output orientation.
    val dst = floatArrayOf(
        0f, 0f, widthAfterCrop.toFloat(), 0f, widthAfterCrop.toFloat(), heightAfterCrop.toFloat(), 0f, heightAfterCrop.toFloat()
    )

    //求映射
    if (matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
        // Pixels of this bitmap that map outside the result are clipped, and uncovered areas of
        // result stay transparent.
        canvas.drawBitmap(this, matrix, null)
        return result
    }

    // Reached when setPolyToPoly returns false. The unused result bitmap is simply dropped.
    return this
}


/**
 * Reads only the image header: with inJustDecodeBounds the decoder fills outWidth and outHeight
 * without allocating pixels. runCatching swallows any connection or decode failure, and the
 * returned Size then holds whatever the options contained.
 */
suspend fun String.getInternetImgSize(): Size {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    runCatching {
        withContext(Dispatchers.IO) {
            val conn = network.HttpConnections.openConnection(this@getInternetImgSize)
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.connect()
            conn.getInputStream().use {
                BitmapFactory.decodeStream(it, null, options)
            }
        }
    }
    return Size(options.outWidth, options.outHeight)
}

/**
 * Draws otherBitmap at the origin over this bitmap, clipping whatever lies outside this bitmap's
 * bounds. A mutable receiver is modified in place and returned. An immutable one is copied into a
 * new ARGB_8888 bitmap first, leaving the receiver untouched.
 */
fun Bitmap.mergeBitmap(otherBitmap: Bitmap): Bitmap {
    if (isMutable) {
        Canvas(this).drawBitmap(otherBitmap, 0f, 0f, null)
    } else {
        val newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(newBitmap).apply {
            drawBitmap(this@mergeBitmap, 0f, 0f, null)
            drawBitmap(otherBitmap, 0f, 0f, null)
        }
        return newBitmap
    }

    return this
}

/**
 * Turns a YUV_420_888 frame into a Bitmap by packing its planes as NV21 (Y, then V, then U),
 * encoding that to JPEG at quality 100 and decoding the JPEG.
 */
fun Image.yuv420_888ToBitmap(): Bitmap {
    require(format == ImageFormat.YUV_420_888) {"Format is not ImageFormat.YUV_420_888"}
    val start = System.currentTimeMillis()
    val planes: Array<Image.Plane> = planes

    //U字节的第一个元素如果与V的第一个元素位置相邻，那么它们两组数据刚好组成一个nv21
    val buffer0 = planes[0].buffer //y
    val buffer1 = planes[1].buffer //u
    val buffer2 = planes[2].buffer //v
    // remaining() counts from each buffer's current position, and get() advances it, so the planes
    // are consumed. A second conversion of the same Image would read fewer bytes.
    val y = buffer0.remaining()
    val u = buffer1.remaining()
    val v = buffer2.remaining()

    //nv21=vu=v+u
    val bytes = ByteArray(y + u + v)
    buffer0.get(bytes, 0, y)//y, 0-Count: y的全量数据
    buffer2.get(bytes, y, v)//v, y-Count
    buffer1.get(bytes, y+v, u) //u, y+v-Count

    var yuv = YuvImage(bytes, ImageFormat.NV21, width, height, null)
    val os = ByteArrayOutputStream()
    // The JPEG round trip covers the whole frame; the encoder does the colour conversion.
    yuv.compressToJpeg(Rect(0, 0, yuv.width, yuv.height), 100, os)
    val jpegByteArray = os.toByteArray()
    return BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.size)
}

/**
 * Copies the first plane into a heap array and then into a new ARGB_8888 bitmap of the image's
 * size. copyPixelsFromBuffer throws if the buffer holds fewer bytes than the bitmap needs.
 */
fun Image.rgba_8888ToBitmap(): Bitmap {
    require(format == PixelFormat.RGBA_8888) { "Format is not PixelFormat.RGBA_8888"}
    val byteBuffer = planes.first().buffer
    val byteArray = ByteArray(byteBuffer.remaining())
    byteBuffer.get(byteArray)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(byteArray))
    return bitmap
}

/**
 * A JPEG Image carries the compressed bytes in its first plane, so they are decoded directly.
 */
fun Image.jpegToBitmap(): Bitmap {
    require(format == ImageFormat.JPEG) { "Format is not ImageFormat.JPEG" }
    val byteBuffer = planes.first().buffer
    val capacity = byteBuffer.remaining()
    val byteArray = ByteArray(capacity)
    byteBuffer.get(byteArray)
    return BitmapFactory.decodeByteArray(byteArray, 0, capacity)
}

/**
 * Rotates about the origin, and createBitmap sizes the result to the rotated bounding box. For
 * example, 90 degrees on a 400x300 bitmap gives 300x400. Filtering is off, so angles that are not
 * multiples of 90 give nearest-neighbour edges.
 */
fun Bitmap.rotation(degrees: Float): Bitmap {
    val matrix = Matrix()
    matrix.setRotate(degrees)
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
}


/**
 * Writes a quality-100 JPEG into the public DCIM directory through saveToJPEG, then broadcasts a
 * media-scanner intent for the file's path. A given fileName is used verbatim, extension included,
 * and mkdir creates only the final directory level.
 */
fun Bitmap.saveToDCIM(context: Context, fileName: String? = null) {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    if (!dir.exists()) dir.mkdir()
    val targetFilePath = "${dir.path}${File.separator}${fileName?: "IMG_${System.currentTimeMillis()}.jpg"}"
    saveToJPEG(targetFilePath)
    context.sendBroadcast(
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            .setData(Uri.parse("file://${targetFilePath}"))
    )
}

/**
 * Publishes a JPEG through MediaStore under Pictures/APP_NAME and throws IllegalArgumentException
 * when the insert returns no Uri. If openOutputStream returns null, nothing is written, yet the
 * IS_PENDING update still runs. The default name is a random UUID with no extension; the MIME type
 * marks it as JPEG.
 */
@RequiresApi(Build.VERSION_CODES.Q)
@Throws(FileNotFoundException::class)
fun Bitmap.saveToPictures(context: Context, fileName: String? = null) {
    val name = fileName?: UUID.randomUUID().toString()
    val contentResolver: ContentResolver = context.contentResolver
    val values: ContentValues = ContentValues()
    values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + UserConfig.APP_NAME)
    val insertedUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?: throw IllegalArgumentException("insert image media error")
    contentResolver.openOutputStream(insertedUri)?.use { out ->
        compress(Bitmap.CompressFormat.JPEG, 100, out)
    }
    // Cleared so that the update changes only IS_PENDING, setting it to 0 after the bytes are
    // written.
    values.clear()
    values.put(MediaStore.Images.Media.IS_PENDING, 0)
    contentResolver.update(insertedUri, values, null, null)
}

/**
 * Same as the Context overload but broadcasts through the global application.
 */
fun Bitmap.saveToDCIM(fileName: String? = null) {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    if (!dir.exists()) dir.mkdir()
    val targetFilePath = "${dir.path}${File.separator}${fileName?: "IMG_${System.currentTimeMillis()}.jpg"}"
    saveToJPEG(targetFilePath)
    application.sendBroadcast(
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            .setData(Uri.parse("file://${targetFilePath}"))
    )
}

/**
 * Same as the Context overload but resolves through the global application's ContentResolver.
 */
@RequiresApi(Build.VERSION_CODES.Q)
@Throws(FileNotFoundException::class)
fun Bitmap.saveToPictures(fileName: String? = null) {
    val name = fileName?: UUID.randomUUID().toString()
    val contentResolver: ContentResolver = application.contentResolver
    val values: ContentValues = ContentValues()
    values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + UserConfig.APP_NAME)
    val insertedUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?: throw IllegalArgumentException("insert image media error")
    contentResolver.openOutputStream(insertedUri)?.use { out ->
        compress(Bitmap.CompressFormat.JPEG, 100, out)
    }
    values.clear()
    values.put(MediaStore.Images.Media.IS_PENDING, 0)
    contentResolver.update(insertedUri, values, null, null)
}

/**
 * Writes a quality-100 JPEG, then records degree as an EXIF orientation tag instead of rotating
 * the pixels. Write errors are printed and rethrown. If opening the file fails, stream is null and
 * the failing close is swallowed, so the original exception still propagates.
 */
fun Bitmap.saveToJPEG(path: String, degree: Int = 0) {
    val file = File(path)
    var stream: FileOutputStream? = null
    try {
        stream = FileOutputStream(file)
        compress(Bitmap.CompressFormat.JPEG, 100, stream)
    } catch (e: Throwable) {
        e.printStackTrace()
        throw e
    } finally {
        try {
            stream!!.close()
        } catch (e: Throwable) {
            // failures while closing are ignored
        }
    }
    // Degree ranges map to tags: 1..90 gives ROTATE_90 (for example, 45 also gives ROTATE_90),
    // 91..180 gives ROTATE_180, 181..270 gives ROTATE_270, and 0, negative values or anything
    // above 270 give NORMAL.
    val orientation = if(degree in 1..90) ExifInterface.ORIENTATION_ROTATE_90
        else if(degree in 91..180) ExifInterface.ORIENTATION_ROTATE_180
        else if(degree in 181..270) ExifInterface.ORIENTATION_ROTATE_270
        else ExifInterface.ORIENTATION_NORMAL

    // The EXIF step reopens the saved file. A failure only prints the error, leaving the image
    // saved without the tag.
    try {
        val exif = ExifInterface(file.path)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
        exif.saveAttributes()
    } catch (e: Throwable) {
        e.printStackTrace()
    }

}

/**
 * PNG counterpart of saveToJPEG. The quality value does not affect lossless PNG, and a failing
 * EXIF write leaves the PNG saved without the tag.
 */
fun Bitmap.saveToPNG(path: String, degree: Int = 0) {
    val file = File(path)
    var stream: FileOutputStream? = null
    try {
        stream = FileOutputStream(file)
        compress(Bitmap.CompressFormat.PNG, 100, stream)
    } catch (e: Throwable) {
        e.printStackTrace()
        throw e
    } finally {
        try {
            stream!!.close()
        } catch (e: Throwable) {
            // failures while closing are ignored
        }
    }
    val orientation = if(degree in 1..90) ExifInterface.ORIENTATION_ROTATE_90
    else if(degree in 91..180) ExifInterface.ORIENTATION_ROTATE_180
    else if(degree in 181..270) ExifInterface.ORIENTATION_ROTATE_270
    else ExifInterface.ORIENTATION_NORMAL

    try {
        val exif = ExifInterface(file.path)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
        exif.saveAttributes()
    } catch (e: Throwable) {
        e.printStackTrace()
    }

}

suspend fun Bitmap.cacheToDir(dir: String = Constant.INSTANCE.getEXTERNAL_CLEAN_ON_EXIT_DIR(), name: String = UUID.randomUUID().toString(), hasAlpha: Boolean = false): Uri = withContext(Dispatchers.IO) {
    val suffix = if(hasAlpha) "png" else "jpg"
    val path = "$dir${File.separator}$name.$suffix"
    if(hasAlpha) this@cacheToDir.saveToPNG(path)
    else this@cacheToDir.saveToJPEG(path)
    Uri.parse("file://$path")
}

/**
 * Encodes at quality 95, then retries 5 points lower while the size in whole kilobytes exceeds
 * targetSizeKB. For example, 7000 KB at 95 and 4900 KB at 60 stops at 60. The lowest quality tried
 * is 10, so the file can still exceed the target. The final attempt is written to a new file whose
 * Uri is returned.
 */
suspend fun Bitmap.compressBitmap(targetSizeKB: Long = 5 * 1024): Uri {
    return withContext(Dispatchers.IO) {
        val cacheUri =
            Uri.parse("file://${Constant.INSTANCE.getEXTERNAL_CLEAN_ON_EXIT_DIR()}${File.separator}${UUID.randomUUID()}-compress.jpg")
        var stream: OutputStream? = null
        try {
            // A null stream means nothing is written, but the Uri is still returned.
            stream = application.contentResolver.openOutputStream(cacheUri)
            var quality = 95
            var byteArray: ByteArray
            ByteArrayOutputStream().run {
                this@compressBitmap.compress(Bitmap.CompressFormat.JPEG, quality, this)
                byteArray = toByteArray()
            }
            // Integer division truncates, so 5120.9 KB counts as 5120 and meets a 5120 target.
            while (byteArray.size / 1024 > targetSizeKB
                && quality > 10
            ) {
                quality -= 5
                byteArray =
                    ByteArrayOutputStream().run {
                        this@compressBitmap.compress(Bitmap.CompressFormat.JPEG, quality, this)
                        toByteArray()
                    }
            }
            stream?.write(byteArray)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            stream?.flush()
            stream?.close()
        }
        cacheUri
    }
}

/**
 * maxBytes is multiplied by 1024, so the default allows 5 MB of JPEG. Quality drops by 5 from 95
 * down to 0 at most. The result is decoded from the last JPEG, so compression artifacts are baked
 * in and alpha is lost.
 */
fun Bitmap.compressBitmapInMemory(maxBytes: Long = 5 * 1024): Bitmap {
    val maxByteCount = maxBytes * 1024
    var quality = 95
    val byteArrayOutputStream = ByteArrayOutputStream().apply {
        this@compressBitmapInMemory.compress(Bitmap.CompressFormat.JPEG, quality, this)
    }
    while (byteArrayOutputStream.size() > maxByteCount
        && quality > 0
    ) {
        // reset empties the buffer for reuse so size() reflects only the latest attempt.
        byteArrayOutputStream.reset()
        quality -= 5
        compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
    }

    return byteArrayOutputStream.toByteArray().let {  bcc ->
        BitmapFactory.decodeByteArray(bcc, 0, bcc.size)
    }
}

/**
 * Measures with UNSPECIFIED specs so the view reports its wrap-content size, lays it out at that
 * size and draws it. The bitmap is then downscaled proportionally to fit the limits, and the
 * unscaled one is recycled. A view that measures to zero width or height makes createBitmap throw.
 */
fun View.viewWrapContentToBitmap(maxWidth: Int = 2000, maxHeight: Int = 2000): Bitmap {
    val widthSpec = View.MeasureSpec.makeMeasureSpec(1 shl 29, View.MeasureSpec.UNSPECIFIED)
    val heightSpec = View.MeasureSpec.makeMeasureSpec(1 shl 29, View.MeasureSpec.UNSPECIFIED)
    measure(widthSpec, heightSpec)
    layout(0, 0, measuredWidth, measuredHeight)
    //定义一个指定大小Bitmap,用来存放inflate过后的布局文件,作为背景Bitmap
    val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))

    var baseScale = 1f
    if(measuredWidth > maxWidth) baseScale = maxWidth/measuredWidth.toFloat()
    // Checks the already-scaled height, so the smaller factor wins. For example, 1000x4000 keeps a
    // scale of 1 for width, then 4000 exceeds 2000, giving 0.5 and 500x2000. For 3000x1000, the
    // scale is 0.667 and the output is 2000x666.
    if((measuredHeight*baseScale) > maxHeight) baseScale = maxHeight / measuredHeight.toFloat()
    if(baseScale == 1f) return bitmap

    return Bitmap.createScaledBitmap(bitmap, (measuredWidth * baseScale).toInt(), (measuredHeight*baseScale).toInt(), false)
        .also {
            bitmap.recycle()
        }
}

/**
 * Forces the view to exactly width x height, which changes its measured size and layout as a side
 * effect, and draws it into a new ARGB_8888 bitmap.
 */
fun View.viewToBitmap(width: Int, height: Int): Bitmap {
    val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
    val heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    measure(widthSpec, heightSpec)
    layout(0, 0, width, height)
    //定义一个指定大小Bitmap,用来存放inflate过后的布局文件,作为背景Bitmap
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}
