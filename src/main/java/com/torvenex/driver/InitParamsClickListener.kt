/*
 * Click listener singleton whose handler ignores every click.
 */
package com.torvenex.driver

import android.view.View

internal object InitParamsClickListener : View.OnClickListener {

    override fun onClick(view: View) {}
}
