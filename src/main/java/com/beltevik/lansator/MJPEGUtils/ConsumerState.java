package com.beltevik.lansator.MJPEGUtils;

/**
 * This is the enum class which stores the state of every thread
 * It includes ready, compression_finished, compression_in_progress
 * write_finished, and finally terminating
 */

enum ConsumerState{
    /**
     * run() sets READY, then IN_PROGRESS and FINISHED per frame, then TERMINATING.
     */
    THREAD_READY,
    COMPRESSION_FINISHED,
    COMPRESSION_IN_PROGRESS,
    WRITE_FINISHED,
    THREAD_TERMINATING
}
