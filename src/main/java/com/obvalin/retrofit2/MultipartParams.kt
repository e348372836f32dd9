package com.obvalin.retrofit2

import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File

/**
 * The parts of a multipart request: text fields and files. A null value leaves its part out.
 */
class MultipartParams private constructor(val map: HashMap<String, RequestBody>) {

    class Builder {
        private val map = HashMap<String, RequestBody>()

        fun add(key: String, value: Any?): Builder {
            if (value != null) map[key] = RequestBody.create(MediaType.parse("text/plain"), value.toString())
            return this
        }

        fun addFile(key: String, file: File): Builder {
            // The part name carries the file name, so the part goes out as a file.
            map["$key\"; filename=\"${file.name}"] = RequestBody.create(MediaType.parse("image/*"), file)
            return this
        }

        fun build() = MultipartParams(map)
    }
}
