// Stand-in for MobTools' SDK logger: one per SDK tag, registered with its SDK's collector.
package com.mob.tools.log;

import java.util.HashMap;
import java.util.Map;

public abstract class d {
    private static final Map<String, d> loggers = new HashMap<String, d>();

    protected abstract String a();

    protected void a(String tag, com.mob.a.e.a collector) {
        synchronized (loggers) {
            loggers.put(tag, this);
        }
    }

    public static d a(final String tag, boolean create) {
        synchronized (loggers) {
            d logger = loggers.get(tag);
            if (logger == null && create) {
                logger = new d() {
                    @Override
                    protected String a() {
                        return tag;
                    }
                };
                loggers.put(tag, logger);
            }
            return logger;
        }
    }
}
