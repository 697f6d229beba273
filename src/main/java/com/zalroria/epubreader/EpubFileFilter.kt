/*
 * Accepts only regular files whose extension is epub, ignoring case.
 */
package com.zalroria.epubreader

import java.io.File

object EpubFileFilter : (File) -> Boolean {
        override fun invoke(it: File) = it.isFile && it.extension.equals("epub", true)
    }
