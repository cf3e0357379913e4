// Stand-in for MobTools' log collector: a() the SDK version code, b() the SDK tag.
package com.mob.a.e;

public abstract class a {
    protected abstract int a();

    protected abstract String b();
}
