/*
 * Creates a native engine factory from a license string and hands its handle to AREngineFactory;
 * the first constructor argument is ignored.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class ARCarEngineFactory extends AREngineFactory
	{
	public static native long createNative(String wildLicenses);

	public ARCarEngineFactory(Object unused, String wildLicenses)
		{
		super(createNative(wildLicenses));
		}
	}
