/*
 * Turns an ACTION_VIEW intent into a tunnel import through TunnelImporter and returns false for
 * any link it does not handle. A vpn link carries the config inline, in a query parameter, a
 * fragment, or the authority and path. That text is URL-decoded and accepted as plain config or as
 * base64 that decodes to one. File and content links go to TunnelImporter together with the
 * resolver. For an https link, only one fixed host with an explicit payload marker is handled: the
 * inline payload is used if present, otherwise the page body is downloaded.
 */
package org.amnezia.awg.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.avelo.vpn.R
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application

object DeepLinkImporter {
    /**
     * Set order matters: extractParameter returns the first non-blank query value in this order,
     * so "config" wins over "payload" when both are present.
     */
    private val PAYLOAD_PARAMETER_NAMES = setOf("config", "conf", "data", "payload", "wgconf")
    private val NAME_PARAMETER_NAMES = setOf("name", "title")

    private data class DeepLinkRequest(
        val configText: String,
        val name: String?
    )

    /**
     * A true result means the intent was consumed, either because an import started or because an
     * error message was already sent to the callback. Only a false result lets the caller try
     * something else.
     */
    suspend fun importIntent(resolver: ContentResolver, intent: Intent, callback: (CharSequence) -> Unit): Boolean {
        try {
            if (Intent.ACTION_VIEW != intent.action) return false
            val data = intent.data ?: return false
            when (data.scheme?.lowercase()) {
                "vpn" -> {
                    val request = extractInlineRequest(data)
                    TunnelImporter.importTunnel(request.configText, request.name, callback)
                    return true
                }
                "file", "content" -> {
                    TunnelImporter.importTunnel(resolver, data, callback)
                    return true
                }
                "https" -> {
                    if (!data.host.equals("bot.service.example", ignoreCase = true)) return false
                    // A link counts as a payload only with a path under /open/ or a payload
                    // parameter in the query or fragment. Any other link on this host returns
                    // false and is never fetched.
                    val hasExplicitPayload = data.path?.startsWith("/open/") == true || extractParameter(data, PAYLOAD_PARAMETER_NAMES) != null || extractParameterFromFragment(data.encodedFragment, PAYLOAD_PARAMETER_NAMES) != null
                    if (!hasExplicitPayload) return false
                    val request = extractHttpsRequest(data)
                    TunnelImporter.importTunnel(request.configText, request.name, callback)
                    return true
                }
                else -> return false
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops normally instead of the cancel being
            // reported as an import error.
            if (e is CancellationException) throw e
            val msg = getAppContext().getString(R.string.import_error, ErrorMessages[e])
            Log.e("Tunnelly/DeepLinkImporter", msg, e)
            callback(msg)
            return true
        }
    }

    private fun extractInlineRequest(uri: Uri): DeepLinkRequest {
        var host = uri.encodedAuthority
        if (host.isNullOrBlank()) host = null
        var encodedPayload = uri.encodedPath?.trim('/')
        if (encodedPayload.isNullOrBlank()) encodedPayload = null

        // Without a query or fragment parameter, the payload is taken from the authority and path together
        // (less an "open" or "import" host or path prefix), or from the scheme-specific part.
        val explicitPayload = encodedPayload?.let {
            when {
                host.equals("open", ignoreCase = true) -> it
                host.equals("import", ignoreCase = true) -> it
                it.startsWith("open/") -> it.substringAfter("open/")
                it.startsWith("import/") -> it.substringAfter("import/")
                else -> host?.let { h -> "$h/$it" } ?: it
            }
        } ?: if (host == null)
            uri.encodedSchemeSpecificPart?.removePrefix("//")?.takeIf { it.isNotBlank() }
        else
            host.takeUnless { it.equals("open", ignoreCase = true) || it.equals("import", ignoreCase = true) }

        // The query takes precedence over the fragment, and both take precedence over the text
        // taken from the authority and path.
        val payload = extractParameter(uri, PAYLOAD_PARAMETER_NAMES)
            ?: extractParameterFromFragment(uri.encodedFragment, PAYLOAD_PARAMETER_NAMES)
            ?: explicitPayload

        if (payload.isNullOrBlank()) throw IllegalArgumentException(getAppContext().getString(R.string.deep_link_missing_config))

        return DeepLinkRequest(
            configText = decodePayload(payload),
            name = extractParameter(uri, NAME_PARAMETER_NAMES)
                ?: extractParameterFromFragment(uri.encodedFragment, NAME_PARAMETER_NAMES)
        )
    }

    /**
     * An inline payload avoids any network access. Only when it is absent is the link URL itself
     * fetched with GET.
     */
    private suspend fun extractHttpsRequest(uri: Uri): DeepLinkRequest {
        val name = extractParameter(uri, NAME_PARAMETER_NAMES)
            ?: extractParameterFromFragment(uri.encodedFragment, NAME_PARAMETER_NAMES)
        val payload = extractParameter(uri, PAYLOAD_PARAMETER_NAMES)
            ?: extractParameterFromFragment(uri.encodedFragment, PAYLOAD_PARAMETER_NAMES)

        if (!payload.isNullOrBlank()) {
            return DeepLinkRequest(
                configText = decodePayload(payload),
                name = name
            )
        }

        val configText = withContext(Dispatchers.IO) {
            val connection = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("Accept", "text/plain, application/octet-stream, */*")
            }
            try {
                val code = connection.responseCode
                // Any non-2xx status fails with the status code placed in the message.
                if (code !in 200..299) throw IllegalArgumentException(getAppContext().getString(R.string.deep_link_download_error, code))
                connection.inputStream.buffered().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var totalRead = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        totalRead += read
                        // The running total is checked before each write, so a body over 256 KiB
                        // stops the read at the chunk that crosses the limit.
                        if (totalRead > 256 * 1024) throw IllegalArgumentException(getAppContext().getString(R.string.deep_link_payload_too_large))
                        output.write(buffer, 0, read)
                    }
                    String(output.toByteArray(), StandardCharsets.UTF_8).trim()
                        .also { content ->
                            if (content.isBlank()) throw IllegalArgumentException(getAppContext().getString(R.string.deep_link_missing_config))
                        }
                }
            } catch (e: IllegalArgumentException) {
                // Errors that already carry a specific message pass through unchanged. Every other
                // failure, such as a timeout or an I/O error, is wrapped in the generic
                // download-failed message.
                throw e
            } catch (e: Throwable) {
                throw IllegalArgumentException(getAppContext().getString(R.string.deep_link_download_failed), e)
            } finally {
                // The connection is disconnected on success, on a bad status and on every thrown
                // error.
                connection.disconnect()
            }
        }

        return DeepLinkRequest(
            configText = configText,
            name = name
        )
    }

    /**
     * Order: percent-decode and cap the result at 64 KiB of characters, then accept it as plain
     * config. Otherwise try base64 on the decoded text, then on the trimmed raw text. If nothing
     * matches, the decoded text is returned unchanged for TunnelImporter to judge.
     */
    private fun decodePayload(rawPayload: String): String {
        val payload = Uri.decode(rawPayload.trim())
        if (payload.length > 64 * 1024) throw IllegalArgumentException(getAppContext().getString(R.string.deep_link_payload_too_large))

        if (looksLikeWireGuardConfig(payload)) return payload

        decodeBase64Payload(payload)?.let { return it }
        decodeBase64Payload(rawPayload.trim())?.let { return it }
        return payload
    }

    private fun extractParameter(uri: Uri, names: Set<String>): String? {
        // Android's getQueryParameter throws on opaque URIs such as vpn:abc, so those yield null
        // here.
        if (uri.isOpaque) return null
        names.forEach { name ->
            val value = uri.getQueryParameter(name)
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    private fun extractParameterFromFragment(fragment: String?, names: Set<String>): String? {
        if (fragment.isNullOrBlank()) return null
        val decodedFragment = Uri.decode(fragment)
        // A fragment with no '=' counts as the whole payload, but only for payload lookups and
        // only when it looks like a config or a base64-encoded config. A name lookup gets null
        // here.
        if (decodedFragment.indexOf('=') < 0) return decodedFragment.takeIf { names == PAYLOAD_PARAMETER_NAMES && (looksLikeWireGuardConfig(it) || decodeBase64Payload(it) != null) }

        // The fragment was decoded as a whole, so values are not decoded again. Unlike the query
        // lookup, the first matching key in fragment order wins.
        decodedFragment.split("&").forEach { part ->
            val separator = part.indexOf('=')
            // A part with no '=' or an empty key is skipped. Because the split is at the first
            // '=', base64 padding such as "config=QUJD==" stays in the value.
            if (separator <= 0) return@forEach
            val key = part.substring(0, separator)
            if (key !in names) return@forEach
            return part.substring(separator + 1).takeIf { it.isNotBlank() }
        }

        return null
    }

    private fun decodeBase64Payload(raw: String): String? {
        val normalized = raw.trim()
        if (normalized.isEmpty()) return null

        val candidates = buildList {
            add(normalized)
            add(normalized.replace('-', '+').replace('_', '/'))
        }

        // Each candidate is padded to a multiple of four before decoding; for example, a length of
        // 10 gets two '=' characters to reach 12. The second candidate maps the URL-safe '-' and
        // '_' back to '+' and '/'.
        candidates.forEach { candidate ->
            val padded = candidate.padEnd((candidate.length + 3) / 4 * 4, '=')
            val decoded = try {
                // Android's decoder throws IllegalArgumentException on malformed input, and that
                // candidate is then skipped.
                Base64.decode(padded, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                null
            } ?: return@forEach
            val decodedText = decoded.toString(Charsets.UTF_8)
            // Decoded bytes count only if they pass the same config check and the 64 KiB limit.
            // Random text that happens to decode as base64 is therefore rejected.
            if (decodedText.isNotBlank() &&
                decodedText.contains("[Interface]", ignoreCase = true) &&
                (decodedText.contains("PrivateKey", ignoreCase = true) || decodedText.contains("Address", ignoreCase = true)) &&
                decodedText.length <= 64 * 1024
            ) return decodedText
        }

        return null
    }

    /**
     * This is a case-insensitive heuristic: it needs an [Interface] section plus either PrivateKey
     * or Address, and it does not parse the config.
     */
    private fun looksLikeWireGuardConfig(text: String): Boolean =
        text.contains("[Interface]", ignoreCase = true) &&
            (text.contains("PrivateKey", ignoreCase = true) || text.contains("Address", ignoreCase = true))

    /**
     * The application context supplies localized strings to this object, which is created without
     * a Context.
     */
    private fun getAppContext(): Context = Application.get().applicationContext
}
