/*
 * Creates the object graph from AppModule in onCreate and returns it from getObjectGraph, which
 * throws if called before onCreate.
 */
package com.tordevio.app

import com.tordevio.sdk.util.inject.InjectingApplication
import dagger.ObjectGraph

class Application : android.app.Application(), InjectingApplication {
    private lateinit var graph: ObjectGraph

    override fun onCreate() {
        super.onCreate()
        graph = ObjectGraph.create(AppModule(this))
    }

    override fun getObjectGraph(): ObjectGraph = graph
}
