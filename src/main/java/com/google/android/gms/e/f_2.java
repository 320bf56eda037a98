/*
 * Runs c.a on executor a with task.c(), but only when task.a() is false. Before posting, a(task)
 * reads c under lock b and returns early if c is null.
 */
package com.google.android.gms.e;

import java.util.concurrent.Executor;

class f_2<TResult>
        implements h<TResult>
{
    public f_2(Executor paramExecutor, a_2 paramOnFailureListener)
    {
        this.a = paramExecutor;
        this.c = paramOnFailureListener;
    }

    private final Executor a;
    private final Object b = new Object();
    private a_2 c;

    @Override
    public void a(final d_2<TResult> task)
    {
        if (task.a()) {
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
                // c is read again under the same lock when the Runnable actually runs on the
                // executor, and a null c then skips the call.
                synchronized (f_2.this.b)
                {
                    if (f_2.this.c != null) {
                        f_2.this.c.a(task.c());
                    }
                    return;
                }
            }
        });
    }
}
