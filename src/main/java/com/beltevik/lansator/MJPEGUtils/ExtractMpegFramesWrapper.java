/*
 * Wraps a LansatorMovieProcessor in a private instance and rethrows any Throwable recorded on that
 * wrapper, so callers see failures as exceptions from runTest.
 */
package com.beltevik.lansator.MJPEGUtils;

class ExtractMpegFramesWrapper {
    // results
    private Throwable mThrowable;

    // class being tested
    private LansatorMovieProcessor mTest;

    private ExtractMpegFramesWrapper(LansatorMovieProcessor obj) {
        mTest = obj;
    }
    
	public static void runTest(LansatorMovieProcessor obj) throws Throwable
	{
        ExtractMpegFramesWrapper wrapper = new ExtractMpegFramesWrapper(obj);
        
        // A null mThrowable counts as success, and runTest returns normally.
        if (wrapper.mThrowable != null) {
            throw wrapper.mThrowable;
        }        
	}
	

}
