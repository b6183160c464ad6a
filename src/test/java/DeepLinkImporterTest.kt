import android.net.Uri
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeepLinkImporterTest {
    private val conf = "[Interface]\nPrivateKey = a?b\n"
    private val base64 = Base64.getUrlEncoder().withoutPadding().encodeToString(conf.toByteArray())
    private val missingConfig = "Unable to import tunnel: The link carries no tunnel configuration"

    private fun imported(name: String, text: String = conf) = listOf("Created tunnel $name", "saved $name:\n$text")

    @Test
    fun importsInlineBase64UrlConfigWithName() = assertEquals(imported("home"), openLink("vpn://open/$base64?name=home"))

    @Test
    fun importsFileUnderItsName() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "office.conf").apply { writeText(conf) }
        assertEquals(imported("office"), openLink("file://$file"))
    }

    @Test
    fun importsBotLinkWithBareFragment() = assertEquals(imported("imported"), openLink("https://bot.service.example/#$base64"))

    @Test
    fun linkWithoutConfigShowsErrorAndSavesNothing() = listOf("vpn://", "vpn://open/").forEach { assertEquals(it, listOf(missingConfig), openLink(it)) }

    @Test
    fun takesPayloadFromEachPlace() = mapOf(
        "opaque" to "vpn:${Uri.encode(conf)}#name=opaque",
        "authority" to "vpn://$base64?name=authority",
        "slash" to "vpn://${Base64.getEncoder().encodeToString(conf.toByteArray())}?name=slash",
        "prefix" to "vpn://x/open/$base64?name=prefix",
        "host" to "vpn://import/$base64?title=host",
        "query" to "vpn://x/path?config=$base64&name=query",
        "plain" to "vpn://open/${Uri.encode(conf)}?name=plain",
    ).forEach { (name, link) -> assertEquals(link, imported(name), openLink(link).filter { name in it }) }

    @Test
    fun leavesOtherLinksAlone() = listOf(
        "ftp://x/$base64",
        "https://other.example/?config=$base64",
        "https://bot.service.example/x#name=a",
    ).forEach { assertEquals(it, emptyList<String>(), openLink(it)) }

    @Test
    fun refusesInvalidAndTakenNames() {
        assertEquals(listOf("Unable to import tunnel: Invalid tunnel name: bad name"), openLink("vpn://open/$base64?name=bad%20name"))
        assertEquals(imported("imported"), openLink("vpn://open/$base64"))
        assertEquals(listOf("Unable to import tunnel: Tunnel imported already exists") + imported("imported").drop(1), openLink("vpn://open/W0ludGVyZmFjZV0KQWRkcmVzcyA9IDEuMi4zLjQ"))
    }

    /** Starts the bot server stand-in on a folder holding the config as "home", and runs the test with its port. */
    private fun withBotService(test: (Int) -> Unit) {
        val folder = Files.createTempDirectory("bot").toFile().apply { File(this, "home").writeText(conf) }
        val port = ServerSocket(0).use { it.localPort }
        val java = "${System.getProperty("java.home")}/bin/java"
        val stub = ProcessBuilder(java, "stubs/BotService.java", "$folder", "$port").redirectErrorStream(true).start()
        try {
            stub.inputStream.bufferedReader().readLine()
            test(port)
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun downloadsBotConfigUnderLinkName() = withBotService {
        assertEquals(imported("work", conf.trim()), openLink("https://bot.service.example:$it/open/home?name=work"))
    }

    @Test
    fun missingBotConfigShowsDownloadErrorAndSavesNothing() = withBotService {
        assertEquals(listOf("Unable to import tunnel: Download failed with HTTP code 404"), openLink("https://bot.service.example:$it/open/other?name=other"))
    }
}
