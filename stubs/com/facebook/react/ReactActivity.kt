// Stand-in for React Native's ReactActivity: a plain Activity, with no React view in it.
package com.facebook.react

import android.app.Activity

open class ReactActivity : Activity()
