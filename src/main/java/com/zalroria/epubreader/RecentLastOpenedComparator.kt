/*
 * Sorts JSON records by lastOpened descending, newest first; a missing lastOpened counts as 0.
 */
package com.zalroria.epubreader

import org.json.JSONObject

class RecentLastOpenedComparator<T> : Comparator<JSONObject> {
        override fun compare(a: JSONObject, b: JSONObject) =
            compareValues(b.optLong("lastOpened"), a.optLong("lastOpened"))
    }
