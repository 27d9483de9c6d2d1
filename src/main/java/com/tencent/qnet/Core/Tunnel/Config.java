package com.tencent.qnet.Core.Tunnel;

import java.net.InetSocketAddress;

/**
 * Base for tunnel configurations; subclasses add settings beyond the server address.
 */
public abstract class Config {
    /**
     * The server address of this configuration.
     */
    public InetSocketAddress ServerAddress;

}
