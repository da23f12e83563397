package gg.dorvaza.app

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun setUp() = Backend.reset(token = null)

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: MainActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun loginScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(a).containsAll(listOf("Asgard", "Entrar pelo navegador")))
    }
}
