package com.lornevan.review

import android.app.Activity
import com.cleversolutions.testing.TestManagers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** Issue 13: an in-app review request, with no Play Store to answer it, ends in one onFailed. */
@RunWith(RobolectricTestRunner::class)
class ReviewExampleTest {

    @Test
    fun reviewRequestEndsInOneAnswer() {
        // Synchronized because an answer may be added from a thread other than the test's.
        val answers = Collections.synchronizedList(ArrayList<String>())
        object : ReviewExample() {
            override fun print(answer: String) { answers += answer }
        }.ask(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(TestManagers.waitFor { answers.isNotEmpty() })
        // A second answer would come right after the first
        TestManagers.waitFor(500) { false }
        assertEquals(listOf("onFailed"), answers)
    }
}
