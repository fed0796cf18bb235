/*
 * Declares a class with no members or behavior.
 */
package com.fyber.fairbid.common.lifecycle

class OnScreenAdTracker
