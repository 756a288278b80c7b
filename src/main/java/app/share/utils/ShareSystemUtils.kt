package app.share.utils

import android.graphics.Bitmap
import com.xiangzi.libcommon.AppGlobals
import java.io.File
import java.io.FileOutputStream

object ShareSystemUtils {
    /**
     * Writes the bitmap as a PNG into the cache folder share_images/, which res/xml/file_paths.xml
     * hands to the FileProvider. Every call makes a new file. Returns null when the file cannot be
     * written, and the callers then share nothing.
     */
    fun saveBitmapToFile(bitmap: Bitmap): File? {
        return try {
            val dir = File(AppGlobals.application.cacheDir, "share_images")
            dir.mkdirs()
            val file = File.createTempFile("share_", ".png", dir)
            FileOutputStream(file).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null
            }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
