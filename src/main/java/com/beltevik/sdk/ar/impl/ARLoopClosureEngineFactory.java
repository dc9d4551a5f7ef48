/*
 * Builds an engine factory from a parameterless native creator; the constructor argument is
 * ignored.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class ARLoopClosureEngineFactory extends AREngineFactory
	{
	public static native long createNative();

	public ARLoopClosureEngineFactory(Object unused)
		{
		super(createNative());
		}
	}
