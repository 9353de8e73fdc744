package com.zenmevio.adblocker.pattern.model

/** A URL pattern a tab can carry (TabView.getPattern/setPattern); nothing reads more of it yet. */
class UrlPattern
