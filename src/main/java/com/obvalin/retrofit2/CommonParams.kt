package com.obvalin.retrofit2

/**
 * The form fields of a request. A null value leaves its field out.
 */
class CommonParams private constructor(val map: HashMap<String, String>) {

    class Builder {
        private val map = HashMap<String, String>()

        fun add(key: String, value: Any?): Builder {
            if (value != null) map[key] = value.toString()
            return this
        }

        fun build() = CommonParams(map)
    }
}
