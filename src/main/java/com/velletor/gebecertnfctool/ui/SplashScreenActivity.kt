/*
 * Fades the title and subtitle in, then moves on to the sign-in screen. A ValueAnimator runs from
 * 0 to 1 over 3000 ms after a 1000 ms delay, and each frame writes its value into the alpha of
 * both views. When it ends, it starts SignInActivity and finishes this activity so that Back does
 * not lead back here.
 */
package com.velletor.gebecertnfctool.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.velletor.gebecertnfctool.R

class SplashScreenActivity : AppCompatActivity() {
    private var mTitle: View? = null
    private var mSubTitle: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        actionBar?.hide()

        setContentView(R.layout.activity_splashscreen)
        mTitle = findViewById(R.id.mTitle)
        mSubTitle = findViewById(R.id.mSubTitle)

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener {
            // animatedValue is typed Any, so it is cast to Float, which matches ofFloat.
            mTitle?.alpha = it.animatedValue as Float
            mSubTitle?.alpha = it.animatedValue as Float
        }

        animator.duration = 3000

        animator.addListener(object : Animator.AnimatorListener{
            // Runs about 4000 ms after start(), that is 1000 ms of delay plus 3000 ms of duration.
            override fun onAnimationEnd(animation: Animator) {
                startActivity(Intent(this@SplashScreenActivity, SignInActivity::class.java))
                finish()
            }

            // The interface requires these callbacks; they are left empty.
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        animator.startDelay = 1000
        animator.start()
    }
}
