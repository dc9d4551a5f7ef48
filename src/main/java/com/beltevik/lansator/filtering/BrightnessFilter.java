/*
 * Adds one brightness offset to the red, green and blue channels of each fragment and leaves alpha
 * unchanged, keeping the value in Java and sending it to the shader's uniform.
 */
package com.beltevik.lansator.filtering;

import android.opengl.GLES20;

import com.beltevik.lansator.ErrorHandler;

/**
 * Implements brightness filter.
 */
public class BrightnessFilter extends PerPixelFilter
{
  private float brightness_ = 0;
  private int brightness_uniform_ = -1;

  public float getBrightness ()
  {
    return brightness_;
  }

  @Override
  public String getFragmentFilterFunctionBody()
  {
    // With brightness 0.2, an input red of 0.5 becomes 0.7.
    return "return vec4 ((input_color.rgb + vec3 (brightness)), input_color.a);";
  }

  @Override
  public String getFragmentVariableDeclarations()
  {
    return "uniform highp float brightness;";
  }

  @Override
  public void getUniformLocations (int program)
  {
    brightness_uniform_ = GLES20.glGetUniformLocation (program, "brightness");
  }

  public void setBrightness (float brightness)
  {
    ErrorHandler.expectGreaterEqual (brightness, -1.0f);
    ErrorHandler.expectLessEqual (brightness, 1.0f);
    brightness_ = brightness;
  }

  @Override
  public void setupUniforms ()
  {
    // Until getUniformLocations runs the location is -1, which OpenGL ignores.
    GLES20.glUniform1f (brightness_uniform_, brightness_);
  }
}
