/*
 * Exposes a native rolling-shutter compensation. Every method that does work is native. The Java
 * side only holds ptr, which the constructor sets to 0 and which no Java code here changes again.
 */
package beltevik.vislib;

import java.nio.FloatBuffer;

import proguard.KeepNative;

@KeepNative
public class RollingShutterCompensation
{
	public long ptr;
	public native boolean initialize(int width, int height, double focalLength, double sensorPixelHeight);
	public native boolean initializeOffline(int width, int height, double focalLength, double sensorPixelHeight, long cptr);
	public native void deinitialize();
	public native boolean isInitialized();
	public native boolean modelViewProjectionMatrix(FloatBuffer matrix);
	public native boolean gridVertices(FloatBuffer positionTexture, double additionalSmoothingRadius, double[] times, double[] state);
	public native boolean gridVerticesOffline(FloatBuffer stateBuffer, double smoothingRadius, boolean bIncludeTranslation);
	public native int numberOfGridVertices();
	
	public RollingShutterCompensation()
	{
		ptr = 0;
	}
}
