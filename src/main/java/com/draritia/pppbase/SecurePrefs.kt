/*
 * Keeps string key-value pairs in one encrypted SharedPreferences file and also stores strings in
 * Block Store. Each read, write or remove reopens that file through openPreferences, which deletes
 * and recreates it after a first failure, so callers get either a working store or a false or null
 * result. migrateFromFile copies another encrypted file into it entry by entry through saveValue.
 * The Block Store methods return pending Tasks whose results reach only listeners the caller
 * attaches.
 */
package com.draritia.pppbase

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.draritia.PPPWashtenawLivingstonMCA.R
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.Task

class SecurePrefs {

    companion object PrefsHelper {


        /**
         * A value that is not a String throws ClassCastException and the method returns false, but
         * any entries copied before that value stay in the new store.
         */
        fun migrateFromFile(oldFileName: String) : Boolean {
            try {
                val secretKey = MasterKey.Builder(Util.getContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                val setPrefs = EncryptedSharedPreferences.create(
                    Util.getContext(),
                    oldFileName,
                    secretKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )

                setPrefs.all.entries.forEach {
                    saveValue(it.key, it.value as String)
                }

                return true
            } catch (e: Exception) {
                return false
            }
        }

        // Opens the encrypted store; on failure deletes it and tries once more
        private fun openPreferences(retry: Boolean) : SharedPreferences? {
            var setPrefs : SharedPreferences? = null
            try {
                val masterKeyAlias = MasterKey.Builder(Util.getContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                setPrefs = EncryptedSharedPreferences.create(
                    Util.getContext(),
                    "encrypted_shared_preferences",
                    masterKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )

                // retry is true only on the nested call made after the file was deleted, so this
                // alert appears when a freshly created store has opened.
                if (retry) {
                    Util.showAlert(R.string.sharedPreferencesErrorSubject,
                        R.string.sharedPreferencesError,
                        null,
                        false,
                        false,
                        false,
                        false,
                    )
                }

            } catch (e: Exception) {
                // Recursion goes at most one level deep: the nested call passes true, so a second
                // failure shows the error and returns null.
                if (!retry) {
                    Util.getContext().deleteSharedPreferences("encrypted_shared_preferences")
                    setPrefs = openPreferences(true)
                } else {
                    Util.showError(Util.getString(R.string.sharedPreferencesErrorRetryFailed,
                        e.localizedMessage))
                }
            }
            return setPrefs
        }

        fun saveValue(key:String, value:String): Boolean {
            openPreferences(false)?.let {
                // apply writes to disk in the background, so true means the edit was queued, not
                // that it has reached storage.
                it.edit().putString(key, value).apply()
                return true
            }
            return false
        }

        fun removeValue(key:String) : Boolean {
            openPreferences(false)?.let {
                it.edit().remove(key).apply()
                return true
            }
            return false
        }

        fun readValue(key:String) : String? {
            openPreferences(false)?.let {
                // Returns null both for a missing key and for a store that could not be opened.
                return it.getString(key, null)
            }
            return null
        }

        /**
         * toByteArray encodes as UTF-8, and the request marks the bytes for cloud backup.
         */
        fun storeStringBytes(data: String): Task<Int> {
        // Get client
            val client = Blockstore.getClient(Util.getContext())

        // Build request
            val request = StoreBytesData.Builder()
                .setBytes(data.toByteArray())
                .setShouldBackupToCloud(true)
                .build()

        // Store bytes
            return client.storeBytes(request)
        }

        /**
         * Returns raw bytes, so callers decode them as UTF-8 to get back the string given to
         * storeStringBytes.
         */
        fun retrieveStoredBytes(): Task<ByteArray>  {
        // Get client
            val client = Blockstore.getClient(Util.getContext())

        // Retrieve stored bytes
            return client.retrieveBytes()
        }




    }
}
