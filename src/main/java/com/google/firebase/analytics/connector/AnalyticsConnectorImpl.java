/*
 * Passes analytics events and user properties from named origins to one AppMeasurement, held by a
 * singleton for the whole process. Each public method runs its arguments through the b checks and
 * returns silently at the first false result, so a rejected call leaves no trace; only calls that
 * pass every check reach logEventInternal or setUserPropertyInternal.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    private static volatile AnalyticsConnector instance;
    private final AppMeasurement appMeasurement;
    private final Map<String, Object> c;
    

    /**
     * Lazy singleton with double-checked locking on AnalyticsConnector.class. instance is
     * volatile, so a thread that reads it as non-null sees a fully built instance. Only the first
     * call's context is used; later calls return the same object.
     */
    public static AnalyticsConnector getInstance(Context context)
    {
        // Both checks run on every call, even once the instance exists, so a null context, or one
        // with no application context, throws here each time.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null)
        {
            synchronized (AnalyticsConnector.class) {
                if (instance == null) {
                    instance = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context));
                }
            }
            return instance;
        }
        return instance;
    }
    
    private AnalyticsConnectorImpl(AppMeasurement measurement){
        // The check comes before the assignment, so a null from AppMeasurement.getInstance throws
        // in the constructor and instance stays null.
        Preconditions.checkNotNull(measurement);
        this.appMeasurement = measurement;
        this.c = new ConcurrentHashMap<>();
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle){
        // The bundle is replaced before the checks, so the checks and logEventInternal never
        // receive a null bundle.
        if (bundle == null){
            bundle = new Bundle();
        }
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)){
            return;
        }
        if (!com.google.firebase.analytics.connector.internal.b.a(name, bundle)){
            return;
        }
        if (!com.google.firebase.analytics.connector.internal.b.a(origin, name, bundle)){
            return;
        }
        appMeasurement.logEventInternal(origin, name, bundle);
    }


    @Override
    public void setUserProperty(String origin, String name, Object obj){
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)){
            return;
        }
        if (!com.google.firebase.analytics.connector.internal.b.b(name)){
            return;
        }
        // "_ce1" / "_ce2" may only be set from "fcm" or "frc"
        if (name.equals("_ce1") || name.equals("_ce2")){
            // Example: "_ce1" from "fcm" or "frc" reaches setUserPropertyInternal; from any other
            // origin the call returns here, even though b.a accepted that origin.
            if (!origin.equals("fcm")){
                if (!origin.equals("frc")){
                    return;
                }
            }
        }
        appMeasurement.setUserPropertyInternal(origin, name, obj);
    }
}
