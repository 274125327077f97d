/*
 * Caches one list row's cover image, author text, genre icon and genre text views, found once at
 * construction so recycled rows can be rebound without repeated lookups.
 */
package com.lanrotix.quickreads.business;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BookHolder extends RecyclerView.ViewHolder {

    ImageView imgCover;
    TextView txtAuthor;
    ImageView imgGenreIcon;
    TextView txtGenre;

    public BookHolder(View itemView) {
        super(itemView);

        // Each lookup returns null if the row layout lacks that id, leaving the field null.
        imgCover = itemView.findViewById(R.id.ivCover);
        txtAuthor = itemView.findViewById(R.id.tvAuthor);
        imgGenreIcon = itemView.findViewById(R.id.ivGenre);
        txtGenre = itemView.findViewById(R.id.tvGenre);

    }
}
