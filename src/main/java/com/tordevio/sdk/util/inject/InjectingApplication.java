/*
 * Lets code reach the Dagger object graph through the app's Application.
 */
package com.tordevio.sdk.util.inject;

import dagger.ObjectGraph;

public interface InjectingApplication {
    ObjectGraph getObjectGraph();
}
