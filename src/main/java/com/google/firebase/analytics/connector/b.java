package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.ac;
import com.google.android.gms.measurement.AppMeasurement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a_2 {
    private static volatile a_2 b_3;
    private final AppMeasurement a;
    private final Map<String, Object> c;
    

    /**
     * Lazy singleton with double-checked locking on a_2.class. b_3 is volatile, so a thread that
     * reads it as non-null sees a fully built instance. Only the first call's context is used;
     * later calls return the same object.
     */
    public static a_2 a(Context context)
    {
        ac.a(context);
        ac.a(context.getApplicationContext());
        if (b_3 == null)
        {
            synchronized (a_2.class) {
                if (b_3 == null) {
                    b_3 = new b(AppMeasurement.getInstance(context));
                }
            }
            return b_3;
        }
        return b_3;
    }
    
    private b(AppMeasurement measurement){
        ac.a(measurement);
        this.a = measurement;
        this.c = new ConcurrentHashMap<>();
    }

    @Override
    public void a(String origin, String name, Bundle bundle){
        if (bundle == null){
            bundle = new Bundle();
        }
        if (com.google.firebase.analytics.connector.internal.b.a(origin) == false){
            return;
        }
        if (com.google.firebase.analytics.connector.internal.b.a(name, bundle) == false){
            return;
        }
        if (com.google.firebase.analytics.connector.internal.b.a(origin, name, bundle) == false){
            return;
        }
        a.logEventInternal(origin, name, bundle);
    }


    @Override
    public void a(String origin, String name, Object obj){
        if (com.google.firebase.analytics.connector.internal.b.a(origin) == false){
            return;
        }
        if (com.google.firebase.analytics.connector.internal.b.b(name) == false){
            return;
        }
        String cf1 = "_ce1";
        String cf2 = "_ce2";
        String cm = "fcm";
        String cpm = "frc";
        // "_ce1" / "_ce2" may only be set from "fcm" or "frc"
        if (name.equals(cf1) == true || name.equals(cf2) == true){
            if (origin.equals(cm) == false){
                if (origin.equals(cpm) == false){
                    return;
                }
            }
        }
        // Reached only when the origin and name checks pass and the "_ce1"/"_ce2" origin rule
        // holds.
        a.setUserPropertyInternal(origin, name, obj);
    }
}
