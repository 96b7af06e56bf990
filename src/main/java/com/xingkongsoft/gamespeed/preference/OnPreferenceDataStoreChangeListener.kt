/*
 * The callback PublicStore invokes with itself and the written key after each put.
 */
package com.xingkongsoft.gamespeed.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
