/*
 * Builds the app's singletons for Dagger's object graph and lets the graph hand out
 * WorkflowManager, which the injects list names. LoadManager and ConversationManager share one
 * Volley RequestQueue and one IConfig, so all their requests go through the same queue and base
 * address.
 */
package com.tordevio.app;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tordevio.app.loads.workflow.WorkflowManager;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.IConfig;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module(injects = WorkflowManager.class)
public class AppModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Provides @Singleton IConfig provideConfig() {
        // Reads the address setting on each call rather than once, so a base URL stored after the
        // graph is built, as the tests do, still takes effect.
        return () -> Prefs.getBaseUrl(application);
    }

    @Provides @Singleton RequestQueue provideRequestQueue() {
        return Volley.newRequestQueue(application);
    }

    @Provides @Singleton LoadManager provideLoadManager(RequestQueue requestQueue, IConfig config) {
        return new LoadManager(requestQueue, config);
    }

    @Provides @Singleton ConversationManager provideConversationManager(RequestQueue requestQueue, IConfig config) {
        return new ConversationManager(requestQueue, config);
    }

    @Provides @Singleton SessionManager provideSessionManager() {
        return new SessionManager();
    }

    @Provides @Singleton WorkflowManager provideWorkflowManager() {
        return new WorkflowManager(application);
    }
}
