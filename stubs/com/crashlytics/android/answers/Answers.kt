// Stand-in for the Answers analytics kit (com.crashlytics.android.answers): it sends nothing.
package com.crashlytics.android.answers

import io.fabric.sdk.android.Kit

class Answers : Kit
