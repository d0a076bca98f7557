/*
 * Stand-in for the HTTPS proxy's native library HTTPProxyUID (the JNI side of
 * httpproxy.HTTPProxyUID), which switches the process between root and the proxy's user:
 * a no-op, so the proxy goes on as the user that started it. Build it with
 *   gcc -shared -fPIC -o target/native/libHTTPProxyUID.so stubs/src/main/c/HTTPProxyUID.c
 * and start the proxy with -Djava.library.path=target/native.
 */
void Java_com_meltatra_portalserver_httpproxy_HTTPProxyUID_ToRoot(void *env, void *self)
{
}

void Java_com_meltatra_portalserver_httpproxy_HTTPProxyUID_ToUser(void *env, void *self)
{
}
