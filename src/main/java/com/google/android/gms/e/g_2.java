/*
 * Does the same as f_2 for the opposite case. a(task) goes on only when task.a() is true, checks c
 * under lock b, and posts a Runnable that hands task.b() to c.a on executor a.
 */
package com.google.android.gms.e;

import java.util.concurrent.Executor;

class g_2<TResult>
        implements h<TResult>
{
    private final Executor a;
    private final Object b = new Object();
    private b_2<? super TResult> c;

    public g_2(Executor paramExecutor, b_2<? super TResult> paramOnSuccessListener)
    {
        this.a = paramExecutor;
        this.c = paramOnSuccessListener;
    }

    @Override
    public void a(final d_2<TResult> task)
    {
        if (!task.a()) {
            return;
        }
        synchronized (this.b)
        {
            if (this.c == null) {
                return;
            }
        }
        this.a.execute(new Runnable() {
            @Override
            public void run()
            {
                synchronized (g_2.this.b)
                {
                    if (g_2.this.c != null) {
                        // For j, a() is true only when the task is complete with no stored
                        // exception, so b() returns the result here instead of throwing c_2.
                        g_2.this.c.a(task.b());
                    }
                    return;
                }
            }
        });
    }
}
