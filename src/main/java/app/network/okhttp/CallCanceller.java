package app.network.okhttp;

import app.network.Cancellable;

import k.b0;

public class CallCanceller implements Cancellable<k.e_2>
{
    public k.e_2 call;

    public CallCanceller( k.e_2 call )
    {
        this.call = call;
    }

    @Override
    public void cancel()
    {
        // A null call makes cancel a no-op.
        if ( call != null )
        {
            ((b0) call).a();
        }
    }
}
