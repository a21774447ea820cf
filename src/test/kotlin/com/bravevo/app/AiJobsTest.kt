/*
 * Drives the AI question screens end to end under Robolectric. Each test queues a canned model
 * reply on the mock server, acts through the UI, then reads the recorded request to check what was
 * sent. answer() wraps text in a chat-completions body, and ask() fills the screen's single text
 * input and presses send. answerLastLaunch() plays the part of the camera or gallery app. Native
 * graphics mode lets Bitmap really encode, so the image path can be checked down to the Base64
 * that is sent.
 */
package com.bravevo.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiJobsTest : AppTestBase() {

    /**
     * Clearing the static before each test makes the camera's output URI resolve under this test's
     * cacheDir, which is where picture() writes the shot.
     */
    @Before fun forgetOldCacheDir() {
        // FileProvider keeps each authority's paths, built with an earlier test's cache folder, in a static.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * JSONObject.quote escapes newlines and quotes, so multi-line answers with code fences stay
     * valid JSON.
     */
    private fun answer(content: String) =
        reply(200, """{"choices":[{"message":{"role":"assistant","content":${JSONObject.quote(content)}}}]}""")

    private fun ask(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        click("发送")
    }

    /**
     * Reads the next recorded request, so each call uses up one request from the server's queue.
     */
    private fun messages() = JSONObject(taken().body.readUtf8()).getJSONArray("messages")

    /** Answers the activity's latest startActivityForResult, as the camera or the gallery would. */
    private fun answerLastLaunch(check: (Intent) -> Unit, data: Intent?) = scenario.onActivity {
        // nextStartedActivityForResult returns the launch the screen just made. Its request code
        // routes the result back to the screen's launcher.
        val started = shadowOf(it).nextStartedActivityForResult
        check(started.intent)
        it.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, data)
    }

    private fun cache() = ApplicationProvider.getApplicationContext<Context>().cacheDir

    /**
     * Writes an 8×8 PNG. The file only needs to decode, and PNG input shows that ImageUtil still
     * produces JPEG.
     */
    private fun picture(file: File) = file.apply { parentFile!!.mkdirs() }.outputStream().use {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    @Test fun homeOpensTextAndPhotoScreensAndBackReturns() {
        signedIn()
        click("AI 答疑 · 文字提问")
        waitFor("例：Python 里 list 和 tuple 有什么区别？")
        click("‹ 返回")
        waitFor("你好，a@b.co")
        click("AI 答疑 · 拍照答疑")
        waitFor("AI 答疑")
        // The photo screen starts the camera as soon as it opens. The test checks that intent and
        // answers it with no data, so no launch stays pending.
        answerLastLaunch({ assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action) }, null)
    }

    @Test fun textQuestionSendsSixMessagesAndShowsCodeBlock() {
        signedIn()
        click("AI 答疑 · 文字提问")
        // Three rounds of question and answer come before the last question. Each answer is queued
        // before its question is sent.
        repeat(3) { i -> answer("答$i"); ask("问$i"); waitFor("答$i") }
        answer("看这里：\n```python\nprint(1)\n```")
        ask("最后一问")
        waitFor("print(1)")
        // Skips the three earlier requests so that sent is the request for the final question.
        repeat(3) { taken() }
        val sent = JSONObject(taken().body.readUtf8())
        assertEquals("agnes-2.5-flash", sent.getString("model"))
        val msgs = sent.getJSONArray("messages")
        // Exactly six messages go out even though more turns exist by now. The oldest one sent is
        // an assistant turn, and the newest is the final question.
        assertEquals(6, msgs.length())
        assertEquals("assistant", msgs.getJSONObject(0).getString("role"))
        assertEquals("最后一问", msgs.getJSONObject(5).getString("content"))
        click("复制")
        scenario.onActivity {
            val clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            // Copying takes only the code inside the fence, without the fence markers or the text
            // before it.
            assertEquals("print(1)", clip.getItemAt(0).text.toString())
        }
    }

    @Test fun photoFromCameraOrGalleryIsPreviewedAndSent() {
        signedIn()
        click("AI 答疑 · 拍照答疑")
        waitFor("AI 答疑")
        answerLastLaunch({
            // The camera writes to the URI it was given, so the test writes the picture to the
            // file that URI points to and returns no data, as a real camera does.
            val out = IntentCompat.getParcelableExtra(it, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            picture(File(cache(), "shots/" + out.lastPathSegment))
        }, null)
        waitFor("题图已附上，发送后 AI 会先读题再解答")
        click("移除")
        // Waits until the remove button is gone, which shows the attached picture was dropped
        // before the gallery is tried.
        rule.waitUntil { rule.onAllNodes(hasText("移除")).fetchSemanticsNodes().isEmpty() }
        click("相册")
        val pick = File(cache(), "pick.png").also(::picture)
        answerLastLaunch({ assertEquals(Intent.ACTION_GET_CONTENT, it.action) }, Intent().setData(Uri.fromFile(pick)))
        waitFor("题图已附上，发送后 AI 会先读题再解答")
        answer("这是一道题")
        click("发送")
        waitFor("（含题图）")
        waitFor("这是一道题")
        val content = messages().getJSONObject(0).getJSONArray("content")
        // The url must be a JPEG data URL even though the picked file was a PNG, because ImageUtil
        // re-encodes every picture.
        assertTrue(content.getJSONObject(1).getJSONObject("image_url").getString("url").startsWith("data:image/jpeg;base64,/9j/"))
    }

    @Test fun retryAsksAgainAfterAFailedRequest() {
        signedIn()
        click("AI 答疑 · 文字提问")
        // A 503 whose body carries a message appears in the banner as that message after a fixed
        // prefix.
        reply(503, """{"message":"模型繁忙"}""")
        ask("在吗")
        waitFor("请求失败：模型繁忙")
        answer("在的")
        click("重试上一条")
        waitFor("在的")
        // Discards the failed request so that messages() reads the retried one.
        taken()
        assertEquals("在吗", messages().getJSONObject(0).getString("content"))
    }

    @Test fun unreadablePictureGivesNull() {
        val junk = File(cache(), "junk.jpg").apply { writeText("not a picture") }
        assertNull(ImageUtil.fromFile(junk))
        // A file that is not an image and a file that does not exist both end as null rather than
        // an exception.
        assertNull(ImageUtil.fromFile(File(junk.parentFile, "missing.jpg")))
    }
}
