/*
 * Pairs a file's file-scheme URI string with its bare name.
 */
package com.zalroria.epubreader

import android.net.Uri
import java.io.File

object FileToUriAndName : (File) -> Pair<String, String> {
        override fun invoke(file: File) = Uri.fromFile(file).toString() to file.name
    }
