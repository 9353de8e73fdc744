package com.zenmevio.adblocker.reader.content

import org.jsoup.nodes.Element

object ContentChecker {
    @JvmStatic
    fun hasNoLongDivChild(parent: Element): Boolean {
        val children = parent.children()
        // Any div child with more than 100 characters of content fails the check
        for (child in children) {
            // Exactly 100 still passes; own text 40 plus two p texts of 30 and 31 gives 101, which
            // fails.
            if (child.tagName() == "div" && contentLength(child) > 100) {
                return false
            }
        }

        return true
    }

    // Own text length plus the text length of all direct <p> children
    private fun contentLength(element: Element): Int {
        val elementText = element.ownText()
        val pContentLength = element.children().asSequence().filter {
            it.tagName() == "p"
        }.sumBy {
            it.text().length
        }

        return elementText.length + pContentLength
    }
}
