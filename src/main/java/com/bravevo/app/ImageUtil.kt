/*
 * Reads a picture from a file or a content URI, decodes it to a Bitmap, and re-encodes it as JPEG
 * at quality 85. Whatever format the picture started in, it leaves as the same kind of Base64.
 */
package com.bravevo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** 题图读取：解码成 Bitmap 并转 JPEG Base64（不换行）；读不到或解不开返回 null。 */
object ImageUtil {
    fun fromFile(file: File): Pair<Bitmap, String>? =
        runCatching { file.inputStream().use(::decode) }.getOrNull()

    /**
     * openInputStream may return null, and ?. then makes the result null. runCatching turns any
     * thrown error into null.
     */
    fun fromUri(context: Context, uri: Uri): Pair<Bitmap, String>? =
        runCatching { context.contentResolver.openInputStream(uri)?.use(::decode) }.getOrNull()

    private fun decode(input: InputStream): Pair<Bitmap, String>? {
        // decodeStream returns null for bytes that are not an image, as the junk-file test relies
        // on.
        val bmp = BitmapFactory.decodeStream(input) ?: return null
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return bmp to Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
