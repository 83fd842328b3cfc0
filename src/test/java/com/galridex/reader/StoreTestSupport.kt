/*
 * Helpers shared by the store tests. They build HomeActivity either from a logged-in intent or
 * through the login screen's skip button. They read what a screen shows, walking the view tree for
 * classic views and the semantics tree of every Compose root for Compose screens. The reading
 * helpers first lay views out or advance the main looper, so that lists and frames are filled
 * before they are read.
 */
package com.galridex.reader

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.onboarding.activities.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home as a user reaches it (logged in or as a guest), and what a screen shows. */
object StoreTestSupport {
    /**
     * Credentials of the user that the test classes' start hooks create on the server.
     */
    const val EMAIL = "ann@example.com"
    const val PASSWORD = "s3cret!"

    /** The intent that opens home after Ann logs in with her password on the login screen. */
    fun logIn(): Intent = AppTestSupport.logIn(EMAIL, PASSWORD)

    /** Home opened by the login screen's "skip": a guest. */
    fun guestHome(): HomeActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.txt_skip_login).performClick()
        // The skip tap is only recorded, so home is built by hand from the captured intent.
        return Robolectric.buildActivity(HomeActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    /**
     * Builds home from any intent, usually the one that logIn returns.
     */
    fun home(intent: Intent): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()

    /** Lays [view] out on a tall screen, so that lists bind all their rows. */
    fun layOut(view: View) {
        // Exactly 1080 wide and at most 8000 tall, so the height follows the content and a
        // RecyclerView has room to bind every row.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    /** The texts shown under [root] (its visible views), after laying it out. */
    fun texts(root: View): List<String> {
        layOut(root)
        val found = ArrayList<String>()
        fun walk(v: View) {
            // A hidden or gone view cuts off its whole subtree. Texts come in depth-first
            // view-tree order, which the tests' exact list comparisons depend on.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) found.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    /** The view showing [text] under [root], or null. */
    fun withText(root: View, text: String): View? {
        // Depth-first; returns the first exact match, whether visible or not, and does no layout.
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * The nodes that the compose screens under [root] show (merged, as a user reads them), after
     * a few frames; read from the screens themselves, so that no other test's compose work is waited for.
     */
    fun composeNodes(root: View): List<SemanticsNode> {
        // Advances the main looper clock by 100 ms so pending compositions and frames run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val nodes = ArrayList<SemanticsNode>()
        fun collect(node: SemanticsNode) {
            nodes.add(node)
            node.children.forEach(::collect)
        }
        fun walk(v: View) {
            // Every Compose root view under root adds its whole semantics tree, parents before
            // their children.
            if (v is ViewRootForTest) collect(v.semanticsOwner.rootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return nodes
    }

    /**
     * The texts of a single node; a node without a Text property yields an empty list.
     */
    fun SemanticsNode.texts(): List<String> = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

    /** The texts of the compose screens under [root]. */
    fun composeTexts(root: View): List<String> = composeNodes(root).flatMap { it.texts() }

    /** Taps what shows [text] on the compose screens under [root]. */
    fun tapText(root: View, text: String) {
        // Runs the OnClick action of the first node showing the text. It throws if no node shows
        // the text or the node has no click action.
        composeNodes(root).first { text in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
