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
        public void a(Object info, int level) {
        }

        @Override
        public void a(Object info, boolean flag) {
        }

        @Override
        public void b(Object info, int index) {
        }

        @Override
        public void c(Object info, int mask) {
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
        public void a(Object info, int level) {
            g.b(info, level);
        }

        @Override
        public void a(Object info, boolean flag) {
            g.a(info, flag);
        }

        @Override
        public void b(Object info, int index) {
            g.c(info, index);
        }

        @Override
        public void c(Object info, int mask) {
            g.a(info, mask);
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

    public void a(int mask) {
        a.c(this.b, mask);
    }

    public void a(boolean flag) {
        a.a(this.b, flag);
    }

    public void b(int level) {
        a.a(this.b, level);
    }

    public void c(int index) {
        a.b(this.b, index);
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
        if (f.class != cls) {
            return false;
        }
        Object info = ((f) o).b;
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
