/*
 * Stand-in for the country picker library's dialog, which no package registry serves: a small
 * working replacement that lists the countries it is given and reports the one tapped.
 */
package com.mukesh.countrypicker

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Lists each given country as a plain text row of name and dial code, with no flag images or
 * search field, unlike the library's picker, and reports a tapped row to the listener.
 */
class CountryPicker : DialogFragment() {
    private var countries: List<Country> = emptyList()
    private var listener: CountryPickerListener? = null

    fun setCountriesList(countries: List<Country>) {
        this.countries = countries
    }

    fun setListener(listener: CountryPickerListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listView = ListView(requireContext())
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                countries.map { "${it.name} (${it.dialCode})" })
        listView.setOnItemClickListener { _, _, position, _ ->
            val country = countries[position]
            listener?.onSelectCountry(country.name, country.code, country.dialCode, country.flag)
        }
        return AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(TITLE))
                .setView(listView)
                .create()
    }

    companion object {
        private const val TITLE = "title"

        @JvmStatic
        fun newInstance(title: String): CountryPicker {
            val picker = CountryPicker()
            picker.arguments = Bundle().apply { putString(TITLE, title) }
            return picker
        }
    }
}
