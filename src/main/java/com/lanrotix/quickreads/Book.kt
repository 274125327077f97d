package com.lanrotix.quickreads

/** One child of "Books"; its properties are named after the child's keys. */
class Book {
    /**
     * Defaults let the database build it without arguments; absent keys stay null.
     */
    var cover: String? = null
    var bookTitle: String? = null
    var author: String? = null
    var genreIcon: String? = null
    var genre: String? = null
    var releaseYear: String? = null
    var releaseDate: String? = null
    var intro: String? = null
    var description: String? = null
    var buyLink: String? = null
}
