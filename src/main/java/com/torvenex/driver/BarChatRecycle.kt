/*
 * Activity that only sets the test3 layout as its content when created.
 */
package com.torvenex.driver

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class BarChatRecycle : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test3)


    }
}
