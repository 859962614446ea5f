/*
 * Shows one image zoomed in: on creation the poster view starts a zoom-in animation while Picasso
 * loads the "Url" extra into it.
 */
package com.torvenex.driver.carinfo

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import com.torvenex.driver.R
import com.squareup.picasso.Picasso

class FullImageActivity : Activity(), Animation.AnimationListener {
    internal lateinit var imgPoster: ImageView
    internal var animZoomIn: Animation? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoom_in)
        imgPoster = findViewById<View>(R.id.img_poster) as ImageView
        animZoomIn = AnimationUtils.loadAnimation(applicationContext, R.anim.zoom_in)
        // This activity is the listener, but its three callbacks below are empty, so the animation
        // only plays.
        animZoomIn!!.setAnimationListener(this)
        imgPoster.startAnimation(animZoomIn)
        // With no "Url" extra, the view still zooms but shows only what the layout sets.
        if (intent.getStringExtra("Url") != null) {
            Picasso.get().load(intent.getStringExtra("Url")).into(imgPoster);
        }
    }

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
