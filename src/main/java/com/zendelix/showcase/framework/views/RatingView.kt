/*
 * Small read-only rating bar of five stars in half steps; setRating takes a Double and reuses its
 * text as the content description.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

/** Read-only star rating (0 to 5, half stars). */
class RatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RatingBar(context, attrs, android.R.attr.ratingBarStyleSmall) {
    init {
        numStars = 5
        stepSize = 0.5f
        setIsIndicator(true)
    }

    fun setRating(rating: Double) {
        this.rating = rating.toFloat()
        // For 3.5 the description reads "3.5".
        contentDescription = rating.toString()
    }
}
