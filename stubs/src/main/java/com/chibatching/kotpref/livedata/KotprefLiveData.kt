// Stand-in for kotpref's livedata-support (com.chibatching.kotpref:livedata-support, not served
// here): asLiveData(property) follows one pref of a KotprefModel (key = the property's name,
// kotpref's default key) through the model's SharedPreferences.
package com.chibatching.kotpref.livedata

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import com.chibatching.kotpref.KotprefModel
import kotlin.reflect.KProperty0

fun <T> KotprefModel.asLiveData(property: KProperty0<T>): LiveData<T> =
    object : LiveData<T>(), SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onActive() {
            value = property.get()
            preferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onInactive() {
            preferences.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            if (key == property.name) postValue(property.get())
        }
    }
