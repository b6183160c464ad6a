import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Opens the link given as -Dlink with the activity that the manifest registers for it, as Android would. */
@RunWith(RobolectricTestRunner::class)
class OpenLink {
    @Test
    fun open() = openLink(System.getProperty("link")).forEach(::println)
}

/** Returns the message shown for the link, then each tunnel saved, as "saved NAME:" and its text. */
fun openLink(link: String): List<String> {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
    val activityName = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
    ShadowToast.reset()
    if (activityName != null) {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(activityName) as Class<Activity>, intent).create().get()
        val end = System.currentTimeMillis() + 30000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
    return listOfNotNull(ShadowToast.getTextOfLatestToast()) +
        app.filesDir.listFiles()!!.sorted().map { "saved ${it.name.removeSuffix(".conf")}:\n${it.readText()}" }
}
