/*
 * Stand-in for the netlet proxy's native library NetletProxyUID (the JNI side of
 * netlet.proxy.NetletProxyUID), which switches the process between root and the proxy's
 * user: a no-op, so the proxy goes on as the user that started it. Build it with
 *   gcc -shared -fPIC -o target/native/libNetletProxyUID.so stubs/src/main/c/NetletProxyUID.c
 * and start the proxy with -Djava.library.path=target/native.
 */
void Java_com_meltatra_portalserver_netlet_proxy_NetletProxyUID_ToRoot(void *env, void *self)
{
}

void Java_com_meltatra_portalserver_netlet_proxy_NetletProxyUID_ToUser(void *env, void *self)
{
}
