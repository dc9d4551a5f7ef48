/*
 * Declares an empty class with no members, state or behavior.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

class EmptyHolder
