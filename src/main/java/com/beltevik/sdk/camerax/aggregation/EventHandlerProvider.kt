package com.beltevik.sdk.camerax.aggregation

internal class EventHandlerProvider {


    companion object {
        /**
         * This is a lambda, so each call builds a new executor-backed "EventHandler" object.
         */
        val instance = {
            d.a.h2.c.a(FileFilters.createExecutor(FileFilters.executorConfig), "EventHandler")
        }
    }


}
