/*
 * Wraps one untyped object and returns it from a(). The static block picks an implementation by
 * SDK level, b_2 at 16 or later and c_2 otherwise, and both have empty bodies.
 */
package android.support.v4.view.a;

import android.os.Build;

public class e {
    private static final a_2 a;
    private final Object b;

    interface a_2 {
    }

    static class b_2 extends c_2 {
    }

    static class c_2 implements a_2 {
    }

    static {
        if (Build.VERSION.SDK_INT >= 16) {
            a = new b_2();
        } else {
            a = new c_2();
        }
    }

    public e(Object info) {
        this.b = info;
    }

    public Object a() {
        return this.b;
    }
}
