package org.amnezia.awg.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.avelo.vpn.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application

object TunnelImporter {
    private const val DEFAULT_NAME = "imported"
    private val NAME_PATTERN = Regex("[a-zA-Z0-9_=+.-]{1,15}")

    suspend fun importTunnel(resolver: ContentResolver, uri: Uri, callback: (CharSequence) -> Unit) {
        val (name, configText) = withContext(Dispatchers.IO) {
            val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
            displayName?.removeSuffix(".conf") to resolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        }
        importTunnel(configText, name, callback)
    }

    suspend fun importTunnel(configText: String, name: String?, callback: (CharSequence) -> Unit) {
        val context = Application.get()
        val tunnelName = name ?: DEFAULT_NAME
        if (!NAME_PATTERN.matches(tunnelName)) throw IllegalArgumentException(context.getString(R.string.tunnel_error_invalid_name, tunnelName))
        val file = File(context.filesDir, "$tunnelName.conf")
        if (!file.createNewFile()) throw IllegalArgumentException(context.getString(R.string.tunnel_error_already_exists, tunnelName))
        file.writeText(configText)
        callback(context.getString(R.string.tunnel_create_success, tunnelName))
    }
}
