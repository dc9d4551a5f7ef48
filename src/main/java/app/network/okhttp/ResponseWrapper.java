/*
 * Subclass of GzipInterceptor that adds nothing, so it gzips request bodies in exactly the same
 * way.
 */
package app.network.okhttp;

public class ResponseWrapper extends GzipInterceptor
{

}
