/*
 * Splits a string on commas, dropping trailing empty parts, then reads the first part's
 * colon-delimited value or the second part.
 */
package com.zenmevio.adblocker.download.http

class CommaSeparatedParts {
    private val parts: Array<String>

    constructor(url : String){
        val splits = url.split(',')

        // Gives -1 when every part is empty, as for ",,", which leaves no parts.
        val actualContentEnd = splits.indexOfLast {
            it.isNotEmpty()
        }

        // Trailing empty parts are dropped
        parts = (if(actualContentEnd < 0){
            emptyList()
        } else {
            splits.take(actualContentEnd + 1)
        }).toTypedArray()
    }


    fun hasSecondPart() : Boolean{
        return parts.size >= 2
    }

    fun getValue() : String{
        // For "k:v:x" this returns "v"; it throws if there are no parts or the first has no colon.
        return parts[0].split(':')[1]
    }

    fun getSecondPart() : String {
        return parts[1]
    }
}
