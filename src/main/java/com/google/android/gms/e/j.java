/*
 * Holds the outcome of one task, either a result d or an exception e, guarded by lock a, with c
 * marking completion. Each completion method sets c and the value under the lock, then calls
 * b.a(this) after releasing it. Each of the two a(Executor, ...) overloads wraps its listener in
 * f_2 or g_2, passes it to b, and then calls f(), which calls b.a(this) again if the task is
 * already complete. b() runs the d() check on c before reading, and a() counts only completion
 * without an exception.
 */
package com.google.android.gms.e;

import java.util.concurrent.Executor;

final class j<TResult>
        extends d_2<TResult>
{
    private boolean c;
    private final i<TResult> b;
    private Exception e;
    private final Object a;
    private TResult d;

    j()
    {
        this.a = new Object();
        this.b = new i();
    }

    private void d()
    {
        com.google.android.gms.common.internal.c_2.a(this.c, "Task is not yet complete");
    }

    private void e()
    {
        com.google.android.gms.common.internal.c_2.a(this.c ^ true, "Task is already complete");
    }

    /**
     * Reads c under the lock but calls b.a(this) outside it, in the same way as the completion
     * methods.
     */
    private void f()
    {
        synchronized (this.a)
        {
            if (this.c == false) {
                return;
            }
        }
        this.b.a(this);
    }

    @Override
    public d_2<TResult> a(Executor paramExecutor, a_2 paramOnFailureListener)
    {
        this.b.a(new f_2(paramExecutor, paramOnFailureListener));
        f();
        return this;
    }

    @Override
    public d_2<TResult> a(Executor paramExecutor, b_2<? super TResult> paramOnSuccessListener)
    {
        this.b.a(new g_2(paramExecutor, paramOnSuccessListener));
        f();
        return this;
    }

    /**
     * Completes with an exception through e()'s check. b(Exception), by contrast, returns false
     * when the task is already complete.
     */
    public void a(Exception paramException)
    {
        com.google.android.gms.common.internal.c_2.a(paramException, "Exception must not be null");
        synchronized (this.a)
        {
            e();
            this.c = true;
            this.e = paramException;
        }
        this.b.a(this);
    }

    public void a(TResult paramTResult)
    {
        synchronized (this.a)
        {
            e();
            this.c = true;
            this.d = paramTResult;
        }
        this.b.a(this);
    }

    @Override
    public boolean a()
    {
        synchronized (this.a)
        {
            // Only e is tested, so completing with a null result through a(TResult) still counts
            // as success.
            return this.c && this.e == null;
        }
    }

    @Override
    public TResult b()
    {
         synchronized (this.a)
        {
            d();
            if (this.e != null) {
                throw new c_2(this.e);
            }
             return (TResult)this.d;
        }
    }

    /**
     * If the task is already complete, returns false and changes nothing. Otherwise it stores the
     * exception, calls b.a(this) and returns true.
     */
    public boolean b(Exception paramException)
    {
        com.google.android.gms.common.internal.c_2.a(paramException, "Exception must not be null");
        synchronized (this.a)
        {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = paramException;
        }
        this.b.a(this);
        return true;
    }

    @Override
    public Exception c() {
        synchronized (this.a)
        {
            return this.e;
        }
    }

}
