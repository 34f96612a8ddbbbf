/*
 * Checks attachments from end to end: a photo chosen in the picker, a recorded voice note, a
 * circle video from the camera, a received photo and file, and the limits of the upload pickers.
 * The app's requests to other apps are answered with answer(...). Robolectric shadows supply the
 * permission, the media duration and the player length the test device lacks. After sending, each
 * test downloads the attachment as Boris and compares its bytes or its decoded image, so a pass
 * means the peer can read it.
 */
package com.ixviria.messenger

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J14, J15: encrypted attachments, the pickers, voice and circle notes; what one sends the other reads. */
class MediaTest : AppTest() {
    @Test
    fun aPickedPhotoIsSentEncrypted() {
        val (borya, chat) = openChatWithBorya()
        clickIcon("Прикрепить")
        click("Фото")
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(galleryPhoto()))
        waitForText("Вложений: 1")
        clickIcon("Отправить")
        eventually { borya.messages(chat).any { it.attachments.isNotEmpty() } }
        val photo = borya.messages(chat).last().attachments.single()
        // Boris downloads the photo and decodes it with a bound of 2048, and it must come back 64
        // pixels wide.
        assertEquals(64, decodeBounded(borya.download(photo), 2048)!!.width)
    }

    /** Robolectric's recorder writes nothing: the test speaks into the file it records to. */
    @Test
    fun aVoiceNoteIsRecordedSentAndPlayed() {
        // Recording permission is granted before the press, so that holding the mic starts
        // recording.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (borya, chat) = openChatWithBorya()
        val mic = compose.onNode(hasContentDescription("Голосовое сообщение"))
        // The mic is held for 2 100 ms, which shows as "2 с" and is sent as "[voice:2]".
        mic.performTouchInput { down(center) }
        advance(2_100)
        // Exactly one "note-" file must exist in the cache while recording, and its bytes become
        // the uploaded voice note.
        context.cacheDir.listFiles { file -> file.name.startsWith("note-") }!!.single().writeBytes("голос".toByteArray())
        mic.performTouchInput { up() }
        waitForText("▶ Голосовое сообщение, 2 с")
        eventually { borya.messages(chat).any { it.body == "[voice:2]" } }
        assertEquals("голос", String(borya.download(borya.messages(chat).last().attachments.single())))
        // It plays to its end, then the player closes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        clickWhenIdle("▶ Голосовое сообщение, 2 с")
        waitForText("▶ Воспроизведение голосового сообщения")
        // Each poll advances 200 ms until the playback label is gone.
        compose.waitUntil(10_000) { advance(200); compose.onAllNodes(hasText("▶ Воспроизведение голосового сообщения")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aCircleVideoIsCapturedSentAndPlayed() {
        val (borya, chat) = openChatWithBorya()
        clickIcon("Прикрепить")
        click("Видеосообщение")
        answer(MediaStore.ACTION_VIDEO_CAPTURE) { request ->
            // The camera writes the clip where it was asked to.
            val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            val clip = File(context.cacheDir, output.path!!.removePrefix("/")).apply { writeBytes("видео".toByteArray()) }
            // A 3 400 ms duration is registered for the clip, which shows as "3 с" and is sent as
            // "[circle:3]".
            ShadowMediaMetadataRetriever.addMetadata(clip.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3400")
        }
        waitForText("📹 Видеосообщение")
        clickIcon("Отправить")
        waitForText("▶ Видеосообщение, 3 с")
        eventually { borya.messages(chat).any { it.body == "[circle:3]" } }
        assertEquals("видео", String(borya.download(borya.messages(chat).last().attachments.single())))
        clickWhenIdle("▶ Видеосообщение, 3 с")
        waitForText("Закрыть")
    }

    @Test
    fun aPhotoShowsAndAFileOpensInAnotherApp() {
        val (borya, chat) = chatFromBorya()
        borya.send(chat, "Фото с прогулки", listOf(Upload(png(), "png", null)))
        borya.send(chat, "", listOf(Upload("Список покупок".toByteArray(), "txt", "список.txt")))
        launch()
        waitForText("Боря")
        click("Боря")
        waitForText("📎 список.txt")
        clickWhenIdle("📎 список.txt")
        // The file tap hands off a view intent whose data comes from the
        // "com.ixviria.messenger.files" authority, and whose path maps into the cache directory
        // holding the decrypted text.
        val view = shared()
        assertEquals("text/plain", view.type)
        assertEquals("com.ixviria.messenger.files", view.data!!.authority)
        assertEquals("Список покупок", File(context.cacheDir, view.data!!.path!!.removePrefix("/")).readText())
        // The photo's thumbnail, tapped, opens the image preview.
        waitForText("Фото с прогулки")
        compose.waitUntil(10_000) { advance(); compose.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().isNotEmpty() }
        // The photo node is tapped only once the model is idle and at least one "Фото" image
        // exists; the first clickable parent of such an image is used.
        eventually { !appModel().busy }
        compose.onAllNodes(hasClickAction() and hasAnyChild(hasContentDescription("Фото")))[0].performClick()
        waitForText("Закрыть")
    }

    @Test
    fun pickersKeepTheirLimits() {
        val files = (1..10).map { File(context.cacheDir, "p$it.png").apply { writeBytes(byteArrayOf(1)) } }
        val uris = files.map { Uri.fromFile(it) }
        // Ten files exceed the nine-file limit, and the call fails with that message.
        assertEquals("Можно прикрепить до 9 файлов", runCatching { context.readUploads(uris, true) }.exceptionOrNull()?.message)
        // With photos required, a one-byte .png file is rejected as not a photo.
        assertEquals("Выберите фотографии", runCatching { context.readUploads(uris.take(1), true) }.exceptionOrNull()?.message)
        // Without that requirement, the same file is read and its single byte passes through
        // unchanged.
        val upload = context.readUploads(uris.take(1), false).single()
        assertTrue(upload.bytes.contentEquals(byteArrayOf(1)))
    }
}
