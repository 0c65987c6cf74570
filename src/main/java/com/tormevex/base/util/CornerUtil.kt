/*
 * Rounds view corners in two ways. A single radius clips the whole view to a rounded outline,
 * while per-corner radii wrap the current background in a RoundedRectLayerDrawable. Dp values are
 * converted to pixels with the system display metrics.
 */
package com.tormevex.base.util

import android.content.res.Resources
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider

private fun dpToPx(dp: Int) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,dp.toFloat(),Resources.getSystem().displayMetrics)

private fun dpToPx(dp: Double) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,dp.toFloat(),Resources.getSystem().displayMetrics)

private fun dpToPx(dp: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,dp,Resources.getSystem().displayMetrics)

fun View.setRectCornerDp(radiusDp:Int){
    setRectCornerPx(dpToPx(radiusDp))
}

fun View.setRectCornerDp(
    topLeftDp:Int=0, topRightDp:Int=0, bottomRightDp:Int=0, bottomLeftDp:Int=0){

    setRectCornerPx(dpToPx(topLeftDp), dpToPx(topRightDp), dpToPx(bottomRightDp),dpToPx(bottomLeftDp))
}

fun View.setRectCornerPx(radiusPx:Float){
    // Clipping to the outline rounds the view's drawn content as well as its background. The
    // outline takes the view's size at the moment it is requested.
    clipToOutline = true
    outlineProvider = object :ViewOutlineProvider(){
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0,0,view.width,view.height,radiusPx)
        }
    }
}

fun View.setRectCornerPx(topLeft:Float=0f, topRight:Float=0f, bottomRight:Float=0f, bottomLeft:Float=0f){
    // A view without a background is left unchanged.
    background?.let {background->
        val radii = FloatArray(8)
        radii[0]=topLeft; radii[1]=topLeft
        radii[2]=topRight; radii[3]=topRight
        radii[4]=bottomRight; radii[5]=bottomRight
        radii[6]=bottomLeft; radii[7]=bottomLeft
        this.background = RoundedRectLayerDrawable(radii, arrayOf<Drawable>(background))
    }
}
