package com.norsatra.frontier.activity.portrait

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.View

class MyDragShadowBuilder(view: View) : View.DragShadowBuilder(view) {
    // The drag shadow image, defined as a drawable object.
    private var shadow: ColorDrawable = ColorDrawable(Color.LTGRAY)
    /**
     * This same factor sizes the shadow and scales the canvas. If the two uses differ, the drawn
     * view no longer fits the shadow bounds.
     */
    private val SCALE_FACTOR = 0.8f

    // Defines a callback that sends the drag shadow dimensions and touch point back to the
    // system.
    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        // The defaults from super are overwritten below. For example, a 200×100 view gives a
        // 160×80 shadow touched at (80, 40).
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)

        // Scaled height of the original View
        val scaledHeight: Int = (view.height * SCALE_FACTOR).toInt()

        // Scaled width of the original View
        val scaledWidth: Int = (view.width * SCALE_FACTOR).toInt()

        // Sizes the ColorDrawable to the scaled dimensions.
        shadow.setBounds(0, 0, scaledWidth, scaledHeight)

        // Sets the size parameter's width and height values. These get back to the system
        // through the size parameter.
        outShadowSize.set(scaledWidth, scaledHeight)

        // Sets the touch point's position to be in the middle of the drag shadow
        outShadowTouchPoint.set(scaledWidth / 2, scaledHeight / 2)

    }

    // Defines a callback that draws the drag shadow in a Canvas that the system constructs
    // from the dimensions passed in onProvideShadowMetrics().
    override fun onDrawShadow(canvas: Canvas) {
        // Scales the canvas by SCALE_FACTOR
        canvas.scale(SCALE_FACTOR, SCALE_FACTOR)

        // Draws the original View into the scaled Canvas.
        view.draw(canvas);
    }
}
