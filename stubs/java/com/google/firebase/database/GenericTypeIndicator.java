// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database;

/** Subclass anonymously, e.g. new GenericTypeIndicator<String>() {}, to name T at run time. */
public abstract class GenericTypeIndicator<T> {
}
