package com.obvalin.structure

import androidx.fragment.app.Fragment

/**
 * The base of the app's fragments.
 */
open class BaseFragmentX : Fragment()
