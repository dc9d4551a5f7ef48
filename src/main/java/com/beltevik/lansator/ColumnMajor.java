package com.beltevik.lansator;

/**
 * Contains methods used to perform matrix operations on column major square matrices.
 * The dimensions of the matrices are hard coded. So its only suited for the purpose at hand.
 */
class ColumnMajor {

    /**
     * Inverts a 3x3 matrix in column major format.
     * @param m_out receives the inverse of the matrix.
     * @param m_in is an array that consists a 3x3 matrix in column major format.
     */
    static void invertMatrix3f(float m_out[], final float m_in[]) {
        ErrorHandler.expectEqual(m_out.length, 9);
        ErrorHandler.expectEqual(m_in.length, 9);

        // In column-major order, row r and column c sit at index c*3+r, so m_in[3] is row 1,
        // column 2 (a12).
        float a11 = m_in[0], a12 = m_in[3], a13 = m_in[6];
        float a21 = m_in[1], a22 = m_in[4], a23 = m_in[7];
        float a31 = m_in[2], a32 = m_in[5], a33 = m_in[8];

        // A zero determinant is not checked. 1/0f is infinity, so the output fills with infinities
        // or NaN.
        float invDet = (1.f / determinantMatrix3f(m_in));

        // This is the adjugate (transposed cofactors) scaled by 1/det. Every input is read into
        // locals first, so m_out may be the same array as m_in.
        m_out[0] = (a22 * a33 - a32 * a23) * invDet;
        m_out[3] = -(a12 * a33 - a32 * a13) * invDet;
        m_out[6] = (a12 * a23 - a22 * a13) * invDet;
        m_out[1] = -(a21 * a33 - a31 * a23) * invDet;
        m_out[4] = (a11 * a33 - a31 * a13) * invDet;
        m_out[7] = -(a11 * a23 - a21 * a13) * invDet;
        m_out[2] = (a21 * a32 - a31 * a22) * invDet;
        m_out[5] = -(a11 * a32 - a31 * a12) * invDet;
        m_out[8] = (a11 * a22 - a21 * a12) * invDet;
    }

    /**
     * multiplies two matrices and stores the result in <code>dst</code>.
     *
     * @param dst the destination matrix.
     * @param m1  matrix 1.
     * @param m2  matrix 2.
     */
    static void multiplyMatrix3fMatrix3f(float[] dst, float[] m1, float[] m2) {
        ErrorHandler.expectEqual(dst.length, 9);
        ErrorHandler.expectEqual(m1.length, 9);
        ErrorHandler.expectEqual(m2.length, 9);

        // All inputs are read before any write, so dst may be m1 or m2.
        float a11 = m1[0], a12 = m1[3], a13 = m1[6];
        float a21 = m1[1], a22 = m1[4], a23 = m1[7];
        float a31 = m1[2], a32 = m1[5], a33 = m1[8];
        // These labels are transposed: bXY is row Y, column X. The sums below still produce the
        // standard product m1 × m2.
        float b11 = m2[0], b21 = m2[3], b31 = m2[6];
        float b12 = m2[1], b22 = m2[4], b32 = m2[7];
        float b13 = m2[2], b23 = m2[5], b33 = m2[8];

        dst[0] = a11 * b11 + a12 * b12 + a13 * b13;
        dst[3] = a11 * b21 + a12 * b22 + a13 * b23;
        dst[6] = a11 * b31 + a12 * b32 + a13 * b33;
        dst[1] = a21 * b11 + a22 * b12 + a23 * b13;
        dst[4] = a21 * b21 + a22 * b22 + a23 * b23;
        dst[7] = a21 * b31 + a22 * b32 + a23 * b33;
        dst[2] = a31 * b11 + a32 * b12 + a33 * b13;
        dst[5] = a31 * b21 + a32 * b22 + a33 * b23;
        dst[8] = a31 * b31 + a32 * b32 + a33 * b33;
    }

    /**
     * @param m is an array that consists a 3x3 matrix in column major format.
     * @return the determinant of the matrix.
     */
    static float determinantMatrix3f(float[] m) {
        ErrorHandler.expectEqual(m.length, 9);

        float a11 = m[0], a12 = m[3], a13 = m[6];
        float a21 = m[1], a22 = m[4], a23 = m[7];
        float a31 = m[2], a32 = m[5], a33 = m[8];

        // Rule of Sarrus. For example, the identity gives 1 and any matrix with a zero column
        // gives 0.
        return a11 * a22 * a33 + a12 * a23 * a31 + a13 * a21 * a32
                - a11 * a23 * a32 - a12 * a21 * a33 - a13 * a22 * a31;
    }
}
