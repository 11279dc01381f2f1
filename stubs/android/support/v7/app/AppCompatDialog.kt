// Stand-in for the old support library's AppCompatDialog, which ratingdialog 1.0.8 extends: it
// hands on to androidx's.
package android.support.v7.app

import android.content.Context

open class AppCompatDialog(context: Context) : androidx.appcompat.app.AppCompatDialog(context)
