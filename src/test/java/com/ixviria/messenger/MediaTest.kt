package com.ixviria.messenger

import android.content.Intent
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J14: encrypted attachments, a photo's preview, a file opened in another app, and the pickers' limits. */
class MediaTest : AppTest() {
    @Test
    fun aPhotoShowsAndAFileOpensInAnotherApp() {
        val me = account("Вова", "vova")
        val (borya, _) = peer()
        val chat = borya.startChat(me)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        borya.send(chat, "Фото с прогулки", listOf(Upload(png, "png", null)))
        borya.send(chat, "", listOf(Upload("Список покупок".toByteArray(), "txt", "список.txt")))
        val scenario = launch()
        waitForText("Боря")
        click("Боря")
        waitForText("📎 список.txt")
        click("📎 список.txt")
        var chooser: Intent? = null
        eventually { scenario.onActivity { chooser = shadowOf(it).peekNextStartedActivity() }; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", view.type)
        assertEquals("com.ixviria.messenger.files", view.data!!.authority)
        assertEquals("Список покупок", File(context.cacheDir, view.data!!.path!!.removePrefix("/")).readText())
        // The photo's thumbnail, tapped, opens the image preview.
        waitForText("Фото с прогулки")
        compose.waitUntil(10_000) { advance(); compose.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasAnyChild(hasContentDescription("Фото")))[0].performClick()
        waitForText("Закрыть")
    }

    @Test
    fun pickersKeepTheirLimits() {
        val files = (1..10).map { File(context.cacheDir, "p$it.png").apply { writeBytes(byteArrayOf(1)) } }
        val uris = files.map { Uri.fromFile(it) }
        assertEquals("Можно прикрепить до 9 файлов", runCatching { context.readUploads(uris, true) }.exceptionOrNull()?.message)
        assertEquals("Выберите фотографии", runCatching { context.readUploads(uris.take(1), true) }.exceptionOrNull()?.message)
        val upload = context.readUploads(uris.take(1), false).single()
        assertTrue(upload.bytes.contentEquals(byteArrayOf(1)))
    }
}
