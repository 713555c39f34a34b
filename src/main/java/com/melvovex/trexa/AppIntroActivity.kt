/*
 * Runs a four-page intro pager whose background blends between each slide's color as the user
 * swipes. It also rebuilds a row of dot indicators for the current page. Slides are added to items
 * before the pager gets the lazily built adapter. The page-change listener then drives the
 * background, the dot colors, the button tints and which buttons are visible. Skip and Done both
 * set the tutorial-shown flag, open LoginActivity and finish this screen.
 */
package com.melvovex.trexa

import android.animation.ArgbEvaluator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvovex.trexa.adapter.IntroSlidePageAdapter
import com.melvovex.trexa.fragments.IntroSlide
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.MyButton
import java.util.ArrayList

class AppIntroActivity : BaseActivity() {

    /**
     * Each entry pairs a slide layout with its background color resource; both the adapter and the
     * color blending index into this list.
     */
    val items = ArrayList<IntroSlide.IntroSlideItem>()

    val adapter: IntroSlidePageAdapter by lazy {
        IntroSlidePageAdapter(supportFragmentManager, items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_intro)

        // Phones are locked to portrait; tablets keep free rotation.
        if(!Utils.isTablet(this)){
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        items.add(IntroSlide.IntroSlideItem(R.layout.frag_intro_slide_1, R.color.slide_1_color))
        items.add(IntroSlide.IntroSlideItem(R.layout.frag_intro_slide_2, R.color.slide_2_color))
        items.add(IntroSlide.IntroSlideItem(R.layout.frag_intro_slide_3, R.color.slide_3_color))
        items.add(IntroSlide.IntroSlideItem(R.layout.frag_intro_slide_4, R.color.slide_4_color))

        findViewById<MyButton>(R.id.skip_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goToLogin()
            }
        })

        findViewById<MyButton>(R.id.done_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goToLogin()
            }
        })

        // Page 0 gets its dots and tints here because the listener below is not called for the
        // page shown first.
        setPage1Color()
        findViewById<ViewPager>(R.id.view_pager).adapter = adapter

        val evaluator = ArgbEvaluator()

        // Advances one page with animation; the button is hidden on the last page, so it isn't
        // tapped from there.
        findViewById<ImageButton>(R.id.next_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(findViewById<ViewPager>(R.id.view_pager).currentItem + 1, true)
            }
        })

        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The next slide exists only before the last index. Both bounds are checked so
                // that items[position + 1] stays in range.
                if (position < adapter.count - 1 && position < items.size - 1) {

                    // Blends linearly by swipe progress. For example, at position 1 with offset
                    // 0.5, the background is halfway between slide 2's and slide 3's colors.
                    val colorUpdate = evaluator.evaluate(positionOffset,
                            ContextCompat.getColor(this@AppIntroActivity, items[position].color),
                            ContextCompat.getColor(this@AppIntroActivity, items[position + 1].color)) as Int

                    findViewById<ViewPager>(R.id.view_pager).setBackgroundColor(colorUpdate)
                } else {
                    // On the last page there is nothing to blend toward, so the last slide's color
                    // is used as is.
                    val colorUpdate = ContextCompat.getColor(this@AppIntroActivity, items[items.size - 1].color)
                            findViewById<ViewPager>(R.id.view_pager).setBackgroundColor(colorUpdate)
                }
            }

            // Sets white tints first, then re-applies the first page's own colors when returning
            // to page 0.
            override fun onPageSelected(position: Int) {
                findViewById<MyButton>(R.id.skip_btn).setTextColor(Color.WHITE)
                val drawable = findViewById<ImageButton>(R.id.next_btn).drawable
                DrawableCompat.setTint(drawable, Color.WHITE)

                // Pages 1 to 3 share one dot palette; only the highlighted index differs.
                when(position){
                    0 ->  {
                        setPage1Color()
                    }
                    1 ->  {
                        buildCircles(Color.parseColor("#C8CCCACA"), Color.parseColor("#FFFFFF"), position)
                    }
                    2 ->  {
                        buildCircles(Color.parseColor("#C8CCCACA"), Color.parseColor("#FFFFFF"), position)
                    }
                    3 ->  {
                        buildCircles(Color.parseColor("#C8CCCACA"), Color.parseColor("#FFFFFF"), position)
                    }
                }

                // Index 3 is the last of the four slides. Only Done is shown there; every other
                // page shows Skip and Next instead.
                if(position == 3){
                    findViewById<MyButton>(R.id.skip_btn).visibility = View.GONE
                    findViewById<ImageButton>(R.id.next_btn).visibility = View.GONE
                    findViewById<MyButton>(R.id.done_btn).visibility = View.VISIBLE
                }else{
                    findViewById<MyButton>(R.id.skip_btn).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.next_btn).visibility = View.VISIBLE
                    findViewById<MyButton>(R.id.done_btn).visibility = View.GONE
                }
            }
        })
    }


    private fun setPage1Color() {
        buildCircles(Color.parseColor("#D9D9D9"), Color.parseColor("#666666"), 0)
        findViewById<MyButton>(R.id.skip_btn).setTextColor(Color.parseColor("#666666"))
        val drawable = findViewById<ImageButton>(R.id.next_btn).drawable
        DrawableCompat.setTint(drawable, Color.parseColor("#666666"))
    }

    /**
     * Saves the flag before leaving, and finishes so that Back from login does not return to the
     * intro.
     */
    private fun goToLogin() {
        u.pref.setValue("IS_TUTORIAL_SHOWN", true)
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * The intrinsic size sets the ImageView's content size, and the paint color fills the whole
     * oval.
     */
    fun drawCircle(width: Int, height: Int, color: Int) : ShapeDrawable {
        val d = ShapeDrawable(OvalShape())
        d.intrinsicHeight = height
        d.intrinsicWidth = width
        d.paint.color = color
        d.setPadding(10, 10, 10, 10)
        return d
    }

    /**
     * Draws one 10dp dot per slide with 3dp side margins. Only selectedPosition uses the select
     * color.
     */
    private fun buildCircles(normal: Int, select: Int, selectedPosition: Int) {
        // Clears the old dots so repeated page changes don't stack new dots onto the previous row.
        findViewById<LinearLayout>(R.id.circle_container).removeAllViews()
        val dProp = Utils.convertDpToPixel(10f, this)
        val dMargin = Utils.convertDpToPixel(3f, this)

        for (i in 0 until items.size) {
            val d = ImageView(this)
            val vlp = LinearLayout.LayoutParams(dProp.toInt(), dProp.toInt())
            vlp.gravity = Gravity.CENTER
            vlp.setMargins(dMargin.toInt(), 0, dMargin.toInt(), 0)

            if (i == selectedPosition) {
                d.setImageDrawable(drawCircle(dProp.toInt(), dProp.toInt(), select))
            } else {
                d.setImageDrawable(drawCircle(dProp.toInt(), dProp.toInt(), normal))
            }

            findViewById<LinearLayout>(R.id.circle_container).addView(d, vlp)
        }
    }
}
