/*
 * Builds a flat circle outline as a triangle fan of 20 points around a center, passes the
 * coordinates to the inherited init, and rebuilds them through setCoords when the center moves.
 */
package com.beltevik.lansator;

import android.opengl.GLES20;

public class GLCircle extends GLShape {
	private static final double RADIANS_TO_DEGREES = Math.PI / 180.0;
	private final static int drawType = GLES20.GL_TRIANGLE_FAN;
	private final static float STEP_BY = 18.0f;
	private final static int FIXED_NO_OF_VERTICES = 20;
	
	private float x = 0.0f;
    private float y = 0.0f;
    private float radius = 0.01f;

    private float vertices[] = new float[3 * FIXED_NO_OF_VERTICES];
	
    public GLCircle() {
        super();
        initCircle();
    }

    public GLCircle(float x, float y) {
        super();
        this.x = x;
        this.y = y;
        initCircle();
    }

    public GLCircle(float x, float y, float r) {
        super();
        this.x = x;
        this.y = y;
        this.radius = r;
        initCircle();
    }

    private void calculateVertices(float x, float y) {
    	
    	for (int index = 0; index < FIXED_NO_OF_VERTICES; index++) {
            // Each point sits at index * 18 degrees, converted to radians by the π/180 factor;
            // index 5 gives 90 degrees, so its point is (x, y + radius), and the last point, index
            // 19, is at 342 degrees.
            vertices[index * 3 + 0] = (float) (radius * Math.cos(index * RADIANS_TO_DEGREES * STEP_BY) + x);
            vertices[index * 3 + 1] = (float) (radius * Math.sin(index * RADIANS_TO_DEGREES * STEP_BY) + y);
            vertices[index * 3 + 2] = 0.0f;
        }
		
	}
    
    private void initCircle() {
        calculateVertices(x ,y);
        init(drawType, vertices);
    }

    public void setCenter(float x, float y){
        calculateVertices(x ,y);
        vertexBuffer.put(vertices);
        // Rewinds the buffer after put so drawing reads the new vertices from the start.
        vertexBuffer.position(0);
        setCoords(vertices);
    }
}
