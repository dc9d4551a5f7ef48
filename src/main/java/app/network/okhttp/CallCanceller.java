/*
 * Adapts an OkHttp Call to Cancellable. A null call makes cancel() do nothing; otherwise it
 * forwards to Call.cancel().
 */
package app.network.okhttp;

import app.network.Cancellable;

import okhttp3.Call;

public class CallCanceller implements Cancellable<Call>
{
    public Call call;

    public CallCanceller( Call call )
    {
        this.call = call;
    }

    @Override
    public void cancel()
    {
        if ( call != null )
        {
            call.cancel();
        }
    }
}
