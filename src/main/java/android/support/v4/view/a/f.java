/*
 * Wraps an untyped object and forwards scroll-related values to it through an implementation
 * chosen once, at class load, by SDK level. Below SDK 14 the base implementation ignores every
 * call and creates nothing, so a() wraps null; from 14 up the subclasses inherit forwarding to
 * static methods of g. Instance methods do not map to g by name alone: a(int) reaches g.a, b(int)
 * reaches g.b and c(int) reaches g.c, each through a differently named interface method. Equality
 * and hashing depend only on the wrapped object.
 */
package android.support.v4.view.a;

import android.os.Build;

public class f {
    private static final c_2 a;
    private final Object b;

    interface c_2 {
        Object a();

        void a(Object obj, boolean z);

        void b(Object obj, int i);

        void a(Object obj, int i);

        void c(Object obj, int i);
    }

    static class e implements c_2 {
        e() {
        }

        @Override
        public Object a() {
            return null;
        }

        @Override
        public void a(Object info, int itemCount) {
        }

        @Override
        public void a(Object info, boolean scrollable) {
        }

        @Override
        public void b(Object info, int toIndex) {
        }

        @Override
        public void c(Object info, int fromIndex) {
        }
    }

    static class a_2 extends e {
        a_2() {
        }

        @Override
        public Object a() {
            return g.a();
        }

        @Override
        public void a(Object info, int itemCount) {
            g.b(info, itemCount);
        }

        @Override
        public void a(Object info, boolean scrollable) {
            g.a(info, scrollable);
        }

        @Override
        public void b(Object info, int toIndex) {
            g.c(info, toIndex);
        }

        @Override
        public void c(Object info, int fromIndex) {
            g.a(info, fromIndex);
        }
    }

    static class b_2 extends a_2 {
        b_2() {
        }
    }

    static class d extends b_2 {
        d() {
        }
    }

    static {
        // Checks run from the highest level down, so SDK 16 gets d, 15 gets b_2 and 14 gets a_2; d
        // and b_2 add nothing to a_2, so all three forward the same way.
        if (Build.VERSION.SDK_INT >= 16) {
            a = new d();
        } else if (Build.VERSION.SDK_INT >= 15) {
            a = new b_2();
        } else if (Build.VERSION.SDK_INT >= 14) {
            a = new a_2();
        } else {
            a = new e();
        }
    }

    public f(Object info) {
        this.b = info;
    }

    public static f a() {
        return new f(a.a());
    }

    public void a(int fromIndex) {
        a.c(this.b, fromIndex);
    }

    public void a(boolean scrollable) {
        a.a(this.b, scrollable);
    }

    public void b(int itemCount) {
        a.a(this.b, itemCount);
    }

    public void c(int toIndex) {
        a.b(this.b, toIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        Class<? extends Object> cls = o.getClass();
        // Requires the exact class f, so an instance of a subclass never equals an f, even when it
        // wraps the same object.
        if (f.class != cls) {
            return false;
        }
        Object info = ((f) o).b;
        // Two wrappers of null are equal, which matches hashCode returning 0 for null.
        if (this.b == null) {
            if (info != null) {
                return false;
            }
        } else if (!this.b.equals(info)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        if (this.b == null) {
            return 0;
        }
        return this.b.hashCode();
    }
}
