/*
 * Returns the text of a regex match's first capture group.
 */
package com.zalroria.epubreader

object ChapterIdExtractor : (MatchResult) -> String {
        override fun invoke(it: MatchResult) = it.groupValues[1]
    }
