/*
 * Stand-in for the country picker library's listener, which no package registry serves.
 */
package com.mukesh.countrypicker

interface CountryPickerListener {
    fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int)
}
