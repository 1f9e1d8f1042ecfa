package com.pellato.filmix.Views;

import ru.talrolor.kino.hd.R;

/**
 * The reviews page, listed as CommentsFilmix lists comments; checkCache picks its ad view by this
 * class's name.
 */
public class ReviewsFilmix extends CommentsFilmix {
    public ReviewsFilmix() {
        TITLE = R.string.filmix_reviews_title;
        EMPTY = R.string.filmix_profile_review_empty;
    }
}
