package com.zenmevio.adblocker.reader.content

import org.jsoup.nodes.i

object ContentChecker {
    @JvmStatic
    fun hasNoLongDivChild(parent: i): Boolean {
        val divElement = parent.s()
        // Any div child with more than 100 characters of content fails the check
        for (child in divElement) {
            // Exactly 100 still passes; own text 40 plus two p texts of 30 and 31 gives 101, which
            // fails.
            if (child.n() == "div" && contentLength(child) > 100) {
                return false
            }
        }

        return true
    }

    // Own text length plus the text length of all direct <p> children
    private fun contentLength(element: i): Int {
        val elementText = element.A()
        val pContentLength = element.s().asSequence().filter {
            it.n() == "p"
        }.sumBy {
            it.z().length
        }

        return elementText.length + pContentLength
    }
}
