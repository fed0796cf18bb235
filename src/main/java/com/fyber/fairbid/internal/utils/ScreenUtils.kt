/*
 * Declares a class that has no members.
 */
package com.fyber.fairbid.internal.utils

class ScreenUtils
