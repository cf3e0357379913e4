// Stand-in for MobTools' SDK logger: keeps no loggers.
package com.mob.tools.log;

public abstract class d {

    protected abstract String a();

    protected void a(String tag, com.mob.a.e.a collector) {
    }

    public static d a(String tag, boolean create) {
        return null;
    }
}
