/*
 * Provides log objects tagged "SHARESDK". b always builds a new instance through the private
 * constructor, which registers the tag with an anonymous helper. c passes the same tag and true to
 * the inherited static a.
 */
package cn.sharesdk.framework.log;

import com.mob.tools.log.d;

public class a extends d {
    private a() {
        a("SHARESDK", new com.mob.a.e.a() {
            @Override
            protected int a() {
                return 60074;
            }

            @Override
            protected String b() {
                return "SHARESDK";
            }
        });
    }

    @Override
    protected String a() {
        return "SHARESDK";
    }

    public static d b() {
        return new a();
    }

    public static d c() {
        return a("SHARESDK", true);
    }
}
