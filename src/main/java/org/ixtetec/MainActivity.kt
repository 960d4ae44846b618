package org.ixtetec

import com.facebook.react.ReactActivity

/** The app's activity, which hosts React Native and which the bell notification opens. */
class MainActivity : ReactActivity()
