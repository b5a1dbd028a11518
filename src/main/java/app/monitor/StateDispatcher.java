package app.monitor;

import f1.l_2;

/** Function reference that hands each value to its bound receiver. */
public final class StateDispatcher extends g1.g_2 implements l_2 {
    public StateDispatcher(
            int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
    }

    @Override
    public Object i(Object value) {
        ((n0.k_2) this.c).d(value);
        return u0.g_2.a;
    }
}
