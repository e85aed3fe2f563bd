package app.lorvero.updates

import androidx.core.content.FileProvider

/**
 * Dedicated FileProvider for APK installation.
 */
class ApkFileProvider : FileProvider()
