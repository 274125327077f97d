// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database.ktx

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()

/** Reads the snapshot as T; the anonymous indicator carries T's reified type. */
inline fun <reified T> DataSnapshot.getValue(): T? = getValue(object : GenericTypeIndicator<T>() {})
