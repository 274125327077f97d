// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.ktx

/** Entry point for the Kotlin extensions, e.g. Firebase.database. */
object Firebase
