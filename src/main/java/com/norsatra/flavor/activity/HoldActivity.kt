/*
 * Extends the shared hold screen with two extra labels that mirror the custom start and end
 * temperature texts whenever the base class applies its default temperatures, and wires the common
 * top bar after the base onCreate.
 */
package com.norsatra.flavor.activity

import android.os.Bundle
import android.widget.TextView
import tw.rendalia.orbis.R

class HoldActivity : com.norsatra.frontier.activity.HoldActivity() {
    private lateinit var defaultStartTempCustomTextView: TextView
    private lateinit var defaultEndTempCustomTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBar(this)
    }

    /**
     * The two lateinit labels are bound here, so setDefaultTemp must not run before findViewsById.
     */
    override fun findViewsById() {
        super.findViewsById()
        defaultStartTempCustomTextView = findViewById(R.id.default_start_temperature_text_view)
        defaultEndTempCustomTextView = findViewById(R.id.default_end_temperature_text_view)
    }


    /**
     * super runs first so the base class has already filled the custom temperature views before
     * their text is copied.
     */
    override fun setDefaultTemp() {
        super.setDefaultTemp()
        defaultStartTempCustomTextView.text = startTempCustomTextView.text
        defaultEndTempCustomTextView.text = endTempCustomTextView.text
    }
}
