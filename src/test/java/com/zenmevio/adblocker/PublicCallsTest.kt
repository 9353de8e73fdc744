/*
 * Calls rule parsing, the content check and FileBackedList directly, with no activity. Word,
 * Holder and Words are the smallest subclasses that let the list write each item as a bare JSON
 * string and read it back. After save, a new Words on the same file loads the items back, which
 * tests the round trip through disk.
 */
package com.zenmevio.adblocker

import android.content.Context
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.zenmevio.adblocker.adblock.RuleParser
import com.zenmevio.adblocker.reader.content.ContentChecker
import com.zenmevio.adblocker.utils.model.FileBackedList
import com.zenmevio.adblocker.utils.model.ItemHolder
import com.zenmevio.adblocker.utils.model.StorableItem
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File

class PublicCallsTest : AppTest() {
    @Test
    fun ruleParserDropsBlanksAndCommentsOnlyWhenAskedAndRewritesHostsLines() {
        // The input has a rule, an empty line, a whitespace-only line, a # comment, a // comment
        // and a hosts-file line.
        val text = "||ads.example^\n\n   \n# comment\n// note\n127.0.0.1 tracker.example\n"
        assertEquals(listOf("||ads.example^", "h tracker.example"), RuleParser.parse(text, true).map { it.line })
        assertEquals(listOf("||ads.example^", "# comment", "// note", "h tracker.example"),
            RuleParser.parse(text, false).map { it.line })
    }

    @Test
    fun contentCheckCountsOwnTextAndParagraphsOfDivChildren() {
        fun parent(inner: String) = Jsoup.parse("<section>$inner</section>").selectFirst("section")!!
        // The count is the div's own text plus its paragraphs. Here 40 + 60 = 100 characters
        // passes, while the next case, 40 + 30 + 31 = 101, fails. A paragraph directly under the
        // parent is not counted, so 200 characters there still passes.
        assertTrue(ContentChecker.hasNoLongDivChild(parent("<div>${"a".repeat(40)}<p>${"b".repeat(60)}</p></div>")))
        assertFalse(ContentChecker.hasNoLongDivChild(parent("<div>${"a".repeat(40)}<p>${"b".repeat(30)}</p><p>${"c".repeat(31)}</p></div>")))
        assertTrue(ContentChecker.hasNoLongDivChild(parent("<p>${"a".repeat(200)}</p>")))
    }

    class Word(val word: String) : StorableItem() {
        override fun getLabel(context: Context) = word
        /**
         * Returning true reports that the item was written.
         */
        override fun writeJson(jsonGenerator: JsonGenerator): Boolean {
            jsonGenerator.writeString(word)
            return true
        }
    }

    class Holder(word: Word) : ItemHolder<Word>(word) {
        override fun getLabel(context: Context) = item.word
        override fun isEnabled() = true
        override fun setEnabled(z: Boolean) = Unit
        override fun writeJson(jsonGenerator: JsonGenerator) = item.writeJson(jsonGenerator)
    }

    class Words(context: Context, file: File) : FileBackedList<Holder>(context, file) {
        override fun readItem(jsonParser: JsonParser): Holder {
            // The list reads the item's closing bracket itself.
            jsonParser.nextToken()
            return Holder(Word(jsonParser.text))
        }
    }

    @Test
    fun fileBackedListSavesAndLoadsItsItemsAndRefusesNonJson() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "words.json")
        val words = Words(context, file)
        words.add(Holder(Word("one")))
        words.add(Holder(Word("two")))
        // save returns true, and a fresh list on the same file loads "one" and "two" in the order
        // they were added.
        assertTrue(words.save(context))
        assertEquals(listOf("one", "two"), Words(context, file).items.map { it.item.word })

        file.writeText("not json")
        // A file that is not JSON makes load return false instead of throwing.
        assertFalse(Words(context, file).load(context))
    }
}
