/*
 * Declares a class with no members or behavior.
 */
package com.fyber.fairbid.sdk.session

class UserSessionTracker
