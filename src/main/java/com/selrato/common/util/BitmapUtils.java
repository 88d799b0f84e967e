/*
 * Static helpers for Android bitmaps: choosing decode sample sizes from pixel, side or scale
 * limits; cropping, scaling, rotating and mask-compositing into new bitmaps; reading orientation
 * from EXIF or the media store; and encoding to bytes or a private PNG file. Several transforms
 * take a recycle flag: when the output size or content differs they draw into a fresh bitmap and
 * recycle the source only if asked, otherwise they hand back the same instance, so callers must
 * compare references before recycling. Another group appends arbitrary data after an encoded image
 * behind a marker and later recovers it, either as files or as in-memory buffers. The rest rotate
 * canvases and rectangles by quarter turns and pick a camera frame size whose aspect ratio is
 * close to a target.
 */
package com.selrato.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.selrato.common.Utils;
import com.selrato.common.data.MyArrayList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Usefull methods for Bitmap Operations
 */
public class BitmapUtils {

    /**
     * Sentinel for computeSampleSize meaning "no limit" for either minSideLength or
     * maxNumOfPixels.
     */
    public static final int UNCONSTRAINED = -1;

    /**
     * Shared filtering and dithering paint used by cropBitmap, resizeBitmapByScale and
     * resizeAndCropCenter; no method here changes its state, which lets those three draw with it
     * in common.
     */
    private static final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Only static members, so the class is never instantiated.
     */
    private BitmapUtils() {
    }

    /**
     * Compute appropriate sample size for gives image constraints.
     */
    public static int computeSampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
        // Stays 1 when both limits are UNCONSTRAINED, so an unconstrained call returns whatever
        // the rounding below makes of 1.
        int initialSize = 1;

        if (maxNumOfPixels != UNCONSTRAINED || minSideLength != UNCONSTRAINED) {
            if (maxNumOfPixels != UNCONSTRAINED) {
                // The sample divides both sides, so pixels shrink by its square, hence the square
                // root; e.g. 4000x3000 with a 1,000,000 limit gives sqrt(12) = 3.46, rounded up to
                // 4.
                initialSize = (int) Math.ceil(Math.sqrt((double) (width * height) / maxNumOfPixels));
            }

            if (minSideLength != UNCONSTRAINED) {
                // The smaller of the two per-side ratios keeps the shorter side at or above
                // minSideLength; the larger of this and the pixel-based value wins, e.g. 4000x3000
                // with minSideLength 500 gives min(8, 6) = 6 and max(4, 6) = 6.
                initialSize = Math.max(initialSize,
                        Math.min(width / minSideLength,
                                height / minSideLength));
            }
        }

        // Values up to 8 go to Utils.nextPowerOf2; larger ones are rounded up to a multiple of 8,
        // e.g. 13 becomes (13 + 7) / 8 * 8 = 16 and 17 becomes 24.
        if (initialSize <= 8) {
            return Utils.nextPowerOf2(initialSize);
        } else {
            return (initialSize + 7) / 8 * 8;
        }
    }

    /**
     * 指定されたサイズ以上で最小のビットマップ読み込み用のサンプルサイズを求める.
     *
     * @param width   元のビットマップのサイズ
     * @param height  元のビットマップのサイズ
     * @param minSize 取得したいビットマップの最小サイズ
     * @return ビットマップ読み込み用のサンプルサイズ
     */
    public static int computeSampleSizeLarger(int width, int height, int minSize) {
        // Integer division floors each ratio and the larger one is used, e.g. 4000x3000 with
        // minSize 1000 gives max(4, 3) = 4; a minSize of zero throws ArithmeticException.
        final int initialScale = Math.max(width / minSize, height / minSize);
        // Ratios of 1 or less give 1; 2 to 8 go to Utils.prevPowerOf2; above 8 the value is
        // rounded down to a multiple of 8 (13 gives 8, 20 gives 16), and rounding down keeps the
        // decoded image at or above the requested size.
        return (initialScale > 1)
                ? ((initialScale <= 8) ? Utils.prevPowerOf2(initialScale) : initialScale / 8 * 8)
                : 1;
    }

    /**
     * 指定されたスケールだとギリギリ以上で最小のビットマップ読み込み用のサンプルサイズを求める.
     *
     * @param scale 元画像からのスケール倍率
     */
    public static int computeSampleSizeLarger(final float scale) {
        // Floor of the reciprocal, e.g. scale 0.3 gives floor(3.33) = 3, which the next step hands
        // to Utils.prevPowerOf2; scales of 1 or more give 1 or 0 and end up as sample size 1.
        final int initialScale = (int) Math.floor(1.0 / scale);
        return (initialScale > 1)
                ? ((initialScale <= 8) ? Utils.prevPowerOf2(initialScale) : initialScale / 8 * 8)
                : 1;
    }

    /**
     * 倍率を元にサンプルサイズを求める.
     *
     * @param scale 0.0-1.0
     * @return 1始まりのサンプルサイズ 1=拡大率なし, 2=縦横1/2, ...
     */
    public static int computeSampleSize(float scale) {
        // A zero or negative scale would make the reciprocal below infinite or negative, so it is
        // rejected through MyDebugUtils.assertTrue.
        MyDebugUtils.assertTrue(scale > 0.0F);

        // Rounding up keeps the decoded image no larger than the requested scale, e.g. 0.3 gives
        // ceil(3.33) = 4; the max with 1 covers scales above 1, such as 2.0 giving ceil(0.5) = 1.
        int initialScale = Math.max(1, (int) Math.ceil(1.0 / scale));

        // Same rounding as the width/height overload: e.g. scale 0.07 gives ceil(14.29) = 15, then
        // (15 + 7) / 8 * 8 = 16.
        return initialScale <= 8
                ? Utils.nextPowerOf2(initialScale)
                : (initialScale + 7) / 8 * 8;
    }

    /**
     * 指定されたbitmapからRectで指定された範囲をcropして返す
     * 新しくcropしたbitmapを作るのでcrop後のbitmapはもとものものとは別物
     *
     * @param bitmap bitmap
     * @param rect   cropする領域
     * @return cropされたbitmap
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect, boolean recycle) {
        // The crop keeps the rectangle's size exactly; the copied region is drawn at 1:1 into a
        // new bitmap whose origin is the rectangle's top-left.
        final int rectWidth = rect.width();
        final int rectHeight = rect.height();
        if (rect.left != 0 || rect.right != 0 || rectWidth != bitmap.getWidth() || rectHeight != bitmap.getHeight()) {
            final Rect dstRect = new Rect(0, 0, rectWidth, rectHeight);
            // The new bitmap keeps the source's config, with ARGB_8888 as fallback from
            // getBitmapConfig.
            final Bitmap cropped = Bitmap.createBitmap(rectWidth, rectHeight, getBitmapConfig(bitmap));
            final Canvas canvas = new Canvas(cropped);
            canvas.drawBitmap(bitmap, rect, dstRect, drawPaint);
            // Recycling happens only after drawing, since the draw still reads the source pixels.
            if (recycle) {
                bitmap.recycle();
            }
            bitmap = cropped;
        }
        // When no copy was made this is the caller's own bitmap, and the recycle flag had no
        // effect.
        return bitmap;
    }

    /**
     * 指定した倍率でリサイズしたbitmapを生成して返す
     * 呼び出し元で戻り値のbitmapをrecycleして下さい
     */
    public static Bitmap resizeBitmapByScale(Bitmap src, float scale, boolean recycle) {
        // Math.round gives the nearest pixel count, e.g. a 1001-pixel side at 0.5 becomes
        // round(500.5) = 501.
        final int dstWidth = Math.round(src.getWidth() * scale);
        final int dstHeight = Math.round(src.getHeight() * scale);
        // If rounding leaves the size unchanged (e.g. scale 1.0), src is returned as is and not
        // recycled.
        if (dstWidth != src.getWidth() || dstHeight != src.getHeight()) {
            final Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, getBitmapConfig(src));
            final Canvas canvas = new Canvas(result);
            // Color 0 clears the new bitmap to fully transparent before drawing.
            canvas.drawColor(0);
            // Scaling the canvas instead of the draw rectangle lets the source be drawn at 0,0 and
            // land on the whole destination.
            canvas.scale(scale, scale);
            canvas.drawBitmap(src, 0, 0, drawPaint);
            if (recycle) {
                src.recycle();
            }
            src = result;
        }
        return src;
    }

    /**
     * get Bitmap.Config from Bitmap
     */
    private static Bitmap.Config getBitmapConfig(final Bitmap bitmap) {
        // Bitmap.getConfig returns null for configs with no public enum value, and
        // Bitmap.createBitmap needs a non-null config, so ARGB_8888 is used then.
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }

    /**
     * 指定した辺の長さ以下になるようにBitmapを縮小する.
     * 既にサイズが辺の長さ以下ならそのままのサイズで返す
     * 呼び出し元で戻り値のbitmapをrecycleして下さい
     *
     * @param src        元のビットマップ
     * @param sideLength 指定した辺の長さ
     */
    public static Bitmap resizeDownBySideLength(final Bitmap src, final int sideLength, final boolean recycle) {
        // The smaller ratio makes both sides fit, e.g. 4000x3000 with sideLength 1000 gives
        // min(0.25, 0.333) = 0.25 and a 1000x750 result.
        float scale = Math.min((float) sideLength / src.getWidth(), (float) sideLength / src.getHeight());
        // A scale of 1 or more means the image already fits; src is returned unchanged and the
        // recycle flag is ignored.
        return !(scale >= 1.0f) ? resizeBitmapByScale(src, scale, recycle) : src;
    }

    /**
     * Scales so the shorter side equals sideLength, centers the result and clips it to a
     * sideLength square; e.g. 400x300 with sideLength 150 gives scale 0.5, a 200x150 image, offset
     * (150 - 200) / 2 = -25, so 25 pixels are cut from each side of the width.
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int sideLength, final boolean recycle) {
        int touchedEdgeLength = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        // Only a bitmap that is already a sideLength square is returned as is; any other square is
        // still rescaled.
        if (w != sideLength || h != sideLength) {
            final float scale = (float) sideLength / touchedEdgeLength;  // SQUARE
            Bitmap result = Bitmap.createBitmap(sideLength, sideLength, getBitmapConfig(bitmap));
            final int tmpScaledWidth = Math.round(bitmap.getWidth() * scale);
            final int tmpScaledHeight = Math.round(bitmap.getHeight() * scale);
            Canvas canvas = new Canvas(result);
            // The translate comes before the scale, so the centering offset is in destination
            // pixels rather than scaled source pixels.
            canvas.translate((sideLength - tmpScaledWidth) / 2.0f, (sideLength - tmpScaledHeight) / 2.0f);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, drawPaint);
            if (recycle) {
                bitmap.recycle();
            }
            bitmap = result;
        }
        return bitmap;
    }

    /**
     * 開放済みのビットマップをリサイクルしようとしても例外のログを出力するだけなので、安全にリサイクルする
     */
    public static void recycleSilently(final Bitmap bitmap) {
        // A null bitmap is ignored, and any Throwable from recycle is logged as a warning instead
        // of being rethrown.
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (final Throwable e) {
                Log.w("BitmapUtils", "unable recycle bitmap", e);
            }
        }
    }

    /**
     * 指定した角度だけビットマップを回転する
     */
    public static Bitmap rotateBitmap(final Bitmap src, final int degrees, final boolean recycle) {
        // Zero degrees returns src itself without recycling it.
        if (degrees != 0) {
            final int width = src.getWidth();
            final int height = src.getHeight();
            final Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Bitmap.createBitmap with a matrix sizes the output to the rotated bounds, so 90 or
            // 270 degrees swaps width and height; the true flag turns on filtering.
            final Bitmap result = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
            if (recycle) {
                src.recycle();
            }
            return result;
        }
        return src;
    }

    /**
     * 動画のサムネイルを取得
     */
    public static Bitmap createVideoThumbnail(final String videoFilePath) {
        // MediaMetadataRetriever is reached only through reflection, so a missing class or method
        // ends in the catch blocks below instead of failing at link time.
        Class<?> clazz = null;
        Object objRetriever = null;
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            objRetriever = clazz.newInstance();
            clazz.getMethod("setDataSource", String.class).invoke(objRetriever, videoFilePath);
            // Up to GINGERBREAD a frame comes from captureFrame; later releases first try the
            // embedded picture and fall back to getFrameAtTime.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                return (Bitmap) clazz.getMethod("captureFrame").invoke(objRetriever);
            } else {
                final byte[] data = (byte[]) clazz.getMethod("getEmbeddedPicture").invoke(objRetriever);
                Bitmap bitmap = null;
                if (data != null) {
                    // Embedded art that is absent or fails to decode falls through to
                    // getFrameAtTime.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null)
                        return bitmap;
                }
                return (Bitmap) clazz.getMethod("getFrameAtTime").invoke(objRetriever);
            }
        } catch (final IllegalArgumentException ex) {
        } catch (final RuntimeException ex) {
        } catch (final InstantiationException ex) {
            // IllegalArgumentException and other RuntimeExceptions are dropped silently, the
            // reflective failures are logged, and every caught case ends at the null return.
            Log.e("BitmapUtils", "createVideoThumbnail", ex);
        } catch (final InvocationTargetException ex) {
            Log.e("BitmapUtils", "createVideoThumbnail", ex);
        } catch (final ClassNotFoundException ex) {
            Log.e("BitmapUtils", "createVideoThumbnail", ex);
        } catch (final NoSuchMethodException ex) {
            Log.e("BitmapUtils", "createVideoThumbnail", ex);
        } catch (final IllegalAccessException ex) {
            Log.e("BitmapUtils", "createVideoThumbnail", ex);
        } finally {
            // Runs after the returns in the try too, so the retriever is released whenever an
            // instance was created; errors from release are ignored.
            try {
                if (objRetriever != null) {
                    clazz.getMethod("release").invoke(objRetriever);
                }
            } catch (Exception ex) {
            }
        }
        // Reached only when an exception was caught.
        return null;
    }

    public static byte[] compressToBytes(final Bitmap bitmap) {
        // JPEG at quality 90.
        return compressToBytes(bitmap, 90);
    }

    public static byte[] compressToBytes(final Bitmap bitmap, final int quality) {
        // 65536 is only the starting capacity; the stream grows as compress writes.
        final ByteArrayOutputStream os = new ByteArrayOutputStream(65536);
        // Returns whatever compress wrote; an encode that writes nothing yields an empty array,
        // not null.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        return os.toByteArray();
    }

    /**
     * Same as above with the format chosen by the caller.
     */
    public static byte[] compressToBytes(final Bitmap bitmap, final Bitmap.CompressFormat format, final int quality) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream(65536);
        bitmap.compress(format, quality, os);
        return os.toByteArray();
    }

    /**
     * Check if the file type is supported by BitmapRegionDecoder
     */
    public static boolean isSupportedByRegionDecoder(final String mimeType) {
        // A missing MIME type counts as unsupported.
        if (mimeType == null) {
            return false;
        }
        // Lowercasing lets values like IMAGE/PNG match the tests below.
        final String mime = mimeType.toLowerCase();
        // Accepts any image/ type except exactly image/gif and any type ending in bmp, such as
        // image/bmp or image/x-ms-bmp.
        return (mime.startsWith("image/") && !mime.equals("image/gif") && !mime.endsWith("bmp"));
    }

    /**
     * Check if the specified file type supported by rotating the image.
     * Genereally, rotating the image is only supported by JPEG format.
     *
     * @param mimeType Mime type to query.
     * @return Returns true if the specified File can support rotating.
     */
    public static boolean isRotationSupported(final String mimeType) {
        // Only the exact string image/jpeg, in any letter case, passes; image/jpg returns false.
        return mimeType != null && mimeType.toLowerCase().equals("image/jpeg");
    }

    /**
     * 指定したマスク画像でもとのビットマップからコピーしてMaskedBitmapを生成する
     */
    public static Bitmap createMaskedBitmap(final Bitmap source, final Bitmap maskBitmap, final Matrix matrix) {
        // The result starts as a mutable copy of the mask in the source's config; a null copy is
        // turned into an OutOfMemoryError.
        final Bitmap result = maskBitmap.copy(source.getConfig(), true);
        if (result == null) {
            throw new OutOfMemoryError("can't create Masked Bitmap: out of memory");
        }
        final Canvas canvas = new Canvas(result);

        // Draws the mask again, then the source through it, using a fresh paint and no alpha
        // change.
        makeMaskedImage(canvas, source, maskBitmap, matrix, null, -1);
        return result;
    }

    /**
     * マスク画像からmaskBitmapのアルファ値だけを利用してsourceのビットマップと合成する
     */
    public static Canvas makeMaskedImage(final Canvas canvas, final Bitmap source, final Bitmap maskBitmap, final Matrix matrix) {
        // Uses a new paint and leaves the source alpha unchanged.
        return makeMaskedImage(canvas, source, maskBitmap, matrix, null, -1);
    }

    /**
     * マスク画像からmaskBitmapのアルファ値だけを利用してsourceのビットマップと合成する
     *
     * @param paint      nullなら生成する
     * @param alpha      ソース側のアルファ値(負の時は変更しない)
     */
    public static Canvas makeMaskedImage(final Canvas canvas, final Bitmap source, final Bitmap maskBitmap, final Matrix matrix, final Paint paint, final int alpha) {
        // A caller-supplied paint is used directly, so its xfermode and alpha stay modified after
        // this call.
        Paint maskPaint;
        if (paint == null) {
            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        } else {
            maskPaint = paint;
        }
        // The mask is drawn first in normal mode; switching to SRC_IN afterwards means the
        // following source draw keeps its pixels only where the canvas already has alpha from the
        // mask.
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, matrix, maskPaint);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The alpha applies only to the source draw, because it is set after the mask was
            // drawn.
            if (alpha >= 0) {
                maskPaint.setAlpha(alpha);
            }
        }
        // With a null mask the source is drawn with no xfermode set by this method.
        canvas.drawBitmap(source, matrix, maskPaint);
        return canvas;
    }

    /**
     * 画像からmaskBitmapで指定した部分の画像のみの最小矩形画像として返す
     *
     * @param canvasRegion src上でのマスク画像が配置されている矩形領域
     */
    public static Bitmap splitImageByMask(final Bitmap maskBitmap, final Bitmap src, final Bitmap dst, final float[] canvasRegion) {
        // The cast truncates left and top, while adding 1 before truncating right and bottom
        // includes partial pixels, e.g. 10.4 becomes 11; the int overload reads only indices 0 and
        // 1.
        return splitImageByMask(maskBitmap, src, dst, new int[]{
                (int) canvasRegion[0],
                (int) canvasRegion[1],
                (int) (canvasRegion[2] + 1.0f),
                (int) (canvasRegion[3] + 1.0f)});
    }

    /**
     * 画像からmaskBitmapで指定した部分の画像のみの最小矩形画像として返す
     *
     * @param canvasRegion src上でのマスク画像が配置されている矩形領域
     */
    public static Bitmap splitImageByMask(final Bitmap maskBitmap, final Bitmap src, final Bitmap dst, final int[] canvasRegion) {
        // The result matches the mask's size and uses ARGB_8888 so it can hold transparency.
        final Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        splitImageByMask(maskBitmap, src, dst, canvasRegion, result);
        return result;
    }

    /**
     * 画像からmaskBitmapで指定した部分の画像のみの最小矩形画像として返す
     *
     * @param canvasRegion src上でのマスク画像が配置されている矩形領域
     * @param result       maskBitmapと同じサイズのBitmap
     */
    public static void splitImageByMask(final Bitmap maskBitmap, final Bitmap src, final @Nullable Bitmap dst, final @Nullable int[] canvasRegion, final @Nullable Bitmap result) {
        // The dst step runs only when both dst and canvasRegion are given; drawing src at the
        // negated region origin puts the region's top-left at dst's 0,0.
        if ((dst != null) && (canvasRegion != null)) {
            // 選択領域の画像を取得
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            final Canvas canvas = new Canvas(dst);
            canvas.drawColor(0);    // clear all
            // クロップした画像を上書き
            canvas.drawBitmap(src, -canvasRegion[0], -canvasRegion[1], paint);
            // Under SRC_IN the resulting alpha is the mask alpha times the existing alpha, so dst
            // pixels where the mask is transparent become transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // マスク形状でクロップ(マスク形状以外は透明)
            canvas.drawBitmap(maskBitmap, -canvasRegion[0], -canvasRegion[1], paint);
        }
        // The result step runs independently of the dst step and works in mask coordinates at
        // offset 0,0, not in the region's.
        if (result != null) {
            final Canvas ecanvas = new Canvas(result);
            final Paint epaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ecanvas.drawColor(0);    // clear all
            ecanvas.drawBitmap(src, 0, 0, epaint);
            epaint.setXfermode(null);
            // Under SRC_OUT the resulting alpha is the mask alpha times one minus the existing
            // alpha, so the result is opaque only where the mask covers pixels that src left
            // transparent.
            epaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            ecanvas.drawBitmap(maskBitmap, 0, 0, epaint);
        }
    }

    /**
     * 画像をサイズとサンプルサイズを指定して読み込む
     */
    public static Bitmap loadScaledBitmap(final File file, final int size) {
        // Returns null when the file is missing or decoding fails; both cases are logged.
        Bitmap b_scaled = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            //サイズだけを取得
            final BitmapFactory.Options o_size = new BitmapFactory.Options();
            // The bounds pass reads only the header to fill outWidth and outHeight, without
            // allocating pixels.
            o_size.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o_size);

            int width = o_size.outWidth, height = o_size.outHeight;
            int sampleSize = 1;
            // Halves while either side is above 2048 or both halves would still be at least size;
            // e.g. 5000x4000 with size 600 goes to 2500x2000 and 1250x1000, then stops because 500
            // < 600, giving sample size 4.
            while (true) {
                if (!((width > 2048) || (height > 2048) || (((width / 2) >= size) && ((height / 2) >= size))))
                    break;
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }

            //BitmapFactoryでさらにサンプリング、読み込み
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sampleSize;
            // The bounds pass has consumed the stream, so the file is reopened for the real
            // decode.
            is.close();
            is = new FileInputStream(file);
            b_scaled = BitmapFactory.decodeStream(is, null, o);
        } catch (final FileNotFoundException e) {
            Log.e("BitmapUtils", "FileNotFoundException: " + file);
        } catch (final Exception e) {
            LogUtil.e("BitmapUtils", "loadScaledBitmap:load failure file:" + file, e);
        } finally {
            // The second stream, or the first if opening the second failed, is closed here on
            // every path; close errors are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                }
            }
        }
        return b_scaled;
    }

    /**
     * ファイルパスからorientationを取得する.
     *
     * @return -1:読み込みエラー, それ以外:EXIFのOrientation値(EXIF情報なしなら1)
     */
    @SuppressWarnings("static-access")
    private static int getOrientationFromPath(String uriPath) {
        // Stays -1 only when ExifInterface throws IOException.
        int orientation = -1;

        try {
            ExifInterface exif = new ExifInterface(uriPath);
            // Missing or unreadable tags fall back to ORIENTATION_NORMAL.
            orientation = exif.getAttributeInt(exif.TAG_ORIENTATION, exif.ORIENTATION_NORMAL);
        } catch (IOException ioex) {
            LogUtil.e("BitmapUtils", "getOrientationFromPath:" + uriPath, ioex);
        }
        return orientation;
    }

    /**
     * 内部に埋め込み済みのExifからOrientationを取得する (media storeに追加されていないPNGなどでは
     * query後、moveToNextでfalseになるので-1を返す)
     */
    public static int getOrientation(Context context, Uri photoUri) {
        // Stays -1 when the media store query returns no row or an angle other than 0, 90, 180 or
        // 270.
        int orientation = -1;

        // 最初にファイルパスの場合を試す
        if ("file".equals(photoUri.getScheme())) {
            // file: URIs are read directly from the EXIF data at their path; every other scheme
            // goes through the content resolver.
            orientation = getOrientationFromPath(photoUri.getPath());
        } else {
            Cursor cursor = null;
            try {
                // 次にmedia storeを参照してみる
                // 角度をEXIFのOrientation値に変換する. 0:1, 90:6, 180:3, 270:8, それ以外:-1
                cursor = context.getContentResolver().query(photoUri, new String[]{Images.ImageColumns.ORIENTATION}, null, null, null);
                // Only the first row is read.
                if (cursor.moveToNext()) {
                    switch (cursor.getInt(0)) {
                        default:
                            orientation = -1;
                            break;
                        case 0:
                            orientation = 1;
                            break;
                        case 90:
                            orientation = 6;
                            break;
                        case 180:
                            orientation = 3;
                            break;
                        case 270:
                            orientation = 8;
                            break;
                    }
                }
            } catch (SQLiteException e) { // media server接続失敗時
                // A query failure gives 0, distinct from the -1 of a missing row; rotateToPortrait
                // leaves the bitmap unchanged for both.
                orientation = 0;
            } finally {
                // Runs on every path, including when the query threw before a cursor was assigned.
                Utils.closeSilently(cursor);
            }
        }
        return orientation;
    }

    /**
     * 修正向きExifで表示するときの向きに合わせる
     *
     * @param orientation -1-8
     */
    public static Bitmap rotateToPortrait(Bitmap bitmap, final int orientation) {
        // Returns the same bitmap for normal, undefined or unknown orientations, including -1 and
        // 0 from getOrientation; otherwise a new transformed bitmap.
        Matrix matrix = new Matrix();

        // 修正向きの画像をあらかじめ向きを考慮したサイズの画像として生成する
        final int bw = bitmap.getWidth();
        final int bh = bitmap.getHeight();
        // 修正向きの場合には縦横を入れ替える
        final int w = (orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE) ? bh : bw;
        final int h = (orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE) ? bw : bh;

        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 上下反転
            {
                // Flipping vertically negates y; Bitmap.createBitmap shifts the mapped bounds back
                // to the origin, so the negative coordinates need no translate.
                matrix.preScale(1.0f, -1.0f);
            }
            break;
            case ExifInterface.ORIENTATION_ROTATE_90: // 右に90度
            {
                matrix.setRotate(90, w / 2f, h / 2f);
            }
            break;
            case ExifInterface.ORIENTATION_ROTATE_180: // 右に180度
            {
                matrix.setRotate(180, w / 2f, h / 2f);
            }
            break;
            case ExifInterface.ORIENTATION_ROTATE_270: // 右に270度
            {
                matrix.setRotate(270, w / 2f, h / 2f);
            }
            break;
            case ExifInterface.ORIENTATION_TRANSPOSE: // 右に90回転後mirror
            {
                // preScale puts the mirror before the rotation, so points are flipped vertically
                // in source space and then turned 90 degrees.
                matrix.setRotate(90, w / 2f, h / 2f);
                matrix.preScale(1.0f, -1.0f); // mirror
            }
            break;
            case ExifInterface.ORIENTATION_TRANSVERSE: // 右に270回転+mirror
            {
                // As in TRANSPOSE, the vertical flip is applied first and the 270 degree turn
                // after it.
                matrix.setRotate(270, w / 2f, h / 2f);
                matrix.preScale(1.0f, -1.0f); // mirror
            }
            break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // 左右反転
            {
                matrix.preScale(-1.0f, 1.0f);
            }
            break;
            case ExifInterface.ORIENTATION_UNDEFINED: // 向き情報なし
            case ExifInterface.ORIENTATION_NORMAL: // 通常向き
            // No copy is made, so the caller still owns exactly one bitmap.
            default:
                // 通常が渡されてきたときにはそのまま渡す
                return bitmap;
        }

        // The static Bitmap.createBitmap is called through the instance; the input is not
        // recycled, so the caller holds both bitmaps afterwards.
        bitmap = bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * PNG画像を読み込み時の掛け合わせ処理付きで読み込む
     */
    public static Bitmap loadPNG(final String fullPath) {
        // The native call returns the image size, width at index 0 and height at index 1, which
        // sizes the destination bitmap.
        final int[] sizes = BitmapUtils.nativePrepareLoadImage(fullPath);
        final StringBuilder sb = new StringBuilder();
        sb.append("loadPNG(native):size(");
        sb.append(sizes[0]);   // width
        sb.append(",");
        sb.append(sizes[1]);   // height
        sb.append(")");

        // The native loader fills this ARGB_8888 bitmap in place.
        final Bitmap bitmap = Bitmap.createBitmap(sizes[0], sizes[1], Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            BitmapUtils.nativeLoadImage(bitmap);
        }
        return bitmap;
    }

    /**
     * JPEGにもとのファイルを付加して指定したファイルにコピーする
     */
    public static File implant(final File thumbFile, final File dataFile, final boolean overwrite) {
        // Output layout: the thumbnail file's bytes, then a newline, the marker text and a
        // newline, then the data file's bytes.
        final StringBuilder sb = new StringBuilder();
        sb.append("implant: ");
        sb.append(dataFile);
        sb.append(", thumb:");
        sb.append(thumbFile);

        File outFile = null;
        try {
            final InputStream is = new FileInputStream(thumbFile);
            // The combined file is written beside the thumbnail with _implant appended to its
            // name.
            final File tmpFile = new File(thumbFile.getParent(), thumbFile.getName() + "_implant");
            final FileOutputStream fos = new FileOutputStream(tmpFile);
            // One 100 KiB buffer is reused for both copy loops.
            final byte[] header = new byte[100 * 1024];
            int len;
            // 先にサムネイルを書き込む
            while ((len = is.read(header)) >= 0) {
                fos.write(header, 0, len);
            }
            is.close();

            // ファイルを書き込み
            fos.write("\n--&&DATA&&--\n".getBytes());
            final InputStream is2 = new FileInputStream(dataFile);
            while ((len = is2.read(header)) >= 0) {
                fos.write(header, 0, len);
            }
            is2.close();
            fos.close();

            if (overwrite) {
                // With overwrite the data file is deleted and the temp file renamed into its
                // place; if the rename fails the temp file is returned instead.
                dataFile.delete();
                outFile = tmpFile;
                if (outFile.renameTo(dataFile)) {
                    sb.setLength(0);
                    sb.append("implant with overwrite success:");
                    sb.append(dataFile.length());
                    outFile = dataFile;
                } else {
                    LogUtil.e("BitmapUtils", "implant success but cannot overwrite:" + dataFile);
                }
            } else {
                // Without overwrite the data file is left untouched and the combined temp file is
                // returned.
                outFile = tmpFile;
            }
        } catch (final Exception e) {
            sb.setLength(0);
            sb.append("implant:");
            sb.append(thumbFile);
            sb.append(" to ");
            sb.append(dataFile);
            if (overwrite) {
                sb.append(", overwrite");
            }
            LogUtil.e("BitmapUtils", sb.toString(), e);
            outFile = null;
        }
        return outFile;
    }

    /**
     * 画像ファイルに埋め込まれているデータを取り出してファイルに保存する
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static File deimplantData(final File outerFile) {
        // The recovered data goes to a file named after outerFile with .data appended, in the same
        // directory; null comes back on any failure.
        File outFile = null;
        final StringBuilder sb = new StringBuilder();
        sb.append("deimplant: ");
        sb.append(outerFile);
        sb.append(", size:");
        sb.append(outerFile.length());

        final File dstFile = new File(outerFile.getParent(), outerFile.getName() + ".data");
        FileInputStream dataIs = null;
        try {
            dataIs = new FileInputStream(outerFile);
            // 先頭から読み込んで区切りまでの位置を取得する.
            outFile = deimplantData(dataIs, dstFile);
        } catch (final Exception e) {
            LogUtil.e("BitmapUtils", "deimplantData2:" + outerFile, e);
        } finally {
            try {
                // The input stream is closed here whether or not extraction worked; close failures
                // are only logged.
                if (dataIs != null) {
                    dataIs.close();
                }
            } catch (final Exception e) {
                LogUtil.e("BitmapUtils", "deimplantData3:" + outerFile, e);
            }
        }
        return outFile;
    }

    /**
     * 画像ファイルに埋め込まれているデータを取り出してファイルに保存する
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static File deimplantData(final InputStream dataIs, final File dstFile) {
        // Copies everything after the first line that equals the marker into dstFile and returns
        // dstFile, or null when no such line exists or an exception occurs.
        final StringBuilder sb = new StringBuilder();
        sb.append("deimplant: ");
        sb.append(dataIs);

        boolean isFound = false;
        try {
            // dstFile is opened before scanning, so it exists even when null is returned.
            final FileOutputStream fos = new FileOutputStream(dstFile);
            final byte[] header = new byte[10 * 1024];
            // Holds the unfinished last line of the previous chunk, so a marker split across two
            // reads is still seen whole.
            String remain = "";
            int l;
            int finish = -1;
            final Charset asciiCharset = Charset.forName("US-ASCII");
            // A read of zero or less ends the copy.
            while ((l = dataIs.read(header)) > 0) {
                if (isFound) {
                    // 既にデータの開始位置到達済みなのでデータ部分のみ書き出し
                    fos.write(header, 0, l);
                } else {
                    // US-ASCII decoding yields exactly one char per byte, with a replacement char
                    // for bytes above 0x7F. So string offsets into remain + chunk line up with byte
                    // offsets into remain's bytes followed by header.
                    final String chunk = new String(header, 0, l, asciiCharset);
                    // splitPreserveAllTokens keeps empty lines, so each newline maps to exactly
                    // one split and offsets stay exact; the limit of remain.length() + l can never
                    // be reached, e.g. "ab\n--&&DATA&&--\nXY" splits into "ab", the marker and
                    // "XY".
                    final List<String> lines = new MyArrayList<String>(StringUtils.splitPreserveAllTokens(remain + chunk, "\n", remain.length() + l));
                    int pos = 0;
                    for (final Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                        final String line = it.next();
                        // The marker must fill the whole line; a marker with other text on the
                        // same line is not matched.
                        if (line.equals("--&&DATA&&--")) {
                            // 区切りが見つかった：次の行が存在すればその部分からデータ開始部分
                            if (it.hasNext()) {
                                // Offset just past the marker's newline in remain plus chunk; in
                                // the example above pos is 3 after "ab", so finish = 3 + 12 + 1 =
                                // 16.
                                finish = pos + line.length() + 1;
                                // The combined bytes are remain followed by the whole buffer, but
                                // only the first remain.length() + l count; in the example 18 - 16
                                // = 2 bytes, XY, are written.
                                fos.write(ArrayUtils.addAll(remain.getBytes(asciiCharset), header), finish, remain.length() + l - finish);
                            }
                            // Once set, later reads skip scanning and go straight to dstFile.
                            isFound = true;
                            break;
                        }
                        // 次行があるときだけ位置移動させる/最後は切り出し途中の残りなのでそのまま
                        if (it.hasNext()) {
                            // pos tracks the start of the next line within remain plus chunk,
                            // counting the newline removed by the split.
                            pos += line.length() + 1;
                        } else {
                            // The last token has no newline yet, so it is carried into the next
                            // chunk.
                            remain = line;
                        }
                    }
                }
            }
            fos.close();

            // Without a marker the partly written file is left and null is returned.
            if (isFound) {
                sb.setLength(0);
                sb.append("deimplantData success:");
                sb.append(dstFile);
            } else {
                LogUtil.e("BitmapUtils", "deimplantData failure:" + dataIs);
                return null;
            }

        } catch (final Exception e) {
            LogUtil.e("BitmapUtils", "faled to load file:" + dataIs, e);
            return null;
        }
        return dstFile;
    }

    /**
     * 画像ファイルに埋め込まれているデータを取り出してファイルに保存する
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static File deimplantDataOld(final File outerFile) {
        // Searches raw bytes for the 13-byte sequence of the marker plus newline, checked right
        // after each newline, without decoding text.
        final StringBuilder sb = new StringBuilder();
        sb.append("deimplant: ");
        sb.append(outerFile);
        sb.append(", size:");
        sb.append(outerFile.length());

        try {
            final FileInputStream dataIs = new FileInputStream(outerFile);
            final File dstFile = new File(outerFile.getParent(), outerFile.getName() + ".data");
            // 先頭から読み込んで区切りまでの位置を取得する.
            final FileOutputStream fos = new FileOutputStream(dstFile);
            final byte[] header = new byte[10 * 1024];
            // Collects the 13 bytes after a newline, possibly spread over two reads, for
            // comparison with the marker.
            final MyArrayList<Byte> tmp = new MyArrayList<Byte>();
            boolean isFound = false;
            int l;
            while ((l = dataIs.read(header)) >= 0) {
                if (isFound) {
                    // 既にデータの開始位置到達済みなのでデータ部分のみ書き出し
                    fos.write(header, 0, l);
                } else {
                    int pos = 0;
                    // Scans newline by newline until the buffer end is passed or the marker is
                    // found.
                    while ((pos < header.length) && (pos >= 0)) {
                        // ヘッダ部分で"--&&DATA&&--\n"の行を検索する
                        int k;
                        // Moves pos just past the next newline in the buffer.
                        for (k = pos; k < header.length; k++) {
                            if (header[k] == '\n') { // 一行読み込み完了
                                pos = k + 1;
                                break;
                            }
                        }
                        if (pos > 0) {
                            // A newline in the very last byte means the candidate lies entirely in
                            // the next read, so its first 13 bytes are taken.
                            if (header.length == pos) {
                                // 改行がちょうど終端で発生した場合は次のブロックと結合して扱う
                                l = dataIs.read(header);
                                // Fewer than 13 bytes left means the marker cannot follow, so
                                // scanning of this block stops.
                                if (l < 13) { // データ終了
                                    break;
                                }
                                final byte[] second_half = Arrays.copyOfRange(header, 0, 13);
                                tmp.addAll(MyArrayList.getFromByte(second_half));
                                MyDebugUtils.assertTrue(tmp.size() == 13);
                                pos = 13;
                            } else if ((pos + 12 + 1) > header.length) {
                                // 終了を示す文字列の途中部分で分割されている: 次のブロックと結合して識別する
                                tmp.addAll(MyArrayList.getFromByte(Arrays.copyOfRange(header, pos, header.length)));
                                // Fewer than 13 bytes follow the newline: the tail goes into tmp
                                // and the next read supplies the rest, e.g. 5 bytes here and rest
                                // = 8 from the next block.
                                final int rest = 13 - tmp.size();   // 不足分
                                pos = rest;
                                l = dataIs.read(header);
                                if (l < rest) { // データ終了
                                    break;
                                }
                                tmp.addAll(MyArrayList.getFromByte(Arrays.copyOfRange(header, 0, 13 - tmp.size())));
                                // 次のブロックの先頭からrest文字分でtmpが13文字になる
                                sb.setLength(0);
                                sb.append("case2:");
                                sb.append(rest);
                                sb.append(":");
                                sb.append(new String(tmp.toByteArray()));
                            } else {
                                // The whole candidate fits in this block, so the 13 bytes are
                                // copied and pos moves past them.
                                tmp.addAll(MyArrayList.getFromByte(Arrays.copyOfRange(header, pos, pos + 12 + 1)));
                                pos += 12;
                                pos++;
                            }
                            MyDebugUtils.assertTrue(tmp.size() == 13);
                            // On a match the bytes after the candidate in the current buffer are
                            // written first; the outer loop then copies later reads whole.
                            if (new String(tmp.toByteArray()).equals("--&&DATA&&--\n")) {
                                // 区切り発見: 区切りの後ろから終端まで書き出し
                                fos.write(header, pos, l - pos);
                                isFound = true;
                                break;
                            }
                            // Cleared so the next candidate starts empty and the size check of 13
                            // holds.
                            tmp.clear();
                        } else {
                            // 改行が見つからない
                            break;
                        }
                    }
                }
            }
            dataIs.close();
            fos.close();

            if (isFound) {
                sb.setLength(0);
                sb.append("deimplantData success:");
                sb.append(dstFile);
            } else {
                LogUtil.e("BitmapUtils", "deimplantData failure:" + outerFile);
                return null;
            }

            return dstFile;
        } catch (final Exception e) {
            LogUtil.e("BitmapUtils", "faled to load file:" + outerFile, e);
        }
        return null;
    }

    /**
     * Looks for the marker bytes, without surrounding newlines, anywhere in the array starting at
     * index 0.
     */
    public static boolean hasImplantData(final byte[] data) {
        return (Utils.indexOf(data, "--&&DATA&&--".getBytes(), 0)) >= 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static byte[] implantBuffer(final Bitmap bitmap, final Bitmap.CompressFormat format, final byte[] data, final int quality, final boolean compress, final String marker) {
        final StringBuilder sb = new StringBuilder()
                .append("implant data (byte): ")
                .append(bitmap.getRowBytes() * bitmap.getHeight() + data.length);

        byte[] result = null;
        try {
            // 先にサムネイルを書き込む
            final byte[] original = data;
            // The encoded image comes first in the output, followed by the marker and the data.
            final byte[] encoded = compressToBytes(bitmap, format, quality);
            if (encoded == null) {
                LogUtil.e("BitmapUtils", "can't encode bitmap:" + format.name());
                return result;
            }
            // The debug block builds the same layout and checks that deimplantBuffer gives back
            // the original bytes; whether it runs depends on MyDebugUtils.runDebugBlock.
            MyDebugUtils.runDebugBlock(new MyDebugUtils.DebugBlock() {
                @Override
                public void run() {
                    // 埋め込むデータを作成し、分離後の内容をチェック
                    byte[] part = Utils.joinArrays(encoded, marker.getBytes(), compress ? Utils.compress(original) : original);
                    MyDebugUtils.assertTrue(Arrays.equals(original, deimplantBuffer(part, compress, marker)));
                }
            });
            // Layout: encoded image, marker bytes, then data, passed through Utils.compress when
            // compress is set; deimplantBuffer must get the same marker and compress flag.
            result = Utils.joinArrays(encoded, marker.getBytes(), compress ? Utils.compress(data) : data);
        } catch (final Exception e) {
            LogUtil.e("BitmapUtils", "load failure:" + format.name(), e);
            LogUtil.e("BitmapUtils", "implant buffer failure:" + format.name());
        }
        return result;
    }

    /**
     * Inverse of implantBuffer: splits once on the marker and returns the part Utils.splitOnce
     * selects, decompressed when compress is set; null when the split yields nothing.
     */
    public static byte[] deimplantBuffer(final byte[] data, final boolean compress, final String marker) {
        byte[] result;
        result = Utils.splitOnce(data, marker.getBytes(), true);
        if (result == null) {
            return null;
        }
        if (compress) {
            result = Utils.decompress(result);
        }
        return result;
    }

    /**
     * The file goes to app-private storage through Context.openFileOutput, so the name must be a
     * plain file name; true only when no exception was thrown.
     */
    public static boolean saveBitmapToPng(final Context context, String name, final Bitmap bitmap) {
        boolean result = false;
        try {
            // A .png suffix is added only if missing, so "a.png" stays as is and "a" becomes
            // "a.png".
            if (!name.endsWith(".png")) {
                name = name + ".png";
            }
            final OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
            final StringBuilder sb = new StringBuilder();
            sb.append(name).append(" create success!");
            result = true;
        } catch (final Exception e) {
            LogUtil.e("BitmapUtils", "save failure to:" + name, e);
            final StringBuilder sb = new StringBuilder();
            sb.append(name).append(".png can't create:").append(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Rotates about the center and then shifts so the rotated content starts at the origin; e.g.
     * 800x600 at 90 degrees translates by (400, 300), rotates, then by (-300, -400).
     */
    public static void rotateCanvas(Canvas canvas, final int width, final int height, final int degrees) {
        canvas.translate(width / 2, height / 2);
        canvas.rotate(degrees);
        // Parity of the quarter turns chooses the offset; integer division truncates, so 45
        // degrees counts as 0 and -90 counts as odd.
        if (((degrees / 90) & 1) == 0) {    // 0, 180
            canvas.translate(-width / 2, -height / 2);
        } else {  // 90, 270
            canvas.translate(-height / 2, -width / 2);
        }
    }

    /**
     * @param r       矩形
     * @param width   親要素/画面の幅
     * @param height  親要素/画面の高さ
     * @param degrees 0, 90, 180, 270度
     */
    public static void rotateRectangle(Rect r, final int width, final int height, final int degrees) {
        // 回転しない場合
        if ((degrees == 0) || (degrees == 360)) {
            return;
        }
        {
            // 回転が発生した場合
            final int w = r.width();
            final int h = r.height();
            switch (degrees) {
                case 90:    // 90度回転
                    // Example: r = (10, 20, 50, 40) with height 600 becomes left 600 - 40 = 560,
                    // top 10, right 580, bottom 50, so width and height swap.
                    r.top = r.left; // 元leftの位置をtopへ
                    r.left = height - r.bottom; // 元bottomの位置をleftへ
                    r.right = r.left + h;
                    r.bottom = r.top + w;
                    break;
                case 180:   // 180度回転
                    // Example: r = (10, 20, 50, 40) in an 800x600 area becomes (750, 560, 790,
                    // 580).
                    r.left = width - r.right;
                    r.top = height - r.bottom;
                    r.right = r.left + w;
                    r.bottom = r.top + h;
                    break;
                case 270:   // 270度回転
                    // Example: r = (10, 20, 50, 40) with width 800 becomes left 20, top 800 - 50 =
                    // 750, right 40, bottom 790.
                    r.left = r.top; // 元topの位置をleftへ
                    r.top = width - r.right; // 元rightの位置をtopへ
                    r.right = r.left + h;
                    r.bottom = r.top + w;
                    break;
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * 指定したフレームサイズから最大または最小のサイズを取得する
     *
     * @param supportedSizes カメラでサポートしているサイズのリスト
     * @param accesor        リストの要素からwidth/heightを取得するための実装クラス
     * @param targetWidth    フレームサイズ
     * @param targetHeight   フレームサイズ
     * @return 指定したフレームサイズに近いカメラでサポートしているサイズ
     */
    public static Point calculateCameraFrameSize(final List<?> supportedSizes,
                                                 final ListItemAccessor accesor, final int targetWidth, final int targetHeight) {
        // Same search with no rotation.
        return calculateCameraFrameSize(supportedSizes, accesor, targetWidth, targetHeight, 0);
    }

    public static Point calculateCameraFrameSize(final List<?> supportedSizes,
                                                 final ListItemAccessor accesor, final int targetWidth, final int targetHeight,
                                                 final int degrees) {
        // A width of 0 means no candidate has been chosen yet.
        int tmpWidth = 0;
        int tmpHeight = 0;
        // カメラでサポートしているプレビューサイズで、アスペクト比がなるべく近く、
        // かつ画面サイズ以下で最大のサイズを選択する
        final boolean rotate90 = (degrees / 90 & 1) != 0;
        final int target_min = rotate90 ? targetHeight : targetWidth;   // このサイズ以下
        final int target_max = rotate90 ? targetWidth : targetHeight;
        final float f_target_aspect = (float) target_max / (float) target_min;  // アスペクト比
        for (final Object o : supportedSizes) {
            // アスペクト比が範囲外は無視
            final int camera_width = accesor.getWidth(o);
            final int camera_height = accesor.getHeight(o);
            // Compares the camera's height/width ratio with the target's; e.g. a 1080x1920 target
            // gives 1.78, a 720x1280 size gives diff 0 and passes, while 1280x720 gives |1 -
            // 0.5625 / 1.78| = 0.68 and is skipped.
            final float diff = Math.abs(1.0f - ((float) camera_height / camera_width / f_target_aspect));
            if (diff < 0.5f) {
                // アスペクト比が一致し画面サイズより小さいものを選択する
                if ((camera_width <= target_min) && (camera_height <= target_max)) {
                    // A candidate replaces the current choice only if it is at least as large on
                    // both sides, so one that is wider but shorter never wins.
                    if ((camera_width >= tmpWidth) && (camera_height >= tmpHeight)) {
                        tmpWidth = camera_width;
                        tmpHeight = camera_height;
                    }
                }
            }
        }
        // With no match the first list entry is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (tmpWidth == 0) {
            // 見つからなければリストの先頭のサイズを選択
            tmpWidth = accesor.getWidth(supportedSizes.get(0));
            tmpHeight = accesor.getHeight(supportedSizes.get(0));
            LogUtil.e("BitmapUtils", "support size not found, set default:" + tmpWidth + "," + tmpHeight);
        }
        return new Point(tmpWidth, tmpHeight);
    }

    /**
     * リストの要素から幅と高さを取得するためのインターフェース
     */
    public interface ListItemAccessor {
        /**
         * Lets calculateCameraFrameSize read sizes from any list element type, since items arrive
         * as plain Object.
         */
        public int getWidth(Object item);

        public int getHeight(Object item);
    }

    /**
     * ネイティブ側のPNG読み込み
     */
    private static native int[] nativePrepareLoadImage(final String fullPath);

    /**
     * ネイティブ側のPNG読み込み
     */
    private static native boolean nativeLoadImage(final Bitmap dst);

    /**
     * ネイティブ側でbitmapを圧縮する場合
     */
    public static native byte[] nativeEncodeImage(final String mimeType, final Bitmap bitmap, final int compressQuality);

    /**
     * ネイティブ側でbitmapを圧縮してファイルに保存する場合
     */
    public static native boolean nativeSaveImage(final String mimeType, final Bitmap bitmap, final int compressQuality);

}
